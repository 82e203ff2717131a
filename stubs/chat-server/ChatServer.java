/*
 * Stand-in (see README): the chat REST server behind networking/ChatApi.kt is not available;
 * this is a small replacement on the JDK's HTTP server.
 *
 *   java ChatServer.java <port> <apiKey> <secret>
 *
 * Listens on 127.0.0.1:<port>. Every request must carry the header "apiKey: <apiKey>" (else 401).
 *   POST .../chat/user/create  {"userAlias": "a"}  creates the user, answers {"userAlias": "a"}
 *   GET  .../chat/auth/{alias}                     answers {"chat_auth": {"token": "..."}}, 404 for an unknown alias
 * A token is base64url(alias) + "." + hex(HMAC-SHA256(secret, alias)): the chat service stand-in
 * (stubs/src/com/twilio/chat) accepts it when it is given the same secret.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChatServer {
    private static final Pattern CREATE = Pattern.compile(".*/chat/user/create/?");
    private static final Pattern AUTH = Pattern.compile(".*/chat/auth/([^/]+)/?");
    private static final Pattern USER_ALIAS = Pattern.compile("\"userAlias\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final String apiKey;
    private final String secret;
    private final Set<String> users = ConcurrentHashMap.newKeySet();

    ChatServer(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java ChatServer.java <port> <apiKey> <secret>");
            System.exit(2);
        }
        ChatServer chatServer = new ChatServer(args[1], args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                chatServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("chat server listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
            answer(exchange, 401, "{\"error\":\"invalid apiKey\"}");
            return;
        }
        Matcher auth = AUTH.matcher(path);
        if (method.equals("POST") && CREATE.matcher(path).matches()) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher alias = USER_ALIAS.matcher(body);
            if (!alias.find() || alias.group(1).isEmpty()) {
                answer(exchange, 400, "{\"error\":\"userAlias missing\"}");
                return;
            }
            users.add(unescape(alias.group(1)));
            answer(exchange, 200, "{\"userAlias\":\"" + alias.group(1) + "\"}");
        } else if (method.equals("GET") && auth.matches()) {
            String alias = URLDecoder.decode(auth.group(1), StandardCharsets.UTF_8);
            if (!users.contains(alias)) {
                answer(exchange, 404, "{\"error\":\"unknown user\"}");
                return;
            }
            answer(exchange, 200, "{\"chat_auth\":{\"token\":\"" + token(alias) + "\"}}");
        } else {
            answer(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    String token(String alias) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(alias.getBytes(StandardCharsets.UTF_8))) signature.append(String.format("%02x", b));
            return Base64.getUrlEncoder().encodeToString(alias.getBytes(StandardCharsets.UTF_8)) + "." + signature;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String unescape(String json) {
        return json.replaceAll("\\\\(.)", "$1");
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
