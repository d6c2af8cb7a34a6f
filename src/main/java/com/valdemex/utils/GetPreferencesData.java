package com.valdemex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdemex.R;

public class GetPreferencesData {

	/**
	 * Colours the layout's background and the given texts with the saved colours, or with the first
	 * entries of the colour arrays, as the settings screen defaults to.
	 */
	public static void setPreferences(Context context, LinearLayout layout, TextView... texts) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String bcg = settings.getString(context.getString(R.string.lvPreferencesActivity_backgroundKey),
				context.getResources().getStringArray(R.array.background_color_values)[0]);
		String textColor = settings.getString(context.getString(R.string.lvPreferencesActivity_font_colorKey),
				context.getResources().getStringArray(R.array.font_color_values)[0]);
		layout.setBackgroundColor(Color.parseColor(bcg));
		int color = Color.parseColor(textColor);
		for (TextView text : texts) {
			text.setTextColor(color);
		}
	}
}
