package com.velmeren.population;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Network state, and the text form that the A-Z sort compares.
 */
public class NetworkUtil {

	/**
	 * Drops accents and case, so "Égypte" sorts with "egypte".
	 */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD)
				.replaceAll("\\p{M}", "")
				.toLowerCase(Locale.ROOT);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
