/*
 * Holds one TCP link to the device in static fields: connectSocketServer() opens it on a pool
 * thread, sends writeMsg, then keeps reading a reply and, three seconds later, sending writeMsg
 * again. Results go to the stored SocketCallBack: success once both streams are open, failure if
 * the socket cannot be opened, and disconnect when a read or write fails, the stream ends, or
 * close() stops the loop. CarControl.IsConnected mirrors the link for other code: it is set true
 * after the success callback and false on each disconnect path. Since all state is static, a new
 * connect overwrites the fields of any earlier one.
 */
package cn.renlario.aonicardv.util;

import cn.renlario.aonicardv.module.adpter.listener.SocketCallBack;
import cn.renlario.httpcontrolutil.CarControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * 和设备的socket连接工具类
 */
public class SocketUtil {

    private static String mIp = "192.168.42.1";
    private static int mPort = 3333;
    private static int timeOut = 9;
    private static SocketCallBack socketCallBack;
    private static Socket mSocket;
    private static OutputStream mOutStream;
    private static InputStream mInStream;
    /**
     * The reader loop's condition; cleared by close() and by every failure path.
     */
    private static boolean isConnected;

    /**
     * Sent as the keep-alive message, encoded in the platform default charset.
     */
    private static String writeMsg = "hi";

    //socket连接回调
    public static void onSocketCallBack(SocketCallBack back) {
        // The pool thread reads the static field at each callback, so this also changes the
        // callback for a link that is already running.
        socketCallBack = back;
    }


    //连接设备socket，连接成功后每三秒发送一次消息
    public static void connectSocketServer(final String ip, final int port, SocketCallBack callBack) {
        LogUtil.e("DarrenSocket","connectSocketServer ->ip:"+ip +" ->port:"+port);
        socketCallBack = callBack;
        mIp = ip;
        mPort = port;

        // The socket connects in its constructor and blocks there, so the connect and the read
        // loop run off the caller's thread and hold one pool thread until the link ends.
        ThreadManager.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                        try {
                            LogUtil.e("DarrenSocket","Socket create ->mIp:"+mIp +" ->mPort:"+mPort);
                            // No read timeout is set, so read() below blocks until data arrives,
                            // the stream ends or close() shuts the socket.
                            mSocket = new Socket(mIp,mPort);
                            mOutStream = mSocket.getOutputStream();
                            mInStream = mSocket.getInputStream();
                            isConnected = true;
                        } catch (IOException e) {
                            LogUtil.e("DarrenSocket", "connection fail:"+e.getMessage());
                            e.printStackTrace();
                            // Closes any partly opened socket before the failure is reported.
                            close();
                            isConnected = false;
                            //返回异常
                            if (socketCallBack != null) {
                                socketCallBack.socketConnectionFail("" + e.getMessage());
                            }
                            return;
                        }

                    //连接成功
                        if (mOutStream != null && mInStream != null) {
                            LogUtil.e("DarrenSocket", "------socketConnectionSuccess  ");
                            if (socketCallBack != null) {
                                socketCallBack.socketConnectionSuccess();
                            }
                            //设置状态连接成功
                            CarControl.IsConnected.set(true);

                            try {
                                mOutStream.write(writeMsg.getBytes());
                                mOutStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                CarControl.IsConnected.set(false);
                                isConnected = false;
                                close();
                                LogUtil.e("DarrenSocket", "write fail:"+e.getMessage());
                                if (socketCallBack != null) {
                                    socketCallBack.socketConnectionDisconnect("write fail:" + e.getMessage());
                                }
                                return;
                            }
                            LogUtil.e("DarrenSocket", "write Success :" + writeMsg);

                            // Each pass makes one blocking read of up to 1024 bytes, then sleeps
                            // three seconds and writes once. The device therefore gets a message
                            // every three seconds plus its own reply time.
                            while (isConnected) {
                                byte[] bytes = new byte[1024];
                                try {
                                    int len = mInStream.read(bytes);
                                    LogUtil.e("DarrenSocket", "readMsgInternal len:" + len);
                                    // -1 means the device closed the link. Throwing here sends
                                    // that case through the same disconnect report as a read
                                    // error. A read into a non-empty array never returns 0.
                                    if (len < 0) {
                                        throw new IOException("end of stream");
                                    }
                                    String readString = new String(bytes, 0, len, "UTF-8");
                                    if (!StringUtils.isEmptyOrNull(readString)) {

                                        // The reply content is not otherwise used; only this
                                        // prefix is logged, as its first four characters.
                                        if (readString.startsWith("fuck")) {
                                            LogUtil.e("DarrenSocket", "readMsgInternal:" + readString.substring(0, 4));
                                        }
                                    }

                                    //写出数据
                                    try {
                                        // The sleep shares a try block with the write, so an
                                        // interrupt during the sleep also ends the link as a write
                                        // failure.
                                        Thread.sleep(3000);
                                        mOutStream.write(writeMsg.getBytes());
                                        mOutStream.flush();
                                        LogUtil.e("DarrenSocket", "write Success :" + writeMsg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        CarControl.IsConnected.set(false);
                                        isConnected = false;
                                        close();
                                        LogUtil.e("DarrenSocket", "write fail:"+e.getMessage());
                                        if(socketCallBack!=null) {
                                            socketCallBack.socketConnectionDisconnect("write fail:" + e.getMessage());
                                        }
                                        return;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    CarControl.IsConnected.set(false);
                                    isConnected = false;
                                    close();
                                    LogUtil.e("DarrenSocket", "while loop read fail:"+e.getMessage());
                                    if (socketCallBack != null) {
                                        socketCallBack.socketConnectionDisconnect("while loop read fail:" + e.getMessage());
                                    }
                                    return;
                                }
                            }
                            // Reached only when close() from another thread ends the loop between a
                            // write and the next read: a failed read or write has reported already.
                            CarControl.IsConnected.set(false);

                            LogUtil.e("DarrenSocket", "out while loop :");
                            if (socketCallBack != null) {
                                socketCallBack.socketConnectionDisconnect("out while loop ");
                            }

                        } else {
                            //返回异常
                            isConnected = false;
                            if (socketCallBack != null) {
                                LogUtil.e("DarrenSocket","outStream or inStream is null!!!");
                                socketCallBack.socketConnectionFail("outStream or inStream is null!!!");
                            }
                        }
            }
        });
    }

    //写出消息
    private void writeMsgInternal(){
        if(mOutStream ==null){
            return;
        }
        try {
            mOutStream.write(writeMsg.getBytes());
            mOutStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            isConnected = false;
        }
    }

    /**
     * Clears the flag first, so the reader loop stops at its next check. Closing the socket also
     * unblocks a read in progress on another thread; that read then fails and reports a
     * disconnect. Each field is set to null after closing, so a second call does nothing.
     */
    public static void close(){
        isConnected = false;
        try {
            if(mOutStream!=null) {
                mOutStream.close();
                mOutStream = null;
            }
            if(mInStream!=null) {
                mInStream.close();
                mInStream = null;
            }
            if(mSocket!=null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
