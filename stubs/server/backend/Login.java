// Backend stand-in: SMS codes, sign-in with a code, and registration.
package backend;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues one code per phone for sign-in and one for registration (the "SMS" goes to the log),
 * signs in with a login code and registers users with a registration code.
 */
public class Login {

    private static final Map<String, String> LOGIN_CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> REG_CODES = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    static void register(BackendServer server) {
        server.route("/auth/account/getLoginValidCode", ex -> sendCode(ex, LOGIN_CODES));
        server.route("/auth/account/getRegValidCode", ex -> sendCode(ex, REG_CODES));
        server.route("/auth/mobile/token/sms", Login::signIn);
        server.route("/auth/account/saveRegEmpByValidCode", Login::saveReg);
    }

    /** The login code last sent to this phone (what its SMS would show), or null. */
    public static String loginCode(String phone) {
        return LOGIN_CODES.get(phone);
    }

    /** The registration code last sent to this phone, or null. */
    public static String regCode(String phone) {
        return REG_CODES.get(phone);
    }

    private static void sendCode(HttpExchange ex, Map<String, String> codes) throws Exception {
        Map<String, String> form = form(new String(BackendServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String phone = form.get("mobile");
        if (phone == null || !phone.matches("\\d{11}")) {
            reply(ex, 200, 1, "手机号格式不正确");
            return;
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(phone, code);
        BackendServer.log("SMS to " + phone + ": 验证码 " + code);
        reply(ex, 200, 0, "验证码已发送");
    }

    /** ?mobile=SMS@phone&code=…: the user's token and fields, or 400 with the reason. */
    private static void signIn(HttpExchange ex) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String phone = String.valueOf(query.get("mobile")).replaceFirst("^SMS@", "");
        if (query.get("code") == null || !query.get("code").equals(LOGIN_CODES.get(phone))) {
            reply(ex, 400, 1, "验证码错误或已过期");
            return;
        }
        LOGIN_CODES.remove(phone);
        JSONObject user = (JSONObject) Accounts.user(phone).clone();
        user.put("access_token", Accounts.issueToken(phone));
        BackendServer.json(ex, 200, user);
    }

    private static void saveReg(HttpExchange ex) throws Exception {
        Map<String, String> form = form(new String(BackendServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String phone = form.get("loginCode");
        if (form.get("regValidCode") == null || !form.get("regValidCode").equals(REG_CODES.get(phone))) {
            reply(ex, 400, 1, "验证码错误或已过期");
            return;
        }
        REG_CODES.remove(phone);
        JSONObject user = Accounts.user(phone);
        user.put("empName", form.get("userName"));
        user.put("nickname", form.get("userName"));
        user.put("email", form.get("mail"));
        BackendServer.log("registered " + phone + " " + form.get("userName"));
        reply(ex, 200, 0, "注册成功");
    }

    private static void reply(HttpExchange ex, int status, int code, String message) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put(status == 200 ? "message" : "msg", message);
        BackendServer.json(ex, status, reply);
    }

    /** Decodes a url-encoded form or query string. */
    static Map<String, String> form(String text) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
