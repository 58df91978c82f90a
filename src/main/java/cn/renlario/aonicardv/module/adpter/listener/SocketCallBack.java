/*
 * Callbacks for the outcome of a socket connection: success, failure, or a later disconnect, the
 * last two with a message.
 */
package cn.renlario.aonicardv.module.adpter.listener;

public interface SocketCallBack {
    void socketConnectionSuccess();

    void socketConnectionFail(String msg);

    void socketConnectionDisconnect(String msg);
}
