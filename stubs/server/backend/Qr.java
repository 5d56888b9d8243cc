// Backend stand-in: the QR code lookup.
package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getQRSSOUrl?url=<scanned text>: the page a known code leads to (and whether it opens in the app),
 * code 1 for any other text.
 */
public class Qr {

    private static final Map<String, JSONObject> CODES = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
        server.route("/tower/qrcodeapp/getQRSSOUrl", ex -> {
            if (Accounts.authorized(ex) == null) {
                return;
            }
            JSONObject data = CODES.get(String.valueOf(Login.form(ex.getRequestURI().getRawQuery()).get("url")));
            JSONObject reply = new JSONObject();
            reply.put("code", data == null ? 1 : 0);
            reply.put(data == null ? "message" : "data", data == null ? "未知的二维码" : data);
            BackendServer.json(ex, 200, reply);
        });
    }

    /** Makes a scanned text lead to url with the given browserOpen flag. */
    public static void add(String text, String url, boolean browserOpen) {
        JSONObject data = new JSONObject();
        data.put("url", url);
        data.put("browserOpen", browserOpen);
        CODES.put(text, data);
    }
}
