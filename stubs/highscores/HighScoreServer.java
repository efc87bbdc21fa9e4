/*
 * Stand-in for the game's high-score server, which can't be had here. It listens on 127.0.0.1
 * only and keeps one global table per mode in memory, for as long as it runs.
 *
 * Run: java stubs/highscores/HighScoreServer.java [port]   (port 8077 by default)
 *
 * The game posts "lc=<locale>&pf=S90<mode>&hsdata=name|score|level|chkSum|..." to
 * /checkbz7710<mode>.php; it reaches this server through the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>). The posted entries are merged into the
 * table of that mode, and the answer is "OK|" followed by the best ten as name|score|level|chkSum|
 * groups. A request it can't read is answered "ERROR".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class HighScoreServer {

    private final List<List<String[]>> tables = new ArrayList<List<String[]>>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final HighScoreServer scores = new HighScoreServer();
        for (int i = 0; i < 3; i++) scores.tables.add(new ArrayList<String[]>());
        server.createContext("/", exchange -> scores.handle(exchange));
        server.start();
        System.out.println("high-score stand-in listening on 127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws java.io.IOException {
        String answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestURI().getPath(), new String(readAll(exchange.getRequestBody()), "ISO-8859-1"));
        } catch (Exception e) {
            answer = "ERROR";
            status = 400;
        }
        byte[] out = answer.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Merges the posted table into the mode's table and returns the reply; throws on a bad request. */
    synchronized String answer(String path, String body) {
        if (!path.matches(".*/checkbz7710[0-2]\\.php")) throw new IllegalArgumentException(path);
        List<String[]> table = tables.get(path.charAt(path.length() - 5) - '0');
        int at = body.indexOf("hsdata=");
        if (at < 0) throw new IllegalArgumentException("no hsdata");
        String[] fields = body.substring(at + 7).split("\\|", -1);
        if (fields.length % 4 != 0) throw new IllegalArgumentException("broken hsdata");
        for (int i = 0; i < fields.length; i += 4) {
            String[] entry = { fields[i], "" + Integer.parseInt(fields[i + 1]), "" + Integer.parseInt(fields[i + 2]), "" + Integer.parseInt(fields[i + 3]) };
            boolean known = false;
            for (String[] e : table) known |= e[0].equals(entry[0]) && e[1].equals(entry[1]) && e[2].equals(entry[2]);
            if (!known) table.add(entry);
        }
        table.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        while (table.size() > 10) table.remove(10);
        StringBuilder sb = new StringBuilder("OK|");
        for (String[] e : table) sb.append(e[0]).append('|').append(e[1]).append('|').append(e[2]).append('|').append(e[3]).append('|');
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) buf.write(b);
        return buf.toByteArray();
    }
}
