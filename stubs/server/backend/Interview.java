// Backend stand-in: the interview records of the call screen (times, questions, scores), from the
// data file questions.json.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Interview {

    /** State by interview record id: "begin"/"end" (ms) and "current" (index of the question asked). */
    public static final Map<String, JSONObject> STATE = new ConcurrentHashMap<>();
    /** The scores posted, as the app sent them. */
    public static final List<JSONObject> SCORES = new CopyOnWriteArrayList<>();
    private static JSONObject records;
    private static JSONArray questions;

    static void register(BackendServer server) {
        try {
            JSONObject data = JSON.parseObject(new String(Files.readAllBytes(new File(BackendServer.DATA, "questions.json").toPath()), StandardCharsets.UTF_8));
            records = data.getJSONObject("records");
            questions = data.getJSONArray("questions");
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the interview data", e);
        }
        server.route("/tower/interviewRecord/startInterview", exchange -> {
            JSONObject state = state(exchange, query(exchange));
            if (state == null) return;
            JSONObject record = records.getJSONObject(query(exchange));
            int interval = record.getIntValue("interval");
            JSONObject data = new JSONObject();
            data.put("start", state.containsKey("begin"));
            data.put("interval", state.containsKey("begin") ? Math.max(0, interval - (int) ((System.currentTimeMillis() - state.getLongValue("begin")) / 1000)) : interval);
            data.put("skipPoint", record.getIntValue("skipPoint"));
            BackendServer.json(exchange, 200, ok(data));
        });
        server.route("/tower/question/queryAgoraFQuestion", exchange -> {
            JSONObject state = state(exchange, query(exchange));
            if (state == null) return;
            BackendServer.json(exchange, 200, ok(question(state.getIntValue("current"))));
        });
        server.route("/tower/interviewRecord/beginQuestion", exchange -> {
            JSONObject state = state(exchange, query(exchange));
            if (state == null) return;
            state.putIfAbsent("begin", System.currentTimeMillis());
            BackendServer.json(exchange, 200, ok(null));
        });
        server.route("/tower/interviewRecord/endInterview", exchange -> {
            JSONObject state = state(exchange, query(exchange));
            if (state == null) return;
            state.put("end", System.currentTimeMillis());
            BackendServer.json(exchange, 200, ok(null));
        });
        // Saves the score of a question and answers the one after it (none after the last).
        server.route("/tower/question/saveInterviewQuestionInfo", exchange -> {
            JSONObject score = JSON.parseObject(new String(BackendServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject state = state(exchange, score.getString("interviewRecordId"));
            if (state == null) return;
            SCORES.add(score);
            int next = score.getIntValue("sort") + 1;
            if (score.getIntValue("role") == 1 && next < questions.size()) {
                state.put("current", next);
            }
            BackendServer.json(exchange, 200, ok(next < questions.size() ? question(next) : null));
        });
        server.route("/tower/interviewRecord/alertRecordInfo", exchange -> {
            JSONObject state = state(exchange, query(exchange));
            if (state == null) return;
            JSONObject record = records.getJSONObject(query(exchange));
            String notice = record.getString("notice");
            BackendServer.json(exchange, 200, ok(notice.isEmpty() || state.containsKey("end") ? null
                    : String.format(notice, questions.size(), record.getIntValue("interval") / 60)));
        });
    }

    private static String query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        return query == null ? "" : query.replaceAll(".*interviewRecordId=([^&]*).*", "$1");
    }

    /** The record's state, or null after answering 401 (no token) or code 1 (no such record). */
    private static JSONObject state(HttpExchange exchange, String recordId) throws Exception {
        if (Accounts.authorized(exchange) == null) return null;
        if (recordId == null || !records.containsKey(recordId)) {
            JSONObject reply = new JSONObject();
            reply.put("code", 1);
            reply.put("msg", "面试记录不存在");
            BackendServer.json(exchange, 200, reply);
            return null;
        }
        return STATE.computeIfAbsent(recordId, id -> new JSONObject());
    }

    /** Question number index with its sort and whether it is the last (flag). */
    private static JSONObject question(int index) {
        JSONObject question = (JSONObject) questions.getJSONObject(index).clone();
        question.put("sort", index);
        question.put("flag", index == questions.size() - 1);
        return question;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = Recording.ok();
        reply.put("data", data);
        return reply;
    }
}
