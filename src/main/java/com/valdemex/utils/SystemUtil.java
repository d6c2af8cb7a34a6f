package com.valdemex.utils;

import android.content.Context;
import android.content.res.Resources;

public class SystemUtil {

	/**
	 * The device's language code. It is read from the system's configuration, because the app's own
	 * one may already have been switched by the settings screen.
	 */
	public static String getLanguage(Context context) {
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}
}
