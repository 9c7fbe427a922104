/*
 * Handles the install-referrer broadcast and pulls click_id and a partner request id out of the
 * URL-decoded referrer query. Whichever values it finds are stored in a private SharedPreferences
 * file named by GROW_MOBILE_INSTALL_RECEIVER. onReceive filters and parses the input, then hands
 * off to saveReferrer, which writes the values. Any exception along the way is caught and logged
 * through GrowMobileSDK.GrowMobileLog.e.
 */
package com.zalvovan.chachachaf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.net.URLDecoder;

public class GrowMobileInstallReceiver extends BroadcastReceiver {
    public static final String GROW_MOBILE_INSTALL_RECEIVER = "grow_mobile_install_receiver";
    

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                Bundle extras = intent.getExtras();
                String referrerString = extras.getString("referrer");
                // Checks the still-encoded string, which works because underscores are not
                // escaped. The early return skips decoding when neither key can be present.
                if(referrerString==null || referrerString.equals("") || 
                       (!referrerString.contains("click_id") && !referrerString.contains("_req_id") )){
                    return;
                }
                referrerString = URLDecoder.decode(referrerString,"UTF-8");
                // For example, "click_id=abc&ad_req_id=9" gives click_id "abc" and partner_req_id
                // "ad_req_id:9". A pair with no value or a second '=' does not split into exactly
                // two parts and is skipped, and a later key overwrites an earlier one.
                String[] splits = referrerString.split("&");
                String click_id = null;
                String partner_req_id = null;
                for(String split:splits){
                    String[] split2 = split.split("=");
                    if(split2.length == 2){
                        if(split2[0].equals("click_id")){
                            click_id = split2[1];
                        }
                        else if(split2[0].endsWith("_req_id")){
                            partner_req_id = String.format("%s:%s",split2[0],split2[1]);                            
                        }
                    }
                }                
                if(click_id == null && partner_req_id == null){
                    return;
                }
                
                saveReferrer(context,click_id,partner_req_id);                
            }
        } catch (Exception e) {
        	GrowMobileSDK.GrowMobileLog.e("Error in install receiver: " + e.toString());
        }
    }
    
    /**
     * Only the non-null values are written, so a value saved by an earlier broadcast is kept when
     * the new referrer lacks that key.
     */
    private void saveReferrer(Context context,String click_id,String partner_req_id){
        SharedPreferences p =  context.
                             getSharedPreferences(GROW_MOBILE_INSTALL_RECEIVER, 
                                                  Context.MODE_PRIVATE);
        SharedPreferences.Editor pE = p.edit();

        if(click_id!=null){
            pE.putString("click_id", click_id);
        }
        if(partner_req_id!=null){
            pE.putString("partner_req_id", partner_req_id);
        }

        // commit writes to disk synchronously, before onReceive returns.
        pE.commit();
     
    }
}
