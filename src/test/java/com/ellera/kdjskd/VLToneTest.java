package com.ellera.kdjskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/*
 * Drives VLTone as a user does: touches on main_image at fractions of its size, as the constants
 * in VLTone lay out the sliders, buttons and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class VLToneTest {
	private ActivityController<VLTone> mController;
	private VLTone mActivity;
	private View mImage;
	private ShadowSoundPool mSoundPool;
	private ShadowMediaPlayer mPlayer;

	@Before
	public void setUp() {
		// The host's part: Robolectric's MediaPlayer plays only media it has been told of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
		mController = Robolectric.buildActivity(VLTone.class).setup();
		mActivity = mController.get();
		mImage = mActivity.findViewById(R.id.main_image);
		mSoundPool = shadowOf(ReflectionHelpers.<SoundPool>getField(mActivity, "mSoundPool"));
	}

	private void event(int action, float fx, float fy) {
		long now = SystemClock.uptimeMillis();
		mImage.dispatchTouchEvent(MotionEvent.obtain(
			now, now, action, fx * mImage.getWidth(), fy * mImage.getHeight(), 0
		));
	}

	private void touch(float fx, float fy) {
		event(MotionEvent.ACTION_DOWN, fx, fy);
		event(MotionEvent.ACTION_UP, fx, fy);
	}

	private static float white(int slot) {
		return 0.07f + (slot + 0.5f) * 0.087f;
	}

	private ShadowAlertDialog openSlider(int slider) {
		touch(0.40f + (slider + 0.5f) * 0.20f, 0.125f);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Touches the white key of semitone 5, the one played at the sample's own pitch. */
	private void pressMiddleKey() {
		touch(white(3), 0.85f);
	}

	@Test
	public void startsWithMainScreenAndPlaysPianoMiddleOnAKey() {
		ImageView image = (ImageView)mImage;
		assertEquals(R.drawable.vltone2_wvga800, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);

		pressMiddleKey();

		List<ShadowSoundPool.Playback> played = mSoundPool.getResourcePlaybacks(R.raw.piano_c2);
		assertEquals(1, played.size());
		assertEquals(1.0f, played.get(0).rate, 1e-4f);
		assertEquals(0, played.get(0).loop);
	}

	@Test
	public void soundSliderChoosesTheSampleOfTheSound() {
		ShadowAlertDialog list = openSlider(1);
		assertEquals("Sound", list.getTitle());
		assertEquals(10, list.getItems().length);

		list.clickOnItem(9);
		assertEquals("Sound selected: ADSR80111400 (Patch-a-day March 13 2009)",
			ShadowToast.getTextOfLatestToast());
		pressMiddleKey();
		assertTrue(mSoundPool.wasResourcePlayed(R.raw.adsr80111400_patchaday_march13_c2));
		assertTrue(!mSoundPool.wasResourcePlayed(R.raw.adsr70099924_synthe_sounds_c2));
	}
}
