/*
 * Runs the game's single activity: it shows the custom_main layout, creates the two plugin objects
 * that the game's scripts reach through static fields, and starts the platform. Each lifecycle
 * step is forwarded to MobilePlatform first and is then reported to the client.
 */
package com.zalvovan.chachachaf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.zalvovan.m.platform.api.MobilePlatform;
import net.zalvovan.m.platform.api.Result;
import net.zalvovan.m.platform.api.listener.InitializeListener;

/**
 * The game's activity: it holds the layout the plugins post to (custom_main), the plugins' shared objects, and
 * starts the platform; the game's scripts may call the plugins once isInit is set.
 */
public class CustomUnityPlayerActivity extends Activity {
	/**
	 * Stays false until the platform reports a successful initialize, and is never reset
	 * afterwards.
	 */
	public static boolean isInit = false;
	public static OSPlatformPlugins osPlatform;
	public static ZalvovanServicePlugins zalvovanService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is looked up by name at run time instead of through a compiled R constant.
		setContentView(getResources().getIdentifier("activity_custom_main", "layout", getPackageName()));
		osPlatform = new OSPlatformPlugins(this);
		zalvovanService = new ZalvovanServicePlugins(this);
		// The listener either sets isInit or sends the failure message to the client.
		MobilePlatform.initialize(this, new InitializeListener() {
			@Override
			public void onInitialized(Result result) {
				if (result.isSuccess()) {
					isInit = true;
				} else {
					DispatcherToClient.FailInitialize(result.getMessage());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobilePlatform.onResume(this);
		DispatcherToClient.Resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobilePlatform.onPause(this);
		DispatcherToClient.BackGround();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the result of a screen the platform opened back to the platform.
		MobilePlatform.onActivityResult(this, requestCode, resultCode, data);
	}
}
