/*
 * Checks that the launcher's grid lists the app's own main activity beside another installed
 * activity that declares the suite's category, and that a tap on each starts it. The extra
 * activity and its intent filter go into the shadow package manager before the launcher starts,
 * and a pump lets the grid fill. Each entry's position is found by class name, since the grid's
 * order is not assumed. The panel's tap is checked by the component it starts; the main entry's
 * tap by its action, both task flags, and MainActivity being current after a pump.
 */
package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.zendelix.apps.vds_common_library.InfoObject;
import com.zensavik.vds_phone.launcher.PhoneLauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/** Job 16: the launcher grid lists the suite's activities and starts the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class LauncherGridTest {
    /**
     * The category the other app's filter declares below, so the launcher can find that app.
     */
    static final String CATEGORY = "com.zendelix.intent.category.VIDEOPHONESYSTEM";

    @After
    public void stopServer() {
        // Runs after each test, even one whose assertion threw, so the server never outlives its
        // test.
        VdsServer.stop();
    }

    @Test
    public void gridListsSuiteAndStartsTapped() {
        Host host = new Host().withAccount("0100101201");
        // Another app of the suite on the device.
        ComponentName other = new ComponentName("com.zendelix.apps.intercom", "com.zendelix.apps.intercom.Panel");
        // The entry is put in the package manager first; the filter added below is attached to it.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(CATEGORY);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(other, filter);

        host.app.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, PhoneLauncherActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        PhoneLauncherActivity launcher = host.current(PhoneLauncherActivity.class);
        GridView grid = launcher.findViewById(R.id.iconsbox);
        // Both start at -1 and are set when the loop meets each class name.
        int main = -1, panel = -1;
        for (int i = 0; i < grid.getCount(); i++) {
            String cls = ((InfoObject) grid.getItemAtPosition(i)).className;
            if (cls.equals(MainActivity.class.getName())) main = i;
            if (cls.equals(other.getClassName())) panel = i;
        }
        // Exactly two entries: the app's own MainActivity and the panel, in either order.
        assertEquals(2, grid.getCount());

        grid.performItemClick(grid.getAdapter().getView(panel, null, grid), panel, panel);
        assertEquals(other, shadowOf(host.app).peekNextStartedActivity().getComponent());
        host.pump();

        grid.performItemClick(grid.getAdapter().getView(main, null, grid), main, main);
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // Masking keeps only these two bits, so other flags are ignored; an intent with NEW_TASK
        // alone gives NEW_TASK after the mask, not `task`, and fails.
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(task, started.getFlags() & task);
        host.pump();
        assertNotNull(host.current(MainActivity.class));
    }
}
