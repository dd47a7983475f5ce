/*
 * Fetches and parses a stream server's status page in the background, then hands the result to
 * whichever listener type the task was built with. doInBackground derives the page URL from the
 * stream URL's protocol, host and port, and checks the response. It reads at most MAX_BYTES,
 * decodes them with the charset named in Content-Type, and parses the text. Every failure goes
 * through fail, which stores a code and an exception in fields that onPostExecute reads
 * afterwards. The order of the instanceof checks there decides which callback a listener
 * implementing several interfaces receives.
 */
package com.caltatix.karolgsininternet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads a stream server's SHOUTcast status page, 7.html on the stream's host and port. Its body is
 * one line "current,status,peak,max,unique,bitrate,songtitle". The task is started with the stream
 * URL. On a failure the listener hears of it (DownloadCallback.onError with the stream URL and a
 * negative code, Callback.getMetadataFailed) and, except Callback, still gets
 * ShoutcastMetadata.empty() so the dialog opens.
 */
public class Downloader extends InfoTask<String, ShoutcastMetadata>
{
    public interface DownloadCallback
    {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String url, int code);
    }

    // A page came, but it is not a status page.
    static final int ERROR_NOT_STATUS_PAGE = -1;
    // No answer: no connection, a time-out or a broken transfer; may work next time.
    static final int ERROR_IO = -2;
    // An answer that is no page: not 200, audio, or more than MAX_BYTES.
    static final int ERROR_UNEXPECTED_RESPONSE = -3;

    // SHOUTcast v1 sends the page to browsers and the audio stream to other clients.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_BYTES = 16 * 1024;

    private String url;
    private int errorCode;

    public Downloader(DownloadCallback callback)
    {
        super(callback);
    }

    public Downloader(InfoTask.Callback callback)
    {
        super(callback);
    }

    public Downloader(InfoTask.OnTrackInfoReadyListener listener)
    {
        super(listener);
    }

    public Downloader(InfoTaskCompleted listener)
    {
        super(listener);
    }

    public Downloader(OnCompleteListener<ShoutcastMetadata> listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params)
    {
        // Kept in a field so onPostExecute can pass it to onError and onComplete.
        url = params[0];
        HttpURLConnection connection = null;
        try
        {
            // The stream's path (such as "/;stream.mp3") is dropped.
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request. Connect and read time-outs of 10 s each surface
            // as an IOException and become ERROR_IO.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // A missing Content-Type is accepted; only a non-200 code or an audio type is refused
            // before the body is read.
            if (code != HttpURLConnection.HTTP_OK
                    || (type != null && type.toLowerCase(Locale.US).startsWith("audio/")))
                return fail(ERROR_UNEXPECTED_RESPONSE, null);
            byte[] body = read(connection.getInputStream());
            if (body == null)
                return fail(ERROR_UNEXPECTED_RESPONSE, null);
            ShoutcastMetadata metadata = parse(new String(body, charset(type)));
            return metadata != null ? metadata : fail(ERROR_NOT_STATUS_PAGE, null);
        }
        catch (IOException e)
        {
            return fail(ERROR_IO, e);
        }
        finally
        {
            // disconnect runs on every return path, including the failure returns inside the try.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Always returns null, so callers can write return fail(...). The exception is null for every
     * code except ERROR_IO.
     */
    private ShoutcastMetadata fail(int code, Exception e)
    {
        errorCode = code;
        exception = e;
        return null;
    }

    /**
     * The whole body, or null if it is longer than MAX_BYTES.
     */
    private static byte[] read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                // Checked after each chunk, so an endless audio body is cut off soon after the
                // limit. Example: with the 16384-byte limit, a body of 16385 bytes gives null.
                if (out.size() > MAX_BYTES)
                    return null;
            }
            return out.toByteArray();
        }
        finally
        {
            // The stream is also closed on the null return and when read throws.
            in.close();
        }
    }

    /**
     * The charset the Content-Type names; ISO-8859-1 (HTTP's default) when it names none or an
     * unknown one.
     */
    private static Charset charset(String type)
    {
        int i = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
        try
        {
            // Example: "text/html; charset=\"UTF-8\"; x=y" takes the text after "charset=", cuts
            // it at the first ';', drops quotes and spaces, and yields UTF-8. Unknown and
            // malformed names both throw IllegalArgumentException subclasses.
            if (i >= 0)
                return Charset.forName(type.substring(i + 8).split(";")[0].replace("\"", "").trim());
        }
        catch (IllegalArgumentException e)
        {
            // Unknown name: the default below.
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * The page with its tags stripped must hold 6 numbers and the song title (which may hold
     * commas or be empty); otherwise null.
     */
    static ShoutcastMetadata parse(String page)
    {
        // Tags are stripped first, and the limit of 7 keeps any commas of the title inside the
        // last field. Example: "<body>1,1,5,100,3,128,A - Song, Live</body>" gives six numbers and
        // the title "A - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the body is not a status page.
        if (fields.length < 7)
            return null;
        try
        {
            // Any non-numeric value among the first six fields makes the whole page count as not a
            // status page.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(ShoutcastMetadata metadata)
    {
        if (metadata == null)
        {
            // Callback is checked first, so a listener that is both Callback and DownloadCallback
            // only hears getMetadataFailed.
            if (listener instanceof InfoTask.Callback)
            {
                ((InfoTask.Callback) listener).getMetadataFailed();
                return;
            }
            if (listener instanceof DownloadCallback)
                ((DownloadCallback) listener).onError(url, errorCode);
            // Other listeners carry on with empty metadata, so a DownloadCallback gets onError and
            // then onMetadata for the same failure.
            metadata = ShoutcastMetadata.empty();
        }
        // Only the first matching type is served. An OnCompleteListener also receives the url and
        // the exception field that fail set.
        if (listener instanceof DownloadCallback)
            ((DownloadCallback) listener).onMetadata(metadata);
        else if (listener instanceof InfoTask.Callback)
            ((InfoTask.Callback) listener).getMetadataCompleted(metadata);
        else if (listener instanceof InfoTask.OnTrackInfoReadyListener)
            ((InfoTask.OnTrackInfoReadyListener) listener).onTrackInfoReady(metadata);
        else if (listener instanceof InfoTaskCompleted)
            ((InfoTaskCompleted) listener).onTaskCompleted(metadata);
        else if (listener instanceof OnCompleteListener)
            ((OnCompleteListener<ShoutcastMetadata>) listener).onComplete(url, exception, metadata);
    }
}
