/*
 * Robolectric tests for the JavaScript bridge that MainActivity registers on its WebView under the
 * name "testJSBrige". Each test launches the activity and takes the bridge object from the WebView
 * shadow. It then controls the shadowed connectivity, telephony, battery and permission state and
 * checks the strings the bridge returns. Because the bridge reads system services each time it is
 * called, a test can change shadow state between calls and see the new answer.
 */
package com.caltaria.h5.wow.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidBrigeTest {
	/**
	 * Expected from getNetMode when there is no active network, and from getNetOperator for an
	 * operator code the bridge doesn't list; it is compared byte for byte.
	 */
	private static final String UNKNOWN = "\u93c8\ue046\u7161";

	private MainActivity activity;
	private AndroidBrige brige;
	private ShadowConnectivityManager connectivity;
	private ShadowTelephonyManager telephony;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so the WebView and its
		// bridge exist before the next line looks them up.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.webView);
		// The bridge is the very object the activity registered, so the tests exercise what the
		// page would call.
		brige = (AndroidBrige) shadowOf(webView).getJavascriptInterface("testJSBrige");
		connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
		telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
	}

	/**
	 * Installs a connected active network of the given ConnectivityManager type and subtype. The
	 * subtype matters only for TYPE_MOBILE, where it picks 2G, 3G or 4G.
	 */
	private void connect(int type, int subType) {
		connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void netModeFollowsTheActiveNetwork() {
		// With no active network at all, availability is false and the mode falls back to UNKNOWN
		// instead of throwing.
		connectivity.setActiveNetworkInfo(null);
		assertFalse(brige.isNetAvailable());
		assertEquals(UNKNOWN, brige.getNetMode());

		connect(ConnectivityManager.TYPE_WIFI, 0);
		assertTrue(brige.isNetAvailable());
		assertEquals("WIFI", brige.getNetMode());
		// EDGE, HSPA and LTE are one subtype from each generation, so one mobile type is checked
		// against three labels.
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals("2G", brige.getNetMode());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
		assertEquals("3G", brige.getNetMode());
		connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
		assertEquals("4G", brige.getNetMode());
	}

	@Test
	public void powerComesFromTheBatteryBroadcast() {
		// The broadcast is sticky, so the bridge can read it at any later time; 42 out of a scale
		// of 100 is expected back unchanged as "level/scale".
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42).putExtra("scale", 100));
		assertEquals("42/100", brige.getPower());
	}

	@Test
	public void deviceInfoAsksForThePhoneStateBeforeItGivesTheMeid() {
		connect(ConnectivityManager.TYPE_WIFI, 0);
		telephony.setSimOperator("46001");
		telephony.setMeid("A0000012345678");
		// The expected device string is Build fields joined by "#", then the fixed size segment
		// this test expects under Robolectric's default display.
		String device = Build.BRAND + "#" + Build.MODEL + "#" + Build.VERSION.RELEASE + "#320x470#";

		// The phone-state permission is not granted yet, so the MEID slot holds the fixed
		// placeholder in this literal instead of the MEID. Operator 46001 and WIFI fill the last
		// two slots.
		assertEquals(device + "\u93c3\u72b3\u6f48\u95c4\u612f\u5e4f\u9359\u682c\ue195\u6fb6\u56e7\u5f7f#\u6d93\ue15e\u6d57\u9471\u65c8\ufffd\ufffd#WIFI", brige.getDeviceInfo());
		// The same getDeviceInfo call is also expected to request READ_PHONE_STATE, and only that
		// one permission.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), Arrays.asList(request.requestedPermissions));

		// Once the permission is granted, the next call puts the MEID set on the telephony shadow
		// where the placeholder was.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals(device + "A0000012345678#\u6d93\ue15e\u6d57\u9471\u65c8\ufffd\ufffd#WIFI", brige.getDeviceInfo());
	}

	@Test
	public void netOperatorNamesTheSimOperator() {
		// Each row pairs a SIM operator code with the name the bridge should give. 46000 and 46002
		// map to the same name, 31026 is an unlisted code and falls to UNKNOWN, and an empty code
		// must give an empty name.
		String[][] operators = {
				{ "46000", "\u6d93\ue15e\u6d57\u7ec9\u8bf2\u59e9" },
				{ "46002", "\u6d93\ue15e\u6d57\u7ec9\u8bf2\u59e9" },
				{ "46003", "\u6d93\ue15e\u6d57\u9422\u5178\u4fca" },
				{ "46001", "\u6d93\ue15e\u6d57\u9471\u65c8\ufffd\ufffd" },
				{ "31026", UNKNOWN },
				{ "", "" } };
		for (String[] operator : operators) {
			telephony.setSimOperator(operator[0]);
			// The operator code is the assertion message, so a failure names the row that broke.
			assertEquals(operator[0], operator[1], brige.getNetOperator(activity));
		}
	}
}
