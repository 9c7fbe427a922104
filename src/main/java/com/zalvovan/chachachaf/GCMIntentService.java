/*
 * Implements the Push callbacks by logging registration, unregistration and errors; onMessage does
 * nothing. Both constructors ignore the project id they are given, and the no-argument one simply
 * chains to the other with the PROJECT_ID constant that getProjectID returns.
 */
package com.zalvovan.chachachaf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

import net.zalvovan.m.platform.api.Push;

public class GCMIntentService implements Push{

	private static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	private static final String tag = "GCMIntentService";
	
	private static final int noticeId = 340; 
	
	/**
	 * The project_id argument is not stored or used.
	 */
	public GCMIntentService(String project_id){
	}
	
	public GCMIntentService(){
		this(PROJECT_ID);
	}
	
	@Override
	public void onError(Context context, String errorid) {
		Log.d(tag, "onError, errorid : " + errorid);
	}

	@Override
	public void onMessage(Context context, Intent msgIntent) {
	}

	@Override
	public void onRegistered(Context context, String regid) {
		PluginInfo.Log("onRegistered, regid : " + regid);
	}

	@Override
	public void onUnregistered(Context context, String regid) {
		PluginInfo.Log("onUnregistered, regid : " + regid);
	}

	public static String getProjectID(){
		return PROJECT_ID;
	}
	
	/**
	 * Scans installed applications for an entry whose package name matches this app's, ignoring
	 * case, and returns its label. If no entry matches, the hard-coded default name is returned
	 * instead.
	 */
	public String getAppName(Context context)
	{
		String appName = "GoGoGoRacer";
		final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> ai = pm.getInstalledApplications(0);

        for (int i = 0; i < ai.size(); i++) {
            if (ai.get(i).packageName.equalsIgnoreCase(context.getPackageName())) {
                appName = (String) ai.get(i).loadLabel(pm);
                break;
            }
        }

        return appName;
	}

}
