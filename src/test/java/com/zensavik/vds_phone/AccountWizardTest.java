/*
 * Robolectric run of a first start with no account. The wizard sends the typed number to the
 * server, which mails back a five-digit code. A wrong code shows an error dialog; the right one
 * creates exactly one account and opens MainActivity, and the client then reaches the server with
 * the new id.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import vdsstub.VdsServer;

/** Job 2: first run with no account; the wizard verifies the master by a code and makes the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountWizardTest {
    /**
     * Stops the server after each test, whether it passed or failed.
     */
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void wizardMakesAccountAndAppConnects() {
        Host host = new Host();
        host.launch();
        // Waits up to 60000 ms for the wizard to become the current activity.
        assertTrue(host.runUntil(() -> host.current(AccountWizard.class) != null, 60000));
        AccountWizard wizard = host.current(AccountWizard.class);
        wizard.findViewById(R.id.btn_next).performClick();
        host.pump();
        EditText input = wizard.findViewById(R.id.input);
        input.setText("0100101200");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        wizard.findViewById(R.id.btn_next).performClick();
        assertTrue(host.runUntil(() -> !VdsServer.mailbox().isEmpty(), 10000));
        VdsServer.Mail mail = VdsServer.mailbox().get(0);
        assertEquals("0100101200", mail.to);
        assertTrue(mail.text, mail.text.matches("\\d{5}"));

        // A wrong code: the error dialog, with a button to close it.
        input.setText(mail.text.equals("00001") ? "00002" : "00001");
        // The code just typed always differs from the mailed one: 00002 when the mail holds 00001,
        // otherwise 00001.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        Button ok = error.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, ok.getVisibility());
        // Closing the dialog with its OK button must hide it once the queued work has run.
        ok.performClick();
        host.pump();
        assertFalse(error.isShowing());

        input.setText(mail.text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done pressed again while the id is being checked: one check, one account.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The second Done above must not create a second account; the wait ends when MainActivity
        // is current.
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) != null, 10000));
        Account[] accounts = AccountManager.get(host.app).getAccountsByType(Host.ACCOUNT_TYPE);
        assertEquals(1, accounts.length);
        // The expected account name is 0100101201, not the 0100101200 typed into the wizard.
        assertEquals("0100101201", accounts[0].name);
        // The service keeps the discovered name without colons.
        assertEquals(VdsServer.name().replace(":", ""), AccountManager.get(host.app).getUserData(accounts[0], "server"));
        assertTrue(host.runUntil(() -> "0100101201".equals(VdsServer.clientId()), 60000));
    }
}
