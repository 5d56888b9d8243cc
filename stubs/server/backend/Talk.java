// Backend stand-in: meetings (talk records) with their members and pre-meeting files, the room
// chat, and the address-book search that finds users to invite.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Talk {

    /** Talk records by id: presenterList, participantList, dealerList (members) and files. */
    public static final Map<String, JSONObject> RECORDS = new ConcurrentHashMap<>();
    /** Room messages saved, by "recordId/roomId", in the order they arrived. */
    public static final Map<String, List<JSONObject>> MESSAGES = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
        server.route("/talk/talkRoom/getAllMember", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            JSONObject record = RECORDS.get(query(exchange).getOrDefault("recordId", ""));
            if (record == null) {
                BackendServer.json(exchange, 200, error("会议不存在"));
                return;
            }
            JSONObject data = new JSONObject();
            for (String list : new String[]{"presenterList", "participantList", "dealerList"}) {
                data.put(list, record.getJSONArray(list));
            }
            BackendServer.json(exchange, 200, reply(data));
        });
        server.route("/talk/talkRoom/addMember", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            JSONObject body = body(exchange);
            JSONObject record = RECORDS.get(String.valueOf(body.getString("recordId")));
            if (record == null) {
                BackendServer.json(exchange, 200, error("会议不存在"));
                return;
            }
            for (Object code : body.getJSONArray("addUserCode")) {
                JSONObject user = Accounts.users().stream().filter(u -> code.equals(u.getString("username"))).findFirst().orElse(null);
                if (user == null) {
                    BackendServer.json(exchange, 200, error("用户不存在：" + code));
                    return;
                }
                record.getJSONArray("participantList").add(member(user, record.getString("talkRoomId")));
            }
            BackendServer.json(exchange, 200, reply(null));
        });
        server.route("/sync/addressBook/search/user-single", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            Map<String, String> q = query(exchange);
            String keyword = q.getOrDefault("keyword", "");
            List<String> roles = Arrays.asList(q.getOrDefault("roleCode", "user").split(","));
            JSONArray found = new JSONArray();
            for (JSONObject user : Accounts.users()) {
                JSONObject m = member(user, null);
                if (found.size() < Integer.parseInt(q.getOrDefault("limit", "30")) && roles.contains(m.getString("roleCodes"))
                        && (user.getString("empName").contains(keyword) || user.getString("username").contains(keyword))) {
                    found.add(m);
                }
            }
            BackendServer.json(exchange, 200, reply(found));
        });
        server.route("/talk/talkRoomMsg/saveRoomMessage", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            JSONObject body = body(exchange);
            JSONObject saved = new JSONObject();
            saved.put("message", body.getString("message"));
            MESSAGES.computeIfAbsent(body.getString("talkRecordId") + "/" + body.getString("talkRoomId"),
                    k -> new CopyOnWriteArrayList<>()).add(saved);
            BackendServer.json(exchange, 200, reply(null));
        });
        server.route("/talk/talkRoomMsg/getRoomMessage", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            Map<String, String> q = query(exchange);
            Object list = MESSAGES.get(q.get("recordId") + "/" + q.get("roomId"));
            BackendServer.json(exchange, 200, reply(list == null ? new JSONArray() : list));
        });
        server.route("/talk/talkRecord/getTalkRecordPreFiles", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            JSONObject record = RECORDS.get(query(exchange).getOrDefault("recordId", ""));
            BackendServer.json(exchange, 200, record == null ? error("会议不存在") : reply(record.getJSONArray("files")));
        });
    }

    /** Records a meeting in room roomId: the user with phone presenter presents, the others take part. */
    public static JSONObject create(String recordId, String roomId, String presenter, String... participants) {
        JSONObject record = new JSONObject();
        record.put("talkRoomId", roomId);
        record.put("presenterList", new JSONArray());
        record.put("participantList", new JSONArray());
        record.put("dealerList", new JSONArray());
        record.put("files", new JSONArray());
        record.getJSONArray("presenterList").add(member(Accounts.user(presenter), roomId));
        for (String phone : participants) {
            record.getJSONArray("participantList").add(member(Accounts.user(phone), roomId));
        }
        RECORDS.put(recordId, record);
        return record;
    }

    /** Attaches a file the organiser uploaded before the meeting to the record. */
    public static void addFile(String recordId, String name, byte[] bytes) throws Exception {
        JSONObject file = new JSONObject();
        file.put("fileName", name);
        file.put("fileUrl", FileStore.put(UUID.randomUUID().toString().replace("-", ""), name, bytes));
        RECORDS.get(recordId).getJSONArray("files").add(file);
    }

    private static JSONObject member(JSONObject user, String roomId) {
        JSONObject m = new JSONObject();
        m.put("memberId", user.getString("id"));
        m.put("userCode", user.getString("username"));
        m.put("empName", user.getString("empName"));
        m.put("avatar", user.getString("avatar"));
        m.put("email", user.getString("email"));
        m.put("roleCodes", "dealer".equals(user.getString("userType")) ? "dealer" : "user");
        m.put("talkRoomId", roomId);
        return m;
    }

    private static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return JSON.parseObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static JSONObject reply(Object data) {
        JSONObject reply = Recording.ok();
        reply.put("data", data);
        return reply;
    }

    private static JSONObject error(String message) {
        JSONObject reply = new JSONObject();
        reply.put("code", 1);
        reply.put("message", message);
        return reply;
    }
}
