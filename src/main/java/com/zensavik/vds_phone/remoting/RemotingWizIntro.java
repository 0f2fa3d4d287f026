/*
 * First wizard step: it inflates the intro layout, puts "step 1 of 4" into the title and keeps no
 * state or listeners.
 */
package com.zensavik.vds_phone.remoting;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavik.vds_phone.R;

/**
 * First step of Remoting Wizard
 * Simply provides a short introduction
 */
public class RemotingWizIntro extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_rw_intro, container, false);

        ((TextView)view.findViewById(android.R.id.title)).setText(
                String.format(getResources().getString(R.string.rw_step_title), 1, 4));

        return view;
    }

}
