package jp.mirenix.android.pixivviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import jp.mirenix.android.pixivviewer.activity.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensTheLoginScreen() throws Exception {
        Host.bindServices();
        Activity activity = Host.launch();

        assertTrue(activity instanceof Main);
        assertTrue(activity.findViewById(R.id.edt_pixiv_id) instanceof EditText);
        assertEquals(activity.getString(R.string.login), ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.chk_save_pixivid)).isChecked());
        assertTrue(activity.findViewById(R.id.chk_autologin).isEnabled());
        assertEquals("", ((TextView) activity.findViewById(R.id.txt_error)).getText().toString());
    }
}
