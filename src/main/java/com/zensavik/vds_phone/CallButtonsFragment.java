/*
 * A sliding panel of call-control buttons: it inflates the button layout, sends each click to the
 * hosting MainActivity, and slides itself on or off screen with a ViewPropertyAnimator. The first
 * layout pass measures the panel, parks it off screen and moves status from STATUS_NULL to
 * STATUS_CLOSE. An open requested before then is remembered in doOpenPanel and replayed at that
 * point. The enabled flags mirror each button's state so onConfigurationChanged can inflate a
 * fresh view and reapply them, while the open, close and toggle entry points read and write the
 * shared status and direction fields and wait while status is STATUS_INPROGRESS.
 */
package com.zensavik.vds_phone;

import android.animation.Animator;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import java.util.Date;

public class CallButtonsFragment extends Fragment implements View.OnClickListener {

    // Constants
    private static final String TAG = "CallButtons";
    /**
     * Length of each slide in milliseconds, set on the animator each time a view is inflated.
     */
    private static final int ANIMATION_DURATION = 300;
    /**
     * Looked up again after every inflate in prepareViewByOrientation; a button missing from the
     * layout leaves its field null.
     */
    public ImageButton btn_hangup,
            btn_mic,
            btn_hold,
            btn_speaker,
            btn_add,
            btn_play,
            btn_tran,
            btn_exng;
    /**
     * Panel state. It is STATUS_NULL until the first layout measures the panel, then STATUS_CLOSE
     * or STATUS_OPEN, and STATUS_INPROGRESS between the set calls of an open or close.
     */
    int            mStatus      = STATUS_NULL;
    /**
     * Which way an in-progress move is heading; each open or close puts it back to DIRECTION_NULL
     * once it has set its final status.
     */
    int            mDirection   = DIRECTION_NULL;
    /**
     * Set by openPanel(long) while status is STATUS_NULL; the first layout pass then opens the
     * panel and clears it.
     */
    boolean        doOpenPanel  = false;
    /**
     * True while the current call is held. It picks what the next hold click does and which icon
     * is shown, and it is saved across recreation.
     */
    boolean        isHold       = false;
    /**
     * Id returned by holdCurrentCall, handed back to continueCall when the call is resumed.
     */
    String         heldId;
    // Enabled as the layout's buttons start, except the answer button, until a call sets them.
    private boolean hangupEnabled = true,
            micEnabled = true,
            holdEnabled = false,
            addEnabled = true,
            playEnabled = false,
            tranEnabled = true,
            exngEnabled = true;
    /**
     * The inflated panel; each call to prepareViewByOrientation replaces it.
     */
    private View mView;
    /**
     * Taken from mView in prepareViewByOrientation, so it drives the current view. The delayed
     * open and close set its start delay and listener, and myAnimatorListener clears both when a
     * slide ends.
     */
    private ViewPropertyAnimator mAnim;
    /**
     * Speakerphone state after the last speaker click, read only to restore the orange background
     * after a configuration change.
     */
    private boolean speakerEnabled = false;

    // Used to Translate the view.
    private float startingX = 0;
    /**
     * x the panel slides to when closing; startingX is where it sits when open.
     */
    private float endingX   = 0;
    /**
     * Measured panel width plus 20 pixels of margin.
     */
    private int   mWidth;
    /**
     * The status and direction values are only compared for equality, so all that matters is that
     * they are distinct.
     */
    private static final int STATUS_NULL       = 256;
    private static final int STATUS_INPROGRESS = 2560;
    private static final int STATUS_OPEN       = 7680;
    private static final int STATUS_CLOSE      = 5120;

    private static final int DIRECTION_NULL  = 0;
    private static final int DIRECTION_OPEN  = 20;
    private static final int DIRECTION_CLOSE = 10;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = prepareViewByOrientation(inflater, container);

        // Measure the panel once it has been laid out
        mView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // Example: a 300-pixel panel gives mWidth 320, so it is pushed 440 pixels
                        // right of its laid-out spot and endingX becomes startingX + 440.
                        mWidth = mView.getWidth() + 20; // add extra space

                        // Only needed once
                        mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        Log.d(TAG, "left: " + mView.getLeft() + ", x: " + mView.getX() + ", Tx: " + mView.getTranslationX());
                        // Read before the translation is applied, so it stays the laid-out, open
                        // position.
                        startingX = mView.getX();

                        // Set the view off screen initially.
                        mView.setTranslationX(mWidth + 120);

                        // Where to move when closing
                        endingX = startingX + mWidth + 120;

                        // Only from here on can the panel move; before this, openPanel(long) just
                        // records the request.
                        setStatus(STATUS_CLOSE);
                        setDirection(DIRECTION_NULL);

                        // Replays an open that was requested before the panel had been measured.
                        if (doOpenPanel) {
                            openPanel();
                            doOpenPanel = false;
                        }
                    }
                });
        return mView;
    }

    /**
     * Inflate the buttons layout, replacing any previous view, and wire up the buttons.
     *
     * @return The view
     */
    private View prepareViewByOrientation(LayoutInflater inflater, ViewGroup container) {
        // On a configuration change the container is layout_main, so the old panel is taken out
        // before the new one is added.
        if (mView != null) {
            Log.d(TAG, "Removing old mView from layout");
            container.removeView(mView);  // remove the old view
            mView = null;
        }
        android.view.LayoutInflater linflater;
        // onConfigurationChanged passes null, so the activity's layout inflater service is used
        // instead.
        if (inflater == null) {
            linflater = (android.view.LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else {
            linflater = inflater;
        }
        // Not attached here: onCreateView returns it for the fragment to attach, and
        // onConfigurationChanged adds it itself.
        mView = linflater.inflate(R.layout.call_buttons, container, false); // container
        // The animator belongs to this view, so it has to be fetched again for every new inflate.
        mAnim = mView.animate();
        mAnim.setDuration(ANIMATION_DURATION);
        // Get a reference to the buttons to assign the click listener
        btn_hangup = (ImageButton) mView.findViewById(R.id.btn_hangup);
        // Each button gets the fragment as its click listener only if the layout contains it.
        if (btn_hangup != null) {
            btn_hangup.setOnClickListener(this);
        }
        btn_mic = (ImageButton) mView.findViewById(R.id.btn_mic);
        if (btn_mic != null) {
            btn_mic.setOnClickListener(this);
        }

        btn_hold = (ImageButton) mView.findViewById(R.id.btn_hold);
        if (btn_hold != null) {
            btn_hold.setOnClickListener(this);
        }


        btn_speaker = (ImageButton) mView.findViewById(R.id.btn_speaker);
        if (btn_speaker != null) {
            btn_speaker.setOnClickListener(this);
        }

        btn_add = (ImageButton) mView.findViewById(R.id.btn_add);
        if (btn_add != null) {
            btn_add.setOnClickListener(this);
        }

        btn_play = (ImageButton) mView.findViewById(R.id.btn_play);
        if (btn_play != null) {
            btn_play.setOnClickListener(this);
        }

        btn_tran = (ImageButton) mView.findViewById(R.id.btn_tran);
        if (btn_tran != null) {
            btn_tran.setOnClickListener(this);
        }

        btn_exng = (ImageButton) mView.findViewById(R.id.btn_exng);
        if (btn_exng != null) {
            btn_exng.setOnClickListener(this);
        }

        return mView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, ">>>>>>>>>>>>>>> CONFIGURATION CHANGED!!!!!");

        // Screen size in pixels, used below to place the panel against the right edge.
        Point size = new Point();
        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getSize(size);

        ViewGroup viewGroup = ((ViewGroup) getActivity().findViewById(R.id.layout_main));

        // Builds a fresh panel in place of the old one. The global-layout listener from
        // onCreateView is not added here, so status keeps its current value.
        mView = prepareViewByOrientation(null, viewGroup);

        // We need to detect the size when it appears in the viewport
        // Only after the layout is complete
        mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d(TAG, "LayoutChange: " + v + ", oldLeft=" + oldLeft + ", left=" + left);
                int newWidth = right - left;
                Log.d(TAG, "Presunta width: " + newWidth);
                mWidth = newWidth + 20; // adding extra space
                endingX = (size.x + 50); // Add extra space
                startingX = (size.x - mWidth);

                // Puts the panel where its status says it is, closed or open.
                if (getStatus() == STATUS_CLOSE) {
                    mView.setX(endingX);
                } else {
                    mView.setX(startingX);
                }
            }
        });

        // Added after the listener is attached, so the first layout of the new view reaches it.
        viewGroup.addView(mView);

        // The buttons' enabled flags and the mute, hold and speaker visuals are restored here.
        setButtons(hangupEnabled, micEnabled, addEnabled, playEnabled, tranEnabled, exngEnabled);

        if (MainActivity.mMute) {
            btn_mic.setImageResource(R.drawable.ic_call_mic_off);
        }

        if (isHold) {
            btn_hold.setImageResource(R.drawable.ic_call_resume);
        }

        if (speakerEnabled) {
            btn_speaker.setBackgroundResource(R.drawable.btn_call_orange);
        }

    }

    /**
     * Names a status for the log; any value other than the four constants prints as UNKNOWN with
     * the number.
     */
    private String stringFromStatus(int status) {
        String result = "UNKNOWN (" + status + ")";
        if (status == STATUS_NULL) {
            result = "STATUS_NULL";
        } else if (status == STATUS_INPROGRESS) {
            result = "STATUS_INPROGRESS";
        } else if (status == STATUS_OPEN) {
            result = "STATUS_OPEN";
        } else if (status == STATUS_CLOSE) {
            result = "STATUS_CLOSE";
        }
        return result;
    }

    /**
     * Each read is logged, including every pass of the wait loops, which poll every 100 ms.
     */
    private int getStatus() {
        Log.i(TAG + ".getStatus", "current status is: '" + stringFromStatus(mStatus) + "'");
        return mStatus;
    }

    private void setStatus(int s) {
        mStatus = s;
        Log.i(TAG + ".setStatus", "new status is: '" + stringFromStatus(mStatus) + "'");
    }

    /**
     * Direction counterpart of stringFromStatus, used only for logging.
     */
    private String stringFromDirection(int direction) {
        String result = "UNKNOWN (" + direction + ")";
        if (direction == DIRECTION_NULL) {
            result = "DIRECTION_NULL";
        } else if (direction == DIRECTION_OPEN) {
            result = "DIRECTION_OPEN";
        } else if (direction == DIRECTION_CLOSE) {
            result = "DIRECTION_CLOSE";
        }
        return result;
    }

    private int getDirection() {
        Log.i(TAG, ".getDirection current direction is: '" + stringFromDirection(mDirection) + "'");
        return mDirection;
    }

    private void setDirection(int direction) {
        mDirection = direction;
        Log.i(TAG, ".setDirection new direction is: '" + stringFromDirection(mDirection) + "'");
    }

    /**
     * Attached by the delayed open and close. When a slide ends it resets the start delay to 0 and
     * detaches itself, so a later immediate move such as togglePanel starts at once with no
     * listener.
     */
    private class myAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animator) {
            Log.i(TAG, ".onAnimationStart start animation!");
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            Log.d(TAG, "onAnimationCancel");
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            Log.d(TAG, ".onAnimationEnd call");
            mAnim.setStartDelay(0);
            mAnim.setListener(null);
        }
    }

    /**
     * mAnim.x only starts the slide, so status passes through STATUS_INPROGRESS to STATUS_OPEN,
     * and direction back to DIRECTION_NULL, within this one call.
     */
    private void openPanel() {
        if (getStatus() == STATUS_OPEN) {
            Log.d(TAG + ".openPanel", "panel already open. return!");
            return;
        }

        setDirection(DIRECTION_OPEN);
        setStatus(STATUS_INPROGRESS);
        // Absolute x target, the open position measured at layout.
        mAnim.x(startingX);    // Slide onscreen.
        setStatus(STATUS_OPEN);
        setDirection(DIRECTION_NULL);

        // Starts the play button's frame animation when the current drawable of its background is
        // an AnimationDrawable; any other background is only logged.
        try {

            // get background
            AnimationDrawable frameAnimation = (AnimationDrawable) btn_play.getBackground()
                    .getCurrent();

            if (!frameAnimation.isRunning()) {
                frameAnimation.start();
            }

        } catch (ClassCastException e) {
            Log.d(TAG, "Background is not an AnimationDrawable");
        }

    }

    /**
     * Before the first layout it only sets doOpenPanel and returns, so the delay is not used. An
     * open already in progress returns at once, and a close in progress is polled for up to one
     * second in 100 ms sleeps. Any exception, interruption included, is logged and the open goes
     * ahead.
     */
    public void openPanel(long delay) {
        try {
            int currentStatus = getStatus();
            int currentDirection = getDirection();

            if (currentStatus == STATUS_NULL) {
                doOpenPanel = true;
                return;
            }

            if (currentStatus == STATUS_INPROGRESS) {
                if (currentDirection == DIRECTION_OPEN) {
                    return;
                }
                // wait for one second, at most, for an animation running to stop
                long timeout = new Date().getTime() + 1000;
                while (getStatus() == STATUS_INPROGRESS) {
                    if (new Date().getTime() >= timeout) {
                        Log.e(TAG + ".closePanel", "timeout !!!");
                        break;
                    }
                    // sleep to prevent being a busy waiting.
                    Thread.sleep(100);
                }
            }

        } catch (Exception e) {
            Log.e(TAG + ".openPanel", "got an exception: " + e.getMessage());
        }
        // The delay and listener apply to the next animation started on mAnim, the one openPanel()
        // starts.
        mAnim.setStartDelay(delay);
        mAnim.setListener(new myAnimatorListener());
        openPanel();
    }

    /**
     * Mirror of openPanel(): it stops the play button's frame animation and slides to endingX,
     * moving status through STATUS_INPROGRESS to STATUS_CLOSE within one call.
     */
    private void closePanel() {
        if (getStatus() == STATUS_CLOSE) {
            Log.d(TAG + ".closePanel", "panel already close. return!");
            return;
        }

        try {

            // get background
            AnimationDrawable frameAnimation = (AnimationDrawable) btn_play.getBackground()
                    .getCurrent();

            // Called whether or not the animation is running, unlike the start in openPanel().
            frameAnimation.stop();

        } catch (ClassCastException e) {
            Log.d(TAG, "Background is not an AnimationDrawable");
        }

        setDirection(DIRECTION_CLOSE);
        setStatus(STATUS_INPROGRESS);

        mAnim.x(endingX);    // Slide offscreen.
        setStatus(STATUS_CLOSE);
        setDirection(DIRECTION_NULL);

    }

    /**
     * Unlike openPanel(long) there is no STATUS_NULL branch, so a call made before the first
     * layout goes straight on to closePanel().
     */
    public void closePanel(long delay) {
        try {
            int currentStatus = getStatus();
            int currentDirection = getDirection();

            if (currentStatus == STATUS_INPROGRESS) {
                if (currentDirection == DIRECTION_CLOSE) {
                    return;
                }

                // wait for one second, at most, for an animation running to stop
                long timeout = new Date().getTime() + 1000;
                while (getStatus() == STATUS_INPROGRESS) {
                    if (new Date().getTime() >= timeout) {
                        Log.e(TAG + ".closePanel", "timeout!!!");
                        break;
                    }
                    // sleep to prevent being a busy waiting.
                    Thread.sleep(100);
                }
            }

        } catch (Exception e) {
            Log.e(TAG + ".closePanel", "got an exception: " + e.getMessage());
        }
        mAnim.setStartDelay(delay);
        mAnim.setListener(new myAnimatorListener());
        closePanel();
    }

    /**
     * Waits with no time limit while status is STATUS_INPROGRESS, then flips: an open panel
     * closes, and any other status, STATUS_NULL included, opens it. No delay or listener is set.
     */
    public void togglePanel() {
        try {
            while (getStatus() == STATUS_INPROGRESS) {
                Thread.sleep(100);
            }

        } catch (Exception e) {
            Log.e(TAG + ".closePanel", "got an exception: " + e.getMessage());
        }

        if (getStatus() == STATUS_OPEN) {
            closePanel();
        } else {
            openPanel();
        }
    }

    /**
     * Sends each button to the matching MainActivity call; the hosting activity must be a
     * MainActivity or the cast throws.
     */
    @Override
    public void onClick(View v) {
        MainActivity a = (MainActivity) getActivity();
        switch (v.getId()) {
            case R.id.btn_hangup:
                a.hangupCurrentCall();
                a.stopVideo();
                break;
            case R.id.btn_mic:

                Log.i(TAG, "click on mic button");

                a.toggleMuteFromCurrentCall();
                break;
            case R.id.btn_play:
                a.answerCurrentCall();
                break;
            case R.id.btn_hold:
                if (!isHold) {
                    // The returned id is kept so the resume branch can name the same call.
                    heldId = a.holdCurrentCall(10);
                    isHold = true;
                    btn_hold.setImageResource(R.drawable.ic_call_resume);
                } else {
                    a.continueCall(heldId, 10);
                    isHold = false;
                    btn_hold.setImageResource(R.drawable.ic_call_pause);
                }
                break;
            case R.id.btn_speaker:
                AudioManager audioM = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
                // The new state is taken from AudioManager, not from speakerEnabled;
                // setSpeakerButton reads it back to pick the background.
                boolean speakerOn = audioM.isSpeakerphoneOn();
                Log.d(TAG, "Speaker is on: " + speakerOn);
                audioM.setSpeakerphoneOn(!speakerOn);
                this.setSpeakerButton();
                speakerEnabled = !speakerOn;
                break;
            case R.id.btn_add:
                a.createContact();
                // Add works once, until something calls setAddButton(true) again.
                this.setAddButton(false); // disable button
                break;
            case R.id.btn_tran:
                a.performAttendedTransfer();
                break;
            case R.id.btn_exng:
                a.showContactsPanel();
                break;
        }
    }

    /**
     * The background follows the current AudioManager speakerphone state: orange when on, gray
     * when off.
     */
    public void setSpeakerButton() {
        AudioManager audioM = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        boolean speakerOn = audioM.isSpeakerphoneOn();
        Log.d(TAG, "setSpeakerButton -> speakerOn = " + speakerOn);
        if (speakerOn) {
            btn_speaker.setBackgroundResource(R.drawable.btn_call_orange);
        } else {
            btn_speaker.setBackgroundResource(R.drawable.btn_call_gray);
        }
    }

    /**
     * Sets six buttons and stores each value so onConfigurationChanged can reapply them. Hold and
     * speaker are not included, and answer controls btn_play.
     */
    public void setButtons(boolean hangup,
                           boolean mic,
                           boolean add,
                           boolean answer,
                           boolean tran,
                           boolean exng) {
        Log.i(TAG, "[setButtons] hangup: " + hangup + ", mic: " + mic + ", add: " + add + ", answer: " + answer);

        btn_hangup.setEnabled(hangup);
        this.hangupEnabled = hangup;
        btn_mic.setEnabled(mic);
        this.micEnabled = mic;
        btn_add.setEnabled(add);
        this.addEnabled = add;
        btn_play.setEnabled(answer);
        this.playEnabled = answer;
        btn_tran.setEnabled(tran);
        this.tranEnabled = tran;
        btn_exng.setEnabled(exng);
        this.exngEnabled = exng;

    }

    /**
     * This setter and the single-button setters after it keep their flag in step with the button,
     * so recreation restores it.
     */
    public void setAnswerButton(boolean activated) {
        btn_play.setEnabled(activated);
        this.playEnabled = activated;
    }

    public void setCloseButton(boolean activated) {
        btn_hangup.setEnabled(activated);
        this.hangupEnabled = activated;
    }

    public void setMicButton(boolean activated) {
        btn_mic.setEnabled(activated);
        this.micEnabled = activated;
    }

    public void setAddButton(boolean activated) {
        btn_add.setEnabled(activated);
        this.addEnabled = activated;
    }

    public void setTransferButton(boolean activated) {
        btn_tran.setEnabled(activated);
        this.tranEnabled = activated;
    }

    public void setContactsButton(boolean activated) {
        btn_exng.setEnabled(activated);
        this.exngEnabled = activated;
    }

    /**
     * No flag is stored here, so after a configuration change the hold button's enabled state
     * comes from the new layout.
     */
    public void setHoldButton(boolean activated) {
        btn_hold.setEnabled(activated);
    }

    /** Shows the hold button as not holding: a call connected or resumed, or the calls ended. */
    public void resetHold() {
        isHold = false;
        btn_hold.setImageResource(R.drawable.ic_call_pause);
    }

    /**
     * Only the hold flag survives recreation; the other flags start out as declared.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            isHold = savedInstanceState.getBoolean("isHold", false);
        }
    }

    /**
     * Save the bundle state information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one onCreate reads.
        super.onSaveInstanceState(outState);
        outState.putBoolean("isHold", isHold);
    }

}
