/*
 * Robolectric tests for MainActivity: what it loads into its WebView at launch, what its
 * WebViewClient does, how it handles keys, and the two share calls on its bridge. Every WebView in
 * these tests runs on ShadowLoggingWebView, which records each loadUrl call in order. That list is
 * how the tests check both the launch url and the javascript: urls sent after a page finishes. The
 * share test runs the bridge on a worker thread and then drains the main looper, because the
 * bridge's visible effects land on the main thread.
 */
package com.caltaria.h5.wow.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowLoggingWebView.class)
public class MainActivityTest {

	/** ShadowWebView keeps the last url alone: this one keeps them all. */
	@Implements(WebView.class)
	public static class ShadowLoggingWebView extends ShadowWebView {
		/**
		 * Lists every url passed to loadUrl, in call order, from the moment the WebView was
		 * created.
		 */
		final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			// Passing the call on keeps ShadowWebView's own handling, which the tests also use for
			// the client and the JavaScript interface.
			super.loadUrl(url);
		}
	}

	private MainActivity activity;
	private WebView webView;
	private ShadowLoggingWebView shadowWebView;
	private long started;

	@Before
	public void launch() {
		// Taken before setup so the timestamp in the launch url can be bounded on both sides.
		started = System.currentTimeMillis();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView);
		shadowWebView = Shadow.extract(webView);
	}

	@Test
	public void launchLoadsTheGameFullScreenWithTheBridge() {
		List<String> urls = shadowWebView.urls;
		assertEquals(1, urls.size());
		String prefix = "https://game.example/h5games/wowslggame/testwebroot/test/?";
		assertTrue(urls.get(0), urls.get(0).startsWith(prefix));
		// The part of the url after "?" must parse as milliseconds taken during setup. A
		// non-numeric tail makes parseLong throw and fail the test.
		long time = Long.parseLong(urls.get(0).substring(prefix.length()));
		assertTrue(time >= started && time <= System.currentTimeMillis());
		assertTrue(shadowWebView.getJavascriptInterface("testJSBrige") instanceof AndroidBrige);

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		// Robolectric grants no permissions by default, and -1 is
		// PackageManager.PERMISSION_DENIED, so this toast reports the denied storage request.
		assertEquals("permission:-1", ShadowToast.getTextOfLatestToast());

		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void pageFinishedTellsTheGameTheAppVersion() {
		// The client is called directly, and the three javascript: urls it loads are expected as
		// the last three, in this order.
		shadowWebView.getWebViewClient().onPageFinished(webView, "https://game.example/");
		List<String> urls = shadowWebView.urls;
		assertEquals("javascript:setPlatid(2)", urls.get(urls.size() - 3));
		assertEquals("javascript:H5.isApp = true", urls.get(urls.size() - 2));
		assertEquals("javascript:H5.apkVerson = 1", urls.get(urls.size() - 1));
	}

	@Test
	public void offlineResourcesAreServedFromTheAssets() throws Exception {
		WebViewClient client = shadowWebView.getWebViewClient();
		// The query string must not stop the match: the path under the game root is served from
		// the app's assets.
		WebResourceResponse response = client.shouldInterceptRequest(webView, "https://game.example/h5games/wowslggame/testwebroot/test/js/game.js?v=3");
		assertEquals("text/javascript", response.getMimeType());
		assertEquals("H5.offline = true;", new Scanner(response.getData()).nextLine());
		// The MimeTypeMap shadow starts with no css mapping, so one is added to check that the
		// type comes from the file extension.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("css", "text/css");
		assertEquals("text/css", client.shouldInterceptRequest(webView, "https://game.example/h5games/wowslggame/testwebroot/test/css/game.css").getMimeType());
		// A file absent from the assets returns null, which lets the WebView fetch it from the
		// network.
		assertNull(client.shouldInterceptRequest(webView, "https://game.example/h5games/wowslggame/testwebroot/test/js/missing.js"));
	}

	@Test
	public void backKeyIsSwallowed() {
		// Down and up are both dispatched, because a back press can act on either of them; the
		// activity must not finish either way.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		// Keys other than back are not consumed, so the framework can still handle them.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void shareToFriendSavesThePictureAndSendsItToWeChat() throws Exception {
		// Robolectric never lays a WebView out: give it the frame that the phone's layout would
		webView.setRight(320);
		webView.setBottom(480);
		AndroidBrige brige = (AndroidBrige) shadowWebView.getJavascriptInterface("testJSBrige");
		// the page calls the bridge on a thread of its own
		Thread bridgeThread = new Thread(() -> brige.shareToFriend("come and play"));
		bridgeThread.start();
		// Joining first ensures everything the worker posted is already queued before idle() runs
		// it.
		bridgeThread.join();
		shadowOf(Looper.getMainLooper()).idle();

		// The first broadcast is the media scan for the saved picture. Its data uri points at the
		// file that must exist and be non-empty.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		File picture = new File(scan.getData().getPath());
		assertTrue(picture.getName().endsWith(".JPEG") && picture.length() > 0);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());

		// The share must name the component checked below and attach both the text and the same
		// saved file.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals("come and play", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void shareToFriendTimeLineSendsTheTextToWeChat() {
		AndroidBrige brige = (AndroidBrige) shadowWebView.getJavascriptInterface("testJSBrige");
		// Called on the test thread with no layout frame set: the timeline share sends text only,
		// through ACTION_SEND_MULTIPLE.
		brige.shareToFriendTimeLine("come and play");

		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("come and play", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
