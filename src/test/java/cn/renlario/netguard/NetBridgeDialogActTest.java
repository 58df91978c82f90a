package cn.renlario.netguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.renlario.aonicardv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetBridgeDialogActTest {
    @Test
    public void showsItsTexts() {
        NetBridgeDialogAct act = Robolectric.buildActivity(NetBridgeDialogAct.class).setup().get();
        assertEquals(act.getString(R.string.bridge_confirm_title), ((TextView) act.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(act.getString(R.string.bridge_confirm_msg), ((TextView) act.findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals(act.getString(R.string.common_yes), ((TextView) act.findViewById(R.id.btn_dialog_right)).getText().toString());
        assertTrue(act.getString(R.string.common_yes).length() > 0);
    }
}
