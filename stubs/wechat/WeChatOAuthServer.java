/*
 * Serves plain HTTP on a port the system picks (port 0), keeping all codes and tokens in memory
 * for the server's lifetime.
 */
package wechat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for WeChat's OAuth web API (a sign-in service, not rebuilt): a small HTTP server on
 * 127.0.0.1 with the two calls the app makes, for one WeChat user. It answers WeChat's JSON shapes,
 * and an error for a code or token it did not issue. The latest server started is the one the
 * WeChat app stand-in (WXAPIFactory) asks for codes.
 */
public class WeChatOAuthServer {
    private static WeChatOAuthServer current;

    private final HttpServer server;
    private final String openId = UUID.randomUUID().toString().replace("-", "");
    private final String unionId = UUID.randomUUID().toString().replace("-", "");
    private final String nickname;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    public static WeChatOAuthServer current() {
        return current;
    }

    public WeChatOAuthServer(String nickname) throws IOException {
        this.nickname = nickname;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/oauth2/access_token", this::accessToken);
        server.createContext("/sns/userinfo", this::userInfo);
        server.start();
        current = this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String openId() {
        return openId;
    }

    public String unionId() {
        return unionId;
    }

    /** A fresh authorization code, as WeChat gives the app when the user agrees. */
    public synchronized String issueCode(String appId) {
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, appId);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        // Removing the code makes it single-use, as with WeChat, but codes never expire here. The
        // secret and grant_type parameters that WeChat requires are not read.
        String appId = codes.remove(String.valueOf(query.get("code")));
        try {
            if (appId == null || !appId.equals(query.get("appid"))) {
                reply(exchange, new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            // expires_in reports 7200 seconds, but the token stays valid for as long as this
            // server runs.
            tokens.put(token, openId);
            reply(exchange, new JSONObject().put("access_token", token).put("expires_in", 7200)
                    .put("refresh_token", UUID.randomUUID().toString()).put("openid", openId)
                    .put("scope", "snsapi_userinfo").put("unionid", unionId));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void userInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        try {
            // Only access_token and openid are checked. Other parameters, such as lang, are
            // ignored.
            if (!openId.equals(tokens.get(String.valueOf(query.get("access_token")))) || !openId.equals(query.get("openid"))) {
                reply(exchange, new JSONObject().put("errcode", 40014).put("errmsg", "invalid access_token"));
                return;
            }
            reply(exchange, new JSONObject().put("openid", openId).put("nickname", nickname).put("sex", 1)
                    .put("province", "").put("city", "").put("country", "CN").put("headimgurl", "")
                    .put("privilege", new JSONArray()).put("unionid", unionId));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0)
                query.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
        }
        return query;
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
