/*
 * Wizard step that only displays the warning layout, with no input and no result check of its own.
 */
package com.zensavik.vds_phone;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WizardFragmentWarning extends WizardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstance) {
        return inflater.inflate(R.layout.wiz_warning, vg, false);
    }

}
