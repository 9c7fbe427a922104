/*
 * Stand-in for the Kakao SDK's response handler (the SDK is no registry's package): the SDK answers each request
 * through onComplete or onError with the HTTP status, the Kakao status and a JSON body the caller may extend.
 */
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
	protected final Context context;

	public KakaoResponseHandler(Context context) {
		this.context = context;
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
