// Backend stand-in: the splash media shown at app start.
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The splash media: one file kept in FileStore (by default a small PNG made at start) with its
 * type, link and showing time; getLoading answers with it.
 */
public class Splash {

    private static JSONObject media;

    static void register(BackendServer server) {
        try {
            show("png", png(), "", 3);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the splash image", e);
        }
        server.route("/service/picture/getLoading/app", ex -> {
            JSONObject reply = new JSONObject();
            reply.put("result", "true");
            reply.put("data", media);
            BackendServer.json(ex, 200, reply);
        });
    }

    /** A small PNG: a green field over a white band. */
    public static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 36; x++) {
                image.setRGB(x, y, y < 40 ? new Color(0, 106, 78).getRGB() : Color.WHITE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Replaces the splash media: type "png" or "mp4", the file, the link a tap opens, seconds shown.
     * Returns its name (the path under /dms).
     */
    public static String show(String type, byte[] file, String link, int showTime) throws Exception {
        JSONObject data = new JSONObject();
        String id = "splash-" + System.nanoTime();
        data.put("name", FileStore.put(id, id + "." + type, file));
        data.put("type", type);
        data.put("link", link);
        data.put("showTime", showTime);
        media = data;
        return data.getString("name");
    }
}
