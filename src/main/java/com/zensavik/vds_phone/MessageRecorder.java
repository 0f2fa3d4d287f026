/*
 * Records microphone audio into an AMR file in the app's files folder and, on Save, stores the
 * typed title with that file's path. A non-null mRecorder means recording is running, and mFile is
 * the last unsaved take; updateButtons sets the buttons from just these two fields. Pausing stops
 * recording but keeps the take, and destroying the activity deletes a take that was never saved.
 */
package com.zensavik.vds_phone;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Records the message a caller hears while the user is unavailable. The saved take is listed in
 * the "AudioTracksName" preferences as title -> absolute file path, where PresenceSettings reads
 * it.
 */
public class MessageRecorder extends Activity {
	private static final String TAG = "MessageRecorder";
	private static final int CODE_RECORD = 401;
	private static final long LEVEL_INTERVAL = 100;

	private SoundAmplitudeView mLevel;
	private EditText mTitle;
	private Button mBtnRecord;
	private Button mBtnStop;
	private Button mBtnSave;

	private MediaRecorder mRecorder;
	/** The last take, not yet saved. */
	private File mFile;
	private final Handler mHandler = new Handler();
	/**
	 * Reads the highest amplitude since the previous read and posts itself again; the loop ends
	 * once mRecorder is null.
	 */
	private final Runnable mLevelUpdate = new Runnable() {
		@Override
		public void run() {
			if (mRecorder != null) {
				mLevel.set(mRecorder.getMaxAmplitude());
				mHandler.postDelayed(this, LEVEL_INTERVAL);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_recorder);
		mLevel = (SoundAmplitudeView) findViewById(R.id.recorder_level);
		mTitle = (EditText) findViewById(R.id.recorder_title);
		mBtnRecord = (Button) findViewById(R.id.recorder_record);
		mBtnStop = (Button) findViewById(R.id.recorder_stop);
		mBtnSave = (Button) findViewById(R.id.recorder_save);
		updateButtons();
	}

	public void onRecord(View v) {
		// A nonzero count means the permission was just requested, so nothing is recorded this
		// time.
		if (PermissionManager.checkRequiredPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO },
				CODE_RECORD) > 0)
			return;
		// Deletes any earlier unsaved take, so at most one take file is waiting.
		discardTake();
		mFile = new File(getFilesDir(), "message_" + System.currentTimeMillis() + ".amr");
		mRecorder = new MediaRecorder();
		// The setters must run in this order before prepare and start; an out-of-order or failing
		// call throws, which the catch handles.
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFile.getAbsolutePath());
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "Cannot start recording: " + e.getMessage());
			// Releases the native recorder and clears both fields, so the buttons show the idle
			// state.
			mRecorder.release();
			mRecorder = null;
			discardTake();
			Toast.makeText(this, R.string.recorder_failed, Toast.LENGTH_LONG).show();
			updateButtons();
			return;
		}
		mLevel.reset();
		mHandler.post(mLevelUpdate);
		updateButtons();
	}

	public void onStopRecording(View v) {
		stopRecording();
		updateButtons();
	}

	public void onSave(View v) {
		String title = mTitle.getText().toString().trim();
		if (title.isEmpty()) {
			mTitle.setError(getString(R.string.recorder_no_title));
			return;
		}
		stopRecording();
		// Null here when stopRecording discarded a take whose stop failed.
		if (mFile == null || !mFile.exists()) {
			Toast.makeText(this, R.string.recorder_failed, Toast.LENGTH_LONG).show();
			updateButtons();
			return;
		}
		getSharedPreferences("AudioTracksName", MODE_PRIVATE).edit().putString(title, mFile.getAbsolutePath()).apply();
		Log.d(TAG, "Saved message '" + title + "' as " + mFile);
		// Clearing mFile keeps onDestroy's discardTake from deleting the saved file.
		mFile = null;
		finish();
	}

	public void onCancel(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRecording();
		updateButtons();
	}

	@Override
	protected void onDestroy() {
		stopRecording();
		discardTake();
		super.onDestroy();
	}

	private void stopRecording() {
		if (mRecorder == null)
			return;
		// Stops the level loop before the recorder is released.
		mHandler.removeCallbacks(mLevelUpdate);
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() leaves no valid file
			Log.e(TAG, "Recording failed: " + e.getMessage());
			discardTake();
		}
		mRecorder.release();
		mRecorder = null;
	}

	private void discardTake() {
		if (mFile != null && !mFile.delete())
			Log.d(TAG, "Could not delete " + mFile);
		mFile = null;
	}

	private void updateButtons() {
		boolean recording = mRecorder != null;
		mBtnRecord.setEnabled(!recording);
		mBtnStop.setEnabled(recording);
		// Save stays enabled while recording because onSave stops the recording itself.
		mBtnSave.setEnabled(recording || mFile != null);
	}
}
