/*
 * Plays either the incoming ringtone chosen in the "sip_preferences" preferences or a looping
 * ringback tone from R.raw.ringback. Both use the one mRingPlayer, so starting either releases
 * whatever player was held. The incoming tone first needs transient audio focus on the ring
 * stream, is prepared asynchronously and starts in onPrepared. stopIncomingRingtone stops and
 * releases the player and abandons focus, and the error callback runs it as well.
 */
package com.zensavik.vds_phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Simple class to play the ringtones.
 */
public class RingtonePlayer implements AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = "RingtonePlayer";

    private MediaPlayer mRingPlayer;
    private Ringtone mRinger;
    private AudioManager mAudioManager;

    private class RingtoneCallback
            implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {


        /**
         * Returning true marks the error handled, so MediaPlayer does not go on to call
         * onCompletion.
         */
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG,"RingtonePlayer Error: " + what + " - " + extra);

            stopIncomingRingtone();
            return true;
        }

        //when a resource finishes play it
        public void onCompletion(MediaPlayer mp) {
            Log.v(TAG, "RingtonePlayer::onCompletion");
        }

        //when a resource is prepared
        public void onPrepared(MediaPlayer mp) {
            Log.v(TAG, "RingtonePlayer::onPrepared");

            // start() is legal only once preparation has finished, which is why it is called here
            // rather than right after prepareAsync.
            mRingPlayer.start();
        }
    }

    //start playing incoming ring tone; it loops unless external
    public void startIncomingRingtone(Context ctx, boolean external)
    {
        String ringtoneUri = null;

        Log.i(TAG,"startIncomingRingtone: external: " + external);

        AudioManager audioService = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager = audioService;

        // Request audio focus for playback
        int result = audioService.requestAudioFocus(this,
                AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        Log.d(TAG, "Got AudioFocus: " + result);
        // When focus is denied, no player is created and nothing plays.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {
            Log.d(TAG, "Cannot gain audio focus");
            return;
        }

        // Ringer modes above silent are vibrate and normal, so in either of them the speakerphone
        // is switched on.
        if ((audioService.getRingerMode() > AudioManager.RINGER_MODE_SILENT) && !audioService.isSpeakerphoneOn())
            audioService.setSpeakerphoneOn(true);

        // MODE_MULTI_PROCESS makes the preferences reread from disk, so a value written by another
        // process is seen.
        SharedPreferences prefs = ctx.getApplicationContext().
                getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);

        // With no saved preference the empty string is parsed as the URI. A setDataSource or
        // prepare failure below is only printed, so nothing plays and focus stays held until
        // stopIncomingRingtone.
        ringtoneUri = prefs.getString("pref_incoming_ringtone", "");

        initiateMediaPlayer();

        mRingPlayer.setAudioStreamType(AudioManager.STREAM_RING);

        try {
            mRingPlayer.setDataSource(ctx, Uri.parse(ringtoneUri));

            // For an external call the tone plays once; otherwise it repeats until stopped.
            if (external) {
                mRingPlayer.setLooping(false);
            } else {
                mRingPlayer.setLooping(true);
            }

            mRingPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopIncomingRingtone() {
        Log.d(TAG,"stopIncomingRingtone");

        // A player that is still preparing, or that failed, is released as well.
        if (mRingPlayer != null) {
            Log.d(TAG, "stopping player");

            if (mRingPlayer.isPlaying()) {
                mRingPlayer.stop();
            }

            Log.d(TAG,"releasing player");
            mRingPlayer.release();
            mRingPlayer = null;
        }

        if (mRinger != null && mRinger.isPlaying()) {
            Log.d(TAG,"Stopping mRinger");
            mRinger.stop();
            mRinger = null;
        }

        // mAudioManager is set only by startIncomingRingtone, so focus is abandoned only after
        // that method has run at least once.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    //play ring back tone from raw resources
    public void startRingBackTone(final Context context) {

        // MediaPlayer volume is a 0 to 1 scale on the stream volume, so the ringback plays at a
        // tenth of it on both channels.
        float volume = 0.1F;

        // A previous player still held is released before mRingPlayer is overwritten.
        if (mRingPlayer != null) mRingPlayer.release();
        // create() returns a player that is already prepared, so start() can follow directly
        // without waiting for a callback.
        mRingPlayer = MediaPlayer.create(context.getApplicationContext(), R.raw.ringback);

        mRingPlayer.setOnErrorListener(new RingtoneCallback());
        mRingPlayer.setLooping(true); //ring back tone repeats
        mRingPlayer.setVolume(volume, volume);

        mRingPlayer.start();
    }

    private void initiateMediaPlayer() {
        if (mRingPlayer != null) {
            Log.v(TAG, "mRingPlayer is not null, release");
            if (mRingPlayer.isPlaying()) {
                mRingPlayer.stop();
            }
            mRingPlayer.release();
            mRingPlayer = null;
        }

        Log.v(TAG, "initiateMediaPlayer");
        mRingPlayer = new MediaPlayer();

        final RingtoneCallback ringtoneCallback = new RingtoneCallback();
        mRingPlayer.setOnPreparedListener(ringtoneCallback);
        mRingPlayer.setOnCompletionListener(ringtoneCallback);
        mRingPlayer.setOnErrorListener(ringtoneCallback);
    }

    /**
     * Focus changes are only logged; playback is neither paused nor stopped when focus is lost.
     */
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange: " + focusChange);
    }

}
