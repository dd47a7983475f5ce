/*
 * Keeps a screen's tracks in display order and, separately, a shuffled play order, and moves a
 * current index through them by the repeat and shuffle modes. PlaylistExpander builds instances,
 * either straight from resource arrays or by downloading M3U lists that replace "playlist"
 * entries. PlaylistLoader writes an instance to an app-private JSON file and rebuilds it. Both
 * helpers keep a volatile LoaderState that another thread may set to CANCELLED, and their loops
 * check it between chunks, lines or entries.
 */
package com.caltatix.karolgsininternet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's playlist: its tracks in display order, the current track, and the repeat and shuffle
 * modes. id is the owner activity's class name; name and folder are the asset path of its tracks.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * Why the playlist moves on: the user asked (MANUAL), or the track ended (TRACK_END).
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_END
    }

    public enum PlaylistLoadMode
    {
        AUTOMATIC
    }

    /**
     * The only key isSamePlaylist and matches compare. A null id never matches, not even another
     * null id.
     */
    public String id;
    public String name;
    public String folder;
    /**
     * Defaults to OFF, and toPlaylist keeps that default when the saved file has no repeatMode
     * key.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader.save does not write this, so a restored playlist always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Index of the current track in display order, -1 for none.
    public int currentIndex = -1;

    // Fields the PlaylistManagers copy onto the expander so the expanded playlist keeps them.
    public int currentPosition;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String image;
    public String link;
    public String creator;
    public String annotation;
    public String info;
    public String metadata;
    public String options;
    public String extras;
    public String attributes;
    public int start;
    public int end;
    public int step;
    public int gap;

    /**
     * Display order. Only PlaylistExpander.build and PlaylistLoader.toPlaylist fill it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    // Play order in SHUFFLE: display indexes, made by shuffle(). Display order stays.
    private List<Integer> order;

    public AudioItem getItem(int index)
    {
        // An index out of range, -1 included, gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // No range check. An index outside the list makes getCurrentItem return null, and
        // moveToNext then starts from the first track in play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    /**
     * The uri of item index (its cache key), or null.
     */
    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item)
    {
        // Matches by AudioItem.isSameAs; when tracks repeat, the first match wins.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        // A null uri never matches; when uris repeat, the first track wins.
        for (int i = 0; i < items.size(); i++)
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        return -1;
    }

    /**
     * Same playlist (same id), whatever its tracks; null is not.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same id and the same tracks in the same display order.
     */
    public boolean matches(Object o)
    {
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        // Sizes are compared first so the loop can index other.items safely.
        if (!isSamePlaylist(other) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        return true;
    }

    /**
     * True when other plays in the same order: the same list, or the same tracks in the same play
     * order.
     */
    public boolean isShuffledLike(Playlist other)
    {
        // matches runs first, so playOrder runs only for playlists with the same tracks. playOrder
        // may shuffle either playlist as a side effect, and a SEQUENTIAL playlist compares its
        // display order with the other's play order.
        return other == this || (matches(other) && playOrder().equals(other.playOrder()));
    }

    /**
     * Makes a new random play order. The display order stays.
     */
    public void shuffle()
    {
        // Each index appears exactly once, so order is a permutation of 0..size-1. It goes stale
        // when the size changes, and playOrder then reshuffles.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
    }

    /**
     * Moves the current index to the next track in play order (the shuffled order in SHUFFLE).
     * With no current track it moves to the first one. On TRACK_END, ONE_TRACK keeps the current
     * track; MANUAL always moves on. After the last track ALL_TRACKS wraps to the first; OFF and
     * ONE_TRACK keep the last track current and return false.
     *
     * @return true when there is a track to play at the current index.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        // With an empty list there is nothing to play, and currentIndex stays as it is.
        if (items.isEmpty())
            return false;
        // Repeat-one holds only on TRACK_END and only with a valid current track. Without one the
        // method falls through and picks the first track.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK &&
                isValidIndex(currentIndex))
            return true;
        List<Integer> playOrder = playOrder();
        // An index missing from the play order (-1 or out of range) gives indexOf -1, so pos is 0,
        // the first track. Example: with 3 tracks, SEQUENTIAL and current 2 under OFF, pos 3 is
        // past the end, so the method returns false and current stays 2. With ALL_TRACKS, pos
        // becomes 0.
        int pos = playOrder.indexOf(currentIndex) + 1;
        if (pos >= playOrder.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            pos = 0;
        }
        currentIndex = playOrder.get(pos);
        return true;
    }

    /**
     * Moves the current index to the previous track in play order. Before the first track
     * ALL_TRACKS wraps to the last one; otherwise the first stays current and false is returned.
     * With no current track it moves to the first one.
     */
    public boolean moveToPrevious()
    {
        if (items.isEmpty())
            return false;
        List<Integer> playOrder = playOrder();
        // Example: with SHUFFLE order [2,0,1] and current 0, pos 1 moves back to 2. With current 2
        // at pos 0, ALL_TRACKS wraps to 1; otherwise the method returns false without moving.
        int pos = playOrder.indexOf(currentIndex);
        // With no current track the move goes to the first track in play order, not the last.
        if (pos == -1)
            pos = 0;
        else if (pos > 0)
            pos--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            pos = playOrder.size() - 1;
        else
            return false;
        currentIndex = playOrder.get(pos);
        return true;
    }

    // Display order when SEQUENTIAL; the shuffled order when SHUFFLE (made on first use).
    private List<Integer> playOrder()
    {
        // The shuffled order is reused until the size changes, so moving back and forth retraces
        // the same sequence. The stored list itself is returned, not a copy.
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            if (order == null || order.size() != items.size())
                shuffle();
            return order;
        }
        // SEQUENTIAL builds a fresh list on each call, and any stored shuffle order is kept for a
        // later switch back to SHUFFLE.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            sequential.add(i);
        return sequential;
    }

    /**
     * True when a track of the screen's arrays is a remote playlist, which the PlaylistManager
     * has to expand.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Scans the typesRes array and stops at the first entry that fromString maps to PLAYLIST.
        // An array without one gives false.
        for (String type : context.getResources().getStringArray(typesRes))
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST)
                return true;
        return false;
    }

    /**
     * Called before comparing playlists. There is no state to check.
     */
    public static void checkState()
    {
    }

    /**
     * Saves a playlist as JSON, with the time it was saved, to an app-private file and reads it
     * back. The manager's main thread cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState
        {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because CANCELLED may be set from the main thread while load runs elsewhere.
         * load checks it between chunks and leaves CANCELLED in place at its later state changes.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the file was saved, in epoch milliseconds.
        public long timestamp;
        /**
         * Set only by the one-argument constructor, and save reads its fields.
         */
        private Playlist playlist;
        /**
         * The parsed file, which load keeps for toPlaylist. It stays null until a load gets past
         * parsing.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file. FileNotFoundException when it is missing, another IOException when it
         * cannot be read or is no playlist. Returns early once cancelled.
         */
        public void load(Context context, String fileName) throws IOException
        {
            // Already cancelled: returns without touching state or opening the file.
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try
            {
                // A missing file raises FileNotFoundException, which passes through the catch
                // unwrapped.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    // A chunk read after the cancel is dropped, because the loop stops before
                    // writing it.
                    while ((n = in.read(buffer)) != -1 && !isCancelled())
                        bytes.write(buffer, 0, n);
                } finally
                {
                    in.close();
                }
                // Cancelled during the read: json stays null, so a later toPlaylist throws.
                if (isCancelled())
                    return;
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key fails here with JSONException and is rethrown as
                // IOException, so it counts as no playlist.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e)
            {
                // A cancel that arrives during a failed load keeps CANCELLED rather than FAILED,
                // and the exception is still thrown.
                if (!isCancelled())
                    state = LoaderState.FAILED;
                // Callers only ever see IOException, because JSONException is wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (!isCancelled())
                state = LoaderState.FINISHED;
        }

        /**
         * Writes the playlist and the current time to the file.
         */
        public void save(Context context, String fileName) throws IOException
        {
            // save has no cancellation checks.
            state = LoaderState.RUNNING;
            try
            {
                Playlist p = playlist;
                JSONObject o = new JSONObject();
                // The same value goes into the file and into the field, so timestamp matches what
                // a later load reads back.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("folder", p.folder);
                // A null mode leaves no key, and toPlaylist then keeps its defaults, OFF and
                // SEQUENTIAL.
                o.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
                o.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
                o.put("currentIndex", p.currentIndex);
                o.put("currentPosition", p.currentPosition);
                o.put("description", p.description);
                o.put("category", p.category);
                o.put("author", p.author);
                o.put("artwork", p.artwork);
                o.put("image", p.image);
                o.put("link", p.link);
                o.put("creator", p.creator);
                o.put("annotation", p.annotation);
                o.put("info", p.info);
                o.put("metadata", p.metadata);
                o.put("options", p.options);
                o.put("extras", p.extras);
                o.put("attributes", p.attributes);
                o.put("start", p.start);
                o.put("end", p.end);
                o.put("step", p.step);
                o.put("gap", p.gap);
                // Each track is stored by uri, title, description, artist, album, year and type
                // only. The shuffle order is not stored, so a restored SHUFFLE playlist reshuffles
                // on first use.
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items)
                {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("type", item.type == null ? null : item.type.name());
                    array.put(i);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces an existing file of that name rather than appending to it.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally
                {
                    out.close();
                }
            } catch (IOException | JSONException e)
            {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoaderState.FINISHED;
        }

        /**
         * Rebuilds the playlist read by load.
         */
        public Playlist toPlaylist(Context context) throws IOException
        {
            // A save alone leaves json null, so this needs a load that got as far as parsing.
            if (json == null)
                throw new IOException("No playlist loaded");
            try
            {
                Playlist p = new Playlist();
                JSONObject o = json;
                p.id = string(o, "id");
                p.name = string(o, "name");
                p.folder = string(o, "folder");
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an IOException, as with malformed JSON.
                if (o.has("repeatMode"))
                    p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                if (o.has("shuffleMode"))
                    p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                // A missing currentIndex gives -1, no current track, and the value is not checked
                // against the number of items.
                p.currentIndex = o.optInt("currentIndex", -1);
                p.currentPosition = o.optInt("currentPosition");
                p.description = string(o, "description");
                p.category = string(o, "category");
                p.author = string(o, "author");
                p.artwork = string(o, "artwork");
                p.image = string(o, "image");
                p.link = string(o, "link");
                p.creator = string(o, "creator");
                p.annotation = string(o, "annotation");
                p.info = string(o, "info");
                p.metadata = string(o, "metadata");
                p.options = string(o, "options");
                p.extras = string(o, "extras");
                p.attributes = string(o, "attributes");
                p.start = o.optInt("start");
                p.end = o.optInt("end");
                p.step = o.optInt("step");
                p.gap = o.optInt("gap");
                // items is required, so a file without it is rejected.
                JSONArray array = o.getJSONArray("items");
                for (int n = 0; n < array.length(); n++)
                {
                    JSONObject i = array.getJSONObject(n);
                    // A track without a type gets a null Type rather than a default.
                    String type = string(i, "type");
                    AudioItem item = new AudioItem(string(i, "uri"), string(i, "title"),
                            string(i, "description"), type == null ? null : AudioItem.Type.valueOf(type));
                    item.artist = string(i, "artist");
                    item.album = string(i, "album");
                    item.year = string(i, "year");
                    p.items.add(item);
                }
                return p;
            } catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException(e);
            }
        }

        // A missing key (a null value is not written) gives null.
        private static String string(JSONObject o, String key) throws JSONException
        {
            return o.has(key) ? o.getString(key) : null;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, track types).
     * The screen uses it with resource ids; the PlaylistManager with the arrays themselves, where
     * each "playlist" entry (an M3U list at an http URL) is downloaded and replaced by its tracks.
     */
    public static class PlaylistExpander
    {
        /**
         * build() copies playlistPath into both name and folder, and ownerClassName into id.
         */
        public String playlistPath;
        public String ownerClassName;
        // Set by the screens, read by nothing.
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        /**
         * These are passed to build() as they are, and currentIndex is not checked against the
         * tracks added.
         */
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;

        // Copied from the playlist being expanded (see Playlist).
        public int currentPosition;
        public String description;
        public String category;
        public String author;
        public String artwork;
        public String image;
        public String link;
        public String creator;
        public String annotation;
        public String info;
        public String metadata;
        public String options;
        public String extras;
        public String attributes;
        public int start;
        public int end;
        public int step;
        public int gap;

        /**
         * Collects tracks in call order across addTracks calls, and build() copies them into the
         * Playlist.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the download loops. Only the
         * String[] addTracks moves it out of PENDING.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * For the screen's side; the context is not kept.
         */
        public PlaylistExpander(Context context)
        {
        }

        /**
         * For the manager's side: id is the owner class name, name the playlist path.
         */
        public PlaylistExpander(String id, String name)
        {
            this.ownerClassName = id;
            this.playlistPath = name;
        }

        /**
         * Adds one track per entry of the resource arrays, as it is.
         */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descs, int types)
        {
            // The files array sets the count, and shorter arrays give null titles, descriptions or
            // types through at(). Nothing is downloaded, so a playlist entry stays a single track.
            Resources res = context.getResources();
            String[] f = res.getStringArray(files);
            String[] t = res.getStringArray(titles);
            String[] d = res.getStringArray(descs);
            String[] y = res.getStringArray(types);
            for (int i = 0; i < f.length; i++)
                items.add(new AudioItem(f[i], at(t, i), at(d, i), AudioItem.Type.fromString(at(y, i))));
            return this;
        }

        /**
         * Adds one track per entry; a "playlist" entry is downloaded and replaced by the tracks it
         * lists. A failed download makes build() return null. Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descs, String[] types)
        {
            // Once cancelled, further calls add nothing.
            if (isCancelled())
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            // The cancel flag is checked per entry here and per line in addM3u. Tracks added
            // before the cancel stay, and build() still returns them.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem.Type type = AudioItem.Type.fromString(at(types, i));
                if (type != AudioItem.Type.PLAYLIST)
                {
                    items.add(new AudioItem(files[i], at(titles, i), at(descs, i), type));
                    continue;
                }
                try
                {
                    addM3u(files[i], at(descs, i));
                } catch (IOException e)
                {
                    e.printStackTrace();
                    // The first failed list ends the whole call, so later entries are not added
                    // and build() returns null.
                    if (!isCancelled())
                        state = PlaylistLoader.LoaderState.FAILED;
                    return this;
                }
            }
            if (!isCancelled())
                state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        // Downloads an M3U list and adds its entries; "#EXTINF:seconds,title" names the next
        // entry, and a length of -1 marks a live stream.
        private void addM3u(String url, String description) throws IOException
        {
            // base also resolves relative entries below.
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try
            {
                // Only 200 is accepted, and the status code is read again for the message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        int comma = line.indexOf(',');
                        // Example: in "#EXTINF:-1,Radio" the comma is at 10, so the length is "-1"
                        // (live) and the title is "Radio". Without a comma, the whole rest is the
                        // length and the title is null.
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = length.trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Other # lines and blank lines are skipped, leaving title and live
                        // untouched. Relative lines resolve against the list's URL, so a bare file
                        // name lands beside the list. A line that is no URL throws
                        // MalformedURLException, an IOException, and fails the expansion.
                        String uri = new URL(base, line).toString();
                        // Without an EXTINF title the uri doubles as the title. title and live are
                        // then reset so they apply to one entry only.
                        items.add(new AudioItem(uri, title != null ? title : uri, description,
                                live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally
            {
                connection.disconnect();
            }
        }

        private static String at(String[] array, int i)
        {
            // A null or shorter array gives null for the missing entry.
            return array != null && i < array.length ? array[i] : null;
        }

        public void cancel()
        {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * The playlist: id = owner class, name and folder = playlist path. Null when a download
         * failed.
         */
        public Playlist build()
        {
            // Only FAILED gives null, so a cancelled or never-run expander still builds from the
            // tracks it has.
            if (state == PlaylistLoader.LoaderState.FAILED)
                return null;
            Playlist p = new Playlist();
            p.id = ownerClassName;
            p.name = playlistPath;
            p.folder = playlistPath;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            p.currentPosition = currentPosition;
            p.description = description;
            p.category = category;
            p.author = author;
            p.artwork = artwork;
            p.image = image;
            p.link = link;
            p.creator = creator;
            p.annotation = annotation;
            p.info = info;
            p.metadata = metadata;
            p.options = options;
            p.extras = extras;
            p.attributes = attributes;
            p.start = start;
            p.end = end;
            p.step = step;
            p.gap = gap;
            // The AudioItem objects are shared with the expander, not copied.
            p.items.addAll(items);
            return p;
        }
    }
}
