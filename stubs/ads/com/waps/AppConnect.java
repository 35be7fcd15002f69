package com.waps;

import android.content.Context;

/**
 * Stand-in for the AppConnect ad service: it lets the app start and stop, and shows no ads.
 */
public class AppConnect {
	private static AppConnect instance;

	public static AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void getPushAd() {}

	@Override
	public void finalize() {}
}
