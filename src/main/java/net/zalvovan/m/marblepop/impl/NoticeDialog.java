/*
 * Shows notices in a full-screen dialog that hosts a WebView and handles special links the notice
 * pages contain. Navigation is intercepted in shouldOverrideUrlLoading: notice detail pages load
 * normally, "[run]" links fetch game data over HTTP, market links and "[blankLink]" links open
 * outside the dialog, and each click is logged with a notice sequence taken from the last URL path
 * segment. For a run link, the HTTP callback either offers to launch the game if it is installed
 * or offers a store download. The shared isError flag is set by onReceivedError and read in
 * onPageFinished to choose between the web page and the error layout. Full-screen HTML video is
 * moved into a separate layout by the inner chrome client; a non-null videoViewContainer means
 * video is showing, and onBackPressed and onPause check it first.
 */
package net.zalvovan.m.marblepop.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.Session;
import net.zalvovan.m.analytics.ReferralReceiver;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.marblepop.CallbackMarblePop;
import net.zalvovan.m.marblepop.MarblePop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 공지사항을 보여주는 다이얼로그입니다.
 * 
 */
public class NoticeDialog extends Dialog {

    /* notice popup activity */
    private Activity activity;

    /* notice popup layout element */
    private LinearLayout contentView;
    /**
     * Hidden on the notice entry page and shown only when the WebView has history to go back to;
     * the visibility is updated in shouldOverrideUrlLoading and onPageFinished.
     */
    private Button backButton;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Shown instead of the WebView when the last load reported an error.
     */
    private View errorView;
    /**
     * Kept as a field so onBackPressed and onPause can call onHideCustomView to leave full-screen
     * video.
     */
    private CustomChromeClient chromeClient;
    /**
     * Non-null only while full-screen video is shown. It is assigned in onShowCustomView and reset
     * to null in onHideCustomView, and back and pause handling branch on it.
     */
    private FrameLayout videoViewContainer;
    private FrameLayout videoViewLayout;
    /**
     * Callback the WebView passed in onShowCustomView; onHideCustomView calls it to report that
     * the custom view is gone.
     */
    private WebChromeClient.CustomViewCallback customWebViewCallback;

    /* notice popup launch url */
    private String noticeUrl;
    /**
     * Base address for the game lookup; getGameInfo requests gameUrl + "/extend?gameCode=" + code.
     */
    private String gameUrl;

    /* checking showing dialog */
    private boolean isShowingDownloadDialog = false;
    /**
     * Like the download flag above, this stops a second start-game alert from stacking. It becomes
     * true right after the alert is requested and false again when either alert button is pressed.
     */
    private boolean isShowingStartDialog = false;

    /* checking showing error */
    private boolean isError = false;

    /* check for callback */
    private CallbackMarblePop currentCallbackMarblePop;

    /* notice dialog id */
    private int dialogId;
    /**
     * Both dialog kinds share these two listeners. Each show method assigns them just before it
     * posts the alert to the UI thread.
     */
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    /* resource ids */
    private int downloadGameMessageTextId;
    /**
     * The ids and texts below are looked up by resource name on every dialog or toast rather than
     * once, so they always reflect the current resources.
     */
    private int startGameMessageTextId;
    private int dialogPositiveTextId;
    private int dialogNegativeTextId;
    private int errorToastTextId;

    /* resource strings */
    private String downloadGameMessageText;
    private String startGameMessageText;
    private String dialogPositiveText;
    private String dialogNegativeText;
    private String errorToastText;

    /**
     * Set in onCreate. Every string lookup by name uses it, so the dialog and toast methods need
     * onCreate to have run first.
     */
    private String currentPackageName;

    /**
     * The host is told that the notice opened as soon as the dialog object is constructed, before
     * show() or onCreate runs.
     */
    public NoticeDialog(Activity activity, int dialogId, int theme,
            final String noticeUrl, final String gameUrl,
            CallbackMarblePop callbackMarblePop) {

        super(activity, theme);

        this.activity = activity;
        this.dialogId = dialogId;
        this.currentCallbackMarblePop = callbackMarblePop;
        this.noticeUrl = noticeUrl;
        this.gameUrl = gameUrl;

        // This call has no null check, so a non-null callback is a precondition of the
        // constructor.
        this.currentCallbackMarblePop.onOpened(MarblePop.ViewType.TYPE_NOTICE);

        /* ***** Log ***** */
        if (Session.isLogging()) {
            Log.i("Zalvovan.Popup", "NoticePopUp opend");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // The layout and every child view are resolved by resource name through
        // Utils.getResourceId, so the host app's resources must contain the marblepop_* names used
        // here.
        super.onCreate(savedInstanceState);

        // Cached because the dialog and toast helpers below resolve string ids against this
        // package.
        this.currentPackageName = this.activity.getPackageName();

        /* set content view */
        setContentView(Utils.getResourceId(this.activity
                .getApplicationContext(), "layout", "marblepop_noticeview"));

        /* full screen and hardware acceleration setting */
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window flags are applied after the content view is set, on this dialog's own window.
        this.getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        /* initialize layout */
        contentView = (LinearLayout) findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_main_content"));
        videoViewLayout = (FrameLayout) findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_video_layout"));
        progressBar = (ProgressBar) findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_noticeview_progressbar"));
        errorView = findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_noticeview_error_layout"));
        backButton = (Button) findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_noticeview_backpressed"));
        // Hidden at the start because the first page loaded is noticeUrl, which never shows a back
        // button.
        backButton.setVisibility(View.INVISIBLE);

        /* back button click listener */
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The error flag is cleared before going back; otherwise onPageFinished for the
                // earlier page would hide it behind the error view.
                if (webView.canGoBack()) {
                    isError = false;
                    webView.goBack();
                }
            }
        });

        /* close button click listener */
        Button closeButton = (Button) findViewById(Utils.getResourceId(
                this.activity.getApplicationContext(), "id",
                "marblepop_noticeview_close"));

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // cancel() runs first and is followed by the host callback and the close log.
                // Loading about:blank then replaces the notice page, so nothing from it stays
                // loaded after the dialog is gone.
                NoticeDialog.this.cancel();

                /* ***** Log ***** */
                if (Session.isLogging()) {
                    Log.i("Zalvovan.Popup", "NoticePopUp closed");
                }

                currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_NOTICE);
                ZalvovanLog
                        .closeNoticeView(NoticeDialog.this.activity
                                .getApplicationContext());

                webView.loadUrl("about:blank");
            }
        });

        /* webview settings */
        webView = (WebView) findViewById(Utils.getResourceId(this.activity
                .getApplicationContext(), "id", "marblepop_noticeview_webview"));

        webView.getSettings().setJavaScriptEnabled(true);
        // Plugins are switched on together with JavaScript so that embedded media in notice pages
        // can load.
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                // Each new navigation starts without an error. onReceivedError may set the flag
                // again before onPageFinished reads it.
                isError = false;

                /* ***** 1) Notice page navigation ***** */
                if (url.contains("mobileNotice")) {
                    // Notice URLs other than the entry page are detail pages, and their last path
                    // segment is logged as the sequence. For example, ".../mobileNotice/42" logs
                    // 42. This branch does not return true, so the WebView goes on to load the
                    // page.
                    if (url.equals(noticeUrl)) {
                        backButton.setVisibility(View.INVISIBLE);
                    } else {
                        String noticeSeq = "0";
                        int lastIndex = url.lastIndexOf("/");

                        // If the URL ends in "/", lastIndex + 1 equals the length, so the sequence
                        // stays "0".
                        if (-1 != lastIndex && url.length() > lastIndex + 1) {
                            noticeSeq = url.substring(lastIndex + 1);
                        }

                        // The sequence here comes from the target URL itself, not the current
                        // page; a non-numeric last segment falls back to 0.
                        int seq = 0;
                        try {
                            seq = Integer.parseInt(noticeSeq);
                        } catch (NumberFormatException e) {
                        }
                        ZalvovanLog.clickNoticeView(activity.getApplicationContext(), seq);
                    }

                    /* ***** 2) RUN game ***** */
                } else if (url.contains("http://[run]")) {

                    /* ***** Log ***** */
                    if (Session.isLogging()) {
                        Log.i("Zalvovan.Popup", "RUN WINDOW");
                    }

                    // For a run link, the sequence comes from the page being shown (the notice
                    // detail page), not from the link itself.
                    String noticeSeq = "0";
                    String currentUrl = webView.getUrl();

                    int lastIndex = currentUrl.lastIndexOf("/");

                    if (-1 != lastIndex && currentUrl.length() > lastIndex + 1) {
                        noticeSeq = currentUrl.substring(lastIndex + 1);
                    }

                    String gameCode = url.substring("http://[run]".length());

                    // The request is asynchronous; any start or download alert appears later from
                    // the HTTP callback.
                    getGameInfo(noticeSeq, gameCode);
                    // As in the install and external-link branches, a non-numeric sequence falls
                    // back to 0.
                    int seq = 0;
                    try {
                        seq = Integer.parseInt(noticeSeq);
                    } catch (NumberFormatException e) {
                    }
                    ZalvovanLog.clickNoticeView(activity.getApplicationContext(), seq);
                    // Returning true keeps the WebView from trying to load the "[run]" pseudo-URL.
                    return true;

                    /* ***** 3) Install game ***** */
                } else if (url.contains("market://details?id=")) {

                    /* ***** Log ***** */
                    if (Session.isLogging()) {
                        Log.i("Zalvovan.Popup", "INSTALL GAME");
                    }

                    String installUrl = null;

                    // A market link may be wrapped in the "[blankLink]" prefix, which is removed
                    // here. This branch is tested before the plain "[blankLink]" branch, so a
                    // wrapped market link is handled as an install.
                    if (url.contains("http://[blankLink]")) {
                        installUrl = url.substring("http://[blankLink]"
                                .length());
                    } else {
                        installUrl = url;
                    }

                    String noticeSeq = "0";
                    String currentUrl = webView.getUrl();

                    int lastIndex = currentUrl.lastIndexOf("/");

                    if (-1 != lastIndex && currentUrl.length() > lastIndex + 1) {
                        noticeSeq = currentUrl.substring(lastIndex + 1);
                    }

                    int seq = 0;
                    try {
                        seq = Integer.parseInt(noticeSeq);
                    } catch (NumberFormatException e) {
                    }

                    ZalvovanLog.clickNoticeView(activity.getApplicationContext(), seq);

                    // Any failure to start the view intent, such as no app handling the market
                    // scheme, is caught and printed, and the dialog stays open.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(installUrl));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;

                    /* ***** 4) Move other link ***** */
                } else if (url.contains("http://[blankLink]")) {

                    /* ***** Log ***** */
                    if (Session.isLogging()) {
                        Log.i("Zalvovan.Popup", "NEW WINDOW");
                    }

                    // The link after the prefix opens outside the dialog, usually in a browser,
                    // and the WebView keeps showing the current notice.
                    String linkUrl = url.substring("http://[blankLink]"
                            .length());

                    String noticeSeq = "0";
                    String currentUrl = webView.getUrl();

                    int lastIndex = currentUrl.lastIndexOf("/");

                    if (-1 != lastIndex && currentUrl.length() > lastIndex + 1) {
                        noticeSeq = currentUrl.substring(lastIndex + 1);
                    }

                    int seq = 0;
                    try {
                        seq = Integer.parseInt(noticeSeq);
                    } catch (NumberFormatException e) {
                    }

                    ZalvovanLog.clickNoticeView(
                            NoticeDialog.this.activity.getApplicationContext(),
                            seq);

                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(linkUrl));
                        NoticeDialog.this.activity.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }

                // Other URLs fall back to the default behaviour, which returns false so the
                // WebView loads them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            /* ***** View Statement ***** */
            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {

                // Recorded here and only acted on in onPageFinished, which swaps the WebView for
                // the error layout.
                isError = true;

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {

                /* ***** Log ***** */
                if (Session.isLogging()) {
                    Log.i("Zalvovan.Popup", "NoticePopup onPageFinished : " + url);
                }

                // Exactly one of the WebView and the error layout is visible after each load,
                // chosen by the flag from the last navigation.
                if (NoticeDialog.this.isError) {
                    NoticeDialog.this.webView.setVisibility(View.GONE);
                    NoticeDialog.this.errorView.setVisibility(View.VISIBLE);
                } else {
                    NoticeDialog.this.webView.setVisibility(View.VISIBLE);
                    NoticeDialog.this.errorView.setVisibility(View.GONE);
                }

                // The progress bar only needs to be shown for the first load; after any finished
                // page it is gone for good.
                int isShowingProgress = progressBar.getVisibility();

                if (isShowingProgress == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }

                // The back button appears only off the entry page and only when there is history.
                // For example, a detail page reached from the list shows it, and the list page
                // itself never does.
                if (url.equals(noticeUrl)) {
                    backButton.setVisibility(View.INVISIBLE);
                } else {

                    if (NoticeDialog.this.webView.canGoBack()) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.INVISIBLE);
                    }
                }
                super.onPageFinished(view, url);
            }
        });

        /* 쿠키 값 설정 */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && !TextUtils.isEmpty(noticeUrl)) {
            this.setCookie(noticeUrl);
        }

        /* full screen video support */
        chromeClient = new CustomChromeClient();
        // The chrome client is attached before the first load so that video in the first page can
        // already go full screen.
        webView.setWebChromeClient(chromeClient);

        webView.clearView();
        // The first page is loaded here; every later navigation passes through the WebViewClient
        // above.
        webView.loadUrl(noticeUrl);

        /* ***** Analytics ***** */
        ZalvovanLog.showNoticeView();
    }

    /* checks whether the given package is installed on the device */
    private boolean installedPackage(String packageName) {

        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // leaves the flag false; a normal return means the package is installed.
        boolean installedFlag = false;

        try {
            this.activity.getApplicationContext().getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installedFlag = true;

        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }

        return installedFlag;
    }

    /**
     * Called from the HTTP callback, so it prepares the listeners and texts and posts the alert to
     * the UI thread. The positive button builds a referral URL from the notice sequence, the game
     * code, the store link and the package name, then opens it.
     */
    private void showDownloadGameDialog(final String seq,
            final String gameCode, final String url,
            final String packageName) {

        this.positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The flag is reset before the dialog is dismissed or the intent is started, so a
                // later run link can show the alert again even if opening the store fails.
                isShowingDownloadDialog = false;

                try {
                    dialog.dismiss();

                    String referralUrl = ReferralReceiver.makeReferralUrl(
                            "marblePop", url, "notice", seq,
                            MarblePop.getZalvovanGameCode(), gameCode,
                            packageName);

                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(referralUrl));
                    activity.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        this.negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isShowingDownloadDialog = false;
                dialog.cancel();
            }
        };

        // getIdentifier returns 0 for an unknown name, and getString then throws, so these three
        // named strings must exist in the app package.
        this.downloadGameMessageTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogDownloadGameMessage",
                        "string", currentPackageName);
        this.downloadGameMessageText = activity
                .getString(downloadGameMessageTextId);

        this.dialogPositiveTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogDownloadGamePositiveText",
                        "string", currentPackageName);
        this.dialogPositiveText = activity.getResources().getString(
                dialogPositiveTextId);

        this.dialogNegativeTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogDownloadGameNegativeText",
                        "string", currentPackageName);
        this.dialogNegativeText = activity.getResources().getString(
                dialogNegativeTextId);

        // The alert is built on the UI thread. The Runnable reads the listener and text fields
        // when it runs, not when it is posted.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogUtility.showAlertDialog(activity, dialogId,
                        downloadGameMessageText, dialogPositiveText,
                        dialogNegativeText, positiveListener,
                        negativeListener);
            }
        });
    }

    /**
     * The positive button starts the package's launch intent and then finishes the host activity.
     * If the package has no launch intent, pressing the button only dismisses the alert.
     */
    private void showStartGameDialog(final String packageName) {

        this.positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                isShowingStartDialog = false;

                PackageManager pm = activity.getPackageManager();
                Intent startIntent = pm.getLaunchIntentForPackage(packageName);

                if (startIntent != null) {
                    activity.startActivity(startIntent);
                    // The host activity is finished only after the game activity has been started.
                    activity.finish();
                }
            }
        };

        this.negativeListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                isShowingStartDialog = false;
                dialog.cancel();
            }
        };

        this.startGameMessageTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogStartGameMessage",
                        "string", currentPackageName);
        this.startGameMessageText = activity.getResources().getString(
                startGameMessageTextId);

        this.dialogPositiveTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogStartGamePositiveText",
                        "string", currentPackageName);
        this.dialogPositiveText = activity.getResources().getString(
                dialogPositiveTextId);

        this.dialogNegativeTextId = activity
                .getResources()
                .getIdentifier(
                        "NMPopupDialogStartGameNegativeText",
                        "string", currentPackageName);
        this.dialogNegativeText = activity.getResources().getString(
                dialogNegativeTextId);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                DialogUtility.showAlertDialog(activity, dialogId,
                        startGameMessageText, dialogPositiveText,
                        dialogNegativeText, positiveListener,
                        negativeListener);
            }
        });
    }

    /**
     * Requests data for one game code and decides in the callback what to offer. The flow goes
     * from the package name to an installed check, then a store link, and then to the error toast,
     * the start alert, or the download alert.
     */
    private void getGameInfo(final String seq, final String gameCode) {

        String urlAddress = gameUrl + "/extend?gameCode=" + gameCode;

        HttpConnector httpConnector = new HttpConnector(urlAddress, "GET");
        // The map stays empty because the game code is already in the query string of the URL.
        HashMap<String, String> params = new HashMap<String, String>();

        HttpConnector.HttpCallback httpCallback = new HttpConnector.HttpCallback() {

            @Override
            public void onReceive(int errorCode, String content) {

                /* 0 = success */
                if (errorCode == 0) {

                    if (content != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            JSONArray jsonArray = jsonObject.getJSONArray("games");

                            JSONObject jObj = jsonArray
                                    .getJSONObject(0);

                            JSONObject packageObj = jObj
                                    .getJSONObject("packageName");

                            /* get game package name */
                            String marketType = MarblePop.getMarketType();

                            // The package key is built from the market type. For example, "tStore"
                            // reads "tStorePackage" from the first game's packageName object.
                            String packageStr = marketType + "Package";
                            String packageName = packageObj
                                    .getString(packageStr);

                            // An empty package name for this market falls back to the
                            // "googlePackage" entry.
                            if (packageName.length() == 0 || packageName.equals("")) {
                                packageName = packageObj
                                        .getString("googlePackage");
                            }

                            boolean isInstalledPackage = installedPackage(packageName);

                            /* Find store link */
                            JSONArray arrayOfStore = jObj
                                    .getJSONArray("appStores");
                            JSONObject appStore = null;

                            String url = null;

                            // The market type is lower-cased to "tstore" only for matching store
                            // entries, after the package key has been read with the original
                            // spelling.
                            if (!TextUtils.isEmpty(marketType) && marketType.equals("tStore")) {
                                marketType = "tstore";
                            }

                            for (int i = 0; i < arrayOfStore.length(); i++) {
                                appStore = arrayOfStore
                                        .getJSONObject(i);

                                String type = appStore
                                        .getString("appStoreType");
                                String linkUrl = appStore
                                        .getString("appStoreUrl");

                                // The first store whose appStoreType contains both the market type
                                // and "Mobile" wins; if none matches, url stays null.
                                if (type.contains(marketType)
                                        && type.contains("Mobile")) {
                                    url = linkUrl;

                                    break;
                                }
                            }

                            // The order of these checks matters. An empty package name shows the
                            // toast; an installed game with no start alert open gets the start
                            // alert; every other case offers a download.
                            if (packageName == null || packageName.length() == 0) {
                                showErrorToast();

                            } else  if (isInstalledPackage && !isShowingStartDialog) {
                                showStartGameDialog(packageName);
                                // The flag is set after the show call returns. The alert itself is
                                // posted to the UI thread, so the flag is already true by the time
                                // it appears.
                                isShowingStartDialog = true;

                            } else {

                                if (TextUtils.isEmpty(url)) {
                                    url = "market://details?id="
                                            + packageName;

                                    if (!isShowingDownloadDialog) {
                                        showDownloadGameDialog(seq, gameCode, url, packageName);
                                        isShowingDownloadDialog = true;
                                    }

                                } else {

                                    if (!isShowingDownloadDialog) {
                                        showDownloadGameDialog(seq, gameCode, url, packageName);
                                        isShowingDownloadDialog = true;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // Missing keys or an empty "games" array throw JSONException here, and
                            // the user sees the network error toast.
                            showErrorToast();
                            e.printStackTrace();
                        }

                    } else {
                        showErrorToast();
                    }

                } else {
                    showErrorToast();
                }
            }
        };
        // The HttpConnector runs the GET request and delivers the result to onReceive; errorCode 0
        // is treated as success.
        httpConnector.execute(activity, params, httpCallback);
    }

    /* 정보를 받아오지 못한 경우 에러 토스트 노출 */
    private void showErrorToast() {

        // May be called from the HTTP callback, so the toast itself is shown on the UI thread; the
        // text comes from the NMPopupNetworkError resource.
        this.errorToastTextId = activity
                .getResources()
                .getIdentifier("NMPopupNetworkError", "string",
                        currentPackageName);
        this.errorToastText = activity.getResources().getString(
                errorToastTextId);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity.getApplicationContext(),
                        errorToastText, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Back is handled in a fixed order: leave full-screen video first, then go back in the page
     * history, and close the dialog only when neither applies.
     */
    @Override
    public void onBackPressed() {

        if (videoViewContainer != null) {
            chromeClient.onHideCustomView();

        } else if (webView.canGoBack()) {

            // If history exists but the page shown is the entry notice URL, for example after a
            // link led back to the list, back closes the dialog instead of going back.
            if (webView.getUrl().equals(noticeUrl)) {
                /* ***** Log ***** */
                if (Session.isLogging()) {
                    Log.i("Zalvovan.Popup", "NoticePopUp closed");
                }

                // This close path runs the same close steps as the close button, but here the log
                // receives the activity rather than the application context.
                currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_NOTICE);
                ZalvovanLog.closeNoticeView(activity);

                webView.loadUrl("about:blank");
                super.onBackPressed();

            } else {
                // The error flag is cleared so the previous page is judged only by its own load
                // result.
                isError = false;
                webView.goBack();
            }

        } else {
            /* ***** Log ***** */
            if (Session.isLogging()) {
                Log.i("Zalvovan.Popup", "NoticePopUp closed");
            }

            currentCallbackMarblePop.onClosed(MarblePop.ViewType.TYPE_NOTICE);
            ZalvovanLog.closeNoticeView(activity);

            webView.loadUrl("about:blank");
            super.onBackPressed();
        }
    }

    /**
     * Dialog has no pause callback of its own, so the host must call this. It leaves full-screen
     * video and goes back one page if history exists.
     */
    public void onPause() {

        if (videoViewContainer != null && chromeClient != null) {
            chromeClient.onHideCustomView();
        }

        // The null check covers a call made before onCreate has created the WebView.
        if (webView != null && webView.canGoBack()) {
            isError = false;
            webView.goBack();
        }
    }

    /**
     * isShown is true only while the WebView and all its ancestors are visible. It is therefore
     * false while the error layout replaces the page, and onCreate must have run first.
     */
    public boolean isNoticeShowing() {
        return webView.isShown();
    }

    /* 쿠키 값 설정 */
    private void setCookie(String url) {

        // CookieSyncManager must be created before getInstance is used for the sync at the end.
        CookieSyncManager.createInstance(activity.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // Each entry of the cookie map from DataManager becomes its own cookie on the given URL. A
        // failure on one entry is printed, and the loop moves on to the next.
        Map<String, String> parameters = DataManager.getCookieMap();
        Set<String> keyset = parameters.keySet();

        StringBuffer stringBuffer = new StringBuffer();

        for (String key : keyset) {
            String value = parameters.get(key);

            try {
                // Values are URL-encoded as UTF-8; for example, "a b" becomes "a+b".
                value = URLEncoder.encode(parameters.get(key), "UTF-8");
                // The cookie string takes the form key=value followed by fixed path, domain and
                // session-only attributes.
                String cookieData = String.format("%s=%s; "+ "path=/; "+ "domain=publisher.example; "+ "sessionOnly=TRUE;", key, value);
                stringBuffer.append(cookieData);
                cookieManager.setCookie(url, cookieData);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Flushes the cookies set above so the first loadUrl can send them.
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Handles HTML5 full-screen video by adding the WebView's custom view to videoViewLayout and
     * by supplying a loading view while a video prepares.
     */
    class CustomChromeClient extends WebChromeClient {

        /**
         * Inflated lazily by getVideoLoadingProgressView, then reused and hidden once a video is
         * prepared.
         */
        private View videoProgressView;

        @Override
        @SuppressLint("NewApi")
        public void onShowCustomView(View view,
                CustomViewCallback customViewCallback) {

            // Only FrameLayout custom views are handled. Any other view is ignored, so the
            // container stays null and back handling works on the page as usual.
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View focusedChild = frameLayout.getFocusedChild();

                videoViewContainer = frameLayout;
                customWebViewCallback = customViewCallback;

                // The custom view fills the video layout, which gets a black background and
                // becomes visible.
                videoViewLayout.addView(videoViewContainer, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                videoViewLayout.setBackgroundColor(Color.BLACK);
                videoViewLayout.setVisibility(View.VISIBLE);

                // When the focused child is a VideoView, the listeners hide the loading view once
                // playback is prepared and leave full screen when playback ends. The error
                // listener returns false, so the default error handling still runs.
                if (focusedChild instanceof VideoView) {
                    VideoView videoView = (VideoView) focusedChild;
                    videoView
                            .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    if (videoProgressView != null) {
                                        videoProgressView
                                                .setVisibility(View.GONE);
                                    }
                                }
                            });

                    videoView
                            .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    onHideCustomView();
                                }
                            });

                    videoView
                            .setOnErrorListener(new MediaPlayer.OnErrorListener() {

                                @Override
                                public boolean onError(MediaPlayer mp,
                                        int what, int extra) {
                                    return false;
                                }
                            });
                }
            }
        }

        @Override
        public void onShowCustomView(View view, int requestedOrientation,
                CustomViewCallback callback) {
            // This variant ignores the requested orientation and uses the same handling as the
            // two-argument variant.
            onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            // Calls made while no video is shown do nothing, so onBackPressed, onPause and the
            // completion listener can all call this freely.
            if (videoViewContainer != null) {
                videoViewLayout.removeView(videoViewContainer);

                videoViewLayout.setVisibility(View.GONE);
                videoViewContainer = null;

                contentView.setVisibility(View.VISIBLE);

                // The WebView is told that its custom view has been removed only after the layout
                // has been restored.
                customWebViewCallback.onCustomViewHidden();
            }
        }

        @Override
        public View getVideoLoadingProgressView() {

            // The progress layout is inflated once and then returned on every later call.
            if (videoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                videoProgressView = inflater.inflate(Utils.getResourceId(
                        NoticeDialog.this.activity.getApplicationContext(),
                        "layout", "marblepop_video_loading_progress"), null);
            }

            return videoProgressView;
        }
    }
}
