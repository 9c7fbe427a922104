/*
 * Bridges game-side requests to the MobilePlatform SDK for sign-in, sign-out, user lookup, friend
 * lookup and message sending, and reports each outcome through static DispatcherToClient calls as
 * plain strings or JSON text. Most public methods post their SDK call to the view found by
 * GetCurrentLayout, so the call runs later on the UI thread and its result arrives in a listener
 * rather than as a return value. State lives in static fields shared by every instance: the
 * activity set by the constructor, the sign-in and guest flags, and the last user, guest and
 * friend-list JSON objects built. The constructor must run before any method that touches the
 * activity, and a sign-in (persisted or explicit) sets the flags that GetLocalUser and _login read
 * later.
 */
package com.zalvovan.chachachaf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.AccessListener;
import net.zalvovan.m.platform.api.listener.ChannelBuddyListListener;
import net.zalvovan.m.platform.api.listener.ChannelUserListener;
import net.zalvovan.m.platform.api.listener.ExecuteListener;
import net.zalvovan.m.platform.api.listener.SendMessageListener;
import net.zalvovan.m.platform.api.listener.SetNicknameListener;
import net.zalvovan.m.platform.api.listener.SignInListener;
import net.zalvovan.m.platform.api.listener.SignOutListener;
import net.zalvovan.m.platform.api.model.ChannelBuddy;
import net.zalvovan.m.platform.api.model.ChannelBuddyList;
import net.zalvovan.m.platform.api.model.ChannelUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPlatformPlugins {
    /**
     * Static, so every instance and the static listener classes share one activity; each new
     * construction replaces it.
     */
    private static Activity mActivity;
    /**
     * Set true on a successful persisted or explicit sign-in and false only by a successful
     * sign-out.
     */
    public static boolean isSignIn = false;
    /**
     * Chooses guest or channel behaviour in _login and GetLocalUser; Login clears it and
     * GuestLogin sets it before each sign-in call.
     */
    public static boolean isGuestLogin = false;
    /**
     * Decides how failed sign-ins are reported: when true, the platform's own message is passed
     * on; when false, the fixed text "GuestLoginBtnOff" is sent instead. It starts false,
     * persisted sign-in sets it on INVALID_TOKEN, DEVICE_SIGNIN and NO_ACCOUNTS, and
     * ACCOUNT_SIGNIN clears it.
     */
    private static boolean isPlyaBtnOn=false;



    /**
     * One listener of each kind per instance; the sign-in handler is an inner class because it
     * calls the instance methods _access and GetAccessToken, while the others are static nested
     * classes.
     */
    SignInListener signinListener = new SigninResponseHandler();
    SignOutListener signoutListener = new SignOutResponseHandler();
    ChannelUserListener userlistListener = new UserListResponseHandler();
    ChannelBuddyListListener buddyListener = new BuddyListResponseHandler();
    SendMessageListener sendmessageListener = new SendMessageResponseHandler();


    /**
     * Last JSON objects built by the listeners; each is replaced by a new object on every
     * successful response rather than merged.
     */
    static JSONObject UserInfoObject;
    static JSONObject GuestUserInfoObject;
    static JSONObject AppFriendList;
    static Object[] JSonArrayplayedList;
    static JSONArray JSonArrayunplayedList;

    /**
     * Only stores the activity; nothing else is initialised, so Initialize must still be called to
     * start a persisted sign-in.
     */
    public SocialPlatformPlugins(Activity actmain) {
        PluginInfo.Log("SocialPlatformPlugins called");
        mActivity = actmain;
        PluginInfo.Log("UserInfo.setExecuteUrl ="+PluginInfo.getExecuteUrl());

    }


    /**
     * Looks the view id up by its resource name "custom_main" at run time; the activity's current
     * content must contain a view with that id, because every posting method calls post on the
     * result.
     */
    public RelativeLayout GetCurrentLayout() {
        int resourceId = mActivity.getResources().getIdentifier("custom_main", "id", mActivity.getPackageName());
        return (RelativeLayout)mActivity.findViewById(resourceId);
    }
    /**
     * Stores the logging switch and tag first, so the log calls after it follow the new setting.
     */
    public void Initialize(boolean isLogOn) {
        PluginInfo.Log("UnityPlugins.java Initialize()");
        Log.d("asdf", "Initialize isLogon="+isLogOn);
        PluginInfo.setLogOn(isLogOn);
        PluginInfo.setTag("chachacha");
        // Work continues only when the player activity reports it is initialised; in that case the
        // client is told initialisation succeeded before a persisted sign-in is tried, and
        // otherwise nothing is dispatched at all.
        if (CustomUnityPlayerActivity.isInit) {
            PluginInfo.Log("CustomUnityPlayerActivity.isInit is true");
            DispatcherToClient.SuccessInitialize();
            PersistedSignIn();
        } else {
            PluginInfo.Log("CustomUnityPlayerActivity.isInit is false");
        }
    }
    public void Unregister() {
        PluginInfo.Log("UnityPlugins.java Unregister()");
    }

    /**
     * Tries to sign in with a stored session, without user interaction, and sends exactly one
     * AlreadyLogin or DoLogin call for each response the listener receives.
     */
    public void PersistedSignIn() {
        PluginInfo.Log("UnityPlugins.java PersistedSignIn() in");
        RelativeLayout Layout = GetCurrentLayout();
        // Posting to the view's queue runs the SDK call on the UI thread that owns the view, after
        // the current frame of work returns.
        Layout.post(new Runnable() {
            @Override
            public void run(){
                PluginInfo.Log("UnityPlugins.java PersistedSignIn() call");
                MobilePlatform.persistedSignIn(mActivity, new SignInListener() {
                    @Override
                    public void onSignIn(Result result, String userKey) {
                        // Response 0 counts as success, but only a non-null userKey means a
                        // session was restored; a success with a null key still asks the client to
                        // log in.
                        if(result.getResponse() == 0){
                            if(userKey != null){
                                // Starts the access check, which may go on to ask for a nickname,
                                // before the flag is set and the client is told the user is
                                // already logged in.
                                _access();
                                PluginInfo.Log("Persisted Login Success userKey"+userKey);
                                isSignIn = true;
                                DispatcherToClient.AlreadyLogin(result.getMessage());
                            }else{
                                PluginInfo.Log("userKey Fail");
                                DispatcherToClient.DoLogin(result.getMessage());
                            }
                        }
                        else if(Result.INVALID_TOKEN == result.getResponse()){
                            PluginInfo.Log("INVALID_TOKEN");
                            isPlyaBtnOn = true;
                            DispatcherToClient.DoLogin(result.getMessage());
                        }
                        else if(Result.USER_CANCELED == result.getResponse()){
                            PluginInfo.Log("USER_CANCELED");
                            DispatcherToClient.DoLogin(result.getMessage());
                        }
                        else if(Result.ACCOUNT_SIGNIN == result.getResponse()){
                            PluginInfo.Log("ACCOUNT_SIGNIN");
                            isPlyaBtnOn = false;
                            DispatcherToClient.DoLogin("GuestLoginBtnOff");
                        }
                        else if(Result.DEVICE_SIGNIN == result.getResponse()){
                            PluginInfo.Log("DEVICE_SIGNIN");
                            isPlyaBtnOn = true;
                            DispatcherToClient.DoLogin(result.getMessage());
                        }
                        else if(Result.NO_ACCOUNTS == result.getResponse()){
                            // The flag is set to true just before it is tested, so this branch
                            // passes the platform message to DoLogin.
                            PluginInfo.Log("NO_ACCOUNTS");
                            isPlyaBtnOn = true;
                            if (isPlyaBtnOn) {
                                PluginInfo.Log("isPlyaBtnOn is on");
                                DispatcherToClient.DoLogin(result.getMessage());
                            } else {
                                PluginInfo.Log("isPlyaBtnOn is off");
                                DispatcherToClient.DoLogin("GuestLoginBtnOff");
                            }
                        }
                        else{
                            PluginInfo.Log("==========================// FailLogin //==========================");
                            PluginInfo.Log("PersistedSignInResponseHandler() SigninResponseHandler = "+userKey);
                            PluginInfo.Log("PersistedSignInResponseHandler() getResponse = "+result.getResponse());
                            PluginInfo.Log("PersistedSignInResponseHandler() getMessage = "+result.getMessage());
                            PluginInfo.Log("PersistedSignInResponseHandler() Result.OK = 0");
                            PluginInfo.Log("==========================// FailLogin //==========================");
                            // Any other response code falls back to the flag's current value,
                            // which came from an earlier response or is still false if none set
                            // it.
                            if (isPlyaBtnOn) {
                                PluginInfo.Log("isPlyaBtnOn is on");
                                DispatcherToClient.DoLogin(result.getMessage());
                            } else {
                                PluginInfo.Log("isPlyaBtnOn is off");
                                DispatcherToClient.DoLogin("GuestLoginBtnOff");
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * Reports whether Wi-Fi or, failing that, mobile data is connected or connecting; Wi-Fi is
     * checked first and mobile only when Wi-Fi is neither.
     */
    public boolean isOnline() {
        boolean isOnline = false;
        try {
            ConnectivityManager conMan = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            //wifi check
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            // CONNECTING counts as online too, so a link that is still being set up returns true.
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                isOnline = true;
            else {
                //mobile check
                NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
                    isOnline = true;
            }
            return isOnline;
        } catch (NullPointerException e) {
            return isOnline;
        }
    }


    /**
     * Explicit sign-in through the "facebook" channel; the outcome goes to SigninResponseHandler.
     */
    public void Login() {
        PluginInfo.Log("UnityPlugins.java LogIn()");
        isGuestLogin = false;
        // The flag is cleared before the call so the handler treats the result as a channel login
        // and does not build guest info.
        MobilePlatform.signIn("facebook", mActivity, signinListener);
    }

    /**
     * Guest sign-in uses the overload without a channel name; the flag set first makes the shared
     * handler create GuestUserInfoObject on success.
     */
    public void GuestLogin() {
        PluginInfo.Log("UnityPlugins.java GuestLogin()");
        isGuestLogin = true;
        MobilePlatform.signIn(mActivity, signinListener);
    }

    /**
     * Fills fixed placeholder values (nickname "GuestPlayer", phone "0000", empty image and
     * message keys) into the object that a successful guest sign-in created with user_id, adds the
     * platform pin id, and sends the whole object as JSON text.
     */
    public void getGuestUserInfo() {
        PluginInfo.Log("UnityPlugins.java getGuestUserInfo()");
        try {
            GuestUserInfoObject.put("nickname", "GuestPlayer");
            GuestUserInfoObject.put("phonenumber", "0000");
            GuestUserInfoObject.put("profile_image_url", "");
            GuestUserInfoObject.put("messageUserKey", "");
            GuestUserInfoObject.put("pinid", MobilePlatform.getPinId());
            DispatcherToClient.CompleteRecvLocalUser(GuestUserInfoObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Repeats a sign-in in the mode last chosen; since isGuestLogin starts false, calling it
     * before any login does a channel Login.
     */
    public void _login() {
        if(isGuestLogin)
            GuestLogin();
        else
            Login();
    }


    /**
     * The sign-out result goes to SignOutResponseHandler, which clears isSignIn only when the
     * response is 0.
     */
    public void Logout() {
        PluginInfo.Log("UnityPlugins.java Logout()");
        RelativeLayout Layout = GetCurrentLayout();
        Layout.post(new Runnable() {
            @Override
            public void run(){
                MobilePlatform.signOut(mActivity, signoutListener);
            }
        });
    }

    /**
     * Guests get the placeholder object straight away on the calling thread; channel users are
     * fetched from the platform, and the answer arrives later in UserListResponseHandler.
     */
    public void GetLocalUser() {
        PluginInfo.Log("UnityPlugins.java GetLocalUser()");
        if(isGuestLogin)
            getGuestUserInfo();
        else {
            RelativeLayout Layout = GetCurrentLayout();
            Layout.post(new Runnable() {
                @Override
                public void run(){
                    MobilePlatform.getChannelUser(mActivity, userlistListener);
                }
            });
        }
    }

    /**
     * Asks the platform for the buddy list; BuddyListResponseHandler turns its played list into
     * JSON.
     */
    public void GetAppFriendList() {
        PluginInfo.Log("UnityPlugins.java GetAppFriendList()");
        RelativeLayout Layout = GetCurrentLayout();
        Layout.post(new Runnable() {
            @Override
            public void run(){
                MobilePlatform.getChannelBuddyList(mActivity, buddyListener);
            }
        });
    }

    /**
     * Logs the arguments and hands them to _SendMessage, which posts the platform call.
     */
    public void SendMessage(String userid, String Msg) {
        PluginInfo.Log("UnityPlugins.java SendMessage()");
        PluginInfo.Log("userid =" + userid + "Msg = " + Msg);
        _SendMessage(userid, Msg);
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them.
     */
    protected void _SendMessage(final String userid, final String Msg) {
        RelativeLayout Layout = GetCurrentLayout();
        Layout.post(new Runnable() {
            @Override
            public void run(){
                // The request bundle carries the recipient as "to", a "filters" value of
                // "app_non_users", and the message text.
                Bundle params = new Bundle();
                params.putString("to", userid);
                params.putString("filters", "app_non_users");
                params.putString("message", Msg);

                // The execute result arrives as a JSON object; when it is null no success or
                // failure is dispatched at all.
                MobilePlatform.execute(mActivity, MobilePlatform.FunctionCode.SEND_MESSAGE, params, null, new ExecuteListener() {
                    @Override
                    public void onCompleted(JSONObject result) {
                        if (result != null) {
                            // A missing "response" key reads as -1, which is neither success nor
                            // user cancel, so it ends in "send msg fail".
                            int response = result.optInt("response", -1);

                            if (response == 0) {

                                JSONObject FBFriendJson = new JSONObject();
                                int i = 0;
                                JSONArray facebookIDList = new JSONArray();

                                // collect the recipients reported as "to[0]", "to[1]", ...
                                while (true) {
                                    // Reads keys "to[0]", "to[1]" and so on until the first
                                    // missing one; with two recipients i ends at 2, giving FBID
                                    // with two ids and FBIDCNT 2, and a gap such as a missing
                                    // "to[1]" stops the count at 1.
                                    String facebookID = result.optString("to[" + i + "]", null);
                                    if (facebookID == null)
                                        break;
                                    i += 1;
                                    facebookIDList.put(facebookID);
                                }
                                try {
                                    // If a put fails the exception is only printed, and the object
                                    // sent may lack FBID or FBIDCNT.
                                    FBFriendJson.put("FBID", facebookIDList);
                                    FBFriendJson.put("FBIDCNT", i);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                DispatcherToClient.SuccessSendMessage(FBFriendJson.toString());

                            } else if (Result.USER_CANCELED == response) {
                                DispatcherToClient.FailSendMessage("UserCancel");
                            } else {

                                DispatcherToClient.FailSendMessage("send msg fail");
                            }
                        }
                    }
                });
            }

        });


    }


    /**
     * Returns the numeric resource identifier of the string named "client_id" as decimal text;
     * getIdentifier gives 0 when no such resource exists, so the result is then "0".
     */
    public String GetClientID() {
        int resourceId = mActivity.getResources().getIdentifier("client_id", "string", mActivity.getPackageName());
        return String.valueOf(resourceId);
    }

    /**
     * Returns whatever token the platform currently holds; it makes no network call of its own
     * here.
     */
    public String GetAccessToken() {

        PluginInfo.Log("MobilePlatform.getUserToken() called");
        return MobilePlatform.getUserToken();
    }


    /**
     * Runs after each successful sign-in; the listener only logs a failure and dispatches nothing
     * to the client.
     */
    public void _access() {
        PluginInfo.Log("UnityPlugins.java _access()");
        RelativeLayout Layout = GetCurrentLayout();
        Layout.post(new Runnable() {
            @Override
            public void run(){
                MobilePlatform.access(mActivity, new AccessListener() {
                    @Override
                    public void onAccess(Result result, String nickname) {
                        if (result.isSuccess()) {
                            PluginInfo.Log("UnityPlugins.java _access() isSuccess");
                            // A successful access with no nickname starts nickname setup; when a
                            // nickname already exists nothing more happens.
                            if (nickname == null) {
                                _setNickname();
                            }
                        } else {
                            PluginInfo.Log("UnityPlugins.java _access() fail");
                        }
                    }
                });
            }
        });

    }

    /**
     * The outcome is only logged, so the client receives no notice of success or failure.
     */
    public void _setNickname() {
        PluginInfo.Log("UnityPlugins.java _setNickname()");
        RelativeLayout Layout = GetCurrentLayout();
        Layout.post(new Runnable() {
            @Override
            public void run(){
                MobilePlatform.setNickname(mActivity, new SetNicknameListener() {
                    @Override
                    public void onCreate(Result result) {
                        if (result.isSuccess())
                            PluginInfo.Log("_setNickname isSuccess");
                        else
                            PluginInfo.Log("_setNickname fail");
                    }
                });
            }
        });

    }

    /**
     * Builds the public profile-picture address for the given id with type small for thumbnails
     * and large otherwise; FBID is inserted unchanged, so a null id becomes the text "null" in the
     * path.
     */
    public static String setImageUrl(boolean isThumNailImage, String FBID) {
        String ResultUrl = null;
        if (isThumNailImage) {
            ResultUrl = String.format("http://graph.facebook.com/%s/picture?type=small", FBID);
        } else {
            ResultUrl = String.format("http://graph.facebook.com/%s/picture?type=large", FBID);
        }
        PluginInfo.Log("UnityPlugins.java setImageUrl() =" + ResultUrl);
        return ResultUrl;
    }

    /**
     * Handles both Login and GuestLogin results and reports each one through exactly one
     * SucceedLogin or FailLogin call.
     */
    class SigninResponseHandler implements SignInListener {
        @Override
        public void onSignIn(Result result, String userKey) {
            PluginInfo.Log("==========================// SigninResponseHandler //==========================");
            PluginInfo.Log("SigninResponseHandler() SigninResponseHandler = "+userKey);
            PluginInfo.Log("SigninResponseHandler() getResponse = "+result.getResponse());
            PluginInfo.Log("SigninResponseHandler() getMessage = "+result.getMessage());
            PluginInfo.Log("SigninResponseHandler() Result.OK = 0");
            PluginInfo.Log("isPlyaBtnOn ="+isPlyaBtnOn);
            PluginInfo.Log("==========================// SigninResponseHandler //==========================");
            // On response 0, access and the sign-in flag come first, guest info is created next
            // for guests, and the client is notified last, so the client sees isSignIn already
            // true.
            if(result.getResponse() == 0){
                _access();
                isSignIn = true;
                PluginInfo.Log("Login Success isSignIn "+isSignIn);
                // A new guest object is built on each guest sign-in, holding only user_id until
                // getGuestUserInfo adds the other fields; the same key also becomes
                // PluginInfo.ClientId.
                if (isGuestLogin) {
                    GuestUserInfoObject = new JSONObject();
                    try {
                        GuestUserInfoObject.put("user_id", userKey);
                        PluginInfo.ClientId = userKey;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                DispatcherToClient.SucceedLogin(result.getMessage());
                GetAccessToken();
            }
            else if(Result.INVALID_TOKEN == result.getResponse()){
                PluginInfo.Log("INVALID_TOKEN");
                if (isPlyaBtnOn) {
                    PluginInfo.Log("isPlyaBtnOn is on");
                    DispatcherToClient.FailLogin(result.getMessage());
                } else {
                    PluginInfo.Log("isPlyaBtnOn is off");
                    DispatcherToClient.FailLogin("GuestLoginBtnOff");
                }
            }
            else if(Result.USER_CANCELED == result.getResponse()){
                PluginInfo.Log("USER_CANCELED");
                if (isPlyaBtnOn) {
                    PluginInfo.Log("isPlyaBtnOn is on");
                    DispatcherToClient.FailLogin(result.getMessage());
                } else {
                    PluginInfo.Log("isPlyaBtnOn is off");
                    DispatcherToClient.FailLogin("GuestLoginBtnOff");
                }
            }
            else if(Result.ACCOUNT_SIGNIN == result.getResponse()){
                // As in persisted sign-in, an account sign-in clears the flag, so later failures
                // report "GuestLoginBtnOff" until a persisted sign-in sets it again.
                PluginInfo.Log("ACCOUNT_SIGNIN");
                isPlyaBtnOn = false;
                DispatcherToClient.FailLogin("GuestLoginBtnOff");
            }
            else if(Result.DEVICE_SIGNIN == result.getResponse()){
                PluginInfo.Log("DEVICE_SIGNIN");
                DispatcherToClient.FailLogin(result.getMessage());
            }
            else if(Result.NO_ACCOUNTS == result.getResponse()){
                PluginInfo.Log("NO_ACCOUNTS");
                DispatcherToClient.FailLogin(result.getMessage());
            }
            else if(Result.TIMEOUT == result.getResponse()){
                PluginInfo.Log("NETWORK_ERROR_TIMEOUT");
                // A timeout maps to one of four messages from the flag and from whether the
                // service reports the app as installed: on and installed passes the platform
                // message, on and not installed sends "DoLoginNetWorkError", off and installed
                // sends "GuestLoginBtnOff", off and not installed sends
                // "GuestLoginBtnOffNetWorkError".
                if (isPlyaBtnOn) {
                    if (CustomUnityPlayerActivity.zalvovanService.isFaceBookInstall()) {
                        PluginInfo.Log("isPlyaBtnOn is on && FB Install");
                        DispatcherToClient.FailLogin(result.getMessage());
                    } else {
                        PluginInfo.Log("isPlyaBtnOn is on && NOT FB Install");
                        DispatcherToClient.FailLogin("DoLoginNetWorkError");
                    }
                } else {
                    PluginInfo.Log("isPlyaBtnOn is off");
                    if(CustomUnityPlayerActivity.zalvovanService.isFaceBookInstall()) {
                        PluginInfo.Log("FB Login is on && FB Install");
                        DispatcherToClient.FailLogin("GuestLoginBtnOff");
                    }else{
                        PluginInfo.Log("FB Login is on && NOT FB Install");
                        DispatcherToClient.FailLogin("GuestLoginBtnOffNetWorkError");
                    }
                }
            }
            else{
                PluginInfo.Log("==========================// FailLogin //==========================");
                PluginInfo.Log("SigninResponseHandler() SigninResponseHandler = "+userKey);
                PluginInfo.Log("SigninResponseHandler() getResponse = "+result.getResponse());
                PluginInfo.Log("SigninResponseHandler() getMessage = "+result.getMessage());
                PluginInfo.Log("SigninResponseHandler() Result.OK = 0");
                PluginInfo.Log("==========================// FailLogin //==========================");
                // Response codes not named above are reported like INVALID_TOKEN and
                // USER_CANCELED, with the flag choosing the message.
                if (isPlyaBtnOn) {
                    PluginInfo.Log("isPlyaBtnOn is on");
                    DispatcherToClient.FailLogin(result.getMessage());
                } else {
                    PluginInfo.Log("isPlyaBtnOn is off");
                    DispatcherToClient.FailLogin("GuestLoginBtnOff");
                }
            }
        }
    }

    static class SignOutResponseHandler implements SignOutListener {
        @Override
        public void onSignOut(Result result) {
            // The client gets the platform message either way; only the success path changes the
            // sign-in flag.
            if(result.getResponse() == 0){
                isSignIn = false;
                DispatcherToClient.SucceedLogOut(result.getMessage());
            }
            else{
                DispatcherToClient.FailLogOut(result.getMessage());
            }
        }
    }
    /**
     * Turns the platform's channel user into the JSON object the client expects, and also records
     * the user key in PluginInfo.ClientId.
     */
    static class UserListResponseHandler implements ChannelUserListener {
        @Override
        public void onReceiveChannelUser(Result result, ChannelUser channelUser) {
            if (result.getResponse() == 0) {
                try {
                    // The shared static object is replaced rather than updated, so no fields from
                    // an earlier user can remain.
                    UserInfoObject = null;
                    UserInfoObject= new JSONObject();
                    PluginInfo.ClientId = channelUser.getUserKey();

                    UserInfoObject.put("user_id", channelUser.getUserKey());
                    UserInfoObject.put("nickname", channelUser.getProfile().getNickname());
                    UserInfoObject.put("phonenumber", channelUser.getProfile().getPhoneNumber());
                    // The image address is built from the channel user key as a small thumbnail,
                    // not taken from the profile, and the same key is stored as messageUserKey.
                    UserInfoObject.put("profile_image_url", setImageUrl(true, channelUser.getChannelUserKey().toString()));
                    UserInfoObject.put("messageUserKey", channelUser.getChannelUserKey());
                    UserInfoObject.put("pinid", MobilePlatform.getPinId());
                    DispatcherToClient.CompleteRecvLocalUser(UserInfoObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    DispatcherToClient.FailRecvLocalUser(result.getMessage());
                }
            } else {
                DispatcherToClient.FailRecvLocalUser(result.getMessage());
            }
        }

        @Override
        public void onReceiveChannelUser(Result result, JSONObject channelUser) {

        }
    }


    /**
     * Builds the object {"played_friends":[...]} from the played list only; no other list in the
     * result is read.
     */
    static class BuddyListResponseHandler implements ChannelBuddyListListener {
        @Override
        public void onReceiveChannelBuddyList(Result result, ChannelBuddyList channelBuddyList) {

            JSONArray playedlist = new JSONArray();

            // Only a successful result is read; a failure sends the platform message to
            // FailAppFriendList without building anything.
            if (result.isSuccess()) {

                PluginInfo.Log("onReceiveChannelBuddyList success 1111");
                PluginInfo.Log("channelBuddyList =" + channelBuddyList.getPlayedList().toString());
                PluginInfo.Log("channelBuddyList size =" + channelBuddyList.getPlayedList().size());

                // Each played buddy becomes one entry with user_id, nickname, a small thumbnail
                // address, PhoneNumber and messageUserKey; an empty played list yields an empty
                // array.
                for (ChannelBuddy playedfriend : channelBuddyList.getPlayedList()) {

                    PluginInfo.Log("channelBuddyList =" + playedfriend.toString());

                    JSONObject playedobject = new JSONObject();

                    try {
                        playedobject.put("user_id", playedfriend.getUserKey());
                        playedobject.put("nickname", playedfriend.getProfile().getNickname());
                        playedobject.put("profile_image_url", setImageUrl(true, playedfriend.getChannelUserKey().toString()));
                        playedobject.put("PhoneNumber", playedfriend.getProfile().getPhoneNumber());
                        playedobject.put("messageUserKey", playedfriend.getChannelUserKey());

                        PluginInfo.Log("playedfriend user_id = " + playedfriend.getUserKey());
                        PluginInfo.Log("playedfriend nickname = " + playedfriend.getProfile().getNickname());
                        PluginInfo.Log("playedfriend profile_image_url = " + playedfriend.getProfile().getProfileImageUrl());
                        PluginInfo.Log("playedfriend messageUserKey = " + playedfriend.getUserKey());
                        PluginInfo.Log("PhoneNumber = " + playedfriend.getProfile().getPhoneNumber());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The entry is added even when a put threw, so it may hold only the fields set
                    // before the exception.
                    playedlist.put(playedobject);
                }

                // A fresh shared object is built on each success, so the client always receives
                // exactly the current played list.
                AppFriendList = new JSONObject();

                try {

                    AppFriendList.put("played_friends", playedlist);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DispatcherToClient.SuccessAppFriendList(AppFriendList.toString());
            } else {
                PluginInfo.Log("onReceiveChannelBuddyList result.getMessage()"+result.getMessage());
                PluginInfo.Log("onReceiveChannelBuddyList result.getResponse()"+result.getResponse());
                DispatcherToClient.FailAppFriendList(result.getMessage());
            }
        }

        @Override
        public void onReceiveChannelBuddyList(Result result, JSONObject channelBuddyList) {

        }
    }
  /**
   * A failure message is parsed as JSON for its "status" field. If it is not JSON or has no
   * status, the result's response code is sent instead.
   */
  static class SendMessageResponseHandler implements SendMessageListener {
      @Override
      public void onSend(Result result) {
          // A success sends the text form of the Result object itself rather than a message field.
          if (result.isSuccess()) {
              DispatcherToClient.SuccessSendMessage(result.toString());
          } else {
              try {
                  DispatcherToClient.FailSendMessage(Integer.toString(new JSONObject(result.getMessage()).getInt("status")));
              } catch (JSONException e) {
                  e.printStackTrace();
                  DispatcherToClient.FailSendMessage(Integer.toString(result.getResponse()));
              }
          }
      }
  }
}
