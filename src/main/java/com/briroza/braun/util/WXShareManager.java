/*
 * Builds WeChat share requests and sends them through one IWXAPI that is created on first use.
 * get() makes the single instance, whose constructor creates the API and registers the app id
 * once. shareWebPage and shareImage each wrap their content in a WXMediaMessage and pass it to
 * send. send stamps a transaction string, maps ShareType to a WeChat scene and hands the request
 * to the SDK.
 */
package com.briroza.braun.util;

import android.graphics.Bitmap;

import com.briroza.braun.BaseApplication;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Shares web pages and images to WeChat through its open SDK, registered with WEIXIN_APP_ID.
 */
public class WXShareManager {
    /**
     * Width in pixels of an image's thumbnail; the height follows the picture's aspect ratio.
     */
    private static final int THUMB_SIZE = 150;
    private static WXShareManager instance;
    private final IWXAPI api;

    public enum ShareType {
        FRIENDS, FRIENDSCIRCLE, FAVOURITE
    }

    private WXShareManager() {
        api = WXAPIFactory.createWXAPI(BaseApplication.getInstance(), CommConstants.WEIXIN_APP_ID, false);
        api.registerApp(CommConstants.WEIXIN_APP_ID);
    }

    /**
     * Synchronized so that concurrent first calls create and register only one IWXAPI.
     */
    public static synchronized WXShareManager get() {
        if (instance == null) {
            instance = new WXShareManager();
        }
        return instance;
    }

    public boolean isWeiXinAppInstall() {
        return api.isWXAppInstalled();
    }

    /**
     * WeChat answers a share only through a WXEntryActivity, which the app does not have, so the
     * listener is never called.
     */
    public void shareWebPage(String webpageUrl, String title, String description, ShareType type, IWXAPIEventHandler listener) {
        WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(webpageUrl));
        msg.title = title;
        msg.description = description;
        send("webpage", msg, type);
    }

    public void shareImage(Bitmap bitmap, ShareType type, IWXAPIEventHandler listener) {
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // Integer math keeps the aspect ratio: a 1000x600 bitmap gives 150*600/1000 = 90 px high,
        // and max(1, ...) keeps a very wide one such as 3000x10 at 1 px instead of 0.
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                Math.max(1, THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth()), true));
        send("img", msg, type);
    }

    private void send(String kind, WXMediaMessage msg, ShareType type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The kind prefix plus the current milliseconds gives each request its own transaction
        // string.
        req.transaction = kind + System.currentTimeMillis();
        req.message = msg;
        // FRIENDS goes to a chat and FRIENDSCIRCLE to the timeline; anything else, FAVOURITE or a
        // null type, goes to favourites.
        if (type == ShareType.FRIENDS) {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else if (type == ShareType.FRIENDSCIRCLE) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            req.scene = SendMessageToWX.Req.WXSceneFavorite;
        }
        api.sendReq(req);
    }
}
