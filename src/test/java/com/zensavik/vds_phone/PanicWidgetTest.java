package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;

import com.zensavik.vds_phone.widgets.PanicWidget;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Job 18: the panic widget's tap asks the server for the SOS state (command 64). */
@RunWith(RobolectricTestRunner.class)
public class PanicWidgetTest {
    private Host host;

    @After
    public void stopServer() {
        // The app's process ends: its services stop, so none of their timers reaches the next test.
        if (host != null) host.end();
        VdsServer.stop();
    }

    @Test
    public void tapAsksTheServerForSos() {
        host = new Host().withAccount("0100101201");
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        AppWidgetManager awm = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(awm).createWidget(PanicWidget.class, R.layout.panicwidget);
        host.pump();
        shadowOf(awm).getViewFor(id).findViewById(R.id.sos_image).performClick();
        assertTrue(host.runUntil(() -> VdsServer.mailbox().stream()
                .anyMatch(m -> m.type.equals("sos") && m.from.equals("0100101201")), 5000));
    }
}
