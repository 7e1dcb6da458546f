package com.mivorio.dev16141.app15410;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, 7.html on the stream's host.
 */
class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The stream could not be reached. */
    static final int ERROR_UNREACHABLE = -1;
    /** The server answered with something other than a status page. */
    static final int ERROR_BAD_PAGE = -3;

    /** Told on the main thread of the status, or of the stream URI that gave none. */
    interface PlayerListener {
        void onItemReady(ShoutcastInfo info);

        void onError(String streamUri, int code);
    }

    private final PlayerListener listener;
    private String streamUri;
    private int errorCode;

    RemoteTrackInfoTask(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        streamUri = uris[0];
        errorCode = ERROR_UNREACHABLE;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // SHOUTcast servers send the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; page.size() < 8192 && (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
                errorCode = ERROR_BAD_PAGE;
                return ShoutcastInfo.parse(page.toString("ISO-8859-1"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onItemReady(info);
        } else {
            listener.onError(streamUri, errorCode);
        }
    }
}
