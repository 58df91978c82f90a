/*
 * Loads the netguard native library when the class is first used and supplies two DNS servers. On
 * API levels above 25, getDnsList reads them from the active network's link properties. On older
 * releases it reads them from system properties through native code. Each missing entry is filled
 * with a public resolver, so the returned list always has exactly two entries.
 */
package cn.renlario.netguard;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class Util {
    private final static String TAG = "NetGuard.Util";

    static {
        try {
            System.loadLibrary("netguard");
        } catch (UnsatisfiedLinkError err) {
            // If the native library cannot load, the whole process exits with status 1 rather than
            // running without the native methods.
            System.exit(1);
        }
    }

    static List<String> getDnsList(Context context) {
        String dns1 = null;
        String dns2 = null;

        if (Build.VERSION.SDK_INT > 25) {

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network active = cm.getActiveNetwork();
            if (active != null) {
                LinkProperties lp = cm.getLinkProperties(active);
                if (lp != null) {
                    List<InetAddress> dns = lp.getDnsServers();
                    if (dns != null) {
                        // Only the first two servers are kept; any later addresses are logged but
                        // not returned.
                        if (dns.size() > 0)
                            dns1 = dns.get(0).getHostAddress();
                        if (dns.size() > 1)
                            dns2 = dns.get(1).getHostAddress();

                        for (InetAddress ia : dns)
                            Log.i(TAG, "DNS from LP: " + ia.getHostAddress());
                    }
                }
            }

        } else {
            // Get DNS servers of connected network
            dns1 = jniGetprop("net.dns1");
            dns2 = jniGetprop("net.dns2");
        }

        // Fall back to public DNS servers when none were found
        List<String> listDns = new ArrayList<>();
        // A null or empty entry gets its fallback on its own; for example, link properties that
        // list one server give that server plus 8.8.4.4.
        listDns.add(TextUtils.isEmpty(dns1) ? "8.8.8.8" : dns1);
        listDns.add(TextUtils.isEmpty(dns2) ? "8.8.4.4" : dns2);

        return listDns;
    }

    private static native String jniGetprop(String name);

    private static native void dumpMemoryProfile();

    private static native boolean isNumericAddress(String address);
}
