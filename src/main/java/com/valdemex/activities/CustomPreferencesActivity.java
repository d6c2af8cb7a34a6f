/*
 * Shows the app's settings screen and stores its values. onCreate finds the checkboxes, spinners
 * and text field, attaches their listeners, and then fills them from the default SharedPreferences
 * through setDefaultParameters. Most spinner choices are saved as entries of matching resource
 * value arrays; language and signature are saved as raw positions. onPause writes everything back
 * and then relaunches MainPlannerActivity if the user changed the language. Clicking the
 * notification and e-mail rows opens managed text-input dialogs, and each one writes a single
 * string preference on OK. Two flags skip the selection callbacks that spinners fire during setup.
 */
package com.valdemex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdemex.R;
import com.valdemex.utils.ComponentsUtils;
import com.valdemex.utils.GetPreferencesData;
import com.valdemex.utils.SystemUtil;

import java.util.Locale;

/**
 * Serves as the click listener for the five dialog rows and the save button; onClick dispatches on
 * the view id.
 */
public class CustomPreferencesActivity extends Activity implements View.OnClickListener {

	private CheckBox pin, hideSms, onNotice;
	private Spinner soundOk, soundError, timeType, colorBcg, colorText, signClient;
	private EditText signText;
	// sounds are only played after the initial selection events have passed
	private boolean itemChange = false;
	/**
	 * Distinct ids passed to showDialog; onCreateDialog and its OK handler both switch on them to
	 * pick the title, preference key and default.
	 */
	private final int IDD_NOTIF = 123, IDD_EMAIL = 124, IDD_PASS = 125, IDD_SMTP = 126, IDD_PORT = 127;
	private Spinner language;
	// the first selection event comes from initialisation, not from the user
	private boolean languageItemChange = false;
	/**
	 * Set only by a language selection made after the first one. If set, onPause relaunches
	 * MainPlannerActivity once and clears it.
	 */
	private boolean languageChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android refuses window features once content has
		// been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_preferences);
		pin = (CheckBox)findViewById(R.id.chbRemovePin);
		hideSms = (CheckBox)findViewById(R.id.chbRemoveFromHistory);
		onNotice = (CheckBox)findViewById(R.id.cbSoundSettings);
		
		language = (Spinner) findViewById(R.id.spnLanguage);
		language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The first callback reports the position restored in setDefaultParameters, so it
				// only arms the flag. Later callbacks mark languageChange and switch the locale at
				// once.
				if (languageItemChange ) {
					languageChange = true;
					String[] arrayLang = getResources().getStringArray(R.array.language_value);
					Locale locale;
					// The last entry of language_value is not used as a locale code; it falls back
					// to SystemUtil.getLanguage. For example, with four entries, positions 0 to 2
					// use their own codes and position 3, the stored default, uses the fallback.
					if (position!=arrayLang.length-1){
					    locale = new Locale(arrayLang[position]);
					}
					else {
						String loc = SystemUtil.getLanguage(CustomPreferencesActivity.this);
						locale = new Locale(loc);
					}
					// Updates both the JVM default and the base context's resource configuration,
					// so strings loaded afterwards follow the new locale; views already inflated
					// are not reloaded here.
					Locale.setDefault(locale);
				    Configuration config = new Configuration();
				    config.locale = locale;
				    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
				}
				languageItemChange = true;
				
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		soundOk = (Spinner)findViewById(R.id.spnSoundOk);
		soundOk.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String[] arraySounds = getResources().getStringArray(R.array.sound_value);
				
				// Playback waits for itemChange, which only the soundError listener sets, so a
				// setup-time callback arriving before soundError's first one plays nothing.
				if (itemChange) {
					// The last sound_value entry is never previewed; choosing it plays nothing.
					if (position!=arraySounds.length-1){
						// Builds a raw-resource URI from the package name and the entry text, so
						// each other entry must name a file in res/raw.
						String soundsName = "android.resource://" + getPackageName() + "/raw/"+arraySounds[position];
						Uri uri = Uri.parse(soundsName);
						// Each selection creates its own player, which releases itself in
						// onCompletion, so quick repeated choices never share or reuse a player.
						MediaPlayer objPlayer = MediaPlayer.create(CustomPreferencesActivity.this, uri);
						objPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						objPlayer.start();
					}
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		soundError = (Spinner) findViewById(R.id.spnSoundError);
		soundError.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				String[] arraySounds = getResources().getStringArray(R.array.sound_value);
			
				if (itemChange) {
					if (position!=arraySounds.length-1){
						String soundsName = "android.resource://" + getPackageName() + "/raw/"+arraySounds[position];
						Uri uri = Uri.parse(soundsName);
						MediaPlayer mpError = MediaPlayer.create(CustomPreferencesActivity.this, uri);
						mpError.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mp.release();
							}
						});
						mpError.start();
					}
				}
				// Set after the check, so this listener's own first callback stays silent as well.
				itemChange = true;
			}
				
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		timeType = (Spinner)findViewById(R.id.spTimeType);
		colorBcg = (Spinner)findViewById(R.id.spnBackground);
		colorBcg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Background 1 forces text colour 0, and background 2 forces text colour 1;
				// position 0 leaves the text colour as it is. colorText is assigned below, before
				// any callback can run.
				if (position == 1){
					colorText.setSelection(0);
				} else if (position == 2) {
					colorText.setSelection(1);
				}
			}
			public void onNothingSelected(AdapterView<?> parent){
				
			}
		});
		colorText = (Spinner)findViewById(R.id.spnTextColor);
		signClient = (Spinner)findViewById(R.id.spSign);
		signClient.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 3, which is also the stored default, disables the signature text; every
				// other position enables it. signText is looked up below, before callbacks fire.
				if (position == 3) {
				   signText.setEnabled(false); 
				} else {
					signText.setEnabled(true);
				}
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		signText = (EditText)findViewById(R.id.etSign);
		LinearLayout notification = (LinearLayout)findViewById(R.id.llNotif);
		notification.setOnClickListener(this);
		LinearLayout email = (LinearLayout)findViewById(R.id.llEmailAdress);
		email.setOnClickListener(this);	
		LinearLayout password = (LinearLayout)findViewById(R.id.llEmailPass);
		password.setOnClickListener(this);
		LinearLayout mailPort = (LinearLayout)findViewById(R.id.llEmailPort);
		mailPort.setOnClickListener(this);
		LinearLayout mailSmtp = (LinearLayout)findViewById(R.id.llEmailSMTPS);
		mailSmtp.setOnClickListener(this);
		Button save = (Button)findViewById(R.id.buttonSave);
		save.setOnClickListener(this);
	
		// Runs after every listener is attached; the selections it makes reach those listeners
		// when layout delivers the first callbacks.
		setDefaultParameters();
	}
	
	@Override
	protected void onResume() {
		
		// The title and summary views are looked up again on each resume and passed with the
		// activity to GetPreferencesData.setPreferences.
		LinearLayout prefLayout = (LinearLayout)findViewById(R.id.llPref);
		 TextView settingsTitle = (TextView)findViewById(R.id.tvPresfSettings);
		 TextView removePinTitle = (TextView)findViewById(R.id.tvremovePinTitle);
		 TextView removePinSummary = (TextView)findViewById(R.id.tvremovePinSummary);
		 TextView deleteFromHistoryTitle = (TextView)findViewById(R.id.tvdeleteFromHistoryTitle);
		 TextView deleteFromHistorySummary = (TextView)findViewById(R.id.tvdeleteFromHistory);
		 TextView backgroundTitle = (TextView)findViewById(R.id.tvBackground);
		 TextView textColorTitle = (TextView)findViewById(R.id.tvTextColor);
		 TextView soundOkTitle = (TextView)findViewById(R.id.tvSoundOkTitle);
		 TextView soundOkSummary = (TextView)findViewById(R.id.tvsoundOkSummary);
		 TextView soundErrorSummary = (TextView)findViewById(R.id.tvsoundErrorSummary);
		 TextView soundSettingsTitle = (TextView)findViewById(R.id.tvSoundSettingsTitle);
		 TextView soundSettingsSummary = (TextView)findViewById(R.id.tvSoundSettingsSummary);
		 TextView timeTitle = (TextView)findViewById(R.id.tvTimeTitle);
		 TextView timeSummary = (TextView)findViewById(R.id.tvTimeSummary);
	 	 TextView notifTitle = (TextView)findViewById(R.id.tvNotifTitle);	
		 TextView notifSummary = (TextView)findViewById(R.id.tvNotifSummary);	
		 TextView signTitle = (TextView)findViewById(R.id.tvSign);
		 TextView emailSettingsTitle = (TextView)findViewById(R.id.tvEmailSettings);
		 TextView emailAddressTitle = (TextView)findViewById(R.id.tvEmailAdressTitle);
		 TextView emailAddressSummary = (TextView)findViewById(R.id.tvEmailAdressSummary);
		 TextView emailPassTitle = (TextView)findViewById(R.id.tvEmailPassTitle);
		 TextView emailPassSummary = (TextView)findViewById(R.id.tvEmailPassSummary);
		 TextView emailPortTitle = (TextView)findViewById(R.id.tvEmailPortTitle);
		 TextView emailPortSummary = (TextView)findViewById(R.id.tvEmailPortSummary);
		 TextView smtpTitle = (TextView)findViewById(R.id.tvEmailSMTPtitle);
		 TextView smtpSummary = (TextView)findViewById(R.id.tvEmailSMTPSummary);
		 TextView languageTitle = (TextView)findViewById(R.id.tvLanguage);
		 GetPreferencesData.setPreferences(CustomPreferencesActivity.this, prefLayout, settingsTitle,
					removePinTitle, removePinSummary, deleteFromHistoryTitle, deleteFromHistorySummary,
					backgroundTitle, textColorTitle, soundOkTitle, soundOkSummary, soundErrorSummary,
					soundSettingsTitle, soundSettingsSummary, timeTitle, timeSummary, notifTitle,
					notifSummary, signTitle, emailSettingsTitle, emailAddressTitle, emailAddressSummary,
					emailPassTitle, emailPassSummary, emailPortTitle, emailPortSummary, smtpTitle,
					smtpSummary, languageTitle);
		 ComponentsUtils.setViewsSettings(prefLayout);
		 ImageView settingsImage = (ImageView)findViewById(R.id.settingsImage);
		 settingsImage.setClickable(false);
		    super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Saving comes first, and commit() writes synchronously, so the values are stored before
		// MainPlannerActivity is started.
		savePreferences();
		startFirstActivityIfNeed();
		super.onPause();
	}
	
	private void startFirstActivityIfNeed(){
		// languageChange can only become true after languageItemChange is set, and it is cleared
		// after one relaunch, so later pauses do not relaunch again.
		if(languageItemChange) {
			if(languageChange) {
				Intent intent = new Intent(CustomPreferencesActivity.this, MainPlannerActivity.class);
				// With CLEAR_TOP, if MainPlannerActivity is already in the task, everything above
				// it, this screen included, is finished and it is recreated under the locale set
				// by the language listener.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				languageChange = false;
			}
		}
	}
	
	private void savePreferences() {
     SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	 SharedPreferences.Editor  editor = settings.edit();
	 editor.putBoolean(getString(R.string.cbPreferencesActivity_removePinKey),pin.isChecked());
	 editor.putBoolean(getString(R.string.cbPreferencesActivity_deleteFromHistoryKey), hideSms.isChecked());
	 editor.putBoolean(getString(R.string.cbPreferencesActivity_soundCheckKey), onNotice.isChecked());
	 // Positions are turned into stored strings by indexing the same value arrays that
	 // setDefaultParameters searches, so each spinner's entries must line up with its value array.
	 String[] arraySounds = getResources().getStringArray(R.array.sound_value);
	 String[] arrayTime = getResources().getStringArray(R.array.time_values);
	 String[] arrayColors = getResources().getStringArray(R.array.background_color_values);
	 String[] arrayTextColors = getResources().getStringArray(R.array.font_color_values);
	 int sOk = soundOk.getSelectedItemPosition();
	 int sErr = soundError.getSelectedItemPosition();
	 int timeTypePr = timeType.getSelectedItemPosition();
	 int bcg = colorBcg.getSelectedItemPosition();
	 int textColor = colorText.getSelectedItemPosition();
	 int client = signClient.getSelectedItemPosition();
	 int lang = language.getSelectedItemPosition();
	 editor.putString(getString(R.string.lvPreferencesActivity_soundGoodKey), arraySounds[sOk]);
	 editor.putString(getString(R.string.lvPreferencesActivity_soundErrorKey), arraySounds[sErr]);
	 // Restoring maps only the string "false" to position 0, so this round trip holds only if
	 // time_values[0] is "false".
	 editor.putString(getString(R.string.lvPreferencesActivity_timeKey), arrayTime[timeTypePr]);
     editor.putString(getString(R.string.lvPreferencesActivity_backgroundKey), arrayColors[bcg]);
     // Language and signature are saved as positions, not values, and restored by passing them
     // straight to setSelection.
     editor.putInt(getString(R.string.lvPreferencesActivity_languageKey), lang);
     editor.putString(getString(R.string.lvPreferencesActivity_font_colorKey), arrayTextColors[textColor]);
     editor.putInt(getString(R.string.lvPreferencesActivity_signKey),client);
     editor.putString(getString(R.string.lvPreferencesActivity_signTextKey),signText.getText().toString());
     editor.commit();
	}
	 
	private void setDefaultParameters() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean pinPref = settings.getBoolean(getString(R.string.cbPreferencesActivity_removePinKey), false);
		pin.setChecked(pinPref);
		boolean hideSmsP = settings.getBoolean(getString(R.string.cbPreferencesActivity_deleteFromHistoryKey), false);
		hideSms.setChecked(hideSmsP);
		boolean notice = settings.getBoolean(getString(R.string.cbPreferencesActivity_soundCheckKey), false);
		onNotice.setChecked(notice);
		
		String[] arraySounds = getResources().getStringArray(R.array.sound_value);
		String[] arrayColors = getResources().getStringArray(R.array.background_color_values);
		String[] arrayTextColors = getResources().getStringArray(R.array.font_color_values);
        // Defaults: the first sound for success, the second for error, the first background and
        // text colours, and position 3 for both sign and language.
        String okSound = settings.getString(getString(R.string.lvPreferencesActivity_soundGoodKey), arraySounds[0]);
        String errorSound = settings.getString(getString(R.string.lvPreferencesActivity_soundErrorKey), arraySounds[1]);
        String timeTyp = settings.getString(getString(R.string.lvPreferencesActivity_timeKey), "true");
        String bcg = settings.getString(getString(R.string.lvPreferencesActivity_backgroundKey), arrayColors[0]);
        String textColor = settings.getString(getString(R.string.lvPreferencesActivity_font_colorKey), arrayTextColors[0]);
        int sign = settings.getInt(getString(R.string.lvPreferencesActivity_signKey), 3);
        int lang = settings.getInt(getString(R.string.lvPreferencesActivity_languageKey), 3);
        // Set before layout, so the language listener's first callback reports this position and
        // is skipped by languageItemChange.
        language.setSelection(lang);
        String textSign = settings.getString(getString(R.string.lvPreferencesActivity_signTextKey), "");
        signText.setText(textSign);
        // A stored string that no longer appears in the array matches nothing, which leaves the
        // spinner at its layout default; the same holds for the loops below.
        for (int i = 0; i<arraySounds.length; i++) {
        	if (arraySounds[i].equals(okSound)) {
        		soundOk.setSelection(i);
        		break;
        	}
        }
        for (int i = 0; i<arraySounds.length; i++) {
        	if (arraySounds[i].equals(errorSound)) {
        		soundError.setSelection(i);
        		break;
        	}
        }
        // Only the exact string "false" selects position 0; the default "true" and any other value
        // select 1.
        if (timeTyp.equals("false")) {
        	timeType.setSelection(0);
        } else {
        	timeType.setSelection(1);
        }
        for (int i = 0; i<arrayColors.length; i++) {
        	if (arrayColors[i].equals(bcg)) {
        		colorBcg.setSelection(i);
        		break;
        	}
        }
        for (int i = 0; i<arrayTextColors.length; i++) {
        	if (arrayTextColors[i].equals(textColor)) {
        		colorText.setSelection(i);
        		break;
        	}
        }
        // Values 0 to 2 map to the same position; anything else, including the default 3 or an
        // out-of-range number, becomes 3.
        if (sign == 0) {
        	signClient.setSelection(0);
        }
        else if (sign == 1) {
        	signClient.setSelection(1);
        }
        else if (sign == 2) {
        	signClient.setSelection(2);
        }
        else {
        	signClient.setSelection(3);
        }
	}
	
	 @Override
	    protected Dialog onCreateDialog(int id){
	    	// showDialog calls this only once per id and reuses the dialog afterwards. The field
	    	// is therefore prefilled from preferences only the first time; later shows keep the
	    	// last text typed.
	    	final int idDialog = id;
	    	// An id not handled below keeps these placeholders, so it reads and later writes an
	    	// empty key.
	    	String message = "title";
			String keyPref = "";
			String defValue = "";
			
			final EditText text = new EditText(this);
			switch (idDialog){
			case IDD_NOTIF: message = getString(R.string.etPreferencesActivity_reminderTitleDays);
			                keyPref = getString(R.string.etPreferencesActivity_reminderDaysKey);
							// Reminder days default to 2; the e-mail address and password fall
							// back to an empty string.
							defValue = "2";
							break;		
			case IDD_EMAIL: message = getString(R.string.pref_email_address_dialog_title);
			                keyPref = getString(R.string.pref_email_address_key);
							text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							break;
			case IDD_PASS: message = getString(R.string.pref_email_password_dialog_title);
			              keyPref = getString(R.string.pref_email_password_key);
						  // The password variation masks the characters as they are typed.
						  text.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
						  break;
			case IDD_SMTP: message = getString(R.string.pref_email_smtp_server_dialog_title);
			                keyPref = getString(R.string.pref_email_smtp_server_key);
			                defValue = getString(R.string.mail_gmail_smtp_server);
							break;
			case IDD_PORT: message = getString(R.string.pref_email_smtp_port_dialog_title);
							keyPref = getString(R.string.pref_email_smtp_port_key);	
							defValue = getString(R.string.mail_default_port);
							break;				                	
			}
			final SharedPreferences  settings = PreferenceManager.getDefaultSharedPreferences(this);
			String textValue = settings.getString(keyPref, defValue);
			text.setText(textValue);
			AlertDialog.Builder builderEditText = new AlertDialog.Builder(this);
			builderEditText.setView(text);
			builderEditText.setMessage(message);
			builderEditText.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String key = "";
					// Repeats the id-to-key mapping from the first switch, so both switches must
					// change together.
					switch (idDialog){
					case IDD_NOTIF: key = getString(R.string.etPreferencesActivity_reminderDaysKey);
					                break;		
					case IDD_EMAIL: key = getString(R.string.pref_email_address_key);
					                break;
					case IDD_PASS: key = getString(R.string.pref_email_password_key);
					                break;                               
					case IDD_SMTP: key = getString(R.string.pref_email_smtp_server_key);
					                break;
					case IDD_PORT: key = getString(R.string.pref_email_smtp_port_key);
					                break;					                				                
					}
					SharedPreferences.Editor  editor = settings.edit();
					// The text is stored as typed with no checks, so the port and day count are
					// kept as strings.
					editor.putString(key, text.getText().toString());
					editor.commit();
					dialog.dismiss();
				}
			});
			// Even with an empty listener, the dialog closes, because AlertDialog buttons dismiss
			// by default; nothing is written.
			builderEditText.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			
			return  builderEditText.create();
	   }

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llNotif: 
			                  showDialog(IDD_NOTIF);
	    	                  break;
	    case R.id.llEmailAdress :
	    	                     showDialog(IDD_EMAIL);
	    	                     break;
	    case R.id.llEmailPass :
	    	                    showDialog(IDD_PASS);
	    	                    break;
	    case R.id.llEmailPort:
	    	                   showDialog(IDD_PORT);
   	                           break;
	    case R.id.llEmailSMTPS:
	    	                   showDialog(IDD_SMTP);
	                            break;	                            	                            	                          
		case R.id.buttonSave:
			                  // Save only finishes the activity; the actual writing happens in
			                  // onPause, which also runs when the screen is left in any other way.
			                  finish();
			                  break;
		default:
			         break;
		
		}
	}

}
