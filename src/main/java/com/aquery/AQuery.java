package com.aquery;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small view and request helper of the activities: id(...) selects a view to change, and
 * ajax(url).get().response(callback) runs a GET off the UI thread and calls back on it.
 */
public class AQuery {

    /** Gets the response body, empty when the request failed, and the error then, else null. */
    public interface Callback {
        void callback(String body, Exception error);
    }

    private final Activity activity;
    private View view;

    public AQuery(Activity activity) {
        this.activity = activity;
    }

    public AQuery id(int id) {
        view = activity.findViewById(id);
        return this;
    }

    public AQuery show() {
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public AQuery hide() {
        view.setVisibility(View.GONE);
        return this;
    }

    public AQuery text(CharSequence text) {
        ((TextView) view).setText(text);
        return this;
    }

    public String text() {
        return ((TextView) view).getText().toString();
    }

    public void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public Request ajax(String url) {
        return new Request(url);
    }

    public class Request {
        private final String url;

        Request(String url) {
            this.url = url;
        }

        public Request get() {
            return this;
        }

        public void response(Callback callback) {
            new Thread(() -> {
                String body = "";
                Exception error = null;
                try {
                    body = fetch(url);
                } catch (Exception e) {
                    error = e;
                }
                String result = body;
                Exception failure = error;
                activity.runOnUiThread(() -> callback.callback(result, failure));
            }).start();
        }
    }

    static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException(url + " answered " + status + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            String body = new String(out.toByteArray(), StandardCharsets.UTF_8);
            if (body.isEmpty()) {
                throw new IOException(url + " answered nothing");
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }
}
