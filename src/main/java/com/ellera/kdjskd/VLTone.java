/*
 * Runs a touch-driven keyboard instrument on one full-screen image. Each touch is hit-tested by
 * fractions of the view size into a key, a button or a slider region, then sent to playback or to
 * a choice dialog. Notes come from one sampled tone per sound and octave, held in a shared
 * SoundPool and repitched by playback rate. Rhythms are looped samples, one per style and tempo
 * step, and a separate MediaPlayer plays the demo. Dialogs and tempo buttons change a selection
 * index, then unload the old sample and load the matching one; onCreate must build the pool before
 * any touch, and onPause stops all playback.
 */
package com.ellera.kdjskd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

/*
 * The VLTone class implements a small synthesizer emulating a keyboard
 * instrument.  The screen is split in 3 regions:
 *
 *     1. Top region contains 3 sliders permitting to select the octave
 *        (higher, high, middle, low), the sound (piano, fantasy, violin,
 *        flute, guitar, ADSR patches), and the mode (play, rec, calc, off).
 *        Recording mode is not implemented yet.
 *
 *     2. Middle region contains 6 buttons permitting to adjust the rhythm
 *        tempo, start/stop a rhythm, start/stop a demo, and play two
 *        sound effects.
 *
 *     3. Lower region contains the keyboard, black keys above white keys.
 */

public class VLTone extends Activity implements OnTouchListener {
	/// Variables

	private SoundPool mSoundPool = null;
	/**
	 * Demo player; non-null only while the demo plays, and released and nulled on completion, on a
	 * second demo press, or on pause.
	 */
	private MediaPlayer mMediaPlayer = null;

	/**
	 * SoundPool sample id for the current sound and octave; every key press plays this one sample
	 * at a different rate.
	 */
	private int mToneSound = 0;
	/**
	 * Stream id of the most recent note; stopPlay stops only this stream.
	 */
	private int mToneStream = 0;

	/**
	 * Sample id of the looped rhythm for the current style and tempo.
	 */
	private int mRhythmSound = 0;
	/**
	 * Zero means no rhythm is playing; startStopRhythm and adjustTempo test this, and onPause
	 * resets it.
	 */
	private int mRhythmStream = 0;

	/**
	 * Sample ids of the two one-shot effects, played by buttons 5 and 4.
	 */
	private int mDaSound = 0;
	private int mAhaSound = 0;

	/**
	 * View size in pixels; the hit tests divide x by mWidth and compare y with fractions of
	 * mHeight.
	 */
	private int mHeight = 0;
	private int mWidth = 0;

	/**
	 * Key under the finger, or -1 for none; ACTION_MOVE compares against it to detect a change of
	 * key.
	 */
	private int mKeyDown = -1;

	/**
	 * Rows follow the rhythm dialog order, March first; the 19 columns are tempo steps -9 to 9,
	 * indexed by mTempoIndex 0..18.
	 */
	private final int mRhythm[][] = {
		// March
		{
			R.raw.march__9, R.raw.march__8, R.raw.march__7, R.raw.march__6, R.raw.march__5,
			R.raw.march__4, R.raw.march__3, R.raw.march__2, R.raw.march__1, R.raw.march_0,
			R.raw.march_1, R.raw.march_2, R.raw.march_3, R.raw.march_4, R.raw.march_5,
			R.raw.march_6, R.raw.march_7, R.raw.march_8, R.raw.march_9,
		},
		// Waltz
		{
			R.raw.waltz__9, R.raw.waltz__8, R.raw.waltz__7, R.raw.waltz__6, R.raw.waltz__5,
			R.raw.waltz__4, R.raw.waltz__3, R.raw.waltz__2, R.raw.waltz__1, R.raw.waltz_0,
			R.raw.waltz_1, R.raw.waltz_2, R.raw.waltz_3, R.raw.waltz_4, R.raw.waltz_5,
			R.raw.waltz_6, R.raw.waltz_7, R.raw.waltz_8, R.raw.waltz_9,
		},
		// 4-beat
		{
			R.raw.fourbeat__9, R.raw.fourbeat__8, R.raw.fourbeat__7, R.raw.fourbeat__6, R.raw.fourbeat__5,
			R.raw.fourbeat__4, R.raw.fourbeat__3, R.raw.fourbeat__2, R.raw.fourbeat__1, R.raw.fourbeat_0,
			R.raw.fourbeat_1, R.raw.fourbeat_2, R.raw.fourbeat_3, R.raw.fourbeat_4, R.raw.fourbeat_5,
			R.raw.fourbeat_6, R.raw.fourbeat_7, R.raw.fourbeat_8, R.raw.fourbeat_9,
		},
		// Swing
		{
			R.raw.swing__9, R.raw.swing__8, R.raw.swing__7, R.raw.swing__6, R.raw.swing__5,
			R.raw.swing__4, R.raw.swing__3, R.raw.swing__2, R.raw.swing__1, R.raw.swing_0,
			R.raw.swing_1, R.raw.swing_2, R.raw.swing_3, R.raw.swing_4, R.raw.swing_5,
			R.raw.swing_6, R.raw.swing_7, R.raw.swing_8, R.raw.swing_9,
		},
		// Rock-1
		{
			R.raw.rock1__9, R.raw.rock1__8, R.raw.rock1__7, R.raw.rock1__6, R.raw.rock1__5,
			R.raw.rock1__4, R.raw.rock1__3, R.raw.rock1__2, R.raw.rock1__1, R.raw.rock1_0,
			R.raw.rock1_1, R.raw.rock1_2, R.raw.rock1_3, R.raw.rock1_4, R.raw.rock1_5,
			R.raw.rock1_6, R.raw.rock1_7, R.raw.rock1_8, R.raw.rock1_9,
		},
		// Rock-2
		{
			R.raw.rock2__9, R.raw.rock2__8, R.raw.rock2__7, R.raw.rock2__6, R.raw.rock2__5,
			R.raw.rock2__4, R.raw.rock2__3, R.raw.rock2__2, R.raw.rock2__1, R.raw.rock2_0,
			R.raw.rock2_1, R.raw.rock2_2, R.raw.rock2_3, R.raw.rock2_4, R.raw.rock2_5,
			R.raw.rock2_6, R.raw.rock2_7, R.raw.rock2_8, R.raw.rock2_9,
		},
		// Bossanova
		{
			R.raw.bossanova__9, R.raw.bossanova__8, R.raw.bossanova__7, R.raw.bossanova__6, R.raw.bossanova__5,
			R.raw.bossanova__4, R.raw.bossanova__3, R.raw.bossanova__2, R.raw.bossanova__1, R.raw.bossanova_0,
			R.raw.bossanova_1, R.raw.bossanova_2, R.raw.bossanova_3, R.raw.bossanova_4, R.raw.bossanova_5,
			R.raw.bossanova_6, R.raw.bossanova_7, R.raw.bossanova_8, R.raw.bossanova_9,
		},
		// Samba
		{
			R.raw.samba__9, R.raw.samba__8, R.raw.samba__7, R.raw.samba__6, R.raw.samba__5,
			R.raw.samba__4, R.raw.samba__3, R.raw.samba__2, R.raw.samba__1, R.raw.samba_0,
			R.raw.samba_1, R.raw.samba_2, R.raw.samba_3, R.raw.samba_4, R.raw.samba_5,
			R.raw.samba_6, R.raw.samba_7, R.raw.samba_8, R.raw.samba_9,
		},
		// Rhumba
		{
			R.raw.rhumba__9, R.raw.rhumba__8, R.raw.rhumba__7, R.raw.rhumba__6, R.raw.rhumba__5,
			R.raw.rhumba__4, R.raw.rhumba__3, R.raw.rhumba__2, R.raw.rhumba__1, R.raw.rhumba_0,
			R.raw.rhumba_1, R.raw.rhumba_2, R.raw.rhumba_3, R.raw.rhumba_4, R.raw.rhumba_5,
			R.raw.rhumba_6, R.raw.rhumba_7, R.raw.rhumba_8, R.raw.rhumba_9,
		},
		// Beguine
		{
			R.raw.beguine__9, R.raw.beguine__8, R.raw.beguine__7, R.raw.beguine__6, R.raw.beguine__5,
			R.raw.beguine__4, R.raw.beguine__3, R.raw.beguine__2, R.raw.beguine__1, R.raw.beguine_0,
			R.raw.beguine_1, R.raw.beguine_2, R.raw.beguine_3, R.raw.beguine_4, R.raw.beguine_5,
			R.raw.beguine_6, R.raw.beguine_7, R.raw.beguine_8, R.raw.beguine_9,
		},
	};

	/**
	 * Row of mRhythm; index 4 is the fifth row.
	 */
	private int mRhythmIndex = 4; // Default Rock-1
	/**
	 * Column of mRhythm, 0..18; the shown tempo is this minus 9, so 9 shows as 0.
	 */
	private int mTempoIndex = 9; // Default 0

	/**
	 * Rows follow the sound dialog order; the four columns follow the octave dialog order Higher,
	 * High, Middle, Low, so mOctaveIndex picks a column directly.
	 */
	private final int mSound[][] = {
		// Piano
		{
			R.raw.piano_c4, R.raw.piano_c3, R.raw.piano_c2, R.raw.piano_c1
		},
		// Fantasy
		{
			R.raw.fantasy_c4, R.raw.fantasy_c3, R.raw.fantasy_c2, R.raw.fantasy_c1
		},
		// Violin
		{
			R.raw.violin_c4, R.raw.violin_c3, R.raw.violin_c2, R.raw.violin_c1
		},
		// Flute
		{
			R.raw.flute_c4, R.raw.flute_c3, R.raw.flute_c2, R.raw.flute_c1
		},
		// Guitar
		{
			R.raw.guitar_c4, R.raw.guitar_c3, R.raw.guitar_c2, R.raw.guitar_c1
		},
		// ADSR61079130 - english horn
		{
			R.raw.adsr61079130_english_horn_c4, 
			R.raw.adsr61079130_english_horn_c3, 
			R.raw.adsr61079130_english_horn_c2, 
			R.raw.adsr61079130_english_horn_c1
		},
		// ADSR70099924 - synthe sounds
		{
			R.raw.adsr70099924_synthe_sounds_c4, 
			R.raw.adsr70099924_synthe_sounds_c3, 
			R.raw.adsr70099924_synthe_sounds_c2, 
			R.raw.adsr70099924_synthe_sounds_c1
		},
		// ADSR35354512 - patch-a-day 11 march 2009
		{
			R.raw.adsr35354512_patchaday_march11_c4, 
			R.raw.adsr35354512_patchaday_march11_c3, 
			R.raw.adsr35354512_patchaday_march11_c2, 
			R.raw.adsr35354512_patchaday_march11_c1
		},
		// ADSR15668400 - patch-a-day 12 march 2009
		{
			R.raw.adsr15668400_patchaday_march12_c4, 
			R.raw.adsr15668400_patchaday_march12_c3, 
			R.raw.adsr15668400_patchaday_march12_c2, 
			R.raw.adsr15668400_patchaday_march12_c1
		},
		// ADSR80111400 - patch-a-day 13 march 2009
		{
			R.raw.adsr80111400_patchaday_march13_c4, 
			R.raw.adsr80111400_patchaday_march13_c3, 
			R.raw.adsr80111400_patchaday_march13_c2, 
			R.raw.adsr80111400_patchaday_march13_c1
		},
	};

	private int mSoundIndex = 0; // Default Piano
	/**
	 * Index 2 is the third column.
	 */
	private int mOctaveIndex = 2; // Default Middle

	/// Constants

	private static final float BUTTON_X_OFFSET = 0.44f;
	/**
	 * Buttons lie in the band from 0.25 to 0.50 of the height; six of them, each 0.08 of the
	 * width, run from x 0.44 to 0.92.
	 */
	private static final float BUTTON_Y_OFFSET = 0.25f;
	private static final float BUTTON_WIDTH = 0.08f;

	/**
	 * Black keys lie between 0.50 and 0.75 of the height, white keys below 0.75; each is 0.087 of
	 * the width, and the black row starts 0.04 further right than the white row.
	 */
	private static final float KEY_WIDTH = 0.087f;
	private static final float WHITE_KEY_X_OFFSET = 0.07f;
	private static final float WHITE_KEY_Y_OFFSET = 0.75f;
	private static final float BLACK_KEY_X_OFFSET = 0.11f;
	private static final float BLACK_KEY_Y_OFFSET = 0.50f;

	/**
	 * Three sliders, each 0.20 of the width, run from x 0.40 to 1.00 in the top quarter of the
	 * height.
	 */
	private static final float SLIDER_X_OFFSET = 0.40f;
	private static final float SLIDER_Y_OFFSET = 0.00f;
	private static final float SLIDER_WIDTH = 0.20f;

	/**
	 * Bounds of mTempoIndex, matching the 19 columns of each mRhythm row.
	 */
	private static final int MIN_TEMPO = 0;
	private static final int MAX_TEMPO = 18;

	/// Constants - buttons

	private static final String RHYTHM = "Rhythm";
	/**
	 * selectRhythm lists these in the same order as the rows of mRhythm.
	 */
	private static final String RHYTHM_4BEAT = "4-Beat";
	private static final String RHYTHM_BEGUINE = "Beguine";
	private static final String RHYTHM_BOSSANOVA = "Bossanova";
	private static final String RHYTHM_MARCH = "March";
	private static final String RHYTHM_RHUMBA = "Rhumba";
	private static final String RHYTHM_ROCK1 = "Rock-1";
	private static final String RHYTHM_ROCK2 = "Rock-2";
	private static final String RHYTHM_SAMBA = "Samba";
	private static final String RHYTHM_SWING = "Swing";
	private static final String RHYTHM_WALTZ = "Waltz";

	/// Constants - sliders

	private static final String MODE = "Mode";
	/**
	 * selectMode compares the chosen item with these constants by reference, so its items must
	 * reuse them.
	 */
	private static final String MODE_CALC = "Calc";
	private static final String MODE_OFF = "Off";
	private static final String MODE_PLAY = "Play";
	private static final String MODE_REC = "Rec";

	private static final String OCTAVE = "Octave";
	/**
	 * selectOctave lists these in the same order as the columns of mSound.
	 */
	private static final String OCTAVE_HIGH = "High";
	private static final String OCTAVE_HIGHER = "Higher";
	private static final String OCTAVE_LOW = "Low";
	private static final String OCTAVE_MIDDLE = "Middle";

	private static final String SOUND = "Sound";
	/**
	 * selectSound lists these in the same order as the rows of mSound.
	 */
	private static final String SOUND_FANTASY = "Fantasy";
	private static final String SOUND_FLUTE = "Flute";
	private static final String SOUND_PIANO = "Piano";
	private static final String SOUND_VIOLIN = "Violin";
	private static final String SOUND_GUITAR = "Guitar";
	private static final String SOUND_ADSR61079130 = "ADSR61079130 (English horn)";
	private static final String SOUND_ADSR70099924 = "ADSR70099924 (Synthe sounds)";
	private static final String SOUND_ADSR35354512 = "ADSR35354512 (Patch-a-day March 11 2009)";
	private static final String SOUND_ADSR15668400 = "ADSR15668400 (Patch-a-day March 12 2009)";
	private static final String SOUND_ADSR80111400 = "ADSR80111400 (Patch-a-day March 13 2009)";

	/// Methods

	void adjustTempo(int adjust) {
		// Clamps to 0..18; at 18 another +1 stays 18 and shows "Tempo selected: 9".
		mTempoIndex = Math.min(Math.max(mTempoIndex + adjust, MIN_TEMPO), MAX_TEMPO);
		int tempo = mTempoIndex - 9;
		Toast.makeText(
			getApplicationContext(),
			"Tempo selected: " + tempo,
			Toast.LENGTH_SHORT
		).show();
		// Each tempo is its own sample, so a running rhythm is stopped and reloaded with the new
		// column; when no rhythm runs, the new index takes effect at the next load.
		if (mRhythmStream != 0) {
			// The tempo change requires to stop the current rhythm and reload...
			mSoundPool.stop(mRhythmStream);
			loadPlayRhythm();
		}
	}

	int getButton(float x, float y) {
		int button = -1;
		// A y of exactly 0.25 of the height also passes getSlider; onTouch tests buttons first, so
		// the button wins.
		if (y < mHeight * BUTTON_Y_OFFSET || y > mHeight * BLACK_KEY_Y_OFFSET) {
			return button;
		}
		// For x at 0.62 of the width, (0.62 - 0.44) / 0.08 = 2.25, floored to 2, the rhythm
		// button; points left of 0.44 floor to negative slots and points past 0.92 to slot 6 or
		// more, and both keep -1.
		switch((int)Math.floor(((x / mWidth) - BUTTON_X_OFFSET) / BUTTON_WIDTH)) {
		case 0:
			button = 0;
			break;
		case 1:
			button = 1;
			break;
		case 2:
			button = 2;
			break;
		case 3:
			button = 3;
			break;
		case 4:
			button = 4;
			break;
		case 5:
			button = 5;
			break;
		}
		return button;
	}

	int getKey(float x, float y) {
		int key = -1;
		// Returns a semitone number 0..16, or -1 above the keyboard or in a gap.
		if (y < mHeight * (BLACK_KEY_Y_OFFSET)) {
			return key;
		}
		if (y < mHeight * (WHITE_KEY_Y_OFFSET)) {
			// Black keys
			int index = (int)Math.floor(((x / mWidth) - BLACK_KEY_X_OFFSET) / KEY_WIDTH);
			// Black slots 2 and 5 match no key; slots 0 and 1 give 1 and 3, slots 3 and 4 give 6
			// and 8, and slots 6 to 8 give 11, 13 and 15.
			switch(index) {
			case 0:
			case 1:
				key = (index * 2) + 1;
				break;
			case 3:
			case 4:
				key = (index * 2);
				break;
			case 6:
			case 7:
			case 8:
				key = (index * 2) - 1;
				break;
			default:
				break;
			}
		}
		else {
			// White keys
			int index = (int)Math.floor(((x / mWidth) - WHITE_KEY_X_OFFSET) / KEY_WIDTH);
			// White slots 0..9 give 0, 2, 4, 5, 7, 9, 10, 12, 14, 16, so together with the black
			// keys each number from 0 to 16 occurs once. For x at 0.40 of the width, (0.40 - 0.07)
			// / 0.087 ≈ 3.79, slot 3, key 5.
			switch(index) {
			case 0:
			case 1:
			case 2:
				key = (index * 2);
				break;
			case 3:
			case 4:
			case 5:
				key = (index * 2) - 1;
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				key = (index * 2) - 2;
				break;
			default:
				break;
			}
		}
		return key;
	}

	int getSlider(float x, float y) {
		int slider = -1;
		if (y < mHeight * SLIDER_Y_OFFSET || y > mHeight * BUTTON_Y_OFFSET) {
			return slider;
		}
		// For x at 0.70 of the width, (0.70 - 0.40) / 0.20 = 1.5, floored to 1, the sound slider.
		switch((int)Math.floor(((x / mWidth) - SLIDER_X_OFFSET) / SLIDER_WIDTH)) {
		case 0:
			slider = 0;
			break;
		case 1:
			slider = 1;
			break;
		case 2:
			slider = 2;
			break;
		default:
			break;
		}
		return slider;
	}

	void handleButton(int button) {
		switch(button) {
		case 0:
			// 'Tempo +' button, adjust rhythm tempo up
			adjustTempo(1);
			break;
		case 1:
			// 'Tempo -' button, adjust rhythm tempo down
			adjustTempo(-1);
			break;
		case 2:
			// 'Start rhythm' button, start/stop rhythm
			startStopRhythm();
			break;
		case 3:
			// 'Start demo' button, start/stop demo
			startStopDemo();
			break;
		case 4:
			// 'Aha...' button
			mSoundPool.play(mAhaSound, 1.0f, 1.0f, 1, 0, 1.0f);
			break;
		case 5:
			// 'Da da da...' button
			mSoundPool.play(mDaSound, 1.0f, 1.0f, 1, 0, 1.0f);
			break;
		default:
			break;
		}
	}

	void handleSlider(int slider) {
		switch(slider) {
		case 0:
			// 'Select octave' slider, select octave
			selectOctave();
			break;
		case 1:
			// 'Select sound' slider, select tone sound
			selectSound();
			break;
		case 2:
			// 'Select mode', select mode
			selectMode();
			break;
		default:
			break;
		}
	}

	boolean isButton(float x, float y) {
		return -1 != getButton(x, y);
	}

	boolean isKeyboard(float x, float y) {
		return -1 != getKey(x, y);
	}

	boolean isSlider(float x, float y) {
		return -1 != getSlider(x, y);
	}

	void loadPlayRhythm() {
		// Unloading first means only one rhythm sample is held at a time.
		mSoundPool.unload(mRhythmSound);
		mRhythmSound = mSoundPool.load(getApplicationContext(),
			mRhythm[mRhythmIndex][mTempoIndex], 1
		);
		// SoundPool loads in the background and play returns 0 while it cannot start the sample,
		// so this retries until a looping stream (loop -1) starts; the non-zero id also marks the
		// rhythm as playing.
		do {
			mRhythmStream = mSoundPool.play(mRhythmSound, 1.0f, 1.0f, 1, -1, 1.0f);
		}
		while (mRhythmStream == 0);
	}

	/// Inherited methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Play all sounds on the music stream
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		// Loads the defaults, Piano in the Middle column and Rock-1 at tempo 0, plus both effects;
		// the pool plays at most 5 streams at once.
		mToneSound = mSoundPool.load(this, mSound[mSoundIndex][mOctaveIndex], 1);
		mRhythmSound = mSoundPool.load(this, mRhythm[mRhythmIndex][mTempoIndex], 1);
		mDaSound = mSoundPool.load(this, R.raw.dadada, 1);
		mAhaSound = mSoundPool.load(this, R.raw.aha, 1);

		// Lets the volume keys adjust the same stream the pool plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.main);
		View v = findViewById(R.id.main_image);
		v.setOnTouchListener(this);
		// onTouch reads these again on every event.
		mHeight = v.getHeight();
		mWidth = v.getWidth();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Frees every loaded sample; the pool cannot be used after this.
		mSoundPool.release();
	}

	@Override
	public void onPause() {
		super.onPause();

		mSoundPool.stop(mToneStream);
		mSoundPool.stop(mRhythmStream);
		// Resetting to 0 makes the next rhythm press open the chooser instead of stopping an ended
		// stream.
		mRhythmStream = 0;

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		// Re-read on each event so the hit tests follow the view's current size.
		mHeight = v.getHeight();
		mWidth = v.getWidth();

		// ACTION_MASK drops the pointer-index bits; only down, move and up are handled.
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		{
			float x = e.getX();
			float y = e.getY();
			// Keyboard is tested first, then buttons, then sliders.
			if (isKeyboard(x, y)) {
				mKeyDown = getKey(x, y);
				startPlay(mKeyDown);
			}
			else if (isButton(x, y)) {
				handleButton(getButton(x, y));
			}
			else if (isSlider(x, y)) {
				handleSlider(getSlider(x, y));
			}
			break;
		}
		case MotionEvent.ACTION_MOVE:
		{
			float x = e.getX();
			float y = e.getY();
			// Sliding from key 4 to key 5 stops the first note and starts the second; sliding off
			// the keyboard only stops; sliding onto a key from elsewhere only starts.
			int prevKey = mKeyDown;
			mKeyDown = getKey(x, y);
			if (-1 != prevKey && mKeyDown != prevKey) {
				// Key changed
				stopPlay();
			}
			if (-1 != mKeyDown && mKeyDown != prevKey) {
				startPlay(mKeyDown);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (-1 != mKeyDown) {
				mKeyDown = -1;
				stopPlay();
			}
			break;
		}

        // Returning true consumes ACTION_DOWN, so the later MOVE and UP events keep coming to this
        // listener.
        return true;
	}

	void selectMode() {
		final CharSequence[] items = { MODE_PLAY, MODE_REC, MODE_CALC, MODE_OFF };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(MODE);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Reference comparison works because items holds the same constant objects.
				if (items[item] == MODE_PLAY) {
					// Play mode
					Toast.makeText(
						getApplicationContext(), 
						"Play mode selected", 
						Toast.LENGTH_SHORT
					).show();
				}
				else if (items[item] == MODE_REC) {
					// Record mode
					Toast.makeText(
						getApplicationContext(), 
						"Sorry!\nRecording mode not yet implemented", 
						Toast.LENGTH_LONG
					).show();
				}
				else if (items[item] == MODE_CALC) {
					// Calculator
					Intent calc = new Intent(Intent.ACTION_MAIN);
					// If no activity matches this explicit component, startActivity throws
					// ActivityNotFoundException, which the catch turns into a toast.
					calc.setComponent(
						new ComponentName(
							"com.android.calculator2",
							"com.android.calculator2.Calculator"
						)
					);
					try {
						startActivity(calc);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(
							getApplicationContext(), 
							"Sorry!\nThis version of Android lacks the used Calculator class", 
							Toast.LENGTH_LONG
						).show();
					}
				}
				else if (items[item] == MODE_OFF) {
					// Exit mode
					finish();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void selectOctave() {
		final CharSequence[] items = { OCTAVE_HIGHER, OCTAVE_HIGH, OCTAVE_MIDDLE, OCTAVE_LOW };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(OCTAVE);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The dialog item index is the mSound column.
				mOctaveIndex = item;
				// Unloads the old tone before loading the new one, so the pool holds one tone
				// sample.
				mSoundPool.unload(mToneSound);
				mToneSound = mSoundPool.load(
					getApplicationContext(), mSound[mSoundIndex][mOctaveIndex], 1
				);
				Toast.makeText(
					getApplicationContext(), 
					"Octave selected: " + items[item], 
					Toast.LENGTH_SHORT
				).show();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Reached from startStopRhythm only while no rhythm plays.
	 */
	void selectRhythm() {
		final CharSequence[] items = { 
			RHYTHM_MARCH,
			RHYTHM_WALTZ,
			RHYTHM_4BEAT,
			RHYTHM_SWING,
			RHYTHM_ROCK1,
			RHYTHM_ROCK2,
			RHYTHM_BOSSANOVA,
			RHYTHM_SAMBA,
			RHYTHM_RHUMBA,
			RHYTHM_BEGUINE,
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(RHYTHM);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The dialog item index is the mRhythm row.
				mRhythmIndex = item;
				Toast.makeText(
					getApplicationContext(),
					"Rhythm selected: " + items[item],
					Toast.LENGTH_SHORT
				).show();
				// Starts at once at the current tempo; dismissing the dialog without a choice
				// leaves the rhythm off.
				loadPlayRhythm();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void selectSound() {
		final CharSequence[] items = { 
			SOUND_PIANO, SOUND_FANTASY, SOUND_VIOLIN, SOUND_FLUTE, SOUND_GUITAR,
			SOUND_ADSR61079130, SOUND_ADSR70099924, SOUND_ADSR35354512, SOUND_ADSR15668400, SOUND_ADSR80111400
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(SOUND);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The dialog item index is the mSound row; the octave column is kept.
				mSoundIndex = item;
				mSoundPool.unload(mToneSound);
				mToneSound = mSoundPool.load(
					getApplicationContext(), mSound[mSoundIndex][mOctaveIndex], 1
				);
				Toast.makeText(
					getApplicationContext(), 
					"Sound selected: " + items[item], 
					Toast.LENGTH_SHORT
				).show();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void startPlay(int key) {
		// Rate 2^((key - 5) / 12) makes key 5 play at the sample's own pitch and each key a
		// semitone apart: key 0 gives about 0.749 and key 16 about 1.888, both inside SoundPool's
		// 0.5..2.0 rate range. Loop 0 plays once, and the new id replaces any earlier mToneStream.
		mToneStream = mSoundPool.play(
			mToneSound, 1.0f, 1.0f, 1, 0, (float)Math.pow(2.0, (key - 5) / 12.0)
		);
	}

	void startStopDemo() {
		// A null player means no demo is playing, so this press starts one; otherwise it stops it.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.demo);
			mMediaPlayer.start();
			// Releasing and nulling at the end lets the next press start the demo again.
			mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					mMediaPlayer = null;
				}
			});
		}
		else {
			// A second press stops the demo by releasing the player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	void startStopRhythm() {
		// mRhythmStream serves as the on/off flag; starting goes through the rhythm chooser.
		if (mRhythmStream == 0) {
			// Start rhythm
			selectRhythm();
		}
		else {
			// Stop rhythm
			mSoundPool.stop(mRhythmStream);
			mRhythmStream = 0;
		}
	}

	void stopPlay() {
		// Stops only the most recent note stream.
		mSoundPool.stop(mToneStream);
	}
}
