package cn.renlario.httpcontrolutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.widget.TextView;

import cn.renlario.aonicardv.R;
import cn.renlario.aonicardv.bean.FileBean;
import cn.renlario.aonicardv.module.ui.MainActivity;
import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.httpcontrolutil.cache.CacheManager;
import cn.renlario.netguard.NetBridgeDialogAct;

import dashcam.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The camera link as the app runs it: CarControl over the libCarControl stand-in, against the
 * camera stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * Handlers can fire on CarControl's own threads as well as the main thread, so both lists are
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<CarControl.CommandResponseInfo> replies = Collections.synchronizedList(new ArrayList<>());
    private final CarControl.OnCarControlCallback callback = (ret, info) -> replies.add(info);
    private final CarControl.OnCarErrorHandler errors = error -> events.add("error " + error);
    private final CarControl.OnNotificationHandler notifications = ni -> events.add("notification " + ni.type + " " + ni.param);
    private final CarControl.OnHeartBeatCallBack heartBeat = new CarControl.OnHeartBeatCallBack() {
        public void OnHeartBeatConnectOK() { events.add("ok"); }
        public void OnHeartBeatConnectFail() { events.add("fail"); }
        // Records DeviceInfo.model as it stands when the disconnect fires, so "disconnect null"
        // proves device info was cleared first.
        public void OnHeartBeatDisconnect() { events.add("disconnect " + CarControl.DeviceInfo.model); }
    };

    @Before
    public void setUp() throws Exception {
        camera = new CameraStandIn(tmp.getRoot());
        CarControl.setParam("127.0.0.1", camera.port());
        CarControl.setOnHeartBeatCallBack(heartBeat);
        CarControl.setGuiErrorHandler(errors);
        CarControl.setGuiNotificationHandler(notifications);
    }

    @After
    public void tearDown() throws Exception {
        // Waits for IsConnected to fall, so the static flag starts false in the next test.
        CarControl.HeartBeatStop();
        idleUntil(() -> !CarControl.IsConnected.get());
        camera.close();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until cond holds; fails after 10 s. */
    public static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        // 500 rounds of 100 ms give 50 s of looper clock, enough for callbacks posted with
        // multi-second delays. The 20 ms sleep per round gives the camera and client threads about
        // 10 s of real time.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private void connect() throws InterruptedException {
        // "v" and "u" reach the camera inside the heartbeat's first line, as the next test checks
        // with "heartbeat v u".
        assertEquals(0, CarControl.HeartBeatStart("127.0.0.1", camera.port(), "v", "u"));
        idleUntil(() -> events.contains("ok"));
    }

    private CarControl.CommandResponseInfo reply() throws InterruptedException {
        idleUntil(() -> !replies.isEmpty());
        // Taking the oldest reply off the list makes the next reply() wait for a new one.
        return replies.remove(0);
    }

    @Test
    public void launcherConnectsAndShowsModel() throws Exception {
        camera.info.put("model", "RL-100").put("fw_ver", "1.2.3");
        Context app = RuntimeEnvironment.getApplication();
        // MainActivity reads the camera address from these "config" preferences. The port is
        // stored as a long.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("device_ip", "127.0.0.1").putLong("device_port", camera.port()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView info = main.findViewById(R.id.tv_device_info);
        // The label joins model and fw_ver with a space.
        idleUntil(() -> info.getText().toString().equals("RL-100 1.2.3"));
        System.out.println("Launcher shows: " + info.getText());
        // Launching MainActivity also opens the Wi-Fi bridge dialog.
        assertEquals(NetBridgeDialogAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // push() writes the line onto the open heartbeat socket. The launcher shows this
        // notification as a toast of type and param.
        camera.push("{\"type\":\"sd_card\",\"param\":\"removed\"}");
        idleUntil(() -> "sd_card removed".equals(ShadowToast.getTextOfLatestToast()));
        camera.push("{\"type\":\"disconnect\"}");
        idleUntil(() -> info.getText().toString().equals(main.getString(R.string.device_not_connected)));
    }

    @Test
    public void heartbeatConnectsOnceAndLossResetsDeviceInfo() throws Exception {
        camera.info.put("model", "RL-100");
        connect();
        // The camera records each line read from the heartbeat connection.
        assertNotNull(camera.await("heartbeat v u"));
        assertTrue(CarControl.IsConnected.get());
        // A second start while the heartbeat runs is refused with -1.
        assertEquals(-1, CarControl.HeartBeatStart("127.0.0.1", camera.port(), "v", "u"));
        CarControl.doGetDeviceInfo(callback);
        reply();
        assertEquals("RL-100", CarControl.DeviceInfo.model);

        // Closing from the camera side must count as a lost link, so IsConnected falls and model
        // is already null in the callback.
        camera.closeHeartbeats();
        idleUntil(() -> events.contains("disconnect null"));
        assertFalse(CarControl.IsConnected.get());
    }

    @Test
    public void heartbeatFailsOnAClosedPort() throws Exception {
        int port = camera.port();
        camera.close();
        // The start itself succeeds even though nothing listens. The failure comes back later
        // through OnHeartBeatConnectFail.
        assertEquals(0, CarControl.HeartBeatStart("127.0.0.1", port, "v", "u"));
        idleUntil(() -> events.contains("fail"));
        assertFalse(CarControl.IsConnected.get());
    }

    @Test
    public void notificationsReachTheHandlerAndDisconnectStopsTheHeartbeat() throws Exception {
        connect();
        camera.push("{\"type\":\"sd_card\",\"param\":\"removed\"}");
        idleUntil(() -> events.contains("notification sd_card removed"));

        camera.push("socket_read_success");
        // The test only requires that this line makes CarControl store a positive
        // last_disconnect_time through SpUtils.
        idleUntil(() -> SpUtils.getLong("last_disconnect_time", 0) > 0);

        camera.push("{\"type\":\"disconnect\"}");
        // A disconnect notification reaches the handler with a null param and also ends the
        // heartbeat.
        idleUntil(() -> events.contains("notification disconnect null") && events.contains("disconnect null"));
        assertFalse(CarControl.IsConnected.get());
    }

    @Test
    public void deviceInfoFillsTheFields() throws Exception {
        camera.info.put("model", "RL-100").put("fw_ver", "1.2.3").put("sn", "SN7").put("rtsp_url", "rtsp://cam/live")
                .put("rear", "Y").put("online_play", 0).put("have_gps", 1);
        // NetBridgeManager hands the Wi-Fi network to SocketUtils, and each camera socket is bound to it
        Network wifi = ShadowNetwork.newInstance(7);
        // Robolectric keeps the callbacks registered on ConnectivityManager. Firing onAvailable on
        // each of them makes the app treat network 7 as its Wi-Fi.
        Set<ConnectivityManager.NetworkCallback> networks = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks();
        networks.forEach(network -> network.onAvailable(wifi));
        connect();
        assertEquals(0, CarControl.doGetDeviceInfo(callback));
        // Device info is msg_id 1, the case the camera answers with every field of info.
        assertEquals(1, reply().msg_id);
        networks.forEach(network -> network.onLost(wifi));
        // Two sockets were bound to the network before it was lost: the heartbeat connection and
        // the device-info command connection.
        assertEquals(2, shadowOf(wifi).boundSocketCount());
        assertEquals("1.2.3", CarControl.DeviceInfo.fw_version);
        assertEquals("SN7", CarControl.DeviceInfo.device_sn);
        assertEquals("rtsp://cam/live", CarControl.DeviceInfo.rtsp_url);
        assertEquals("Y", CarControl.DeviceInfo.rear);
        assertEquals(0, CarControl.DeviceInfo.online_play);
        assertEquals(1, CarControl.DeviceInfo.have_gps);
        // The camera sends no support_gps field, so CarControl derives it; here it comes out 1,
        // the same as have_gps.
        assertEquals(1, CarControl.DeviceInfo.support_gps);
    }

    @Test
    public void settingIsSetThenReadBackAndRepliesComeLate() throws Exception {
        connect();
        assertEquals(0, CarControl.doSetSettingItemValue("resolution", "1080P", callback));
        // The set command goes out as msg_id 8, which the camera stores in its settings map and
        // answers at once.
        assertNotNull(camera.await("{\"msg_id\":8"));
        // The camera's answer is already in, but after 1 s of real time and 2.9 s of looper clock
        // no reply has been delivered. CarControl therefore holds set replies back on the main
        // looper for longer than that.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertTrue(replies.isEmpty());
        CarControl.CommandResponseInfo set = reply();
        assertEquals(8, set.msg_id);
        assertEquals("resolution", set.type);
        assertEquals("1080P", camera.settings.get("resolution"));

        CarControl.doGetSettingItemValue("resolution", callback);
        CarControl.CommandResponseInfo get = reply();
        // rval 0 and the value come from the camera's settings map, which is filled by the set
        // above.
        assertEquals(0, get.rval);
        assertEquals("1080P", get.param);
    }

    @Test
    public void fileListAndDelete() throws Exception {
        File photos = tmp.newFolder("DCIM", "Photo");
        // The files are made out of order. The camera sorts names, so the list comes back as
        // "a.jpg,b.jpg,c.jpg".
        for (String name : new String[]{"b.jpg", "a.jpg", "c.jpg"})
            assertTrue(new File(photos, name).createNewFile());
        connect();
        CarControl.doGetFileList("DCIM/Photo", callback);
        assertEquals("a.jpg,b.jpg,c.jpg", reply().param);

        // An empty list and a list of 11 names are both refused before anything is sent. Two names
        // are sent as one comma-joined request.
        assertEquals(-1, CarControl.doDeleteFile("DCIM/Photo", new ArrayList<>(), callback));
        assertEquals(-1, CarControl.doDeleteFile("DCIM/Photo", Collections.nCopies(11, "a.jpg"), callback));
        assertEquals(0, CarControl.doDeleteFile("DCIM/Photo", Arrays.asList("a.jpg", "b.jpg"), callback));
        assertEquals(0, reply().rval);
        assertEquals(Collections.singletonList("c.jpg"), Arrays.asList(photos.list()));
    }

    @Test
    public void whileDisconnectedOnlyTheWifiPasswordGoes() throws Exception {
        // While disconnected, a command is refused with -1, and the error handler gets 0.
        assertEquals(-1, CarControl.doTakePhoto(callback));
        idleUntil(() -> events.contains("error 0"));
        // The Wi-Fi password request (msg_id 20) still goes out with no heartbeat running.
        assertEquals(0, CarControl.doGetWifiPassword(callback));
        assertNotNull(camera.await("{\"msg_id\":20}"));
        assertEquals(20, reply().msg_id);
    }

    @Test
    public void negativeRvalGoesToTheErrorHandler() throws Exception {
        connect();
        CarControl.doGetSettingItemValue("no_such_item", callback);
        // The camera answers rval -1 for an unknown setting. The callback still gets the reply,
        // and the error handler gets the same -1.
        assertEquals(-1, reply().rval);
        idleUntil(() -> events.contains("error -1"));
    }

    @Test
    public void thumbnailsLandInTheCacheOnce() throws Exception {
        // A real JPEG lets the camera read its size for the thumbnail header.
        byte[] jpeg = Files.readAllBytes(new File(getClass().getResource("/frame.jpg").toURI()).toPath());
        File photo = new File(tmp.newFolder("DCIM", "Photo"), "p.jpg");
        Files.write(photo.toPath(), jpeg);
        File movies = tmp.newFolder("DCIM", "Movie");
        assertTrue(new File(movies, "v.mp4").createNewFile());
        Files.write(new File(movies, "v.mp4.thm").toPath(), jpeg);
        // none.jpg does not exist, so the camera answers rval -1 for index 0 and no callback fires
        // for it.
        List<FileBean> photos = Arrays.asList(new FileBean("/DCIM/Photo/none.jpg"), new FileBean("/DCIM/Photo/p.jpg"));
        List<FileBean> videos = Collections.singletonList(new FileBean("/DCIM/Movie/v.mp4"));
        connect();

        assertEquals(0, CarControl.doGetPhotoThumbnail(photos, Arrays.asList(0, 1), index -> events.add("photo " + index)));
        idleUntil(() -> events.contains("photo 1"));
        assertEquals(0, CarControl.doGetVideoThumbnail(videos, Collections.singletonList(0), index -> events.add("video " + index)));
        idleUntil(() -> events.contains("video 0"));
        assertFalse(events.contains("photo 0"));
        // The cache holds the JPEG alone, so CarControl strips the camera's
        // "type|path|size|resolution|time," header. A video is cached under its own path, although
        // its bytes came from the .thm file.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(CacheManager.getCachePath("/DCIM/Photo/p.jpg")).toPath()));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(CacheManager.getCachePath("/DCIM/Movie/v.mp4")).toPath()));

        // With received emptied, the device-info reply serves as a marker. By the time it is back,
        // no thumbnail request (msg_id 10) for the cached photo has gone out, and its callback has
        // not fired.
        camera.received.clear();
        CarControl.doGetPhotoThumbnail(photos, Collections.singletonList(1), index -> events.add("again"));
        CarControl.doGetDeviceInfo(callback);
        reply();
        assertNull(camera.received.stream().filter(r -> r.startsWith("{\"msg_id\":10")).findFirst().orElse(null));
        assertFalse(events.contains("again"));
    }

    @Test
    public void gpsDataIsSentHexEncoded() throws Exception {
        camera.info.put("model", "RL-100");
        connect();
        CarControl.doGetDeviceInfo(callback);
        reply();
        assertEquals(0, CarControl.setDataParam("gps_interval", 5));
        // Each character goes as four hex digits: '1' is 0031 and ',' is 002c.
        assertTrue(CarControl.sendGpsData("SN7", "1,") > 0);
        assertNotNull(camera.await("GPS:SN7|0031002c"));

        // The same call is refused with -1 once the model changes, so sending GPS data depends on
        // DeviceInfo.model.
        CarControl.DeviceInfo.model = "NT-9";
        assertEquals(-1, CarControl.sendGpsData("SN7", "1,"));
    }
}
