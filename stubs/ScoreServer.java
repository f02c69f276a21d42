/*
 * Stand-in for the game's score server (msg01.asp: send a score, msg02.asp: the ranking) and
 * registration server (msg_rg.asp), which can't be had. It serves them on this machine; the
 * MIDlet reaches it through the JVM settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT,
 * so the URLs in its code stay as written. The registration server is a licence server: this
 * stand-in always refuses the CD key. Scores are kept in memory while it runs.
 *
 * Start: java stubs/ScoreServer.java [port]   (default 8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

public class ScoreServer {

    private static final class Score {
        final String name;
        final long points;

        Score(String name, long points) {
            this.name = name;
            this.points = points;
        }
    }

    /** Best first; a new score goes after those with as many points. */
    private final List<Score> scores = new ArrayList<>();

    public static HttpServer start(int port) throws IOException {
        ScoreServer standIn = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("score and registration stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        String body;
        if (path.endsWith("/msg01.asp")) {
            body = sendScore(params, query);
        } else if (path.endsWith("/msg02.asp")) {
            body = ranking();
        } else if (path.endsWith("/msg_rg.asp")) {
            body = "1"; // a licence server: every CD key is wrong
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** "1|" + five-digit position among the scores held + a 16-character receipt; "0" if refused. */
    private synchronized String sendScore(Map<String, String> params, String query) {
        String name = params.get("u");
        long points;
        try {
            points = Long.parseLong(params.get("pts"));
        } catch (RuntimeException e) {
            return "0";
        }
        if (name == null || name.isEmpty() || params.get("id") == null) return "0";
        int position = 0;
        while (position < scores.size() && scores.get(position).points >= points) position++;
        scores.add(position, new Score(name, points));
        return String.format("1|%05d%08X%08X", position + 1, crc(params.get("id")), crc(query));
    }

    /** "1|" + two-digit count + per entry ten-digit points, the name and '#', best first. */
    private synchronized String ranking() {
        int count = Math.min(scores.size(), 10);
        StringBuilder body = new StringBuilder(String.format("1|%02d", count));
        for (int i = 0; i < count; i++) {
            body.append(String.format("%010d", scores.get(i).points)).append(scores.get(i).name).append('#');
        }
        return body.toString();
    }

    private static long crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes());
        return crc.getValue();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
