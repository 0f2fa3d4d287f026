/*
 * Shows the voicemail keypad layout and sends a pressed key's label to the SIP service as a DTMF
 * sequence.
 */
package com.zensavik.vds_phone;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;

public class VoicemailFragment extends Fragment {
		
	private static final String TAG = "VoicemailFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_voicemail, container, false);
	}

	/**
	 * The clicked view must be a TextView or subclass or the cast fails; its text is sent as the
	 * 'sequence' extra, and the fragment must be attached to an activity.
	 */
	public void keyClicked(View view) {
        Log.d(TAG, "keyClicked!!!");
		CharSequence key = ((TextView)view).getText();
		
		Intent cmd = CommonDefs.getSipServiceIntent(CommonDefs.CMD_VDS_SEND_DTMF_SEQUENCE);
		cmd.putExtra("sequence", key);
		getActivity().startService(cmd);
	}
}
