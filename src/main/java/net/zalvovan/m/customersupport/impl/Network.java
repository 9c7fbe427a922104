/*
 * Sends two good-review requests to the server's /goodReview path, one as a GET and one as a POST,
 * and reports each outcome to the given NetworkListener as a Result plus a JSON object. Both
 * methods build the URI from sdkServer and pick how the user is identified by channelCode. Channel
 * "0" sends the PublicToken cookie that the WebView CookieManager holds for sdkServer. Any other
 * channel sends userKey encrypted with SimpleCrypto and the CipherOption. HttpConnector runs the
 * request and calls back with a status, where 0 means success and the body is parsed as JSON.
 * Every failure reaches the listener with an empty JSON object.
 */
package net.zalvovan.m.customersupport.impl;

import android.util.Log;
import android.webkit.CookieManager;

import java.util.HashMap;

import net.zalvovan.m.Session;
import net.zalvovan.m.common.HttpConnector;
import net.zalvovan.m.billing.raven.network.crypto.CipherOption;
import net.zalvovan.m.crypto.SimpleCrypto;
import net.zalvovan.m.platform.api.Result;

import org.json.JSONException;
import org.json.JSONObject;

class Network {

    /**
     * Puts channelCode, serviceCode and, off channel "0", the encrypted userKey into the parameter
     * map; HttpConnector decides how they travel for a GET.
     */
    public static void requestGoodReview(String sdkServer, String userKey, String gameCode, String channelCode, CipherOption option, String _function, boolean isDebug, final NetworkListener networkListener) {
        try {
            // make uri
            StringBuffer uri = new StringBuffer();
            uri.append(sdkServer);
            uri.append("/goodReview");

            // set request information
            StringBuffer requestInfo = new StringBuffer();
            // The request summary is built and logged only when isDebug is set, so it has no
            // effect on the request itself.
            if(isDebug == true) {
                requestInfo.append("Request Good Review Info").append("\n");
                requestInfo.append("URI : ").append(uri).append("\n");
                requestInfo.append("Method : ").append("GET").append("\n");
                Log.i("Zalvovan_CustomerSupport", requestInfo.toString());
            }

            // create connector
            HttpConnector httpConnector = new HttpConnector(uri.toString(), "GET");
            // For channel "0" the request must carry the PublicToken cookie; without it the
            // listener gets NOT_AUTHENTICATED and no request is made.
            if(channelCode.equals("0")) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(sdkServer);

                // Testing the whole cookie string for PublicToken here guarantees that the split
                // loop below finds a matching item, so publicToken is non-null when it is trimmed.
                if (cookie == null || !cookie.contains("PublicToken")) {
                    Result result = new Result("NETMARBLES_SDK",
                            Result.NOT_AUTHENTICATED,
                            "Not Authenticated. Please Check your sign. Cookie not contains PublicToken");
                    networkListener.onCompleted(result, new JSONObject());
                    return;
                }

                // CookieManager returns cookies as "name=value; name=value", so for "a=1;
                // PublicToken=xyz" the loop picks " PublicToken=xyz", which is trimmed to
                // "PublicToken=xyz" and becomes the whole Cookie header; other cookies are not
                // sent.
                String cookies[] = cookie.split(";");
                String publicToken = null;
                for (String item : cookies) {
                    if(item.contains("PublicToken")) {
                        publicToken = item;
                        break;
                    }
                }

                publicToken = publicToken.trim();
                httpConnector.addHeader("Cookie", publicToken);
            }

            // create request parameters
            HashMap<String, String> postParam = new HashMap<String, String>();
            postParam.put("channelCode", channelCode);
            postParam.put("serviceCode", gameCode);
            // Channel "0" authenticates by cookie alone, so userKey is neither encrypted nor sent
            // for it.
            if(!channelCode.equals("0")) {
                String encryptedUserKey = SimpleCrypto.encrypt(userKey, option);
                postParam.put("userKey", encryptedUserKey);
            }

            // The callback's status goes straight into the Result code for any value other than 0,
            // so callers see the connector's own error code.
            httpConnector.execute(Session.getApplicationContext(), postParam, new HttpConnector.HttpCallback() {
                @Override
                public void onReceive(int status, String response) {
                    try {
                        if (status == 0) {
                            JSONObject responseJson = new JSONObject(response);
                            Result result = new Result("NETMARBLES_SDK", 0, "Success");
                            networkListener.onCompleted(result, responseJson);
                        } else {
                            // http error
                            Result result = new Result("NETMARBLES_SDK", status, "RequestGoodReview http error");
                            networkListener.onCompleted(result, new JSONObject());
                        }
                    } catch (JSONException e) {
                        // parsing error
                        e.printStackTrace();
                        // A success status whose body is not valid JSON is reported as
                        // EXCEPTION_OCCURE with the parser message.
                        Result result = new Result("NETMARBLES_SDK", Result.EXCEPTION_OCCURE, e.getMessage());
                        networkListener.onCompleted(result, new JSONObject());
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            // Any exception thrown while building or starting the request, including from
            // encryption, ends up here as EXCEPTION_OCCURE, so the listener is still called once.
            Result result = new Result("NETMARBLES_SDK", Result.EXCEPTION_OCCURE, e.getMessage());
            networkListener.onCompleted(result, new JSONObject());
        }
    }


    /**
     * Follows the same flow as requestGoodReview but as a POST. serviceCode and channelCode are
     * added before the channel branch, and the extra-data argument is sent as signExtraData only
     * for channel "1".
     */
    public static void requestRewardGoodReview(String sdkServer, String userKey, String gameCode, String channelCode, CipherOption option, String _function, String googlePayExtraData, boolean isDebug, final NetworkListener networkListener) {
        try {
            // make uri
            StringBuffer uri = new StringBuffer();
            uri.append(sdkServer);
            uri.append("/goodReview");

            // set request information
            StringBuffer requestInfo = new StringBuffer();
            if(isDebug == true) {
                requestInfo.append("Request Good Review Info").append("\n");
                requestInfo.append("URI : ").append(uri).append("\n");
                requestInfo.append("Method : ").append("POST").append("\n");
            }

            // create connector
            HttpConnector httpConnector = new HttpConnector(uri.toString(), "POST");


            // create request parameters
            HashMap<String, String> postParam = new HashMap<String, String>();
            postParam.put("serviceCode", gameCode);
            postParam.put("channelCode", channelCode);

            // Channel "0" sends only the PublicToken cookie header; the containment check
            // guarantees the loop finds it, as in the GET method.
            if(channelCode.equals("0")) {
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(sdkServer);

                if (cookie == null || !cookie.contains("PublicToken")) {
                    Result result = new Result("NETMARBLES_SDK",
                            Result.NOT_AUTHENTICATED,
                            "Not Authenticated. Please Check your sign. Cookie not contains PublicToken");
                    networkListener.onCompleted(result, new JSONObject());
                    return;
                }

                String cookies[] = cookie.split(";");
                String publicToken = null;
                for (String item : cookies) {
                    if(item.contains("PublicToken")) {
                        publicToken = item;
                        break;
                    }
                }

                publicToken = publicToken.trim();
                httpConnector.addHeader("Cookie", publicToken);
            } else {
                // Channel "1" is the only channel that also sends the extra-data string; every
                // channel other than "0" sends the encrypted userKey.
                if("1".equals(channelCode)) {
                    postParam.put("signExtraData", googlePayExtraData);
                }
                String encryptedUserKey = SimpleCrypto.encrypt(userKey, option);
                postParam.put("userKey", encryptedUserKey);
            }
            httpConnector.execute(Session.getApplicationContext(), postParam, new HttpConnector.HttpCallback() {
                @Override
                public void onReceive(int status, String response) {
                    try {
                        if (status == 0) {
                            JSONObject responseJson = new JSONObject(response);
                            // The received status is used as the code here, and it is always 0 in
                            // this branch, so success looks the same as in the GET method.
                            Result result = new Result("NETMARBLES_SDK", status, "success");
                            networkListener.onCompleted(result, responseJson);
                        } else {
                            // http error
                            Result result = new Result("NETMARBLES_SDK", status, "requestRewardGoodReview http error");
                            networkListener.onCompleted(result, new JSONObject());
                        }
                    } catch (JSONException e) {
                        // parsing error
                        e.printStackTrace();
                        Result result = new Result("NETMARBLES_SDK", Result.EXCEPTION_OCCURE, e.getMessage());
                        networkListener.onCompleted(result, new JSONObject());
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            // Exceptions from building the request or from encryption are reported as
            // EXCEPTION_OCCURE with the exception's message, which may be null.
            Result result = new Result("NETMARBLES_SDK", Result.EXCEPTION_OCCURE, e.getMessage());
            networkListener.onCompleted(result, new JSONObject());
        }
    }
}
