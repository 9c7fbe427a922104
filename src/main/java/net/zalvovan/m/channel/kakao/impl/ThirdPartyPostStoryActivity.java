package net.zalvovan.m.channel.kakao.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The screen the Kakao SDK opens to post a story: it shows the story's message, and Post hands the message
 * and the execute URL that KakaoAdapter.shareSns stored to the SDK.
 */
public class ThirdPartyPostStoryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not cancelable, so the dialog closes only through Post or Cancel, and each tells the SDK
		// the outcome before the activity finishes.
		new AlertDialog.Builder(this)
				.setMessage(KakaoAdapter.getPostStoryMessage())
				.setPositiveButton("Post", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The message is read again on click, so the text stored at that moment is
						// what gets posted.
						KakaoAdapter.getKakao().postStory(KakaoAdapter.getPostStoryMessage(), KakaoAdapter.getPostStoryExecuteString());
						finish();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						KakaoAdapter.getKakao().cancelPostStory();
						finish();
					}
				})
				.setCancelable(false)
				.show();
	}
}
