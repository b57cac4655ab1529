/*
 * Stand-in for the game's score server, which is not part of this project. It is a small HTTP
 * server on localhost that keeps the scores posted to it and lists them; the game reaches it
 * through the JAD property Score-URL.
 *
 * Usage: java stubs/ScoreServer.java <port>
 * POST, body "<score> <name>": keeps the pair. GET: answers lines "<name> <score>", highest
 * score first, ten at most.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ScoreServer {
    public static void main(String[] args) throws Exception {
        List<String[]> scores = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            StringBuilder answer = new StringBuilder();
            synchronized (scores) {
                if ("POST".equals(exchange.getRequestMethod())) {
                    String body = read(exchange.getRequestBody()).trim();
                    int space = body.indexOf(' ');
                    scores.add(new String[]{body.substring(space + 1), String.valueOf(Integer.parseInt(body.substring(0, space)))});
                    scores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
                } else {
                    for (int i = 0; i < scores.size() && i < 10; i++)
                        answer.append(scores.get(i)[0]).append(' ').append(scores.get(i)[1]).append('\n');
                }
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Score server listening on http://localhost:" + server.getAddress().getPort() + "/");
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
