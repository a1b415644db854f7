/*
 * Stand-in for the licence server, which can't be had here. It always refuses: each command gets
 * a reply in the shape that CloudRT's handler for it reads, with the checksum computed from the
 * request (last three digits of the request number squared, plus the hash seed, plus the nonce)
 * and a refusing status code: -15 (reset failed) for Reset, -2 (not found) for everything else.
 * Start it alone: java stubs/LicenseServer.java [port] [hashSeed]   (defaults 8080 and 0)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class LicenseServer {
    static final String REFUSED = "-2";

    private final HttpServer server;
    private final long hashSeed;

    /** Listens on 127.0.0.1; port 0 takes a free one. */
    public LicenseServer(int port, long hashSeed) throws IOException {
        this.hashSeed = hashSeed;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String reply = reply(exchange.getRequestURI().getRawQuery());
        byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to a query whose data parameter is Command;requestNumber;...;nonce, or null. */
    String reply(String query) {
        String data = null;
        for (String parameter : query == null ? new String[0] : query.split("&"))
            if (parameter.startsWith("data="))
                data = URLDecoder.decode(parameter.substring(5), StandardCharsets.UTF_8);
        String[] fields = data == null ? new String[0] : data.split(";");
        if (fields.length < 4)
            return null;
        String requestNumber = fields[1];
        long lastDigits = number(requestNumber.substring(Math.max(0, requestNumber.length() - 3)));
        String checksum = Long.toString(lastDigits * lastDigits + hashSeed + number(fields[fields.length - 1]));
        switch (fields[0]) {
            case "Validate":
            case "Restore":
                return checksum + ";0;0;0;" + REFUSED;
            case "Activate":
            case "ActivateRealSN":
                return checksum + ";INVALIDSERIALNUMBER;" + REFUSED;
            case "ActivateEmailSN":
                return checksum + ";INVALIDSERIALNUMBER;" + REFUSED + ";0";
            case "Reset":
                return checksum + ";-15";
            case "Release":
                return checksum + ";" + REFUSED;
            case "SecondsRemaining":
                return checksum + ";0;" + REFUSED;
            default:
                return null;
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        long hashSeed = args.length > 1 ? Long.parseLong(args[1]) : 0;
        new LicenseServer(port, hashSeed);
        System.out.println("Licence server stand-in (always refuses) on http://127.0.0.1:" + port + "/");
    }
}
