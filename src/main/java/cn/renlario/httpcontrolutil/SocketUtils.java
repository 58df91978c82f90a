/*
 * Keeps the last networks handed to it in static fields and binds a raw socket descriptor to the
 * Wi-Fi one. The setters can run at any time, and they only affect sockets bound afterwards.
 */
package cn.renlario.httpcontrolutil;

import android.net.Network;
import android.os.ParcelFileDescriptor;

import cn.renlario.aonicardv.util.LogUtil;

import java.io.IOException;

/**
 * Holds the Wi-Fi and cellular networks that NetBridgeManager tracks, so that sockets to the
 * camera can be bound to Wi-Fi while cellular carries the rest.
 */
public class SocketUtils {
    private static final String TAG = SocketUtils.class.getSimpleName();
    private static Network sWifiNetwork;
    private static Network sMobileNetwork;

    public static void setWifiNetwork(Network network) {
        sWifiNetwork = network;
    }

    public static void setMobileNetWork(Network network) {
        sMobileNetwork = network;
    }

    /**
     * Binds the native socket to the Wi-Fi network when one is known; otherwise it stays on the
     * default network.
     */
    public static void bindSocketToWifiNetwork(int sockfd) {
        // Read once into a local, so the null check and the bind use the same value even if a
        // setter runs in between.
        Network wifi = sWifiNetwork;
        if (wifi == null)
            return;
        // fromFd duplicates the descriptor, so closing pfd closes only the copy: the binding lands
        // on the socket itself and sockfd stays open for the caller. A failure is logged, and the
        // socket stays on the default network.
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(sockfd)) {
            wifi.bindSocket(pfd.getFileDescriptor());
        } catch (IOException | RuntimeException e) {
            LogUtil.e(TAG, "bindSocketToWifiNetwork fail:" + e.getMessage());
        }
    }
}
