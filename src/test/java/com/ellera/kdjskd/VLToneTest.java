/*
 * Robolectric tests that build the VLTone activity, tap its main image at fractional positions and
 * check what the shadow SoundPool, MediaPlayer, toasts and dialogs record. setUp registers the
 * media-info provider and player-create listener before the activity is built, then pulls the
 * activity's SoundPool out by reflection so its playback log can be read. The helpers turn key,
 * button and slider indices into fractions of the image's size, and event scales those to pixels
 * before dispatching. Expected pitches come from rate(), an equal-tempered ratio measured from
 * semitone 5.
 */
package com.ellera.kdjskd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	/**
	 * Shadow of the activity's own SoundPool; every sample and rhythm assertion reads its playback
	 * log.
	 */
	private ShadowSoundPool mSoundPool;
	/**
	 * Set by the create listener; it is null until the activity creates a player, and a later
	 * player replaces an earlier one.
	 */
	private ShadowMediaPlayer mPlayer;

	@Before
	public void setUp() {
		// The host's part: Robolectric's MediaPlayer plays only media it has been told of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Registered before setup() so that any MediaPlayer the activity creates, at startup or
		// later, is captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = shadow);
		mController = Robolectric.buildActivity(VLTone.class).setup();
		mActivity = mController.get();
		mImage = mActivity.findViewById(R.id.main_image);
		// The string must match the activity's private field name, or every test fails here in
		// setUp.
		mSoundPool = shadowOf(ReflectionHelpers.<SoundPool>getField(mActivity, "mSoundPool"));
	}

	/**
	 * Fractions are multiplied by the view's current size, so the image must already be laid out,
	 * which setup() ensures.
	 */
	private void event(int action, float fx, float fy) {
		long now = SystemClock.uptimeMillis();
		mImage.dispatchTouchEvent(MotionEvent.obtain(
			now, now, action, fx * mImage.getWidth(), fy * mImage.getHeight(), 0
		));
	}

	/**
	 * A tap is a down then an up at the same point, with no move in between.
	 */
	private void touch(float fx, float fy) {
		event(MotionEvent.ACTION_DOWN, fx, fy);
		event(MotionEvent.ACTION_UP, fx, fy);
	}

	/**
	 * Ten white slots, each 0.087 of the width, start at 0.07; this returns a slot's centre, e.g.
	 * white(3) = 0.07 + 3.5 * 0.087 = 0.3745.
	 */
	private static float white(int slot) {
		return 0.07f + (slot + 0.5f) * 0.087f;
	}

	/**
	 * Black slots sit 0.04 further right, so black(0) = 0.1535 falls between white(0) = 0.1135 and
	 * white(1) = 0.2005.
	 */
	private static float black(int slot) {
		return 0.11f + (slot + 0.5f) * 0.087f;
	}

	/**
	 * Buttons are 0.08 wide from 0.44 in the row at height 0.375, e.g. button 3 is at 0.72. From 0
	 * up: tempo up, tempo down, rhythm, demo, aha, da-da-da.
	 */
	private void pressButton(int button) {
		touch(0.44f + (button + 0.5f) * 0.08f, 0.375f);
	}

	/**
	 * Sliders are 0.20 wide from 0.40 at height 0.125: 0 octave, 1 sound, 2 mode. The newest
	 * dialog is returned, so the touch is assumed to have opened one.
	 */
	private ShadowAlertDialog openSlider(int slider) {
		touch(0.40f + (slider + 0.5f) * 0.20f, 0.125f);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Touches the white key of semitone 5, the one played at the sample's own pitch. */
	private void pressMiddleKey() {
		touch(white(3), 0.85f);
	}

	/**
	 * Key 5 gives 1.0, key 17 gives 2.0 and key 0 gives about 0.749.
	 */
	private static float rate(int key) {
		return (float)Math.pow(2.0, (key - 5) / 12.0);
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
		// Loop 0 plays a key once; rhythms use -1 to loop.
		assertEquals(0, played.get(0).loop);
	}

	@Test
	public void slidingToAnotherKeyPlaysTheNewKey() {
		event(MotionEvent.ACTION_DOWN, white(0), 0.85f);
		// This move stays on white slot 0 and must not retrigger the note; the next one crosses to
		// black slot 0, key 1.
		event(MotionEvent.ACTION_MOVE, white(0), 0.86f);
		event(MotionEvent.ACTION_MOVE, black(0), 0.60f);
		event(MotionEvent.ACTION_UP, black(0), 0.60f);

		List<ShadowSoundPool.Playback> played = mSoundPool.getResourcePlaybacks(R.raw.piano_c2);
		assertEquals(2, played.size());
		assertEquals(rate(0), played.get(0).rate, 1e-4f);
		assertEquals(rate(1), played.get(1).rate, 1e-4f);
	}

	@Test
	public void keyMapHasGapsAtBlackSlotsTwoAndFiveAndNothingInTheBlankCorner() {
		// White slots 0..9, then black slots 0..8 less the gaps at 2 and 5
		List<Float> expected = new ArrayList<Float>();
		// White slots give the naturals 0, 2, 4, 5, 7, 9, 10, 12, 14, 16; black slots 0..8 give 1,
		// 3, 6, 8, 11, 13, 15, so nine black touches yield only seven playbacks.
		for (int key : new int[] { 0, 2, 4, 5, 7, 9, 10, 12, 14, 16, 1, 3, 6, 8, 11, 13, 15 }) {
			expected.add(rate(key));
		}
		for (int slot = 0; slot < 10; slot++) {
			touch(white(slot), 0.85f);
		}
		for (int slot = 0; slot < 9; slot++) {
			touch(black(slot), 0.60f);
		}
		// This point is left of the slider row, which starts at 0.40, and above the keys; the two
		// null checks below show it opened nothing.
		touch(0.05f, 0.05f);

		List<Float> actual = new ArrayList<Float>();
		for (ShadowSoundPool.Playback playback : mSoundPool.getResourcePlaybacks(R.raw.piano_c2)) {
			actual.add(playback.rate);
		}
		assertEquals(expected, actual);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void tempoButtonsToastAndRestartAPlayingRhythmAtTheNewTempo() {
		pressButton(0);
		assertEquals("Tempo selected: 1", ShadowToast.getTextOfLatestToast());
		// With no rhythm playing, a tempo change only toasts.
		assertTrue(mSoundPool.getResourcePlaybacks(R.raw.rock1_1).isEmpty());

		pressButton(2);
		// Item 4 is Rock-1, started at tempo 1, so rock1_1 loops; lowering the tempo to 0 restarts
		// it as rock1_0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		pressButton(1);

		assertEquals("Tempo selected: 0", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, mSoundPool.getResourcePlaybacks(R.raw.rock1_1).get(0).loop);
		assertEquals(-1, mSoundPool.getResourcePlaybacks(R.raw.rock1_0).get(0).loop);
	}

	@Test
	public void tempoClampsAtNineEitherWay() {
		// Eleven presses from 0 would reach 11 but stop at 9.
		for (int i = 0; i < 11; i++) {
			pressButton(0);
		}
		assertEquals("Tempo selected: 9", ShadowToast.getTextOfLatestToast());
		// Twenty presses from 9 would reach -11 but stop at -9.
		for (int i = 0; i < 20; i++) {
			pressButton(1);
		}
		assertEquals("Tempo selected: -9", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rhythmButtonLoopsTheChosenRhythmStopsItAndOpensTheListAgain() {
		pressButton(2);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rhythm", shadowOf(list).getTitle());
		assertEquals(Arrays.asList("March", "Waltz", "4-Beat", "Swing", "Rock-1", "Rock-2",
			"Bossanova", "Samba", "Rhumba", "Beguine"), Arrays.asList(shadowOf(list).getItems()));

		shadowOf(list).clickOnItem(1);
		assertEquals("Rhythm selected: Waltz", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, mSoundPool.getResourcePlaybacks(R.raw.waltz_0).get(0).loop);

		pressButton(2); // stops the rhythm
		// Stopping a playing rhythm opens no dialog; only the next press, with nothing playing,
		// opens a new list.
		assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
		pressButton(2);
		assertNotSame(list, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void demoButtonStartsTheDemoAndReleasesItOnTheSecondPress() {
		pressButton(3);
		assertEquals(ShadowMediaPlayer.State.STARTED, mPlayer.getState());
		pressButton(3);
		assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
	}

	@Test
	public void effectButtonsPlayAhaAndDaDaDa() {
		pressButton(4);
		assertTrue(mSoundPool.wasResourcePlayed(R.raw.aha));
		assertFalse(mSoundPool.wasResourcePlayed(R.raw.dadada));
		pressButton(5);
		assertTrue(mSoundPool.wasResourcePlayed(R.raw.dadada));
	}

	@Test
	public void octaveSliderChoosesTheSampleOfTheOctave() {
		ShadowAlertDialog list = openSlider(0);
		assertEquals("Octave", list.getTitle());
		assertEquals(Arrays.asList("Higher", "High", "Middle", "Low"), Arrays.asList(list.getItems()));

		// Higher swaps the sample to piano_c4 in place of the default piano_c2.
		list.clickOnItem(0);
		assertEquals("Octave selected: Higher", ShadowToast.getTextOfLatestToast());
		pressMiddleKey();
		assertTrue(mSoundPool.wasResourcePlayed(R.raw.piano_c4));
		assertFalse(mSoundPool.wasResourcePlayed(R.raw.piano_c2));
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
		assertFalse(mSoundPool.wasResourcePlayed(R.raw.adsr70099924_synthe_sounds_c2));
	}

	@Test
	public void modeSliderPlaysRecordsStartsTheCalculatorAndTurnsOff() {
		ShadowAlertDialog list = openSlider(2);
		assertEquals("Mode", list.getTitle());
		assertEquals(Arrays.asList("Play", "Rec", "Calc", "Off"), Arrays.asList(list.getItems()));
		list.clickOnItem(0);
		assertEquals("Play mode selected", ShadowToast.getTextOfLatestToast());

		openSlider(2).clickOnItem(1);
		assertEquals("Sorry!\nRecording mode not yet implemented", ShadowToast.getTextOfLatestToast());

		openSlider(2).clickOnItem(2);
		// Calc launches the calculator by explicit class name.
		assertEquals("com.android.calculator2.Calculator",
			shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		// With activity checking on, Robolectric rejects intents that resolve to no activity, so
		// the same launch now fails and produces the toast.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		openSlider(2).clickOnItem(2);
		assertEquals("Sorry!\nThis version of Android lacks the used Calculator class",
			ShadowToast.getTextOfLatestToast());

		openSlider(2).clickOnItem(3);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void pauseReleasesAPlayingDemo() {
		pressButton(3);
		// Pausing the activity must release a demo that is still playing.
		mController.pause();
		assertEquals(ShadowMediaPlayer.State.END, mPlayer.getState());
	}
}
