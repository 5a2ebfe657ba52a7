// Stand-in for the app's web servers (calendar downloads and the theme web service), JDK only.
// The app reaches it through the JVM's http.proxyHost/http.proxyPort. Run alone from the project root:
//   java stubs/server/stubserver/AppServer.java PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves calendar and theme requests on the loopback address. The calendar list and each calendar
 * are built from the JSON files of one folder. Each is sent as a one-entry zip whose text is
 * AES/CBC ciphertext and its random IV, both Base64, joined by a colon. Theme POSTs are kept in
 * memory under numbers from 4242 upward and are read back under /dl/cal/themes/. Any exception in
 * handle becomes a 500 carrying its text.
 */
public class AppServer {
    /** The key that AesCrypto holds; CalendarDownloadTask decrypts every download with it. */
    static final String KEY = "KEY_PLACEHOLDER_";
    static final Pattern CAL = Pattern.compile("\"cal\"\\s*:\\s*(\\{[^}]*\\})");

    final Path calendars;
    final Map<String, String> themes = new ConcurrentHashMap<>();
    final AtomicInteger lastTheme = new AtomicInteger(4241);
    HttpServer server;

    public AppServer(Path calendars) {
        this.calendars = calendars;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            if (path.equals("/dl/cal/calendar_list.zip")) {
                send(exchange, 200, zip(encrypt(calendarList())));
            } else if (path.startsWith("/dl/cal/cal/") && path.endsWith(".zip")) {
                Path file = calendars.resolve(path.substring(12, path.length() - 4) + ".json");
                // A nested name such as /dl/cal/cal/a/b.zip resolves outside the folder itself and
                // gets 404.
                if (!file.getParent().equals(calendars) || !Files.exists(file)) {
                    send(exchange, 404, new byte[0]);
                } else {
                    send(exchange, 200, zip(encrypt(Files.readString(file))));
                }
            } else if (path.startsWith("/dl/cal/themes/")) {
                String theme = themes.get(path.substring(15));
                send(exchange, theme == null ? 404 : 200, theme == null ? new byte[0] : theme.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                if ("cal_export_theme".equals(form.get("action")) && form.get("data") != null) {
                    String num = String.valueOf(lastTheme.incrementAndGet());
                    themes.put(num, form.get("data"));
                    send(exchange, 200, ("{\"num\":\"" + num + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 400, new byte[0]);
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The list is made of the "cal" object of every calendar file. */
    String calendarList() throws IOException {
        List<String> items = new ArrayList<>();
        try (Stream<Path> files = Files.list(calendars)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                Matcher m = CAL.matcher(Files.readString(file));
                if (file.toString().endsWith(".json") && m.find()) {
                    items.add(m.group(1));
                }
            }
        }
        return "{\"list\":[" + String.join(",", items) + "]}";
    }

    static String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        Base64.Encoder b64 = Base64.getEncoder();
        return b64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))) + ":" + b64.encodeToString(iv);
    }

    static byte[] zip(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("data.txt"));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new AppServer(Paths.get("stubs/server/calendars")).start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on 127.0.0.1:" + port);
    }
}
