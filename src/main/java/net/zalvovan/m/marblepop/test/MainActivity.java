/*
 * Test screen that drives the MarblePop SDK and measures the app's memory and local file use.
 * Pressing resetInfo builds a settings map from the typed client id and calls MarblePop.create; a
 * successful result enables the notice and web view buttons, whose views report back through one
 * shared CallbackMarblePop as toasts or dialogs. Other buttons report or delete files under the
 * app's files directory, or grow and release a static dummy array to change heap use, while a
 * Timer refreshes a heap readout every five seconds. Lifecycle callbacks forward pause and destroy
 * to MarblePop, and back press opens the SDK exit view wired to a listener that ends the process.
 */
package net.zalvovan.m.marblepop.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.m.marblepop.CallbackMarblePop;
import net.zalvovan.m.marblepop.MarblePop;
import net.zalvovan.m.marblepop.MarblePopCreateListener;
import net.zalvovan.m.marblepop.R;
import net.zalvovan.m.platform.api.Result;

public class MainActivity extends Activity {
	
	private static final String TAG = "ZalvovanS.Popup.Sample";
	private String clientId = "";

	private Button localDataSizeInfo; //로컬 데이터 크기 확인
	private Button noticeButton;
	private Button webViewButtonMainSub;
	private Button webViewButtonMainFull;
	private Button webViewButtonEvent;
	private Button webViewButtonEtc;
	private Button removeLocalData;
	
	/**
	 * Static, so the allocated array stays reachable across activity instances until
	 * setHeapMemorySize replaces it or sets it to null.
	 */
	private static String[] DummyHeapMemory;
	private TextView currentHeapStatus;
	private Timer heapStatusTimer;
	
	/**
	 * Receives the result of MarblePop.create, which runs from the resetInfo button, so the SDK
	 * buttons become usable only after a successful create.
	 */
	private MarblePopCreateListener marblePopCreateListener = new MarblePopCreateListener() {
		@Override
		public void onCreate(Result result) {
			if (result.isSuccess()) {
				Log.e(TAG, "marblePopCreateListener " + result.getMessage());
				
				// Button state is changed through runOnUiThread so it works whichever thread
				// delivers the result.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						noticeButton.setEnabled(true);
						webViewButtonMainSub.setEnabled(true);
						webViewButtonMainFull.setEnabled(true);
						webViewButtonEvent.setEnabled(true);
						webViewButtonEtc.setEnabled(true);
					}
				});
			} else {
				Log.i(TAG, "marblePopCreateListener " + result.getMessage());
			}
		}
	};
	
	/**
	 * One instance is passed to every show call; each handler switches on the view type, and any
	 * type other than TYPE_NOTICE or TYPE_POPUP is ignored, as is onRewarded.
	 */
	private CallbackMarblePop callbackMarblePop = new CallbackMarblePop() {
		
		@Override
		public void onOpened(MarblePop.ViewType viewType) {
			switch(viewType) {
			case TYPE_NOTICE:
				Log.i(TAG, "noticeOpenListener.isSuccess");
				Toast.makeText(getApplicationContext(), "Notice Open Success", Toast.LENGTH_SHORT).show();
				break;
			case TYPE_POPUP:
				Log.i(TAG, "popupOpenListener.isSuccess");
				Toast.makeText(getApplicationContext(), "Popup Open Success", Toast.LENGTH_SHORT).show();
				break;
			}			
		}
		@Override
		public void onRewarded(MarblePop.ViewType viewType) {
		}
		@Override
		public void onClosed(MarblePop.ViewType viewType) {
			
			// The builder takes the activity rather than the application context, because a dialog
			// needs an activity window to show in.
			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(MainActivity.this);
			
			switch(viewType) {
			case TYPE_NOTICE:
				Log.i(TAG, "noticeCloseListener.isSuccess");
	
				alert.setMessage("NoticeModalView is closed.");
				alert.setPositiveButton(android.R.string.ok, null);
				alert.setTitle("MarblePop Callback");
				alert.show();	
				break;
			case TYPE_POPUP:
				Log.i(TAG, "popupCloseListener.isSuccess");
	
				alert.setMessage("PopupView is closed.");
				alert.setPositiveButton(android.R.string.ok, null);
				alert.setTitle("MarblePop Callback");
				alert.show();	
				break;
			}
			
		}
		@Override
		public void onFailed(MarblePop.ViewType viewType) {
			switch(viewType) {
			case TYPE_NOTICE:
				Log.i(TAG, "noticeFailListener.isSuccess");				
				Toast.makeText(getApplicationContext(), "Notice has failed", Toast.LENGTH_SHORT).show();
				
				break;
			case TYPE_POPUP:
				Log.i(TAG, "popupFailListener.isSuccess");				
				Toast.makeText(getApplicationContext(), "Popup has failed", Toast.LENGTH_SHORT).show();
				
				break;
			}
		}
	};
	
	/**
	 * Releases MarblePop, brings the home screen forward, then kills this process so nothing of
	 * the app keeps running.
	 */
	View.OnClickListener closeGameListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			//게임 종료
			Log.i(TAG, "게임을 종료 합니다");
			
			MarblePop.onDestroy();
				
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			MainActivity.this.startActivity(intent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		// 1048576 is 1024 × 1024, so bytes become whole MB; for example, 2,147,483,648 bytes give
		// 2048.
		long availableMegs = memoryInfo.availMem / 1048576L; //가용 메모리 크기 (MB)

		Log.d("test", "heap memory size : " +activityManager.getMemoryClass());
		Log.d("test", "availableMegs size : " + availableMegs);

		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_main);

		localDataSizeInfo = (Button) findViewById(R.id.getSizeInfo); //local data크기 확인
		localDataSizeInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String sizeLog;

				File path = getApplicationContext().getFilesDir();
				long filesSize = getFolderSize(path);

				if(filesSize > 0){
					String[] units = new String[] { "B", "KB", "MB", "GB", "TB" }; // Units
					// The floor of log base 1024 picks the unit; for example, 1536 bytes give
					// 1.06, truncated to 1, which selects KB.
					int digitGroups = (int) (Math.log10(filesSize)/Math.log10(1024));

					// Continuing the example, 1536 / 1024 = 1.5 is formatted as "1.5 KB", while
					// 500 bytes stay in group 0 and show as "500 B".
					sizeLog = new DecimalFormat("#,##0.#").format(filesSize/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
				}else{
					sizeLog = "0";
				}
				Toast.makeText(getApplicationContext(), "Local File Size : " + sizeLog, Toast.LENGTH_SHORT).show();
			}
		});

		// NoticeButton 버튼  
		noticeButton = (Button)findViewById(R.id.notice);
		// This and the four web view buttons below share callbackMarblePop, so their open, close
		// and fail results all go to the same handlers.
		noticeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MarblePop.showNotice(1, callbackMarblePop);
			}
		});
		
		// WebViewButtonMainSub 버튼  
		webViewButtonMainSub = (Button)findViewById(R.id.webview_main_sub);
		webViewButtonMainSub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MarblePop.showWebView(1, MarblePop.WebViewType.SUB_SCREEN, callbackMarblePop);
				
			}
		});
		
		// WebViewButtonMainFull 버튼  
		webViewButtonMainFull = (Button)findViewById(R.id.webview_main_full);
		webViewButtonMainFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MarblePop.showWebView(1, MarblePop.WebViewType.FULL_SCREEN, callbackMarblePop);
				
			}
		});
		
		// WebViewButtonEvent 버튼  
		webViewButtonEvent = (Button)findViewById(R.id.webview_event);
		webViewButtonEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MarblePop.showWebView(2, MarblePop.WebViewType.FULL_SCREEN, callbackMarblePop);
				
			}
		});
		
		// WebViewButtonEtc 버튼  
		webViewButtonEtc = (Button)findViewById(R.id.webview_etc);
		webViewButtonEtc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				MarblePop.showWebView(3, MarblePop.WebViewType.FULL_SCREEN, callbackMarblePop);
			}
		});
		
		Button resetInfo = (Button)findViewById(R.id.resetInfo);
		resetInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editClientId = (EditText)findViewById(R.id.editClientId);
				clientId = editClientId.getText().toString();
				Log.i(TAG, "clientId " + clientId);
				
				// Settings passed to MarblePop.create; userKey is whatever was typed and may be
				// empty.
				HashMap<String, String> settingJson = new HashMap<String, String>();
				
				settingJson.put("userKey", clientId);
				settingJson.put("marblePopType", "0");
				settingJson.put("appId", "YOUR_APP_ID");
				settingJson.put("sdkVersion", "v1.2");
				settingJson.put("accessToken", "YOUR_ACCESS_TOKEN");
				
				MarblePop.create(MainActivity.this, settingJson, marblePopCreateListener);
			}
		});
		
		removeLocalData = (Button) findViewById(R.id.removeLocalFile);
		removeLocalData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only the top-level entries of the files directory are visited; readable ones are
				// deleted, and File.delete fails for a directory that is not empty. Every name is
				// logged, even when its delete fails.
				File removeFile = new File(getApplicationContext().getFilesDir().getAbsolutePath());
				File[] removeFileLists = removeFile.listFiles();

				StringBuilder stringBuilder = new StringBuilder();

				stringBuilder.append("Remove Cache Data : ");
				for(int i = 0; i < removeFileLists.length; ++i){

					if(i==0){
						stringBuilder.append(removeFileLists[i].getName());
					}else{
						stringBuilder.append(",").append(removeFileLists[i].getName());
					}

					if(removeFileLists[i].canRead()){
						removeFileLists[i].delete();
					}
				}
				Log.d("test", "Remove File List : " + stringBuilder.toString());
			}
		});

		final EditText setHeapSizeEditText = (EditText)findViewById(R.id.setHeapSizeEditText);
		setHeapSizeEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank or non-numeric entry leaves 0, which sends setHeapMemorySize down its
				// release branch.
				int requestMemorySize = 0;

				try{
					requestMemorySize = Integer.parseInt(setHeapSizeEditText.getText().toString());

				}catch(NumberFormatException e){
					//do nothing
				}
				long maxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L;

				// Requests at or above the maximum heap are refused; for example, with a 256 MB
				// maximum, 256 is refused and 255 is accepted.
				if (requestMemorySize >= maxHeapSize) {
					Toast.makeText(getApplicationContext(),
							"설정된 Heap Size가 메모리 범위보다 큽니다. ",
							Toast.LENGTH_SHORT).show();
				} else {
					setHeapMemorySize(requestMemorySize);
				}
			}
		});

		// Applies the same parse-and-check rules as a click on the text field.
		Button setHeapSizeButton = (Button)findViewById(R.id.setHeapSizeButton);
		setHeapSizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int requestMemorySize = 0;

				try{
					requestMemorySize = Integer.parseInt(setHeapSizeEditText.getText().toString());

				}catch(NumberFormatException e){
					//do nothing
				}
				long maxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L;

				if (requestMemorySize >= maxHeapSize) {
					Toast.makeText(getApplicationContext(),
							"설정된 Heap Size가 메모리 범위보다 큽니다. ",
							Toast.LENGTH_SHORT).show();
				} else {
					setHeapMemorySize(requestMemorySize);
				}
			}
		});

		Button setHeapSizeInitButton = (Button)findViewById(R.id.setHeapSizeInit);
		setHeapSizeInitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 is never above the current heap size, so this always clears the dummy array.
				setHeapMemorySize(0);
			}
		});

		currentHeapStatus = (TextView) findViewById(R.id.currentHeapStatus);
		setCurrentHeapStatus();
	}
	
	/**
	 * Refreshes the heap text every 5 seconds, starting at once, until the activity is destroyed.
	 */
	private void setCurrentHeapStatus(){
		// TimerTask runs on the Timer's background thread, so the text update is posted to the UI
		// thread.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentHeapStatus.setText(getHeapStatus());
					}
				});
			}
		};
		heapStatusTimer = new Timer();
		// The first run starts at once (delay 0), then repeats every 5000 ms until onDestroy
		// cancels the timer.
		heapStatusTimer.schedule(timerTask, 0, 5000);
	}
	
	private void setHeapMemorySize (int requestMemorySize) {

		long currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576L;
		// The gap is the requested size minus the heap currently reserved, both in MB; for
		// example, a request of 100 against 40 gives 60, so the array gets 60 × 1048576 / 4 =
		// 15,728,640 elements.
		int gap = requestMemorySize - (int)currentHeapSize;

		if(gap > 0){
			//Heap Size 증가
			int heapByteSize = gap * 1048576 / 4;
			// Assigning a new array drops the previous one, so only the latest allocation is held.
			DummyHeapMemory = new String[heapByteSize];
		}else{
			//Heap Size 감소
			DummyHeapMemory = null;

			// System.gc only requests a collection, so the readout that follows may still show the
			// old sizes until the next timer tick.
			System.gc();
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					currentHeapStatus.setText(getHeapStatus());
				}
			});
		}
	}
	
	/**
	 * Each value is truncated to whole MB, so a heap under 1 MB shows as 0.
	 */
	private String getHeapStatus (){
		long maxHeapSize = Runtime.getRuntime().maxMemory() / 1048576L;
		long currentHeapSize = Runtime.getRuntime().totalMemory() / 1048576L;
		long freeHeapSize = Runtime.getRuntime().freeMemory() / 1048576L;
		
		return new StringBuilder()
				.append("Current Heap Size : ").append(currentHeapSize).append("MB\n")
				.append("Max Heap Size : ").append(maxHeapSize).append("MB\n")
				.append("Free Heap Size : ").append(freeHeapSize).append("MB")
				.toString();
	}
	
	@Override
	public void onBackPressed() {
		
		// The exit view receives closeGameListener, which ends the process when it is invoked.
		MarblePop.showExit(this, closeGameListener);
	}

	//폴더 크기 확인
	public long getFolderSize(File dir) {

		long size = 0;

		// Sums file lengths depth-first: files add their length, and anything that is not a file
		// is walked recursively.
		for (File file : dir.listFiles()) {

			if (file.isFile()) {
				System.out.println(file.getName() + " " + file.length());
				size += file.length();
			}

			else{
				size += getFolderSize(file);
			}
		}
		return size;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MarblePop.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops further posts to currentHeapStatus after the activity is
		// gone.
		heapStatusTimer.cancel();
		MarblePop.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change delivered here releases MarblePop state before the framework
		// handles the change.
		MarblePop.onDestroy();
		super.onConfigurationChanged(newConfig);
	}
}
