/* Stand-in for the maker's common.api framework (not served by any registry), on the JDK's HttpURLConnection. */
package common.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import common.api.impl.GsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class APIClient<T> {
    private static final Gson GSON = GsonUtils.GSON_UTCDATE_NORMNUMBER;
    private final String endpoint;
    private final Class<T> type;

    APIClient(String endpoint, Class<T> type) {
        this.endpoint = endpoint;
        this.type = type;
    }

    public String getEnpointURI() {
        return endpoint;
    }

    /** Sends to endpoint + resource; a connection failure throws UncheckedIOException. */
    public APIResponse<T> call(APIOutRequest request) {
        try {
            URL url = new URL(endpoint + request.resource + (request.query == null ? "" : "?" + request.query));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(request.method);
            request.headers.forEach(connection::setRequestProperty);
            if (request.content != null && !request.content.isEmpty()) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.content.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            String text = "";
            try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in != null)
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Map<String, String> headers = APIResponse.headerMap(connection.getHeaderFields());
            APIResponse<T> response = "APIResponse".equals(headers.get("X-Response-Type"))
                    ? GSON.fromJson(text, TypeToken.getParameterized(APIResponse.class, type).getType())
                    : new APIResponse<>(null, null);
            response.rawText = text;
            response.headers = headers;
            return response;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
