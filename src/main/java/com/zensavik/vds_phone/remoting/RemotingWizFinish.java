/*
 * Final wizard step, shown as step 4 of 4: a button asks Android for VPN permission. When the user
 * must still consent, the system screen is started from the host activity with
 * OpenVPNService.VPN_ACCESS_REQUEST. Otherwise the same request code and RESULT_OK go straight to
 * RemotingWizard.setActivityResult, so the wizard sees the same outcome on both paths.
 */
package com.zensavik.vds_phone.remoting;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zensavik.vds_phone.R;
import com.zensavik.vds_phone.services.OpenVPNService;

public class RemotingWizFinish extends DialogFragment {

    private static final String TAG = "RemotingWizard";
    private static final String SUBTAG = "RemotingWizFinish: ";

    private TextView txtProgress;
    private ViewGroup layBox;
    private Button btnTest;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rw_finish, container, false);

        ((TextView)view.findViewById(android.R.id.title)).setText(
                String.format(getResources().getString(R.string.rw_step_title), 4, 4));

        layBox = (ViewGroup) view.findViewById(R.id.box);

        txtProgress = (TextView) view.findViewById(android.R.id.text2);

        // The permission check runs again on every tap, so a user who declined the system screen
        // can tap to see it again.
        btnTest = (Button) view.findViewById(android.R.id.button3);
        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //grant VPN permission
                grantVpnPermission();
            }
        });

        return view;
    }


    /**
     * Ask VPN permission.
     * If it was already granted, the result is passed to the wizard directly
     */
    private void grantVpnPermission(){
        Log.d(TAG, "grantVpnPermission");
        // VpnService.prepare returns an Intent when user consent is still needed, and null when
        // this app already holds VPN permission.
        Intent intent = VpnService.prepare(getActivity().getApplicationContext());
        if (intent != null) {
            // Start the query
            getActivity().startActivityForResult(intent, OpenVPNService.VPN_ACCESS_REQUEST);
        } else {
            // Already prepared
            ((RemotingWizard) getActivity()).setActivityResult(OpenVPNService.VPN_ACCESS_REQUEST, Activity.RESULT_OK, null);
        }
    }
}
