/*
 * Keeps a whitelist of platform API method names for each login channel and answers whether a
 * named API may be called. initialze picks one of four fixed name arrays by channel string and
 * copies it into a HashSet. isAvailable then does exact, case-sensitive lookups in that set. Until
 * initialze has run, every lookup returns false.
 */
package net.zalvovan.m.platform.manager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ChannelAvailableAPI{

    /**
     * Holds the same 35 names in the same order as netmarblesAPI, plus "mobileSelfAuth", which
     * appears in no other list.
     */
    private final String[] netmarblesPcAPI = {

            "persistedSignIn",
            "signIn",
            "signInChannel",
            "signOut",
            "signUp",
            "modifyId",
            "modifyPassword",
            "modifyPhoneNumber",
            "showPolicy",
            "showStipulation",
            "createBanner",
            "createPopup",
            "showCoupon",
            "showAchievement",
            "showConsult",
            "showReview",
            "detectHackTool",
            "sendGameLog",
            "sendPush",
            "getPushNotification",
            "enablePushNotification",
            "access",
            "setNickname",
            "getUserLinkedState",
            "setUser",
            "getUser",
            "getUserList",
            "getInviteList",
            "addBuddyFromContact",
            "getBuddyList",
            "sendTalk",
            "getUserToken",
            "unregister",
            "sendMessage",
            "login",
            "mobileSelfAuth"

    };

    /**
     * Also serves as the fallback list for any channel string that is not recognised.
     */
    private final String[] netmarblesAPI = {

            "persistedSignIn",
            "signIn",
            "signInChannel",
            "signOut",
            "signUp",
            "modifyId",
            "modifyPassword",
            "modifyPhoneNumber",
            "showPolicy",
            "showStipulation",
            "createBanner",
            "createPopup",
            "showCoupon",
            "showAchievement",
            "showConsult",
            "showReview",
            "detectHackTool",
            "sendGameLog",
            "sendPush",
            "getPushNotification",
            "enablePushNotification",
            "access",
            "setNickname",
            "getUserLinkedState",
            "setUser",
            "getUser",
            "getUserList",
            "getInviteList",
            "addBuddyFromContact",
            "getBuddyList",
            "sendTalk",
            "getUserToken",
            "unregister",
            "sendMessage",
            "login"
    };

    /**
     * Holds every name in netmarblesAPI plus six channel-specific calls: execute, getChannelUser,
     * getChannelUserList, getChannelBuddyList, addBuddyFromChannel and disconnectFromChannel.
     */
    private final String[] facebookAPI = {

            "persistedSignIn",
            "signIn",
            "signInChannel",
            "signOut",
            "signUp",
            "modifyId",
            "modifyPassword",
            "modifyPhoneNumber",
            "showPolicy",
            "showStipulation",
            "createBanner",
            "createPopup",
            "showCoupon",
            "showAchievement",
            "showConsult",
            "showReview",
            "detectHackTool",
            "sendGameLog",
            "sendPush",
            "getPushNotification",
            "enablePushNotification",
            "access",
            "setNickname",
            "getUserLinkedState",
            "setUser",
            "getUser",
            "getUserList",
            "getInviteList",
            "addBuddyFromContact",
            "getBuddyList",
            "sendTalk",
            "execute",
            "getChannelUser",
            "getChannelUserList",
            "getChannelBuddyList",
            "addBuddyFromChannel",
            "getUserToken",
            "unregister",
            "sendMessage",
            "login",
            "disconnectFromChannel"
    };

    /**
     * Holds the shortest list, 24 names. It lacks signIn, signUp, the modify calls, showPolicy,
     * showStipulation, access, setNickname, getUserLinkedState, setUser, getUserList,
     * getInviteList, addBuddyFromContact and sendTalk. It is the only list with postStory.
     */
    private final String[] kakaoAPI = {

            "persistedSignIn",
            "signInChannel",
            "signOut",
            "createBanner",
            "createPopup",
            "showCoupon",
            "showAchievement",
            "showConsult",
            "showReview",
            "detectHackTool",
            "sendGameLog",
            "sendPush",
            "getPushNotification",
            "enablePushNotification",
            "getChannelUser",
            "getChannelBuddyList",
            "execute",
            "getUserToken",
            "getUser",
            "getBuddyList",
            "unregister",
            "sendMessage",
            "postStory",
            "login"
    };

    /**
     * Stays null until initialze runs, and isAvailable treats null as "nothing available".
     */
    private Set<String> availableAPI = null ;



    /**
     * Each call replaces the whole set, so the last channel passed wins. The match is exact and
     * case-sensitive, so "Kakao" falls through to the netmarbles list. A null channel throws
     * NullPointerException from channel.equals.
     */
    public void initialze(String channel){
        if( channel.equals("netmarbles") )
        {
            // The HashSet copies the array's names, so later lookups work on that copy rather than
            // on the array.
            availableAPI =  new HashSet<String>(Arrays.asList(netmarblesAPI));
        }
        else if( channel.equals("netmarblepc") )
        {
            availableAPI =  new HashSet<String>(Arrays.asList(netmarblesPcAPI));
        }
        else if( channel.equals("facebook") )
        {
            availableAPI =  new HashSet<String>(Arrays.asList(facebookAPI));
        }

        else if( channel.equals("kakao") )
        {
            availableAPI =  new HashSet<String>(Arrays.asList(kakaoAPI));
        }

        else
        {
            // Any unknown channel gets the netmarbles list, not an empty set.
            availableAPI =  new HashSet<String>(Arrays.asList(netmarblesAPI));
        }
    }


    /**
     * For example, after initialze("kakao"), isAvailable("postStory") is true and
     * isAvailable("signIn") is false. A null apiName gives false, because a HashSet without a null
     * element does not contain null.
     */
    public boolean isAvailable( String apiName){

        return ( availableAPI == null ) ?  false :  availableAPI.contains(apiName);
    }
}
