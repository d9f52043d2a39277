/* Stand-in for the maker's common.api framework (not served by any registry), on the JDK's HTTP server. */
package common.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class APIServer {
    private String host;
    private int port;
    private volatile APIContainer container;
    private APIActionHandler defaultHandler;

    public void setConfiguration(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setContainer(APIContainer container) {
        this.container = container;
    }

    /** Answers a path with no resource, or a method with no action. */
    public void setDefaultHandler(APIActionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public void start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            APIRequest request = new APIRequest();
            request.method = exchange.getRequestMethod();
            request.resource = exchange.getRequestURI().getPath();
            request.query = exchange.getRequestURI().getRawQuery();
            request.content = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request.attributes.put("ForwardHeaders", APIResponse.headerMap(exchange.getRequestHeaders()));
            APIResource resource = container.getResource(request.resource);
            APIActionHandler handler = resource == null ? null : resource.actionMap.get(request.method);
            (handler == null ? defaultHandler : handler).handle(request, new APIResponder(exchange));
        } finally {
            exchange.close();
        }
    }
}
