/*
 * Records microphone audio into an MPEG-4 file in the uploads folder and plays the latest
 * recording back, with one button toggling record/stop and another toggling play/stop. Starting
 * either action first stops the other, and the same Handler runnable shows elapsed time for
 * whichever is running. getRecordedAudio stops recording and returns the file path, and onPause
 * stops both.
 */
package com.norraria.lib.fragment;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.view.TypedTextView;

import java.io.File;
import java.io.IOException;

public class SoundRecorderFragment extends BaseFragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {

	/**
	 * Non-null only while recording, so it doubles as the recording state.
	 */
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer = null;
	/**
	 * Absolute path of the latest recording; null until a recording is first started.
	 */
	private String currentFilename;
	
	private Button recStopButton;
	private Button playbackButton;
	
	private TypedTextView tvCurrentTime;
	private Handler timeHandler = new Handler();
	private long refTime = 0;
	/**
	 * Reposts itself through updateTime until stopTimeUpdates removes it.
	 */
	private Runnable timeRunnable = new Runnable() {
		
		public void run() {
			updateTime();
		}
	};

		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_sound_recorder, container, false);
		
		recStopButton = (Button)v.findViewById(R.id.btn_recorder_rec_stop);
		playbackButton = (Button)v.findViewById(R.id.btn_recorder_play);
		
		recStopButton.setOnClickListener(this);
		playbackButton.setOnClickListener(this);
		
		tvCurrentTime = (TypedTextView)v.findViewById(R.id.tv_recorder_duration);
		
		return v;
	}

	/**
	 * Stops and releases any running recorder before handing out the path; returns null if nothing
	 * was ever recorded.
	 */
	public String getRecordedAudio() {
		stop();
		
		return currentFilename;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		stop();
		stopPlaying();
	}

	private void recStopAction() {
		stopPlaying();
		
		if(mRecorder != null) {
			stop();
		}
		else {
			startTimeUpdates();
			
			recStopButton.setBackgroundResource(R.drawable.btn_recorder_stop);
			
			// Source and output format are set before output file and encoder, and prepare comes
			// before start, as MediaRecorder requires.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			
			String filePath = Utils.generateFilename("m4a");
			File newFile = new File(FileProxy.getUploadsFolder(), filePath);
			
			// The path is kept even if starting fails below, so getRecordedAudio can return a path
			// whose file may be empty.
			currentFilename = newFile.getAbsolutePath();
			
			mRecorder.setOutputFile(currentFilename);
			
			
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			
			// On failure the recorder is released and the controls are reset.
			try {
			 mRecorder.prepare();
			 mRecorder.start();
			} catch (IllegalStateException e) {
			 e.printStackTrace();
			 stop();
			} catch (IOException e) {
			 e.printStackTrace();
			 stop();
			} catch (Exception e) {
			 e.printStackTrace();
			 stop();
			}
			
		}
	}
	
	private void stop() {
		stopTimeUpdates();
		
		if(mRecorder != null) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
				// for example when stopped right after starting; catching it lets release still
				// run.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		
		recStopButton.setBackgroundResource(R.drawable.btn_recorder_rec);
	}
	
	private void playbackRecording() {
		stop();
		
		if(mPlayer != null) {
			stopPlaying();
		}
		else {
			if(currentFilename != null) {
				File f = new File(currentFilename);

				// Plays only a recording that exists and has data.
				if(f.exists() && f.length() > 0)
					startPlaying();
			}
		}
	}
	
	private void startPlaying() {
		playbackButton.setBackgroundResource(R.drawable.btn_recorder_stop);
		startTimeUpdates();
		
		mPlayer = new MediaPlayer();
		
		try {
			mPlayer.setDataSource(currentFilename);
			// On completion, onCompletion calls stopPlaying to reset the button and stop the
			// timer.
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlaying();
		}
		
	}
	
	private void stopPlaying() {
		
		stopTimeUpdates();
		
		playbackButton.setBackgroundResource(R.drawable.btn_recorder_play);
		if(mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		
	}

	
	public void onClick(View v) {
		if(v.getId() == R.id.btn_recorder_rec_stop) {
			recStopAction();
		}
		else if(v.getId() == R.id.btn_recorder_play) {
			playbackRecording();
		}
	}
	
	private void startTimeUpdates() {
		// Resetting refTime makes the display count from zero for each recording or playback.
		this.refTime = System.currentTimeMillis();
		timeHandler.post(timeRunnable);
	}
	
	private void stopTimeUpdates() {
		timeHandler.removeCallbacks(timeRunnable);
	}
	
	private void updateTime() {
		long duration = System.currentTimeMillis() - refTime;
		tvCurrentTime.setText(Utils.getElapsedTimeMinutesSecondsString(duration));
		
		// Re-arms itself to refresh the display every 500 ms.
		timeHandler.postDelayed(timeRunnable, 500);
	}

	public void onCompletion(MediaPlayer mp) {
		stopPlaying();
	}


	
}
