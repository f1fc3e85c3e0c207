package com.garlevel.abdulwadood.hanif;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from SHOUTcast's /7.html on the stream's host and port: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * in the page body. Always ends in onMediaInfo, with MediaInfo.empty() on failure, after
 * onStatus(streamUrl, code): -1 the page is not that line, -3 the server answered with an error
 * status, -2 no answer.
 */
public class MetadataFetchTask extends TrackInfoTask<String, MediaInfo> {
    public interface MediaCallback {
        void onMediaInfo(MediaInfo info);

        void onStatus(String url, int status);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final MediaCallback callback;
    private String url;
    private int status;

    public MetadataFetchTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast serves this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = -3;
                    return null;
                }
                MediaInfo info = parse(read(connection.getInputStream()));
                if (info == null) status = -1;
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            status = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        if (status != 0) callback.onStatus(url, status);
        callback.onMediaInfo(info != null ? info : MediaInfo.empty());
    }

    /** The status of the page's body line, or null when the body isn't that line. */
    static MediaInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) return null;
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            return new MediaInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
