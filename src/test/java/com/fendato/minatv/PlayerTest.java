/*
 * Checks the two player activities and the menu. Each player is started with an intent that
 * carries the stream address under the extra "dieuleul". Its background start-up task is drained
 * through Host.finishTasks, and the shadow VideoView must then hold that address in a started
 * state. The first test feeds remote keys and checks the video state and the latest toast after
 * each one. PlayerTest calls Host only statically and does not extend it, so no server starts for
 * these tests.
 */
package com.fendato.minatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private static final String STREAM = "http://127.0.0.1/live/channel1.m3u8";

	/** Gives the player's video view once its start-up task is done: the stream is set up and started once. */
	private static ShadowVideoView play(Activity player) throws InterruptedException {
		Host.finishTasks();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.snchanelplayer));
		assertEquals(STREAM, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// A second start() call would also leave START as the previous state, so this proves the
		// stream was started just once.
		assertNotEquals(ShadowVideoView.START, video.getPrevVideoState());
		return video;
	}

	/**
	 * The key goes straight to onKeyDown as a single ACTION_DOWN event, with no dispatch and no
	 * key-up.
	 */
	private static void press(Activity player, int keyCode, int videoState, String toast, ShadowVideoView video) {
		player.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		assertEquals(videoState, video.getCurrentVideoState());
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static Intent stream(Class<?> player) {
		return new Intent(RuntimeEnvironment.getApplication(), player).putExtra("dieuleul", STREAM);
	}

	@Test
	public void playerPlaysTheStreamAndAnswersTheRemoteKeys() throws InterruptedException {
		LecteurDvr player = Robolectric.buildActivity(LecteurDvr.class, stream(LecteurDvr.class)).setup().get();
		ShadowVideoView video = play(player);
		View progress = player.findViewById(R.id.progressBar1);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The prepared callback is fired by hand with a null player; that callback is what hides
		// the progress bar.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, progress.getVisibility());

		press(player, KeyEvent.KEYCODE_MEDIA_PAUSE, ShadowVideoView.PAUSE, "Pause", video);
		press(player, KeyEvent.KEYCODE_MEDIA_PLAY, ShadowVideoView.START, "Play", video);
		// PLAY_PAUSE toggles, moving START to PAUSE here and back to START on the next press.
		press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, ShadowVideoView.PAUSE, "Pause", video);
		press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, ShadowVideoView.START, "Play", video);
		assertFalse(player.isFinishing());
		// A key with no media meaning, here 0, finishes the player.
		player.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
		assertTrue(player.isFinishing());
	}

	@Test
	public void tvPlayerPlaysTheStreamAndBackClosesItWithNoAdLoaded() throws InterruptedException {
		LecteurDvrTV player = Robolectric.buildActivity(LecteurDvrTV.class, stream(LecteurDvrTV.class)).setup().get();
		play(player);
		// The InterstitialAd class in this build never reports loaded, so back closes the TV
		// player directly.
		player.onBackPressed();
		assertTrue(player.isFinishing());
	}

	@Test
	public void menuShowsItsLayout() {
		MenuG menu = Robolectric.buildActivity(MenuG.class).setup().get();
		// The content frame holds the inflated layout as its first child, and that layout's first
		// child must be the title TextView.
		ViewGroup layout = (ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("MinaTV", ((TextView) layout.getChildAt(0)).getText().toString());
	}
}
