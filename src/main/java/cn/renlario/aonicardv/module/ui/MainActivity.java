/*
 * Starts the camera heartbeat at the address and port read from settings, with defaults when none
 * are saved, and reacts to its callbacks. On connection it requests device info, shows the model
 * and firmware, and opens the bridge VPN. On failure or disconnect it shows the not-connected
 * text. Notifications appear as toasts.
 */
package cn.renlario.aonicardv.module.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.httpcontrolutil.CarControl;
import cn.renlario.netguard.NetBridgeManager;

/**
 * Connects to the camera at the saved address and shows its model and firmware.
 */
public class MainActivity extends Activity implements CarControl.OnHeartBeatCallBack,
        CarControl.OnNotificationHandler {
    private TextView tvDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tvDeviceInfo = findViewById(R.id.tv_device_info);

        String ip = SpUtils.getString("device_ip", "192.168.42.1");
        // The port is kept as a long, so it is read with getLong and narrowed to int; a value
        // saved under this key with another type would make the read throw.
        int port = (int) SpUtils.getLong("device_port", 3333);
        // Both handlers are registered before the heartbeat starts, so no callback arrives without
        // a receiver.
        CarControl.setOnHeartBeatCallBack(this);
        CarControl.setGuiNotificationHandler(this);
        CarControl.setParam(ip, port);
        CarControl.HeartBeatStart(ip, port, "", "");
    }

    @Override
    public void OnHeartBeatConnectOK() {
        CarControl.doGetDeviceInfo(new CarControl.OnCarControlCallback() {
            @Override
            public void OnCommandCallback(int ret, CarControl.CommandResponseInfo obj) {
                // The text comes from the static DeviceInfo fields that CarControl holds.
                tvDeviceInfo.setText(CarControl.DeviceInfo.model + " " + CarControl.DeviceInfo.fw_version);
            }
        });
        // The VPN opens only once the heartbeat has reported a connection.
        NetBridgeManager.getInstance().openVpn(false);
    }

    @Override
    public void OnHeartBeatConnectFail() {
        // Failure and disconnect show the same text.
        tvDeviceInfo.setText(R.string.device_not_connected);
    }

    @Override
    public void OnHeartBeatDisconnect() {
        tvDeviceInfo.setText(R.string.device_not_connected);
    }

    @Override
    public void OnNotication(CarControl.NotificationInfo obj) {
        // Shows each notification's type and param, unformatted, in a short toast.
        Toast.makeText(this, obj.type + " " + obj.param, Toast.LENGTH_SHORT).show();
    }
}
