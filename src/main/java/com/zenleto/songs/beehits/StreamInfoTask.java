/*
 * Fetches a stream server's statistics page in the background and turns its comma-separated body
 * into an AudioResult. doInBackground builds the page URL from the stream URL, then reads and
 * parses the page. On failure it returns null and leaves the stream URL and an error code in two
 * fields. onPostExecute, on the main thread, then calls the listener's onLoaded with the result,
 * or onError with those two fields.
 */
package com.zenleto.songs.beehits;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's statistics page, 7.html at the stream's host and port, whose body is
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
final class StreamInfoTask extends TrackInfoTask<String, AudioResult> {
    private final AudioLoader.Listener listener;
    private String errorUrl;
    private int errorCode;

    StreamInfoTask(final AudioLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioResult doInBackground(final String... params) {
        // Stored before anything is parsed, so onError can name the URL even when the URL itself
        // is malformed.
        errorUrl = params[0];
        final String body;
        try {
            final URL stream = new URL(params[0]);
            // Keeps only the protocol, host and port. A URL without a port gives -1, which URL
            // takes as the protocol's default port.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers answer 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                body = StreamUtils.readText(in);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // -1 marks any failure to connect or read; the parse failures below use -3.
            errorCode = -1;
            return null;
        }
        // Drops everything up to <body> and from </body> on, in any case and across lines. It then
        // splits into at most seven fields, so commas in the title stay in the last field:
        // "<body>3,1,5,100,2,128,A, B</body>" gives the title "A, B".
        final String[] fields = body.replaceAll("(?is).*<body>|</body>.*", "").split(",", 7);
        if (fields.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            final AudioResult result = new AudioResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final AudioResult result) {
        if (result != null) {
            listener.onLoaded(result);
        } else {
            listener.onError(errorUrl, errorCode);
        }
    }
}
