/*
 * Singleton that tracks the Wi-Fi and cellular networks, sends HTTP connections over Wi-Fi and
 * starts the bridge VPN service. init must run first: it keeps the context and ActivityManager and
 * registers the network callbacks. Those callbacks fill mWifiNetwork and mMobileNetwork and copy
 * the same values into SocketUtils. openVpn starts NetBridgeService directly when VPN consent is
 * already held; otherwise it opens NetBridgeDialogAct, limited by a timestamp kept in SpUtils.
 * isVpnServiceRunning scans the running services for NetBridgeService, and readFromStream reads a
 * whole stream into a string.
 */
package cn.renlario.netguard;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;

import cn.renlario.aonicardv.util.LogUtil;
import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.httpcontrolutil.SocketUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class NetBridgeManager {
    public static final boolean ENABLE_NETBRIDGE = true;
    private static final String TAG = NetBridgeManager.class.getSimpleName();

    /**
     * Set in onAvailable and cleared in onLost of the callbacks; these stay null before init and
     * below API 21, where no callbacks are registered.
     */
    private Network mWifiNetwork, mMobileNetwork;
    private ActivityManager mActivityManager;
    private static NetBridgeManager sInstance;
    private Context mContext;

    private NetBridgeManager() {
    }

    /**
     * Creates the instance on the first call; later calls return the same object, so the state set
     * by init is shared by every caller.
     */
    public static NetBridgeManager getInstance() {
        if (sInstance == null)
            sInstance = new NetBridgeManager();

        return sInstance;
    }

    /**
     * Must run before isVpnServiceRunning or openVpn, which use mActivityManager and mContext;
     * each extra call registers another pair of callbacks.
     */
    public void init(Context context) {
        mContext = context;
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        registerWifiNetworkCallback(context);

        registerMobileNetworkCallback(context);

    }

    private void registerWifiNetworkCallback(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    SocketUtils.setWifiNetwork(network);
                    mWifiNetwork = network;
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    SocketUtils.setWifiNetwork(null);
                    mWifiNetwork = null;
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLost(network);
                }
            };

            // registerNetworkCallback only watches for Wi-Fi networks with internet capability; it
            // does not ask the system to bring one up.
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(
                    NetworkCapabilities.TRANSPORT_WIFI);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
    }

    private void registerMobileNetworkCallback(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    SocketUtils.setMobileNetWork(network);
                    mMobileNetwork = network;
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    SocketUtils.setMobileNetWork(null);
                    mMobileNetwork = null;
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLost(network);
                }
            };
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

            // requestNetwork, unlike the Wi-Fi registration, asks the system to bring up and keep
            // a cellular network even while Wi-Fi is the default, so both can be in use at once.
            connectivityManager.requestNetwork(builder.build(), networkCallback);
        }
    }

    /**
     * True only while both callbacks have reported an available network and neither has reported
     * it lost since.
     */
    public boolean isEnableMobileAndWifi() {
        return mMobileNetwork != null && mWifiNetwork != null;
    }

    public boolean isVpnServiceRunning() {
        LogUtil.e("llcTest0802", "isVpnServiceRunning ");
        boolean isVpnServiceRunning = false;

        // The returned list is capped at 240 entries; the loop stops at the first entry whose
        // fully qualified class name matches NetBridgeService.
        List<ActivityManager.RunningServiceInfo> runningService = mActivityManager.getRunningServices(
                240);
        LogUtil.e("llcTest0802", "isVpnServiceRunning runningService:" + runningService.size());
        for (int i = 0; i < runningService.size(); ++i) {
            if (runningService.get(i).service.getClassName().equals(NetBridgeService.class.getName())) {
                isVpnServiceRunning = true;
                break;
            }
        }

        return isVpnServiceRunning;
    }

    public void openVpn(boolean forceOpen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // prepare returns null when this app already holds VPN consent, so the service starts
            // without any dialog.
            Intent prepare = VpnService.prepare(mContext);
            if (prepare == null) {
                NetBridgeService.start(mContext);
            } else {
                long lastShowDialogTime = SpUtils.getLong("time_show_vpn_dialog", 0);
                // show the dialog at most once every 30 minutes unless forced
                if (forceOpen || (System.currentTimeMillis() - lastShowDialogTime) > 30 * 60 * 1000) {
                    // The time is saved before the dialog is shown, so a dismissed dialog still
                    // counts toward the interval; for example, after a showing at 0 ms, a call at
                    // 1,000,000 ms is skipped and one after 1,800,000 ms shows the dialog again.
                    SpUtils.putLong("time_show_vpn_dialog", System.currentTimeMillis());

                    Intent intent = new Intent(mContext, NetBridgeDialogAct.class);
                    // NEW_TASK lets the activity start from the non-activity context that may have
                    // been passed to init.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Binds the connection to the tracked Wi-Fi network, so requests go over Wi-Fi even when
     * another network is the default. It opens on the default route instead when there is no Wi-Fi
     * network, when the API level is below 21, or when the Wi-Fi open throws. An exception from
     * that fallback open reaches the caller.
     */
    public HttpURLConnection getUrlConnectionWithWifiNetwork(String urlString) throws IOException {
        HttpURLConnection conn;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mWifiNetwork != null) {
                conn = (HttpURLConnection) mWifiNetwork.openConnection(new URL(urlString));
            }
            else {
                conn = (HttpURLConnection) new URL(urlString).openConnection();
            }
        }
        catch (Exception e) {
            conn = (HttpURLConnection) new URL(urlString).openConnection();
        }

        return conn;
    }

    /**
     * Reads in 1024-byte chunks until the end of the stream and closes the input even if a read
     * fails. It then decodes the bytes with the platform default charset.
     */
    public static String readFromStream(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int bytesRead;
        try {
            while ((bytesRead = input.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
        }
        String jsonstr = baos.toString();
        baos.close();

        return jsonstr;
    }
}
