package net.zalvovan.m.channel.kakao.impl;

import android.app.Activity;

/**
 * The screen the Kakao SDK opens to post a story.
 */
public class ThirdPartyPostStoryActivity extends Activity {
}
