// Stand-in for the coin exchange web service, not the real one: GET /Api/dh answers a player's pending coins once.
// Start: <port> <sid> <key> name=coins ...
package exchange;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ExchangeService {

    public static void main(String[] args) throws IOException {
        start(args);
    }

    public static HttpServer start(String[] args) throws IOException {
        String sid = args[1];
        String key = args[2];
        Map<String, Integer> coins = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] pair = args[i].split("=");
            coins.put(pair[0], Integer.valueOf(pair[1]));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/Api/dh", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] part = pair.split("=", 2);
                query.put(part[0], URLDecoder.decode(part[1], "UTF-8"));
            }
            String answer;
            if (!sid.equals(query.get("sid"))) {
                answer = "1|服务器SID错误";
            } else if (!md5(sid + query.get("name") + query.get("time") + key).equals(query.get("sign"))) {
                answer = "2|签名错误";
            } else {
                Integer pending = coins.put(query.get("name"), 0);
                answer = String.valueOf(pending == null ? 0 : pending);
            }
            System.out.println(exchange.getRequestURI() + " -> " + answer);
            byte[] body = URLEncoder.encode(answer, "UTF-8").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
