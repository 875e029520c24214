package com.miritix.dollyparton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: execute(streamUri) fetches
 * scheme://host:port/7.html, whose body is one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
public class MetadataFetchTask extends InfoLoadTask<String> {

    /**
     * Receives the status on the main thread. On success only onResult(result) is called. On failure
     * onError(streamUri, code) is called first and then onResult(null), so the screen can record a bad
     * uri and still close its progress dialog. Codes: -1 the page is not the status line, -3 an HTTP
     * error or a reply that is not HTML (both: the uri is no SHOUTcast server), -2 an I/O error or a
     * timeout (worth another try).
     */
    public interface StatusCallback {
        void onResult(AudioResult result);

        void onError(String uri, int code);
    }

    // SHOUTcast answers /7.html with HTML only to a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT = 15000;

    private final StatusCallback callback;
    private String uri;

    public MetadataFetchTask(StatusCallback callback) {
        this.callback = callback;
    }

    /**
     * @return the AudioResult, or the error code as an Integer
     */
    @Override
    protected Object doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(uri);
            connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String type = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || type == null || !type.startsWith("text/html")) {
                return -3;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status line inside the page's tags; -1 when the text is not that line. The song title is
     * everything after the sixth comma, so it may hold commas itself.
     */
    private static Object parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return -1;
        }
        AudioResult result = new AudioResult(values[6]);
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.status = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Integer) {
            callback.onError(uri, (Integer) result);
            callback.onResult(null);
        } else {
            callback.onResult((AudioResult) result);
        }
    }
}
