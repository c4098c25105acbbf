// Stand-in for the game's score server, which can't be had: a plain server on this machine that
// keeps one ranking per time limit in memory. Start it alone with
// `java stubs/server/ScoreServer.java [port]` (port 80 unless given), or in-process with start().
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    private static final int TOP = 10;

    /** Entries per minutes, each {id, name, score}, best first. */
    private final Map<String, List<String[]>> rankings = new HashMap<>();
    private int lastId;

    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/slidepuzzle/check_score.php", exchange -> scores.answer(exchange, "check"));
        server.createContext("/slidepuzzle/save_score.php", exchange -> scores.answer(exchange, "save"));
        server.createContext("/slidepuzzle/ranking.php", exchange -> scores.answer(exchange, "ranking"));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Score server on 127.0.0.1:" + port);
    }

    private synchronized void answer(HttpExchange exchange, String call) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        List<String[]> ranking = rankings.computeIfAbsent(form.getOrDefault("minutes", "0"), m -> new ArrayList<>());
        StringBuilder body = new StringBuilder();
        int status = 200;
        try {
            if (call.equals("check")) {
                int score = Integer.parseInt(form.get("score"));
                boolean ranks = ranking.size() < TOP || score > Integer.parseInt(ranking.get(TOP - 1)[2]);
                body.append(ranks ? "成功" : "失敗");
            } else if (call.equals("save")) {
                int id = Integer.parseInt(form.getOrDefault("id", "0"));
                if (id == 0) id = ++lastId;
                int score = Integer.parseInt(form.get("score"));
                int at = 0;
                while (at < ranking.size() && Integer.parseInt(ranking.get(at)[2]) >= score) at++;
                ranking.add(at, new String[] {Integer.toString(id), form.getOrDefault("name", ""), Integer.toString(score)});
                body.append(id);
            } else {
                for (int i = 0; i < Math.min(TOP, ranking.size()); i++) {
                    body.append(String.join("\t", ranking.get(i))).append('\n');
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            body.append(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
