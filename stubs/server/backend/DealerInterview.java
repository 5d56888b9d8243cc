// Backend stand-in: the dealer interview's times (startInterview), its start (beginQuestion) and
// its end (endInterview), kept per interview record.
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DealerInterview {

    /** Length of a dealer interview and the point before its end to move on, in seconds. */
    static final int INTERVAL = 1800;
    static final int SKIP_POINT = 300;
    /** When each interview record began and ended (ms). */
    public static final Map<String, Long> BEGUN = new ConcurrentHashMap<>();
    public static final Map<String, Long> ENDED = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
        server.route("/interview/interview-dealer/beginQuestion", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            BEGUN.putIfAbsent(recordId(exchange), System.currentTimeMillis());
            BackendServer.json(exchange, 200, Recording.ok());
        });
        server.route("/interview/interview-dealer/startInterview", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            Long begun = BEGUN.get(recordId(exchange));
            JSONObject data = new JSONObject();
            data.put("interval", begun == null ? INTERVAL : Math.max(0, INTERVAL - (int) ((System.currentTimeMillis() - begun) / 1000)));
            data.put("skipPoint", SKIP_POINT);
            data.put("start", begun != null);
            JSONObject reply = Recording.ok();
            reply.put("data", data);
            BackendServer.json(exchange, 200, reply);
        });
        server.route("/interview/interview-dealer/endInterview", exchange -> {
            if (Accounts.authorized(exchange) == null) return;
            ENDED.put(recordId(exchange), System.currentTimeMillis());
            BackendServer.json(exchange, 200, Recording.ok());
        });
    }

    private static String recordId(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query == null ? "" : query.replaceAll(".*interviewRecordId=([^&]*).*", "$1");
    }
}
