/*
 * Unit tests of Playlist, AudioItem, the JSON PlaylistLoader and the PlaylistExpander. list builds
 * n asset tracks t0.wav, t1.wav and so on with null descriptions, and walk steps forward with
 * MANUAL, recording the current index after each step. The tests cover navigation under each
 * repeat and shuffle mode, the identity and equality rules, a Parcel round trip, save and load
 * with failing and cancelled loaders, and the expansion of an m3u list served by a local
 * HttpServer.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    // n asset tracks "t0.wav".. in a playlist of the given id.
    private static Playlist list(String id, int n)
    {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "Title " + i;
            types[i] = "asset";
        }
        // new String[n] holds only nulls, so these tracks have no description.
        return new Playlist.PlaylistExpander(id, "Audio613065/playlist")
                .addTracks(files, titles, new String[n], types).build();
    }

    private static List<Integer> walk(Playlist p, int steps)
    {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < steps; i++) {
            // The return value is ignored, so a step that fails at an end records the same index
            // again.
            p.moveToNext(Playlist.AdvanceReason.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void navigationFollowsRepeatAndShuffleModes()
    {
        Playlist p = list("A", 3);
        // A new playlist has no current track, so the first step goes to 0.
        assertEquals(-1, p.getCurrentIndex());
        // OFF: stops at either end, returning false there.
        assertEquals(List.of(0, 1, 2), walk(p, 3));
        // With repeat OFF at the last track, TRACK_END returns false and the index stays at 2.
        assertFalse(p.moveToNext(Playlist.AdvanceReason.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertTrue(p.moveToPrevious());
        // Two steps back go 2 to 1 to 0. A third at index 0 returns false.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK repeats at a track's end, but MANUAL moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK returns true at a track's end but stays on 0.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS wraps: next from 2 goes to 0, and previous from 0 goes back to 2.
        assertTrue(p.moveToNext(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());

        // SHUFFLE: every track once in the shuffled order, then the same order again; the display
        // order stays. Some of 20 shuffles of 8 tracks must differ from the display order.
        Playlist s = list("S", 8);
        s.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        s.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        boolean reordered = false;
        for (int round = 0; round < 20; round++) {
            // Each round reshuffles and resets the index to -1, so walk starts at the head of the
            // new shuffled order.
            s.shuffle();
            s.setCurrentIndex(-1);
            List<Integer> order = walk(s, 8);
            // Eight distinct indexes in eight steps means every track was visited exactly once.
            assertEquals(8, new HashSet<>(order).size());
            // Wrapping round under ALL_TRACKS repeats the same order instead of reshuffling.
            assertEquals(order, walk(s, 8));
            // Unless shuffle leaves the display order unchanged in all 20 rounds, at least one
            // walk differs from 0..7.
            reordered |= !order.equals(List.of(0, 1, 2, 3, 4, 5, 6, 7));
        }
        assertTrue(reordered);
        // getItem takes a display position, so position 3 is still t3.wav after shuffling.
        assertEquals("t3.wav", s.getItem(3).uri);
        assertTrue(s.isShuffledLike(s));
        assertFalse(s.isShuffledLike(null));
    }

    @Test
    public void identityContentAndItems()
    {
        Playlist a = list("A", 3);
        // isSamePlaylist compares the id only, so "A" with 2 tracks counts as the same as "A" with
        // 3.
        assertTrue(a.isSamePlaylist(list("A", 2)));
        assertFalse(a.isSamePlaylist(list("B", 3)));
        assertFalse(a.isSamePlaylist(null));
        // matches also needs the same tracks: the same id with 2 tracks fails, and so does a
        // different id with 3.
        assertTrue(a.matches(list("A", 3)));
        assertFalse(a.matches(list("A", 2)));
        assertFalse(a.matches(list("B", 3)));
        assertFalse(a.matches(null));
        // Positions outside the list, past the end or -1, give null instead of throwing.
        assertNull(a.getItem(3));
        assertNull(a.getUri(-1));

        AudioItem item = new AudioItem("t1.wav", "Title 1", null, AudioItem.Type.ASSET);
        // indexOf needs more than the uri, since the same uri with another title gives -1.
        // indexOfUri matches the uri alone.
        assertEquals(1, a.indexOf(item));
        assertEquals(-1, a.indexOf(new AudioItem("t1.wav", "Other", null, AudioItem.Type.ASSET)));
        assertEquals(2, a.indexOfUri("t2.wav"));
        assertTrue(AudioItem.areSame(a.getItem(1), item));
        assertFalse(AudioItem.areSame(null, item));
        // Two empty items are never the same as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));

        // Parcelable round trip.
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        // artist and year survive the Parcel round trip, and a null description stays null.
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals("1999", copy.year);
        assertNull(copy.description);
    }

    @Test
    public void loaderSavesAndLoadsJson() throws IOException
    {
        Playlist p = list("A", 3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(1);
        p.getItem(2).artist = "Artist";
        long before = System.currentTimeMillis();
        // The save records both modes, the current index and per-item fields. The timestamp must
        // fall between the times taken before the save and after the load.
        new Playlist.PlaylistLoader(p).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist back = loader.toPlaylist(context);
        assertTrue(back.matches(p));
        assertEquals("Audio613065/playlist", back.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(1, back.getCurrentIndex());
        assertEquals("Artist", back.getItem(2).artist);
        assertEquals(AudioItem.Type.ASSET, back.getItem(2).type);

        // A missing file surfaces as FileNotFoundException from load.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        out.close();
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        // FileNotFoundException is a subclass of IOException, so it is caught first. Bad content
        // must fail with a general IOException and mark the loader as failed.
        try {
            bad.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
        }
        assertTrue(bad.hasFailed());

        // A cancelled loader reads nothing.
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // With its state already CANCELLED, load reads nothing, so a missing file throws no
        // exception.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "missing.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void expanderReplacesRemotePlaylistByItsTracks() throws IOException
    {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/list.m3u", exchange -> {
            // The list holds three entries: a.mp3 with EXTINF 123 "First Song", base/live with
            // EXTINF -1 "Radio", and a bare b.mp3 line with no EXTINF.
            byte[] body = ("#EXTM3U\n#EXTINF:123,First Song\n" + base + "a.mp3\n\n"
                    + "#EXTINF:-1,Radio\n" + base + "live\nb.mp3\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Owner", "Path");
            Playlist p = expander.addTracks(
                    new String[] {"t0.wav", base + "list.m3u", "t2.wav"},
                    new String[] {"T0", "List", "T2"},
                    new String[] {"D0", "List description", "D2"},
                    new String[] {"asset", "playlist", "asset"}).build();
            assertFalse(expander.isRunning() || expander.isCancelled());
            // 5 = t0.wav + the three entries of list.m3u + t2.wav.
            assertEquals(5, p.size());
            assertEquals("T0", p.getItem(0).title);
            assertEquals(base + "a.mp3", p.getUri(1));
            assertEquals("First Song", p.getItem(1).title);
            // Expanded entries take the description of the list they came from.
            assertEquals("List description", p.getItem(1).description);
            assertTrue(p.getItem(1).isCacheable());
            AudioItem live = p.getItem(2);
            assertEquals("Radio", live.title);
            // The EXTINF -1 entry at base/live comes out as a live stream, which is a stream but
            // not cacheable.
            assertTrue(live.type.isLiveStream() && live.isStream() && !live.isCacheable());
            assertEquals(base + "b.mp3", p.getUri(3));
            // The entry without an EXTINF line comes out as a FILE track.
            assertEquals(AudioItem.Type.FILE, p.getItem(3).type);
            // t2.wav ends up at position 4, after the list's entries, and stays an asset.
            assertTrue(p.getItem(4).isAsset() && !p.getItem(4).isStream());
            assertEquals("Owner", p.id);
            assertEquals("Path", p.folder);

            // A list that cannot be downloaded fails the expansion.
            assertNull(new Playlist.PlaylistExpander("Owner", "Path").addTracks(
                    new String[] {base + "gone.m3u"}, new String[] {"x"}, new String[] {"x"},
                    new String[] {"playlist"}).build());

            // A cancelled expander adds nothing more.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Owner", "Path");
            // A download the server cannot answer makes build return null. An expander cancelled
            // before addTracks gives an empty playlist instead of null.
            cancelled.cancel();
            assertEquals(0, cancelled.addTracks(new String[] {base + "list.m3u"}, new String[] {"x"},
                    new String[] {"x"}, new String[] {"playlist"}).build().size());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }
}
