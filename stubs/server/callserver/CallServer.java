/*
 * Stand-in for the call server that receives a native decline, which can't be had here. A small
 * working replacement on loopback, started with `java stubs/server/callserver/CallServer.java PORT TOKEN`:
 * POST /calls/<id>/reject with "Authorization: Bearer TOKEN" records that call as rejected, prints one
 * line and answers 200; a missing or other token answers 401; any other request answers 404.
 * Dart's saveAuth points the app at it with baseUrl http://127.0.0.1:PORT.
 */
package callserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallServer {
    private static final Pattern REJECT_PATH = Pattern.compile("/calls/([^/]+)/reject");

    private final HttpServer server;
    private final String token;
    private final List<String> rejectedCallIds = new CopyOnWriteArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public CallServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CallServer callServer = new CallServer(Integer.parseInt(args[0]), args[1]);
        callServer.start();
        System.out.println("call server on http://127.0.0.1:" + callServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The ids of the calls rejected with the right token, in the order they came. */
    public List<String> getRejectedCallIds() {
        return rejectedCallIds;
    }

    /** Every request received, as "METHOD path". */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Matcher matcher = REJECT_PATH.matcher(path);
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !matcher.matches()) {
            status = 404;
        } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
        } else {
            String callId = matcher.group(1);
            rejectedCallIds.add(callId);
            System.out.println("call " + callId + " rejected");
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
