/*
 * Walks the user through remote-access setup as a four-step sequence of fragments, with a back
 * handler and a forward handler moving along INTRO, LOCAL_SERVER, REMOTE_SERVER and FINISH. Each
 * move goes through changeStep, which swaps the step's fragment into the container and records the
 * current step. Steps report their input through storeResultFromStep, which writes it into the
 * shared "sip_preferences" store. A refused VPN permission request, delivered through
 * onActivityResult or the public setActivityResult, turns remote access off and warns the user
 * before closing.
 */
package com.zensavik.vds_phone.remoting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.services.OpenVPNService;

public class RemotingWizard extends Activity implements RemotingWizardListener {
    public static final String TAG = "RemotingWizard";

    // Extras used for intent
    public static final String EXTRA_INFO = "infiniteplay.intent.extra.key_info";
    public static final String EXTRA_REMOTING_WIZARD_FINISHED = "infiniteplay.intent.extra.remoting_wizard_finished";

    /**
     * Wizard steps in display order; doLeft and doRight move one position back or forward, and
     * storeResultFromStep matches a step's "step" extra against these constant names.
     */
    public enum STEP {
        INTRO,
        LOCAL_SERVER,
        REMOTE_SERVER,
        FINISH
    }

    private String remServer = null;
    private String remLserver = null;
    private String remCN = null;
    private boolean remConfigured = false;

    private DialogFragment curFragment = null;
    /**
     * Starts at INTRO and is not saved in the instance state, so each creation of the activity
     * begins from the first step.
     */
    private STEP curStep = STEP.INTRO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remoting_wizard);

        // MODE_MULTI_PROCESS makes the preferences file be re-read so values written by other
        // processes are seen; remLserver later seeds the LOCAL_SERVER fragment in changeStep.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
        remServer = prefs.getString("pref_remoting_server", "");
        remLserver = prefs.getString("pref_remoting_lserver", "");
        remCN = prefs.getString("pref_remoting_cn", "");
        remConfigured = prefs.getBoolean("pref_remoting_configured", false);

        changeStep(curStep);
    }

    /**
     * Replaces whatever step fragment is in R.id.container with a new one for nextStep, so only
     * one step is shown at a time, then records nextStep as current. Each call builds a fresh
     * fragment, so a step revisited through the back button starts from its constructor arguments
     * rather than from its earlier on-screen state.
     */
    private void changeStep( STEP nextStep) {
        DialogFragment fragment = null;

        switch (nextStep) {
            case INTRO:
                fragment = new RemotingWizIntro();
                break;
            case LOCAL_SERVER:
                fragment = RemotingWizLocal.newInstance(remLserver);
                break;
            case REMOTE_SERVER:
                fragment = new RemotingWizServer();
                break;
            case FINISH:
                fragment = new RemotingWizFinish();
                break;
        }

        if ( null != fragment) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.container, fragment, "dialog");
            ft.commit();
        }

        curStep = nextStep;
    }

    /**
     * Back handler: from INTRO it cancels the wizard with RESULT_CANCELED; from any later step it
     * moves one step back, for example REMOTE_SERVER goes to LOCAL_SERVER.
     */
    public void doLeft(View v) {
        Log.d(TAG, "doLeft");

        STEP prevStep = curStep;

        switch (curStep) {
            case INTRO:
                // Cancel
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case LOCAL_SERVER:
                prevStep = STEP.INTRO;
                break;
            case REMOTE_SERVER:
                prevStep = STEP.LOCAL_SERVER;
                break;
            case FINISH:
                prevStep = STEP.REMOTE_SERVER;
                break;
        }

        // On INTRO prevStep still equals curStep, so no fragment is swapped in while the activity
        // finishes.
        if ( prevStep != curStep) {
            changeStep(prevStep);
        }
    }

    /**
     * Forward button handler: on FINISH it ends the wizard with
     * RESULT_OK.
     */
    public void doRight(View v) {
        Log.d(TAG, "doRight");

        STEP nextStep = curStep;

        switch (curStep) {
            case INTRO:
                nextStep = STEP.LOCAL_SERVER;
                break;
            case LOCAL_SERVER:
                nextStep = STEP.REMOTE_SERVER;
                break;
            case REMOTE_SERVER:
                nextStep = STEP.FINISH;
                break;
            case FINISH:
                // Finish here
                Log.d(TAG, "Finished Remoting Wizard!");
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }

        // On FINISH nextStep still equals curStep, so the activity finishes without another
        // fragment transaction.
        if ( nextStep != curStep) {
            changeStep(nextStep);
        }
    }


    @Override
    public void storeResultFromStep(Bundle extras) {
        String localserver = "";
        String stepName = extras.getString("step", "");

        if ( stepName.isEmpty()) return;

        if ( STEP.LOCAL_SERVER == STEP.valueOf(stepName) ) {
            localserver = extras.getString("value", "");
            Log.d(TAG, "storeResultFromStep: localserver = " + localserver);
            SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
            prefs.edit().putString("pref_remoting_lserver", localserver).commit();
        } else if ( STEP.REMOTE_SERVER == STEP.valueOf(stepName) ) {
            Log.d(TAG,"storeResultFromStep: rserver");

            SharedPreferences prefs = getApplicationContext().getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
            boolean config = extras.getBoolean("value");

            if ( config) {
                Log.d(TAG,"storing cn = " + extras.getString("cn",null));
                prefs.edit().putBoolean("pref_remoting_configured", true).putString("pref_remoting_cn",extras.getString("cn")).commit();
            } else {
                prefs.edit().putBoolean("pref_remoting_configured", false).commit();
            }
        }
    }

    /**
     * Public entry into the protected onActivityResult, so code outside the activity can hand it a
     * result.
     */
    public void setActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);

        // Only the VPN permission request is handled; a refusal clears pref_remoting_enable and
        // shows a warning whose OK button still ends the wizard with RESULT_OK.
        if (OpenVPNService.VPN_ACCESS_REQUEST == requestCode) {
            if (Activity.RESULT_OK != resultCode) {
                // VPN permission not granted
                SharedPreferences prefs = getSharedPreferences("sip_preferences", Context.MODE_MULTI_PROCESS);
                prefs.edit().putBoolean("pref_remoting_enable",false).apply();

                AlertDialog.Builder builder = new AlertDialog.Builder(RemotingWizard.this)
                        .setTitle("Warning!")
                        .setMessage(R.string.rw_vpn_permission)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
