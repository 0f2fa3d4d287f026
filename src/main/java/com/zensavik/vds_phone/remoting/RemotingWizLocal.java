/*
 * Second wizard step: it collects the local server MAC address. The address is checked when the
 * keyboard's Done action fires. A valid address is sent to the host activity through
 * RemotingWizardListener.storeResultFromStep under the LOCAL_SERVER step, with colons removed and
 * letters in uppercase, and Next is then enabled. A MAC passed to newInstance pre-fills the field
 * and enables Next at once.
 */
package com.zensavik.vds_phone.remoting;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavik.vds_phone.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Second step of Remoting Wizard
 * Asks the local server mac address and passes it to the wizard
 */
public class RemotingWizLocal extends DialogFragment implements TextView.OnEditorActionListener{

    private static final String TAG = "RemotingWizLocal";

    private Button btnNext;
    private EditText txtEdit;
    private String currentMac = null;

    /**
     * A null or empty mac sets no arguments, so onCreate leaves currentMac null.
     */
    public static RemotingWizLocal newInstance(String mac) {
        RemotingWizLocal f = new RemotingWizLocal();

        // Supply mac input as an argument.
        if (mac != null && !mac.isEmpty()) {
            Bundle args = new Bundle();
            args.putString("current", mac);
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address is read from the arguments rather than a field, so the value set by
        // newInstance survives when the fragment is re-created.
        currentMac = getArguments() != null ? getArguments().getString("current") : null;
        Log.d(TAG, "currentMac = "+currentMac);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_rw_local, container, false);

        ((TextView)view.findViewById(android.R.id.title)).setText(
                String.format(getResources().getString(R.string.rw_step_title), 2, 4));

        btnNext = (Button) view.findViewById(android.R.id.button2);
        // Next starts enabled only when a MAC was supplied; otherwise it waits for a valid entry
        // in checkFormat.
        btnNext.setEnabled(currentMac!=null);

        txtEdit = (EditText) view.findViewById(android.R.id.edit);
        txtEdit.setOnEditorActionListener(this);
        if(currentMac != null) txtEdit.setText(currentMac);

        return view;
    }

    private void checkFormat(String t){
        Log.d(TAG, "Check correctness of "+t);
        String err = "";
        // 1) valid mac address - with or without colons
        Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}:?){5}([0-9A-Fa-f]{2})$");
        Matcher m = p.matcher(t);
        if(!m.matches()){
            err += "Invalid Mac Address format";
        }

        Log.d(TAG, "check err: ["+err+"]");

        if(err.isEmpty()){
            // normalize mac address
            if(t.contains(":")) t = t.replace(":","");
            // store result in Main activity
            Bundle data = new Bundle();
            data.putString("step", RemotingWizard.STEP.LOCAL_SERVER.name());
            data.putString("value", t.toUpperCase());
            ((RemotingWizardListener) getActivity()).storeResultFromStep(data);
            // enable next button
            btnNext.setEnabled(true);
        }else{
            // An invalid entry only shows this dialog; the Next button and any value stored
            // earlier stay as they were.
            new AlertDialog.Builder(getActivity())
                    .setPositiveButton(android.R.string.ok, null)
                    .setTitle("Invalid Mac Address")
                    .setMessage("The inserted value is not a valid mac-address.\nValid examples are:" +
                            "\n\tB466980021a9" +
                            "\n\tb4:66:98:00:21:a9")
                    .create().show();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_DONE){
            checkFormat(v.getText().toString());
        }
        // Returning false leaves the event unconsumed, so the keyboard still runs its default
        // handling for the action.
        return false;
    }
}
