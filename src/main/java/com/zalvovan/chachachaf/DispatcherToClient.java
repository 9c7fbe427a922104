/*
 * Forwards results from the native Android plugin to Unity scripts. Each static method calls
 * UnityPlayer.UnitySendMessage with one of four receiver object names and a fixed callback method
 * name, and passes its string argument through as the payload. Most methods first write a trace
 * line through PluginInfo.Log. Callbacks fall into four groups: social (login, logout, user info,
 * friend lists, messages, invites, stories), billing (IAP setup, purchases, transactions), OS
 * lifecycle and quitting, and service events (security, review, system info, SDK setup,
 * game-center connection, detect callback). Apart from two friend strings that SuccessInitialize
 * clears, the class keeps no state between calls.
 */
package com.zalvovan.chachachaf;

import com.unity3d.player.UnityPlayer;

public class DispatcherToClient
{
	/**
	 * Each receiver name must exactly match the name of a GameObject in the running Unity scene,
	 * because UnitySendMessage looks the target up by name when the message is sent.
	 */
	static String SocialPlatform = "SocialPlatform_PluginReciver";
	static String BillingPlatform = "BillingPlatform_PluginReciver";
	static String OSPlatform = "OSPlatform_PluginReciver";
	static String ZalvovanPlatform = "ZalvovanService_PluginReciver";
	
	static String Str_AppFriend = null;
	static String Str_NoneAppFriend = null;
	  
	/**
	 * Clears both friend strings back to null and sends nothing to Unity, unlike the other
	 * callbacks here.
	 */
	public static void SuccessInitialize()
	{
		Str_AppFriend = null;
		Str_NoneAppFriend = null;
	}

	
	public static void AlreadyLogin(String resultMg)
	{
		PluginInfo.Log("DispatcherToClient.java AlreadyLogin()");

		// The Unity method name is the literal "AreadyLogin", not this method's name, so the
		// receiving script must define a method spelled exactly that way.
		UnityPlayer.UnitySendMessage(SocialPlatform, "AreadyLogin", resultMg);
	}


	
	public static void DoLogin(String resultMg)
	{
		PluginInfo.Log("DispatcherToClient.java DoLogin()");

		UnityPlayer.UnitySendMessage(SocialPlatform, "DoLogin", resultMg);
	}

	public static void FailInitialize(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java UnitySendMessage()");

        // The Unity-side name is "FailedInitialize", while the Java method is FailInitialize; only
        // the string passed here has to match the receiver.
        UnityPlayer.UnitySendMessage(SocialPlatform, "FailedInitialize", errMsg);
    }

    public static void SucceedLogin(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SucceedLogin()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "SucceedLogin", resultMg);
    }

    public static void FailLogin(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailLogin()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailedLogin", errMsg);
    }

    public static void SucceedLogOut(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SucceedLogOut()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "SucceedLogout", resultMg);
    }

    public static void FailLogOut(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailLogOut()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailedLogout", errMsg);
    }

    /**
     * The result string is both logged in full and forwarded unchanged as the "SucceedGetUserInfo"
     * payload.
     */
    public static void CompleteRecvLocalUser(String result)
    {
        PluginInfo.Log("DispatcherToClient.java CompleteRecvLocalUser() = "+result);

        UnityPlayer.UnitySendMessage(SocialPlatform, "SucceedGetUserInfo", result);
    }

    public static void FailRecvLocalUser(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailRecvLocalUser()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailedGetUserInfo", errMsg);
    }
    
    public static void SuccessAppFriendList(String result)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessAppFriendList() = "+result);

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessAppFriendList", result);
    }
    
    public static void FailAppFriendList(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailAppFriendList() = "+errMsg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailAppFriendList", errMsg);
    }
    
    public static void SuccessNoneAppFriendList(String result)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessNoneAppFriendList() = "+result);

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessNoneAppFriendList", result);
    }
    
    public static void FailNoneAppFriendList(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailNoneAppFriendList() = "+errMsg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailNoneAppFriendList", errMsg);
    }

    public static void SuccessSendMessage(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessSendMessage()= "+resultMg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessSendMessage", resultMg);
    }

    public static void FailSendMessage(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailSendMessage() ="+errMsg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailSendMessage", errMsg);
    }

    

    public static void SuccessUnregister(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessUnregister()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessUnregister", resultMg);
    }

    public static void FailUnregister(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailUnregister()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailUnregister", errMsg);
    }

    /**
     * Although the parameter is named errMsg, it is forwarded as the success payload of
     * "SuccessInviteFriend".
     */
    public static void SuccessInviteFriend(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessInviteFriend()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessInviteFriend", errMsg);
    }

    public static void FailInviteFriend(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailInviteFriend() errmsg ="+errMsg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailInviteFriend", errMsg);
    }

	    public static void SuccessPostStory(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessPostStory()");

        UnityPlayer.UnitySendMessage(SocialPlatform, "SuccessPostStory", errMsg);
    }

    public static void FailPostStory(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailPostStory() errmsg ="+errMsg);

        UnityPlayer.UnitySendMessage(SocialPlatform, "FailPostStory", errMsg);
    }

    //IAP

    public static void SuccessInitializedIAP(String resultMg)
    {
        // Sends to the billing receiver's "SuccessInitialize", which is a different object from
        // the social receiver, so the two initialize callbacks do not collide even though their
        // names are alike.
        PluginInfo.Log("DispatcherToClient.java SuccessInitializedIAP()");

        UnityPlayer.UnitySendMessage(BillingPlatform, "SuccessInitialize", resultMg);

    }

    public static void FailInitializedIAP(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailInitializedIAP() ="+errMsg);

        UnityPlayer.UnitySendMessage(BillingPlatform, "FailInitialize", errMsg);
    }


    /**
     * isPresent picks the Unity callback: true sends "SuccessPurchaseSendPresent" and false sends
     * "SuccessPurchase", with the same resultMg payload in both cases.
     */
    public static void SucceedPurchase(String resultMg,boolean isPresent)
    {
        PluginInfo.Log("DispatcherToClient.java SucceedPurchase() ="+resultMg);
        if(isPresent)
        	UnityPlayer.UnitySendMessage(BillingPlatform, "SuccessPurchaseSendPresent", resultMg);
        else
        	UnityPlayer.UnitySendMessage(BillingPlatform, "SuccessPurchase", resultMg);

    }

    /**
     * Uses the same isPresent split as SucceedPurchase, so a failed gift purchase goes to
     * "FailPurchaseSendPresent" and any other failure goes to "FailPurchase".
     */
    public static void FailPurchase(String errMsg,boolean isPresent)
    {
        PluginInfo.Log("DispatcherToClient.java FailPurchase !!! ="+errMsg);
        if(isPresent)
        	UnityPlayer.UnitySendMessage(BillingPlatform, "FailPurchaseSendPresent", errMsg);
        else
        	UnityPlayer.UnitySendMessage(BillingPlatform, "FailPurchase", errMsg);
    }



    public static void SucceedTransaction(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SucceedTransaction() ="+resultMg);
        UnityPlayer.UnitySendMessage(BillingPlatform, "SucceedTransaction", resultMg);
   
    }

    public static void FailTransaction(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java FailTransaction() ="+resultMg);
        UnityPlayer.UnitySendMessage(BillingPlatform, "FailTransaction", resultMg);
    }


    // OS
    public static void Resume()
    {
    	// Lifecycle events carry no data, so an empty string is sent as the payload.
    	PluginInfo.Log("Plugins Request OnResum");
    	UnityPlayer.UnitySendMessage(OSPlatform, "OnResum", "");
    }

    public static void BackGround()
    {
        PluginInfo.Log("Plugins Request OnBackGround");
        UnityPlayer.UnitySendMessage(OSPlatform, "OnBackground", "");
    }

    




    public static void RestartGame(String message)
    {
        UnityPlayer.UnitySendMessage(OSPlatform, "OnRequestRestart", message);
    }

    public static void GetAppVersion(String result)
    {
        UnityPlayer.UnitySendMessage(OSPlatform, "", "");
    }



   /**
    * Forwards text to Unity's "UnityLog" handler without also writing it through PluginInfo.Log.
    */
   public static void Log(String Message) {
   			UnityPlayer.UnitySendMessage(OSPlatform, "UnityLog", Message);
   	}
                       
    public static void QuitGame(String Message) {
        PluginInfo.Log("QuitGame lss =" +Message);
        UnityPlayer.UnitySendMessage(OSPlatform, "OnQuitApplication", Message);						

    }

    /**
     * The incoming Message is only logged; QuitGame is then called with the fixed string "123", so
     * Unity's "OnQuitApplication" always receives "123" from this path.
     */
    public static void CloseExitPopup(String Message) {
        PluginInfo.Log("CloseExitPopup lss =" +Message);
        QuitGame("123");
    }  


	/**
	 * Sends to the service receiver with no local log line.
	 */
	public static void OnSecurityInit(String Message) {
		UnityPlayer.UnitySendMessage(ZalvovanPlatform, "OnSecurityInit", Message);		
	}
    
    
    
    
    
      
    public static void SuccessFaceBookInviteMessage(String resultMg)
    {
        PluginInfo.Log("DispatcherToClient.java SuccessFaceBookInviteMessage()= "+resultMg);

        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SuccessFaceBookInviteMessage", resultMg);
    }

    public static void FailFaceBookInviteMessage(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailFaceBookInviteMessage() ="+errMsg);

        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "FailFaceBookInviteMessage", errMsg);
    }

    //Review
    public static void SuccessReview(String resultMg)
    {
        // Review results go to the service receiver rather than the social one, even though the
        // payload passes through in the same way.
        PluginInfo.Log("DispatcherToClient.java SuccessReview()= "+resultMg);

        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SuccessReview", resultMg);
    }

    public static void FailReview(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailReview() ="+errMsg);
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "FailReview", errMsg);
    }
    	

	// Get SystemInfo    
	public static void SucceedSystemInfo(String Message) {
	    // Neither system-info callback logs locally; the message string goes straight to Unity.
	    UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SucceedSystemInfo", Message);		
	}

	public static void FailedSystemInfo(String Message) {
		UnityPlayer.UnitySendMessage(ZalvovanPlatform, "FailedSystemInfo", Message);					
	}
	

    /**
     * The parameter is forwarded as the payload, but only the method name is written to the local
     * log.
     */
    public static void FailedInitZalvovanSDK(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java FailedInitZalvovanSDK()");
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "FailedInitZalvovanSDK", errMsg);
    }
    
    public static void SucceedInitZalvovanSDK(String errMsg)
    {
        PluginInfo.Log("DispatcherToClient.java SucceedInitZalvovanSDK()");
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SucceedInitZalvovanSDK", errMsg);
    }
    
	public static void SucceedGameCenteConnect(String Message) {
		PluginInfo.Log("SucceedGameCenteConnect lss =" +Message);
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SucceedGameCenteConnect", Message);		
	}

	public static void FailedGameCenteConnect(String Message) {
		PluginInfo.Log("FailedGameCenteConnect lss =" +Message);
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "FailedGameCenteConnect", Message);		
	}
	
    /**
     * Logs the message and forwards it unchanged to the service receiver's
     * "SendNmssDetectCallBack" method.
     */
    public static void SendNmssDetectCallBack(String Message) {
        PluginInfo.Log("SendNmssDetectCallBack lss =" +Message);
        UnityPlayer.UnitySendMessage(ZalvovanPlatform, "SendNmssDetectCallBack", Message);		
    }  

}
