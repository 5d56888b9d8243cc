/*
 * Checks that the share manager sees an installed WeChat package and turns a web-page share and an
 * image share into SendMessageToWX requests. Each request is started as an activity in that
 * package. The test registers the package with Robolectric's package manager. It then rebuilds
 * each request from the extras of the next started activity and checks its scene, texts and
 * payload.
 */
package com.briroza.braun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXShareManagerTest {

    /** With WeChat installed, a page share and an image share each start WeChat with the request. */
    @Test
    public void sendsWebPageAndImageRequestsToWeChat() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        // Registering the package is what the install check below is expected to detect, and it
        // gives the started intents a package to target.
        shadowOf(app.getPackageManager()).installPackage(wechat);

        WXShareManager manager = WXShareManager.get();
        assertTrue(manager.isWeiXinAppInstall());

        // The FRIENDSCIRCLE share type is expected to produce a timeline-scene request carrying
        // the title, the description and the page URL.
        manager.shareWebPage("https://example.org/page", "Title", "Text", WXShareManager.ShareType.FRIENDSCIRCLE, null);
        SendMessageToWX.Req page = nextRequest(app);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, page.scene);
        assertEquals("Title", page.message.title);
        assertEquals("Text", page.message.description);
        assertEquals("https://example.org/page", ((WXWebpageObject) page.message.mediaObject).webpageUrl);

        // The image request must carry both the encoded image bytes and a non-empty thumbnail
        // derived from this 300×200 bitmap.
        manager.shareImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), WXShareManager.ShareType.FRIENDS, null);
        SendMessageToWX.Req image = nextRequest(app);
        assertEquals(SendMessageToWX.Req.WXSceneSession, image.scene);
        assertTrue(((WXImageObject) image.message.mediaObject).imageData.length > 0);
        assertTrue(image.message.thumbData.length > 0);
    }

    /**
     * Started activities are read in the order they were started, so the two requests must be
     * taken in the order they were sent.
     */
    private static SendMessageToWX.Req nextRequest(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        // The request is rebuilt from the intent's extras to read the scene and message the
        // manager put there.
        return new SendMessageToWX.Req(intent.getExtras());
    }
}
