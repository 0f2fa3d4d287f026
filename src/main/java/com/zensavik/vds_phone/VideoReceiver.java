/*
 * Shows a live video stream in a SurfaceView during a call, played either through the platform
 * MediaPlayer (mode 0) or through native FFmpeg-backed methods (mode 1). showVideo(true) makes the
 * view visible, registers a broadcast receiver for the stream address and starts a 30-second
 * timeout. The receiver builds mUri and calls playVideo if the surface exists and the video is
 * active; otherwise surfaceCreated plays it later. Playback failures go through onError, which
 * retries after one second up to five times before hiding the video and showing the owner's
 * no-video panel. The surface callbacks, receiver, timers and background preparation task all
 * share mUri, mActive and the player state.
 */
package com.zensavik.vds_phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.zendelix.apps.vds_common_library.CommonDefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class VideoReceiver implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
, MediaPlayer.OnCompletionListener {
	private static final String TAG = "VideoReceiver";

	private MainActivity mOwner = null;
	private SurfaceView mPreview = null;
	private SurfaceHolder holder;
	/**
	 * 0 selects MediaPlayer and 1 selects the native path; it changes only through setVideoMode.
	 */
	private int mPlayMode = 0;
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Counts errors since the last doCleanUp; onError retries while it is at most mVideoErrorMax,
	 * so the sixth consecutive error stops the video.
	 */
	private int mVideoErrorCount = 0;
	private int mVideoErrorMax = 5;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	/**
	 * True between surfaceCreated and surfaceDestroyed; CommandReceiver plays at once only when it
	 * is set.
	 */
	private boolean mSurfaceCreated = false;
	/**
	 * Stream address set by CommandReceiver; cleared by doCleanUp and by a successful native init,
	 * which stops a later surfaceCreated from starting that stream again.
	 */
	private String mUri = null;
	private CountDownTimer mLoaderTimeout;
	private CommandReceiver mReceiver;
	private IntentFilter mFilter;
	private boolean mIsReceiverRegistered = false;
	/**
	 * Time of the last error report sent to the service, starting at construction time; onError
	 * sends at most one report per second.
	 */
	private long errorTime = new Date().getTime();
	/**
	 * Whether the video has been asked to show; toggled only by showVideo and checked before
	 * playback starts or a retry runs.
	 */
	private boolean mActive = false;
	/**
	 * Taken from the 'useRemoting' extra; when true, errors are not reported to the service and
	 * entrance panels need a low-resolution stream.
	 */
	private boolean mUsingRemoting = false;

	// FFMPEG data
	private FFMpegPrepare mFFmpegTask = null;
	/**
	 * 16:9 sizes from widest to narrowest; bestResolutionMatch takes the first whose width fits
	 * the screen.
	 */
	private Point[] validResolutions = {
			new Point(1280, 720), new Point(854, 480), new Point(768, 432),
			new Point(640,360), new Point(512,288), new Point(320, 180)
	};

	protected int resolutionIndex;
	protected VideoStatus videoStatus = VideoStatus.VS_NONE;
	/**
	 * Stream size read from the native side after a successful init; while it is null, videoResize
	 * in mode 1 does nothing.
	 */
	Point resolution = null;

	enum VideoStatus {
		VS_NONE,
		VS_INIT,
		VS_SETUP,
		VS_READY,
		VS_RUNNING,
		VS_ERROR
	}

	/**
	 * The context must be a MainActivity or the cast throws. The preview starts hidden with this
	 * object as its surface callback, and the stored video-mode preference picks the playback
	 * mode, so mode 1 loads the native libraries here.
	 */
	public VideoReceiver (Context context, SurfaceView preview) {	
		mOwner = (MainActivity) context;
		mPreview = preview;
		mPreview.setVisibility(View.GONE);
		holder = mPreview.getHolder();
		holder.addCallback(this);
		mReceiver = new CommandReceiver();
		mFilter = new IntentFilter("com.zensavik.intent.action.COMMAND");
		SharedPreferences settings =  
			context.getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
		boolean useFFmpeg = settings.getBoolean("pref_videomode", false);
		setVideoMode(useFFmpeg ? 1 : 0);
	}

	/**
	 * Libraries load only on a change into mode 1, in this fixed order; switching back to mode 0
	 * just changes the mode.
	 */
	public void setVideoMode(int mode) {
		if (mode != mPlayMode) {
			if (mode == 1) {	// ffmpeg
				System.loadLibrary("avutil");
				System.loadLibrary("swscale");
				System.loadLibrary("avcodec");
				System.loadLibrary("avformat");
				System.loadLibrary("ffvideo");
			}
		}
		mPlayMode = mode;
	}

	/**
	 * The flag stops repeated calls from registering twice; only senders holding
	 * MainActivity.PERMISSION_BROADCAST reach the receiver.
	 */
	private void registerCommandReceiver() {
		Log.i(TAG, "registerCommandReceiver (mIsReceiverRegistered: " + mIsReceiverRegistered + ")");
		if (!mIsReceiverRegistered) {
			mOwner.registerReceiver(mReceiver, mFilter, MainActivity.PERMISSION_BROADCAST, null);
			mIsReceiverRegistered = true;
		}
	}
	
	/**
	 * The flag guard skips unregistering when nothing is registered, which the platform would
	 * reject with an IllegalArgumentException.
	 */
	private void unregisterCommandReceiver() {
		Log.i(TAG, "unregisterCommandReceiver (mIsReceiverRegistered: " + mIsReceiverRegistered + ")");
		if (mIsReceiverRegistered) {
			mOwner.unregisterReceiver(mReceiver);
			mIsReceiverRegistered = false;
		}
	}

	/**
	 * A repeated value returns early. Showing only arms the receiver and the timeout, and playback
	 * waits for the address. In mode 1 the first hide branch runs only while a preparation task
	 * reference is held; once playback starts that reference is null, so the else branch runs
	 * doCleanUp, which also calls naStop and resets state. Both branches post the hide to the UI
	 * thread.
	 */
	public void showVideo(boolean value) {
		if (value == mActive) {
			Log.d(TAG, "[showVideo] skip command because video already "+mActive);
			return;
		}
		mActive = value;

		if (mActive) {
			Log.d(TAG, "going to show video frame");

			mPreview.setVisibility(View.VISIBLE);
			registerCommandReceiver();
			startVideoTimeout();

		} else {
			Log.d(TAG, "going to hide video frame");
			if ((mPlayMode == 1) && (mFFmpegTask != null)) {
				Log.d(TAG, "ffmpeg task was running...");
				Log.d(TAG, "ffmpeg canceled: "+mFFmpegTask.cancel(true));
				mFFmpegTask = null;
				naStop();

				unregisterCommandReceiver();

				if (mPreview.getVisibility() != View.GONE) {
					mOwner.runOnUiThread(new Runnable ()  {
						public void run () {
							mPreview.setVisibility(View.GONE);
						}
					});
				}
				
			} else {
				doCleanUp();

				unregisterCommandReceiver();

				if (mPreview.getVisibility() != View.GONE) {
					mOwner.runOnUiThread(new Runnable ()  {
						public void run () {		
							mPreview.setVisibility(View.GONE);
						}
					});
				}
			}
		}
	}

	/**
	 * Restarts a 30-second countdown ticking every 2 seconds; if no address arrives first,
	 * onFinish hides the video. CommandReceiver cancels it when the address is received.
	 */
	public void startVideoTimeout(){
		if (mLoaderTimeout != null) {
			mLoaderTimeout.cancel();
			mLoaderTimeout = null;
		}

		mLoaderTimeout = new CountDownTimer(30000, 2000) {
			@Override public void onTick(long aMillisUntilFinished) {
				Log.d(TAG, "Video timout tick: " + aMillisUntilFinished);
			}
			@Override public void onFinish() {
				Log.d(TAG, "Video Timeout!!!");
				showVideo(false);
			}
		};
		mLoaderTimeout.start();
	}

	private class CommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ipAddress = null;
			// Only CMD_VDS_GET_IP_BY_OBJECT_ID is handled; other command ids are ignored.
			int commandId = intent.getIntExtra("command", 0);

			if (commandId == CommonDefs.CMD_VDS_GET_IP_BY_OBJECT_ID) {
				// Unregistered at once so only the first reply is handled until the next
				// showVideo.
				unregisterCommandReceiver();
		        if (mLoaderTimeout != null) {
		        	mLoaderTimeout.cancel();
		        }

		        ArrayList<String> ips = null;

		        // A 'videoUris' list takes precedence over the single 'value' address.
		        if (intent.hasExtra("videoUris")) {
			        ips = intent.getStringArrayListExtra("videoUris");
		        } else {
		        	ipAddress = intent.getStringExtra("value");
		        }
		        
		        if (ips != null) {
		        	Log.i(TAG, "use videoUris with len " + ips.size());
			        if (ips.isEmpty()) {
						videoError();
						return;
			        } else {
			        	String currentId = mOwner.searchCallInfo(mOwner.mCurrentObjectId).realId;
			        	mUsingRemoting = intent.getBooleanExtra("useRemoting", false);
				        
			        	if (mUsingRemoting && MainActivity.isEntrancePanel(currentId)) {
					        Log.d(TAG, "Searching a low resolution stream ...");

					        boolean found = false;
				        	for (String ip : ips) {
				        		Log.d(TAG, "Evaluating "+ip+" = "+ip.endsWith("low"));
				        		if(ip.endsWith("low")) {
				        			found = true;
				        			mUri = ip;
					        		break;
				        		}
				        	}
				        	if (!found) {
							    Log.d(TAG, "Low resolution stream not found, skip video.");
								videoError();
								return;
				        	}
				        } else {
					        // Otherwise the first URI is used and the rest are not checked.
					        mUri = ips.get(0);
				        }
			        	
				        // A '--VOID--' entry fails the same way as an empty list.
				        if (mUri.contentEquals("--VOID--")) {
							videoError();
							return;
				        }
			        }
		        } else if (ipAddress != null) {
			        Log.i(TAG, "use ip address");
			        if (ipAddress.isEmpty()) {
						videoError();
						return;
			        } else {
			        		mUri = "rtsp://" + ipAddress + ":8554/camera";
			        }
		        } else {
				    Log.e(TAG, "ip address is null or empty, back to no video");
					videoError();
					return;
		        }
		        
		        Log.i(TAG, "Received ip for video stream: " + mUri);
		        
				// Playback needs both a surface and an active video; without a surface yet,
				// surfaceCreated later plays the stored mUri.
				if (mSurfaceCreated && mActive) {
					Log.d(TAG, "CommandReceiver calling playVideo()");
					playVideo();
				} else {
					mOwner.hideLoadingVideoPanel();
				}
		    }
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called: " + format + " - " + width + " - " + height);
	}

	/**
	 * In mode 0 the player is released, so surfaceCreated builds a new one bound to the holder; in
	 * mode 1 the whole video is hidden instead.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");

		mSurfaceCreated = false;
		if (mPlayMode != 1)	
			stopMediaPlayer();
		else
			showVideo(false);
	}

	/**
	 * Binds the output before any playback: MediaPlayer gets the holder and the native side gets
	 * the Surface.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called");
		mSurfaceCreated = true;

		if (mPlayMode != 1) {
			prepareMediaPlayer();
		} else {
			naSetSurface(holder.getSurface());
		}
		if (mUri != null) {
			Log.d(TAG, "surfaceCreated call playVideo()");
			playVideo();
		}
	}

	/**
	 * Only the height is set and the width comes from the layout; the preview must sit in a
	 * RelativeLayout or the cast fails.
	 */
	private void updateSurfaceView(int newWidth, int newHeight) {
		Log.d(TAG,"updateSurfaceView: " + newWidth + ", " + newHeight);
		
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreview.getLayoutParams();

        layoutParams.height = newHeight;

        mPreview.setLayoutParams(layoutParams);
	}
	
	/**
	 * Mode 0 sets the view height from the bestResolutionMatch preset. Mode 1 fixes the surface
	 * buffer to the stream size and, if the widths differ, scales the view height to the screen
	 * width at the same aspect ratio. For example, a 640x360 stream on a 1080-wide screen gives h
	 * = (int)(1080 / 1.777…) = 607.
	 */
	private void videoResize() {
		if (mPlayMode != 1) {
			Point newResolution = bestResolutionMatch();
			updateSurfaceView(newResolution.x, newResolution.y);

		} else {
			if (resolution == null) return;

			int [] res = getScreenRes();
			Log.d(TAG, "DisplayW: " + res[0] + ", DisplayH: " + res[1]);

			int w = resolution.x;
			int h = resolution.y;
			double ratio = (double) w / h; 

			mPreview.getHolder().setFixedSize(w,h);

			// Based on same aspect ratio, check what is the best w and h for current device
			if (resolution.x != res[0]) {
				w = res[0];
				h = (int) (w / ratio);
				Log.d(TAG, "calculated h: " + h);
			}
			updateSurfaceView(w,h);
		}
	}

	/**
	 * Reuses an existing player; all three listeners point here, so errors, preparation and
	 * completion all reach this object.
	 */
	private void prepareMediaPlayer() {
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setDisplay(holder);
		mMediaPlayer.setOnErrorListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);	
	}

	/**
	 * Released and nulled so the next prepareMediaPlayer creates a fresh instance; stop is called
	 * only while playing.
	 */
	private void stopMediaPlayer() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * End of stream during a call goes through onError so the retry path reconnects, but only
	 * while retries remain.
	 */
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "Video has completed!!!! ---------------------");

		if (mOwner.inCall() && (mVideoErrorCount <= mVideoErrorMax)) {
			onError(mp, 0, 0);
		}
	}

	/**
	 * Reports to the service unless remoting, then retries: mode 0 rebuilds the player, and
	 * playVideo runs after one second if the video is still active. Once the count passes
	 * mVideoErrorMax the video is hidden and the no-video panel shown. Returning true tells
	 * MediaPlayer the error is handled, so it does not also call onCompletion.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "MediaPlayer goes on error: " + what + "-" + extra);

		long currentTime = new Date().getTime();
		
		// After a report at time t, errors before t + 1000 ms send nothing.
		if (!mUsingRemoting && ((currentTime - errorTime) >= 1000)) {
			Log.d(TAG, "send error to VideoService" + " with from: "+mOwner.getObjectId()+", to: "+mOwner.mCurrentObjectId);
	        Intent cmd = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_NOTIFY_DEVICE_ERROR);
	        CallInfo cinfo = mOwner.searchCallInfo(mOwner.mCurrentObjectId);
	        // With no call info nothing is sent, but errorTime still advances.
	        if (cinfo != null) {
		        cmd.putExtra("from", mOwner.getObjectId());
		        cmd.putExtra("to", cinfo.realId);
		        cmd.putExtra("error", 0);
		        mOwner.startService(cmd);
	        }
	        errorTime = currentTime;
		}

		mOwner.hideLoadingVideoPanel();
		// The native path passes a null player, so reset runs only in mode 0.
		if (mPlayMode == 0)
			mMediaPlayer.reset();

		mVideoErrorCount++;
		if (mVideoErrorCount <= mVideoErrorMax) {
			if (mPlayMode == 0) {
				stopMediaPlayer();
				prepareMediaPlayer();
			}
			new CountDownTimer(1000, 1000) {
				@Override public void onTick(long millisUntilFinished) { }

				@Override public void onFinish() {
					if (mActive) {
						Log.d(TAG, "Restart video #" + mVideoErrorCount);
						playVideo();
					} else {
						Log.d(TAG, "Don't restart video because object no more active");
					}
				}
			}.start();
		} else {
			showVideo(false);
			mOwner.showNoVideoPanel();
		}
		return true;
	}

	/**
	 * Both branches start playback, so mIsVideoSizeKnown affects only the log line; the view is
	 * resized first.
	 */
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		mIsVideoReadyToBePlayed = true;
		
		int surfaceWidth = mPreview.getWidth();
		Log.d(TAG, "Video size: " + surfaceWidth + " - " + (int) (surfaceWidth / 16.0 * 9.0));

		videoResize();

		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		} else {
			Log.d(TAG, "Unknown size, but forcing player start....");
			startVideoPlayback();			
		}
	}

	/**
	 * Returns {width, height} in pixels, using getSize from API level 13 and the older getters
	 * before it.
	 */
	private int[] getScreenRes() {
		int [] res = new int [2];
		
		Display display = mOwner.getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		    Point size = new Point();
		    display.getSize(size);
		    res[0] = size.x;
		    res[1] = size.y;			
		} else {
		    res[0] = display.getWidth();  // deprecated
		    res[1] = display.getHeight();  // deprecated
		}
		return res;
	}

	/**
	 * setDataSource is valid only on a new or reset player, which prepareMediaPlayer or onError
	 * provides; mode 0 then waits for onPrepared, and exceptions are only logged. Mode 1 cancels
	 * any running preparation task and starts a new one for mUri.
	 */
	private void playVideo() {
		Log.d(TAG, "playVideo start...");
		
		mOwner.showLoadingVideoPanel();
		if (mPlayMode != 1) {		
			try {
				mMediaPlayer.setDataSource(mUri);
				mMediaPlayer.prepareAsync();
				videoStatus = VideoStatus.VS_INIT;
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Illegal argument '" + mUri + "' for mMediaPlayer.setDataSource -- " + e.getMessage());

			} catch (SecurityException e) {
				Log.d(TAG, "SecurityException: " + e.getMessage());

			} catch (IllegalStateException e) {
				Log.d(TAG, "IllegalStateException: " + e.getMessage());

			} catch (IOException e) {
				Log.d(TAG, "IOException: " + e.getMessage());
			}

		} else {
			if (mFFmpegTask != null) {
				mFFmpegTask.cancel(true);
				mFFmpegTask = null;
			}
			mFFmpegTask = new FFMpegPrepare();
			mFFmpegTask.execute(mUri);
		}
	}

	/**
	 * Both panels are hidden even when the video is inactive, but output starts only while
	 * mActive. In mode 1 the task reference is dropped, so a later showVideo(false) takes the
	 * doCleanUp path.
	 */
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		mOwner.hideLoadingVideoPanel();
		mOwner.hideNoVideoPanel();

		if (mActive) {
			videoStatus = VideoStatus.VS_RUNNING;
			if (mPlayMode != 1) {
				mMediaPlayer.start();
			} else {
				mFFmpegTask = null;
				naPlay();
			}
		}
	}
	
	/**
	 * Called only from CommandReceiver when no usable address arrives; it stops the backend in
	 * use, hides the video and shows the no-video panel.
	 */
	private void videoError() {
		Log.d(TAG, "Video goes in error!");
		if (mPlayMode != 1) {
			stopMediaPlayer();
		} else {
			naStop();
			mFFmpegTask = null;
		}
		mOwner.hideLoadingVideoPanel();
		showVideo(false);
		mOwner.showNoVideoPanel();
		videoStatus = VideoStatus.VS_NONE;
	}
	
	public void videoFinished() {
		Log.d(TAG, "Video has stopped playing!");
	}

	/**
	 * Runs the blocking native init off the UI thread; the cancelled check comes before any state
	 * change, so a replaced or hidden task touches nothing.
	 */
	private class FFMpegPrepare extends AsyncTask<String, Void, Boolean> {

		protected Boolean doInBackground(String... params) {
			Boolean ret = false;
			
			String uriToPlay = params[0];
			videoStatus = VideoStatus.VS_INIT;
			// A negative return is treated as failure.
			int valid = naInit(uriToPlay, 0);
			boolean canceled = isCancelled();

			Log.i(TAG,"isValid = "+valid+", isCanceled = "+canceled );

			if (canceled) return ret;
			if (valid < 0) {
				videoStatus = VideoStatus.VS_ERROR;
			} else {
		        // Clearing mUri on success stops surfaceCreated from starting the stream again.
		        mUri = null;
		        ret = true;
			}

			return ret;
		}

		/**
		 * Runs on the UI thread after a cancelled task's background work returns; doCleanUp then
		 * clears mUri, the error count and the resolution.
		 */
		protected void onCancelled() {
			Log.d(TAG, "FFMpegTask onCancelled called");
			doCleanUp();
		}
	    
	    /**
	     * On success the native stream size drives videoResize before playback; on failure onError
	     * runs the shared retry path with a null player.
	     */
	    protected void onPostExecute(Boolean result) {
	    	Log.d(TAG, "FFMpegTask::onPostExecute");
	    	if (result) {
				videoStatus = VideoStatus.VS_READY;
				int [] res = naGetVideoRes();
				resolution = new Point(res[0], res[1]);
				videoResize();
				startVideoPlayback();
	    	} else {
	    		mFFmpegTask = null;
	    		onError(null, 0, 0);
	    	}
	    }
	}

	/**
	 * Stops the active backend and resets size, readiness, URI, error count and resolution, so the
	 * next stream starts with a full retry budget.
	 */
	public void doCleanUp() {

		if (mPlayMode != 1)
			stopMediaPlayer();
		else
			naStop();
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
        mUri = null;
		mVideoErrorCount = 0;
		resolution = null;
}

	/**
	 * Reports whether the video has been asked to show, not whether frames are playing.
	 */
	public boolean isPlaying() {
		Log.d(TAG, "[isPlaying] "+mActive);
		return mActive;
	}

	/**
	 * Rotation or size changes resize the view only while the video is shown.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (mActive) {
			videoResize();
		} else {
			Log.d(TAG, "Skip configuration change because not active");
		}
	}

	/**
	 * In landscape (width >= height) the full screen size is returned. In portrait the first
	 * preset whose width fits is chosen, e.g. a 720x1280 screen skips 1280, 854 and 768 and gets
	 * 640x360. If no preset fits, the screen size is returned and resolutionIndex keeps its old
	 * value.
	 */
	private Point bestResolutionMatch() {
		Point ret = new Point();

		int[] res = getScreenRes();
		int w, h;
	
		Log.d(TAG, "Screen is "+res[0]+"x"+res[1]);
		w = res[0];
		h = res[1];
		ret.set(w, h);
		
		boolean landscape = (w < h) ? false : true;

		if (landscape) {
			return ret;
		}
		
		// try to find the best supported resolution
		for (int i=0; i < validResolutions.length; i++) {
			if (validResolutions[i].x <= w) {
				ret = validResolutions[i];
				resolutionIndex = i;
				break;
			}
		}

		Log.d(TAG, "Selected resolution [" + ret.x + " x " + ret.y + "]");
		return ret;
	}

    /**
     * These native methods are bound only after setVideoMode(1) has loaded the libraries.
     */
    private static native int naInit(String address, int sendSurface);

    private static native void naPlay();
    
    private static native void naStop();

    private static native void naSetSurface(Surface surface);

    private static native int [] naGetVideoRes();
}
