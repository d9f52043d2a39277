/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import common.api.impl.GsonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/** Writes the answer to one request; X-Response-Type tells the caller how to read the body. */
public class APIResponder {
    private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
    private final HttpExchange exchange;

    APIResponder(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public void respond(APIResponse response) {
        int code = response.status == null || response.status == APIStatus.OK ? 200
                : response.status == APIStatus.INVALID ? 400
                : response.status == APIStatus.NOT_FOUND ? 404 : 500;
        write(code, "APIResponse", "application/json", GSON.toJson(response));
    }

    public void respondText(String text) {
        write(200, "Text", "text/plain", text == null ? "" : text);
    }

    private void write(int code, String responseType, String contentType, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
            exchange.getResponseHeaders().set("X-Response-Type", responseType);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
