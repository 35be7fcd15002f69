/*
 * Runs MainActivity's ID number query under Robolectric against a local WebStandIn server that is
 * reached through the JVM proxy settings. Each test goes through query() and then checks one of
 * two things: the HTML loaded into the result WebView, or the alert message that a failed request
 * leaves.
 */
package com.brirerel.identityCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class IdQueryTest {
	private WebStandIn web;

	@Before
	public void startSite() throws Exception {
		web = new WebStandIn();
		// Sets http.proxyHost and http.proxyPort so that the app's query URL reaches this server
		// without being changed.
		web.proxy();
	}

	@After
	public void stopSite() {
		web.stop();
		// Cleared so that a later test in the same JVM does not send requests to the port of a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Enters the number, presses query and runs the main looper until the progress dialog is gone. */
	private MainActivity query(String id) throws InterruptedException {
		MainActivity activity = MainActivityTest.launch();
		((EditText) activity.findViewById(R.id.et1)).setText(id);
		activity.findViewById(R.id.query1).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The answer is posted back to the main looper while this thread sleeps, so the loop runs
		// posted work every 50 ms. It stops when the dialog closes or after 15 s.
		for (long end = System.currentTimeMillis() + 15000; progress.isShowing() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return activity;
	}

	@Test
	public void validNumberShowsItsBirthDateSexAndRegion() throws Exception {
		// This number is valid. The weighted sum of its first 17 digits is 174, 174 % 11 = 9, and
		// "10X98765432".charAt(9) is '3', which equals the last digit. The 17th digit is 3, which
		// is odd, so the result is male.
		MainActivity activity = query("110101199003071233");
		String html = shadowOf((WebView) activity.findViewById(R.id.wb1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("1990年03月07日"));
		assertTrue(html, html.contains("<td>男</td>"));
		assertTrue(html, html.contains("北京市市辖区东城区"));
		// The server sends label cells with width="165", so the loaded markup must show these
		// cells with 30% widths instead.
		assertTrue(html, html.contains("width=\"30%\"") && !html.contains("width=\"165\""));
		assertFalse(html, html.contains("您查询的"));
		// The served page ends with newlines and the body and html closing tags. The shown HTML
		// must have these removed and end at the result table.
		assertTrue(html, html.endsWith("</table></td></tr></table>"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.svmain).getVisibility());
	}

	@Test
	public void wifiOnlyDeviceGetsItsAnswer() throws Exception {
		ConnectivityManager networks = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network info, the query must still be sent.
		shadowOf(networks).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // no mobile radio
		MainActivity activity = query("110101199003071233");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.svmain).getVisibility());
	}

	@Test
	public void failuresShowTheirMessages() throws Exception {
		// The proxy port now refuses connections, which must produce the network error message.
		web.stop();
		query("110101199003071233");
		assertEquals("网路故障，请稍后再试！", MainActivityTest.message(ShadowAlertDialog.getLatestAlertDialog()));

		// Port 0 takes a free port. The GBK page has no result table, which must produce the parse
		// error.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>系统维护中</body></html>".getBytes("GBK");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
		try {
			query("110101199003071233");
			assertEquals("解析错误！", MainActivityTest.message(ShadowAlertDialog.getLatestAlertDialog()));
		} finally {
			other.stop(0);
		}
	}
}
