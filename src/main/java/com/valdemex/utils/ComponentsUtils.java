package com.valdemex.utils;

import android.content.Intent;
import android.view.View;

import com.valdemex.R;
import com.valdemex.activities.CustomPreferencesActivity;

public class ComponentsUtils {

	/**
	 * Wires the views that every screen's layout shares: its settings image opens the settings screen.
	 */
	public static void setViewsSettings(View layout) {
		View settingsImage = layout.findViewById(R.id.settingsImage);
		settingsImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.getContext().startActivity(new Intent(v.getContext(), CustomPreferencesActivity.class));
			}
		});
	}
}
