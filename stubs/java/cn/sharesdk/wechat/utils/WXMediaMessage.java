/*
 * Stand-in for the ShareSDK WeChat message, which is not served here: the title and description
 * that WeChat sends in its intent.
 */
package cn.sharesdk.wechat.utils;

import android.content.Intent;

public class WXMediaMessage {
    public String title;
    public String description;

    /**
     * The message in the intent, or null when it carries none.
     */
    static WXMediaMessage fromIntent(Intent intent) {
        if (!intent.hasExtra("_wxobject_title") && !intent.hasExtra("_wxobject_description"))
            return null;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = intent.getStringExtra("_wxobject_title");
        msg.description = intent.getStringExtra("_wxobject_description");
        return msg;
    }
}
