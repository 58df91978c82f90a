/*
 * Runs one RTSP session over a non-blocking socket channel on its own thread: each pass of run()
 * sends the request that fits the current state, then polls the selector and hands any reply to
 * handle(). handle() moves the state one step only when a reply starts with the OK status line, so
 * the flow goes OPTIONS, DESCRIBE, SETUP and then PLAY, each request waiting for its answer. The
 * isSended flag carries that wait: send() sets it and an OK reply clears it. Callers may overwrite
 * the state through play(), pause() and teardown(). After PLAY a Timer sends TEARDOWN when the
 * record time ends, and the TEARDOWN reply, an error status or a failed key sets shutdown, which
 * ends the loop and closes the channel, timer and selector.
 */
package cn.renlario.aonicardv.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <Rtsp通讯客户端>
 */
public class RTSPClient extends Thread {

    private static final String TAG = RTSPClient.class.getSimpleName();

    /**
     * Incremented as each request is built, so the first OPTIONS carries CSeq 1 and each later
     * request the next number; it never resets during a session.
     */
    private int seq = 1;// 消息的序列码
    /**
     * Taken only from the Session header of the DESCRIBE reply in handle(); PLAY, PAUSE and
     * TEARDOWN copy it into their own Session header.
     */
    private String sessionId;// 会话id
    private final InetSocketAddress remoteAddress;// 链接

    private String rtspUrl;// RTSP链接

    private String targetIP; //目标接收者Ip
    private int targetPort;

    private String serverIP;//服务器IP
    private int serverPort;

    /**
     * Seconds as text. The constructor turns null into an empty string, and the value sets both
     * the end of the PLAY range and the timer length in run().
     */
    private String recordTime;//录像时间长度
    private Selector selector;// 用来管理异步或非阻塞请求的对象。
    private SocketChannel socketChannel;// 与服务器建立连接的socket通道。可用register方法将该channel绑定到selector对象上。
    private static final String VERSION = " RTSP/1.0\r\n";// 规定了RTSP协议的版本的常量
    private static final String CRLF = "\r\n";// 常量
    private static final String RTSP_OK = "RTSP/1.0 200 OK";// 消息的正常回应
    // Header names are case-insensitive, and the id ends before any ";timeout=" parameter.
    private static final Pattern SESSION = Pattern.compile("\r\nSession:[ \t]*([^;\r\n]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Capacity of each direct buffer: a request longer than 8192 bytes makes put() throw
     * BufferOverflowException, and recieve() gets at most this many bytes per call.
     */
    private static final int BUFFER_SIZE = 8192;
    //总发送字节
    private final ByteBuffer sendBuf;
    //接收字节
    private final ByteBuffer receiveBuf;

    //RTSP客户端几个状态
    private enum Status {
        INIT, OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN
    }

    /**
     * Written by run()'s thread, by the Timer thread and by callers of play(), pause() and
     * teardown(); volatile so each thread reads the latest value.
     */
    private volatile Status sysStatus;
    /**
     * Set by handle() or select(); run() checks it once per pass, so the loop ends after the pass
     * in progress finishes.
     */
    private AtomicBoolean shutdown;
    private Timer timer;

    /**
     * In seconds, so 1800; used as the record time when recordTime is empty.
     */
    private static final int VIDEOTIME = 30 * 60;//最大录像时间

    /**
     * An error reply leaves this true, so the refused request is not sent again.
     */
    private volatile boolean isSended;

    /**
     * @param ip                    要连接的服务器设备ip
     * @param port                  端口
     * @param androidDeviceIp       本设备ip
     * @param androidDevicePort     端口
     * @param rtspUrl               RTSP链接
     * @param recordTime            录像时长
     */
    public RTSPClient(String ip, int port, String androidDeviceIp, int androidDevicePort, String rtspUrl, String recordTime) {
        this.remoteAddress = new InetSocketAddress(ip, port);
        this.rtspUrl = rtspUrl;
        targetIP = androidDeviceIp;
        targetPort = androidDevicePort;
        if (recordTime == null) {
            this.recordTime = "";
        } else {
            this.recordTime = recordTime;
        }

        // Allocated once and reused for every request and reply, each one guarded by its own lock.
        sendBuf = ByteBuffer.allocateDirect(BUFFER_SIZE);
        receiveBuf = ByteBuffer.allocateDirect(BUFFER_SIZE);

        if (selector == null)
            try {
                selector = Selector.open();// 创建一个Selector对象，如果为空，则创建
            } catch (IOException e) {
                LogUtil.e(TAG, "Selector open error:" + e.getMessage());
                e.printStackTrace();
            }
        // The connect starts here in the constructor, but it only completes once start() runs
        // run(), whose select() passes the OP_CONNECT event to reConnect().
        startup();
        sysStatus = Status.INIT;
        shutdown = new AtomicBoolean(false);
        isSended = false;
    }

    // connect to the videoServer
    public void startup() {

        LogUtil.e(TAG, "开启连接:");
        try {
            socketChannel = SocketChannel.open();
            socketChannel.socket().setSoTimeout(30 * 1000);
            // register() needs non-blocking mode. connect() may then return before the connection
            // is made, and finishing it is left to reConnect().
            socketChannel.configureBlocking(false);// 配置非阻塞的链接
            socketChannel.connect(remoteAddress);// 与服务器建立连接
            socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE | SelectionKey.OP_READ, this);// 异步,服务器发送数据后就唤醒这个客户端的selector.
        } catch (IOException e) {
            LogUtil.e(TAG, "startup error:" + e.getMessage());
            e.printStackTrace();
        }

    }

    // 断开socket，关闭socketChannel
    public void shutdown() {
        LogUtil.e(TAG, "关闭连接:");
        // Only a connected channel is closed; clearing the field makes isConnected() false from
        // then on.
        if (isConnected()) {
            try {
                socketChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                socketChannel = null;
            }
        }
    }

    @Override
    public void run() {
        while (!shutdown.get()) {
            try {
                // The record timer sends TEARDOWN under the same lock, so it and this pass never
                // send at once or read a reply half handled.
                synchronized (this) {
                    // At most one request goes out per pass, and only while connected with no
                    // reply pending.
                    if (isConnected() && !isSended) {
                        switch (sysStatus) {
                            case INIT:
                                doOption();// 初始时发送OPTIONS请求，项客户端了解可用的请求方法。
                                break;
                            case OPTIONS:
                                doDescribe();// 发送describe请求以获取加密号和媒体初始化参数，用sdp包装。
                                break;
                            case DESCRIBE:
                                doSetup();// 创建会话并开始传输。
                                break;
                            case SETUP:
                                // Reached after play() when there is no session yet: nothing is
                                // sent, and the pass just polls for replies.
                                if (sessionId == null || sessionId.length() == 0) {
                                    LogUtil.e(TAG, "SETUP还没有正常返回:");
                                    break;
                                }
                                doPlay();// 发送PALY消息
                                // 创建一个定时器，规定video长度，播放结束后设置为TEARDOWN状态。
                                if (timer == null) {
                                    // The length is in milliseconds. recordTime "10" gives 10,000 ms,
                                    // "1.5" gives 1,500 ms, and an empty value gives 30 * 60 * 1000 =
                                    // 1,800,000 ms.
                                    long videoTime = recordTime.equals("") ? (1000 * VIDEOTIME) : (long) (1000 * Double.parseDouble(recordTime));
                                    // Made only once per client, so a PLAY sent again after
                                    // pause() and play() keeps the first countdown.
                                    timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // This runs on the Timer thread and sends TEARDOWN
                                            // directly. The state is changed first, so that handle()
                                            // sets shutdown when the OK arrives.
                                            synchronized (RTSPClient.this) {
                                                sysStatus = Status.TEARDOWN;
                                                doTeardown();
                                            }
                                            // Cancelling from inside its own task stops further
                                            // runs and lets the Timer thread end.
                                            timer.cancel();
                                        }
                                    }, videoTime);
                                }
                                break;
                            case PAUSE:
                                doPause();// 发送PAUSE消息
                                // Paused: as in PLAY, nothing more is sent until play() or teardown().
                                sysStatus = Status.PLAY;
                                break;
                            case TEARDOWN:
                                // Sent when a caller has used teardown(); the OK reply sets
                                // shutdown in handle().
                                doTeardown();// 发送TEARDOWN请求
                                break;
                        }
                    }

                    // select() runs inside the lock too, so the Timer thread can send only between
                    // passes, never while a reply is being read.
                    select();// 读取服务器反馈消息
                }
                // Sleeping outside the lock is what gives the Timer thread its chance to take it.
                Thread.sleep(1000);// 一个状态的暂停，以便观察
            } catch (Exception e) {
                // An exception ends only the current pass; the loop keeps going until shutdown is
                // set.
                e.printStackTrace();
            }
        }
        // Closes the channel, the record timer and the selector once the loop ends.
        shutdown();
        if (timer != null)
            timer.cancel();
        try {
            if (selector != null)
                selector.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 发送
    public void send(String str) {
        // Encoded in the platform default charset.
        byte[] data = str.getBytes();
        if (data == null || data.length < 1)
            return;
        // The buffer is refilled under its own lock: clear() resets it, put() copies the request,
        // and flip() limits the write to the bytes just put.
        synchronized (sendBuf) {
            sendBuf.clear();
            sendBuf.put(data);
            sendBuf.flip();//还原标志位
        }
        if (!isConnected()) {
            LogUtil.e(TAG, "通道为空或者没有连接上:");
            System.err.println("通道为空或者没有连接上");
        } else {
            try {
                socketChannel.write(sendBuf);// 将消息发送到server
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        isSended = true;
    }

    // 获取服务器的反馈消息
    public byte[] recieve() {
        if (isConnected()) {
            int recLen = 0;
            byte[] rec_data = null;
            try {
                synchronized (receiveBuf) {
                    receiveBuf.clear();
                    // On a non-blocking channel read() returns 0 when nothing more is waiting or
                    // the buffer is full, and -1 at end of stream; either one stops the loop. A
                    // reply that arrives in parts is therefore returned over several calls.
                    while (true) {
                        int num = socketChannel.read(receiveBuf);
                        if (num <= 0) {
                            break;
                        } else {
                            recLen += num;
                        }
                    }
                    receiveBuf.flip();

                    // Both "nothing read" and "end of stream with nothing read" return null, which
                    // handle() treats as the end of the session.
                    if (recLen > 0) {
                        rec_data = new byte[recLen];
                        receiveBuf.get(rec_data);
                        // Decoded with the platform default charset, for logging only.
                        String str_msg = new String(rec_data);
                        // 写出接收到的内容
                        LogUtil.e(TAG, "写出数据:" + str_msg);
                        LogUtil.e(TAG, "-------------------------------");
                    } else {
                        LogUtil.e(TAG, "接收到数据为空:");
                        System.err.println("接收到数据为空");
                        return null;
                    }
                }
            } catch (IOException e) {
                // An I/O error can only happen before rec_data is assigned, so the method then
                // returns null.
                e.printStackTrace();
            }

            return rec_data;
        } else {
            return null;
        }

    }

    /**
     * 连接读取、或拒绝
     */
    private void select() {
        if (selector == null) {
            return;
        }
        // select()是堵塞方法
        // 当有注册的事件到达时，方法返回；否则,超时时间一秒。
        int i = 0;
        try {
            // Waits at most 1000 ms. If select throws, i stays 0 and no key is handled in this
            // pass.
            i = selector.select(1000);//检查有没有读写的stream
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (i > 0) {
            Set<SelectionKey> selectedKeys = selector.selectedKeys();
            Iterator<SelectionKey> iterator = selectedKeys.iterator();
            while (iterator.hasNext()) {
                SelectionKey sk = iterator.next();
                // The selector never clears its selected set itself, so each key is removed by
                // hand before it is handled.
                iterator.remove();

                if (sk.isValid()) {// 判断是否可用
                    try {
                        // Connect comes first in the if-chain: a key that is only writable falls
                        // through both branches, and a read that shows up together with a connect
                        // is handled on a later pass.
                        if (sk.isConnectable()) {// 是否可连接
                            reConnect(sk);
                        } else if (sk.isReadable()) {
                            handle(sk);// 处理连接
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A key whose handling threw (such as a failed connect) is cancelled, so
                        // its channel gets no further events from this selector: the client ends.
                        sk.cancel();
                        shutdown.set(true);
                    }
                }
            }

        }
    }

    // 判断是否连接上
    public boolean isConnected() {
        // False both before the non-blocking connect completes and after shutdown() clears the
        // field.
        return (socketChannel != null) && socketChannel.isConnected();
    }


    // 重新连接
    public void reConnect(SelectionKey sk) throws IOException {
        // Once the channel is connected, further OP_CONNECT events change nothing.
        if (isConnected()) {
            return;
        }
        // finishConnect() throws if the connect failed, and select() then cancels the key and sets
        // shutdown. Otherwise it is retried every 300 ms on run()'s thread until the channel
        // connects.
        socketChannel.finishConnect();
        while (!socketChannel.isConnected()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            socketChannel.finishConnect();
        }
    }

    // 处理服务器的反馈状态，获得sessionId
    public void handle(SelectionKey sk) {
        byte[] rec_data = recieve();
        if (rec_data == null) {
            // If nothing was read or the stream ended, the key is cancelled and no more replies
            // reach handle(), so the client ends.
            sk.cancel();
            shutdown.set(true);
            return;
        }
        // 收到服务器的回应，开始分析
        String str_msg = new String(rec_data);
        System.err.println(str_msg);
        // Only the start of the text is checked. An OK reply in the PLAY or PAUSE state leaves the
        // state as it is but still clears isSended.
        if (str_msg.startsWith(RTSP_OK)) {// 消息的正常回应
            switch (sysStatus) {
                case INIT:
                    sysStatus = Status.OPTIONS;
                    break;
                case OPTIONS:
                    sysStatus = Status.DESCRIBE;
                    break;
                case DESCRIBE:
                    // For "Session: abc;timeout=60\r\n" the id is "abc".
                    Matcher session = SESSION.matcher(str_msg);
                    sessionId = session.find() ? session.group(1).trim() : null;
                    if (sessionId != null && sessionId.length() > 0)
                        sysStatus = Status.SETUP;
                    break;
                case SETUP:
                    sysStatus = Status.PLAY;
                    break;
                case TEARDOWN:
                    shutdown.set(true);
                    break;
                default:
                    break;
            }
            isSended = false;// 状态第二次转换
        } else {
            System.err.println("返回消息错误");
            // An error status line ends the client: the refused request is not answered again.
            // Other text is the rest of a reply that came in parts.
            if (str_msg.startsWith("RTSP/1.0 "))
                shutdown.set(true);
        }
    }

    // 发送options请求
    private void doOption() {
        // The request line is the method, the URL, then VERSION, which holds the leading space,
        // the version and the CRLF; each header ends in CRLF, and one empty line ends the request.
        // With seq 1 this gives "OPTIONS <url> RTSP/1.0\r\nCSeq: 1\r\n\r\n".
        StringBuilder msg = new StringBuilder();
        msg.append("OPTIONS ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        msg.append(CRLF);
        System.out.println(msg.toString());
        LogUtil.e(TAG, "doOption:" + msg);
        send(msg.toString());
    }

    // 发送describe请求
    private void doDescribe() {
        StringBuilder msg = new StringBuilder();
        msg.append("DESCRIBE ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        msg.append("User-Agent: GDDWStation/1.0");// 用于区分用户代理（不能为空）
        msg.append(CRLF);
        msg.append("Accept: application/sdp");// 接受的内容的类型（在服务器返回时发送的）sdp的形式
        msg.append(CRLF);
        msg.append(CRLF);
        LogUtil.e(TAG, "doDescribe:" + msg);
        System.out.println(msg.toString());
        send(msg.toString());
    }

    // 发送setup请求
    private void doSetup() {
        StringBuilder msg = new StringBuilder();
        msg.append("SETUP ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        // Asks for unicast RTP sent to the target address. With targetPort 5000 the header ends in
        // ";client_port=5000", a single port and not a pair.
        msg.append("Transport: RTP/AVP;unicast;destination=");
        msg.append(targetIP);
        msg.append(";client_port=");
        msg.append(targetPort);
        msg.append(CRLF);
        msg.append(CRLF);
        LogUtil.e(TAG, "doSetup:" + msg);
        System.out.println(msg.toString());
        send(msg.toString());
    }

    // 发送play请求
    private void doPlay() {
        StringBuilder msg = new StringBuilder();
        msg.append("PLAY ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("Session: ");
        msg.append(sessionId);
        msg.append(CRLF);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        // With recordTime "10" the range is "npt=0.000-10"; with an empty recordTime it is
        // "npt=0.000-", which has no end.
        msg.append("Range: ");
        msg.append("npt=0.000-");//播放起点0(0.000)代表播放开端。range指定播放的时间范围
        msg.append(recordTime);//播放的时间长度
        msg.append(CRLF);
        msg.append(CRLF);
        LogUtil.e(TAG, "doPlay:" + msg);
        System.out.println(msg.toString());
        send(msg.toString());
    }

    // 发送pause请求
    private void doPause() {
        StringBuilder msg = new StringBuilder();
        msg.append("PAUSE ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        msg.append("Session: ");
        msg.append(sessionId);
        msg.append(CRLF);
        msg.append(CRLF);
        LogUtil.e(TAG, "doPause:" + msg);
        System.out.println(msg.toString());
        send(msg.toString());
    }

    // 发送Teardown请求
    private void doTeardown() {
        // Called from two places, run() and the Timer task, and both hold the client's lock around
        // the call.
        StringBuilder msg = new StringBuilder();
        msg.append("TEARDOWN ");
        msg.append(rtspUrl);
        msg.append(VERSION);
        msg.append("Session: ");
        msg.append(sessionId);
        msg.append(CRLF);
        msg.append("CSeq: ");
        msg.append(seq++);
        msg.append(CRLF);
        msg.append(CRLF);
        LogUtil.e(TAG, "doTeardown:" + msg);
        System.out.println(msg.toString());
        send(msg.toString());
    }


    // 配合按钮的状态转变
    public void play() {
        // These only change the state. A request goes out on run()'s next pass, and only while
        // isSended is false. SETUP's case sends PLAY.
        sysStatus = Status.SETUP;
    }

    public void pause() {
        // Takes effect only after isSended is cleared by the OK for the last request; run() then
        // sends PAUSE and sets the state back to PLAY.
        sysStatus = Status.PAUSE;
    }

    public void teardown() {
        // On its next eligible pass run() sends TEARDOWN, and the OK reply to it stops the loop.
        sysStatus = Status.TEARDOWN;
    }

    public String getRtspUrl() {
        return rtspUrl;
    }

    public void setRtspUrl(String rtspUrl) {
        // Used only by requests built after the call; a request already sent is not repeated.
        this.rtspUrl = rtspUrl;
    }

    public String getTargetIP() {
        return targetIP;
    }

    public void setTargetIP(String targetIP) {
        this.targetIP = targetIP;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(int targetPort) {
        this.targetPort = targetPort;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getRecordTime() {
        return recordTime;
    }

    /**
     * The timer length is read only the first time PLAY is sent, so a later change affects only
     * the range of later PLAY requests.
     */
    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }
}
