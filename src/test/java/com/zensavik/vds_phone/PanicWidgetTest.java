package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.ViewGroup;

import com.zensavik.vds_phone.widgets.PanicWidget;
import com.zensavik.vds_phone.widgets.PresenceWidget;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Job 18: the panic widget's tap asks the server for the SOS state (command 64), beside a presence widget. */
@RunWith(RobolectricTestRunner.class)
public class PanicWidgetTest {
    private Host host;

    @After
    public void stopServer() {
        // The app's process ends: its services stop, so none of their timers reaches the next test.
        if (host != null) host.end();
        // Stopped after the app ends, as in the order shown.
        VdsServer.stop();
    }

    @Test
    public void tapAsksTheServerForSos() {
        host = new Host().withAccount("0100101201");
        // Panic widget 1 beside a presence widget (2) with two buttons, the door lock and the stair light.
        host.app.getSharedPreferences(PresenceWidget.PREF_NAME, 0).edit()
                .putInt("0100000090:0#1", 0).putInt("0100000090:1#5", 3).commit();
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(awm).createWidget(PanicWidget.class, R.layout.panicwidget);
        int presence = shadowOf(awm).createWidget(PresenceWidget.class, R.layout.presencewidget);
        // Waits for the presence widget's two buttons, so its start-up traffic is over before the
        // mailbox is cleared.
        assertTrue(host.runUntil(() -> ((ViewGroup) shadowOf(awm).getViewFor(presence).findViewById(R.id.btn_container)).getChildCount() == 2, 5000));
        // Emptied so only the tap's messages are checked.
        VdsServer.clearMailbox();
        shadowOf(awm).getViewFor(id).findViewById(R.id.sos_image).performClick();
        assertTrue(host.runUntil(() -> VdsServer.mailbox().stream()
                .anyMatch(m -> m.type.equals("sos") && m.from.equals("0100101201")), 5000));
        // The tap must send only the sos message, no command.
        assertFalse(VdsServer.mailbox().toString(), VdsServer.mailbox().toString().contains("[command]"));
    }
}
