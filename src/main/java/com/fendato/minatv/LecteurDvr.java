/*
 * Plays, full screen, the video URI passed in the launching intent's "dieuleul" extra, with a
 * MediaController attached. onCreate starts StartStreamTask. That task does no background work, so
 * playStream runs on the main thread in onPostExecute, after onCreate has returned. The progress
 * bar stays visible until the video is prepared or reports an error. onKeyDown handles remote
 * media keys for pause, play and toggle, and closes the player on the digit 0 key.
 */
package com.fendato.minatv;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

public class LecteurDvr extends Activity {
	
	TextView desctv,nametv;
	Button bFermer;
	private Handler handler;
	Runnable runnable;
	private boolean Running = true;
	private int number = 0;
	/**
	 * Tracks whether the video is playing for the play/pause toggle. It starts true because
	 * playStream starts playback right away.
	 */
	public Boolean playing = true;
	ProgressBar pb;
	VideoView vView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lecteurdvr);
		vView = findViewById(R.id.snchanelplayer);
		 pb = findViewById(R.id.progressBar1);
		new StartStreamTask().execute();
	}
	
	public void playStream() {
		MediaController mc = new MediaController(this);
	    mc.setAnchorView(vView);
	    mc.setMediaPlayer(vView);
	    vView.setMediaController(mc);
	    
		vView.requestFocus();
		// Precondition: the intent must carry extras with a "dieuleul" string. getExtras() returns
		// null when there are no extras, and this line would throw.
		vView.setVideoURI(Uri.parse(getIntent().getExtras().getString("dieuleul")));
		
		// Returning true marks the error as handled, so VideoView does not show its own error
		// dialog. Only the spinner is hidden.
		vView.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer mp, int n1,
			int n2) {
			pb.setVisibility(ProgressBar.GONE);
			return true;
			}
			});
		// Calling start before the video is prepared only records the wish to play. onPrepared
		// hides the spinner and calls start again once the stream is ready.
		vView.start();
		vView.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
			pb.setVisibility(ProgressBar.GONE);
			vView.start();
			number=1;
			}
			});
				
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These are separate if blocks, but one keyCode can match only one of them. Every key,
		// handled or not, is still passed to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
		    
			Toast.makeText(getApplicationContext(), "Pause",Toast.LENGTH_LONG).show();
		    vView.pause();
		    playing = false;
		    }
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
		    
			Toast.makeText(getApplicationContext(), "Play",Toast.LENGTH_LONG).show();
		    vView.start();
		    playing = true;
		    }
		// digit 0 key closes the player
		if (keyCode == KeyEvent.KEYCODE_0) {
			finish();
		    }
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
			
		    // For example, if playing is true, the first toggle press pauses and sets it false,
		    // and the next press resumes. A separate PAUSE or PLAY key keeps the flag in step.
		    if (playing) {
			Toast.makeText(getApplicationContext(), "Pause",Toast.LENGTH_LONG).show();
			vView.pause();
			playing = false;
			    } else {
					Toast.makeText(getApplicationContext(), "Play",Toast.LENGTH_LONG).show();
					vView.start();
					playing = true;
			    }
			    }
		return super.onKeyDown(keyCode, event);
		}
	private class StartStreamTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			playStream();
			
		}
		
	}
			
		
}
