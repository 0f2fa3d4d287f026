package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.FarEnd;
import org.robolectric.RobolectricTestRunner;

import vdsstub.VdsServer;

/**
 * Job 5, video part: an entrance panel's call shows its camera in both video modes (MediaPlayer, the
 * ffvideo decoder), and a panel without video shows the no-video panel with the caller's name.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelVideoTest {
    @After
    public void stopServer() {
        VdsServer.stop();
        // Cleared so later tests read the default server data.
        System.clearProperty("vds.stub.data");
    }

    @Test
    public void panelCallsShowVideoInBothModesOrNoVideoPanel() throws Exception {
        // The server's data with a second entrance panel whose camera is void.
        Path data = Files.createTempFile("vds-video", ".properties");
        // Appends two ringbell panels to a copy of the data: D4E5F6 with a void camera, and E7F809
        // whose camera is "back-camera".
        Files.write(data, (new String(Files.readAllBytes(Paths.get("stubs/vds-server.properties")), StandardCharsets.UTF_8)
                + "\ndevice.B49800D4E5F6.kind=ringbell\ndevice.B49800D4E5F6.description=Side entrance\n"
                + "device.B49800D4E5F6.camera=--VOID--\n"
                + "device.B49800E7F809.kind=ringbell\ndevice.B49800E7F809.description=Back entrance\n"
                + "device.B49800E7F809.camera=back-camera\n").getBytes(StandardCharsets.UTF_8));
        // The temporary copy is deleted when the JVM exits.
        data.toFile().deleteOnExit();
        System.setProperty("vds.stub.data", data.toString());
        Host host = new Host().withAccount("0100101201");
        // Only the entrance stream is registered for the panels' calls to open.
        host.registerStream("rtsp://" + VdsServer.address() + ":8554/entrance");
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));

        // MediaPlayer mode: the screen's best resolution, 320x180 on the 320 px wide portrait screen.
        ring(host, "B49800A1B2C3", 180);
        FarEnd.hangUp();
        // The call screen is over when the activity is gone or the surface is hidden; either ends
        // the wait.
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) == null || !surface(host).isShown(), 20000));

        // Decoder mode: the stream's 640x480 scaled to the screen's 320 px width.
        host.app.getSharedPreferences("sip_preferences", Context.MODE_PRIVATE).edit().putBoolean("pref_videomode", true).commit();
        // 640x480 scaled to 320 px wide gives 480 * 320 / 640 = 240 px high.
        ring(host, "B49800A1B2C3", 240);
        FarEnd.hangUp();
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) == null || !surface(host).isShown(), 20000));

        // A panel whose stream the decoder cannot open: after its tries, a second apart, the no-video panel.
        FarEnd.ring("sip:B49800E7F809@" + VdsServer.address(), "call-4", null);
        assertTrue(host.runUntil(() -> {
            // Advances the main looper 100 ms on each poll so the decoder's one-second retry
            // delays pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return host.current(MainActivity.class) != null
                    && text(host.current(MainActivity.class).findViewById(R.id.novideo_text)).equals("Back entrance");
        }, 30000));
        FarEnd.hangUp();
        // Waits for the call to end fully so the next ring starts a new call.
        assertTrue(host.runUntil(() -> FarEnd.calls().length == 0, 20000));
        // The next panel's call gets its video again.
        FarEnd.ring("sip:B49800A1B2C3@" + VdsServer.address(), "call-5", null);
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) != null && surface(host).isShown()
                && loadingPanel(host.current(MainActivity.class).getWindow().getDecorView()).getVisibility() == View.GONE, 20000));
        // Waits 2 s with nothing to wait for, then checks the video is still shown.
        host.runUntil(() -> false, 2000);
        assertTrue(surface(host).isShown());
        FarEnd.hangUp();
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) == null || !surface(host).isShown(), 20000));

        FarEnd.ring("sip:B49800D4E5F6@" + VdsServer.address(), "call-3", null);
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) != null
                && text(host.current(MainActivity.class).findViewById(R.id.novideo_text)).equals("Side entrance"), 20000));
        MainActivity main = host.current(MainActivity.class);
        assertTrue(main.findViewById(R.id.novideo_text).isShown());
        assertEquals(View.GONE, surface(host).getVisibility());
    }

    /** An incoming call from the panel: the loading panel gives way to the video surface of the given height. */
    private static void ring(Host host, String panel, int height) {
        // The call id includes the height, so each ring has a different id.
        FarEnd.ring("sip:" + panel + "@" + VdsServer.address(), "call-" + height, null);
        assertTrue(host.runUntil(() -> host.current(MainActivity.class) != null && surface(host).getLayoutParams().height == height, 20000));
        assertTrue(surface(host).isShown());
        assertEquals(View.GONE, loadingPanel(host.current(MainActivity.class).getWindow().getDecorView()).getVisibility());
    }

    private static SurfaceView surface(Host host) {
        return host.current(MainActivity.class).findViewById(R.id.surface);
    }

    private static String text(View v) {
        // Hidden or non-text views give "", so a text only matches while it is shown.
        return v instanceof TextView && v.isShown() ? ((TextView) v).getText().toString() : "";
    }

    private static View loadingPanel(View v) {
        // The loading panel is the parent of the text that starts with "Loading video"; null if
        // there is none.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("Loading video")) return (View) v.getParent();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = loadingPanel(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
