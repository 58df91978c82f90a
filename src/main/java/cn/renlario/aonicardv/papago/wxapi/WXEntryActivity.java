/*
 * Receives WeChat requests through the ShareSDK handler base class: a message request with a
 * non-null message relaunches this app from its package launch intent, and show-message requests
 * do nothing.
 */
package cn.renlario.aonicardv.papago.wxapi;

import android.content.Intent;

import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
    /**
     * 处理微信发出的向第三方应用请求app message
     * <p>
     * 在微信客户端中的聊天页面有“添加工具”，可以将本应用的图标添加到其中
     * 此后点击图标，下面的代码会被执行，这里仅仅只是打开自己而已
     */
    @Override
    public void onGetMessageFromWXReq(WXMediaMessage wxMsg) {
        if (wxMsg != null) {
            Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
            startActivity(iLaunchMyself);
        }
    }

    /**
     * 处理微信向第三方应用发起的消息，这里不做处理
     */
    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {

    }
}
