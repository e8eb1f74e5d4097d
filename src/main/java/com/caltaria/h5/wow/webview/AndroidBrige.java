/*
 * Exposes device queries and the charge, login and share hooks to page JavaScript, sending the
 * action calls to the owning MainActivity. Query methods read system services (connectivity,
 * battery, telephony, display) fresh on every call and keep no state besides the activity
 * reference and a fixed platform id. getDeviceInfo joins several of these queries into one
 * '#'-separated string, and getMEID can start a permission request, returning a placeholder until
 * the user grants it.
 */
package com.caltaria.h5.wow.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AndroidBrige {

	/**
	 * Never changed; MainActivity's page-load hook also runs setPlatid(2), so both values must
	 * agree.
	 */
	private int plat_id = 2;
	MainActivity _activity;

	private static String TAG = "cyl";

	AndroidBrige(MainActivity activity) {
		_activity = activity;
	}

	@JavascriptInterface /** 充值 */
	public void onCharge(String _data) {
		// The payload is only logged; the activity callback takes no arguments, so nothing from
		// _data reaches it.
		System.out.println("\u934f\u546d\ufffd\ufffd" + _data);
		_activity.onCharge();

	}

	@JavascriptInterface
	public void onLogin(String _data) {
		System.out.println("\u9427\u8bf2\u7d8d" + _data);
		_activity.onLogin();
	}

	@JavascriptInterface
	public int getPlatid() {
		System.out.println("getPlatid:" + plat_id);
		return plat_id;
	}

	@JavascriptInterface
	public String getLanguage() {
		return "CN";
	}


	@JavascriptInterface /** 分享给好友 */
	public void shareToFriend(String content) {
		// Bridge methods are called off the UI thread, and shareToFriend draws the WebView into a
		// bitmap, so the call is posted to the UI thread.
		_activity.runOnUiThread(() -> _activity.shareToFriend(content));
	}

	@JavascriptInterface /** 分享到朋友圈 */
	public void shareToFriendTimeLine(String content) {
		_activity.shareToFriendTimeLine(content);
	}

	/**
	 * 检测网络是否连接
	 * 
	 */
	@JavascriptInterface
	public boolean isNetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network at all counts as unavailable; otherwise this reports availability, not
		// whether the network is connected.
		if (info == null) {
			return false;
		}
		return info.isAvailable();
	}

	/**
	 * 获取当前电池电量（level/scale）
	 * 
	 */
	@JavascriptInterface
	public String getPower() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without leaving a listener behind.
		Intent batteryStatus = _activity.registerReceiver(null, filter);

		int level = batteryStatus.getExtras().getInt("level");
		int scale = batteryStatus.getExtras().getInt("scale");

		// Raw pair for the caller to divide, e.g. level 45 with scale 100 gives "45/100".
		return level + "/" + scale;
	}
	@JavascriptInterface
	public String getDeviceInfo() {
		// Field order is brand, model, OS release, screen size, device id, operator label, network
		// mode.
		return Build.BRAND + "#" +Build.MODEL + "#" + Build.VERSION.RELEASE + "#" + this.getDpi() + "#" + getMEID(_activity) + "#" + this.getNetOperator(_activity) + "#" + getNetMode();
	}
	/**
	 * 获取当前网络模式
	 *
	 */
	@JavascriptInterface
	public String getNetMode() {
		ConnectivityManager cm = (ConnectivityManager) _activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			// Kept for the 3G subtypes, which break without assigning.
			String netmode = "3G";

			if ((networkInfo!=null)&&(networkInfo.isConnected())) {
				int type = networkInfo.getType();

				if(type==ConnectivityManager.TYPE_WIFI ){
					//wifi
					netmode = "WIFI";
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					//mobile
					int subType = networkInfo.getSubtype();

					switch(subType){

						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							netmode = "2G";
							break;

						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
							//3G: keep the default
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							netmode = "4G";
							break;
							default: {
								// Unlisted subtypes fall back to the reported subtype name: the
								// three names below fold to "3G", and any other name is returned
								// as reported.
								String _strSubTypeName = networkInfo.getSubtypeName();

								if (_strSubTypeName.equalsIgnoreCase("TD-SCDMA") || _strSubTypeName.equalsIgnoreCase("WCDMA") || _strSubTypeName.equalsIgnoreCase("CDMA2000")) {
									netmode = "3G";
								} else {
									netmode = _strSubTypeName;
								}
							}
					}
				} else {
					// Connected transports that are neither Wi-Fi nor mobile get the same fixed
					// label as the disconnected case.
					netmode = "\u93c8\ue046\u7161";
				}
			} else {
				netmode = "\u93c8\ue046\u7161";
			}

			Log.w(TAG,("\u9471\u65c2\u7d89\u93c2\u7470\u7d21:" + netmode));
		return netmode;
	}

		/**
		 * 获取网络运营商名称
		 */
		@JavascriptInterface
		public String getNetOperator(Context context) {
			String ProvidersName = "";
			// SIM卡信息
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String simNumber = telephonyManager.getSimOperator();
			// No SIM operator leaves the empty result. Each known code maps to its own fixed
			// label, and an unknown code returns another fixed label at once.
			if (simNumber.length() > 0) {
				if (simNumber.equals("46000") || simNumber.equals("46002")) {
					ProvidersName = "\u6d93\ue15e\u6d57\u7ec9\u8bf2\u59e9";
				} else if (simNumber.equals("46003")) {
					ProvidersName = "\u6d93\ue15e\u6d57\u9422\u5178\u4fca";
				} else if (simNumber.equals("46001")) {
					ProvidersName = "\u6d93\ue15e\u6d57\u9471\u65c8\ufffd\ufffd";
				} else {
					return  "\u93c8\ue046\u7161";

				}
			}
			return ProvidersName;
		}

	private String getDpi(){
		Display display = _activity.getWindowManager().getDefaultDisplay();
		// Pixel size as width x height, e.g. "1080x1920".
		return display.getWidth() + "x" + display.getHeight();
	}

	// get meid
	private String getMEID(Context context) {
		// Without the permission a placeholder string replaces the id, and the check may also
		// prompt the user.
		if(!checkReadPhoneStatePermission(context)) {
			Log.w(TAG,("\u947e\u5cf0\u5f47\u935e\ue219\u7af4\u7481\u60e7\ue62c\u9359\ufffd-getMEID: \u93c3\u72b3\u6f48\u95c4\ufffd"));
			return "\u93c3\u72b3\u6f48\u95c4\u612f\u5e4f\u9359\u682c\ue195\u6fb6\u56e7\u5f7f";
		}

		String meid = "";

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null) {

			// getMeid is used from API 26 on, and getDeviceId on older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				meid = telephonyManager.getMeid();

				Log.i(TAG,("Android\u9417\u581f\u6e70\u6fb6\u0442\u7c2co-26-\u6d7c\u6a3a\u5bf2\u935a\u5ea3\u6b91\u947e\u5cf0\u5f47---meid:" + meid));

			} else {
				meid = telephonyManager.getDeviceId();
			}
		} else {
			meid = "";
		}

		return meid;
	}

	private boolean checkReadPhoneStatePermission(Context context) {
		try {
			if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
				// The request is asynchronous, so this call still reports false, and a later call
				// succeeds once the user has granted it. The context is cast to Activity to show
				// the prompt.
				ActivityCompat.requestPermissions((Activity) context, new String[]{"android.permission.READ_PHONE_STATE"}, 10);
				return false;
			}
		} catch (IllegalArgumentException e) {
			// Treated the same as not granted.
			return false;
		}

		return true;
	}
}
