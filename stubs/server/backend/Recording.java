// Backend stand-in: the cloud-recording service (its address is the manifest's AGORA_RECORD_URL),
// the saved recording ids, the call logs and the dictionary lists.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Recording {

    /** Recordings by sid: their resource id and state ("started", "stopped") and subscribed uid. */
    public static final Map<String, JSONObject> RECORDINGS = new ConcurrentHashMap<>();
    /** The sid saved for each room id. */
    public static final Map<String, String> ROOM_SIDS = new ConcurrentHashMap<>();
    /** The call logs posted, with the path they were posted to under "path". */
    public static final List<JSONObject> LOGS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> RESOURCES = new ConcurrentHashMap<>();
    private static JSONObject dicts;

    static void register(BackendServer server) {
        try {
            dicts = JSON.parseObject(new String(Files.readAllBytes(new File(BackendServer.DATA, "dict.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the dictionary data", e);
        }
        server.route("/agora/v1/apps/", Recording::cloud);
        server.route("/tower/agora/cloudRecording/saveRoomSid", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            String query = exchange.getRequestURI().getQuery();
            String roomId = query.replaceAll(".*roomId=([^&]*).*", "$1");
            ROOM_SIDS.put(roomId, query.replaceAll(".*sid=([^&]*).*", "$1"));
            BackendServer.json(exchange, 200, ok());
        });
        BackendServer.Route saveLog = exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            JSONObject log = JSON.parseObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            log.put("path", exchange.getRequestURI().getPath());
            LOGS.add(log);
            BackendServer.json(exchange, 200, ok());
        };
        server.route("/tower/agoraLog/saveLog", saveLog);
        server.route("/interview/agoraLog/saveLog", saveLog);
        server.route("/sys/dictData/getDictList/", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            String path = exchange.getRequestURI().getPath();
            Object list = dicts.get(path.substring(path.lastIndexOf('/') + 1));
            BackendServer.json(exchange, 200, list == null ? new Object[0] : list);
        });
    }

    /** .../acquire gives a resource id; .../resourceid/<rid>/mode/<m>/start a sid; update and stop act on it. */
    private static void cloud(HttpExchange exchange) throws Exception {
        String auth = exchange.getRequestHeaders().getFirst("authorization");
        // This stub checks only that the header starts with "Basic " and never compares the
        // credentials after it, unlike Agora's cloud recording service, which rejects a request
        // whose customer ID and secret do not match.
        if (auth == null || !auth.startsWith("Basic ")) {
            BackendServer.json(exchange, 401, JSON.parseObject("{\"message\":\"Invalid authentication credentials\"}"));
            return;
        }
        JSONObject body = JSON.parseObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String[] p = exchange.getRequestURI().getPath().split("/");
        String action = p[p.length - 1];
        JSONObject reply = new JSONObject();
        if ("acquire".equals(action)) {
            // This stub reads only cname from the acquire body and ignores uid and clientRequest,
            // which Agora's acquire call requires, and the resource id it stores here never
            // expires.
            String rid = UUID.randomUUID().toString();
            RESOURCES.put(rid, body.getString("cname"));
            reply.put("resourceId", rid);
        } else {
            String rid = p[indexOf(p, "resourceid") + 1];
            if (!RESOURCES.containsKey(rid)) {
                BackendServer.json(exchange, 404, JSON.parseObject("{\"code\":404,\"reason\":\"resource not found\"}"));
                return;
            }
            String sid = "start".equals(action) ? UUID.randomUUID().toString().replace("-", "") : p[indexOf(p, "sid") + 1];
            JSONObject recording = RECORDINGS.computeIfAbsent(sid, s -> new JSONObject());
            recording.put("resourceId", rid);
            recording.put("cname", RESOURCES.get(rid));
            recording.put("state", "stop".equals(action) ? "stopped" : "started");
            if ("update".equals(action)) recording.put("update", body.getJSONObject("clientRequest"));
            reply.put("resourceId", rid);
            reply.put("sid", sid);
        }
        BackendServer.json(exchange, 200, reply);
    }

    private static int indexOf(String[] parts, String name) {
        for (int i = 0; i < parts.length; i++) if (name.equals(parts[i])) return i;
        return -1;
    }

    static JSONObject ok() {
        JSONObject reply = new JSONObject();
        reply.put("code", 0);
        reply.put("message", "success");
        return reply;
    }
}
