/*
 * Checks PlaylistAdapter in a plain RecyclerView against a three-track playlist with track 1
 * current. It covers row titles, the state icon on the current row, which follows the playlist's
 * playbackState, and the delivery of taps and long presses to the two callbacks with their row
 * positions. The main looper is idled after every data change so rows are bound and laid out
 * before they are looked up.
 */
package com.caltatix.karolgsininternet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
{
    @Test
    public void rowsShowCurrentTrackAndPassTapsAndLongPresses()
    {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("Owner", "Path").addTracks(
                new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        // Index 1 is current, so row 1 ("B") must show the state icon and row 0 must have it GONE.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Playing;
        List<String> calls = new ArrayList<>();
        // The first lambda records taps and the second records context-menu calls with the menu's
        // size, so the final assertion checks both the order and the content of the callbacks.
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                position -> calls.add("tap " + position),
                (menu, position) -> calls.add("menu " + position + " items " + menu.size()),
                null, R.layout.audio_list_row_audio613065);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        activity.setContentView(recyclerView);
        adapter.setPlaylist(playlist);
        // Idling runs the pending layout pass; without it findViewByPosition would find no rows.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("B", ((TextView) row(recyclerView, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(R.drawable.ic_row_playing, stateIcon(recyclerView, 1));
        assertEquals(View.GONE, row(recyclerView, 0).findViewById(R.id.row_state).getVisibility());
        playlist.playbackState = AudioService.PlaybackState.Paused;
        // Changing playbackState does not redraw rows by itself. notifyDataSetChanged followed by
        // idling rebinds them, so row 1 switches from the playing icon to the paused one.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_row_paused, stateIcon(recyclerView, 1));
        assertEquals("C", ((PlaylistAdapter) recyclerView.getAdapter()).getItem(2).title);

        row(recyclerView, 2).performClick();
        row(recyclerView, 0).performLongClick();
        // "menu 0 items 0" shows that the long press on row 0 reached the menu callback with an
        // empty menu.
        assertEquals(List.of("tap 2", "menu 0 items 0"), calls);
    }

    private static View row(RecyclerView recyclerView, int position)
    {
        // Gives null for a position that is not laid out. All three rows fit in the activity here.
        return recyclerView.getLayoutManager().findViewByPosition(position);
    }

    private static int stateIcon(RecyclerView recyclerView, int position)
    {
        ImageView state = row(recyclerView, position).findViewById(R.id.row_state);
        // Checking visibility first makes a hidden icon fail here, not later on the drawable.
        assertEquals(View.VISIBLE, state.getVisibility());
        // Icons are compared by the resource id each drawable was inflated from, not by drawable
        // instance.
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }
}
