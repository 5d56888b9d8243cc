// Backend stand-in: what the home page host asks for at start-up (user info, device, bless bubbles).
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * The user's record by id, the devices users sign in on (by device code) and the bless bubbles
 * the home page floats, each with an icon this server draws and serves through FileStore.
 */
public class Home {

    public static final Map<String, JSONObject> DEVICES = new ConcurrentHashMap<>();
    public static final JSONArray BLESS = new JSONArray();

    static void register(BackendServer server) {
        try {
            for (int i = 1; i <= 2; i++) {
                BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(i == 1 ? Color.RED : Color.ORANGE);
                g.fillRect(0, 0, 8, 8);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                JSONObject bless = new JSONObject();
                bless.put("id", "bless" + i);
                bless.put("icon", FileStore.put("bless" + i, "bless" + i + ".png", png.toByteArray()));
                bless.put("url", "/bbraun-tower-h5/bless?id=" + i);
                bless.put("updateDate", "2024-01-0" + i);
                bless.put("type", String.valueOf(i));
                BLESS.add(bless);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot draw the bless icons", e);
        }
        server.route("/sys/empUser/", Home::userInfo);
        server.route("/sys/userDevice/updatePushCode", Home::updateDevice);
        server.route("/tower/annual-bless/getBlessFloat", Home::bless);
    }

    /** /sys/empUser/<id>: the signed-in user's record, refName being the employee name. */
    private static void userInfo(HttpExchange exchange) throws Exception {
        JSONObject user = Accounts.authorized(exchange);
        if (user == null) {
            return;
        }
        String id = exchange.getRequestURI().getPath().substring("/sys/empUser/".length());
        if (!id.equals(user.getString("id"))) {
            BackendServer.json(exchange, 404, JSONObject.parseObject("{\"code\":1,\"msg\":\"用户不存在\"}"));
            return;
        }
        JSONObject reply = (JSONObject) user.clone();
        reply.put("refName", user.getString("empName"));
        BackendServer.json(exchange, 200, reply);
    }

    /** Records the posted device under its device code. */
    private static void updateDevice(HttpExchange exchange) throws Exception {
        if (Accounts.authorized(exchange) == null) {
            return;
        }
        JSONObject device = JSONObject.parseObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        DEVICES.put(device.getString("deviceCode"), device);
        BackendServer.log("device " + device);
        BackendServer.json(exchange, 200, JSONObject.parseObject("{\"code\":0,\"result\":true}"));
    }

    /** The bubbles, their page addresses made absolute on this server. */
    private static void bless(HttpExchange exchange) throws Exception {
        if (Accounts.authorized(exchange) == null) {
            return;
        }
        JSONArray data = new JSONArray();
        for (Object o : BLESS) {
            JSONObject bless = (JSONObject) ((JSONObject) o).clone();
            bless.put("url", BackendServer.baseUrl(exchange) + bless.getString("url"));
            data.add(bless);
        }
        JSONObject reply = new JSONObject();
        reply.put("result", true);
        reply.put("data", data);
        BackendServer.json(exchange, 200, reply);
    }
}
