package net.zalvovan.m.channel.kakao.impl;

import android.app.Activity;
import android.content.Context;

import com.kakao.api.KakaoResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login handler used for the SDK's login flow; it reports to whatever loginCallback the most
 * recent signIn or persistedSignIn set.
 */
class KakaoAdapter$1$1 extends KakaoResponseHandler {
    final KakaoAdapter$1 owner;
    private final Activity activity;

    KakaoAdapter$1$1(KakaoAdapter$1 owner, Context context, Activity activity) {
        super(context);
        this.owner = owner;
        this.activity = activity;
    }

    protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
        KakaoAdapter i = KakaoAdapter.getInstance();
        // With no pending callback the error is dropped. Unlike other handlers, "response" carries
        // kakaoStatus rather than the JSON "status".
        if (i.loginCallback != null) {
            try {
                result.put("response", kakaoStatus);
                result.put("httpStatus", httpStatus);
                result.put("kakaoStatus", kakaoStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            i.loginCallback.onCompleted(result);
        }
    }

    protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
        // Success is passed on from the UI thread, and only when a login callback is set; result
        // itself is not forwarded here.
        if (KakaoAdapter.getInstance().loginCallback != null) {
            final Activity activity = this.activity;
            activity.runOnUiThread(new KakaoAdapter$1$1$1(this, activity));
        }
    }
}
