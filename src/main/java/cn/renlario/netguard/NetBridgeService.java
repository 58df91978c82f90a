/*
 * start() sends a start request. The first onStartCommand builds the interface and keeps its
 * descriptor until onDestroy closes it, so repeated starts reuse one interface. If building fails
 * the field stays null, and the next start tries again.
 */
package cn.renlario.netguard;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The VPN of the bridge. Started, it builds its interface with the DNS servers of the current
 * network, falling back to public ones.
 */
public class NetBridgeService extends VpnService {
    private static final String TAG = "NetGuard.Service";
    private ParcelFileDescriptor vpn = null;

    public static void start(Context context) {
        context.startService(new Intent(context, NetBridgeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (vpn == null)
            vpn = startVpn();
        // START_STICKY asks the system to restart the service after it is killed; the intent is
        // never read, so a restart without one behaves the same.
        return START_STICKY;
    }

    private ParcelFileDescriptor startVpn() {
        Builder builder = new Builder();
        builder.setSession(TAG);
        try {
            // One interface address with a full 32-bit prefix.
            builder.addAddress(InetAddress.getByName("10.1.10.1"), 32);
            for (String dns : Util.getDnsList(this)) {
                Log.i(TAG, "VPN DNS=" + dns);
                // A malformed DNS entry throws here and is caught below, so no interface is built.
                builder.addDnsServer(InetAddress.getByName(dns));
            }
            // establish() returns null when the app has not been granted VPN permission, which
            // leaves vpn null just as a failure does.
            return builder.establish();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startVpn fail:" + e.getMessage());
            return null;
        }
    }

    @Override
    public void onDestroy() {
        if (vpn != null) {
            try {
                // Closing the descriptor takes the interface down; the field is cleared so a later
                // start can build a new one.
                vpn.close();
            } catch (IOException e) {
                Log.e(TAG, "close fail:" + e.getMessage());
            }
            vpn = null;
        }
        super.onDestroy();
    }
}
