// Stand-in for the calls server's api.php?action=push-register and push-unregister: HTTPS on
// 127.0.0.1:443 with the key store that javax.net.ssl.keyStore names (stubs/calls.example.p12).
package shop.teltv.calls;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.util.*;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

final class CallsServer {
    record Request(String action, String jwt, boolean ok) {}

    record Binding(String jwt, String pushToken) {}

    /** For tests: the requests answered, in order, and each installation's binding. */
    final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Binding> bindings = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> secrets = new HashMap<>();
    private final HttpsServer server;

    CallsServer() throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api.php", exchange -> {
            String action = String.valueOf(exchange.getRequestURI().getQuery()).replace("action=", "");
            String jwt = null;
            boolean ok;
            try {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                jwt = body.getString("token");
                ok = answer(action, jwt, body.getString("installationId"),
                        body.getString("installationSecret"), body.getString("pushToken"));
            } catch (Exception notJson) {
                ok = false;
            }
            requests.add(new Request(action, jwt, ok));
            byte[] reply = ("{\"ok\":" + ok + "}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }

    private synchronized boolean answer(String action, String jwt, String id, String secret, String push) {
        // An installation keeps the secret it first came with.
        if (!secrets.computeIfAbsent(id, first -> secret).equals(secret)) return false;
        if (action.equals("push-register")) {
            bindings.put(id, new Binding(jwt, push));
            return true;
        }
        Binding bound = bindings.get(id);
        return action.equals("push-unregister") && bound != null && bound.jwt().equals(jwt)
                && bindings.remove(id) != null;
    }

    void stop() {
        server.stop(0);
    }
}
