/*
 * Runs SocketUtil's connection and RTSPClient's request sequence against a CameraStandIn on
 * loopback, under Robolectric. SocketUtil reports through the SocketCallBack below, which turns
 * each callback into a word on the events queue, and the tests poll that queue with timeouts.
 * RTSPClient is a thread. Each RTSP test starts one, checks each request the camera records in
 * order by method and CSeq, then waits for the thread to end. CarControl.IsConnected is static, so
 * setUp clears it before every test.
 */
package cn.renlario.aonicardv.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.renlario.aonicardv.module.adpter.listener.SocketCallBack;
import cn.renlario.httpcontrolutil.CarControl;

import dashcam.CameraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SocketUtil's heartbeat connection and RTSPClient's requests, against the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketAndRtspTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;
    /**
     * Callbacks may arrive on SocketUtil's own threads, so a blocking queue hands them over.
     * Polling with a timeout turns a missing callback into a null instead of a hang.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final SocketCallBack callBack = new SocketCallBack() {
        public void socketConnectionSuccess() { events.add("success"); }
        public void socketConnectionFail(String msg) { events.add("fail"); }
        public void socketConnectionDisconnect(String msg) { events.add("disconnect"); }
    };

    @Before
    public void setUp() throws Exception {
        // The app touches CarControl on the main thread first, which gives its handler a looper.
        CarControl.IsConnected.set(false);
        camera = new CameraStandIn(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        camera.close();
    }

    @Test
    public void socketUtilConnectsSaysHiAndCloses() throws Exception {
        // CameraStandIn treats a connection whose first bytes start with "hi" as SocketUtil's, and
        // records every chunk read from it.
        SocketUtil.connectSocketServer("127.0.0.1", camera.port(), callBack);
        assertEquals("success", events.poll(10, TimeUnit.SECONDS));
        // The whole first chunk must be exactly "hi", because CameraStandIn records chunks as they
        // are read.
        assertEquals("hi", camera.await("hi"));
        assertTrue(CarControl.IsConnected.get());

        SocketUtil.close();
        assertEquals("disconnect", events.poll(10, TimeUnit.SECONDS));
        assertFalse(CarControl.IsConnected.get());
        // Waiting one more second with nothing arriving shows that close() raises the disconnect
        // callback only once.
        assertNull("one disconnect", events.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void socketUtilReportsARefusedPort() throws Exception {
        // ServerSocket.getLocalPort keeps returning the bound port after close, so the connection
        // below goes to a port nobody listens on and is refused.
        camera.close();
        SocketUtil.connectSocketServer("127.0.0.1", camera.port(), callBack);
        assertEquals("fail", events.poll(10, TimeUnit.SECONDS));
    }

    /**
     * await skips everything recorded before the matching request line, so calls must come in the
     * order the client sends. The trailing CRLF keeps "CSeq: 1" from matching "CSeq: 10".
     * rtspSession is the id the camera gave the latest RTSP connection, and it must appear exactly
     * when withSession is true.
     */
    private void assertRequest(String method, int cseq, boolean withSession) throws InterruptedException {
        String request = camera.await(method + " rtsp://127.0.0.1/live RTSP/1.0");
        assertNotNull(method, request);
        assertTrue(request, request.contains("CSeq: " + cseq + "\r\n"));
        assertEquals(request, withSession, request.contains("Session: " + camera.rtspSession + "\r\n"));
    }

    private RTSPClient client(String url, String recordTime) {
        RTSPClient client = new RTSPClient("127.0.0.1", camera.port(), "127.0.0.1", 5000, url, recordTime);
        client.start();
        return client;
    }

    /**
     * The client thread has to finish within 10 s, whatever way the session ended.
     */
    private static void assertEnds(RTSPClient client) throws InterruptedException {
        client.join(10000);
        assertFalse(client.isAlive());
    }

    /**
     * The camera puts a Session header on every reply, yet the client must leave it out until
     * PLAY, the fourth request.
     */
    private RTSPClient playing(String recordTime) throws InterruptedException {
        RTSPClient client = client("rtsp://127.0.0.1/live", recordTime);
        assertRequest("OPTIONS", 1, false);
        assertRequest("DESCRIBE", 2, false);
        assertRequest("SETUP", 3, false);
        assertRequest("PLAY", 4, true);
        return client;
    }

    @Test
    public void rtspPlaysThenTearsDownAfterTheRecordTime() throws Exception {
        // With record time "1" the client sends TEARDOWN (CSeq 5) on its own, with no teardown()
        // call.
        RTSPClient client = playing("1");
        assertRequest("TEARDOWN", 5, true);
        assertEnds(client);
    }

    @Test
    public void rtspPausesResumesAndTearsDownOnRequest() throws Exception {
        RTSPClient client = playing("");
        client.pause();
        assertRequest("PAUSE", 5, true);
        // A second PAUSE, or any other request, within 3 s would show up in received and fail this
        // check.
        assertNull("PAUSE goes out once", camera.received.poll(3, TimeUnit.SECONDS));
        client.play();
        assertRequest("PLAY", 6, true);
        // TEARDOWN goes out only when no reply is awaited; either way the client ends
        client.teardown();
        assertEnds(client);
    }

    @Test
    public void rtspEndsWhenTheCameraRefusesOrGoesAway() throws Exception {
        // The camera answers 404 for /none, and the client ends. The next client loses the camera
        // mid-play, and the last one finds the port closed.
        assertEnds(client("rtsp://127.0.0.1/none", ""));
        RTSPClient client = playing("");
        camera.close();
        assertEnds(client);
        assertEnds(client("rtsp://127.0.0.1/live", ""));
    }
}
