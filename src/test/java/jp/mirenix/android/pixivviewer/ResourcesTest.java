package jp.mirenix.android.pixivviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(android.R.style.Theme_DeviceDefault);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(context), true));
        }
        for (Field f : R.menu.class.getFields()) {
            Menu menu = new PopupMenu(context, new FrameLayout(context)).getMenu();
            new MenuInflater(context).inflate(f.getInt(null), menu);
            assertNotNull(f.getName(), menu.getItem(0));
        }
    }

    @Test
    public void arraysKeepTheIdsOfRJava() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(5, context.getResources().getStringArray(R.array.filter_type_items).length);
        assertEquals("Current", context.getResources().getStringArray(R.array.returning_behavior_values)[1]);
        assertEquals("%1$s", context.getString(R.string.window_title));
    }
}
