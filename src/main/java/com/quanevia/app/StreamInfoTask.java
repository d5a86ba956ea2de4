/*
 * doInBackground takes the stream URL as its only parameter and fetches the statistics page with
 * ten-second connect and read timeouts. It strips HTML tags from the page and splits the text into
 * seven fields. The inherited onPostExecute then hands the result to the callback.
 */
package com.quanevia.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream: the listener statistics of its SHOUTcast-style server, read from
 * the server's 7.html page on the stream's host and port. The page's body is one line
 * "current,status,peak,max,unique,bitrate,title". A server that does not answer, or answers
 * with anything else, gives StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLISECS = 10000;

    public StreamInfoTask(MetadataTaskCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) stats.openConnection();
            // A SHOUTcast server sends 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            StringBuilder page = new StringBuilder();
            try {
                // ISO-8859-1 maps every byte to one char, so any response decodes without error.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators, so line breaks in the page simply
                    // disappear before splitting.
                    page.append(line);
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // The title is last and may itself contain commas.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").split(",", 7);
            if (fields.length < 7) {
                return StreamMetadata.empty();
            }
            return new StreamMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        }
    }
}
