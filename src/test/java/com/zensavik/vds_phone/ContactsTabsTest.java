/*
 * Drives the running app through its contacts panel tabs, then inflates every layout resource.
 * Host launches the app and pumps the main looper, and the VdsServer stub supplies the data. Each
 * tab click goes through tab(), which pumps until the panel's title and a row text appear, then
 * asserts on the screen description. The server is stopped after each test.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import vdsstub.VdsServer;

/** Job 3: the contacts panel's tabs; then every layout of the app inflates (issue 3). */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabsTest {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    /**
     * Reads the contact panel's title; tab() uses it as its wait condition.
     */
    static String title(MainActivity main) {
        return AppStart.text(main.findViewById(R.id.contact_title));
    }

    /** Clicks a tab and waits until the panel shows its title and a row with the given text. */
    static String tab(Host host, int button, String title, String row) {
        MainActivity main = host.current(MainActivity.class);
        main.findViewById(button).performClick();
        // The wait's result is not checked here, because the assertion below reports the whole
        // screen description if the title or row never appeared.
        host.runUntil(() -> title(main).equals(title) && AppStart.describe(main).contains(row), 10000);
        String screen = AppStart.describe(main);
        assertTrue(screen, title(main).equals(title) && screen.contains(row));
        return screen;
    }

    @Test
    public void tabsShowContactsRingbellsReceptionAndHistoryAndLayoutsInflate() throws Exception {
        Host host = new Host().withAccount("0100101201");
        host.launch();
        // Registration can be slow, so the limit is sixty seconds, and the tabs are clicked only
        // after it.
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        MainActivity main = host.current(MainActivity.class);

        String screen = tab(host, R.id.btn_contacts, "Contacts", "Anna Rossi");
        // The contacts list shows a Voicemail row followed by at least one more row.
        assertTrue(screen, screen.contains("row: Voicemail\nrow: ") && screen.contains("Flat 13"));
        screen = tab(host, R.id.btn_ringbells, "Entrance panels", "Main entrance");
        // Switching tabs must replace the contact rows, not add to them.
        assertFalse(screen, screen.contains("Anna Rossi"));

        View reception = main.findViewById(R.id.btn_reception);
        // The reception button follows the server's reception mode: off hides it, on shows it
        // again.
        VdsServer.setMode("reception", false);
        assertTrue(host.runUntil(() -> reception.getVisibility() == View.GONE, 10000));
        VdsServer.setMode("reception", true);
        assertTrue(host.runUntil(() -> reception.getVisibility() == View.VISIBLE, 10000));
        tab(host, R.id.btn_reception, "Reception", "row: Reception");

        // An empty row text matches any screen, so only the title is awaited.
        tab(host, R.id.btn_registry, "Call history", "");

        // Issue 3: every layout inflates; activity_main (the only one with <fragment> tags) is the running MainActivity's own view.
        assertNotNull(main.findViewById(R.id.layout_main));
        Configuration land = new Configuration(main.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape copy of the configuration makes the second inflater pick landscape resource
        // variants.
        LayoutInflater[] inflaters = {LayoutInflater.from(main), LayoutInflater.from(main.createConfigurationContext(land))};
        for (Field f : R.layout.class.getFields()) {
            // activity_main is skipped because the running activity already inflated it.
            if (f.getName().equals("activity_main")) continue;
            // Each layout gets a throwaway parent and is not attached, so its layout params
            // resolve without touching the screen.
            for (LayoutInflater inflater : inflaters)
                assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(main), false));
        }
    }
}
