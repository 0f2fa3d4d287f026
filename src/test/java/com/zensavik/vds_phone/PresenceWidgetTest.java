package com.zensavik.vds_phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendelix.apps.vds_common_library.CommonDefs;
import com.zensavik.vds_phone.widgets.PresenceSettings;
import com.zensavik.vds_phone.widgets.PresenceWidget;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vdsstub.VdsServer;

/** Job 19: the presence widget, its dialog with the message recorder, and its button chooser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceWidgetTest {
    private static final String ME = "0100101201";
    /**
     * TemporaryFolder deletes its files after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private int widgetId;

    @After
    public void stopServer() {
        // The app's process ends: its services stop, so none of their timers reaches the next test.
        if (host != null) host.end();
        VdsServer.stop();
        // Cleared so the next test reads the default server data.
        System.clearProperty("vds.stub.data");
    }

    /** The app running with an account and a presence widget added to the home screen. */
    private void start() {
        host = new Host().withAccount(ME);
        host.launch();
        assertTrue(host.runUntil(() -> AppStart.registered(host), 60000));
        widgetId = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(PresenceWidget.class, R.layout.presencewidget);
        // Delivers the widget's first update before its views are read.
        host.pump();
    }

    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId);
    }

    static int drawable(View v) {
        // The drawable resource an ImageView was created from; the view must be an ImageView
        // showing a resource drawable.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private List<Integer> widgetButtons() {
        ViewGroup c = widget().findViewById(R.id.btn_container);
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < c.getChildCount(); i++) icons.add(drawable(c.getChildAt(i)));
        return icons;
    }

    private String endTime() {
        return ((TextView) widget().findViewById(R.id.endtime)).getText().toString();
    }

    /** Lets a frame pass (layout, spinner selection callbacks) and delivers what followed. */
    private void frame() {
        // 100 ms of main-looper time lets layout and the spinner selection callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.pump();
    }

    private void click(View v) {
        v.performClick();
        frame();
    }

    /**
     * Depth-first search for a Button whose text matches exactly; null if there is none.
     */
    private static View button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void click(Activity a, String text) {
        click(button(a.getWindow().getDecorView(), text));
    }

    private PresenceSettings openDialog() {
        click(widget().findViewById(R.id.icon));
        // A tap on the widget's icon opens PresenceSettings.
        return host.current(PresenceSettings.class);
    }

    private static boolean dialogShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        // False when no dialog has been shown yet or the last one is dismissed.
        return d != null && d.isShowing();
    }

    @Test
    public void dialogSetsPresenceWithRecordedMessageAndWidgetFollows() throws Exception {
        start();
        assertEquals(R.drawable.ic_home_available, drawable(widget().findViewById(R.id.icon)));

        // OK on the dialog as it opens ("available") keeps the user available.
        PresenceSettings dialog = openDialog();
        frame();
        assertEquals("Available", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        click(dialog, "OK");
        assertTrue(host.runUntil(() -> VdsServer.availability(ME) != null, 5000));
        // Available is sent with the "1|" prefix; unavailable, below, with "2|".
        assertTrue(VdsServer.availability(ME), VdsServer.availability(ME).startsWith("1|"));
        assertEquals(R.drawable.ic_home_available, drawable(widget().findViewById(R.id.icon)));
        assertEquals("", endTime());

        // Unavailable for an hour with a message recorded now.
        dialog = openDialog();
        click(dialog.findViewById(R.id.btn_noavail));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.details).getVisibility());
        // The whole dialog is on the screen: the title on one line beside the buttons, OK and Cancel in the window.
        TextView title = dialog.findViewById(R.id.txt_title);
        // A zero width or a second line means the title was squeezed by the buttons.
        assertTrue(title.getWidth() > 0 && title.getLineCount() == 1);
        View window = dialog.getWindow().getDecorView();
        for (String b : new String[] {"OK", "Cancel"}) {
            View button = button(window, b);
            Rect r = new Rect();
            // The visible rectangle must cover the button's full height and lie inside the window,
            // so the button is not clipped.
            assertTrue(b, button.getGlobalVisibleRect(r) && r.height() == button.getHeight()
                    && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(r));
        }
        // Saves a picture of the dialog under target/ for inspection.
        AppStart.screenshot(dialog, new File("target/presence-dialog.png"));
        click(dialog, "Record a message");
        MessageRecorder recorder = host.current(MessageRecorder.class);
        click(recorder.findViewById(R.id.recorder_record));
        // The first tap only asks for RECORD_AUDIO; stop stays disabled because recording has not
        // started.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(recorder).getLastRequestedPermission().requestedPermissions);
        assertFalse(recorder.findViewById(R.id.recorder_stop).isEnabled());
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same tap after the grant starts recording and enables stop.
        click(recorder.findViewById(R.id.recorder_record));
        assertTrue(recorder.findViewById(R.id.recorder_stop).isEnabled());
        // The microphone's take, as the device's recorder writes it.
        String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mRecorder")).getOutputPath();
        // The AMR file header "#!AMR\n" followed by two bytes, so the saved message is a non-empty
        // file in that format.
        Files.write(Paths.get(path), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0, 0});
        click(recorder.findViewById(R.id.recorder_stop));
        ((EditText) recorder.findViewById(R.id.recorder_title)).setText("Back at six");
        click(recorder.findViewById(R.id.recorder_save));
        assertSame(dialog, host.current(PresenceSettings.class));
        Spinner messages = dialog.findViewById(R.id.spin_message);
        // Two entries: the one there before and the new recording.
        assertEquals(2, messages.getAdapter().getCount());
        assertEquals("Back at six", messages.getAdapter().getItem(1));
        messages.setSelection(1);
        ((Spinner) dialog.findViewById(R.id.spin_time)).setSelection(1); // one hour
        // Lets the selections' callbacks run before OK reads them.
        frame();
        // Taken just before OK so the expected end is now plus one hour.
        long now = System.currentTimeMillis();
        click(dialog, "OK");
        assertTrue(host.runUntil(() -> VdsServer.availability(ME).startsWith("2|"), 5000));
        // The unavailable state carries the recorded file's path.
        assertEquals("2|" + path + "|0", VdsServer.availability(ME));
        assertEquals(R.drawable.ic_home_unavailable, drawable(widget().findViewById(R.id.icon)));
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        String end = endTime();
        // Either of two minutes is accepted; e.g. at 14:05:30 the end reads 15:05 (now + 3600000)
        // or 15:06 (now + 3660000).
        assertTrue(end, end.equals(hhmm.format(new Date(now + 3600000))) || end.equals(hhmm.format(new Date(now + 3660000))));

        // An hour later the widget's minute alarm finds the time over and turns back to available.
        File timeFile = new File(host.app.getFilesDir(), PresenceWidget.TIME_FILE);
        // The time file holds the end in milliseconds as text, so it is trimmed before parsing.
        long endAt = Long.parseLong(new String(Files.readAllBytes(timeFile.toPath()), StandardCharsets.UTF_8).trim());
        // Moving the end back 3660000 ms (61 min) puts it about a minute in the past, so the alarm
        // finds the time over.
        Files.write(timeFile.toPath(), String.valueOf(endAt - 3660000).getBytes(StandardCharsets.UTF_8));
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // Only the alarms aimed at PresenceWidget are fired.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(PresenceWidget.class.getName()))
                alarms.fireAlarm(a);
        host.pump();
        assertTrue(host.runUntil(() -> VdsServer.availability(ME).startsWith("1|"), 5000));
        assertEquals(R.drawable.ic_home_available, drawable(widget().findViewById(R.id.icon)));
        assertEquals("", endTime());
        // Returning to available deletes the time file.
        assertFalse(timeFile.exists());
    }

    /** A power supply with six functions: key, stair light, door, gate, barrier, lift. */
    private void sixFunctions() throws Exception {
        // Kept in the temporary folder, which is deleted after the test.
        File data = tmp.newFile("vds.properties");
        // Adds functions 2 to 5 to power supply 0100000090, making six with the two the data
        // already gives it.
        Files.write(data.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/vds-server.properties")), StandardCharsets.UTF_8)
                + "\ndevice.0100000090.function.2=Garage door,2\ndevice.0100000090.function.3=Gate,3\n"
                + "device.0100000090.function.4=Barrier,4\ndevice.0100000090.function.5=Lift,7\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("vds.stub.data", data.getPath());
    }

    @Test
    @Config(qualifiers = "h800dp") // the rows the test taps by their place on the screen are all shown
    public void chooserPicksOrdersAndWarnsAndWidgetSendsItsButtons() throws Exception {
        sixFunctions();
        start();
        int key = R.drawable.common_ic_tool_key, stair = R.drawable.common_ic_tool_stairlight, door = R.drawable.common_ic_tool_door,
                gate = R.drawable.common_ic_tool_auto, barrier = R.drawable.common_ic_tool_barrier;
        assertTrue(widgetButtons().isEmpty());

        // Tap the widget: the chooser lists the six functions; tick three, add them, move them.
        ChoosePresenceWidgetButtons chooser = openChooser(6);
        ListView available = chooser.findViewById(R.id.list), chosen = chooser.findViewById(R.id.list2);
        // Ticks the first three rows: key, stair light and door.
        for (int i = 0; i < 3; i++) click(row(available, i).findViewById(R.id.checkBox1));
        click(chooser, "Add ticked");
        assertEquals(3, chosen.getAdapter().getCount());
        // Six minus the three added leaves three available.
        assertEquals(3, available.getAdapter().getCount());
        // Key down gives stair, key, door; then door up gives stair, door, key.
        click(row(chosen, 0).findViewById(R.id.downArrow));
        click(row(chosen, 2).findViewById(R.id.upArrow));
        // Leaving the chooser saves the choice and updates the widget.
        chooser.onBackPressed();
        host.pump();
        assertEquals(List.of(stair, door, key), widgetButtons());

        // A widget button works its function: the key (position 0 of the power supply). (The last button:
        // Robolectric's PendingIntent keeps the Intent object the widget reuses, so there every button
        // would send the last one's function; Android keeps a copy per PendingIntent.)
        VdsServer.clearMailbox();
        // Child 2 is the key, the last button, the only one whose function this environment sends
        // reliably.
        click(((ViewGroup) widget().findViewById(R.id.btn_container)).getChildAt(2));
        // The server logs the command as "<from> -> <device> [command] <position>".
        assertTrue(host.runUntil(() -> VdsServer.mailbox().toString().contains(ME + " -> 0100000090 [command] 0"), 5000));

        // Back to the chooser; it goes to the background and returns (a second list reply).
        chooser = openChooser(3);
        available = chooser.findViewById(R.id.list);
        chosen = chooser.findViewById(R.id.list2);
        // The newest controller is the chooser's.
        ActivityController<? extends Activity> screen = host.activities.get(host.activities.size() - 1);
        // Compared by identity: a new list reply fills the adapter with new item objects.
        Object before = chosen.getAdapter().getItem(0);
        screen.pause().stop();
        screen.restart().resume();
        // A final copy the lambda can capture.
        ListView rebuilt = chosen;
        assertTrue(host.runUntil(() -> rebuilt.getAdapter().getItem(0) != before, 5000));
        // Three chosen and one ticked make four: no warning; a fifth warns and is undone.
        click(row(available, 0).findViewById(R.id.checkBox1));
        assertFalse(dialogShowing());
        click(row(available, 1).findViewById(R.id.checkBox1));
        assertTrue(dialogShowing());
        // OK dismisses the warning; the tick that caused it is undone.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // Removing one makes room again.
        click(row(chosen, 0).findViewById(R.id.checkBox1));
        click(chooser, "Remove ticked");
        assertEquals(2, chosen.getAdapter().getCount());
        // Two chosen plus two ticked make four, so there is no warning this time.
        click(row(available, 1).findViewById(R.id.checkBox1));
        assertFalse(dialogShowing());
        click(chooser, "Add ticked");
        chooser.onBackPressed();
        host.pump();
        assertEquals(List.of(door, key, gate, barrier), widgetButtons());

        // A second widget is placed and removed: the first keeps its buttons, the chooser its choice.
        int second = shadowOf(AppWidgetManager.getInstance(host.app)).createWidget(PresenceWidget.class, R.layout.presencewidget);
        // The deletion broadcast names only the second widget.
        host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(host.app, PresenceWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        host.pump();
        // Six functions minus the four chosen leave two available.
        openChooser(2).onBackPressed();
        host.pump();
        assertEquals(List.of(door, key, gate, barrier), widgetButtons());
    }

    @Test
    public void chooserTicksAndMovesRowsOfScrolledLists() throws Exception {
        sixFunctions();
        start();
        ChoosePresenceWidgetButtons chooser = openChooser(6);
        ListView available = chooser.findViewById(R.id.list), chosen = chooser.findViewById(R.id.list2);
        // Door, gate, barrier and lift, down the scrolled list, are ticked and added.
        for (int i = 2; i < 6; i++) click(shown(available, i).findViewById(R.id.checkBox1));
        // Proves the list really scrolled, so ticks on scrolled rows are tested.
        assertTrue(available.getFirstVisiblePosition() > 0);
        click(chooser, "Add ticked");
        assertEquals(4, chosen.getAdapter().getCount());
        // They come in unticked, so Remove ticked leaves them.
        for (int i = 0; i < 4; i++) assertFalse(((CheckBox) shown(chosen, i).findViewById(R.id.checkBox1)).isChecked());
        click(chooser, "Remove ticked");
        assertEquals(4, chosen.getAdapter().getCount());
        // The lift moves up one place.
        View up = shown(chosen, 3).findViewById(R.id.upArrow);
        // Proves the chosen list scrolled, so the arrow is found on a row whose child index
        // differs from its item index.
        assertTrue(chosen.getFirstVisiblePosition() > 0);
        click(up);
        chooser.onBackPressed();
        host.pump();
        // The lift moved above the barrier: door, gate, lift, barrier.
        assertEquals(List.of(R.drawable.common_ic_tool_door, R.drawable.common_ic_tool_auto,
                CommonDefs.func2DrawableResource(CommonDefs.FUNCTION_LIFT), R.drawable.common_ic_tool_barrier), widgetButtons());
    }

    private ChoosePresenceWidgetButtons openChooser(int available) {
        click(widget().findViewById(R.id.container));
        ChoosePresenceWidgetButtons chooser = host.current(ChoosePresenceWidgetButtons.class);
        ListView list = chooser.findViewById(R.id.list);
        // Waits for the server's reply to fill the list with the expected number of functions.
        assertTrue(host.runUntil(() -> list.getAdapter().getCount() == available, 5000));
        frame();
        return chooser;
    }

    private View row(ListView list, int i) {
        frame();
        // Child i is item i only while the list is at its top; rows off the screen have no child
        // view.
        assertTrue("row " + i + " is not on screen", i < list.getChildCount());
        return list.getChildAt(i);
    }

    /** The row of the list's item i, scrolled onto the screen. */
    private View shown(ListView list, int i) {
        list.setSelection(i);
        frame();
        // Child index is the item index minus the first visible position.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }
}
