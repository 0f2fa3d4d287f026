/*
 * Launches the app with the account named by the vds.account property, or with none, and runs it
 * until it settles. It then prints a text dump of the top activity and writes a PNG of its window.
 * describe lists the contact rows or, when there is no contact list, every visible text in the
 * window.
 */
package com.zensavik.vds_phone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vdsstub.VdsServer;

/**
 * The start (README): the stand-in server and the app, launched as the system launcher does, with
 * the account given by -Dvds.account (none: a first run). Runs until the status settles, prints what
 * the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @After
    public void stopServer() {
        VdsServer.stop();
    }

    @Test
    public void start() throws IOException {
        Host host = new Host();
        // An empty property means no account is added, so the app starts as on a first run.
        String account = System.getProperty("vds.account", "");
        if (!account.isEmpty()) host.withAccount(account);
        host.launch();
        // The wait's result is not checked: on timeout the test still prints whatever screen is
        // showing.
        host.runUntil(() -> !account.isEmpty() ? registered(host) : host.current(AccountWizard.class) != null, 60000);
        // A condition that is never true just runs the app for the full 2000 ms.
        host.runUntil(() -> false, 2000);
        Activity top = host.current(Activity.class);
        System.out.println(describe(top));
        System.out.println("screenshot: " + screenshot(top, new File("target/start.png")));
    }

    /**
     * Registered means MainActivity is current, no cover fragment is present, the status line
     * contains Registered and the contact list has at least one row.
     */
    static boolean registered(Host host) {
        MainActivity main = host.current(MainActivity.class);
        return main != null && main.getFragmentManager().findFragmentByTag("cover") == null
                && text(main.findViewById(R.id.sipLabel)).contains("Registered") && contactRows(main) > 0;
    }

    static int contactRows(Activity a) {
        ListView list = a.findViewById(R.id.contact_list);
        // Zero when the activity has no contact list or the list has no adapter yet.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static String text(View v) {
        // Any other view, null included, gives an empty string.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    /** The screen as text: the activity, the status line, the cover's text, the panel's rows. */
    static String describe(Activity a) {
        StringBuilder sb = new StringBuilder("screen: ").append(a.getClass().getSimpleName()).append('\n');
        sb.append("status line: ").append(text(a.findViewById(R.id.sipLabel))).append('\n');
        android.app.Fragment cover = a.getFragmentManager().findFragmentByTag("cover");
        sb.append("cover: ").append(cover == null || cover.getView() == null ? "(none)"
                : text(cover.getView().findViewById(android.R.id.text1))).append('\n');
        ListView list = a.findViewById(R.id.contact_list);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rowText(list.getAdapter().getView(i, null, list), sb.append("row:")).append('\n');
        // Without a contact list, every visible non-empty text in the window is listed instead.
        if (list == null) texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A hidden view's whole subtree is skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("text: ").append(text(v)).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    private static StringBuilder rowText(View v, StringBuilder sb) {
        // Unlike texts, this still visits a hidden group's children; only each TextView's own
        // visibility counts.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) sb.append(' ').append(text(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rowText(((ViewGroup) v).getChildAt(i), sb);
        return sb;
    }

    static File screenshot(Activity a, File file) throws IOException {
        View root = a.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so an unmeasured 0x0 window still gives a
        // 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
