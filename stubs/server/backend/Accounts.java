// Backend stand-in: the accounts and their bearer tokens.
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Users by phone and the tokens issued to them; the endpoints that need a token ask here. */
public class Accounts {

    public static final String EXPIRED = "用户凭证已过期";
    private static final Map<String, JSONObject> USERS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static void register(BackendServer server) {
    }

    /** The user with this phone, made on first use with the fields the app stores at sign-in. */
    public static JSONObject user(String phone) {
        return USERS.computeIfAbsent(phone, p -> {
            JSONObject user = new JSONObject();
            user.put("id", String.valueOf(1000 + USERS.size()));
            user.put("username", p);
            user.put("empName", "用户" + p.substring(Math.max(0, p.length() - 4)));
            user.put("nickname", user.getString("empName"));
            user.put("userType", "employee");
            return user;
        });
    }

    /** Every user, for the address book. */
    public static java.util.Collection<JSONObject> users() {
        return USERS.values();
    }

    /** Issues a new token for the user with this phone. */
    public static String issueToken(String phone) {
        user(phone);
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, phone);
        return token;
    }

    /** The user whose bearer token the request carries, or null after answering 401 with the expiry text. */
    public static JSONObject authorized(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("authorization");
        String phone = header == null ? null : TOKENS.get(header.replaceFirst("^Bearer ", ""));
        if (phone == null) {
            JSONObject reply = new JSONObject();
            reply.put("code", 401);
            reply.put("msg", EXPIRED);
            BackendServer.json(exchange, 401, reply);
            return null;
        }
        return USERS.get(phone);
    }
}
