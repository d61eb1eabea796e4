/*
 * Stand-in for the high-score server that ActivityGameTraining talks to (HIGHSCORE_SERVER_BASE_URL),
 * which can't be had here. Plain Java, loopback only:
 *   GET ?game=G&name=N&points=P&max=M
 * adds N with P points to the list of game G when N is not empty and P is above 0, and answers
 * the best M entries of G, best first, one "Name,Points" line each.
 * Start: java stubs/highscore/HighscoreServer.java [port]   (default 18765)
 * The app finds it with -Dhighscore.url=http://127.0.0.1:PORT/scores
 */
package highscore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer
{
    public static final int PORT = 18765;

    private record Entry(String name, int points) {}

    private final HttpServer server;
    private final Map<String, List<Entry>> lists = new HashMap<>();

    public HighscoreServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String name = query.getOrDefault("name", "");
        int points = number(query.get("points"), 0);
        int max = number(query.get("max"), 50);

        StringBuilder text = new StringBuilder();
        synchronized (lists)
        {
            List<Entry> list = lists.computeIfAbsent(query.getOrDefault("game", ""), game -> new ArrayList<>());
            if (!name.isEmpty() && points > 0)
            {
                // Behind every entry with as many points or more
                int rank = 0;
                while (rank < list.size() && list.get(rank).points() >= points)
                    rank++;
                list.add(rank, new Entry(name, points));
            }
            for (Entry entry : list.subList(0, Math.min(max, list.size())))
                text.append(entry.name()).append(',').append(entry.points()).append('\n');
        }

        byte[] body = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static int number(String text, int otherwise)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return otherwise;
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        new HighscoreServer(port);
        System.out.println("High-score stand-in on http://127.0.0.1:" + port + "/scores");
    }
}
