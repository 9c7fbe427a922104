/*
 * Wraps one shared Kakao SDK client and turns each SDK call's outcome into a JSONObject passed to
 * an ExecuteCallback. initialize must run first. It reads the client id and secret from manifest
 * meta-data, builds the client, posts creation of the shared login handler to the UI thread, opens
 * the preferences file and restores the stored tokens. A token listener writes tokens back
 * whenever the SDK sets them. signIn and onActivityResult drive login through the shared handler,
 * whose success path calls persistedSignIn to fetch the user; the other operations each build
 * their own handler that adds "response" (0 on success) and "message" before calling back.
 */
package net.zalvovan.m.channel.kakao.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.Map;

import net.zalvovan.m.channel.callback.ExecuteCallback;
import net.zalvovan.m.platform.api.Log;
import net.zalvovan.m.platform.api.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoAdapter {
	/**
	 * Per-thread cache of the shared instance, so later lookups on a thread skip the lock; every
	 * thread ends up holding the same object kept in theInstance.
	 */
	static final ThreadLocal<KakaoAdapter> perThreadInstance = new ThreadLocal<KakaoAdapter>();
	static final Object lock = new Object();
	static KakaoAdapter theInstance;
	
	/**
	 * The first call on a thread reads theInstance under the lock and creates it only if it is
	 * still null, then caches it for that thread. For example, thread A creates it, and thread B
	 * later finds it set under the lock and caches the same reference.
	 */
	static KakaoAdapter getInstance(){
		KakaoAdapter i = perThreadInstance.get();
		if (i == null) {
			synchronized (lock) {
				i = theInstance;
				if (i == null) {
					i = new KakaoAdapter();
					theInstance = i;
				}
			}
			
			perThreadInstance.set(i);
		}
		
		return i;
	}
	
	private static final String TAG = "KakaoAdapter";
	
	public static final String PREF_KEY = "channel.kakao";
	
	private SharedPreferences pref;
	/**
	 * Static, and assigned only after the Kakao client was built without an exception;
	 * refreshToken treats an empty value as "not initialized".
	 */
	private static String clientId;
	
	private Kakao kakao;
	/**
	 * Overwritten by each shareSns call and read back through getPostStoryExecuteString and
	 * getPostStoryMessage.
	 */
	private String postStoryExecuteURLString;
	private String postStoryMessage;
	/**
	 * Set by signIn and persistedSignIn and read by the shared login handler; the most recent
	 * caller's callback receives the next login outcome.
	 */
	ExecuteCallback loginCallback;
	/**
	 * Assigned inside a Runnable posted to the UI thread by initialize; until that runs, signIn
	 * and onActivityResult pass null to the SDK.
	 */
	KakaoResponseHandler loginResponseHandler;
	/**
	 * Set by shareSns together with the story URL and message.
	 */
	ExecuteCallback postStoryCallback;

	private KakaoAdapter() {
		
	}
	
	static Kakao getKakao() {
		KakaoAdapter i = KakaoAdapter.getInstance();
		return i.kakao;
	}
	
	static String getPostStoryExecuteString() {
		KakaoAdapter i = KakaoAdapter.getInstance();
		return i.postStoryExecuteURLString;
	}
	
	static String getPostStoryMessage() {
		KakaoAdapter i = KakaoAdapter.getInstance();
		return i.postStoryMessage;
	}
	
	static String getVersion(){
		return "1.2.9";
	}
	
	/**
	 * pref is assigned only by initialize after client creation, so these token getters need that
	 * step to have completed.
	 */
	static String getAccessToken(){
		KakaoAdapter i = KakaoAdapter.getInstance();
		return i.pref.getString("access_token", null);
	}
	
	static String getRefreshToken() {
		KakaoAdapter i = KakaoAdapter.getInstance();
		return i.pref.getString("refresh_token", null);
	}
	
	public static boolean initialize(final Activity activity, boolean logging) {
		boolean done = false;
		
		KakaoAdapter i = KakaoAdapter.getInstance();
		
		/**
		 * getting kakao.client.id, kakao.client.secret from manifest file
		 */
		ApplicationInfo appInfo = null;
		try {
			// GET_META_DATA is required for appInfo.metaData to be filled in; without it the
			// bundle is null and setup is skipped.
			appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// If the lookup failed or there is no meta-data, nothing is set up and false is returned.
		if( appInfo != null && appInfo.metaData != null ){
			
			Bundle bundle =  appInfo.metaData;
			String _clientId = bundle.getString("kakao.client.id");
			String _clientSecret = bundle.getString("kakao.client.secret");
			String _scheme = "kakao";
			String _redirectUri = _scheme + _clientId + "://exec";
			
			if( TextUtils.isEmpty(_clientId) || TextUtils.isEmpty(_clientSecret) ){
				if(logging) {
					System.out.println("kakao clientId or clientSecret is empty");
				}
				
				// Returns false without touching clientId, kakao or pref, so a previous successful
				// setup on this instance is kept.
				return done;
			}
			
			// If the constructor throws, i.kakao and clientId keep their earlier values and false
			// is returned.
			try {
				i.kakao = new Kakao(activity, _clientId, _clientSecret, _redirectUri);
				clientId = _clientId;
				done = true;
			} catch (Exception e) {
				e.printStackTrace();
				return done;
			}
			
			// runOnUiThread runs at once on the UI thread but only queues the Runnable from any
			// other thread, so loginResponseHandler may still be unset when initialize returns.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getInstance().loginResponseHandler = new KakaoResponseHandler(activity) {
						// Without a loginCallback the error is dropped.
						protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
							KakaoAdapter i = KakaoAdapter.getInstance();
							if (i.loginCallback != null) {
								try {
									// Unlike the other handlers, "response" here is the Kakao
									// status argument rather than the body's "status" field.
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
							// itself is not forwarded here: the signed-in user is read with the new tokens instead.
							if (KakaoAdapter.getInstance().loginCallback != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										KakaoAdapter.persistedSignIn(activity, KakaoAdapter.getInstance().loginCallback);
									}
								});
							}
						}
					};
				}
			});
			
			if( logging ){
				i.kakao.setLogLevel(Kakao.LogLevel.Debug);
			}else{
				i.kakao.setLogLevel(Kakao.LogLevel.Release);
			}
			
			// Assigned before the token listener is registered and setTokens is called, so the
			// listener finds pref set whenever it runs after this point.
			i.pref = activity.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
			
			Kakao.KakaoTokenListener tokenListener = new Kakao.KakaoTokenListener() {
				@Override
				public void onSetTokens(String at, String rt) {
					Log.e("test", "accessToken : " + (TextUtils.isEmpty(at) ? "empty" : "set"));
					Log.e("test", "refreshToken : " + (TextUtils.isEmpty(rt) ? "empty" : "set"));
					
					KakaoAdapter inst = KakaoAdapter.getInstance();
					// Tokens are stored as a pair: if either is empty, both keys are removed, so
					// preferences hold both or neither. commit writes synchronously.
					if (TextUtils.isEmpty(at) || TextUtils.isEmpty(rt)) {
						inst.pref.edit().remove("access_token").remove("refresh_token").commit();
					} else {
						inst.pref.edit().putString("access_token", at).putString("refresh_token", rt).commit();
					}
				}
			};
			
			i.kakao.setTokenListener(tokenListener);
			// On a first run both are null and the client starts with no tokens.
			String aToken = i.pref.getString("access_token", null);
			String rToken = i.pref.getString("refresh_token", null);
			i.kakao.setTokens(aToken, rToken);
		}
		
		return done;
	}
	
	/**
	 * Passes loginResponseHandler to the SDK; if no tokens exist after an OK result,
	 * authorization is started again with the same handler. A cancelled login ends there.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		KakaoAdapter inst = KakaoAdapter.getInstance();
		Kakao kakao = inst.kakao;
		// The shared handler is passed so the login result reaches loginCallback.
		kakao.onActivityResult(requestCode, resultCode, data, activity, inst.loginResponseHandler);
		
		if (!kakao.hasTokens() && resultCode == Activity.RESULT_OK) {
			kakao.authorize(inst.loginResponseHandler);
		}
	}
	
	/**
	 * Reports through the callback and makes no network request when no tokens are held;
	 * INVALID_TOKEN is the response code for that case.
	 */
	public static void persistedSignIn(Context context, final ExecuteCallback signInCallback) {
		
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// The callback is stored even though this call uses its own handler, so a later result
		// from the shared login handler also goes to it.
		i.loginCallback = signInCallback;
		
		// Without tokens the callback runs synchronously, before this method returns.
		if (kakao.hasTokens()) {
			kakao.localUser(new KakaoResponseHandler(context) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					try {
						// The SDK's "status" is copied into "response", with UNKNOWN used when it is
						// absent; success always reports 0.
						result.put("response", result.optInt("status", Result.UNKNOWN));
						result.put("message", result.optString("message"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					signInCallback.onCompleted(result);
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					try {
						// Fields are added into the SDK's result, so the user data stays beside
						// them; no HTTP or Kakao status is added on this path.
						result.put("response", 0);
						result.put("message", "Success");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					signInCallback.onCompleted(result);
				}
			});
		} else {
			JSONObject result = new JSONObject();
			try {
				result.put("response", Result.INVALID_TOKEN);
				result.put("message", "not found kakao access token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			signInCallback.onCompleted(result);
		}
	}
	
	public static void signIn(Activity activity, final ExecuteCallback signInCallback) {
		
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// Stored before login starts, so the shared handler sees it when the result arrives.
		i.loginCallback = signInCallback;
		
		// The outcome arrives through loginResponseHandler. An error forwards the SDK result, and
		// success calls persistedSignIn, which reports the user data or INVALID_TOKEN.
		kakao.login(activity, i.loginResponseHandler);
	}
	
	public static void signOut(Context context, final ExecuteCallback signOutCallback) {
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// Both outcomes add HTTP and Kakao status to the SDK result; this shape repeats in the
		// handlers below.
		kakao.logout(new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					// When the error body has a "status" field its value becomes "response";
					// otherwise "response" is Result.UNKNOWN. "message" is copied, or set to an
					// empty string if absent.
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				signOutCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				signOutCallback.onCompleted(result);
			}
		});
	}
	
	public static void unregister(Context context, final ExecuteCallback unregisterCallback) {
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// Same result shape as signOut; only the SDK call differs.
		kakao.unregister(new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				unregisterCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				unregisterCallback.onCompleted(result);
			}
		});
	}
	
	/**
	 * returnUri is never assigned, so this always reports NOT_SUPPORTED and returns null; the
	 * callback may be null.
	 */
	public static String getExecuteUri(ExecuteCallback getExecuteCallback) {
		int code = 0;
		String returnUri = null;
		
		if (null == returnUri) {
			code = Result.NOT_SUPPORTED;
		}
		
		JSONObject resultJson = new JSONObject();
		
		try {
			resultJson.put("response", code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (null != getExecuteCallback) {
			getExecuteCallback.onCompleted(resultJson);
		}
		
		return returnUri;
	}
	
	public static void getUser(Context context, final ExecuteCallback getUserCallback) {
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// Same request as persistedSignIn, but without the token check or setting loginCallback,
		// and with the status fields added.
		kakao.localUser(new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getUserCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getUserCallback.onCompleted(result);
			}
		});
	}
	
	public static void getBuddyList(Context context, final ExecuteCallback getBuddyListCallback) {
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// Result handling matches getUser; only the SDK request differs.
		kakao.friends(new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getBuddyListCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getBuddyListCallback.onCompleted(result);
			}
		});
	}
	
	public static void sendLinkMessage(Context context, String receiverId, String templateId, Map<String, Object> linkMessageMetaInfo, final ExecuteCallback sendMessageCallback) {
		
		// Only templateId is checked, and before any instance lookup. Null or empty reports
		// INVALID_PARAM synchronously, while receiverId and the meta map are passed through
		// unchecked.
		if (null == templateId || 0 == templateId.length()) {
			JSONObject returnData = new JSONObject();
			
			try {
				// returnData is empty, so optInt always falls back to INVALID_PARAM.
				returnData.put("response", returnData.optInt("status", Result.INVALID_PARAM));
				returnData.put("message", "templateId is required.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			sendMessageCallback.onCompleted(returnData);
			
			return;
		}
		
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		// The handler is the second argument, followed by receiver, template and meta info.
		kakao.sendLinkMessage(context, new KakaoResponseHandler(context) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendMessageCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendMessageCallback.onCompleted(result);
			}
		}, receiverId, templateId, linkMessageMetaInfo);
	}
	
	public static void shareSns(Activity activity, Bitmap bitmap, String executeURLString, String message, final ExecuteCallback shareSnsCallback) {
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao kakao = i.kakao;
		
		// Stored before the activity starts, so the getters return this call's values until the
		// next shareSns.
		i.postStoryCallback = shareSnsCallback;
		i.postStoryExecuteURLString = executeURLString;
		i.postStoryMessage = message;
		
		// Besides the handler, the SDK receives the activity, the ThirdPartyPostStoryActivity
		// class, the bitmap and the message.
		kakao.startPostStoryActivity(new KakaoResponseHandler(activity) {
			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", result.optInt("status", Result.UNKNOWN));
					result.put("message", result.optString("message"));
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				shareSnsCallback.onCompleted(result);
			}

			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				try {
					result.put("response", 0);
					result.put("message", "Success");
					result.put("httpStatus", httpStatus);
					result.put("kakaoStatus", kakaoStatus);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				shareSnsCallback.onCompleted(result);
			}
		}, activity, ThirdPartyPostStoryActivity.class, bitmap, message);
	}
	
	
	/**
	 * When a refresh token is stored, issues a localUser request with the stored tokens.
	 */
	public static void refreshToken(Context context) {
		
		Log.e(TAG, "refreshToken");
		
		// An empty clientId means initialize never built a client, so the method returns without
		// logging a reason.
		if( TextUtils.isEmpty(clientId) ){
			return ;
		}
		
		String refreshToken = KakaoAdapter.getRefreshToken();
		if( TextUtils.isEmpty(refreshToken) ) {
			return ;
		}
		
		KakaoAdapter i = KakaoAdapter.getInstance();
		Kakao ka = i.kakao;
		
		Log.e(TAG, "kakao.hasTokens() " + ka.hasTokens());
		
		// The outcome is only logged and no callback is notified.
		ka.localUser(new KakaoResponseHandler(context) {
			@Override
			protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.e(TAG, "kakao refreshToken complete");
			}

			@Override
			protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
				Log.e(TAG, "kakao refreshToken error: " + ((result!=null)?result.toString():"null"));
			}
		});
	}

}
