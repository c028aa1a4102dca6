/*
 * Stand-in for the HTTP SMS gateway that the program talks to (login, balance, sender-number code,
 * sending and the ClientDR queue of receipts and incoming texts). The real gateway can't be had
 * here; this small server keeps one account and answers by path, whatever host a request names,
 * so the program reaches it through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT). It listens on loopback only.
 *
 * Run: java stubs/SmsGateway.java PORT USERNAME PASSWORD CREDIT [LATEST_VERSION]
 * A phone texting the user: GET /phone?from=NUMBER&text=TEXT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SmsGateway {

    private final int port;
    private final String username;
    private final String password;
    private final String latestVersion;
    private double credit;
    private int nextId = 1;
    private String verifiedNumber;
    private final Map<String, String> codesSent = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    private final List<String> queue = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    SmsGateway(int port, String username, String password, double credit, String latestVersion) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.credit = credit;
        this.latestVersion = latestVersion;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: java stubs/SmsGateway.java PORT USERNAME PASSWORD CREDIT [LATEST_VERSION]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        SmsGateway gateway = new SmsGateway(port, args[1], args[2], Double.parseDouble(args[3]),
                args.length > 4 ? args[4] : "1.0");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", gateway::handle);
        server.start();
        System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body;
        boolean login = username.equals(q.get("UN")) && password.equals(q.get("P"));
        if (path.endsWith("/authenticate.cgi")) {
            body = login ? "OK \"" + home("home") + "\" \"" + latestVersion + "\" \"" + home("support") + "\""
                    + newer(latestVersion, q.getOrDefault("V", "0")) : "ERR -10";
        } else if (path.endsWith("/balance.cgi")) {
            body = login ? String.format(Locale.UK, "%,.2f credits", credit) : "ERR -10";
        } else if (path.endsWith("/pin.cgi")) {
            body = pin(login, q);
        } else if (path.endsWith("/HTTPSMS")) {
            body = "";
            status = login ? 200 : 401;
            if (login) {
                body = send(q);
                if (body.startsWith("HTTP ")) {
                    status = Integer.parseInt(body.substring(5));
                    body = "";
                }
            }
        } else if (path.endsWith("/ClientDR")) {
            body = login ? clientDR() : "ERR -10";
        } else if (path.equals("/phone")) {
            String to = verifiedNumber != null ? verifiedNumber : username;
            queue.add("-1:" + q.get("from") + ":" + to + ":0:0:" + now() + "::" + hex(q.getOrDefault("text", "")));
            body = "OK";
        } else if (path.equals("/home") || path.equals("/support")) {
            body = "<html><body>SMS gateway stand-in " + path.substring(1) + " page</body></html>";
        } else {
            status = 404;
            body = "Not found";
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String pin(boolean login, Map<String, String> q) {
        String number = q.getOrDefault("SA", "");
        if (!login) {
            return "ERR -10";
        }
        if (!number.matches("\\d{8,16}")) {
            return "ERR -15";
        }
        if ("CheckSCode".equals(q.get("action"))) {
            String code = q.get("SC");
            if (code == null || !code.equals(codesSent.get(number))) {
                return "ERR -25";
            }
            verified.put(number, code);
            verifiedNumber = number;
            return "OK";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codesSent.put(number, code);
        System.out.println("Code sent to " + number + ": " + code);
        return "OK";
    }

    /** Sends to each destination; an answer "HTTP n" stands for that HTTP error status. */
    private String send(Map<String, String> q) {
        String da = q.get("DA");
        String source = q.get("SA");
        String message = q.get("M");
        if (da == null || da.isEmpty() || source == null || message == null) {
            return "HTTP 400";
        }
        if ("1".equals(q.get("ST")) && (q.get("SC") == null || !q.get("SC").equals(verified.get(source)))) {
            return "HTTP 400";
        }
        int parts = message.length() <= 160 ? 1 : message.length() <= 306 ? 2 : 3;
        String[] destinations = da.split(",");
        int valid = 0;
        for (String destination : destinations) {
            if (destination.matches("\\d{8,16}")) {
                valid++;
            }
        }
        if (credit < valid * parts) {
            return "HTTP 402";
        }
        String reference = q.getOrDefault("UR", "");
        StringBuilder answer = new StringBuilder("OK");
        for (String destination : destinations) {
            if (!destination.matches("\\d{8,16}")) {
                answer.append(" -15");
                continue;
            }
            int id = nextId++;
            credit -= parts;
            if ("1".equals(q.get("DR"))) {
                queue.add(id + ":" + source + ":" + destination + ":1:0:" + now() + ":" + reference + ":");
            }
            answer.append(' ').append(id);
        }
        return answer.append(" UR:").append(reference).toString();
    }

    private String clientDR() {
        if (queue.isEmpty()) {
            return "0#";
        }
        String answer = queue.size() + "#" + String.join("#", queue);
        queue.clear();
        return answer;
    }

    private String home(String page) {
        return "http://localhost:" + port + "/" + page;
    }

    private static boolean newer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static String now() {
        return new SimpleDateFormat("yyMMddHHmmss").format(new Date());
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
