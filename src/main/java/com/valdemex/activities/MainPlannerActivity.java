package com.valdemex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdemex.R;
import com.valdemex.utils.ComponentsUtils;
import com.valdemex.utils.GetPreferencesData;

/**
 * Main screen, the launcher. It shows the app's title in the saved colours and opens the settings
 * screen from its settings image.
 */
public class MainPlannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);
	}

	@Override
	protected void onResume() {
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.llMain);
		TextView title = (TextView)findViewById(R.id.tvMainTitle);
		GetPreferencesData.setPreferences(MainPlannerActivity.this, mainLayout, title);
		ComponentsUtils.setViewsSettings(mainLayout);
		super.onResume();
	}
}
