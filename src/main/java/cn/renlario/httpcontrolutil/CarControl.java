/*
 * Acts as a static bridge between the app and a recording camera device reached through the native
 * CarControl library. The public do* methods queue requests that the native SendCommand sends to
 * the address stored by setParam. Replies are decoded as JSON by MsgHandler and delivered to
 * callbacks on the Handler's thread. Commands and thumbnail batches share one single-thread
 * executor, so they run one at a time in submission order, while a ten-thread pool saves video
 * thumbnails to the cache. The IsConnected flag is set and cleared by the private heartbeat
 * callbacks and checked by the command and thumbnail paths before they queue work. GUI listeners
 * are held only through weak references, and device properties live in the static DeviceInfo
 * fields until a heartbeat disconnect resets them.
 */
package cn.renlario.httpcontrolutil;

import android.os.Handler;
import android.util.Log;

import cn.renlario.aonicardv.bean.FileBean;
import cn.renlario.aonicardv.util.DateUtils;
import cn.renlario.aonicardv.util.LogUtil;
import cn.renlario.aonicardv.util.SpUtils;
import cn.renlario.aonicardv.util.StringUtils;
import cn.renlario.httpcontrolutil.cache.CacheManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CarControl {
    /**
     * 所有的指令均为异步执行
     */
    private static ExecutorService convertIdr2JpgThreadPool = Executors.newFixedThreadPool(10); // 将视频文件的第一帧画面作为缩略图
    /**
     * Runs every queued command and thumbnail batch one after another, so a slow reply delays all
     * later requests; a running thumbnail batch can be cut short only through get_thumbnail_run.
     */
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set true only by CallJavaHeartBeatConnectOk and false by the fail and disconnect callbacks;
     * SendCommand and the thumbnail methods refuse to queue work while it is false, and the
     * thumbnail loops recheck it before each item.
     */
    public static AtomicBoolean IsConnected = new AtomicBoolean(false);
    /**
     * Stop flag for a thumbnail batch: 1 while a batch loop is running, 0 to make that loop break
     * at its next item check.
     */
    private static AtomicInteger get_thumbnail_run = new AtomicInteger(0);
    /**
     * Built without a Looper argument, so it posts to the thread that first initializes this
     * class; every GUI callback here runs on that thread, which therefore needs a Looper.
     */
    private static Handler handler = new Handler();
    private static String TAG = CarControl.class.getSimpleName();

    // 消息类型
    private static final int MSG_ID_GET_DEVICE_INFO = 1;
    private static final int MSG_ID_TAKE_PHOTO = 2;
    private static final int MSG_ID_STARTVIDEO = 3;
    private static final int MSG_ID_STOPVIDEO = 4;
    private static final int MSG_ID_DEFAULT_SETTING = 5;
    private static final int MSG_ID_GET_ALL_SETTINGS = 6;
    private static final int MSG_ID_GET_SETTING_ITEM_VALUE = 7;
    private static final int MSG_ID_SET_SETTING_ITEM_VALUE = 8;
    private static final int MSG_ID_GET_FILE_LIST = 9;
    private static final int MSG_ID_DOWNLOAD_FILE = 10;
    private static final int MSG_ID_DELETE_FILE = 11;
    private static final int MSG_ID_START_RTSP = 13;
    private static final int MSG_ID_GET_SD_CARD_SPACE = 19;
    private static final int MSG_ID_GET_WIFI_PASSWORD = 20;
    private static final int MSG_ID_GET_SMALL_VIDEO_STATUS = 21;
    private static final int MSG_ID_VERIFY_MD5 = 22;

    private static final int MSG_ID_TEST_SOCKET_SEND = 99;


    /**
     * JNI entry point in the library loaded by the static block; setDataParam is its only public
     * wrapper.
     */
    private static native int SetDataParam(String type, int value);

    public static int setDataParam(String type, int value) {
        return SetDataParam(type, value);
    }

    /**
     * JNI entry point used by sendGpsData; len is the Java string length of data, not a byte
     * count.
     */
    private static native int SendData(String data, int len);

    /**
     * Sends "GPS:" + sn + "|" + a hex encoding of gps_data directly through SendData, bypassing
     * the executor and the connection check. It returns -1 without sending when the device model
     * starts with "NT", so DeviceInfo.model must already be filled by a device-info reply.
     */
    public static int sendGpsData(String sn, String gps_data) {
        if (CarControl.DeviceInfo.model.startsWith("NT"))
            return -1;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < gps_data.length(); i++) {
            // Each UTF-16 char becomes exactly four lowercase hex digits by left-padding with
            // zeros and keeping the last four: ',' is 0x2c, giving "00002c" and then "002c".
            String hex = "0000" + Integer.toHexString(gps_data.charAt(i));
            buf.append(hex.substring(hex.length() - 4));
        }
        String data = "GPS:" + sn + "|" + buf.toString();
        return SendData(data, data.length());
    }

    static {
        // Loaded during class initialization, before any native method of this class can run; a
        // failed load surfaces as an error when the class is first used.
        System.loadLibrary("CarControl");
    }

    /**
     * Address used by every native SendCommand call; it stays null and -1 until setParam runs, so
     * setParam has to come before any command is queued.
     */
    private static String m_ip = null;
    private static int m_port = -1;

    /**
     * Only stores the address; nothing is opened or checked, and the result is always 0.
     */
    public static int setParam(String ip, int port) {
        m_ip = ip;
        m_port = port;
        return 0;
    }

    /**
     * Process-wide device properties written by MsgHandler from the device-info reply and cleared
     * by reset() on a heartbeat disconnect; all fields are static, so only one device is described
     * at a time.
     */
    public static class DeviceInfo {
        public static String chip = null; // 芯片型号
        public static String model = null; // 机型
        public static String brand = null; // 品牌
        public static String fw_version = null; // 固件版本
        public static String device_sn = null; // 设备序列号
        public static String build_time = null; // 编译时间
        public static String rtsp_url = null; // 前视RTSP地址
        public static String rear_rtsp_url = null; // 后视RTSP地址
        public static String rear = null; // 是否有后视，Y、N
        public static String file_server_port = null; // 文件服务器端口
        public static String ota_path = null; // 在线升级的相对路径
        public static int get_thumb_on_rec = 1; // 录视频时是否能获取缩略图，1-支持(默认)，0-不支持
        public static int online_play = 1; // 是否支持回放功能(可容错,不填默认视为支持)
        public static int support_gps = 1; // 是否支持GPS(可容错,不填默认视为支持)
        public static int have_gps = 0; // 是否有接gps(可容错,不填默认视为不支持)
        public static int gps = 0; // 是否表示设备已经连接GPS模块
        public static int close_rtsp =0;//1：表示有预览/取消预览关闭视频的指令，0：表示没有

        /**
         * Restores the same values as the field initializers above; a new field needs its default
         * in both places, or a reconnect would keep the previous device's value.
         */
        public static void reset() {
            chip = null;
            model = null;
            brand = null;
            fw_version = null;
            device_sn = null;
            build_time = null;
            rtsp_url = null;
            rear_rtsp_url = null;
            rear = null;
            file_server_port = null;
            ota_path = null;
            get_thumb_on_rec = 1; // 录视频时是否能获取缩略图，1-支持(默认)，0-不支持
            online_play = 1; // 是否支持回放功能(可容错,不填默认视为支持)
            support_gps = 1; // 是否支持GPS(可容错,不填默认视为支持)
            have_gps = 0; // 是否有接gps(可容错,不填默认视为不支持)
            gps = 0; // 是否表示设备已经连接GPS模块
            close_rtsp =0;//1：表示有预览/取消预览关闭视频的指令，0：表示没有
        }

        /**
         * Reads only static fields, so every instance prints the same current device state.
         */
        @Override
        public String toString() {
            return "DeviceInfo{" +
                    "chip='" + chip + '\'' +
                    ", model=" + model +
                    ", brand=" + brand +
                    ", fw_version=" + fw_version +
                    ", device_sn=" + device_sn +
                    ", build_time=" + build_time +
                    ", rtsp_url=" + rtsp_url +
                    ", rear_rtsp_url=" + rear_rtsp_url +
                    ", rear=" + rear +
                    ", file_server_port=" + file_server_port +
                    ", ota_path=" + ota_path +
                    ", get_thumb_on_rec=" + get_thumb_on_rec +
                    ", online_play=" + online_play +
                    ", support_gps=" + support_gps +
                    ", have_gps=" + have_gps +
                    ", gps=" + gps +
                    ", close_rtsp=" + close_rtsp +
                    '}';
        }
    }

    // 异步指令命令回调
    public static interface OnCarControlCallback {
        /**
         * ret is the native SendCommand result; obj is always a fresh CommandResponseInfo from
         * MsgHandler and is never null, and the call arrives on the handler thread.
         */
        public void OnCommandCallback(int ret, CommandResponseInfo obj);
    }

    /**
     * Fields left at -1 or null mean the reply did not contain that key; after a parse failure the
     * callback receives an instance with every field at its default.
     */
    public static class CommandResponseInfo {
        public int msg_id = -1; //	消息类型
        public int rval = -1; // 如果每次请求得到响应的时候，都会带这个参数，用于标识该次请求结果。
        public String type = null; // 子类型，比如说Get或Set不同的属性时可以以子类型的形式标识。不同的type对应的param内容不同。
        public String param = null; // 具体参数内容，根据type不同，填写的内容或格式也不相同
        public String event_param = null;

        public CommandResponseInfo() {
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "msg_id=%d,rval=%d,type=%s,param=%s,event_param=%s", msg_id, rval, type, param, event_param);
        }
    }

    // 设置GUI的CarControl错误处理器
    private static WeakReference mGuiErrorHandlerWeakReference = null;

    public static interface OnCarErrorHandler {
        public void OnError(int error);
    }

    /**
     * Held weakly: if the caller keeps no strong reference of its own, the handler can be
     * collected and errors are silently dropped. Each call replaces the previous handler and
     * returns 0.
     */
    public static int setGuiErrorHandler(OnCarErrorHandler callback) {
        mGuiErrorHandlerWeakReference = new WeakReference(callback);
        return 0;
    }


    // 设置GUI的CarControl Notification通知处理器
    private static WeakReference mGuiNotificaionWeakReference = null;

    public static interface OnNotificationHandler {
        public void OnNotication(NotificationInfo obj);
    }

    /**
     * Held weakly like the error handler, so the caller must keep the handler alive; a later call
     * replaces it, and the result is always 0.
     */
    public static int setGuiNotificationHandler(OnNotificationHandler callback) {
        mGuiNotificaionWeakReference = new WeakReference(callback);
        return 0;
    }

    /**
     * Filled by CallJavaNotification from the JSON keys type and param before it is passed to the
     * GUI handler.
     */
    public static class NotificationInfo {
        public String type;
        public String param;
        public String event_param;
    }

    /**
     * Moves a reply onto the handler thread after DelayMs milliseconds; a null callback is checked
     * inside the Runnable, so the post still happens but then does nothing.
     */
    private static void guiCommandHandler(final OnCarControlCallback m_callback,
                                          final int ret, final CommandResponseInfo obj, long DelayMs) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (m_callback != null)
                    m_callback.OnCommandCallback(ret, obj);
            }
        }, DelayMs);
    }

    /** 获取设备连接信息 */
    public static int doGetDeviceConnectInfo(String macAddress,OnCarControlCallback m_callback) {
        // Sends msg_id 25 with the MAC address as param1; like the other wrappers it returns 0
        // once queued or -1 when not connected, never the device's answer.
        return SendCommand(25, macAddress, m_callback);
    }

    /** 获取设备信息 */
    public static int doGetDeviceInfo(OnCarControlCallback m_callback) {
        // Its reply is the only one MsgHandler writes into DeviceInfo; the callback then receives
        // just msg_id, not the properties themselves.
        return SendCommand(MSG_ID_GET_DEVICE_INFO, m_callback);
    }

    /** 获取SDcard空间 */
    public static int doGetSdCardSpace(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_GET_SD_CARD_SPACE, m_callback);
    }

    /** 拍照指令 */
    public static int doTakePhoto(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_TAKE_PHOTO, m_callback);
    }

    /** 录小视频指令 */
    public static int doRecordShortVideo(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_STARTVIDEO, m_callback);
    }

    /** 格式化指令 */
    public static int doFormatTFCard(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_STOPVIDEO, m_callback);
    }

    /** 恢复出厂设置 */
    public static int doDefaultSetting(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_DEFAULT_SETTING, m_callback);
    }

    /** 发送Socket测试 */
    public static int doSendSocketTest(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_TEST_SOCKET_SEND, m_callback);
    }

    /** JieLi停止rtsp（就是关闭视频预览） */
    public static int doJieLiCloseRtsp(OnCarControlCallback m_callback) {
        return SendCommand(29, m_callback);
    }

    /** JieLi开启rtsp（就是开启视频预览） */
    public static int doJieLiStartRtsp(OnCarControlCallback m_callback) {
        return SendCommand(30, m_callback);
    }

    /** 获取Wi-Fi密码 */
    public static int doGetWifiPassword(OnCarControlCallback m_callback) {
        // The only command SendCommand queues while disconnected, and MsgHandler keeps its reply
        // text out of the logs.
        return SendCommand(MSG_ID_GET_WIFI_PASSWORD, m_callback);
    }

    /** 获取小视频录制状态 */
    public static int doGetSmallRecordStatus(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_GET_SMALL_VIDEO_STATUS, m_callback);
    }

    /** 获取所有设置项的值 */
    public static int doGetAllSettings(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_GET_ALL_SETTINGS, m_callback);
    }

    /**
     * 获取指定设置项的值
     * param: 设置项的内容
     */
    public static int doGetSettingItemValue(String param, OnCarControlCallback m_callback) {
        // The setting name travels as param1 with param2 and param3 null.
        return SendCommand(MSG_ID_GET_SETTING_ITEM_VALUE, param, m_callback);
    }

    /**
     * 设置指定设置项的值
     * type: 设置项的内容
     * param: 设置值，和type搭配，组成一项设置项的Key-Value
     */
    public static int doSetSettingItemValue(String type, String param, OnCarControlCallback m_callback) {
        // type and param become param1 and param2; MsgHandler delays this callback by 500 ms, or
        // 3000 ms when the reply's type is resolution or loop_recording.
        return SendCommand(MSG_ID_SET_SETTING_ITEM_VALUE, type, param, m_callback);
    }

    /**
     * 获取指定目录下的文件列表
     * param: 目录
     */
    public static int doGetFileList(String param, OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_GET_FILE_LIST, param, m_callback);
    }

    /**
     * 删除指定目录下的指定文件列表,一次最多10个
     * type：  文件相对路径前缀，不包含具体的文件名
     * param： 文件名列表，多个文件名之间以逗号分隔
     */
    public static int doDeleteFile(String type, List<String> param, OnCarControlCallback m_callback) {
        // Accepts 1 to 10 names and joins them with commas and no trailing comma: ["a.mp4",
        // "b.mp4"] becomes "a.mp4,b.mp4". A null, empty or longer list is only logged and returns
        // -1, with no command queued and no callback.
        StringBuilder builder = new StringBuilder();
        if (param != null && param.size() > 0 && param.size() <= 10) {
            for (int i = 0; i < param.size(); i++) {
                builder.append(param.get(i));
                // Breaks before the separator so the last name is not followed by a comma.
                if (i == param.size() - 1)
                    break;
                builder.append(",");
            }

            return SendCommand(MSG_ID_DELETE_FILE, type, builder.toString(), m_callback);
        } else {
            Log.e(TAG, "doDeleteFile: param error");
        }
        return -1;
    }

    /**
     * 检查下载文件的MD5：
     */
    public static int doVerifyMd5(String param, OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_VERIFY_MD5, param, m_callback);
    }


    /**
     * 触发在线升级
     * param: 升级包地址
     */
    public static int doDownloadFwupdate(String param, OnCarControlCallback m_callback) {
        // Sends msg_id 26 with the upgrade package address as param1.
        return SendCommand(26, param, m_callback);
    }

    /** 停止rtsp预览 */
    public static int doStopRtsp(OnCarControlCallback m_callback) {
        return SendCommand(23, m_callback);
    }

    /** 开始rtsp预览 */
    public static int doStartRtsp(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_START_RTSP, m_callback);
    }

    /** 结束文件下载/上传 */
    public static int doStopAccessFiles(OnCarControlCallback m_callback) {
        return SendCommand(MSG_ID_START_RTSP, m_callback);
    }

    /**
     * Both overloads use msg_id 18; this one-string form leaves param2 null.
     */
    public static int doModifyWifiSetting(String param, OnCarControlCallback m_callback) {
        return SendCommand(18, param, m_callback);
    }

    public static int doModifyWifiSetting(String type, String param, OnCarControlCallback m_callback) {
        return SendCommand(18, type, param, m_callback);
    }

    /**
     * Unlike guiCommandHandler, checks for null before posting, so nothing is queued for a missing
     * callback; index is the position in the caller's file list, not in idx_array.
     */
    private static void guiThumbnailCallback(final OnCardvThumbnailCallback m_callback, final int index) {
        if (m_callback == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                m_callback.OnThumbnailGetted(index);
            }
        });

    }

    /**
     * Parsed header of one thumbnail reply; cache_path comes from
     * CacheManager.getCachePath(raw_path) rather than from the device.
     */
    public static class CarDvThumbnailMediaInfo {
        public String raw_path = null; // 原始文件路径
        public String thumb_type = null; // 类型
        public String cache_path = null; // 缓存在本地路径
        public long size = 0; // 资源大小
        public String file_time = null; // 资源生成时间
        public String resolution = null; // 视频分辨率
        public int fps = 0; // 帧率
        public long duration = 0; // 时长

        public CarDvThumbnailMediaInfo() {
        }

        @Override
        public String toString() {
            // A positive duration is what marks a record as video; photos keep duration 0 and
            // print time, size and resolution only.
            if (duration > 0) //视频
            {
                return String.format(Locale.US, "%s,%s,%d,%d,%d", file_time, resolution, duration, size, fps);
            } else {
                return String.format(Locale.US, "%s,%d,%s", file_time, size, resolution);
            }
        }
    }

    public static interface OnCardvThumbnailCallback {
        public void OnThumbnailGetted(int index);
    }

    /**
     * Fields are type, path, size, resolution and time, with fps and duration as the sixth and
     * seventh fields for videos. For example, "JPG|/a.jpg|2048|640x360|t" gives size 2048 and
     * duration 0. Any failure, such as a non-numeric size or an absent index, is swallowed and
     * returns null.
     */
    private static CarDvThumbnailMediaInfo thumbnailMediaInfoParse(final String info) {
        // '|' is a regex metacharacter, so it must stay escaped; an unescaped split would break
        // the string into single characters.
        String[] values = info.split("\\|"); // 各字段以|分隔
        if (values.length < 4)
            return null;

        try {
            CarDvThumbnailMediaInfo media_info = new CarDvThumbnailMediaInfo();
            media_info.thumb_type = values[0];
            media_info.raw_path = values[1];
            media_info.size = Long.valueOf(values[2]);
            media_info.resolution = values[3];
            media_info.cache_path = CacheManager.getCachePath(media_info.raw_path);
            media_info.file_time = values[4];
            if (values.length > 5) {
                media_info.fps = Integer.valueOf(values[5]);
                media_info.duration = Long.valueOf(values[6]);
            }
            return media_info;
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * A reply is a text header, a comma, then image bytes, and the comma has to appear within the
     * first 128 bytes. The header is parsed, the bytes after the comma go to the cache, and the
     * callback fires only if the cache file exists afterwards. When no comma is found or the
     * header does not parse, the resulting exception is swallowed and no callback is made.
     */
    private static void thumbnailInfoParseHandler(final OnCardvThumbnailCallback m_callback, final int index, final byte[] readBuffer, final int data_len) {
        CarDvThumbnailMediaInfo media_info = null;

        try {
            for (int i = 0; i < 128; i++) // 只处理前128字节数据
            {
                // Example: a comma at i = 40 means bytes 0..39 are the header and the image is
                // data_len - 41 bytes starting at offset 41.
                if (readBuffer[i] == ',')// 逗号之前为缩略图信息，之后为图像数据
                {
                    media_info = thumbnailMediaInfoParse(new String(readBuffer, 0, i, "UTF-8"));
                    if (media_info == null) {
                        break;
                    }

                    // Video payloads go to the ten-thread pool; the copy is needed because
                    // readBuffer is reused for the next item as soon as this method returns.
                    if (media_info.raw_path.toLowerCase().endsWith(".mp4") ||
                            media_info.raw_path.toLowerCase().endsWith(".mov")) {
                        final byte[] data = new byte[data_len];
                        final int dataStart = i + 1;
                        System.arraycopy(readBuffer, 0, data, 0, data_len);
                        final CarDvThumbnailMediaInfo mediaInfo = media_info;
                        convertIdr2JpgThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                CacheManager.saveToCache(data, dataStart, data_len - dataStart, mediaInfo);
                                File cachePath = new File(mediaInfo.cache_path);
                                if (cachePath.exists() == true)
                                    guiThumbnailCallback(m_callback, index);
                            }
                        });
                        // Returns here so the existence check below runs only for photos; the
                        // pooled task does its own check after saving.
                        return;
                    }
                    // Photos are saved synchronously on the executor thread, so the check after
                    // the loop already sees the file.
                    CacheManager.saveToCache(readBuffer, i + 1, data_len - (i + 1), media_info);
                    break;
                }
            }
            File cachePath = new File(media_info.cache_path);
            if (cachePath.exists() == true)
                guiThumbnailCallback(m_callback, index);
        } catch (Exception e) {
        }
    }

    // 获取远程图片资源的缩略图（JPG）
    public static int doGetPhotoThumbnail(final List<? extends FileBean> photoList, final List<Integer> idx_array, final OnCardvThumbnailCallback m_callback) {
        // Clearing the flag first makes a batch that is already running break at its next item
        // check, so the new batch queued behind it on the same executor does not wait through the
        // old list. It returns -1 when disconnected, after reporting error 0, or when either list
        // is null or empty; otherwise 0 once queued. Results arrive only through
        // OnThumbnailGetted, one call per index that was saved.
        get_thumbnail_run.set(0);
        if (!IsConnected.get()) // 没有建立连接，不能发送指令
        {
            guiErrorHandler(0);
            return -1;
        }

        if (photoList != null && photoList.size() > 0 && idx_array != null && idx_array.size() > 0) {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    //批量获取缩略图信息
                    int msg_id = MSG_ID_DOWNLOAD_FILE;
                    byte[] readBuffer = null;
                    int[] data_len = new int[1];

                    // Set only when this batch actually starts, so doStopGetThumbnail affects the
                    // running batch; a batch still waiting in the queue sets 1 and runs anyway.
                    get_thumbnail_run.set(1);



                    // 逐个获取缩略图
                    readBuffer = new byte[2048 * 512];
                    // One 2048 * 512 = 1,048,576-byte buffer is reused for every item; idx values
                    // at or beyond photoList.size() are skipped silently.
                    for (int i = 0; i < idx_array.size(); i++) {
                        int idx = idx_array.get(i);
                        if (idx < photoList.size()) {
                            if (!IsConnected.get() || get_thumbnail_run.get() == 0) // Socket断开或终止获取缩略图
                                break;
                            // Files already cached are skipped and produce no callback for their
                            // index.
                            if (CacheManager.checkCacheExist(photoList.get(idx).getPath())) {
                                continue;
                            }
                            // Rechecked after the cache lookup so that a stop or disconnect during
                            // it prevents the next native request.
                            if (!IsConnected.get() || get_thumbnail_run.get() == 0) // Socket断开或终止获取缩略图
                                break;
                            // Calls the native request directly on this worker thread rather than
                            // through the queued SendCommand, so MsgHandler never sees thumbnail
                            // replies; data_len[0] receives the reply length.
                            int ret = SendCommand(m_ip, m_port, msg_id, photoList.get(idx).getPath(), null, null, readBuffer, readBuffer.length, data_len);


                            // A failed request skips only this item, and the loop continues with
                            // the next index.
                            if (ret < 0)
                                continue;
                            thumbnailInfoParseHandler(m_callback, idx, readBuffer, data_len[0]);
                        }
                    }
                    // Clears the flag so a later stop request has nothing to interrupt.
                    get_thumbnail_run.set(0);
                }

            });

            return 0;
        }
        return -1;
    }


    /**
     * Same flow as doGetPhotoThumbnail over videoList; whether a reply is treated as video is
     * decided later by the extension in the reply header, not by which method was called.
     */
    public static int doGetVideoThumbnail(final List<? extends FileBean> videoList, final List<Integer> idx_array, final OnCardvThumbnailCallback m_callback) {

        get_thumbnail_run.set(0);
        if (!IsConnected.get()) // 没有建立连接，不能发送指令
        {
            guiErrorHandler(0);
            return -1;
        }

        if (videoList != null && videoList.size() > 0 && idx_array != null && idx_array.size() > 0) {
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {

                    //批量获取缩略图信息
                    int msg_id = MSG_ID_DOWNLOAD_FILE;
                    byte[] readBuffer = null;
                    int[] data_len = new int[1];

                    get_thumbnail_run.set(1);


                    // 逐个获取缩略图
                    readBuffer = new byte[2048 * 512];
                    for (int i = 0; i < idx_array.size(); i++) {
                        int idx = idx_array.get(i);
                        if(idx<videoList.size()) {
                            if (!IsConnected.get() || get_thumbnail_run.get() == 0) // Socket断开或终止获取缩略图
                                break;
                            if (CacheManager.checkCacheExist(videoList.get(idx).getPath()))
                                continue;
                            if (!IsConnected.get() || get_thumbnail_run.get() == 0) // Socket断开或终止获取缩略图
                                break;
                            int ret = SendCommand(m_ip, m_port, msg_id, videoList.get(idx).getPath(), null, null, readBuffer, readBuffer.length, data_len);
                            if (ret < 0)
                                continue;

                            thumbnailInfoParseHandler(m_callback, idx, readBuffer, data_len[0]);
                        }
                    }
                    get_thumbnail_run.set(0);
                }

            });

            return 0;
        }
        return -1;
    }

    /**
     * Only clears the flag: the running batch stops before its next request, while an item already
     * being fetched still completes and may still call back.
     */
    public static void doStopGetThumbnail() {
        get_thumbnail_run.set(0);
    }

    //===================================================================================================================

    private static int SendCommand(int msg_id, OnCarControlCallback m_callback) {
        // These overloads fill unused string parameters with null and all end in the five-argument
        // SendCommand below.
        return SendCommand(msg_id, null, null, null, m_callback);
    }

    private static int SendCommand(int msg_id, String param1, OnCarControlCallback m_callback) {
        return SendCommand(msg_id, param1, null, null, m_callback);
    }

    private static int SendCommand(int msg_id, String param1, String param2, OnCarControlCallback m_callback) {
        return SendCommand(msg_id, param1, param2, null, m_callback);
    }

    /**
     * Native request to ip:port with msg_id and up to three strings; callers pass the buffer
     * capacity as max_buf_len, read data_len[0] bytes of reply from readBuffer, and treat a
     * negative return as failure.
     */
    private static native int SendCommand(String ip, int port, int msg_id, String param1, String param2, String param3, byte[] readBuffer, int max_buf_len, int[] data_len);

    /**
     * Posts the code to the registered OnCarErrorHandler on the handler thread, and posts nothing
     * when none was set or it was collected. The connection checks report 0, and MsgHandler
     * reports a negative rval.
     */
    private static void guiErrorHandler(final int error_code) {
        if (mGuiErrorHandlerWeakReference != null && mGuiErrorHandlerWeakReference.get() != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((OnCarErrorHandler) mGuiErrorHandlerWeakReference.get()).OnError(error_code);
                }
            });
        }
    }

    /**
     * Checks the connection on the caller's thread, then queues the native request and MsgHandler
     * on the single-thread executor, so replies are handled in submission order. The 0 it returns
     * means only that the job was queued.
     */
    private static int SendCommand(final int msg_id, final String param1, final String param2, final String param3, final OnCarControlCallback m_callback) {
        // 向设备发送命令字符串，设备按命令字符串执行具体动作


        if (msg_id != MSG_ID_GET_WIFI_PASSWORD && !IsConnected.get()) // 没有建立连接，不能发送指令
        {
            // The refusal reaches the caller only as -1 and an error-handler call; the command
            // callback is not invoked.
            guiErrorHandler(0);
            return -1;
        }

        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] readBuffer = null;
                // File lists get 2048 * 512 = 1,048,576 bytes, and every other reply has to fit in
                // 2048 bytes.
                if (msg_id == MSG_ID_GET_FILE_LIST) // Socket读取数据缓冲区，获取文件列表时设大一些
                    readBuffer = new byte[2048 * 512];
                else
                    readBuffer = new byte[2048]; // 其它命令需要接收比较小的数据

                int data_len[] = new int[1];
                StringUtils.printLog("Device Info:", "SendCommand m_ip:" + m_ip+" m_port:"+ m_port+" msg_id:" + msg_id + " param1:" + param1 + " param2:" + param2+ " param3:" + param3);
                int ret = SendCommand(m_ip, m_port, msg_id, param1, param2, param3, readBuffer, readBuffer.length, data_len);
                StringUtils.printLog("Device Info:", "SendCommand ret:" + ret );
                // MsgHandler runs on this executor thread and reaches the GUI only through handler
                // posts; its return value is ignored here.
                MsgHandler(msg_id, ret, readBuffer, data_len[0], m_callback);

            }
        });

        return 0;
    }

    /**
     * Decodes data_len bytes as UTF-8 JSON and takes one of two paths: the device-info reply
     * updates DeviceInfo, and any other reply fills a CommandResponseInfo for the callback. On any
     * exception, including invalid JSON, the callback receives a CommandResponseInfo with all
     * defaults, with ret passed on unchanged, and -1 is returned.
     */
    private static int MsgHandler(final int msg_id, int ret, byte[] readBuffer, int data_len, OnCarControlCallback m_callback) {
        // 处理接收到的返回数据
        try {
            String readString = new String(readBuffer, 0, data_len, "UTF-8");
            if (msg_id != MSG_ID_GET_WIFI_PASSWORD) // Wi-Fi密码不写入日志
                StringUtils.printLog("MsgHandler ReadBuffer:", readString);
            CommandResponseInfo crInfo = new CommandResponseInfo();
            //处理基本信息
            if (msg_id == MSG_ID_GET_DEVICE_INFO){
                JSONObject obj = new JSONObject(readString);
                Log.e("llcTest0607", "MsgHandler obj:" + obj.toString());
                if (obj.has("msg_id"))
                    crInfo.msg_id = obj.getInt("msg_id");
                if (obj.has("brand"))
                    CarControl.DeviceInfo.brand = obj.getString("brand");
                if (obj.has("model"))
                    CarControl.DeviceInfo.model = obj.getString("model");
                if (obj.has("chip"))
                    CarControl.DeviceInfo.chip = obj.getString("chip");
                if (obj.has("fw_ver"))
                    CarControl.DeviceInfo.fw_version = obj.getString("fw_ver");
                if (obj.has("sn"))
                    CarControl.DeviceInfo.device_sn = obj.getString("sn");
                if (obj.has("build_time"))
                    CarControl.DeviceInfo.build_time = obj.getString("build_time");
                if (obj.has("rtsp_url"))
                    CarControl.DeviceInfo.rtsp_url = obj.getString("rtsp_url");
                if (obj.has("rear_rtsp_url"))
                    CarControl.DeviceInfo.rear_rtsp_url = obj.getString("rear_rtsp_url");
                if (obj.has("rear"))
                    CarControl.DeviceInfo.rear = obj.getString("rear");
                if (obj.has("file_server_port"))
                    CarControl.DeviceInfo.file_server_port = obj.getString("file_server_port");
                if (obj.has("online_play"))
                    CarControl.DeviceInfo.online_play = obj.getInt("online_play");
                if (obj.has("support_gps"))
                    CarControl.DeviceInfo.support_gps = obj.getInt("support_gps");
                if (obj.has("have_gps"))
                    CarControl.DeviceInfo.have_gps = obj.getInt("have_gps");
                if (obj.has("gps"))
                    CarControl.DeviceInfo.gps = obj.getInt("gps");
                if (obj.has("close_rtsp"))
                    CarControl.DeviceInfo.close_rtsp = obj.getInt("close_rtsp");
                if (obj.has("get_thumb_on_rec"))
                    CarControl.DeviceInfo.get_thumb_on_rec = obj.getInt("get_thumb_on_rec");
                if (obj.has("ota_path"))
                    CarControl.DeviceInfo.ota_path = obj.getString("ota_path");
                // The callback gets only msg_id, and DeviceInfo is written before the post, so the
                // callback can read the new properties from it.
                if (m_callback != null)
                    guiCommandHandler(m_callback, ret, crInfo, 0);
                return 0;
            }else {
                // Without a callback the reply is not parsed at all, so a failing rval does not
                // reach the error handler either.
                if (m_callback == null)
                    return 0;

                if (msg_id != MSG_ID_GET_WIFI_PASSWORD)
                    Log.e(TAG, "------readBuffer: " + readString);
                // Parsed before the ret check, so a failed request whose buffer is not valid JSON
                // ends in the catch block with a default CommandResponseInfo instead of the branch
                // below.
                JSONObject obj = new JSONObject(readString);
                // A negative native result still reaches the callback, with msg_id set to the
                // requested id and rval left at -1.
                if (ret < 0) {
                    crInfo.msg_id = msg_id;
                    guiCommandHandler(m_callback, ret, crInfo, 0);
                    return 0;
                }
                if (msg_id != MSG_ID_GET_WIFI_PASSWORD)
                    Log.e(TAG, "------obj: " + obj.toString());

                if (obj.has("msg_id"))
                    crInfo.msg_id = obj.getInt("msg_id");
                if (obj.has("rval"))
                    crInfo.rval = obj.getInt("rval");
                if (obj.has("param"))
                    crInfo.param = obj.getString("param");
                if (obj.has("type"))
                    crInfo.type = obj.getString("type");
                if (obj.has("event_param"))
                    crInfo.event_param = obj.getString("event_param");

                // A negative rval goes to the error handler and also, below, to the command
                // callback, so both listeners see the same failure.
                if (crInfo.rval < 0) { // error
                    guiErrorHandler(crInfo.rval);
                }

                long DelayMs = 0;
                // Example: a reply with msg_id 8 and type "resolution" reaches the callback 3000
                // ms after parsing; with any other type it waits 500 ms, and other message ids are
                // posted at once.
                if (crInfo.msg_id == MSG_ID_SET_SETTING_ITEM_VALUE) {
                    DelayMs = 500;
                    if (!StringUtils.isEmptyOrNull(crInfo.type) &&
                            (crInfo.type.equals("resolution") || crInfo.type.equals("loop_recording"))) // 设置分辨率、录像循环时间，需要较长的响应时间
                        DelayMs = 3000;
                }

                guiCommandHandler(m_callback, ret, crInfo, DelayMs);
            }
            // Reached only by the non-device-info path, because the device-info branch returns
            // earlier.
            Runtime.getRuntime().gc(); // 强制内存回收
            return 0;
        } catch (Exception e) {
            StringUtils.printLog("MsgHandler testReadBuffer:", " exception:" + msg_id + e.getMessage());
            CommandResponseInfo crInfo = new CommandResponseInfo();
            guiCommandHandler(m_callback, ret, crInfo, 0);
            Runtime.getRuntime().gc(); // 强制内存回收
        }
        return -1;
    }
    private static native int StartHeart(String ip, int port, String verify_data, String user);
    private static native int StopHeart();

    // IP、端口、验证信息、用户名
    public static int HeartBeatStart(String ip, int port, String verify_data, String user) {
        // Returns -1 while IsConnected is true and otherwise the result of the native StartHeart;
        // IsConnected turns true later, through CallJavaHeartBeatConnectOk, not here.
        if (IsConnected.get()) // 已经连接,HeartBeatStart只能运行一次！！！
            return -1;

        return StartHeart(ip, port, verify_data, user);
    }

    // 停止心跳包
    public static int HeartBeatStop() {
        // Does not touch IsConnected; that flag changes only in the heartbeat callbacks.
        return StopHeart();
    }

    // 心跳 Notification
    private static WeakReference mOnHeartBeatCallBackWeakReference = null;

    // 响应GUI的Heart Beat回调接口，便于GUI更新状态（如：GUI出现Connecting,Connected的状态）
    public static interface OnHeartBeatCallBack {
        public void OnHeartBeatConnectOK(); // 心跳连接成功，可以进行指令请求
        public void OnHeartBeatConnectFail(); // 心跳重连失败（这时需要检查WIFI是否连接正常）
        public void OnHeartBeatDisconnect(); // 心跳已经连接上，但失联
    }

    // 设置GUI的心跳处理器
    public static void setOnHeartBeatCallBack(OnHeartBeatCallBack callback) {
        // The heartbeat callbacks dereference this reference without a null check, so it must be
        // set before the heartbeat starts; the listener is held weakly and must be kept alive by
        // the caller.
        mOnHeartBeatCallBackWeakReference = new WeakReference(callback);
    }

    /**
     * Has no Java caller in this class. On the handler thread it parses msg as JSON with type and
     * param, passes the result to the notification handler, and stops the heartbeat when type is
     * "disconnect". Text that is not JSON lands in the catch block, where "socket_read_success"
     * (trimmed, any case) stores the current time under last_disconnect_time, and any other such
     * text is dropped.
     */
    private static void CallJavaNotification(final String msg) {
        StringUtils.printLog("CarControl CallJavaNotification:", msg);
        LogUtil.e("llcTest1011", "----CallJavaNotification:" + msg);

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationInfo ni = new NotificationInfo();
                    JSONObject obj = new JSONObject(msg);
                    if (obj.has("type"))
                        ni.type = obj.getString("type");
                    if (obj.has("param"))
                        ni.param = obj.getString("param");
                    StringUtils.printLog("CallJavaNotification:", "type:" + ni.type );

                    if (mGuiNotificaionWeakReference.get() != null)
                        ((OnNotificationHandler) mGuiNotificaionWeakReference.get()).OnNotication(ni);

                    // Runs after the GUI handler has seen the notification, so the GUI learns of
                    // the disconnect before the heartbeat is stopped.
                    if (ni.type.equals("disconnect")) {
                        HeartBeatStop();
                    }
                } catch (Exception e) {
                    if ("socket_read_success".equals(msg.trim().toLowerCase())) {
                        SpUtils.putLong("last_disconnect_time", DateUtils.getCurrentDateTimeNills());
                    }
                }
            }
        });
    }

    /**
     * Has no Java caller in this class; it sets IsConnected at once on the calling thread, so
     * commands can be queued even before the GUI receives OnHeartBeatConnectOK on the handler
     * thread.
     */
    private static void CallJavaHeartBeatConnectOk() {
        CarControl.IsConnected.set(true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnHeartBeatCallBackWeakReference.get() != null)
                    ((OnHeartBeatCallBack) mOnHeartBeatCallBackWeakReference.get()).OnHeartBeatConnectOK(); // 心跳连接成功
            }
        });
    }

    /**
     * Clears IsConnected but, unlike CallJavaHeartBeatDisconnect, keeps the DeviceInfo values.
     */
    private static void CallJavaHeartBeatConnectFail() {
        CarControl.IsConnected.set(false); // Socket Disconnect
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnHeartBeatCallBackWeakReference.get() != null)
                    ((OnHeartBeatCallBack) mOnHeartBeatCallBackWeakReference.get()).OnHeartBeatConnectFail(); // 心跳连接失败
            }
        });
    }

    /**
     * Clears the connected flag and DeviceInfo before posting, so GUI code in
     * OnHeartBeatDisconnect already sees the reset properties, and running thumbnail loops break
     * at their next check.
     */
    private static void CallJavaHeartBeatDisconnect() {
        CarControl.IsConnected.set(false); // Socket Disconnect
        CarControl.DeviceInfo.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnHeartBeatCallBackWeakReference.get() != null)
                    ((OnHeartBeatCallBack) mOnHeartBeatCallBackWeakReference.get()).OnHeartBeatDisconnect(); // 心跳已经连接，但失联
            }
        });
    }

    /**
     * Receives an integer socket descriptor and hands it to SocketUtils.bindSocketToWifiNetwork on
     * the calling thread, without posting to the handler.
     */
    private static void CallBindSocketToWifiNetwork(final int sockfd) {
        LogUtil.e("llcTest", "------------------CallBindSocketToWifiNetwork IP:" + sockfd);
        SocketUtils.bindSocketToWifiNetwork(sockfd);
    }


}
