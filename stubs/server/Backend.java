/*
 * Stand-in for the app's backend server, which can't be had here: a small working replacement on
 * the JDK's HTTP server, with its users in memory (seeded from users.txt beside it), sessions
 * named by a JSESSIONID cookie, and verification codes printed on the console instead of sent by
 * SMS. Start from the project's folder: java stubs/server/Backend.java [port] [users file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class Backend {
    // Settings: what refreshApi.json and switchSet.json answer.
    static final String APP = "1.3.0";
    static final long SWITCH_TIME_INTERVAL = 600; // seconds
    static final String SWITCH_VOICE_CODE = "true|4006000000";

    static final Map<String, String[]> users = new ConcurrentHashMap<>(); // account -> {uid, password hash}
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> account
    /** The last code made for "phone|type". */
    public static final Map<String, String> verCodes = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextUid = 1000;
    static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : "stubs/server/users.txt");
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start(int port, String usersFile) throws IOException {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(Path.of(usersFile))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !f[0].startsWith("#")) {
                users.put(f[0], new String[]{String.valueOf(nextUid++), f[1]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend listening on http://localhost:" + port + "/");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), form);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            String token = cookie(ex);
            String account = token == null ? null : sessions.get(token);
            if (path.startsWith("rent/driver/")) {
                send(ex, "text/html", "<html><body><h1>/" + path + "</h1><p>"
                        + (account == null ? "未登录" : account) + "</p></body></html>");
            } else {
                send(ex, "application/json", api(ex, path, form, token, account));
            }
        } finally {
            ex.close();
        }
    }

    static synchronized String api(HttpExchange ex, String path, Map<String, String> form, String token, String account) {
        String acc = form.get("account");
        String[] user = acc == null ? null : users.get(acc);
        switch (path) {
            case "user/kbUser/userLogin.json":
                if (user == null || !user[1].equals(form.get("password"))) {
                    return answer("1", "账号或密码错误", null);
                }
                return signIn(ex, acc, UUID.randomUUID().toString().replace("-", ""));
            case "user/kbUser/autoLogin.json":
                String live = form.get("token") == null ? null : sessions.get(form.get("token"));
                if (live == null || !users.get(live)[0].equals(form.get("uid"))) {
                    return answer("304", "登录已过期", null);
                }
                return signIn(ex, live, form.get("token"));
            case "user/kbUser/logout.json":
                if (account == null) {
                    return answer("108", "请先登录", null);
                }
                sessions.remove(token);
                return answer("0", "已退出", null);
            case "user/kbUser/getVerCode.json":
                String code = String.format("%06d", random.nextInt(1000000));
                verCodes.put(form.get("phone") + "|" + form.get("type"), code);
                System.out.println("SMS to " + form.get("phone") + ": 验证码 " + code);
                return answer("0", "验证码已发送", null);
            case "user/kbUser/register.json":
            case "user/kbUser/resetPwd.json":
                boolean register = path.endsWith("register.json");
                String key = acc + "|" + (register ? 0 : 1);
                if (acc == null || !verCodes.containsKey(key) || !verCodes.get(key).equals(form.get("verCode"))) {
                    return answer("2", "验证码错误", null);
                }
                if (register == (user != null)) {
                    return answer("3", register ? "该账号已注册" : "该账号不存在", null);
                }
                verCodes.remove(key);
                String uid = register ? String.valueOf(nextUid++) : user[0];
                users.put(acc, new String[]{uid, form.get("password")});
                return answer("0", register ? "注册成功" : "密码已重置", null);
            case "user/baseData/refreshApi.json":
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("app", APP);
                data.put("serverTime", System.currentTimeMillis());
                data.put("switchTimeInterval", SWITCH_TIME_INTERVAL);
                return answer("0", "", data);
            case "user/baseData/switchSet.json":
                return answer("0", "", Map.of("switch_voice_code", SWITCH_VOICE_CODE));
            default:
                return answer("404", "没有这个接口: " + path, null);
        }
    }

    static String signIn(HttpExchange ex, String account, String token) {
        sessions.put(token, account);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("uid", users.get(account)[0]);
        data.put("token", token);
        data.put("account", account);
        return answer("0", "", data);
    }

    static String answer(String code, String msg, Map<String, Object> data) {
        StringBuilder sb = new StringBuilder("{\"code\":" + quote(code) + ",\"msg\":" + quote(msg) + ",\"data\":");
        if (data == null) {
            return sb.append("null}").toString();
        }
        String sep = "{";
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            sb.append(sep).append(quote(e.getKey())).append(':').append(v instanceof String ? quote((String) v) : v);
            sep = ",";
        }
        return sb.append("}}").toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void parseForm(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith("JSESSIONID=")) {
                    return c.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
