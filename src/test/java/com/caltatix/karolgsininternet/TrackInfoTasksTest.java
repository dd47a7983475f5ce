/*
 * Drives Downloader, AssetTrackInfoTask and FileTrackInfoTask against inputs built here and checks
 * which callback methods fire, in what order, with what values and on which thread. A JDK
 * HttpServer on a free loopback port answers every request with whatever contentType and body the
 * test set last, and records the requested path and User-Agent. WAV files are written byte by
 * byte, and the retriever shadow is told the tags, or the exception, for each data source. Every
 * callback goes through note(), so heard and results keep matching indexes. run() waits for the
 * background work and then drains the main looper, so completions have been delivered before
 * asserting.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks on input made here: a SHOUTcast status page (and other answers) from a
 * local server, a WAV file with INFO tags, a missing file. Robolectric's MediaMetadataRetriever
 * parses no file: the tags a device would read from the WAV are registered with its shadow (the
 * host's part), and so is the exception a device throws for a missing path.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest
{
    /**
     * A fresh folder for each test, deleted afterwards, holds the generated WAVs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * These four fields are volatile because the test thread writes contentType and body, the
     * server's handler thread reads them, and the reverse is true for requested and userAgent.
     */
    private volatile String contentType;
    private volatile byte[] body;
    private volatile String requested;
    private volatile String userAgent;
    // What the listeners heard, in order, each noting whether it ran on the main thread.
    private final List<String> heard = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; streamUrl() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is kept, so the query string plays no part in the /7.html assertion.
            requested = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends the body's exact length as a fixed Content-Length, so an empty body answers
            // with zero bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String streamUrl()
    {
        // The Downloader is expected to turn this stream URL into a request for /7.html on the
        // same host and port, as the first test asserts.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void note(String what, Object result)
    {
        // The suffix makes any off-main delivery fail an assertion that expects plain names.
        heard.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
        results.add(result);
    }

    private final Downloader.DownloadCallback downloadCallback = new Downloader.DownloadCallback()
    {
        @Override
        public void onMetadata(ShoutcastMetadata metadata)
        {
            note("metadata", metadata);
        }

        @Override
        public void onError(String url, int code)
        {
            note("error " + code, url);
        }
    };

    private final TrackInfoCallback trackInfoCallback = trackInfo -> note("trackInfo", trackInfo);

    /** Runs the task's background part, then its main-thread part. */
    @SafeVarargs
    private static <P> void run(InfoTask<P, ?> task, P... params) throws Exception
    {
        // get waits at most 20 seconds for the background result and throws if it has not arrived;
        // idle then runs the completion step that was posted to the main looper.
        task.execute(params);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloaderReadsTheStatusPage() throws Exception
    {
        contentType = "text/html";
        // The six leading numbers map in order to current, status, peak, max, unique and bitrate
        // (12, 1, 30, 100, 9, 128); everything after the sixth comma is the title, commas
        // included.
        body = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,30,100,9,128,Artist, Band - Song</body></html>").getBytes(StandardCharsets.ISO_8859_1);

        run(new Downloader(downloadCallback), streamUrl());

        assertEquals("/7.html", requested);
        // The header is passed as the failure message, so a mismatch shows what was actually sent.
        assertTrue(userAgent, userAgent.contains("Mozilla"));
        assertEquals(List.of("metadata"), heard);
        ShoutcastMetadata m = (ShoutcastMetadata) results.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.streamStatus);
        assertEquals(30, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist, Band - Song", m.getSongTitle());
    }

    @Test
    public void downloaderReportsFailuresAndStillDeliversEmpty() throws Exception
    {
        String url = streamUrl();
        // An audio answer, a page that is not the status line, a page over the byte cap.
        String[][] answers = {
                {"audio/mpeg", "ID3 audio bytes", "-3"},
                {"text/html", "<html><body>Not found</body></html>", "-1"},
                {"text/html", "1,1,1,1,1,1,".repeat(2000), "-3"},
        };
        for (String[] answer : answers)
        {
            contentType = answer[0];
            body = answer[1].getBytes(StandardCharsets.ISO_8859_1);
            heard.clear();
            results.clear();
            run(new Downloader(downloadCallback), url);
            // The error comes first and empty metadata follows it, so listeners are always given a
            // value; the body is the failure message.
            assertEquals(answer[1], List.of("error " + answer[2], "metadata"), heard);
            assertEquals(url, results.get(0));
            // assertSame shows that empty() returns one shared instance each time.
            assertSame(ShoutcastMetadata.empty(), results.get(1));
        }

        // A server that is down: no answer at all.
        String downUrl;
        // The port was free a moment ago and is closed when the block ends, so the connection
        // attempt gets no answer.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            downUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        heard.clear();
        results.clear();
        run(new Downloader(downloadCallback), downUrl);
        // A connection failure reports -2.
        assertEquals(List.of("error -2", "metadata"), heard);
        assertEquals(downUrl, results.get(0));

        // InfoTask.Callback hears of a failure through getMetadataFailed() alone.
        heard.clear();
        // This callback type receives neither the URL nor the code; the failure alone is
        // delivered, and no empty metadata follows it.
        run(new Downloader(new InfoTask.Callback()
        {
            @Override
            public void getMetadataCompleted(ShoutcastMetadata metadata)
            {
                note("completed", metadata);
            }

            @Override
            public void getMetadataFailed()
            {
                note("failed", null);
            }
        }), downUrl);
        assertEquals(List.of("failed"), heard);
    }

    /** A PCM WAV of 8 silent samples with a LIST/INFO chunk holding the given tags. */
    private File wavWithTags(String name, String... idsAndValues) throws Exception
    {
        // Each INFO entry is a four-letter id, a little-endian size that includes the NUL
        // terminator, the value, and a pad byte when the size is odd, keeping chunks on even
        // offsets; "Tono" becomes 4 + 4 + 5 + 1 = 14 bytes.
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < idsAndValues.length; i += 2)
        {
            byte[] value = (idsAndValues[i + 1] + "\0").getBytes(StandardCharsets.US_ASCII);
            info.write(idsAndValues[i].getBytes(StandardCharsets.US_ASCII));
            info.write(le32(value.length));
            info.write(value);
            if (value.length % 2 == 1)
                info.write(0);
        }
        ByteArrayOutputStream riff = new ByteArrayOutputStream();
        // The RIFF body begins with the WAVE form type, followed at once by the fmt chunk id.
        riff.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // PCM, mono, 8000 Hz, 8000 bytes/s, block 1, 8 bits.
        riff.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0, 0x40, 0x1f, 0, 0, 0x40, 0x1f, 0, 0, 1, 0, 8, 0});
        riff.write("LIST".getBytes(StandardCharsets.US_ASCII));
        // The LIST size counts the "INFO" type word as well as the entries.
        riff.write(le32(info.size()));
        info.writeTo(riff);
        riff.write("data".getBytes(StandardCharsets.US_ASCII));
        riff.write(le32(8));
        // With 8-bit PCM, samples are unsigned and -128 is the byte 0x80, the midpoint value, so
        // these eight samples are silent.
        riff.write(new byte[] {-128, -128, -128, -128, -128, -128, -128, -128});
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size covers everything after this field, which is exactly riff's contents.
            out.write(le32(riff.size()));
            riff.writeTo(out);
        }
        return file;
    }

    private static byte[] le32(int n)
    {
        // Little-endian order, low byte first: le32(8) gives {8, 0, 0, 0} and le32(300) gives {44,
        // 1, 0, 0}.
        return new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
    }

    /** The host's part: the tags a device's retriever reads from the WAV's INFO chunk. */
    private static void registerTags(DataSource source)
    {
        // The shadow looks tags up by data source, so the task has to open exactly the source
        // registered here or it finds nothing.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tono");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Karol");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pruebas");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
    }

    /**
     * Id and value pairs in the standard RIFF INFO ids for title, artist, product (album),
     * creation date and genre, matching the values in registerTags.
     */
    private static final String[] TAGS = {"INAM", "Tono", "IART", "Karol", "IPRD", "Pruebas", "ICRD", "2019", "IGNR", "Pop"};

    @Test
    public void assetTaskReadsTheTagsAndClosesTheDescriptor() throws Exception
    {
        File wav = wavWithTags("asset.wav", TAGS);
        // Offset 0 and the file's full length, the same bounds used for the data source below.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY), 0, wav.length());
        registerTags(DataSource.toDataSource(afd.getFileDescriptor(), 0, wav.length()));

        run(new AssetTrackInfoTask(trackInfoCallback), afd);

        assertEquals(List.of("trackInfo"), heard);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tono", info.title);
        assertEquals("Karol", info.artist);
        assertEquals("Pruebas", info.album);
        assertEquals("2019", info.year);
        assertEquals("Pop", info.genre);
        // An invalid descriptor after the run shows that the task closed it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void fileTaskReadsPathsAndUrisAndReportsAMissingFile() throws Exception
    {
        // The space makes Uri.fromFile percent-encode the name, so the task must decode the URI
        // back to the plain path that is registered.
        File wav = wavWithTags("track 1.wav", TAGS);
        registerTags(DataSource.toDataSource(wav.getPath()));

        // A file:// URI (percent-encoded) reads the same file.
        run(new FileTrackInfoTask(trackInfoCallback), Uri.fromFile(wav).toString());
        assertEquals("Karol", ((TrackInfo) results.get(0)).artist);

        // TrackInfoListener gets the tags in the order (title, album, artist, year).
        run(new FileTrackInfoTask((TrackInfoListener) (title, album, artist, year) ->
                note(title + "|" + album + "|" + artist + "|" + year, null)), wav.getPath());
        // Index 1, because the first run already added "trackInfo" at index 0.
        assertEquals("Tono|Pruebas|Karol|2019", heard.get(1));

        // A device's retriever throws for a missing path (the host's part); the task hands back
        // TrackInfo.empty(), and the screens' ShoutcastMetadata listeners hear a failure.
        String missing = new File(folder.getRoot(), "missing.wav").getPath();
        // Keyed by the same path string that the runs below pass in.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException(missing + " does not exist"));
        heard.clear();
        results.clear();
        run(new FileTrackInfoTask(trackInfoCallback), missing);
        run(new FileTrackInfoTask((InfoTaskCompleted) data -> note("completed", data)), missing);
        run(new FileTrackInfoTask((TrackInfoListener) (title, album, artist, year) ->
                note(title + "|" + album + "|" + artist + "|" + year, null)), missing);
        run(new FileTrackInfoTask(new InfoTask.Callback()
        {
            @Override
            public void getMetadataCompleted(ShoutcastMetadata metadata)
            {
                note("metadata", metadata);
            }

            @Override
            public void getMetadataFailed()
            {
                note("failed", null);
            }
        }), missing);
        // Each callback type reports the failure in its own way: TrackInfoCallback and
        // InfoTaskCompleted get the empty TrackInfo, TrackInfoListener gets four nulls, and
        // InfoTask.Callback gets only getMetadataFailed().
        assertEquals(List.of("trackInfo", "completed", "null|null|null|null", "failed"), heard);
        // results holds only the first two values, one from each of the first two runs, and both
        // are the one shared empty instance.
        assertSame(TrackInfo.empty(), results.get(0));
        assertSame(TrackInfo.empty(), results.get(1));
    }
}
