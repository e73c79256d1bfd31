/*
 * Hosts a hybrid app whose screens are web pages in one WebView, with native pieces behind a
 * JavaScript bridge. onCreate builds release and test start URLs from device type, app version,
 * locale and an optional token from the launch link. It checks runtime permissions and then
 * proceedStartApp prepares storage files, starts the core conductor and creates the billing
 * controller. The core later reports a local HTTP port through UIEventObserver.onEvent, and that
 * port completes the start URL loaded into the WebView. Page requests come back through the same
 * observer and drive email, rating, animations, uploads and the login round trip, while the
 * lifecycle callbacks pause, resume and stop the core.
 */
package com.valbelia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.valbelia.audio.MyETRecorderCache;
import com.valbelia.utils.MyETTime;
import com.valbelia.wxapi.WXEntryActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView, the core conductor and the billing controller, and routes
 * every native request made by the pages.
 */
public class MyETView extends Activity {

	/**
	 * Sent as the OS query parameter and also used to pick the phone or tablet layout in onCreate.
	 */
	public static final String DEVICE_TYPE_PHONE = "AndroidPhone";
	public static final String DEVICE_TYPE_TABLET = "Android";

	/**
	 * Preferences file shared by the login round trip and the audio settings read in
	 * initSettingsFromPreferences.
	 */
	public static final String MYET_SHARED_PREF_NAME = "MyETPrefs";
	public static final String MYET_SHARED_PREF_RETURN_URL = "ReturnUrl";

	/**
	 * When true the release URL is loaded and WebView remote debugging stays off; when false the
	 * test URL, the debug flag and the version alert in proceedStartApp are used.
	 */
	public static final Boolean isRelease = true; 
	/**
	 * Passed to the core; when false the version sent in the URL gets a "c" suffix.
	 */
	public static final Boolean usingFCM = true;

	/**
	 * Dialog ids understood by onCreateDialog; only the exit dialog is shown from this class.
	 */
	private static final int DIALOG_REALLY_EXIT_ID = 0;
	private static final int DIALOG_REALLY_TEARDOWN_ID = 1;
	private static final int DIALOG_NETWORK_ERROR_ID = 2;
	/**
	 * Created in proceedStartApp, closed and set to null in onStop, and rebuilt in onStart, so it
	 * can be null between those calls.
	 */
	MyETInAppBilling mPurchaseController;
	protected Activity thisActivity;

	/**
	 * Runs the native side (setup, start, pause, resume, stop) and supplies the push token and the
	 * web log sink.
	 */
	private final MyETCoreConductor core = new MyETCoreConductor();	
	/**
	 * Captured once when the instance is created; used to build CultureName and to pick the
	 * offline page in onReceivedError.
	 */
	private String localeDefault = Locale.getDefault().toString();

	public WebView web_view;
	private String releaseURL = null;
	private String testURL = null;
	/**
	 * The full start URL including the server port; set only by the LoadWebPage event and reused
	 * by RELOAD, the back key and get("URL").
	 */
	private String currentURL = null;
	/**
	 * Lifecycle marker written by each callback; onDestroy puts it back to NEW.
	 */
	private String currentState = "NEW"; 
	/**
	 * Frame animation started by playInterludeAnimation with progress -1; null whenever no such
	 * animation is running.
	 */
	private AnimationDrawable loadingAnimation = null;

	/**
	 * Registered in onResume and unregistered in onPause, so it only listens while the activity is
	 * in the foreground.
	 */
	private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// setNetworkAvailable updates the page's online state, so scripts can react to
			// connectivity changes without a reload.
			if (MyETView.isNetworkAvailable(context))
			{
				web_view.setNetworkAvailable(true);
				Log.i("NetworkActivity", "isNetworkAvailable:true");	
			}
			else
			{
				web_view.setNetworkAvailable(false);
				Log.i("NetworkActivity", "isNetworkAvailable:false");
			}
		}
	};

	/**
	 * Returns true only when an active network exists and is connected or connecting.
	 */
	public static boolean isNetworkAvailable(Context context) 
	{
		NetworkInfo info = null;

		try
		{

			// If the caller lacks permission to read the network state, the SecurityException
			// leaves info null and the method reports no network.
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connectivityManager.getActiveNetworkInfo();
		} catch (SecurityException e)
		{
			e.printStackTrace();
		}

		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * JavaScript is enabled on purpose because the whole UI is web content that talks to native
	 * code through the bridge.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs before the state check, so the audio settings are reloaded on every onCreate.
		initSettingsFromPreferences();

		Log.i("Activity", "onCreate " + currentState);

		// Any value other than NEW skips the whole setup; the field starts as NEW and onDestroy
		// resets it to NEW.
		if (currentState != "NEW")
			return;

		String prodParam = "";

		// A non-null answer from DisplayTypeSelector overrides the screen size test below.
		String strDeviceType = DisplayTypeSelector.getDisplayType();
		// Fallback: only screens in the XLARGE size class count as tablets; every other size
		// becomes a phone.
		if (strDeviceType==null)
		{
			final int screenLayout = this.getResources().getConfiguration().screenLayout;
			if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				strDeviceType = MyETView.DEVICE_TYPE_TABLET;//"Android";
			}
			else
			{
				strDeviceType = MyETView.DEVICE_TYPE_PHONE;//"AndroidPhone";
			}
		}

		String strAppVersion = "";
		try
		{
			// If the package info can't be read the version stays empty and the URL carries
			// "Version=" with no value.
			strAppVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			Log.d("MyETView", "getPackageInfo: NameNotFoundException");
		}
		String version_flavor = "";
		// The flavor letter is appended straight after the version name, for example "2.1" becomes
		// "2.1c".
		if(MyETView.usingFCM == false)
			version_flavor = "c";

		String ivkToken = null; 
		// The launch intent's data link may carry a token in its fifth path segment: a path with
		// segments a/b/c/d/T gives five segments, and index 4 yields T; shorter paths leave the
		// token null.
		Uri url = this.getIntent().getData();
		if(url != null)
		{
			Log.i("ivkToken url", url.toString());
			List<String> pathSegments = url.getPathSegments();
			if (pathSegments.size() > 4)
				ivkToken = pathSegments.get(4);
			Log.i("ivkToken", String.valueOf(ivkToken));
		}
		else
			Log.i("ivkToken", "is null");

		String strProductName = this.getResources().getString(R.string.app_name);
		// The app_name resource picks the server page; the third product reuses the first
		// product's page and tells it apart with an extra Prod parameter.
		if (strProductName.equalsIgnoreCase("myet"))
		{
			releaseURL = "https://www.vendor.example/ElizaWeb/default_android.aspx";
			testURL = "http://203.0.113.10:8088/ElizaWeb/default_android.aspx";
		}
		else if (strProductName.equalsIgnoreCase("talking lion"))
		{
			releaseURL = "https://www.vendor.example/ElizaWeb/default_talkLion.aspx";
			testURL = "http://203.0.113.10:8088/ElizaWeb/default_talkLion.aspx";
		}
		else if (strProductName.equalsIgnoreCase("myjt"))
		{
			releaseURL = "https://www.vendor.example/ElizaWeb/default_android.aspx";
			testURL = "http://203.0.113.10:8088/ElizaWeb/default_android.aspx";
			prodParam = "&Prod=MyJT";
		}

		// Locale strings such as zh_CN_#Hans carry a script suffix after '#' that is cut off
		// before it goes into the URL.
		String safeLocale = null;
		int split = localeDefault.indexOf("#");
		if (split>0)
		{
			Log.i("localeDefault", "strip _#HANS in the locale string");
			// For "zh_CN_#Hans", split is 6 and substring(0, 5) gives "zh_CN", dropping the
			// underscore just before '#' as well.
			safeLocale = localeDefault.substring(0, split-1);
		}
		else
			safeLocale = localeDefault;

		// The query ends with "&HPort=" on purpose: the port number reported later by the core is
		// appended directly to fill that value.
		releaseURL += "?ContentProvider=&OS="+strDeviceType+"&Version="+strAppVersion+version_flavor+"&CultureName="+safeLocale+prodParam;
		// The test URL also adds an "i" after the version and flavor, so the server can tell test
		// builds apart.
		testURL += "?ContentProvider=&OS="+strDeviceType+"&Version="+strAppVersion+version_flavor+"i&CultureName="+safeLocale+prodParam;

		// The token is added only when the launch link supplied one.
		if(ivkToken != null)
		{
			releaseURL += "&ivkToken="+ivkToken;  
			testURL += "&ivkToken="+ivkToken;
		}

		releaseURL += "&HPort=";
		testURL += "&HPort=";

		Log.d("releaseURL", releaseURL);
		Log.d("testURL",testURL);
		// Must run before setContentView, because the platform refuses window features once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Any device type other than the two known values falls back to the phone layout.
		if (strDeviceType.equals(MyETView.DEVICE_TYPE_PHONE))
		{
			setContentView(R.layout.activity_main_phone);
		}
		else if (strDeviceType.equals(MyETView.DEVICE_TYPE_TABLET)) 
		{
			setContentView(R.layout.activity_main_tablet);
		}
		else
		{
			setContentView(R.layout.activity_main_phone);
		}

		// Boolean resource, so portrait locking can differ per resource configuration without code
		// changes.
		if (this.getResources().getBoolean(R.bool.portrait_only)) 
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		web_view = this.findViewById(R.id.view_web);

		// Add web client to supply web logs to system LogCat
		web_view.setWebChromeClient(new WebChromeClient() 
		{
			// Returning true marks the message as handled, so it is not printed again by the
			// default handler.
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) 
			{
			    // Source id and line number are appended so both LogCat and the core log show
			    // where a script message came from.
			    String strLogContent = cm.message() + " - @line " + cm.lineNumber()
			            + " of " + cm.sourceId();
				Log.d("Web_LOG", strLogContent);

				// forward console message to the core
				core.webLog(strLogContent);

				return true;
			}

			// For Android 3.0+
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				// Both longer overloads ignore the accept type for picking and always ask for
				// images.
				openFileChooser(uploadMsg);
				Log.d("openFileChooser", acceptType);
			}
            //For Android 4.1
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
            {
				openFileChooser(uploadMsg);
                Log.d("openFileChooser", acceptType);
            }

			// For Android < 3.0
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void openFileChooser(ValueCallback<Uri> callback) 
			{	
				Log.d("openFileChooser", "openFileChooser ");
				// Stored so onActivityResult can hand the picked image back; the WebView waits on
				// this callback until it gets a value or null.
				webUploadCallbacks = callback;
				// Picks from the external image store; the result comes back through
				// FILECHOOSER_RESULTCODE.
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				startActivityForResult(intent, FILECHOOSER_RESULTCODE);
			}
		});

		// The custom client keeps navigation inside the WebView, shows offline pages and reads the
		// home page cookie.
		web_view.setWebViewClient(new MyWebViewClient());

		// Temporarily loading a init html
		web_view.loadUrl("file:///android_asset/initASAS.html");
		// The local asset page stays on screen until the core reports its port through the
		// LoadWebPage event.
		Log.i("MyETView", "load initASAS.html");

		// Connect JavaScript to AndroidJavaScript interface
		web_view.addJavascriptInterface(new MyETJavaScriptInterface(new UIEventObserver(this)), "AndroidInterface");

		// By default, WebView debugging is not enabled. To remotely debug any WebViews in an application, you can explicitly enable WebView debugging.
		// Remember to disable this setting when releasing the application.
		setWebviewDebug(!isRelease);

		/* Enable JS, Cache and do some file access setting */
		WebSettings webSettings = web_view.getSettings();
		// The remaining settings let pages keep HTML5 storage and an app cache in a private
		// directory and read local asset files.
		webSettings.setJavaScriptEnabled(true);
		// Enable the Local Storage for HTML5
		webSettings.setDomStorageEnabled(true);
		webSettings.setAppCachePath(getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setAllowFileAccess(true);	
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		thisActivity = this;

		// From API 23 on, dangerous permissions are granted at run time, so the app may only start
		// after the user accepts them.
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.M)
		{
			//This is a device running Android 6.0 (API level 23) or higher
			Log.d("onCreate", "Android API level >= 23");
			// Only three permissions are tested here, but a request asks for four, adding
			// READ_EXTERNAL_STORAGE.
			if (ContextCompat.checkSelfPermission(thisActivity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(thisActivity,
							Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||	
					ContextCompat.checkSelfPermission(thisActivity,
							Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ) 
			{
				//Some permissions are not granted yet, explain and request them at runtime
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_runtime_permission_request);
				builder.setMessage(R.string.label_runtime_permission_requst_description);
				// The app starts only from onRequestPermissionsResult after this button; there is
				// no other way out of the dialog.
				builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						proceedRequestRuntimePermission();
					}
				});	               
				// Not cancelable, so the user can't dismiss it without triggering the request.
				builder.setCancelable(false);
				builder.show();	    		
			} 
			else 
			{
				//All permissions are granted, just go ahead and proceed
				Log.d("onCreate", "permission already granted");
				// Starting directly here means onRequestPermissionsResult is never involved when
				// everything is already granted.
				proceedStartApp();				
			}			
		}
		else
		{
			//API level < 23 grants permissions at install time
			Log.d("onCreate", "Android API level < 23");
			proceedStartApp();
		}
	}

	/**
	 * Both branches make the same request; the rationale check only changes what is logged.
	 */
	private void proceedRequestRuntimePermission()
	{
		Log.d("onCreate", "ContextCompag.checkSelfPermission return true");
		if (ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.READ_EXTERNAL_STORAGE) ||
				ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.WRITE_EXTERNAL_STORAGE) ||          		 
				ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.RECORD_AUDIO)	||		
				ActivityCompat.shouldShowRequestPermissionRationale(thisActivity,Manifest.permission.GET_ACCOUNTS)
		)
		{
			Log.d("onCreate", "Should show request permission rationale.");
			ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.GET_ACCOUNTS}, MyETSetting.MYET_PERMISSION_ALL);
		}
		else 
		{
			Log.d("onCreate", "request permissions");
			ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.RECORD_AUDIO,Manifest.permission.GET_ACCOUNTS}, MyETSetting.MYET_PERMISSION_ALL);
		}
	}

	/**
	 * Runs once permissions are settled: prepares storage, starts the core and creates the billing
	 * controller.
	 */
	private void proceedStartApp()
	{
		Log.i("MyETView", "proceedStartApp");		
		// Must be set before setup so the core knows which push path to use.
		core.setUsingFCM(MyETView.usingFCM);
		// Short-circuit order matters: core.setup runs only after checkFiles succeeds, and start
		// and setContext run only when both succeed.
		if(checkFiles() && core.setup(this, new UIEventObserver(this)) )
		{
			Log.i("MyETView", "checkFiles && core.setup are both true");
			core.start();
			core.setContext(this.getBaseContext());
		}
		else
		{
			if (!checkFiles())
				Log.i("MyETView", "checkFiles = false");
			else 
				Log.i("MyETView", "checkFiles = true, probably core.setup = false");
		}

		// Initialize the In-App Billing controller
		mPurchaseController = new MyETInAppBilling(this, getResources().getString(R.string.app_name));
		// Internal builds show the core's version in an alert whose OK button does nothing but
		// close it.
		if(!MyETView.isRelease)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.label_alert_internal_title);
			builder.setMessage(" ASAS Ver: " +  core.getASASVer()); 
			builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();
		}
	}

	/**
	 *	Enables or disables remote debugging of WebViews on API level 19 and above.
	 *	@param flag the flag used to enable/disable, true for enable and false for disable
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setWebviewDebug(boolean flag)
	{
		// WebView.setWebContentsDebuggingEnabled exists only from API 19, so older devices skip
		// the call.
		int apiVersion = Build.VERSION.SDK_INT;
		if (apiVersion >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(flag);  		
	}

	/**
	 * Request code that ties the image picker result back to webUploadCallbacks.
	 */
	public int FILECHOOSER_RESULTCODE=22;
	/**
	 * Pending upload callback from the page; set by openFileChooser and completed in
	 * onActivityResult.
	 */
	public ValueCallback<Uri> webUploadCallbacks;

	/**
	 * Resolves a content Uri to a file path by reading the DATA column of the first row;
	 * loadInBackground runs the query on the calling thread.
	 */
	public String getPath(Uri uri) {

		String[] projection = { MediaStore.Images.Media.DATA };
		CursorLoader loader = new CursorLoader(this, uri, projection, null, null, null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	/**
	 * Returns the media store Uri for an image file: the id of an existing row whose DATA equals
	 * the absolute path, or a newly inserted row when none exists.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID },
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);
		// A found row with id 42 gives the external images base Uri with "42" appended.
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (cursor != null)
				cursor.close();
			// The new row is tagged as PNG whatever the file holds; a path that doesn't exist on
			// disk yields null and no row is inserted.
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Callback for the runtime permission request; starts the app when all
	 * permissions are granted, otherwise offers the app settings or exit.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// Only the MYET_PERMISSION_ALL request is handled; other codes fall through the switch
		// with no effect.
		Log.d("onRequestPermRes", "grantResults.lenght = " + grantResults.length);
		switch (requestCode) {
		case MyETSetting.MYET_PERMISSION_ALL:
			// Indexes 0 to 3 match the four permissions requested in
			// proceedRequestRuntimePermission, all of which must be granted for the app to start.
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED &&
					grantResults[1] == PackageManager.PERMISSION_GRANTED &&
					grantResults[2] == PackageManager.PERMISSION_GRANTED &&
					grantResults[3] == PackageManager.PERMISSION_GRANTED) 
			{
				Log.d("onRequestPermRes", "All PERMISSION _GRANTED");
				proceedStartApp();
			}
			else 
			{
				Log.d("onRequestPermRes", "All PERMISSION DENIED...");
				AlertDialog.Builder builder = new AlertDialog.Builder(MyETView.this);					
				builder.setTitle(R.string.title_runtime_permission_request);
				builder.setMessage(R.string.label_runtime_permission_requst_description);
				// The settings button opens the app's system details page and closes this
				// activity, so the app restarts after the user changes the grants.
				builder.setPositiveButton(R.string.label_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.setData(Uri.fromParts("package", thisActivity.getPackageName(), null));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The new-task flag lets the settings page be launched from the base
						// context instead of the activity.
						getBaseContext().startActivity(i);		
						finish();
					}
				});	               
				// Declining leaves the app unusable, so the only other choice closes the activity.
				builder.setNegativeButton(R.string.label_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});	            
				builder.show();    			    			
			}    		    	
			return;
		}
	}

	/**
	 * Routes results by request code to billing, the image picker or the login flow.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		Log.i("onActivityResult", 
				"requestCode = " + requestCode + 
				", resultCode = " + resultCode +
				",intent = " +  intent);

		// Purchase results go straight to the billing controller, which handles the purchase
		// outcome.
		if(requestCode == MyETInAppBilling.IAB_BUY_REQCODE)
		{
			mPurchaseController.handleActivityResult(requestCode, resultCode, intent);
		}
		else if (requestCode == FILECHOOSER_RESULTCODE)
		{
			// With no pending callback there is nobody to notify, so the result is dropped.
			if (webUploadCallbacks == null) 
			{
				return;
			}

			// Passing null tells the WebView the pick was cancelled, which releases its waiting
			// file input.
			if (resultCode != RESULT_OK) 
			{
				webUploadCallbacks.onReceiveValue(null);
				return;
			}

			// Picker results carry the chosen image Uri in the intent data.
			Uri result = intent.getData();

			if (result == null) 
			{
				webUploadCallbacks.onReceiveValue(null);
				return;
			}

			webUploadCallbacks.onReceiveValue(result);
		}
		else if (requestCode == MyETView.WEIXIN_LOGIN_REQUEST)
		{
			// The login activity returns here; the user info is submitted to the page only for
			// RESULT_CANCELED, while RESULT_OK just logs the returned extras.
			Log.i("onActivityResult", "WEIXIN_LOGIN_REQUEST");
			if(resultCode == Activity.RESULT_OK) 
			{
				Log.i("onActivityResult", "result is OKAY");
				Log.i("WX_user_info", "openid = " + intent.getStringExtra("openid") 
						+ ",nickname = " + intent.getStringExtra("nickname") 
						+ ",sex = " + intent.getStringExtra("sex")
						+ ", unionid = " + intent.getStringExtra("unionid"));
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				Log.i("onActivityResult3", "let's do submitWXUserInfo");
				submitWXUserInfo();
			}
		}		
	}

	/**
	 * Restores the billing controller that onStop set to null, or points an existing one at this
	 * activity again.
	 */
	@Override
	protected void onStart() {

		Log.i("Activity", "onStart");

		currentState = "START";
		// Assign the controller just in case
		if(mPurchaseController != null)
			mPurchaseController.mActivity = this;
		else
		{
			mPurchaseController = new MyETInAppBilling(this, getResources().getString(R.string.app_name));
		}

		super.onStart();
	}

	@Override
	public void onPause() {

		Log.i("Activity", "onPause");

		currentState = "PAUSE";
		super.onPause();

        // Pairs with the registration in onResume so the receiver is not leaked while the activity
        // is in the background.
        if (MyETView.this.connectivityChangeReceiver != null)
        {
        	unregisterReceiver(MyETView.this.connectivityChangeReceiver);
        }
	}

	@Override
	public void onResume() {

		super.onResume();

        // Listens for the platform connectivity broadcast so the WebView's online state follows
        // the device.
        IntentFilter localIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        MyETView.this.registerReceiver(MyETView.this.connectivityChangeReceiver, localIntentFilter);

	}

	@Override
	public void onStop() {

		// Pauses the core and releases billing whenever the activity is no longer visible;
		// onRestart and onStart undo these steps.
		Log.i("Activity", "onStop");

		currentState = "STOP";

		// Stop the core recording
		core.pause();
		// Dispose the in-app billing controller
		mPurchaseController.close();
		// Set to null so onStart knows to build a new controller.
		mPurchaseController = null;

		super.onStop();
	}

	/**
	 * Resetting the state to NEW lets a new onCreate run its full setup.
	 */
	@Override
	public void onDestroy() {

		currentState = "NEW";
		Log.i("Activity", "onDestroy");
		// Stops the core for good; pause and resume handle the shorter stops.
		core.stop();

		super.onDestroy();
	}

	/**
	 * Resumes the core paused in onStop before the activity becomes visible again.
	 */
	@Override
	protected void onRestart() {

		Log.i("Activity", "onRestart");		
		currentState = "RESTART";

		if(core != null)
			core.resume();
		super.onRestart();
	}

	/**
	 * Prepares the storage folder: creates it when missing or deletes old .owv files, then copies
	 * every asset under MAIN_FILES into it, overwriting existing copies.
	 */
	private Boolean checkFiles() 
	{	
		Log.i("MyETView", "checkFiles");
		Boolean success = true;

		// Check the default folder
		File file = new File(MyETSetting.storagePath);
		// The folder is only created here; old file cleanup happens only when it already exists.
		if (!file.exists()) {
			success &= file.mkdirs();
			Log.d("checkFiles ", "mkdir " + MyETSetting.storagePath + " " + success);
		}
		else
		{
			Log.i("MyETView", "LLABS_DIR exists. Clear all OWV files");
			File dir = new File(MyETSetting.storagePath);
			// Age is the difference between now and the file's last-modified time divided by 1000,
			// compared against MAX_FILE_KEEP_TIME.
			long timeNow = MyETTime.now();
			if (dir.isDirectory()) {
				String[] oldFiles = dir.list();

				if(oldFiles != null)
				{
					// Only names containing ".owv" are considered; other files are left alone
					// whatever their age.
					for (int i = 0; i < oldFiles.length; i++) {
						if (oldFiles[i].contains(".owv")) {
							File old = new File(MyETSetting.storagePath+oldFiles[i]);
							// Names are appended to storagePath with no separator, so storagePath
							// has to end with one.
							long time = (timeNow - old.lastModified()) / 1000;
							// delete files older than the keep time
							if (time > MyETSetting.MAX_FILE_KEEP_TIME) {
								old.delete();
							}
						}
					}
				}
			}     
		}

		// Copy MAIN_FILES to the storage folder anyway.
		AssetManager assetMgr = this.getAssets();
		try {

			// Each asset is copied in 4096-byte reads until read returns zero or less.
			String[] mainFiles = assetMgr.list("MAIN_FILES");
			for (int i = 0; i < mainFiles.length; i++) {
				InputStream is = assetMgr.open("MAIN_FILES/"+mainFiles[i]);
				FileOutputStream fos = new FileOutputStream(MyETSetting.storagePath+mainFiles[i]);
				int bytesRead;
				do {
					byte[] buffer = new byte[4096];
					bytesRead = is.read(buffer);
					if (bytesRead > 0) {
						fos.write(buffer, 0, bytesRead);
					}

				} while (bytesRead > 0);
				fos.close();
				is.close();
			}
			// The result reflects only the copy step; any IOException or missing resource while
			// copying returns false.
			success = true;

		} 
		catch (Resources.NotFoundException e)
		{
			Log.e("Check folder", "File not found");
			success = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.e("Check folder", "IOException ");
			success = false;
		}

		return success;
	}

    /**
     * Callback object given to the core and the JavaScript bridge; turns their events into WebView
     * loads, intents and UI changes.
     */
    public class UIEventObserver implements UIEventCallback {

        /**
         * The activity this observer was created for; used as the context for toasts, the recorder
         * cache and the browser intent.
         */
        private MyETView context;
        /**
         * Last port reported by the core, kept for the URL built on the UI thread.
         */
        private int httpServerPort = 0;

        public UIEventObserver(MyETView context) {
            this.context = context;
        }

        /**
         * Handles plain events from the core: LoadWebPage with the server port and RELOAD; other
         * types are ignored.
         */
        @Override
        public void onEvent(final String type, int port) {

            if (type.equals("LoadWebPage")) {

                Log.i("MyETView", "onEvent LoadWebPage");

				// Saved in a field because the Runnable below runs later on the UI thread.
				httpServerPort = port;

                // WebView methods must be called on the UI thread, and this event may come from
                // another thread.
                runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
   					
   					// The port fills the trailing HPort parameter; for example port 8080 and token
   					// T give the base URL followed by "8080&gcmid=T".
   					if (!isRelease)
   					{
   						currentURL = testURL + httpServerPort + "&gcmid=" + core.getFCMToken();
   						web_view.loadUrl(currentURL);
   						Log.i("Callback", "LoadWebPage Open URL " + currentURL);
   					}
   					else 
   					{
   						currentURL = releaseURL + httpServerPort + "&gcmid=" + core.getFCMToken();
   						web_view.loadUrl(currentURL);
   						Log.i("Callback", "LoadWebPage Open ReleaseURL " + currentURL);
   					}

   				}
               	});
            } 

            else if (type.equals("RELOAD")) {

               // Reload loads the start asset and then the saved start URL again.
               Log.i("MyETView", "onEvent RELOAD");

               runOnUiThread(new Runnable() {        
   				@Override
   				public void run() {
   					// The second loadUrl follows right away, so the WebView ends on currentURL.
   					web_view.loadUrl("file:///android_asset/start.html");
   					web_view.loadUrl(currentURL);
   					Log.i("Callback", " RELOAD Open URL " + currentURL);
   				}
               });
            } 
        }

      
        /**
         * Only the BUY event is handled; its JSON data is passed unchanged to the billing
         * controller.
         */
        @Override
        public void onEventWithData(String type, JSONObject data) {
        	
        	if (type.equals("BUY"))
        	{
        		mPurchaseController.buy(data);
        	}
        	
        }

        /**
         * Dispatches requests from the pages by type; most carry URL-encoded JSON in data, which
         * is decoded and parsed first.
         */
        public void onEventPopUp(String type, final String data) {

           Log.d("onEventPopUp", type);

           // Opens the store page for the app; if no app can handle the market link, a short toast
           // is shown instead.
           if (type.equals("popRating")) {
              Uri uri = Uri.parse("market://details?id=com.valbelia");
              Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);

              try {  
            	  startActivity(rateIntent);  
              } catch (ActivityNotFoundException e) {  
                 Toast.makeText(context, "Couldn't launch the market !", Toast.LENGTH_SHORT)  
                  .show();  
              } 

              // The page is told the rating step is done whether or not the store opened.
              web_view.loadUrl("javascript:FinishRating()");
           } else if (type.equals("popEmail")) {
        	   
        	   // A missing mailTo, subject or mailBody key throws JSONException, which is caught
        	   // so that no email intent is sent.
        	   try 
        	   {
				   String output = URLDecoder.decode(data, "UTF-8");
				  
				   JSONObject jObject = new JSONObject(output);
				   Log.d("MyETJavaScriptInterface", "popEmail: " + jObject.toString());
				   
				   String mailTo = jObject.getString("mailTo");
				   // An empty mailTo falls back to the support address.
				   if (mailTo.isEmpty()) 
				   {
					   mailTo = "support@mail.example";
				   }
				   
				   String subject = jObject.getString("subject");
				   
				   // The message/rfc822 type and chooser limit the offer to email apps; if none
				   // exist the failure is silently ignored.
				   String mailBody = jObject.getString("mailBody");

				   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				   emailIntent.setType("message/rfc822");
				   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo });
				   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
				   try 
				   {
					   startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				   } 
				   catch (ActivityNotFoundException e)
				   {
				   }
			   } 
        	   catch (JSONException e) 
        	   {
				   e.printStackTrace();
			   } 
        	   catch (UnsupportedEncodingException e) 
        	   {
				   e.printStackTrace();
			   }
               
        	   // Like the rating case, FinishEmail runs even when parsing or sending failed.
        	   web_view.loadUrl("javascript:FinishEmail()");
 
          }  else if (type.equals("adjustRecordingMode")) {
        	  
        	  Log.d("MyETJavaScriptInterface", "adjustRecordingMode: ");
        	  // Opens the native recording settings screen; a failed launch is ignored.
        	  try 
        	  {  
        		  Intent configIntent = new Intent(thisActivity, MyETViewSettings.class);  
        		  startActivity(configIntent);  
        		  
        	  } catch (ActivityNotFoundException e) {  
    
        	  } 
          } else if (type.equals("uploadContestWav")) {
        	  //upload recorded audio files
        	  uploadWavFiles(type,data);
          } else if (type.equals("playInterludeAnimation")) {
        	  
        	  try 
        	  {
        		  // The JSON must hold an integer progress; -1 starts the looping animation and
        		  // any other value shows one still frame.
        		  String output = URLDecoder.decode(data, "UTF-8");
				  JSONObject jObject = new JSONObject(output);
				  //get progress value from jObject
				  int progress = jObject.getInt("progress");
				  Log.d("playInterludeAnimation", "progress = " + progress);

				  // Image and background are cleared first so a still frame from an earlier call
				  // doesn't cover the animation.
				  if (progress == -1) 
				  {
					   // start animation
					   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
					   View loadingBgView = findViewById(R.id.loading_view_bg);
					   //get imageView reference
    					   ImageView  imageView = findViewById(R.id.loading_imageView);
    					   //call animationDrawable from imageView's background resource
    					   imageView.setImageResource(0);
    					   imageView.setBackgroundResource(0);
    					   loadingBgView.setVisibility(View.VISIBLE);
    					   imageView.setVisibility(View.VISIBLE);
    					   // The animation comes from the view's background, so it has to be set
    					   // as a background and read back as an AnimationDrawable.
    					   imageView.setBackgroundResource(R.drawable.loading_animation);
    					   loadingAnimation = (AnimationDrawable) imageView.getBackground();
    					   loadingAnimation.start();
					   }});
				   } 
				   else 
				   {
					   // string format
					   String imgName = "loading_bubble_%02d";
					   // The format string is only logged; the frame is chosen by the switch
					   // below.
					   Log.d("playInterludeAnimation", "imgName = " + imgName);

					   // calculate progress & select image
					   final int index = progress * 25 / 100 + 1;

					   // show image
					   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
					   // get imageView reference
    						   View loadingBgView = findViewById(R.id.loading_view_bg);
    						   ImageView  imageView = findViewById(R.id.loading_imageView);
        					   // Clearing the background removes a leftover animation so the still
        					   // frame shows alone.
        					   imageView.setBackgroundResource(0);
        					   loadingBgView.setVisibility(View.VISIBLE);
        					   imageView.setVisibility(View.VISIBLE);
        					   
    						   // index is progress * 25 / 100 + 1 in integer math: 0 gives 1, 50
    						   // gives 13, 99 gives 25 and 100 gives 26; a value with no matching
    						   // case leaves the current image.
    						   switch (index) {
    						   case 1: imageView.setImageResource(R.drawable.loading_bubble_01); break;
    						   case 2: imageView.setImageResource(R.drawable.loading_bubble_02); break;
    						   case 3: imageView.setImageResource(R.drawable.loading_bubble_03); break;
    						   case 4: imageView.setImageResource(R.drawable.loading_bubble_04); break;
    						   case 5: imageView.setImageResource(R.drawable.loading_bubble_05); break;
    						   case 6: imageView.setImageResource(R.drawable.loading_bubble_06); break;
    						   case 7: imageView.setImageResource(R.drawable.loading_bubble_07); break;
    						   case 8: imageView.setImageResource(R.drawable.loading_bubble_08); break;
    						   case 9: imageView.setImageResource(R.drawable.loading_bubble_09); break;
    						   case 10: imageView.setImageResource(R.drawable.loading_bubble_10); break;
    						   case 11: imageView.setImageResource(R.drawable.loading_bubble_11); break;
    						   case 12: imageView.setImageResource(R.drawable.loading_bubble_12); break;
    						   case 13: imageView.setImageResource(R.drawable.loading_bubble_13); break;
    						   case 14: imageView.setImageResource(R.drawable.loading_bubble_14); break;
    						   case 15: imageView.setImageResource(R.drawable.loading_bubble_15); break;
    						   case 16: imageView.setImageResource(R.drawable.loading_bubble_16); break;
    						   case 17: imageView.setImageResource(R.drawable.loading_bubble_17); break;
    						   case 18: imageView.setImageResource(R.drawable.loading_bubble_18); break;
    						   case 19: imageView.setImageResource(R.drawable.loading_bubble_19); break;
    						   case 20: imageView.setImageResource(R.drawable.loading_bubble_20); break;
    						   case 21: imageView.setImageResource(R.drawable.loading_bubble_21); break;
    						   case 22: imageView.setImageResource(R.drawable.loading_bubble_22); break;
    						   case 23: imageView.setImageResource(R.drawable.loading_bubble_23); break;
    						   case 24: imageView.setImageResource(R.drawable.loading_bubble_24); break;
    						   case 25: imageView.setImageResource(R.drawable.loading_bubble_25); break;
    						   case 26: imageView.setImageResource(R.drawable.loading_bubble_26); break;
    						   }

					   }});
        	   	}	
        	   } 
        	   catch (JSONException e) 
        	   {
				   e.printStackTrace();
			   } 
        	   catch (UnsupportedEncodingException e) 
        	   {
				   e.printStackTrace();
			   }
          } else if (type.equals("stopInterludeAnimation")) {
	    		// Stops and hides the loading overlay on the UI thread.
	    		runOnUiThread(new Runnable() {  
	                public void run() {  
	                	// the animation is null when none was started
	                	if(loadingAnimation!=null)
	                		loadingAnimation.stop();
	                	Log.d("stopInterludeAnimation", "1");
	                	View loadingBgView = findViewById(R.id.loading_view_bg);
	                	Log.d("stopInterludeAnimation", "2");
	                	ImageView  imageView = findViewById(R.id.loading_imageView);
	                	Log.d("stopInterludeAnimation", "3");
	                	loadingBgView.setVisibility(View.INVISIBLE);
	                	Log.d("stopInterludeAnimation", "4");
	                	imageView.setVisibility(View.INVISIBLE);
	                	Log.d("stopInterludeAnimation", "5");
					imageView.setBackgroundResource(0);
	                	Log.d("stopInterludeAnimation", "6");
	                   // Cleared so the next stop request skips stop() when nothing is running.
	                   loadingAnimation = null;
	                }  
	            });  
          
          } else if (type.equals("openinChrome")) {
        	  
        	  try 
        	  {
				  // Opens targetURL in an outside browser, first trying the package set below.
				  String output = URLDecoder.decode(data, "UTF-8");
				  JSONObject jObject = new JSONObject(output);
				  Log.d("MyETJavaScriptInterface", "openinChrome: " + jObject.toString());
				  String targetURL = jObject.getString("targetURL");
				  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURL));
				  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  // Fixing the package skips the chooser when that browser is installed.
				  intent.setPackage("com.android.chrome");
				  try 
				  {
					  context.startActivity(intent);
				  }
				  catch (ActivityNotFoundException ex)
				  {
					  //Chrome browser presumably not installed, so allow user to choose instead
					  intent.setPackage(null);
					  // With the package cleared, the system may choose any app that can view the
					  // link.
					  context.startActivity(intent);
				  }
			  } 
        	  catch (JSONException e) 
        	  {
				  e.printStackTrace();
			  } 
        	  catch (UnsupportedEncodingException e) 
        	  {
				  e.printStackTrace();
			  }
          } else if (type.equals("thirdPartyAuthentication"))
          {
        	  try 
        	  {
				  String output = URLDecoder.decode(data, "UTF-8");
				  JSONObject jObject = new JSONObject(output);
				  Log.d("MyETJavaScriptInterface", "thirdPartyAuthentication: " + jObject.toString());
				  // The page's ReturnUrl is kept for submitWXUserInfo, which appends the login
				  // result to it.
				  String returnUrl = jObject.getString("ReturnUrl");

				  gotoWeChatLogin(returnUrl);
			  } 
        	  catch (JSONException e) 
        	  {
				e.printStackTrace();
			  } 
        	  catch (UnsupportedEncodingException e) 
        	  {
				e.printStackTrace();
			  }

          }
        }
        
        /**
         * Uploads recorded audio listed in wavIdx in a single multipart POST to srvUrl, then
         * reports failed indexes to the page's callback fn.
         */
        protected void uploadWavFiles(String type,final String data)
        {	        	  	
			Log.d("uploadContestWav", "start");
			// Reads cached recordings by index string through the recorder cache.
			MyETRecorderCache audioCacheHandler = new MyETRecorderCache(context);  
			
        	String contestId = null;
        	String accId = null;
        	String wavIdx = null;	
        	// name of the JS callback
        	String fn = null;
        	String srvUrl = null;
        	// All five keys are required; a missing one stops parsing, and a null wavIdx ends the
        	// method below.
        	try 
        	{
        		String output = URLDecoder.decode(data, "UTF-8");
        		JSONObject jObject = new JSONObject(output);
        		contestId = jObject.getString("contestId");
        		accId = jObject.getString("accId");
        		wavIdx = jObject.getString("wavIdx");
        		fn = jObject.getString("fn");
        		srvUrl = jObject.getString("srvUrl");
        		
        		Log.d("srvUrl",srvUrl);
        		Log.d("contestId", contestId);
            	Log.d("accId",accId);
            	Log.d("wavIdx", wavIdx);
            	Log.d("fn", fn);
			} 
        	catch (JSONException e) 
        	{
				e.printStackTrace();
			} 
        	catch (UnsupportedEncodingException e) 
        	{
				e.printStackTrace();
			}
			
			if (wavIdx == null)
				return; // no usable request from the page
			HttpURLConnection con = null;
			String uploadFailList = "";
			String wavFileName;  
			// A list like "1,3" gives two indexes, each uploaded as a part named accId plus "_"
			// plus the index.
			String[] indexStringArray = wavIdx.split(",");
			// Filled with -1 for a failed index and 0 for a successful one.
			int[] uploadResultArray = new int[indexStringArray.length];
			int successCode;
			byte[] tempWaveBuffer;
			String wavFilePostString = "";
			String stringWavData = "";
			int i;

			for(i=0;i<indexStringArray.length;i++)
			{
				Log.d("upload wav","index ="+indexStringArray[i]);
				wavFileName = accId+"_"+ indexStringArray[i];
				try 
				{
					// An index with no cached bytes adds no part to the body but is still reported
					// by the shared result below.
					tempWaveBuffer = audioCacheHandler.getBytesOfFileOfIndexStr(indexStringArray[i]);
					if(tempWaveBuffer!=null)
					{
						// ISO-8859-1 maps each byte to exactly one char, so the string length
						// equals the byte count and writeBytes later sends the same bytes.
						stringWavData = new String(tempWaveBuffer,"ISO-8859-1");
						Log.d("strWaveData len",String.valueOf(stringWavData.length()));
						// Each part starts with the boundary line and a header naming the part and
						// its file, followed by the raw audio bytes.
						String filePostString = "\r\n--" + MyETRecorderCache.MYET_HTTP_MULTI_PART_BOUNDARY + "\r\n" +
			                    "Content-Disposition: form-data; name=\""+wavFileName+"\"; filename=\""+ wavFileName+".M4A\"\r\n" +
			                    "Content_Type: audio/mp4\r\n\r\n" +
			                    stringWavData;
						wavFilePostString += filePostString;
						Log.d("strPostData",wavFilePostString);
						Log.d("strPostData", "FileName="+wavFileName);
					}	
				} catch (IOException e) 
				{
					e.printStackTrace();
					Log.d("upload wav","IOException");
				}			
			}
			
			// The closing boundary with the trailing "--" ends the multipart body.
			wavFilePostString += "\r\n\r\n--" + MyETRecorderCache.MYET_HTTP_MULTI_PART_BOUNDARY + "--\r\n";
			
			try
			{
				// Any URL or I/O failure sets the result code to 0, which counts as failure for
				// every index.
				URL url = new URL(srvUrl);
				con = (HttpURLConnection) url.openConnection();				

				con.setDoOutput(true);
				con.setRequestMethod("POST");

				// The boundary here must be the same one used to build the body.
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MyETRecorderCache.MYET_HTTP_MULTI_PART_BOUNDARY);  

				//avoid android to wait until receives enough data to use contentLength
				con.setFixedLengthStreamingMode(wavFilePostString.length());

				// The fixed length equals the body's char count, which matches its byte count
				// because of the ISO-8859-1 step above.
				con.setRequestProperty("Accept-Encoding","identity");
				con.setRequestProperty("Expect","100-continue");
				con.setRequestProperty("Connection","Keep-Alive");

				// Send post request
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(wavFilePostString);
				wr.flush();
				wr.close();

				// Reading the response code waits for the server reply; only HTTP 200 counts as
				// success.
				successCode = con.getResponseCode();
				System.out.println("\nSending 'POST' request to URL : " + url);
				System.out.println("Response Code : " + successCode);
				
			} 
			catch (MalformedURLException e) 
			{
				successCode = 0;
				Log.i("uploadWavFiles", "MalformedURLException");
			}
	        catch (IOException e) 
	        {
	        	successCode = 0;
	        	Log.i("uploadWavFiles", "IOException");
	        }
			finally {
				// The connection is released on both the success and failure paths.
				if (con != null)
					con.disconnect();
			}
			
			// all files went up in one POST, so its result holds for every index
			for(i=0;i<indexStringArray.length;i++)
			{
			// For a failed POST with indexes 1 and 3, uploadFailList becomes "1,3"; on success it
			// stays empty.
			if(successCode != HttpURLConnection.HTTP_OK)
			{
				//upload audio failed
				uploadResultArray[i] = -1;
				if (uploadFailList.length()>0)			
					uploadFailList+=",";					
				uploadFailList+=indexStringArray[i];
				Log.d("upload result string", "uploadFailList");
			}
			else
				uploadResultArray[i] = 0;
			}
			
			// The callback name must match the SCRIPT_NAME pattern before it is placed into
			// script, otherwise no callback is sent.
			if (fn == null || !fn.matches(MyETSetting.SCRIPT_NAME))
			{
				Log.d("resultCallBack", "invalid callback name");
				return;
			}
			// JSONObject.quote turns the list into a quoted, escaped string literal, for example
			// fn("1,3").
			final String strJSCallBack = "javascript:"+fn+"("+JSONObject.quote(uploadFailList)+")";
			Log.d("resultCallBack", strJSCallBack);
			
			// Send call back to JS
			web_view.post(new Runnable() {
				 
	            // View.post runs the load on the UI thread, where the WebView must be used.
	            @Override
	            public void run() {
	            	web_view.loadUrl(strJSCallBack);
	    		    Log.i("MyETView", "upload recorded audio");	
	            }
	        }); 
        }

		/**
		 * Only the "URL" key is answered, with the current start URL; other keys give an empty
		 * string.
		 */
		@Override
		public String get(String key) {

			if (key.equals("URL"))
			{
				return currentURL;
			}
			return "";
		}

		/**
		 * Returns the activity this observer was built with.
		 */
		public MyETView getContext() {
			return context;
		}
	}

	/**
	 * Keeps every navigation inside the WebView, shows a local offline page on DNS failures and
	 * learns the home page from a cookie.
	 */
	private class MyWebViewClient extends WebViewClient 
	{  

		/**
		 * Returning false lets the WebView load the URL itself.
		 */
		@Override  
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Log.d("MyWebViewClient ", "shouldOverrideUrlLoading " + url);

			return false; // false = load in the WebView, true = handled by the app
		}

		/**
		 * Only host lookup errors change the page; other errors are just logged.
		 */
		@Override	
		public void onReceivedError(WebView view, int errorCode, String description, String failingURL) 
		{
			Log.d(" WebViewClient ", "onReceivedError " + errorCode + " " + description + " " + failingURL);

			if(errorCode == WebViewClient.ERROR_HOST_LOOKUP)
			{
				// Locale is matched on lowercase substrings, for example "zh_TW" becomes "zh_tw";
				// locales with no match get the English page.
				String currentLocale = localeDefault.toLowerCase();
				if( currentLocale.contains("zh_tw") || currentLocale.contains("zh_hk") )
					view.loadUrl("file:///android_asset/lostNetwork.html");
				else if( currentLocale.contains("zh_cn") )
					view.loadUrl("file:///android_asset/lostNetworkCN.html");
				else if( currentLocale.contains("ja_jp") )
					view.loadUrl("file:///android_asset/lostNetworkJP.html");
				else
					view.loadUrl("file:///android_asset/lostNetworkEN.html");
			} 
		}

		/**
		 * After each page load, looks for a HomeFile cookie and updates the home page used by the
		 * back key.
		 */
		@Override	
		public void onPageFinished(WebView view, String url) 
		{
			Log.i("WebViewCient", "Finished load " + url);
			// Look for the HomeFile cookie to learn the home page
			CookieManager cookiemanager=CookieManager.getInstance();
			// Cookie strings are "name=value" pairs split by semicolons; each item is trimmed
			// before matching.
			String cookieStr = cookiemanager.getCookie(url);
			if (cookiemanager.hasCookies() && (cookieStr!=null))
			{
				String[] arrayofCookie = cookieStr.split(";");
				if (arrayofCookie!=null)
				{
					for (String readItem: arrayofCookie)
					{
						String tempItem = readItem.trim();
						if (tempItem.contains("HomeFile"))
						{
							// For "HomeFile=Main.aspx" the second part is "Main.aspx", so
							// homePageString becomes "/Main.aspx".
							String[] CookieItem = tempItem.split("=");
							Log.i("Find HomeFile",CookieItem[1]);
							homePageString = "/" + CookieItem[1];
						}
					}
				}
			}
		}   

		/**
		 * Newer request-based overload with the same answer, so navigation stays in the WebView on
		 * every API level.
		 */
		@Override	
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return false;
		}
	} 

	// Make a checker for the user, if he should press the back button
	// This method will filter some pages we should back by step
	public String homePageString = "PersonalizedPage.aspx";
	/**
	 * When true the back key steps back in WebView history; when false it reloads the start URL.
	 */
	public Boolean backByStep = true;

	/**
	 * Intercepts only the back key: on the home page it asks to exit, otherwise it navigates back
	 * inside the WebView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			Log.i("check home page", String.valueOf(web_view.getUrl()));
			String currentPage = web_view.getUrl();
			// Matching is by substring of the current URL, so any URL containing homePageString
			// counts as home.
			if (currentPage != null && currentPage.contains(homePageString))
			{
				Log.i("check home page", "success");
				showDialog(DIALOG_REALLY_EXIT_ID);

			}
			else
			{	
				// Pausing and resuming the core on each back step resets its current work before
				// navigating.
				if (core != null)
				{
					core.pause();
					core.resume();
				}

				if (backByStep)
					web_view.goBack();
				else
				{
					// Load the start page directly
					if(currentURL != null)
					{
						Log.i("MyETView", "onKeyDown loadUrl");
						web_view.loadUrl(currentURL);
					}
				}
			}

			// Returning true consumes the back key, so the activity is not closed by the default
			// handling.
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Builds dialogs by id for showDialog; unknown ids give null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		// Exit confirmation shown from the home page; Yes finishes the activity and No just closes
		// the dialog.
		case DIALOG_REALLY_EXIT_ID:

			AlertDialog.Builder builderExit = new AlertDialog.Builder(this);
			builderExit.setMessage("Are you sure to EXIT the program?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {  
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {  
					dialog.cancel();
				}
			});
			dialog = builderExit.create();

			break;

		// Its Yes button does nothing beyond closing the dialog.
		case DIALOG_REALLY_TEARDOWN_ID:

			AlertDialog.Builder builderTeardown = new AlertDialog.Builder(this);
			builderTeardown.setMessage("Are you sure to STOP the session?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {  

				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {  
					dialog.cancel();
				}
			});

			dialog = builderTeardown.create();

			break;

		// Cancelable message with no buttons, dismissed by back or an outside touch.
		case DIALOG_NETWORK_ERROR_ID:

			dialog = new AlertDialog.Builder(this)
			.setMessage("Network was not connected")
			.setCancelable(true)
			.create();
		
			break;

		default:
			dialog = null;
		}

		return dialog;
	}
	
	/**
	 * Request code that routes the login activity's result in onActivityResult.
	 */
	private static final int WEIXIN_LOGIN_REQUEST = 31234;

	/**
	 * Saves the page's return URL and opens the login activity, whose result arrives in
	 * onActivityResult.
	 */
	private void gotoWeChatLogin(String returnUrl) { 		
 		//save returnUrl to sharepreference
		SharedPreferences settings = getSharedPreferences(MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MYET_SHARED_PREF_RETURN_URL, returnUrl);
		// commit writes synchronously, so the URL is stored before the login activity starts.
		editor.commit();	

		//start wechat login view
		Intent myIntent = new Intent(MyETView.this, WXEntryActivity.class);
	 	// A result is expected, so the activity is started with WEIXIN_LOGIN_REQUEST.
	 	startActivityForResult(myIntent,WEIXIN_LOGIN_REQUEST);
	}
	
	/**
	 * Builds the login result URL from stored preferences and loads it in the WebView.
	 */
	private void submitWXUserInfo()
	{					
		SharedPreferences hSharedPreferences = getSharedPreferences(MYET_SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Every value falls back to an empty string when its key has never been stored.
		String returnUrl = hSharedPreferences.getString(MYET_SHARED_PREF_RETURN_URL, "");
		String openId = hSharedPreferences.getString("wx_openid","");
		String rawNickName = hSharedPreferences.getString("wx_nickname", "");
		String sex = hSharedPreferences.getString("wx_sex", "");
		String unionId = hSharedPreferences.getString("wx_unionid", "");
		String settingNickName= "";
		try 
		{
			// The nickname is URL-encoded because it goes into a query parameter; if encoding
			// fails it is sent empty.
			settingNickName = URLEncoder.encode(rawNickName, "utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			Log.e("submitWXUserInfo", "UnsupportedEncodingException");
		}

		String	strLoginURL = "";		
		// An empty open id means no login data, so only "&status=C" is appended; otherwise oid,
		// uid and name follow the return URL.
		if (openId.equals("")){
			strLoginURL = returnUrl + 
					"&status=C";
		}
		else{
			strLoginURL = returnUrl + 
					"&oid=" + openId + 
					"&uid=" + unionId + 
					"&name=" + settingNickName; 
		}
		
		Log.i("submitWXUserInfo", strLoginURL );
		// Only http and https return URLs are loaded; any other or missing scheme stops here
		// without loading.
		String loginScheme = Uri.parse(returnUrl).getScheme();
		if (loginScheme == null || !(loginScheme.equalsIgnoreCase("http") || loginScheme.equalsIgnoreCase("https")))
		{
			Log.e("submitWXUserInfo", "unsupported return URL scheme");
			return;
		}
		web_view.loadUrl(strLoginURL);	
	}
	
	/**
	 * Copies the stored audio options into MyETSetting's static fields, defaulting both filters to
	 * on.
	 */
	protected void initSettingsFromPreferences() 
	{	    
	    SharedPreferences hPreference = this.getSharedPreferences(MYET_SHARED_PREF_NAME, Activity.MODE_PRIVATE);	    	    
        MyETSetting.settings_enable_automatic_gain_control = hPreference.getBoolean("settings_enable_automatic_gain_control", true);
        MyETSetting.settings_enable_noise_suppressor = hPreference.getBoolean("settings_enable_noise_suppressor", true);
        // The recorder mode defaults to the microphone audio source when no value has been saved.
        MyETSetting.setSettings_recoder_mode(hPreference.getInt("settings_recoder_mode", android.media.MediaRecorder.AudioSource.MIC));
	}
	
}
