/*
 * Covers the update check that launching MainActivity starts. A newer published version brings up
 * a dialog, and accepting it downloads the file to FILE. An installer intent follows only when the
 * download's signature matches the installed app's. The server is a local WebStandIn reached
 * through the proxy settings.
 */
package com.brirerel.identityCard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.WebStandIn;

/** The update check that MainActivity starts, with its own 20-second wait. Runs in a JVM of its own (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private static final String PACKAGE = "com.brirerel.identityCard";
	/**
	 * The download must land at this path, and the installer intent must point at this same file.
	 */
	private static final File FILE = new File("/sdcard/download/identityCard.rar");
	private WebStandIn web;

	@Before
	public void startServer() throws Exception {
		web = new WebStandIn();
		web.proxy();
	}

	@After
	public void stopServer() {
		web.stop();
		// Cleared so that no later test in this JVM sends requests to a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Waits until the update check, 20 s after start, posts its answer to the main looper, then runs it. */
	private static void awaitUpdateCheck() throws InterruptedException {
		// Sleeps while the main looper has nothing queued, for at most 30 s, because the check's
		// answer is posted from another thread.
		for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
		}
		assertFalse("nothing was posted", shadowOf(Looper.getMainLooper()).isIdle());
		// Runs the posted work so that any dialog it builds exists before the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Publishes version 2 and presses "升级" in the dialog that the app shows. The installed app is signed with 0a0b0c;
	 * the download, not a real package here, reads as signed with the given key (Robolectric's package archive info).
	 */
	private MainActivity upgradeTo(String key, byte[] published) throws Exception {
		new File("/sdcard").mkdir(); // the device's storage root
		// Version 2 must be offered. sameVersionIsNotOffered publishes 1 and expects no offer.
		web.publish(PACKAGE, 2, "identityCard.rar", published);
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		// The installed package gets the single key 0a0b0c, which is the key compared with the
		// download's.
		shadowOf(packages).getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {new Signature("0a0b0c")};
		PackageInfo download = new PackageInfo();
		download.packageName = PACKAGE;
		download.signatures = new Signature[] {new Signature(key)};
		// Registers archive info for FILE's path, so the downloaded file reports the given key
		// whatever bytes were served.
		shadowOf(packages).setPackageArchiveInfo(FILE.getPath(), download);
		MainActivity activity = MainActivityTest.launch();
		awaitUpdateCheck();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本！", MainActivityTest.message(dialog));

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper every 100 ms until an activity start is recorded or 10 s pass. When the
		// keys differ, nothing is started, so that case waits the full 10 s.
		for (long end = System.currentTimeMillis() + 10000; shadowOf((Activity) activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The download happens whichever key is given; only the install step depends on the
		// signature.
		assertArrayEquals(published, Files.readAllBytes(FILE.toPath()));
		return activity;
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without mobile network info, the update must still arrive.
		shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a wifi-only device
		MainActivity activity = upgradeTo("0a0b0c", "identityCard version 2".getBytes("UTF-8"));
		Intent intent = shadowOf((Activity) activity).getNextStartedActivity();
		// A VIEW intent with the file's URI and the package archive MIME type hands the file to
		// the installer.
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(FILE), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void packageSignedWithAnotherKeyIsNotInstalled() throws Exception {
		// Key 0d0e0f differs from the installed 0a0b0c, so no activity may be started after the
		// download.
		MainActivity activity = upgradeTo("0d0e0f", "other version 2".getBytes("UTF-8"));
		assertNull(shadowOf((Activity) activity).getNextStartedActivity());
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		web.publish(PACKAGE, 1, "identityCard.rar", new byte[] {1});
		MainActivityTest.launch();
		awaitUpdateCheck();
		// With the same version on the server, no alert dialog may appear after the check runs.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
