/*
 * Hosts a full-screen WebView game page and serves page resources from the APK's assets when a
 * matching asset exists, leaving other requests to the WebView. onCreate first walks the asset
 * tree into offlineResources, then configures the WebView and installs a client that intercepts
 * requests and injects app flags after each page load. It then loads the page with a time-stamp
 * query and registers AndroidBrige as "testJSBrige". The bridge calls back into onCharge, onLogin
 * and the two share methods; shareToFriend captures the WebView, saves it with saveBitmap and
 * shares the Uri that saveBitmap leaves in cururi.
 */
package com.caltaria.h5.wow.webview;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {
	private WebView webView;
	private AssetManager am;
	/**
	 * Asset paths relative to the asset root, such as "js/main.js". Filled once before the page
	 * loads and afterwards only read by request interception.
	 */
	private final Set<String> offlineResources = new HashSet<String>();
	private String versionCode;
	/**
	 * Set by saveBitmap to the saved image's file Uri, or null when saving failed; shareToFriend
	 * checks it straight after the save.
	 */
	private Uri cururi;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String strURL = "https://game.example/h5games/wowslggame/testwebroot/test";
		// Runs before the page is loaded so the asset set is complete when the first requests are
		// intercepted.
		fetchOfflineResources();
		setContentView(R.layout.activity_main);


		verifyStoragePermissions(this);
		versionCode = "" + APKVersionCodeUtils.getVersionCode(this);
		connectGooglePay();
		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setBuiltInZoomControls(true);
		//Android  File Scheme网页访问SD卡中的文件 设置支持访问文件
		webView.getSettings().setAllowFileAccess(true);
		//启用缓存
		webView.getSettings().setAppCacheEnabled(true);

		String appCacheDir1= getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
		String appCacheDir2= getFilesDir().getAbsolutePath();
		String appCacheDir3= getApplicationContext().getCacheDir().getAbsolutePath()+"/webviewCache";

		//然后，把getDir（）函数暴露的绝对路径赋予给AppCachePath，如下：

		Log.d("WebViewActivity", "appCacheDir1: " + appCacheDir1);
		Log.d("WebViewActivity", "appCacheDir2: " + appCacheDir2);
		Log.d("WebViewActivity", "appCacheDir3: " + appCacheDir3);

		webView.getSettings().setAppCachePath(appCacheDir1);
		// 1024*1024*1024 bytes, i.e. 1 GiB.
		webView.getSettings().setAppCacheMaxSize(1024*1024*1024 );

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Cached copies are used even when stale; the time-stamp query added to the page URL below
		// gives the entry document a new URL on each launch.
		webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);


		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		//硬件加速的绘制模式是针对WebView (View)来说的，
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API 19 and later this replaces the software layer set above; older releases keep
			// software rendering.
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}


		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every page finish, reloads included. versionCode is inserted into the
				// script unquoted.
				webView.loadUrl("javascript:setPlatid(2)");
				webView.loadUrl("javascript:H5.isApp = true");
				webView.loadUrl("javascript:H5.apkVerson = " + versionCode);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Log.d("WebViewActivity", "shouldInterceptRequest thread id: " + Thread.currentThread().getId());
				url = url.replaceAll("http://", "");

				int p = url.indexOf("test/");

				if (p != -1) {
					String resName = url.substring(p + 5);
					int qPos = resName.indexOf("?");
					if (qPos != -1) {
						resName = resName.substring(0, qPos);
					}

					// resource in asset
					if (offlineResources.contains(resName)) {
						Log.d("WebViewActivity", "offlineResources  contains: " + resName);
						String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(resName));

						// JavaScript always gets this MIME type, whatever the extension lookup
						// returned.
						if (resName.endsWith(".js")) {
							mimeType = "text/javascript";
						}

						try {
							InputStream in = getAssets().open(resName);
							Log.i("shouldInterceptRequest", "use offline resource for: loadurk:" + resName + ",mimeType:"+mimeType);
							// The asset stream becomes the response body. If the asset can't be
							// opened, the IOException is logged and the request falls through to
							// the network.
							return new WebResourceResponse(mimeType, "ANSI", in);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						Log.d("WebViewActivity", "offlineResources  not contains: " + resName);
					}
				}

				Log.i("WebViewActivity", "load resource from internet, url: " + url);
				// The base class returns null, which lets WebView load the resource itself.
				return super.shouldInterceptRequest(view, url);
			}
		};

		webView.setWebViewClient(webViewClient);
		Log.i("shouldInterceptRequest", strURL);

		// Appends the current epoch milliseconds as "/?<millis>", so the page URL differs on every
		// launch.
		strURL = strURL + "/?"+new Date().getTime();
		webView.loadUrl(strURL);



		Window window = this.getWindow();

		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		webView.addJavascriptInterface(new AndroidBrige(this),"testJSBrige");

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed and does nothing, so it never closes the activity; other keys
		// get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	private void connectGooglePay()
	{
	}

	public void onCharge() {


	}


	public void onLogin() {
	}

	private void fetchOfflineResources() {
		am = getAssets();
		// The empty string lists the asset root.
		addFolder("");
	}

	private void addFolder(String folder) {
		String[] files = new String[0];
		List<String> resources = new ArrayList<String>();

		try {
			files = am.list(folder);

			for (String fileName : files) {
				// A name containing a dot is stored as a file and any other name is recursed into
				// as a folder; e.g. "bg.png" under "img" is stored as "img/bg.png".
				if (fileName.indexOf('.') != -1) {
					if (folder != "") {
						resources.add(folder + "/" + fileName);
					}
					else {
						resources.add(fileName);
					}
				} else {
					if (folder != "") {
						addFolder(folder + "/" + fileName);
					}
					else {
						addFolder(fileName);
					}
				}
			}

			// Each call adds only its own level's files; deeper levels were already added by their
			// recursive calls.
			offlineResources.addAll(resources);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private Bitmap loadBitmapFromView(View v) {
		if (v == null) {
			return null;
		}
		Bitmap screenshot;
		screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
		Canvas c = new Canvas(screenshot);
		// Shifts by the scroll offset so the visible part of the view, not the content origin, is
		// drawn at 0,0.
		c.translate(-v.getScrollX(), -v.getScrollY());
		v.draw(c);
		return screenshot;
	}



	public void saveBitmap(Bitmap bitmap){
		String path;
 		path = Environment.getExternalStorageDirectory().toString();
 		Date date = new Date(System.currentTimeMillis());
		// The name has second resolution, so two saves within the same second write to the same
		// file and the later one replaces it.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String strjpg = formatter.format(date);
		File file = new File(path, strjpg+".JPEG");
		String filepath = file.getAbsolutePath() ;

		Log.i("\u93c2\u56e6\u6b22\u9428\u52ee\u77fe\u5bf0\ufffd", filepath);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 100 is the highest JPEG setting.
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			Log.i("\u93c4\ue21a\u60c1\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db", compressed +"");
			fos.close();
			// Asks the media scanner to index the new file so other apps can find the image.
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			cururi = Uri.fromFile(file);
			intent.setData(cururi);
			sendBroadcast(intent);
			Toast.makeText(this, "saved", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Any failure leaves cururi null, which makes shareToFriend return before sending
			// anything.
			cururi = null;
			Toast.makeText(this, "exception:" + e, Toast.LENGTH_SHORT).show();
		}
	}
	public void verifyStoragePermissions(Activity activity) {

		// Check if we have write permission
		int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Shows the raw check result, 0 for granted and -1 for denied.
		Toast.makeText(this, "permission:" + writePermission, Toast.LENGTH_SHORT).show();
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}
	/**
	 * Must run on the UI thread because it draws the WebView; the bridge posts this call there.
	 */
	public void shareToFriend(String content) {
		Bitmap bitmap  = loadBitmapFromView(webView);
 		saveBitmap(bitmap);
		if (cururi == null) {
			return;
		}
		Intent intent = new Intent();
		// An explicit package and class target skips the app chooser; the saved image and the
		// page's text travel as extras.
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, cururi);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(intent);
	}

	/**
	 * Shares only the given text; no screenshot is taken on this path.
	 */
	public void shareToFriendTimeLine(String content) {
		Intent shareIntent = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
		shareIntent.setComponent(comp);
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(shareIntent);
	}

}
