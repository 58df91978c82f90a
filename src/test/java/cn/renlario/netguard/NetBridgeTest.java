/*
 * Exercises the Wi-Fi/cellular bridge and the WeChat entry under Robolectric's shadows. The dialog
 * tests click through NetBridgeDialogAct and read what it started from the application's shadow.
 * The service is started directly so its logged DNS choice can be checked. Network callbacks and
 * the running-services list are faked, so NetBridgeManager's decisions can be observed. The last
 * tests cover its HTTP helper against a local server and how WXEntryActivity reacts to incoming
 * intents.
 */
package cn.renlario.netguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.widget.TextView;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.module.ui.MainActivity;
import cn.renlario.aonicardv.papago.wxapi.WXEntryActivity;
import cn.renlario.aonicardv.util.SpUtils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

/**
 * The VPN bridge (consent dialog, service, NetBridgeManager) and the WeChat entry.
 */
@RunWith(RobolectricTestRunner.class)
public class NetBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private NetBridgeDialogAct dialog() {
        return Robolectric.buildActivity(NetBridgeDialogAct.class).setup().get();
    }

    /**
     * Robolectric pops the intent it returns, so every started service is seen once and a null
     * means none is left.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private boolean serviceStarted() {
        Intent service = nextService();
        return service != null && service.getComponent().getClassName().equals(NetBridgeService.class.getName());
    }

    @Test
    public void dialogShowsItsTextsAndCloseFinishes() {
        NetBridgeDialogAct act = dialog();
        assertEquals(act.getString(R.string.bridge_confirm_title), ((TextView) act.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(act.getString(R.string.bridge_confirm_msg), ((TextView) act.findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals(act.getString(R.string.common_yes), ((TextView) act.findViewById(R.id.btn_dialog_right)).getText().toString());
        // Closing the dialog finishes it without starting the service.
        act.findViewById(R.id.iv_dialog_close).performClick();
        assertTrue(act.isFinishing());
        assertNull(nextService());
    }

    @Test
    public void yesWithConsentHeldStoresTheFlagAndStartsTheService() {
        // A null from VpnService.prepare means consent is already held. The dialog then stores
        // open_vpn_state_is_first and starts the service with no system prompt.
        ShadowVpnService.setPrepareResult(null);
        NetBridgeDialogAct act = dialog();
        act.findViewById(R.id.btn_dialog_right).performClick();
        assertTrue(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("open_vpn_state_is_first", false));
        assertTrue(serviceStarted());
        assertTrue(act.isFinishing());
    }

    @Test
    public void yesWithoutConsentAsksTheSystem() {
        // Without a null prepare result, the dialog asks through startActivityForResult and stays
        // open until the answer comes back.
        NetBridgeDialogAct act = dialog();
        act.findViewById(R.id.btn_dialog_right).performClick();
        Intent ask = shadowOf(act).getNextStartedActivityForResult().intent;
        assertFalse(act.isFinishing());
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(serviceStarted());
        assertTrue(act.isFinishing());

        NetBridgeDialogAct refused = dialog();
        refused.findViewById(R.id.btn_dialog_right).performClick();
        // A refusal starts nothing, but the dialog still finishes.
        shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(nextService());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void serviceTakesTheNetworkDnsAndFallsBackSlotBySlot() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addDnsServer(InetAddress.getByName("10.0.0.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        // Drives onCreate and then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(NetBridgeService.class).create().startCommand(0, 1);
        assertEquals(Arrays.asList("VPN DNS=10.0.0.53", "VPN DNS=8.8.4.4"),
                ShadowLog.getLogsForTag("NetGuard.Service").stream().map(l -> l.msg).toList());
    }

    @Test
    public void managerNeedsBothWifiAndCellular() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetBridgeManager manager = NetBridgeManager.getInstance();
        ConnectivityManager.NetworkCallback[] callbacks = shadowOf(cm).getNetworkCallbacks().toArray(new ConnectivityManager.NetworkCallback[0]);
        // The manager registers two network callbacks. It reports both links only while each
        // callback has an available network and neither has been lost.
        assertEquals(2, callbacks.length);
        callbacks[0].onAvailable(ShadowNetwork.newInstance(1));
        assertFalse(manager.isEnableMobileAndWifi());
        callbacks[1].onAvailable(ShadowNetwork.newInstance(2));
        assertTrue(manager.isEnableMobileAndWifi());
        callbacks[1].onLost(ShadowNetwork.newInstance(2));
        assertFalse(manager.isEnableMobileAndWifi());
        callbacks[0].onLost(ShadowNetwork.newInstance(1));
    }

    private boolean dialogShown() {
        // Like nextService, this pops the started activity, so each check sees only what happened
        // since the previous one.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(NetBridgeDialogAct.class.getName());
    }

    @Test
    public void openVpnShowsTheDialogAtMostEveryHalfHourUnlessForced() {
        NetBridgeManager manager = NetBridgeManager.getInstance();
        // The first call shows the dialog. A second call within half an hour does not, unless
        // forced.
        manager.openVpn(false);
        assertTrue(dialogShown());
        manager.openVpn(false);
        assertFalse(dialogShown());
        manager.openVpn(true);
        assertTrue(dialogShown());
        // Backdating the stored time by 31 minutes (1,860,000 ms) puts it past the half hour, so
        // the dialog shows again.
        SpUtils.putLong("time_show_vpn_dialog", System.currentTimeMillis() - 31 * 60 * 1000);
        manager.openVpn(false);
        assertTrue(dialogShown());

        // Once consent is held, openVpn starts the service itself and shows no dialog.
        ShadowVpnService.setPrepareResult(null);
        manager.openVpn(false);
        assertTrue(serviceStarted());
        assertFalse(dialogShown());
    }

    @Test
    public void vpnServiceRunsOnlyWhileTheHostListsIt() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo other = new ActivityManager.RunningServiceInfo();
        other.service = new ComponentName(app, "cn.renlario.Other");
        ActivityManager.RunningServiceInfo bridge = new ActivityManager.RunningServiceInfo();
        bridge.service = new ComponentName(app, NetBridgeService.class);
        shadowOf(am).setServices(Collections.singletonList(other));
        // The answer comes from ActivityManager's running services: true only when
        // NetBridgeService's component is in the list.
        assertFalse(NetBridgeManager.getInstance().isVpnServiceRunning());
        shadowOf(am).setServices(Arrays.asList(other, bridge));
        assertTrue(NetBridgeManager.getInstance().isVpnServiceRunning());
    }

    @Test
    public void urlConnectionReadsFromAServer() throws Exception {
        // Port 0 picks a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"rval\":0}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // No network callback has fired in this test, yet the connection still reaches the
            // loopback server.
            HttpURLConnection conn = NetBridgeManager.getInstance()
                    .getUrlConnectionWithWifiNetwork("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // readFromStream returns the whole body as a string.
            assertEquals("{\"rval\":0}", NetBridgeManager.readFromStream(conn.getInputStream()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void weChatMessageRelaunchesTheApp() {
        Intent withMessage = new Intent().putExtra("_wxapi_command_type", 3).putExtra("_wxobject_title", "dash cam");
        // An intent with this command type and a message title makes the entry relaunch
        // MainActivity and finish.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, withMessage).setup().get();
        Intent launch = shadowOf(entry).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // With no title, nothing is launched.
        Intent noMessage = new Intent().putExtra("_wxapi_command_type", 3);
        entry = Robolectric.buildActivity(WXEntryActivity.class, noMessage).setup().get();
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
