/*
 * Lets a wizard step hand its result bundle to its host.
 */
package com.zensavik.vds_phone.remoting;

import android.os.Bundle;

public interface RemotingWizardListener {
    public void storeResultFromStep(Bundle result);
}
