/*
 * Shows a queue of popup entries in one dialog: entries are displayed either as web pages, each in
 * its own WebView, or as image pages built from a cached HTML file whose img tags name image files
 * saved in the app's files folder. The constructor filters and sorts the entries, and onCreate
 * builds the views and shows the entry at the end of the list. Each close() then hides a video,
 * moves one entry toward index 0, or, after the last entry, cancels the dialog and reports
 * onClosed. Links in pages and image taps share a set of URL markers that can start a game lookup,
 * open an outside viewer or load a page inline. The game lookup runs over HTTP and ends in a
 * confirm dialog, and its two showing flags also gate onPause.
 */
package net.zalvovan.m.marblepop.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalvovan.m.Session;
import net.zalvovan.m.analytics.ReferralReceiver;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.marblepop.CallbackMarblePop;
import net.zalvovan.m.marblepop.MarblePop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewDialog extends Dialog {

	private Activity activity;
	private Context context;

	/**
	 * Set in onCreate and used to resolve the dialog and toast strings by name, so those methods
	 * need onCreate to have run first.
	 */
	private String currentPackageName;
	/**
	 * SUB_SCREEN dims the window behind, adds 5% margins and shrinks the checkbox label in
	 * portrait; other values get none of these.
	 */
	private MarblePop.WebViewType webViewType;
	/**
	 * Receives onOpened or onFailed from open(), onRewarded from the reward URL and onClosed from
	 * the final close().
	 */
	private CallbackMarblePop currentCallbackMarblePop;	
	/**
	 * Base of the game lookup request; getGameInfo appends /extend?gameCode=... to it.
	 */
	private String gameUrl;
	
	/**
	 * Root layout of the popup; it gets the margins, is made visible after loading or an error,
	 * and has its children removed in dismiss().
	 */
	private View mainView;
	/**
	 * Shown in place of a WebView whose last page load reported an error.
	 */
	private View errorView;
	/**
	 * One slot per showUrls entry at the same index; it holds a WebView only for entries with no
	 * cached file and a type other than "0", and null otherwise.
	 */
	private View[] views;
	private Button closeWebViewButton;
	/**
	 * When ticked at close, saveTransaction stores today's date for the current entry, and the
	 * constructor then skips that entry for the rest of the day.
	 */
	private CheckBox checkBox;
	private TextView doNotShowTodayTextView;
		
	/**
	 * Shared by both game dialogs; each show method replaces them before posting its dialog.
	 */
	private DialogInterface.OnClickListener positiveListener;
	private DialogInterface.OnClickListener negativeListener;
	
	/**
	 * Ids and texts for the game dialogs are resolved by name and kept in fields so the Runnable
	 * posted to the UI thread can read them.
	 */
	private int dialogPositiveTextId;
	private int dialogNegativeTextId;
	private int downloadGameMessageTextId;
	private int startGameMessageTextId;
	private String downloadGameMessageText;
	private String startGameMessageText;
	private String dialogPositiveText;
	private String dialogNegativeText;
	/**
	 * Passed through to DialogUtility for both game dialogs.
	 */
	private int dialogId;
	
	/**
	 * Holds the per-entry WebViews, added in index order, so the view of the last entry lies on
	 * top.
	 */
	private FrameLayout webViewFrameLayout;
	
	// custom chrome client
	private CustomChromeClient chromeClient;
	
	// custom web view client
	private WebViewClient webViewClient;
	
	// params
	private int webViewLocation;
	/**
	 * Count of entries already closed; the current entry is showUrls[size - 1 - currentUrlOrder],
	 * so display runs from the end of the list toward index 0.
	 */
	private int currentUrlOrder;
	/**
	 * Filtered entries sorted by descending priority; the lowest priority, at the end, is shown
	 * first and the highest last.
	 */
	private ArrayList<JSONObject> showUrls;
	/**
	 * The entry now on screen; read for its file URL, type, checkbox flag and log fields.
	 */
	private JSONObject currentUrl;
	
	// holds decoded bitmaps
	private ArrayList<Bitmap> currentBitmap;
	
	// flag onPause
	private boolean isShowingDownloadDialog;
	/**
	 * Together with isShowingDownloadDialog, set when a game dialog is posted and cleared by that
	 * dialog's buttons; while set, getGameInfo posts no second dialog of that kind and onPause
	 * does nothing.
	 */
	private boolean isShowingStartDialog;
	
	/**
	 * Side margin in pixels, 5% of the display for SUB_SCREEN and 0 otherwise; image widths
	 * subtract it twice.
	 */
	private int widthMargin;
	private int heightMargin;
	/**
	 * Display size read in onCreate; getImageViewData divides by these, so images may only be
	 * built after onCreate has set them.
	 */
	private int displayWidth;
	private int displayHeight;
	
	// webview close callback flag;
	private boolean closeCallbackFlag;
	
	// webview error check 
	private boolean isError;
	/**
	 * URLs whose load ended in an error; moveWebViewFirst reloads the current entry's URL when it
	 * is listed here. Nothing is ever removed from it.
	 */
	private List<String> errorUrls;
	
	// video view
	private FrameLayout videoViewLayout;
	/**
	 * Non-null while a full-screen video from a page is shown; close() and onPause then hide the
	 * video instead of leaving the entry.
	 */
	private FrameLayout videoViewContainer;
	/**
	 * Given by onShowCustomView and told in onHideCustomView that the view is gone.
	 */
	private WebChromeClient.CustomViewCallback customWebViewCallback;
		
	// image view
	private LinearLayout imageViewLayout;
	private ScrollView imageViewScrollView;
	/**
	 * Sample size stored by checkHeapSize and read right after it by getImageViewData; set back to
	 * 1 after a failed check.
	 */
	private int bitmapSamplingValue;
	
	// loading layout
	private LinearLayout loadingLayout;	
	
	// link web view
	private WebView linkWebView;
	
	/**
	 * Resolved by showErrorToast and read by the Runnable it posts.
	 */
	private String errorToastText;
	private int errorToastTextId;
	
	/**
	 * Keeps only the entries to show now: those not dismissed today, whose webViewLoc equals this
	 * dialog's location, and, for image entries with a cached file, whose image files all exist.
	 * Cached files of image entries that fail are deleted and the entry is dropped. The rest are
	 * sorted by descending priority.
	 */
	public WebViewDialog(Activity activity, 
			int dialogId,
			int webViewLocation, 
			MarblePop.WebViewType webViewType,
			int theme, 
			ArrayList<JSONObject> showUrls, 
			String gameUrl,
			CallbackMarblePop callbackMarblePop) {

		super(activity, theme);
		
		// initialize flag
		currentUrlOrder = 0;
		widthMargin = 0;
		heightMargin = 0;
		displayWidth = 0;
		displayHeight = 0;
		isShowingDownloadDialog = false;
		isShowingStartDialog = false;
		this.showUrls = new ArrayList<JSONObject>();
		currentUrl = new JSONObject();
		currentBitmap = new ArrayList<Bitmap>();
		errorUrls = new ArrayList<String>();
		closeCallbackFlag = false;
		isError = false;
		bitmapSamplingValue = 1;
		
		// set params
		this.activity = activity;
		this.context = activity.getApplicationContext();
		this.webViewType = webViewType;
		this.currentCallbackMarblePop = callbackMarblePop;
		this.gameUrl = gameUrl;
		this.dialogId = dialogId;
		this.webViewLocation = webViewLocation;
		this.showUrls.clear();
	
		for (JSONObject jsonObject : showUrls)
		{
			String fileUrl = jsonObject.optString("fileUrl");
			// Returns the date saved by saveTransaction for this file URL; equals is called on it,
			// so it must not be null, and a match with today means the user ticked the checkbox
			// today.
			String date = DataManager.loadTransactions(context, fileUrl);
			
			// Formatted as yyyyMMdd in the default locale, the same way saveTransaction stores it,
			// so the two strings compare equal on the same day.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date systemDate = new Date();
			String systemTime = dateFormat.format(systemDate);
			
			if(date.equals(systemTime))
			{
				continue;
			}
			
			// Entries without webViewLoc count as location 0.
			int webViewLoc = jsonObject.optInt("webViewLoc", 0);
			if (webViewLocation != webViewLoc) {
				continue;
			}
			
			boolean isAdd = true;
			
			// The cache name is the last path segment of fileUrl; an empty result means nothing is
			// cached and the entry is kept as it is.
			String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(jsonObject));
			
			if(!TextUtils.isEmpty(fileData))
			{	
				String fileType = jsonObject.optString("webViewTypeCd");
				// Type "0" marks an image page; only those are checked for their image files here.
				if(fileType.equals("0"))
				{
					isAdd = checkImageViewData(fileData);
				}
				
				if(!isAdd)
				{
					// Removes both the cached file and the one with "temp" appended to its name,
					// so the dropped entry leaves no cached data behind.
					File file = new File(context.getFilesDir(), getFileNameFromUrl(jsonObject));
					file.delete();
					
					File file2 = new File(context.getFilesDir(), getTempFileNameFromUrl(jsonObject));
					file2.delete();
				}
			}
						
			if(isAdd)
			{
				this.showUrls.add(jsonObject);
			}			
		}
		
		// priorityCompare puts higher priority first; Collections.sort is stable, so entries with
		// equal priority keep their input order.
		Collections.sort(this.showUrls, new priorityCompare() );
	}
	
	/**
	 * Runs on the first show() from open(), so showUrls is non-empty here and its last entry is
	 * read at once. Builds the layout, wires one WebViewClient and one chrome client shared by
	 * every WebView, creates WebViews for uncached web entries and renders the first entry.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set package name
		this.currentPackageName = activity.getPackageName();
		
		// get current url
		currentUrl = showUrls.get(showUrls.size() - 1);

		// set window format
		if (webViewType.equals(MarblePop.WebViewType.SUB_SCREEN)) {
			
			// Dims the screen behind to 70%; assigning flags replaces all other window flags in
			// these attributes with FLAG_DIM_BEHIND.
			Window window = getWindow();
			WindowManager.LayoutParams wlmp = window.getAttributes();

			wlmp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			wlmp.dimAmount = 0.7f;
			window.setAttributes(wlmp);
		}

		// load file resource
		this.setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "marblepop_webview"));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// initialize main view
		this.mainView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_layout"));

		// get display info
		FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) mainView.getLayoutParams();
		// Display size in pixels, used for the margins here and the image scale factor later.
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();


		// check webview margin
		if (webViewType.equals(MarblePop.WebViewType.SUB_SCREEN)) {
			// 5% of each dimension per side, e.g. a 1080x1920 display gives margins of 54 and 96.
			this.widthMargin = (int) (displayWidth * 0.05);
			this.heightMargin = (int) (displayHeight * 0.05);
			lParams.setMargins(widthMargin, heightMargin, widthMargin, heightMargin);
		}

		mainView.setLayoutParams(lParams);
		
		// initialize video, image, loading view
		this.videoViewLayout = (FrameLayout)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_video_layout"));
		this.imageViewLayout = (LinearLayout)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_imageview_layout"));
		this.imageViewScrollView = (ScrollView)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_scrollview"));
		this.loadingLayout = (LinearLayout)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_loading"));
		
		// initialize check buttons
		this.checkBox = (CheckBox) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_checkbox"));
		this.doNotShowTodayTextView = (TextView) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_textview"));

		Configuration config = activity.getResources().getConfiguration();
		int orientation = config.orientation;
		
		// The smaller checkbox label applies only to a SUB_SCREEN popup in portrait.
		if(webViewType.equals(MarblePop.WebViewType.SUB_SCREEN) && Configuration.ORIENTATION_PORTRAIT == orientation)
		{
			doNotShowTodayTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);		
		}

		// initialize close button
		this.closeWebViewButton = (Button) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_closebutton"));
		// The close button, Back and onPause all go through close(), which decides between hiding
		// a video, moving to the next entry and ending the dialog.
		this.closeWebViewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}
		});

		// hide the "do not show today" checkbox and text when disabled for this popup
		String todayEnableFlag = currentUrl.optString("todayEnableFlag", "Y");
		// Only the first entry is handled here; reloadWebView sets this visibility for each later
		// entry.
		if (todayEnableFlag.equals("N")) {

			checkBox.setVisibility(View.INVISIBLE);
			doNotShowTodayTextView.setVisibility(View.INVISIBLE);
		}
		
		// error view
		errorView = findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_noticeview_error_layout"));
		
		// Shared by the link WebView and every per-entry WebView, so the markers below act the
		// same in each of them.
		webViewClient = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {									
				
				// Cleared on every navigation the page triggers; onReceivedError may set it again
				// before onPageFinished reads it.
				boolean returnValue = true;
				isError = false;
				
				if (url.startsWith("http://receiveRewardOk") || url.startsWith("http://receiverewardok")) {
					
					if (currentCallbackMarblePop != null) {
						currentCallbackMarblePop.onRewarded(MarblePop.ViewType.TYPE_POPUP);
					}					
					
					int subStart = url.indexOf("action=");					
					
					if (subStart > -1) {
						String action = url.substring(subStart + "action=".length());
						
						if (Session.isLogging()) {
							Log.i("Zalvovan.Popup", "reload url : " + action);
						}
						
						view.loadUrl(action);
					}		
					
					return returnValue;
				}

				else if (url.contains("http://[run]")) {
				
					if (Session.isLogging()) {
						Log.i("Zalvovan.Popup", "RUN WINDOW");
					}

					String gameCode = url.substring("http://[run]".length());
					getGameInfo(gameCode);

					sendClickLog();
					returnValue = true;				
				}
				else if (url.contains("http://[blankLink]")) {
					
					if (Session.isLogging()) {					
						Log.i("Zalvovan.Popup", "NEW WINDOW");
					}

					// Opened outside the dialog with ACTION_VIEW; a failure to start it is only
					// printed.
					String requestUrl = url.substring("http://[blankLink]".length());

					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(requestUrl));
						activity.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					sendClickLog();
					returnValue = true;					
				} 	
				else if(url.contains("http://[userIdLink]"))
				{
					if (Session.isLogging()) {
						Log.i("Zalvovan.Popup", "USERID WINDOW");
					}

					// The result is loaded in the current entry's slot of views, cast to WebView,
					// rather than in the view that raised the event.
					String requestUrl = url.substring("http://[userIdLink]".length());

					if(requestUrl.contains("?"))
					{
						requestUrl = requestUrl+"&"+"userId="+MarblePop.getUserKey();
					}
					else
					{
						requestUrl = requestUrl+"?"+"userId="+MarblePop.getUserKey();	
					}

					((WebView)views[showUrls.size() - 1 - currentUrlOrder]).loadUrl(requestUrl);
					
					sendClickLog();
					returnValue = true;
				}
				else if (url.contains("http://[selfLink]")) {
					if (Session.isLogging()) {
						Log.i("Zalvovan.Popup", "CURRENT WINDOW");
					}

					// Same as the user-id case, without the added parameter.
					String requestUrl = url.substring("http://[selfLink]".length());

					((WebView)views[showUrls.size() - 1 - currentUrlOrder]).loadUrl(requestUrl);
					
					sendClickLog();
					returnValue = true;					
				}
				else {
					
					// A navigation to the entry's own file URL, compared ignoring case, is not
					// logged as a click; any other URL is.
					String curUrl = currentUrl.optString("fileUrl", "");
					
					if(!curUrl.equalsIgnoreCase(url)){
						if (Session.isLogging()) {					
							Log.i("Zalvovan.Popup", "DEFAULT WINDOW");
						}	
						
						sendClickLog();
					}
					
					// Store links open in an outside viewer and are not loaded here; other URLs go
					// to the default, which lets the WebView load them itself.
					if (url.contains("market://details?id=")) {
						try {
							Intent intent = new Intent(	android.content.Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
					else {
						returnValue = super.shouldOverrideUrlLoading(view, url);
					}
				}
				
				return returnValue;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			
				// An error hides the loading layout and makes the main view visible; the error
				// view itself is swapped in by onPageFinished.
				if(loadingLayout.getVisibility() == View.VISIBLE)
				{
					loadingLayout.setVisibility(View.GONE);
				}
				
				if(mainView.getVisibility() == View.INVISIBLE)
				{
					mainView.setVisibility(View.VISIBLE);
				}				
				
				isError = true;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if(loadingLayout.getVisibility() == View.VISIBLE)
				{
					loadingLayout.setVisibility(View.GONE);
				}
				
				// When onReceivedError fired during this load, the WebView is swapped for the
				// error view and the URL is recorded so moveWebViewFirst can retry it later.
				if(isError)
				{					
					if(errorView.getVisibility() == View.INVISIBLE)
					{
						errorView.setVisibility(View.VISIBLE);
					}
					if(view.getVisibility() == View.VISIBLE)
					{
						view.setVisibility(View.INVISIBLE);
					}
					
					errorUrls.add(url);
				}
				else
				{

					// A clean load undoes that swap.
					if(mainView.getVisibility() == View.INVISIBLE)
					{
						mainView.setVisibility(View.VISIBLE);
					}
					
					if(view.getVisibility() == View.INVISIBLE)
					{
						view.setVisibility(View.VISIBLE);
					}
					
					if(errorView.getVisibility() == View.VISIBLE)
					{
						errorView.setVisibility(View.INVISIBLE);
					}
				}
				
				super.onPageFinished(view, url);
			}
		};
						
		// Overlay WebView for inline links tapped on images; close() and onPause blank and hide it
		// again.
		this.linkWebView = (WebView)findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_link_webview"));
		linkWebView.getSettings().setJavaScriptEnabled(true);
		linkWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		linkWebView.setWebViewClient(webViewClient);
		
		this.chromeClient = new CustomChromeClient();
		linkWebView.setWebChromeClient(chromeClient);
		
		this.webViewFrameLayout = (FrameLayout) findViewById(Utils.getResourceId(activity.getApplicationContext(), "id", "marblepop_webview_framelayout"));
				
		// Cookies from DataManager's map are set for each entry URL only below Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			for(int i = 0; i < showUrls.size(); i++)
			{
				String url = showUrls.get(i).optString("fileUrl","");
	
				if(!TextUtils.isEmpty(url))
				{
					setCookie(url);
				}
			}
		}

		// Slots stay null for entries that get no WebView.
		this.views = new View[showUrls.size()];
	
		for(int i = 0; i < showUrls.size(); i++)
		{
			JSONObject urlJsonObject = showUrls.get(i);			
			String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(urlJsonObject));
			String fileType = urlJsonObject.optString("webViewTypeCd");			
			
			// Only entries with nothing cached and a type other than "0" get a WebView loading
			// fileUrl; all of them start loading at once, stacked in the frame layout.
			if(TextUtils.isEmpty(fileData) && !fileType.equals("0"))
			{					
					views[i] = new WebView(this.activity);
					
					FrameLayout.LayoutParams viewsLayoutParams = 
								new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.WRAP_CONTENT, 
									FrameLayout.LayoutParams.WRAP_CONTENT);
						
					viewsLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
					viewsLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;					
					views[i].setLayoutParams(viewsLayoutParams);	
					

					((WebView)views[i]).getSettings().setJavaScriptEnabled(true);
					((WebView)views[i]).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					((WebView)views[i]).setWebChromeClient(chromeClient);
					((WebView)views[i]).setWebViewClient(webViewClient);
					
					webViewFrameLayout.addView(views[i]);
					((WebView)views[i]).loadUrl(urlJsonObject.optString("fileUrl"));
					
					// Any web entry hides the image scroll view; the block below may show it again
					// for the first entry.
					if(imageViewScrollView.getVisibility() == View.VISIBLE)
					{
						imageViewScrollView.setVisibility(View.GONE);
					}
			}
		}
		
		// Only the entry shown first, the last in the list, is rendered as images here; later
		// image entries are built by moveWebViewFirst when they are reached.
		int i = showUrls.size() - 1;
		{
			JSONObject urlJsonObject = showUrls.get(i);						
			String fileType = urlJsonObject.optString("webViewTypeCd");
			
			if(fileType.equals("0"))
			{				
				String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(urlJsonObject));
				
				if (imageViewScrollView.getVisibility() != View.VISIBLE)
				{
					imageViewScrollView.setVisibility(View.VISIBLE);
				}			
				
				// Empty or unusable data makes getImageViewData call close(), which moves on to
				// the next entry or ends the dialog.
				getImageViewData(fileData, imageViewLayout);					
			}	
		}				
		
		if(loadingLayout.getVisibility() == View.VISIBLE)
		{
			loadingLayout.setVisibility(View.GONE);
		}
		
		if(mainView.getVisibility() == View.INVISIBLE)
		{
			mainView.setVisibility(View.VISIBLE);	
		}	
	}
	
	/**
	 * Decides whether open() shows the dialog. With one entry, an image entry needs cached data,
	 * all image files present and enough heap per checkImageHeapData, while any other type passes.
	 * With several entries it passes as soon as one entry is not an image, or is an image with
	 * cached data whose files all exist; the heap is not checked then.
	 */
	private boolean checkShowUrls()
	{
		boolean returnValue = false;
		
		if(1 == showUrls.size())
		{					
			JSONObject showUrl = showUrls.get(showUrls.size()-1);
			
			if (showUrl.optString("webViewTypeCd", "").equals("0"))
			{
				String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(showUrl));
				
				if (!TextUtils.isEmpty(fileData))
				{
					if(checkImageViewData(fileData) && checkImageHeapData(fileData))
					{
						return true;
					}
				}								
			}
			else
			{
				return true;
			}							
		}
		else
		{
			for (JSONObject showUrl : showUrls)
			{
				if (showUrl.optString("webViewTypeCd", "").equals("0"))
				{
					String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(showUrl));
										
					if (!TextUtils.isEmpty(fileData) && checkImageViewData(fileData))
					{
						return true;
					}
				}	
				else
				{
					return true;
				}
			}
		}
		
		return returnValue;
	}

	/**
	 * Shows the dialog when there is something to show and reports onOpened, otherwise onFailed;
	 * the returned text says which happened. onCreate runs inside show(), before onOpened is
	 * called.
	 */
	public String open() {

		String responseMsg = "";

		if (showUrls.size() > 0 ) {
			
			if(checkShowUrls())
			{
				this.show();
				
				if (Session.isLogging()) {
					Log.i("Zalvovan.Popup", "WebViewPopup opened");
				}

				currentCallbackMarblePop.onOpened(MarblePop.ViewType.TYPE_POPUP);

				responseMsg = "WebView has been opened successfully";
			} 
			else 
			{
				if (Session.isLogging()) {
					Log.i("Zalvovan.Popup", "WebViewPopup failed");
				}

				currentCallbackMarblePop.onFailed(MarblePop.ViewType.TYPE_POPUP);

				responseMsg = "There is no data to show WebView";
			}
			
		} else {
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "WebViewPopup failed");
			}

			currentCallbackMarblePop.onFailed(MarblePop.ViewType.TYPE_POPUP);

			responseMsg = "There is no data to show WebView";
		}
				
		return responseMsg;
	}
	
	/**
	 * Recycles every decoded image bitmap and empties the list; recycled bitmaps cannot be drawn
	 * again, so this runs only from close() when the current entry is being left.
	 */
	private void clearImageViewData()
	{
		for(Bitmap bitmap : currentBitmap)
		{
			bitmap.recycle();
		}
		
		currentBitmap.clear();
	}
	
	/**
	 * Returns true only when the dialog has ended, now or earlier, and false when it only hid a
	 * video or moved to the next entry. A showing video comes first, then advancing;
	 * closeCallbackFlag makes any call after the end return true without a second onClosed.
	 */
	public boolean close() {

		boolean returnValue = false;
		isError = false;
		
		// An inline page opened from an image tap is blanked and hidden whatever branch follows.
		if(linkWebView != null && linkWebView.getVisibility() == View.VISIBLE)
		{
			linkWebView.loadUrl("about:blank");	
		}			
			
		linkWebView.setVisibility(View.GONE);		
		// The image list is scrolled back to the top so the next image entry starts there.
		imageViewScrollView.smoothScrollTo(0, 0);
				
		// A video only hides and the popup stays open, so its images are kept then.
		if(videoViewContainer == null)
		{
			clearImageViewData();
		}
		
		// Only the video is hidden; the entry stays and its images were kept above.
		if(videoViewContainer != null)
		{
			chromeClient.onHideCustomView();
			returnValue = false;
		}				
		else if (currentUrlOrder < showUrls.size() - 1) {
			
			// Blanking the WebView being left stops its page while it stays in the layout under
			// the next entry.
			if (views[showUrls.size() - 1 - currentUrlOrder] != null)
			{
				((WebView)views[showUrls.size() - 1 - currentUrlOrder]).loadUrl("about:blank");	
			}			
			
			// Must run before reloadWebView, which replaces currentUrl; otherwise the next entry
			// would be the one marked for today.
			saveTransaction();

			// Log fields come from the entry being left: seq defaults to 0, and the segmentInfo
			// values default to -1 when absent.
			int seq = currentUrl.optInt("seq", 0);
			
			int csId = -1;
			long hId = -1;
			long sId = -1;
			
			JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
			if (jsonObject != null) {
				csId = jsonObject.optInt("csId", -1);
				hId = jsonObject.optLong("hId", -1);
				sId = jsonObject.optLong("sId", -1);
			}			
			
			ZalvovanLog.closePopupView(activity.getApplicationContext(), webViewLocation, seq, csId, hId, sId);

			ZalvovanLog.showPopupView();
			reloadWebView();
			returnValue = false;

		} else if(closeCallbackFlag){
			
			returnValue = true;
		} else {
			
			if (views[showUrls.size() - 1 - currentUrlOrder] != null)
			{
				((WebView)views[showUrls.size() - 1 - currentUrlOrder]).loadUrl("about:blank");	
			}		
			
			saveTransaction();
			// cancel() ends the dialog through the overridden dismiss(); the log and callback
			// below still read currentUrl, which cancel does not change.
			cancel();
								
			int seq = currentUrl.optInt("seq", 0);
			int csId = -1;
			long hId = -1;
			long sId = -1;
			
			JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
			if (jsonObject != null) {
				csId = jsonObject.optInt("csId", -1);
				hId = jsonObject.optLong("hId", -1);
				sId = jsonObject.optLong("sId", -1);
			}
						
			ZalvovanLog.closePopupView(activity.getApplicationContext(), webViewLocation, seq, csId, hId, sId);
			
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "WebViewPopup closed");
			}

			currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_POPUP);
			
			// Marks the end, so later calls from Back, the button or onPause return true without
			// reporting onClosed again.
			closeCallbackFlag = true;
			returnValue = true;
		}
		
		return returnValue;
	}

	/**
	 * Shows the newly current entry after reloadWebView has advanced. i is the index of the entry
	 * just left, one past the current one, e.g. with three entries after the first close the
	 * current index is 1 and i is 2; hiding its view uncovers the next. An image entry with
	 * nothing cached is skipped by calling close() again, a web entry whose URL failed earlier is
	 * reloaded, and a cached image entry is rebuilt as images.
	 */
	private void moveWebViewFirst() {		
		
		String fileData = DataManager.getFileData(activity.getApplicationContext(), getFileNameFromUrl(currentUrl));
		int i = showUrls.size() - currentUrlOrder;
		
		if(TextUtils.isEmpty(fileData))
		{
			if(currentUrl.optString("webViewTypeCd").equals("0"))
			{
				close();
			}
			else
			{
				// A scroll view left from an earlier image entry is hidden so the WebView below
				// can show.
				if(imageViewScrollView.getVisibility() != View.GONE)
				{
					imageViewScrollView.setVisibility(View.GONE);
				}
				
				if(views[i] != null)
				{
					views[i].setVisibility(View.GONE);	
				}
				
				String currentFileUrl = currentUrl.optString("fileUrl","");
				
				if(imageViewScrollView.getVisibility() == View.VISIBLE)
				{
					imageViewScrollView.setVisibility(View.GONE);
				}
				
				// Reloads only when this URL's earlier load reported an error.
				if(errorUrls.contains(currentFileUrl))
				{							
					if(views[showUrls.size() - 1 - currentUrlOrder] instanceof WebView)
					{
						((WebView)views[showUrls.size() - 1 - currentUrlOrder]).loadUrl(currentFileUrl);	
					}		
				}
			}
		}
		else
		{
			if(currentUrl.optString("webViewTypeCd").equals("0"))
			{
				if(views[i] != null)
				{
					views[i].setVisibility(View.GONE);	
				}
				
				if(imageViewScrollView.getVisibility() != View.VISIBLE)
				{
					imageViewScrollView.setVisibility(View.VISIBLE);
				}
				
				getImageViewData(fileData, imageViewLayout);
			}
		}
	}

	/**
	 * Advances to the next entry toward index 0 and resets the checkbox for it. Callers must first
	 * make sure another entry remains, as close() does by comparing currentUrlOrder with
	 * showUrls.size() - 1, or get() goes out of range.
	 */
	private void reloadWebView() {
		
		currentUrlOrder++;

		if (Session.isLogging()) {
			Log.i("Zalvovan.Popup", "WebViewPopup " + currentUrlOrder
					+ "'s popUp closed");
		}

		currentUrl = showUrls.get(showUrls.size() - 1 - currentUrlOrder);	
		moveWebViewFirst();

		if (showUrls.size() - currentUrlOrder - 1 >= 0) {
			
			// The checkbox applies per entry, so a tick from the previous entry is cleared.
			checkBox.setChecked(false);
			
			// hide the "do not show today" checkbox and text when disabled for this popup
			if (currentUrl.optString("todayEnableFlag").equals("N")) {

				checkBox.setVisibility(View.INVISIBLE);
				doNotShowTodayTextView.setVisibility(View.INVISIBLE);
			}
			else {

				checkBox.setVisibility(View.VISIBLE);
				doNotShowTodayTextView.setVisibility(View.VISIBLE);	
			}
		}	
	}
	
	/**
	 * Stores today's date together with the entry's file URL, and only when the checkbox is
	 * ticked; the constructor compares that date with today to hide the entry until the day
	 * changes.
	 */
	private void saveTransaction() {
		if (checkBox.isChecked()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			Date systemDate = new Date();
			String systemTime = dateFormat.format(systemDate);
			
			JSONObject doNotShowToday = new JSONObject();
			
				try
				{
					doNotShowToday.put("date", systemTime);
					doNotShowToday.put("noticeUrl", currentUrl.optString("fileUrl",""));
				}
				catch(JSONException e)
				{
					e.printStackTrace();
				}
						
			if (Session.isLogging()) {
				Log.i("Zalvovan.Popup", "User clicked checkbox. save info.\n" + doNotShowToday);
			}

			// A failed put is only printed, and the object is still saved with whatever it holds.
			DataManager.saveTransaction(activity, doNotShowToday);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
	 * false.
	 */
	private boolean installedPackage(String packageName) {
		PackageManager packageMannager = activity.getPackageManager();
		boolean installedFlag = false;
		
		try {
			packageMannager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
			installedFlag = true;
		} catch (PackageManager.NameNotFoundException e) {
			installedFlag = false;
		}
		
		return installedFlag;
	}
	
	/**
	 * Asks whether to get the game: Yes dismisses the alert and opens the store URL wrapped by
	 * ReferralReceiver.makeReferralUrl with this entry's seq, both game codes and the package; No
	 * closes the current entry. Texts are looked up by name in the host package, so those strings
	 * must exist there or getString throws.
	 */
	private void showDownloadGameDialog(final String gameCode, final String url, final String packageName) {
		
		positiveListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Cleared before the intent, so a failure to start it does not leave the dialog
				// marked as showing.
				isShowingDownloadDialog = false;
				
				try {
					dialog.dismiss();
					
					int seq = currentUrl.optInt("seq");
					
					String referralUrl = ReferralReceiver.makeReferralUrl(
							"marblePop", 
							url, 
							"webview", 
							Integer.toString(seq),
							MarblePop.getZalvovanGameCode(),
							gameCode,
							packageName
							);	
					
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(referralUrl));
					activity.startActivity(intent);
					
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		negativeListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingDownloadDialog = false;
				close();
			}
		};	
		
		downloadGameMessageTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGameMessage", "string", currentPackageName);
		downloadGameMessageText = activity.getResources().getString(downloadGameMessageTextId);
		
		dialogPositiveTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGamePositiveText", "string", currentPackageName);
		dialogPositiveText = activity.getResources().getString(dialogPositiveTextId);
		
		dialogNegativeTextId = activity.getResources().getIdentifier("NMPopupDialogDownloadGameNegativeText", "string", currentPackageName);
		dialogNegativeText = activity.getResources().getString(dialogNegativeTextId);
		
		// runOnUiThread runs the block at once on the UI thread and queues it from any other
		// thread, such as the HTTP callback that leads here.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DialogUtility.showAlertDialog(activity, dialogId, downloadGameMessageText, dialogPositiveText, dialogNegativeText, positiveListener, negativeListener);
			}
		});
	}
	
	/**
	 * Offers to start an installed game: Yes starts its launch intent and finishes the host
	 * activity, and does nothing when the package has no launch intent; No cancels the alert and
	 * closes the current entry.
	 */
	private void showStartGameDialog(final String packageName) {
		
		positiveListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				isShowingStartDialog = false;
				
				PackageManager packageManager = activity.getPackageManager();
				Intent startIntent = packageManager.getLaunchIntentForPackage(packageName);
				
				if (startIntent != null) {
					activity.startActivity(startIntent);
					activity.finish();
				}
			}
		};
		
		negativeListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isShowingStartDialog = false;
				dialog.cancel();
				close();
			}
		};	
		
		startGameMessageTextId = activity.getResources().getIdentifier("NMPopupDialogStartGameMessage", "string", currentPackageName);
		startGameMessageText = activity.getResources().getString(startGameMessageTextId);
		
		dialogPositiveTextId = activity.getResources().getIdentifier("NMPopupDialogStartGamePositiveText", "string", currentPackageName);
		dialogPositiveText = activity.getResources().getString(dialogPositiveTextId);
		
		dialogNegativeTextId = activity.getResources().getIdentifier("NMPopupDialogStartGameNegativeText", "string", currentPackageName);
		dialogNegativeText = activity.getResources().getString(dialogNegativeTextId);		
			
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				DialogUtility.showAlertDialog(activity, dialogId, startGameMessageText, dialogPositiveText, dialogNegativeText, positiveListener, negativeListener);
			}
		});
	}
	
	/**
	 * Looks up a game with a GET to gameUrl/extend, picks the package for the current market and
	 * posts the start dialog when it is installed or the download dialog otherwise. An HTTP error,
	 * a null response, a JSON error or an empty package name shows the network error toast
	 * instead.
	 */
	private void getGameInfo(final String gameCode)
	{		
			
		String requestUrl = gameUrl + "/extend" + "?gameCode="+gameCode;
		HttpConnector httpConnector = new HttpConnector(requestUrl, "GET");
		HashMap<String, String> params = new HashMap<String, String>();
		HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback() {
			
			@Override
			public void onReceive(int errorCode, String responseMsg) 
			{
				// errorCode 0 means success here; any other code ends in the toast.
				if(errorCode == 0)
				{
					if(responseMsg != null)
					{
						try
						{
							JSONObject jsonObj = new JSONObject(responseMsg);
							JSONArray jsonArray = jsonObj.getJSONArray("games");					
							// Only the first game in the response is used.
							JSONObject gameInfo = jsonArray.getJSONObject(0);					
							
							JSONObject packageName = gameInfo.getJSONObject("packageName");									
							
							// The package key is the market type plus "Package", e.g. tStore gives
							// tStorePackage; getString throws JSONException for a missing key,
							// which leads to the toast.
							String marblePopMarketType = MarblePop.getMarketType();
							String marketValue = marblePopMarketType+"Package";
							String packageValue = packageName.getString(marketValue);
							
							// fall back to the Google package name
							if((packageValue.length() == 0) || packageValue.equals(""))
							{
								packageValue = packageName.getString("googlePackage");
							}
							
							boolean isInstalledPackage = installedPackage(packageValue);										
							
							JSONArray appStores = gameInfo.getJSONArray("appStores");									
							
							String appStoreURL = null;						
							
							// tStore is lowered to tstore only for matching store types, after the
							// package key was already built from the original value.
							if(!TextUtils.isEmpty(marblePopMarketType) && marblePopMarketType.equals("tStore"))
							{
								marblePopMarketType = "tstore";
							}
							
							for(int i = 0; i < appStores.length(); i++)
							{
								JSONObject appStoresObject = appStores.getJSONObject(i);
								String type =  appStoresObject.getString("appStoreType");
								String url = appStoresObject.getString("appStoreUrl");
								
								// The first store whose type contains both the market name and
								// "Mobile" wins.
								if(type.contains(marblePopMarketType) && type.contains("Mobile"))
								{
									appStoreURL = url;						
									break;	
								}							
							}
																				

							if((packageValue != null) && (packageValue.length() != 0))
							{
								// An installed game is offered to start unless that dialog is
								// already up.
								if(isInstalledPackage && !isShowingStartDialog)
								{
									showStartGameDialog(packageValue);
									isShowingStartDialog = true;	
								}
								else if(TextUtils.isEmpty(appStoreURL))
								{
									appStoreURL = "market://details?id=" + packageValue;									
									if (!isShowingDownloadDialog)
									{
										showDownloadGameDialog(gameCode, appStoreURL, packageValue);
										isShowingDownloadDialog = true;
									}
								}
								else
								{									
									// A store URL for this market is used as it is.
									if (!isShowingDownloadDialog)
									{
										showDownloadGameDialog(gameCode, appStoreURL, packageValue);
										isShowingDownloadDialog = true;
									}
								}		
							}
							else
							{
								showErrorToast();	
							}
						}catch(JSONException e)
						{
							e.printStackTrace();
							showErrorToast();
						}
					}
					else
					{
						showErrorToast();
					}
				}
				else
				{
					showErrorToast();
				}
			}
		};
		
		httpConnector.execute(this.activity, params, httpCallback);
	}
	
	/**
	 * Shows the NMPopupNetworkError string as a short toast, posted to the UI thread.
	 */
	private void showErrorToast(){
		
		errorToastTextId = activity.getResources().getIdentifier(
				"NMPopupNetworkError", "string",
				currentPackageName);
		errorToastText = activity.getResources().getString(errorToastTextId);

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, errorToastText, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	
	
	/**
	 * Backkey click 
	 */
	@Override
	public void onBackPressed() 
	{		
		// Back hides a video, moves to the next entry or ends the dialog, the same as the close
		// button.
		close();
	}
	
	private String getFileNameFromUrl(JSONObject url)
	{
		String[] fileNameArray = url.optString("fileUrl", "").split("/");
		return fileNameArray[fileNameArray.length-1];
	}
	
	/**
	 * The same segment with "temp" appended, e.g. notice.htmltemp.
	 */
	private String getTempFileNameFromUrl(JSONObject url)
	{
		String[] fileNameArray = url.optString("fileUrl", "").split("/");
		String fileName = fileNameArray[fileNameArray.length-1];
		
		return fileName + "temp";
	}
	
	/**
	 * True when each image the HTML names exists in the files folder under its last path segment,
	 * and also when there are no images at all. The pattern only finds the exact text <img src="
	 * followed by a double-quoted value.
	 */
	private boolean checkImageViewData(String data)
	{
		boolean returnValue = true;
		
		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();

		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(data);

		while (imageMatcher.find())
		{
		    String imageUrl = imageMatcher.group();
		    imageResult.add(imageUrl);
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(data);

		while (linkMatcher.find())
		{
		    String link = linkMatcher.group();
		    linkResult.add(link);
		}
		
		int index = 0;
		
		if(imageResult.size() != 0)
		{		
			for(index=0; index < imageResult.size(); index++)
			{
				String imgFileUrl = imageResult.get(index);
	        	String[] imgFileUrlArray = imgFileUrl.split("/");
	        	String imgFileName = imgFileUrlArray[imgFileUrlArray.length-1];
	        	
	        	boolean isExistFile = Utils.isExistFile(activity, imgFileName);	  
	        	
	        	if(!isExistFile){
	        		returnValue = false;
	        		break;
	        	}
			}			
		}
		
		return returnValue;		
	}
	
	/**
	 * Estimates heap need from image bounds alone at 4 bytes per pixel in whole megabytes, and
	 * compares current heap plus that total with 90% of the maximum heap. It passes at full size
	 * when no file failed to read, or else when the half-size total fits; no images also pass.
	 */
	private boolean checkImageHeapData(String data)
	{		
		List<String> imageResult = new ArrayList<String>();
		List<String> linkResult = new ArrayList<String>();

		Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
		Matcher imageMatcher = imgTagParseRegex.matcher(data);

		while (imageMatcher.find())
		{
		    String imageUrl = imageMatcher.group();
		    imageResult.add(imageUrl);
		}
		
		Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
		Matcher linkMatcher = linkTagParseRegex.matcher(data);

		while (linkMatcher.find())
		{
		    String link = linkMatcher.group();
		    linkResult.add(link);
		}
		
		int index = 0;
		
		if(imageResult.size() != 0)
		{
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			bmOptions.inJustDecodeBounds = true;
								
			long imageHeapSizeSum = 0;
			long imageHalfHeapSizeSum = 0;
			boolean exceptionFlag = false;
			
			for (index = 0; index < imageResult.size(); index++)
			{
				String imgFileUrl = imageResult.get(index);				
				// The popup's images are already saved in the files folder under their last path segment.
				String[] imgFileUrlArray = imgFileUrl.split("/");

				try (FileInputStream imgStream = new FileInputStream(activity.getFilesDir() + "/" + imgFileUrlArray[imgFileUrlArray.length-1]))
				{				
					BitmapFactory.decodeStream(imgStream, null, bmOptions);
					
					// Integer division per image drops the remainder, e.g. 1080x1920 is 8,294,400
					// bytes, so 7 MB; any image under 1 MB adds 0.
					long currentHeapSize = ((bmOptions.outWidth * bmOptions.outHeight) * 4) / (1024*1024);
					imageHeapSizeSum += currentHeapSize;
					
					// Half size per side is a quarter of the pixels: 540x960 is 2,073,600 bytes,
					// so 1 MB.
					long currentHalfHeapSize = ((bmOptions.outWidth/2 * (bmOptions.outHeight/2)) * 4) / (1024*1024);
					imageHalfHeapSizeSum += currentHalfHeapSize;	
				} catch (MalformedURLException e)
				{
					// A missing or unreadable file only sets the flag, and the loop keeps summing
					// the others.
					exceptionFlag = true;
				} catch (IOException e)
				{
					exceptionFlag = true;
				}
			}
			
			// totalMemory is the heap the VM holds now and maxMemory its limit, both in MB here;
			// e.g. 40 of 256 MB gives a limit of 230, since 256 * 0.9 is 230.4, and a 7 MB sum
			// passes as 47 < 230.
			long applicationHeapSize = (Runtime.getRuntime().totalMemory()) / (1024*1024);
			long spareSize = (long) (((Runtime.getRuntime().maxMemory()) / (1024*1024)) * 0.9f);
			
			// original image size check
			if((applicationHeapSize+imageHeapSizeSum) < spareSize)
			{
				// check exception
				if(exceptionFlag)
				{
					// A read error fails this branch even when the sizes fit.
					return false;
				}
				
				return true;
			}
			
			// half image size check
			if((applicationHeapSize+imageHalfHeapSizeSum) < spareSize)
			{
				return true;
			}	
			
			return false;
		}
	
		return true;
	}
	
	/**
	 * Decides whether one image fits in the heap at the given sample factor and stores the factor
	 * that fits in bitmapSamplingValue. A factor of 1 that does not fit is retried at 2; any other
	 * factor that does not fit fails, and a failure stores 1.
	 */
	private boolean checkHeapSize(int photoWidth, int photoHeight, int scaleFactor)
	{
		boolean returnValue = true;
		
		// getImageViewData passes 0 when the image is smaller than the display on either side,
		// which means no sampling.
		if(scaleFactor == 0)
		{
			scaleFactor = 1;
		}
		
		long applicationHeapSize = (Runtime.getRuntime().totalMemory()) / (1024*1024);
		long spareSize = (long) (((Runtime.getRuntime().maxMemory()) / (1024*1024)) * 0.9f);		
		// E.g. a 2160x3840 image at factor 2 is 1080 * 1920 * 4 = 8,294,400 bytes, so 7 MB.
		long imageHeapSize = (((photoWidth/scaleFactor) * (photoHeight/scaleFactor)) * 4) / (1024*1024);
		
		// Below Honeycomb the native heap's allocated size counts as current usage instead of the
		// VM heap.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			applicationHeapSize = (Debug.getNativeHeapAllocatedSize()) / (1024*1024);
		}
		
		if (Session.isLogging()) 
		{
			Log.i("Zalvovan.Popup",  "HEAP SIZE CHECK > Image Size : " + imageHeapSize + " / Current Heap Size : " + applicationHeapSize + " / Max Heap Size : " + spareSize);
		}
		
		if((applicationHeapSize+imageHeapSize) < spareSize)
		{
			bitmapSamplingValue = scaleFactor;
			returnValue = true;
		}	
		else
		{
			if(scaleFactor == 1)
			{
				scaleFactor = 2;
				
				imageHeapSize = (((photoWidth/scaleFactor) * (photoHeight/scaleFactor)) * 4) / (1024*1024);
				
				if((applicationHeapSize+imageHeapSize) < spareSize)
				{
					bitmapSamplingValue = scaleFactor;
					returnValue = true;
				}
				else
				{
					bitmapSamplingValue = 1;
					returnValue = false;
				}
			}		
			else
			{
				bitmapSamplingValue = 1;
				returnValue = false;								
			}
		}	
		
		return returnValue;
	}
	
	
	/**
	 * Rebuilds an image entry: clears the container, checks that all image files exist, then
	 * decodes each image in document order at the sample size checkHeapSize picks and adds an
	 * ImageView scaled to the popup width. Missing files, low memory or a failed decode call
	 * close(), which leaves this entry.
	 */
	private void getImageViewData(String data, View view)
	{
		((ViewGroup)view).removeAllViews();
		
		boolean imageDataCheckResult = false;
		int index = 0;
			
		if(!TextUtils.isEmpty(data))
		{
			imageDataCheckResult = checkImageViewData(data);	
		}
		
		if(imageDataCheckResult)
		{
			List<String> imageResult = new ArrayList<String>();
			List<String> linkResult = new ArrayList<String>();

			Pattern imgTagParseRegex = Pattern.compile("(?<=<img src=\")[^\"]*");
			Matcher imageMatcher = imgTagParseRegex.matcher(data);

			while (imageMatcher.find())
			{
			    String imageUrl = imageMatcher.group();
			    imageResult.add(imageUrl);
			}
			
			Pattern linkTagParseRegex = Pattern.compile("(?<=<a href=\")[^\"]*");
			Matcher linkMatcher = linkTagParseRegex.matcher(data);

			while (linkMatcher.find())
			{
			    String link = linkMatcher.group();
			    linkResult.add(link);
			}
			
			if(imageResult.size() != 0)
			{		
				for(index=0; index < imageResult.size(); index++)
				{
					// Images and links are paired by position only, e.g. the third image gets the
					// third href found in the HTML.
					String imgFileUrl = imageResult.get(index);
					// images without a matching link get no click handler
					String link = index < linkResult.size() ? linkResult.get(index) : "";
					
		        	String[] imgFileUrlArray = imgFileUrl.split("/");
		        	String imgFileName = imgFileUrlArray[imgFileUrlArray.length-1];
		       		        	
		        	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true;
										
					// Bounds only, to work out the scale factor before the real decode.
					BitmapFactory.decodeFile(activity.getFilesDir()+"/"+imgFileName, bmOptions);
					int photoWidth = bmOptions.outWidth;
					int photoHeight = bmOptions.outHeight;

					// Integer ratio of image to display per side, the smaller one taken: a
					// 2160x3840 image on 1080x1920 gives 2, and a 1000x3000 image gives min(0, 1)
					// = 0.
					int scaleFactor = Math.min(photoWidth/displayWidth, photoHeight/displayHeight);
					
					// Also sets bitmapSamplingValue, used below as inSampleSize.
					boolean heapSizeCheckFlag = checkHeapSize(photoWidth, photoHeight, scaleFactor);
					if(!heapSizeCheckFlag)
					{
						if (Session.isLogging()) 
						{
							Log.i("Zalvovan.Popup", "CLOSE WEBVIEW CAUSE : LOW MEMORY");
						}
						
						// close() moves to the next entry or ends the dialog, and no further
						// images are built.
						close();						
						break;
					}						
								
					bmOptions.inJustDecodeBounds = false;					
					bmOptions.inSampleSize = bitmapSamplingValue;	
					bmOptions.inPurgeable = true;
					bmOptions.inDither = false;
			
					Bitmap imageViewBitmap = BitmapFactory.decodeFile(activity.getFilesDir()+"/"+imgFileName, bmOptions);					
					
					// A file that cannot be decoded is deleted along with this entry's cached
					// HTML, so the entry has no cached file afterwards.
					if(imageViewBitmap == null)
					{
						if (Session.isLogging()) 
						{
							Log.i("Zalvovan.Popup", "CLOSE WEBVIEW CAUSE : BITMAP IS NULL");
						}
						
						File imgFile = new  File(activity.getFilesDir()+"/"+imgFileName);
						if(imgFile.exists()){
						    boolean isDelete = imgFile.delete();
						    
						    if (Session.isLogging()) 
						    {
						    	Log.i("Zalvovan.Popup", "file is deleted : " + isDelete);
						    }
						}
						
						File htmlFile = new  File(context.getFilesDir(), getFileNameFromUrl(currentUrl));
						if(htmlFile.exists()){
						    boolean isDelete = htmlFile.delete();
						    
						    if (Session.isLogging()) 
						    {
						    	Log.i("Zalvovan.Popup", "html file is deleted : " + isDelete);
						    }						    
						}
					
						close();
						break;
					}
								
					// Kept so clearImageViewData can recycle it when the entry is left.
					currentBitmap.add(imageViewBitmap);
						
					int width = activity.getWindowManager().getDefaultDisplay().getWidth();    
					// Width fills the popup between both side margins and height keeps the aspect
					// ratio: with display width 1080 and margin 54 the width is 972, and a
					// 720x1280 bitmap gets 1280 * 972 / 720 = 1728.
					int imageViewWidth =  width-(widthMargin*2);
					int imageViewHeight = imageViewBitmap.getHeight() * imageViewWidth / imageViewBitmap.getWidth();
					
					ImageView imageView = new ImageView(activity);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);
					imageView.setLayoutParams(imageViewLayoutParams);
					
					imageView.setImageBitmap(imageViewBitmap);
					
					// Images without a link get no listener and do nothing when tapped.
					if(!TextUtils.isEmpty(link))
					{
						imageView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Same markers as shouldOverrideUrlLoading, except that user-id,
								// self and plain links load in the linkWebView overlay instead of
								// an entry's WebView.
								if (link.contains("http://[run]")) {
									
									if (Session.isLogging()) {
										Log.i("Zalvovan.Popup", "RUN WINDOW");
									}

									String gameCode = link.substring("http://[run]".length());
									getGameInfo(gameCode);

									sendClickLog();
								}
								else if (link.contains("http://[blankLink]")) {
									
									if (Session.isLogging()) {					
										Log.i("Zalvovan.Popup", "NEW WINDOW");
									}

									String requestUrl = link.substring("http://[blankLink]".length());

									try {
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(requestUrl));
										activity.startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}

									sendClickLog();				
								} 	
								else if(link.contains("http://[userIdLink]"))
								{
									if (Session.isLogging()) {
										Log.i("Zalvovan.Popup", "USERID WINDOW");
									}

									String requestUrl = link.substring("http://[userIdLink]".length());
									linkWebView.setVisibility(View.VISIBLE);
									if(requestUrl.contains("?"))
									{
										requestUrl = requestUrl+"&"+"userId="+MarblePop.getUserKey();
										linkWebView.loadUrl(requestUrl);
									}
									else
									{
										requestUrl = requestUrl+"?"+"userId="+MarblePop.getUserKey();	
										linkWebView.loadUrl(requestUrl);
									}
									
									sendClickLog();									
								}
								else if (link.contains("http://[selfLink]")) {
									if (Session.isLogging()) {
										Log.i("Zalvovan.Popup", "CURRENT WINDOW");
									}

									String requestUrl = link.substring("http://[selfLink]".length());
									linkWebView.setVisibility(View.VISIBLE);
									linkWebView.loadUrl(requestUrl);

									sendClickLog();					
								}								
								else if (link.contains("market://details?id=")) {
									if (Session.isLogging()) {					
										Log.i("Zalvovan.Popup", "DEFAULT WINDOW");
									}
									
									try {
										Intent intent = new Intent(	android.content.Intent.ACTION_VIEW, Uri.parse(link));
										activity.startActivity(intent);
									} catch (Exception e) {
										e.printStackTrace();
									}
									sendClickLog();
								}							
								else if(!TextUtils.isEmpty(link) && !link.contains("#"))
								{
									// Reached only for non-empty links without "#", which open in
									// the overlay.
									if (Session.isLogging()) {					
										Log.i("Zalvovan.Popup", "DEFAULT WINDOW");
									}
									
									linkWebView.setVisibility(View.VISIBLE);
									linkWebView.loadUrl(link);
									
									sendClickLog();
								}
							}
						});
					}
					
					((ViewGroup)view).addView(imageView);

				}			
			}
		}
		else
		{
			if (Session.isLogging()) 
			{
				Log.i("Zalvovan.Popup", "CLOSE WEBVIEW CAUSE : IMAGE NOT FOUND");
			}
			close();
		}
	}
	
	/**
	 * Dialog has no onPause, so this runs only when called directly, and does nothing while a game
	 * dialog is up. For a current entry with its own WebView it steps back in history when it can,
	 * otherwise it hides any video and closes the entry; for other entries it only blanks and
	 * hides an open link overlay.
	 */
	public void onPause() {
		
		if (!isShowingDownloadDialog && !isShowingStartDialog) {
			
			if (views[showUrls.size() - 1 - currentUrlOrder] != null) {
				
				if(((WebView)views[showUrls.size() - 1 - currentUrlOrder]).canGoBack()){
					
					if(videoViewContainer != null)
					{
						if(chromeClient != null)
						{
							chromeClient.onHideCustomView();								
						}
					}				
							
					((WebView)views[showUrls.size() - 1 - currentUrlOrder]).goBack();					
				}
				else{
					if(videoViewContainer != null)
					{
						if(chromeClient != null)
						{
							chromeClient.onHideCustomView();	
						}				
					}
					
					close();
				}
			}
			else if(linkWebView != null && linkWebView.getVisibility() == View.VISIBLE)
			{
				linkWebView.loadUrl("about:blank");
				linkWebView.setVisibility(View.GONE);
			}
		}
	}
	
	
	/**
	 * Removes all children of the main view before the dialog goes away, taking the WebViews out
	 * of the layout; cancel() in close() also arrives here.
	 */
	@Override
	public void dismiss() {
		
		if (mainView != null) {
			((android.view.ViewGroup) mainView).removeAllViews();
		}
		
		super.dismiss();
	}
	
	/**
	 * Sends a click for the current entry with the same fields as the close log: seq defaulting to
	 * 0 and the segmentInfo values defaulting to -1.
	 */
	private void sendClickLog() {
		
		if(currentUrl != null) {
			
			int seq = currentUrl.optInt("seq", 0);
			
			int csId = -1;
			long hId = -1;
			long sId = -1;
			
			JSONObject jsonObject = currentUrl.optJSONObject("segmentInfo");
			if (jsonObject != null) {
				csId = jsonObject.optInt("csId", -1);
				hId = jsonObject.optLong("hId", -1);
				sId = jsonObject.optLong("sId", -1);
			}			
								
			// click log 전송
			ZalvovanLog.clickPopupView(activity.getApplicationContext(), webViewLocation, seq, csId, hId, sId);
		}
	}	
	
	/**
	 * Sets every entry of DataManager's cookie map as a session cookie for the given URL.
	 * createInstance must run before CookieSyncManager.getInstance, and the sync at the end writes
	 * the cookies out.
	 */
	private void setCookie(String url)
	{
		CookieSyncManager.createInstance(activity.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		Map<String, String> parameters = DataManager.getCookieMap();
		
		Set<String> keyset = parameters.keySet();
		
		StringBuffer stringBuffer = new StringBuffer();
		
		for (String key : keyset) {

			String s = parameters.get(key);
			try {
				// Values are URL-encoded as UTF-8, e.g. "x y" becomes x+y; a failure on one key is
				// printed and the other keys are still set.
				String value = URLEncoder.encode(parameters.get(key), "UTF-8");
				String cookie = String.format("%s=%s; path=/; domain=popup-service.example; sessionOnly=TRUE;", key, value);
				stringBuffer.append(cookie);

				cookieManager.setCookie(url, cookie);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		CookieSyncManager.getInstance().sync();
	}	
	
	/**
	 * Sorts by descending priority, with a missing priority counting as 0: priorities 1, 5, 3 sort
	 * to 5, 3, 1, so the lowest ends up last and is shown first.
	 */
	private class priorityCompare implements Comparator<JSONObject> {
		
		@Override
		public int compare(JSONObject lhs, JSONObject rhs) {

			int result = 0;

			int lhsInt = lhs.optInt("priority", 0);
			int rhsInt = rhs.optInt("priority", 0);

			if (lhsInt > rhsInt) {
				result = -1;
			} else if (lhsInt < rhsInt) {
				result = 1;
			}

			return result;
		}
	}
	
	
	/**
	 * Handles full-screen video from a page by showing the page's custom view in videoViewLayout
	 * over the popup, and undoes it on completion, close() or onPause. The dim is cleared while a
	 * video shows and added again when it hides.
	 */
	class CustomChromeClient extends WebChromeClient {
	
		/**
		 * Inflated on the first request and reused; hidden once a VideoView is prepared.
		 */
		private View videoProgressView;

		@SuppressLint("NewApi")
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
		    WebViewDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		    
		    // Only a FrameLayout custom view is shown; any other view is ignored and
		    // videoViewContainer stays null.
		    if (view instanceof FrameLayout) {

		    	FrameLayout frameLayout = (FrameLayout) view;
		    	View focusedChild = frameLayout.getFocusedChild();

		    	// Storing the container marks a video as showing for close() and onPause.
		    	videoViewContainer = frameLayout;
		    	customWebViewCallback = customViewCallback;		    	
		    	videoViewLayout.addView(videoViewContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		    	videoViewLayout.setBackgroundColor(Color.BLACK);					
		    	videoViewLayout.setVisibility(View.VISIBLE);
	
		    	// Listeners are attached only when the focused child is a VideoView.
		    	if (focusedChild instanceof VideoView) {
		    		VideoView videoView = (VideoView) focusedChild;
					videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							if (videoProgressView != null) {
								videoProgressView.setVisibility(View.GONE);
							}
						}
					});
			
		    		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    			@Override
						public void onCompletion(MediaPlayer mp) {
							onHideCustomView();
		    			}
		    		});
		    		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		    			@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
		    				return false;
		    			}
		    		});
		    	}
		    }
		}
		
	    /**
	     * The requested orientation is ignored and the view is handled as in the two-argument
	     * form.
	     */
	    @Override
	    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
                onShowCustomView(view, callback);    
	    }
		
		 @Override
		 public void onHideCustomView() {
			 			 
			 WebViewDialog.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			 
			 // The guard makes repeated calls, e.g. from completion and then close(), do nothing,
			 // so the callback hears about each shown view once.
			 if (videoViewContainer != null) {
				 
				 videoViewLayout.removeView(videoViewContainer);
				 videoViewLayout.setVisibility(View.GONE);
				 videoViewContainer = null;
				 mainView.setVisibility(View.VISIBLE);
				 customWebViewCallback.onCustomViewHidden();
			 }
		 }
	
		@Override
		public View getVideoLoadingProgressView() {
			if (videoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(activity);
				videoProgressView = inflater.inflate(Utils.getResourceId(activity, "layout", "marblepop_video_loading_progress"), null);
			}
			return videoProgressView;
		}
	}
}
