/*
 * Checks MainActivity's screens and dialogs without using the network: the two tabs and the query
 * form, input validation, the exit confirmation and the region tab's page. launch() and message()
 * are also used by IdQueryTest and UpdateTest.
 */
package com.brirerel.identityCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start, resume and visible, so any work
		// started at launch has already begun before a test touches the views.
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static String message(AlertDialog dialog) {
		// Returns the message text that the dialog's shadow recorded. The caller chooses which
		// dialog to pass, usually the latest one.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void startShowsTwoTabsAndTheQueryForm() {
		MainActivity activity = launch();
		TabWidget tabs = activity.getTabHost().getTabWidget();
		assertEquals(2, tabs.getTabCount());
		assertEquals("身份证号码查询", ((TextView) tabs.getChildTabViewAt(0).findViewById(android.R.id.title)).getText().toString());
		assertEquals("地区查号码前6位", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.one).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.query1).getVisibility());
		// The result area stays hidden until a query succeeds.
		assertEquals(View.GONE, activity.findViewById(R.id.svmain).getVisibility());
	}

	@Test
	public void invalidNumbersAskForFifteenOrEighteenDigits() {
		MainActivity activity = launch();
		// A five-digit number and an empty field must both get the same prompt.
		for (String input : new String[] {"12345", ""}) {
			// Clears the recorded dialogs so that the count below covers only what this click
			// opened. That count must be exactly one: the prompt.
			ShadowDialog.reset();
			((EditText) activity.findViewById(R.id.et1)).setText(input);
			activity.findViewById(R.id.query1).performClick();
			assertEquals(1, ShadowDialog.getShownDialogs().size());
			assertEquals("请输入15位或18位身份证号", message(ShadowAlertDialog.getLatestAlertDialog()));
		}
	}

	@Test
	public void backKeyAsksBeforeExit() {
		MainActivity activity = launch();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", message(dialog));
		// A negative answer closes the dialog and leaves the activity running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the click's posted work before the dialog and activity state are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second back press opens a fresh dialog, and its positive button must finish the
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void regionTabLoadsThePageWithItsRegionData() throws Exception {
		MainActivity activity = launch();
		WebView page = activity.findViewById(R.id.wb2);
		// The region tab must load its page from the app's assets with JavaScript enabled.
		assertEquals("file:///android_asset/test.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(page.getSettings().getJavaScriptEnabled());
		// Reads both assets directly to check that the page includes areas.js and that the data
		// maps code 110101 to 东城区. This is the same region that IdQueryTest expects.
		try (InputStream html = activity.getAssets().open("test.html"); InputStream data = activity.getAssets().open("areas.js")) {
			assertTrue(new String(html.readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"areas.js\"></script>"));
			assertTrue(new String(data.readAllBytes(), StandardCharsets.UTF_8).contains("\"110101\": \"东城区\""));
		}
	}
}
