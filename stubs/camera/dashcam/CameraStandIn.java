/*
 * Stand-in for the dash camera, which cannot be had here: a plain TCP server on loopback for the
 * tests and the launcher's try. Each connection is told apart by what it sends first:
 *  - a JSON command line from libCarControl's stand-in, answered by msg_id and closed: device info
 *    (the fields in info), settings kept in a map, the file list and thumbnails of a folder,
 *    deleting files; any other command gets rval 0;
 *  - "heartbeat ...": a heartbeat connection, kept open; push() writes a line to it, and
 *    closeHeartbeats() ends it;
 *  - "hi": SocketUtil's connection;
 *  - anything else: RTSP requests, each answered with its CSeq and "Session: id;timeout=60": 200 OK,
 *    404 for a stream other than .../live, 461 for a SETUP whose transport is not RTP/AVP.
 * Every request, line and chunk that arrives is put in received. close() ends every connection.
 */
package dashcam;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class CameraStandIn implements Closeable {
    public final JSONObject info = new JSONObject();
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public volatile String rtspSession;
    private final File folder;
    private final ServerSocket server;
    private final List<Socket> heartbeats = new CopyOnWriteArrayList<>();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    public CameraStandIn(File folder) throws IOException {
        this.folder = folder;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.add(socket);
                    start(() -> serve(socket));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private static void start(Runnable run) {
        Thread thread = new Thread(run, "camera");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * The first received item that starts with prefix, skipping others; null after 10 s.
     */
    public String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (long left = 10000; left > 0; left = end - System.currentTimeMillis()) {
            String item = received.poll(left, TimeUnit.MILLISECONDS);
            if (item != null && item.startsWith(prefix))
                return item;
        }
        return null;
    }

    public void push(String line) throws IOException {
        for (Socket socket : heartbeats)
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public void closeHeartbeats() throws IOException {
        for (Socket socket : heartbeats)
            socket.close();
        heartbeats.clear();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // every connection, heartbeats among them
        for (Socket socket : connections)
            socket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] first = new byte[8192];
            int n = in.read(first);
            if (n <= 0)
                return;
            String head = new String(first, 0, n, StandardCharsets.UTF_8);
            if (head.startsWith("hi")) {
                do {
                    received.add(new String(first, 0, n, StandardCharsets.UTF_8));
                } while ((n = in.read(first)) > 0);
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new SequenceInputStream(new ByteArrayInputStream(first, 0, n), in), StandardCharsets.UTF_8));
            if (head.startsWith("{")) {
                command(reader.readLine(), out);
            } else if (head.startsWith("heartbeat")) {
                heartbeats.add(s);
                for (String line; (line = reader.readLine()) != null; )
                    received.add(line);
                heartbeats.remove(s);
            } else {
                rtsp(reader, out);
            }
        } catch (IOException | JSONException e) {
            // the client went away or sent something else: the connection ends
        }
    }

    private void command(String line, OutputStream out) throws IOException, JSONException {
        received.add(line);
        JSONObject request = new JSONObject(line);
        int msgId = request.getInt("msg_id");
        String param1 = request.optString("param1", null);
        String param2 = request.optString("param2", null);
        JSONObject reply = new JSONObject().put("msg_id", msgId).put("rval", 0);
        switch (msgId) {
            case 1: // device info
                for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, info.get(key));
                }
                break;
            case 6: // all settings
                reply.put("param", new JSONObject(settings).toString());
                break;
            case 7: // one setting
                reply.put("type", param1).put("param", settings.get(param1));
                if (!settings.containsKey(param1))
                    reply.put("rval", -1);
                break;
            case 8: // set a setting
                settings.put(param1, param2);
                reply.put("type", param1).put("param", param2);
                break;
            case 9: // file list of a folder
                String[] names = new File(folder, param1).list();
                names = names == null ? new String[0] : names;
                Arrays.sort(names);
                reply.put("param", String.join(",", names));
                break;
            case 10: // thumbnail
                File file = new File(folder, param1);
                if (file.isFile()) {
                    out.write(thumbnail(param1, file));
                    return;
                }
                reply.put("rval", -1);
                break;
            case 11: // delete files: param1 the folder, param2 the names
                for (String name : param2.split(",")) {
                    if (!new File(new File(folder, param1), name).delete())
                        reply.put("rval", -1);
                }
                break;
            default:
                break;
        }
        out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * "type|path|size|resolution|time," then the JPEG: a photo's own bytes, a video's from the
     * .thm file beside it.
     */
    private static byte[] thumbnail(String path, File file) throws IOException {
        String lower = path.toLowerCase(Locale.US);
        boolean video = lower.endsWith(".mp4") || lower.endsWith(".mov");
        File thumb = video ? new File(file.getPath() + ".thm") : file;
        byte[] jpeg = Files.readAllBytes(thumb.toPath());
        BufferedImage image = ImageIO.read(thumb);
        String resolution = image == null ? "0x0" : image.getWidth() + "x" + image.getHeight();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(file.lastModified()));
        byte[] header = String.format(Locale.US, "%s|%s|%d|%s|%s,", video ? "video" : "photo", path,
                file.length(), resolution, time).getBytes(StandardCharsets.UTF_8);
        byte[] data = Arrays.copyOf(header, header.length + jpeg.length);
        System.arraycopy(jpeg, 0, data, header.length, jpeg.length);
        return data;
    }

    private void rtsp(BufferedReader reader, OutputStream out) throws IOException {
        rtspSession = Long.toHexString(System.nanoTime());
        StringBuilder request = new StringBuilder();
        String cseq = "0";
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.length() > 0) {
                request.append(line).append("\r\n");
                if (line.startsWith("CSeq: "))
                    cseq = line.substring(6);
                continue;
            }
            String text = request.toString();
            received.add(text);
            request.setLength(0);
            String status = !text.split(" ")[1].endsWith("/live") ? "404 Not Found"
                    : text.startsWith("SETUP") && !text.contains("\r\nTransport: RTP/AVP") ? "461 Unsupported Transport" : "200 OK";
            // Every reply carries a Session header, even to OPTIONS and DESCRIBE before any SETUP,
            // and none has a body, so DESCRIBE returns no session description, unlike an RTSP
            // server, which answers DESCRIBE with one.
            out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nSession: " + rtspSession + ";timeout=60\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }
}
