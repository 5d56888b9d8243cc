// Backend stand-in: the app-upgrade service.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;

/**
 * The app-upgrade service: data/upgrade.json names the newest version, its notes and its APK
 * (a file in data/), which is served through FileStore.
 */
public class Upgrade {

    private static JSONObject latest;
    private static String apkUrl;

    static void register(BackendServer server) {
        try {
            latest = JSON.parseObject(new String(Files.readAllBytes(new File(BackendServer.DATA, "upgrade.json").toPath()), "UTF-8"));
            String apk = latest.getString("apk");
            apkUrl = FileStore.put("apk", apk, Files.readAllBytes(new File(BackendServer.DATA, apk).toPath()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the upgrade data", e);
        }
        server.route("/service/appVersion/getAppUpgradeInfo/", Upgrade::info);
    }

    /** Offers this version as the newest (a test's way to publish a release). */
    public static void setVersion(String version) {
        latest.put("version", version);
    }

    /** .../getAppUpgradeInfo/<deviceId>/2/<version>: the newest version when it is newer, else code 1. */
    private static void info(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String version = path.substring(path.lastIndexOf('/') + 1);
        JSONObject reply = new JSONObject();
        if (compare(version, latest.getString("version")) >= 0) {
            reply.put("code", 1);
            reply.put("message", "当前已是最新版本");
        } else {
            JSONObject data = new JSONObject();
            data.put("version", latest.getString("version"));
            data.put("forceUpdate", latest.getString("forceUpdate"));
            data.put("newChanges", latest.getString("newChanges"));
            data.put("downloadURL", BackendServer.baseUrl(exchange) + "/dms" + apkUrl);
            reply.put("code", 0);
            reply.put("data", data);
        }
        BackendServer.json(exchange, 200, reply);
    }

    /** Compares dotted version numbers part by part. */
    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
