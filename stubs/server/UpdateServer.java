/*
 * Replacement for the app's update server (http://api.lessons.example/ and http://class.example/), which
 * cannot be had here. JDK only; run as `java stubs/server/UpdateServer.java <folder>`; listens on 127.0.0.1:80.
 * - GET of any path answers the file at that path under the folder (repeated slashes count as one), else 404.
 * - POST /api/v1/app/apk/update reads "v" from the posted device info and answers {"apkInfo":<apk/latest.json>}
 *   when the "version" in apk/latest.json is greater, else {}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern DEVICE_VERSION = Pattern.compile("\"v\"\\s*:\\s*\"?(\\d+)");
    private static final Pattern APK_VERSION = Pattern.compile("\"version\"\\s*:\\s*\"?(\\d+)");

    public static void main(String[] args) throws IOException {
        final Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> handle(root, exchange));
        server.start();
        System.out.println("update server on http://127.0.0.1:80/ serving " + root);
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException {
        // The raw target, not getPath(): a target such as //webupgrade/... would parse as a host name.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
        int status = 200;
        byte[] body;
        if (exchange.getRequestMethod().equals("POST") && path.equals("/api/v1/app/apk/update")) {
            body = checkApk(root, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] checkApk(Path root, String deviceInfo) throws IOException {
        Path latest = root.resolve("apk/latest.json");
        Matcher device = DEVICE_VERSION.matcher(deviceInfo);
        String answer = "{}";
        if (Files.isRegularFile(latest) && device.find()) {
            String apkInfo = new String(Files.readAllBytes(latest), StandardCharsets.UTF_8).trim();
            Matcher apk = APK_VERSION.matcher(apkInfo);
            if (apk.find() && Integer.parseInt(apk.group(1)) > Integer.parseInt(device.group(1))) {
                answer = "{\"apkInfo\":" + apkInfo + "}";
            }
        }
        return answer.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
