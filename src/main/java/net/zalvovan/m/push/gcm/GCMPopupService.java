/*
 * Shows a received push as an overlay window drawn over other apps, or opens its target at once
 * when the extras turn the popup off. onStartCommand releases the alarm wake lock, drops any
 * earlier overlay, copies the extras into fields, then inflates a layout found by resource name
 * and wires its close and accept buttons. Accept and the no-popup path both run
 * startActivity(int), which sends the receipt log with a gameCode read from an XML resource, opens
 * the url or launches the app, and cancels a notification. The fields hold the latest push and the
 * single overlay view shared by onStartCommand, the button handlers and removePushLayout.
 */
package net.zalvovan.m.push.gcm;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.zalvovan.m.push.gcm.impl.AlarmWakeLock;
import net.zalvovan.m.push.gcm.impl.GetBitmapListener;
import net.zalvovan.m.push.gcm.impl.ZalvovanLog;
import net.zalvovan.m.push.gcm.impl.Network;
import net.zalvovan.m.push.gcm.impl.SharedPreferencesStorage;
import net.zalvovan.m.push.gcm.impl.Utils;

import org.xmlpull.v1.XmlPullParser;

public class GCMPopupService extends Service {
    private static final String TAG = "net.zalvovan.push.GCMPopupService";

    private WindowManager windowManager;
    /** push popup 화면 layout */
    private View pushLayout;

    /**
     * These push fields are overwritten only when the intent carries extras; with no bundle the
     * values of the previous push are kept and reused.
     */
    private String title;
    private String message;
    private String imageUrl;
    private String url;
    /**
     * pushId defaults to 0 and the three ids below to -1 when absent; all four go unchanged into
     * the receipt log.
     */
    private long pushId;
    private long csId;
    private long hId;
    private long sId;

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Clearing the field after removal makes repeat calls harmless, since the start path and both
     * buttons call this. windowManager must already be set by onStartCommand.
     */
    private void removePushLayout() {
        if (pushLayout != null) {
            windowManager.removeView(pushLayout);
            pushLayout = null;
        }
    }
    /**
     * Tracks the name of the most recent start tag and takes the text of any TEXT event while that
     * name is gameCode, ignoring case. If no such tag exists or parsing throws, the initial value
     * is returned and the log is still sent.
     */
    private String loadGameCode(XmlPullParser xmlParser) {
        String gameCode = "";
        String tagName = null;
        try {
            int eventType = xmlParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = xmlParser.getName();
                } else if(eventType == XmlPullParser.TEXT) {
                    if(tagName.equalsIgnoreCase("gameCode")) {
                        gameCode = xmlParser.getText();
                    }
                }
                eventType = xmlParser.next();
            }
        } catch (Exception e) {
            Log.w(TAG, "nmconfiguration.xml file parsing fail. Send log with no gameCode.");
            e.printStackTrace();
        }

        return gameCode;
    }
    /**
     * The receipt log is sent only when the configuration resource exists; the launch and
     * notification cancel happen either way. FLAG_ACTIVITY_NEW_TASK is needed because a Service
     * context has no activity task to start into.
     */
    private void startActivity(int notificationID) {
        int resId = getResources().getIdentifier("configuration", "xml", getPackageName());
        if (resId == 0) {
            Log.w(TAG, "nmconfiguration.xml file is not found.");
        } else {
            // Load gameCode from xml.
            XmlResourceParser xmlParser = getResources().getXml(resId);
            String gameCode = loadGameCode(xmlParser);
            // Closing the parser releases the compiled XML resource once the gameCode is read.
            xmlParser.close();
            // push receive log 호출
            SharedPreferencesStorage spStorage = new SharedPreferencesStorage(getApplicationContext());
            String m2UserKey = spStorage.loadUserKey();
            ZalvovanLog.receivedPushExecute(getApplicationContext(),
                    gameCode, m2UserKey, pushId, csId, hId, sId);
        }

        // 우선 url 이 있으면 url로 intent 수행 없다면 어플 실행
        Intent intent;
        if (TextUtils.isEmpty(url)) {
            // url이 없으면 어플 실행
            PackageManager packageManager = getPackageManager();
            final String PACKAGE_NAME = getPackageName();
            intent = packageManager.getLaunchIntentForPackage(PACKAGE_NAME);
            // SINGLE_TOP reuses the app's activity when it is already on top instead of stacking a
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            // url 수행
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service; there is no push to show
        // then.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        Log.e("TEST", "onStartCommand : " + intent.toString());

        AlarmWakeLock.releaseWakeLock();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Any popup from an earlier push is removed first, so a new push replaces it and only one
        // overlay exists.
        removePushLayout();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            message = bundle.getString("message");
            imageUrl = bundle.getString("imageUrl");
            url = bundle.getString("url");
            pushId = bundle.getLong("pushId", 0);
            csId = bundle.getLong("csId", -1);
            hId = bundle.getLong("hId", -1);
            sId = bundle.getLong("sId", -1);
            // A missing flag means show the popup; when false, notificationID defaults to 0 if
            // absent.
            boolean isPopupShow = bundle.getBoolean("isShowPopup", true);
            if (!isPopupShow) {
                int notificationID = bundle.getInt("notificationID");
                startActivity(notificationID);
                return super.onStartCommand(intent, flags, startId);
            }
        }

        // 사용하는 layout에는 Close버튼과 수락버튼이 있어야 한다.
        int layoutId = Utils.getResourceId(getApplicationContext(), "layout", "nm_push_layout");
        // Without the layout there is nothing to show, so the service stops itself.
        if(layoutId == 0) {
            Log.e("ZalvovanS.Push", "Layout not found : nm_push_layout.xml");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        pushLayout = LayoutInflater.from(getApplicationContext()).inflate(layoutId, null);

        // 종료 버튼 설정
        int closeId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_close");
        Button closeButton = (Button) pushLayout.findViewById(closeId);
        closeButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 손을 뗄 때만 처리한다.
                boolean isGoodButton = false;
                int action = event.getAction();
                // Only finger release acts; other actions return false so the Button's own touch
                // handling still runs.
                if (MotionEvent.ACTION_UP == action) {
                    isGoodButton = true;
                    removePushLayout();
                    stopSelf();
                }
                return isGoodButton;
            }
        });

        // 수락버튼 설정
        int okBtnId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_run");
        Button okBtn = (Button) pushLayout.findViewById(okBtnId);
        okBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 손을 뗄 때만 처리한다.
                boolean isGoodButton = false;
                int action = event.getAction();
                if (MotionEvent.ACTION_UP == action) {
                    isGoodButton = true;
                    removePushLayout();
                    stopSelf();
                    // A fixed id is passed as the notification to cancel; the method keeps running
                    // after stopSelf because the service is torn down only after this callback
                    // returns.
                    startActivity(20140625);
                }
                return isGoodButton;
            }
        });

        // 타이틀 설정
        int textId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_title");
        TextView titleView = (TextView) pushLayout.findViewById(textId);
        // Empty titles are hidden; others are parsed as HTML, so markup in the push is rendered.
        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(Html.fromHtml(title));
        }

        // 내용 설정
        textId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_message");
        TextView txtView = (TextView) pushLayout.findViewById(textId);
        if(TextUtils.isEmpty(message)) {
            txtView.setVisibility(View.GONE);
        } else {
            txtView.setText(Html.fromHtml(message));
        }

        // 이미지 설정
        final int imageId = Utils.getResourceId(getApplicationContext(), "id", "nm_push_image");
        final ImageView imageView = (ImageView) pushLayout.findViewById(imageId);
        // A set image url hides both title and message, even when they have text. The image is
        // fetched asynchronously: errorCode 0 shows the bitmap, any other code hides the image,
        // leaving only the buttons visible.
        if(TextUtils.isEmpty(imageUrl)) {
            imageView.setVisibility(View.GONE);
        } else {
            // 이미지 url이 설정되있으면 Title과 Message는 안보이게 한다.
            titleView.setVisibility(View.GONE);
            txtView.setVisibility(View.GONE);
            // 이미지 다운로드 요청
            Network.getBitmap(getApplicationContext(), imageUrl, new GetBitmapListener() {
                @Override
                public void onGetGMC2(int errorCode, Bitmap bitmap) {
                    if (errorCode == 0) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setVisibility(View.GONE);
                    }
                }
            });
        }

        /* 최종 화면을 올린다. */
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // TYPE_PHONE draws above other apps and needs the system alert window permission;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        LayoutParams params = new LayoutParams(
                WindowManager.LayoutParams.TYPE_PHONE,
                LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(pushLayout, params);

        return super.onStartCommand(intent, flags, startId);
    }
}
