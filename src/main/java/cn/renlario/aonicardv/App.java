/*
 * Sets up process-wide state at startup: the settings store comes first because later code reads
 * it, then the network bridge starts only when its flag is on.
 */
package cn.renlario.aonicardv;

import android.app.Application;

import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.netguard.NetBridgeManager;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SpUtils.init(this);
        if (NetBridgeManager.ENABLE_NETBRIDGE)
            NetBridgeManager.getInstance().init(this);
    }
}
