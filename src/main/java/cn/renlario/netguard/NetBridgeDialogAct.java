/*
 * Shows a confirmation dialog for turning on the network bridge and gets VPN permission before
 * starting NetBridgeService. The yes button asks VpnService.prepare for a consent intent, and both
 * of its paths end in onActivityResult. That method saves a flag in SpUtils and starts the service
 * on success, and it finishes the activity in every case. The close icon finishes without starting
 * anything.
 */
package cn.renlario.netguard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.util.LanguageUtil;
import cn.renlario.aonicardv.util.SpUtils;

public class NetBridgeDialogAct extends Activity {
    /**
     * Request code checked in onActivityResult, so the VPN consent result is told apart from other
     * results.
     */
    private static final int REQUEST_VPN = 1;

    private TextView tv_dialog_title, tv_dialog_message;
    private ImageView iv_dialog_close;
    private RelativeLayout rl_dialog_content;
    private Button btn_dialog_right;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_netbridge);
        tv_dialog_title = findViewById(R.id.tv_dialog_title);
        tv_dialog_message = findViewById(R.id.tv_dialog_message);
        iv_dialog_close = findViewById(R.id.iv_dialog_close);
        btn_dialog_right = findViewById(R.id.btn_dialog_right);
        tv_dialog_title.setText(getString(R.string.bridge_confirm_title));
        tv_dialog_message.setText(getString(R.string.bridge_confirm_msg));
        btn_dialog_right.setText(getString(R.string.common_yes));

        iv_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn_dialog_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent prepare = VpnService.prepare(NetBridgeDialogAct.this);
                // A null prepare result means consent is already held, so the result handler is
                // called directly with RESULT_OK instead of showing the system consent screen.
                if (prepare == null) {
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(prepare, REQUEST_VPN);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused consent screen gives a result other than RESULT_OK, so nothing is saved or
        // started and the activity only closes.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            SpUtils.putBoolean("open_vpn_state_is_first", true);
            NetBridgeService.start(getApplication());
        }
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language saved under the app_lanuage key, defaulting to
        // zh, so the dialog strings load in that language.
        super.attachBaseContext(LanguageUtil.attachBaseContext(newBase, SpUtils.getString("app_lanuage", "zh")));
    }

}
