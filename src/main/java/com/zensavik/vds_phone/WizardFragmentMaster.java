/*
 * Wizard step that proves control of a ten-character master ID by sending it a random five-digit
 * code through a service intent and asking the user to type the code back. The editor's Done
 * action stores the text in mValueToCheck, which checkResult then reads. A sent code moves the
 * state from CHECK_MASTER to CHECK_CODE. A matching code registers a broadcast receiver and probes
 * object IDs, one at a time, until the service answers 1, then reports success to the owning
 * AccountWizard.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zendelix.apps.vds_common_library.InfoMessage;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Random;

public class WizardFragmentMaster extends WizardFragment implements TextView.OnEditorActionListener {

    private static final String TAG = "WizardFragmentMaster";
    private AccountWizard mOwner;
    private TextView txt_what;
    private TextView txt_instruction;
    private EditText txt_input;

    private String masterID;
    private String randomCode;
    public String mValueToCheck;

    /**
     * SecureRandom generates the verification code sent to the master ID.
     */
    private Random rand = new SecureRandom();

    private View mView;

    private enum STATE { CHECK_MASTER, CHECK_CODE }
    private STATE mState = STATE.CHECK_MASTER;

    /**
     * Starts at 0 and is incremented before each probe, so the first candidate ID ends in 01.
     */
    private int mySubID;
    public String myID;
    /**
     * Set while a probe is in flight so that checkResult neither registers the receiver twice nor
     * starts a second probe chain; complete() clears it.
     */
    private boolean isCheckingObjectID = false;
    private ObjectIDCheckReceiver mIDChecker = new ObjectIDCheckReceiver();
    private IntentFilter mFilter = new IntentFilter("com.zensavik.intent.action.COMMAND");
    /**
     * One intent is reused for every probe; its "value" extra is overwritten each time.
     */
    private Intent mIDIntent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_CHECK_OBJECTID);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstance) {
        // The view is inflated once and returned again on later calls, so the typed text and
        // labels are kept.
        if (mView == null) {
            mView = inflater.inflate(R.layout.wiz_master, vg, false);
            txt_what = (TextView) mView.findViewById(R.id.wiz_what);
            txt_instruction = (TextView) mView.findViewById(R.id.wiz_instruction);
            txt_input = (EditText) mView.findViewById(R.id.input);
            txt_input.setOnEditorActionListener(this);
        }
        return mView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be an AccountWizard; Next stays disabled until a ten-character ID
        // is entered.
        mOwner = (AccountWizard) activity;
        mOwner.enableNext(false);
    }

    @Override
    public void checkResult() {
        if (mState == STATE.CHECK_MASTER) {
            mOwner.showProgress(true);
            if (mValueToCheck== null) {
                txt_instruction.setText(R.string.wiz_null_id);
                mOwner.showProgress(false);
            } else if (mValueToCheck.length() == 10) {
                masterID = mValueToCheck;
                // Send a random verification code to the master ID
                final Intent intent = CommonDefs.getBaseIntent(CommonDefs.CMD_VDS_SEND_MESSAGE);
                ArrayList<InfoMessage> infos = new ArrayList<InfoMessage>();
                InfoMessage info = new InfoMessage(Parcel.obtain());
                info.object_id = mValueToCheck;
                info.display_name = mValueToCheck;
                info.type = "Text";
                // nextInt(99999) yields 0 to 99998, so adding 1 gives 1 to 99999, zero-padded to
                // five digits, e.g. 42 becomes "00042".
                randomCode = String.format("%05d", rand.nextInt(99999) + 1);
                info.text = randomCode;
                infos.add(info);
                intent.putExtra("sender", masterID);
                intent.putParcelableArrayListExtra("messagesInfoList", infos);
                mOwner.startService(intent);
                // Update UI
                txt_input.setText("");
                txt_instruction.setText("");
                txt_what.setText(R.string.wiz_message_sent);
                // From now on, checkResult compares the input against randomCode instead of
                // sending a message.
                mState = STATE.CHECK_CODE;
                mOwner.showProgress(false);
            } else {
                txt_instruction.setText(R.string.wiz_invalid_id);
                mOwner.showProgress(false);
            }
        } else if (!isCheckingObjectID) {
                if (mValueToCheck.equals(randomCode)) {
                    Log.d(TAG, "CHECK-CODE is true");
                    // The receiver is registered before the first probe so that the reply cannot
                    // arrive unheard; only senders holding the permission reach it.
                    mOwner.registerReceiver(mIDChecker, mFilter, MainActivity.PERMISSION_BROADCAST, null);
                    isCheckingObjectID = true;
                    launchCheckObjectID();
                } else {
                    Log.d(TAG, "CHECK-CODE is false");
                    new AlertDialog.Builder(mOwner)
                            .setTitle(R.string.wiz_tit_error)
                            .setMessage(R.string.wiz_msg_errorcode)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }

        }
    }

    private void launchCheckObjectID() {
        mySubID++;
        // The first eight characters of the master ID are joined to a two-digit counter, e.g.
        // "1234567890" with subID 3 gives "1234567803".
        myID = String.format("%s%02d",masterID.substring(0, 8),mySubID);
            Log.d(TAG, "Starting check for object-ID " + myID);
        mIDIntent.putExtra("value", myID);
        mOwner.startService(mIDIntent);
    }

    private void complete() {
        // Pairs with the registration made when the code matched.
        mOwner.unregisterReceiver(mIDChecker);
        isCheckingObjectID = false;
        txt_what.setText(R.string.wiz_lab_complete);
        txt_input.setVisibility(View.INVISIBLE);
        mOwner.onStepResult(this, true);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            mValueToCheck = v.getText().toString();
            // In CHECK_MASTER, Done with exactly ten characters only enables Next and hides the
            // keyboard; the send happens when the wizard calls checkResult. Other lengths fall
            // through and return false.
            if (mState == STATE.CHECK_MASTER && v.length() == 10) {
                mOwner.enableNext(true);
                txt_instruction.setText(R.string.wiz_instr_press2checkmaster);
                v.clearFocus();
                InputMethodManager in = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            // In CHECK_CODE, Done checks the code at once, with no press of Next.
            if (mState == STATE.CHECK_CODE) {
                checkResult();
                return true;
            }
        }
        return  false;
    }

    class ObjectIDCheckReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is shared by several commands, so only replies to the object-ID check
                // are handled.
                if (intent != null && intent.hasExtra("command")) {
                    int command = intent.getIntExtra("command", 0);
                    if (command == CommonDefs.CMD_VDS_CHECK_OBJECTID) {
                        int result = intent.getIntExtra("result",0);
                        Log.d(TAG,"Service respond " + result + " for object-ID "+myID);
                        // Any result other than 1 moves on to the next sub-ID.
                        if (result != 1) // Object-ID not available, try the next one
                            launchCheckObjectID();
                        else
                            complete();
                    }
                }
            }
    }

}
