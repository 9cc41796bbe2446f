package com.qualadex.android.sync;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualadex.android.Debug;
import com.qualadex.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The app's HTTP client for its backend. The base URL is a setting: the preference
 * {@link #PREF_BASE_URL} when set, else the string resource backend_base_url.
 */
public final class BackendClient {

    public static final String PREF_BASE_URL = "pref_backend_base_url";//$NON-NLS-1$

    private static final int TIMEOUT_MS = 15000;

    private BackendClient() {
    }

    /**
     * A response: the HTTP status and the JSON body.
     */
    public static class Response {
        public final int code;
        public final JsonElement body;

        Response(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }

        public boolean isSuccessful() {
            // Only 2xx counts; redirects and errors are not successful.
            return code >= 200 && code < 300;
        }

        /**
         * @return the server's message for a refused request, or null.
         */
        @Nullable
        public String getError() {
            // The body is never null, because request() gives an empty object for an empty answer.
            return (body.isJsonObject() && body.getAsJsonObject().has("error")) ?
                    body.getAsJsonObject().get("error").getAsString() : null;
        }
    }

    public static String getBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_BASE_URL, context.getString(R.string.backend_base_url));
    }

    /**
     * Sends a request and reads the JSON answer (blocking; not on the main thread).
     *
     * @param token the signed-in user's authentication token, or null.
     * @throws IOException when the backend cannot be reached.
     */
    @WorkerThread
    public static Response request(Context context, String method, String path, @Nullable String token,
                                   @Nullable JsonElement body) throws IOException {
        // The path is appended as it is, so the base URL must end with "/" for paths such as
        // "users/7".
        URL url = new URL(getBaseUrl(context) + path);
        Debug.v("%s %s", method, url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Without a body no output stream is opened, so a GET sends no content.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so 4xx and 5xx
            // bodies come from the error stream, which can be null.
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            String text = bytes.toString("UTF-8");
            Debug.v("%d %s", code, text);
            // An empty answer becomes an empty object; a body that is not JSON throws
            // JsonSyntaxException, which is not an IOException.
            return new Response(code, text.isEmpty() ? new JsonObject() : JsonParser.parseString(text));
        } finally {
            // Runs also when sending, reading or parsing throws.
            connection.disconnect();
        }
    }
}
