/*
 * Base for wizard step fragments that report success through wizardCallback; checkResult does
 * nothing unless overridden.
 */
package com.zensavik.vds_phone;

import android.app.Fragment;

public abstract class WizardFragment extends Fragment {

	public interface wizardCallback {
		public void onStepResult(WizardFragment obj, boolean success);
	}

	public void checkResult() {};
}
