package com.admogo;

/**
 * Stand-in for the AdMogo ad service: it lets the app stop, and shows no ads.
 */
public class AdMogoManager {
	public static void clear() {}
}
