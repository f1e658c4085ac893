/*
 * Serves the app's API calls and bucket traffic from in-memory static state that tests read and
 * switch between calls.
 */
package com.aldatro.bus.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Stand-in for the app's API server and the video bucket, on this machine. The app reaches it as
 * its http proxy (http.proxyHost/http.proxyPort), so it tells the two apart by the Host header:
 * a host under aliyuncs.com is the bucket, any other the API, which dispatches on the "api" param.
 */
public class StubServer implements HttpHandler {
    /** Stored files and objects, by host and path. */
    public static final Map<String, byte[]> FILES = Collections.synchronizedMap(new HashMap<String, byte[]>());
    /** The trends ids reported by trends.upload_report. */
    public static final List<String> REPORTS = Collections.synchronizedList(new ArrayList<String>());
    /** APIs that answer 503, and "bucket" that refuses PUTs, until taken out again: a test's own fault switch. */
    public static final Set<String> DOWN = Collections.synchronizedSet(new HashSet<String>());
    /** APIs that answer code "500" in a 200 reply, until taken out again: a test's own fault switch. */
    public static final Set<String> REFUSED = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> TOKENS = Collections.synchronizedSet(new HashSet<String>());
    private static HttpServer server;

    /**
     * Starts the server on 127.0.0.1:port, once; a port that is taken already is left to its server.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", new StubServer());
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String key = host + exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] file = FILES.get(key);
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, null);
        } else if (host.endsWith(".aliyuncs.com")) {
            put(exchange, key, body);
        } else {
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parse(exchange.getRequestHeaders().getFirst("Content-Type"), body, params, files);
            String api = params.get("api");
            if (DOWN.contains(api)) {
                send(exchange, 503, new byte[0], null);
            } else {
                send(exchange, 200, api(host, api, params, files).getBytes(StandardCharsets.UTF_8), "application/json");
            }
        }
    }

    private static String api(String host, String api, Map<String, String> params, Map<String, byte[]> files) {
        if (REFUSED.contains(api)) {
            return "{\"code\":\"500\",\"msg\":\"refused: " + api + "\"}";
        } else if ("user.upload_avatar".equals(api) && files.containsKey("file") && files.get("file").length > 0) {
            String path = "/avatar/" + UUID.randomUUID() + ".jpg";
            FILES.put(host + path, files.get("file"));
            return "{\"code\":\"200\",\"msg\":\"ok\",\"data\":{\"avatar\":\"http://" + host + path + "\"}}";
        } else if ("attachment.oss_auth".equals(api)) {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "{\"code\":\"200\",\"data\":{\"accessKeyId\":\"STS." + UUID.randomUUID()
                    + "\",\"accessKeySecret\":\"" + UUID.randomUUID() + "\",\"securityToken\":\"" + token
                    + "\",\"expiration\":\"" + format.format(new Date(System.currentTimeMillis() + 3600 * 1000)) + "\"}}";
        } else if ("trends.upload_report".equals(api) && params.containsKey("params[trends_id]")) {
            REPORTS.add(params.get("params[trends_id]"));
            return "{\"code\":\"200\",\"msg\":\"ok\"}";
        }
        return "{\"code\":\"400\",\"msg\":\"bad request: " + api + "\"}";
    }

    private static void put(HttpExchange exchange, String key, byte[] body) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        // Real OSS also verifies the request signature in the Authorization header against the
        // access key secret. This stub checks only that x-oss-security-token is one it issued, and
        // it answers every non-GET method other than PUT, such as the POST of a multipart upload,
        // with this 403.
        if (!"PUT".equals(exchange.getRequestMethod()) || token == null || !TOKENS.contains(token) || DOWN.contains("bucket")) {
            String requestId = UUID.randomUUID().toString();
            exchange.getResponseHeaders().set("x-oss-request-id", requestId);
            send(exchange, 403, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>AccessDenied</Code>"
                    + "<Message>The security token you provided is invalid.</Message><RequestId>" + requestId
                    + "</RequestId><HostId>" + exchange.getRequestHeaders().getFirst("Host")
                    + "</HostId></Error>").getBytes(StandardCharsets.UTF_8), "application/xml");
            return;
        }
        FILES.put(key, body);
        StringBuilder etag = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
                etag.append(String.format("%02X", b));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        send(exchange, 200, new byte[0], null);
    }

    /**
     * Reads url-encoded or multipart/form-data params; multipart file parts go to files by name.
     */
    private static void parse(String type, byte[] body, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(name, value);
                } else {
                    params.put(name, new String(value, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
