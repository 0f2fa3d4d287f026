/*
 * Drives the app's account authenticator the way the system would. It binds AuthenticationService,
 * asks it to add an account, follows the returned intent into InfinitePlayAccountActivity, and
 * fills the floor, room and apartment pickers before saving. It then checks that the account
 * exists, that a second add is refused, and that removal is allowed and drops the device from
 * VdsServer. The authenticator answers through the shared response stub, which writes each result
 * into reply[0]; the test clears that slot before each step whose answer it waits for.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.zensavik.vds_phone.launcher.InfinitePlayAccountActivity;
import com.zensavik.vds_phone.services.AuthenticationService;
import com.zensavik.vds_phone.services.VideoService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vdsstub.VdsServer;

/** Job 17: an account added from the system's settings through the app's authenticator, and its removal. */
@RunWith(RobolectricTestRunner.class)
public class SystemAccountTest {
    /**
     * One-element array so the anonymous response can hand its latest result to the test; each
     * call overwrites the previous one.
     */
    private final Bundle[] reply = new Bundle[1];
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override public void onResult(Bundle b) { reply[0] = b; }
        @Override public void onRequestContinued() { }
        // An error becomes a bundle holding only KEY_ERROR_CODE, so successes and failures are
        // read through the same slot.
        @Override public void onError(int code, String message) { reply[0] = new Bundle(); reply[0].putInt(AccountManager.KEY_ERROR_CODE, code); }
    };

    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void settingsAddCheckAndRemoveAccount() throws Exception {
        Host host = new Host();
        // The boot broadcast is followed by a wait until VideoService exists with service_status
        // 3, so the authenticator is used only once the service reaches that state.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(host.runUntil(() -> host.service(VideoService.class) != null
                && host.service(VideoService.class).service_status == 3, 60000));

        // The system binds the authenticator service (it holds ACCOUNT_MANAGER) and asks it to add an account.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AuthenticationService auth = Robolectric.buildService(AuthenticationService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(auth.onBind(
                new Intent("android.accounts.AccountAuthenticator")));
        // The reply is read on the very next line, so addAccount must answer synchronously here;
        // its KEY_INTENT is the account screen to open.
        authenticator.addAccount(response, Host.ACCOUNT_TYPE, null, null, new Bundle());
        Intent open = reply[0].getParcelable(AccountManager.KEY_INTENT);
        host.app.startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        InfinitePlayAccountActivity screen = host.current(InfinitePlayAccountActivity.class);
        // Cleared so the wait after the final save sees only the answer that the save produces.
        reply[0] = null;

        pick(screen, R.id.pick_floor, "1");
        pick(screen, R.id.pick_room, "1");
        // Apartments 13 and 14 are each refused with their own dialog title while the screen stays
        // open; 12 is then accepted.
        assertEquals(host.app.getString(R.string.tit_alreadyused), save(host, screen, "13"));
        assertEquals(host.app.getString(R.string.tit_missingmaster), save(host, screen, "14"));
        save(host, screen, "12");
        // The authenticator answers for the saved account later, so the test polls up to 10 s for
        // reply[0].
        assertTrue(host.runUntil(() -> reply[0] != null, 10000));
        assertEquals("0100101201", reply[0].getString(AccountManager.KEY_ACCOUNT_NAME));
        Account account = new Account("0100101201", Host.ACCOUNT_TYPE);
        assertArrayEquals(new Account[] {account}, AccountManager.get(host.app).getAccountsByType(Host.ACCOUNT_TYPE));
        assertTrue(screen.isFinishing());

        reply[0] = null;
        // Once an account exists, a second add reports ERROR_CODE_UNSUPPORTED_OPERATION and
        // carries no intent.
        authenticator.addAccount(response, Host.ACCOUNT_TYPE, null, null, new Bundle());
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, reply[0].getInt(AccountManager.KEY_ERROR_CODE));
        assertNull(reply[0].getParcelable(AccountManager.KEY_INTENT));

        // Removal: the system asks the authenticator first, then drops the account.
        assertTrue(host.runUntil(() -> VdsServer.device("0100101201") != null, 60000));
        authenticator.getAccountRemovalAllowed(response, account);
        assertTrue(reply[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        AccountManager.get(host.app).removeAccountExplicitly(account);
        assertTrue(host.runUntil(() -> VdsServer.device("0100101201") == null, 10000));
    }

    /**
     * Types into the picker's own EditText and presses Done, so the value goes through the
     * picker's editor handling just as typed input would.
     */
    private static void pick(InfinitePlayAccountActivity screen, int picker, String value) {
        NumberPicker p = screen.findViewById(picker);
        EditText input = null;
        for (int i = 0; input == null; i++) if (p.getChildAt(i) instanceof EditText) input = (EditText) p.getChildAt(i);
        input.requestFocus();
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Sets the apartment, taps Save and returns the title of the dialog that answers (null if none). */
    private static String save(Host host, InfinitePlayAccountActivity screen, String apartment) {
        pick(screen, R.id.pick_apart, apartment);
        // Reset so that a dialog left over from an earlier save is not mistaken for this one's
        // answer.
        ShadowAlertDialog.reset();
        shadowOf(screen).clickMenuItem(R.id.item_save);
        // Waits until the latest dialog is something other than a ProgressDialog, or the screen is
        // finishing; the result is ignored, so on timeout whatever dialog is latest is returned.
        host.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || screen.isFinishing(), 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle().toString();
    }
}
