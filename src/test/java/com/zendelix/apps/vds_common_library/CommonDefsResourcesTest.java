/*
 * Robolectric tests that CommonDefs maps functions to the library's named drawable and string
 * resources, and that InfoObjectAdapter fills its rows from the library layout.
 */
package com.zendelix.apps.vds_common_library;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library R's fixed ids resolve to the resources of the same names in the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class CommonDefsResourcesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void functionIconsAndLabelsResolveToTheirNamedResources() {
        Resources res = ctx.getResources();
        // Compares the resource's entry name, so the check holds whatever numeric id the build
        // assigns.
        assertEquals("common_ic_tool_key", res.getResourceEntryName(CommonDefs.func2DrawableResource(CommonDefs.FUNCTION_LOCK)));
        assertNotNull(CommonDefs.func2Drawable(CommonDefs.FUNCTION_LOCK, ctx));
        // Looks the string up by name to get the text CommonDefs should return.
        int lock = res.getIdentifier("func_lock", "string", ctx.getPackageName());
        assertEquals(res.getString(lock), CommonDefs.func2Label(CommonDefs.FUNCTION_LOCK, ctx));
        // Different labels show that each function maps to its own string.
        assertNotEquals(CommonDefs.func2Label(CommonDefs.FUNCTION_LOCK, ctx), CommonDefs.func2Label(CommonDefs.FUNCTION_GATE, ctx));
    }

    @Test
    public void infoObjectAdapterFillsTheLibraryRowLayout() {
        InfoObject item = new InfoObject("Doors", CommonDefs.func2Drawable(CommonDefs.FUNCTION_DOOR, ctx), "p", "c");
        InfoObjectAdapter adapter = new InfoObjectAdapter(ctx, -1, new InfoObject[] {item});
        // A null convertView asks for a new row; the FrameLayout serves only as its parent.
        android.view.View row = adapter.getView(0, null, new FrameLayout(ctx));
        assertEquals("Doors", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        // assertSame requires the very drawable instance given to the InfoObject, not an equal
        // one.
        assertSame(item.icon, ((ImageView) row.findViewById(R.id.icon)).getDrawable());
    }
}
