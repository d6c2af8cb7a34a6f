/*
 * Runs the main and settings screens under Robolectric the way a user reaches them: each test
 * starts MainPlannerActivity, taps its settings image and builds CustomPreferencesActivity from
 * the exact intent that tap started. openSettings sets the shared fields controller and settings,
 * so it must run before position, select, checkBox, save or editInDialog. The media setup before
 * each test lets every sound reach a playing state and records each MediaPlayer created, so
 * playing() can report which sources sound. prefs reads the default preference file that both
 * screens use, so assertions check what the screen wrote.
 */
package com.valdemex.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valdemex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** The jobs of the main and the settings screen, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Filled by the create listener in creation order; playing() filters it, so its order sets the
	 * order of the expected list.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * The same default file GetPreferencesData reads, so a value saved here also colours the main
	 * screen.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ActivityController<CustomPreferencesActivity> controller;
	private CustomPreferencesActivity settings;

	@Before
	public void mediaHost() {
		// Each source gets a 200 ms duration and no preparation delay, so a sound the screen
		// starts stays playing while the test asserts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * A null intent is a plain launch; a relaunch intent from the settings screen replays what
	 * that screen asked for.
	 */
	private static MainPlannerActivity startMain(Intent intent) {
		return Robolectric.buildActivity(MainPlannerActivity.class, intent).setup().get();
	}

	/** Starts the launcher and taps its settings image. */
	private void openSettings() {
		MainPlannerActivity main = startMain(null);
		main.findViewById(R.id.settingsImage).performClick();
		// The tap goes through the listener that ComponentsUtils sets, which records the start
		// instead of switching screens; that recorded intent is reused below.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CustomPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(CustomPreferencesActivity.class, intent).setup();
		settings = controller.get();
	}

	private int position(int spinnerId) {
		return ((Spinner) settings.findViewById(spinnerId)).getSelectedItemPosition();
	}

	private void select(int spinnerId, int position) {
		((Spinner) settings.findViewById(spinnerId)).setSelection(position);
		// Idling the main looper runs work the selection posted, so the screen's reaction (sound,
		// colours, field state) happens before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private CheckBox checkBox(int id) {
		return settings.findViewById(id);
	}

	/** Leaves the screen by Save, as the system then pauses it; returns what it started. */
	private Intent save() {
		settings.findViewById(R.id.buttonSave).performClick();
		assertTrue(settings.isFinishing());
		// Drives the pause, stop and destroy the system would send after finishing; anything
		// started in those callbacks is returned, or null if nothing was.
		controller.pause().stop().destroy();
		return shadowOf(settings).getNextStartedActivity();
	}

	private static int background(View view) {
		// The cast holds only while the background was set as a plain colour, as
		// setBackgroundColor does.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Taps a row, types text into its dialog and presses a button; returns what the dialog showed. */
	private String editInDialog(int rowId, String text, int button) {
		settings.findViewById(rowId).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(dialog).getView();
		// Read before setText overwrites it, so the caller sees the stored or default text the
		// dialog opened with.
		String shown = field.getText().toString();
		field.setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	private List<DataSource> playing() {
		List<DataSource> result = new ArrayList<>();
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				result.add(shadowOf(player).getDataSource());
			}
		}
		return result;
	}

	@Test
	public void startOpensSettingsFromTheImage() {
		openSettings();
		assertTrue(settings.findViewById(R.id.llPref).isShown());
	}

	@Test
	public void firstOpenShowsDefaultsSilently() {
		openSettings();
		assertFalse(checkBox(R.id.chbRemovePin).isChecked() || checkBox(R.id.chbRemoveFromHistory).isChecked()
				|| checkBox(R.id.cbSoundSettings).isChecked());
		int[] ids = {R.id.spnSoundOk, R.id.spnSoundError, R.id.spTimeType, R.id.spnBackground, R.id.spnTextColor, R.id.spnLanguage, R.id.spSign};
		// Matched by index to ids, e.g. spnLanguage is expected at 3 and spTimeType at 1.
		int[] positions = {0, 1, 1, 0, 0, 3, 3};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(positions[i], position(ids[i]));
		}
		assertFalse(settings.findViewById(R.id.etSign).isEnabled());
		// #808080 and white are the expected first entries of the colour arrays, the same fallback
		// GetPreferencesData uses.
		assertEquals(Color.parseColor("#808080"), background(settings.findViewById(R.id.llPref)));
		assertEquals(Color.WHITE, ((TextView) settings.findViewById(R.id.tvLanguage)).getCurrentTextColor());
		assertFalse(settings.findViewById(R.id.settingsImage).isClickable());
		assertTrue(playing().isEmpty());
	}

	@Test
	public void saveStoresEverySettingAndReopenShowsIt() {
		openSettings();
		checkBox(R.id.chbRemovePin).setChecked(true);
		checkBox(R.id.cbSoundSettings).setChecked(true);
		select(R.id.spnSoundError, 2);
		select(R.id.spTimeType, 0);
		select(R.id.spSign, 1);
		((EditText) settings.findViewById(R.id.etSign)).setText("Regards");
		save();
		// A TreeMap sorts the keys, so the string is stable and lists every key that Save wrote.
		assertEquals("{background=#808080, deleteFromHistory=false, fontColor=#FFFFFF, language=3, removePin=true, sign=1, "
				+ "signText=Regards, soundCheck=true, soundError=none, soundGood=sound_ok, time=false}",
				new TreeMap<>(prefs.getAll()).toString());

		openSettings();
		assertTrue(checkBox(R.id.chbRemovePin).isChecked());
		assertEquals(2, position(R.id.spnSoundError));
		assertEquals(1, position(R.id.spSign));
		assertEquals("Regards", ((EditText) settings.findViewById(R.id.etSign)).getText().toString());
	}

	@Test
	public void dialogsShowStoredOrDefaultTextAndOkStoresIt() {
		openSettings();
		int[] rows = {R.id.llNotif, R.id.llEmailAdress, R.id.llEmailPass, R.id.llEmailSMTPS, R.id.llEmailPort};
		String[] keys = {"reminderDays", "emailAddress", "emailPassword", "smtpServer", "smtpPort"};
		// Expected text of each dialog on first open, matched by index to rows and keys.
		String[] defaults = {"2", "", "", "smtp.gmail.com", "465"};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(defaults[i], editInDialog(rows[i], "v" + i, DialogInterface.BUTTON_POSITIVE));
			assertEquals("v" + i, prefs.getString(keys[i], null));
		}
	}

	@Test
	public void choosingASoundPlaysItAndTheLastEntryNothing() {
		openSettings();
		select(R.id.spnSoundOk, 1);
		select(R.id.spnSoundError, 0);
		select(R.id.spnSoundOk, 2);
		select(R.id.spnSoundError, 2);
		String raw = "android.resource://com.valdemex/raw/";
		// Ok at 1 gives sound_error and error at 0 gives sound_ok; both later picks are position
		// 2, expected to play nothing, so only the first two sources remain playing.
		assertEquals(List.of(DataSource.toDataSource(settings, Uri.parse(raw + "sound_error")),
				DataSource.toDataSource(settings, Uri.parse(raw + "sound_ok"))), playing());
	}

	@Test
	public void backgroundSetsTextColourAndColoursBothScreens() {
		openSettings();
		// Background 2 is expected to switch the text colour to 1 and background 1 to switch it to
		// 0; after the user picks text 1, background 0 leaves it at 1.
		select(R.id.spnBackground, 2);
		assertEquals(1, position(R.id.spnTextColor));
		select(R.id.spnBackground, 1);
		assertEquals(0, position(R.id.spnTextColor));
		select(R.id.spnTextColor, 1);
		select(R.id.spnBackground, 0);
		assertEquals(1, position(R.id.spnTextColor));
		save();

		MainPlannerActivity main = startMain(null);
		// After Save the main screen reads the stored colours: grey background, black title.
		assertEquals(Color.parseColor("#808080"), background(main.findViewById(R.id.llMain)));
		assertEquals(Color.BLACK, ((TextView) main.findViewById(R.id.tvMainTitle)).getCurrentTextColor());
		openSettings();
		assertEquals(Color.BLACK, ((TextView) settings.findViewById(R.id.tvSign)).getCurrentTextColor());
	}

	@Test
	public void signChoiceEnablesTheSignatureField() {
		openSettings();
		select(R.id.spSign, 0);
		assertTrue(settings.findViewById(R.id.etSign).isEnabled());
		select(R.id.spSign, 3);
		assertFalse(settings.findViewById(R.id.etSign).isEnabled());
	}

	@Test
	public void languageSwitchRelaunchesMainInTheNewLanguage() {
		openSettings();
		select(R.id.spnLanguage, 1);
		Intent relaunch = save();
		assertEquals(MainPlannerActivity.class.getName(), relaunch.getComponent().getClassName());
		// Both flags are expected so the relaunched main screen replaces the one below it.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags());
		assertEquals(1, prefs.getInt("language", -1));
		// "Planificador" is the title in the language at position 1.
		assertEquals("Planificador", ((TextView) startMain(relaunch).findViewById(R.id.tvMainTitle)).getText());

		openSettings();
		assertEquals(1, position(R.id.spnLanguage));
		select(R.id.spnLanguage, 3);
		// Pausing and resuming stands for leaving and returning; the relaunch is expected at that
		// point, so the later Save must start nothing.
		controller.pause().resume(); // Home and back relaunches the main screen; Save then starts nothing
		relaunch = shadowOf(settings).getNextStartedActivity();
		assertNull(save());
		assertEquals("Planner", ((TextView) startMain(relaunch).findViewById(R.id.tvMainTitle)).getText());
	}

	@Test
	public void storedValuesOutsideTheArraysFallBack() {
		// Values the arrays don't hold are expected to fall back: sign to 3, time and error sound
		// to 0.
		prefs.edit().putInt("sign", 7).putString("time", "false").putString("soundError", "missing").commit();
		openSettings();
		assertEquals(3, position(R.id.spSign));
		assertEquals(0, position(R.id.spTimeType));
		assertEquals(0, position(R.id.spnSoundError));
	}

	@Test
	public void dialogCancelStoresNothing() {
		openSettings();
		editInDialog(R.id.llEmailPort, "25", DialogInterface.BUTTON_NEGATIVE);
		// Cancel must leave the key absent, not write an empty value.
		assertFalse(prefs.contains("smtpPort"));
	}

	@Test
	public void backSavesAndWithoutLanguageChoiceRelaunchesNothing() {
		openSettings();
		checkBox(R.id.chbRemoveFromHistory).setChecked(true);
		settings.onBackPressed();
		// Back then pause is expected to store the checkbox and start nothing, since the language
		// was not changed.
		controller.pause();
		assertTrue(prefs.getBoolean("deleteFromHistory", false));
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
