// A small working replacement of the metrics server behind InstallReferrerNotifier's NOTIFY_URL,
// which can't be had here. Run it with `java stubs/metricsserver/MetricsServer.java PORT`: it
// listens on 127.0.0.1, checks the signature of each GET /it.php (sig is the MD5 of the query
// before "&sig=" followed by the decoded dev_id_2, as Helper.getSignature makes it), answers 200
// and prints the decoded parameters on one line when it matches, and 403 when it does not.
package metricsserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public class MetricsServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Metrics server listening on http://127.0.0.1:" + server.getAddress().getPort() + "/it.php");
    }

    /** Starts the server on the given loopback port (0 for a free one); each accepted request's parameters go to onRequest. */
    public static HttpServer start(int port, Consumer<Map<String, String>> onRequest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/it.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            int status = 403;
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (query != null && query.contains("&sig=")) {
                Map<String, String> params = decode(query);
                String signed = query.substring(0, query.lastIndexOf("&sig="));
                String dev_id_2 = params.containsKey("dev_id_2") ? params.get("dev_id_2") : "";
                if (md5(signed + dev_id_2).equals(params.get("sig"))) {
                    status = 200;
                    onRequest.accept(params);
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static Map<String, String> decode(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
