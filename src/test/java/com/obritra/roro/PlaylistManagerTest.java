/*
 * Drives PlaylistManager's save, load, expand and cancel actions by starting it through
 * AndroidHost. Each test checks the broadcasts the host collects, the status readStatus reports,
 * and the static last playlist that the manager shares with AudioService. That static state is
 * cleared before each test. fields and track flatten a Playlist into lists, so two playlists
 * compare by value. Other helpers write raw playlist files into the app's files folder and set the
 * status preference directly, to test the status queries.
 */
package com.obritra.roro;

import static com.obritra.roro.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Loading, expanding and saving playlists, through the IntentService as the system runs it (AndroidHost).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every intent targets this class, and the host stops it by this class.
     */
    private static final Class<PlaylistManager> MANAGER =
            PlaylistManager.class;

    @Before
    public void forgetPlaylists() {
        // Static fields outlive a test.
        setLastPlaylist(null);
        // Successful loads and expands set AudioService.playlist, as the assertSame checks show.
        // If it were left set, it would break the assertNull at the end of errorPaths.
        AudioService.playlist = null;
    }

    /** Saved, then loaded by a new instance. The text holds the format's separators. */
    @Test
    public void savedPlaylistLoadsBack() {
        AndroidHost host = new AndroidHost();
        // The name holds a pipe, a newline and a backslash, and later fields hold CR LF, '|' and
        // '='. A round trip therefore tests that saving and loading keep these characters intact.
        Playlist.Expander expander = new Playlist.Expander("p1", "Songs | more\nand \\ more");
        expander.basePath = "/sdcard/Music";
        expander.flags = 5;
        expander.options = "";
        Playlist playlist = expander.addTracks(new String[] {"a.mp3", "b.ogg"}, new String[] {"A", "B|C"},
                new String[] {"line 1\r\nline 2", "x=y"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
        setLastPlaylist(playlist);

        host.start(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.txt"));
        assertLast(host, PLAYLIST_SAVED, null);
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        // Stopping first makes the load run in a new instance, so only the saved file can supply
        // the result.
        host.stop(MANAGER);
        // Cleared so that any playlist read afterwards can only come from the load.
        setLastPlaylist(null);
        host.start(buildLoadIntent(host.app, "list.txt"));

        assertEquals("p1", assertLast(host, PLAYLIST_LOADED, null).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getLastPlaylist();
        // The load builds a new object, whose fields must all equal the saved one's.
        assertNotSame(playlist, loaded);
        assertEquals(fields(playlist), fields(loaded));
        assertSame(loaded, AudioService.playlist);
    }

    /** The last playlist's settings with the arrays' tracks, then saved. */
    @Test
    public void expandGivesTheArraysTracksThenSaves() {
        AndroidHost host = new AndroidHost();
        Playlist.Expander expander = new Playlist.Expander("p2", "Types");
        expander.basePath = "/base";
        expander.flags = 3;
        expander.extras = "x";
        // The one old track must be gone after the expand. subList(0, 6) at the asserts covers
        // only id, name, basePath, flags, options and extras, so the settings are kept but the
        // tracks are not compared.
        Playlist before = expander.addTracks(new String[] {"old.mp3"}, new String[0], new String[0], new String[0]).build();
        setLastPlaylist(before);

        // Four framework string arrays of different lengths, so the test shows how the shorter
        // arrays are filled out.
        host.start(intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.imProtocols)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.txt"));

        List<Intent> broadcasts = host.broadcasts;
        // The expand's broadcast comes before the save's, and these are the first two broadcasts.
        assertEquals(Arrays.asList(PLAYLIST_EXPANDED, PLAYLIST_SAVED),
                Arrays.asList(broadcasts.get(0).getAction(), broadcasts.get(1).getAction()));
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));

        Playlist expanded = getLastPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals(fields(before).subList(0, 6), fields(expanded).subList(0, 6));
        Resources resources = host.app.getResources();
        String[] files = resources.getStringArray(android.R.array.phoneTypes);
        String[] titles = resources.getStringArray(android.R.array.imProtocols);
        String[] descriptions = resources.getStringArray(android.R.array.emailAddressTypes);
        String[] types = resources.getStringArray(android.R.array.postalAddressTypes);
        int last = files.length - 1;
        // emailAddressTypes is the shorter array, so the last track has no description.
        assertTrue(descriptions.length < files.length);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(Arrays.asList(files[0], titles[0], descriptions[0], types[0]), track(expanded.tracks.get(0)));
        // The track count follows the files array, and a description or type missing from a
        // shorter array becomes an empty string.
        assertEquals(Arrays.asList(files[last], titles[last], "", ""), track(expanded.tracks.get(last)));

        // What was saved is the expanded playlist.
        host.start(buildLoadIntent(host.app, "expanded.txt"));
        assertEquals(fields(expanded), fields(getLastPlaylist()));
    }

    /** CANCEL, then LOAD on the same instance. */
    @Test
    public void loadAfterCancelIsCancelled() throws IOException {
        AndroidHost host = new AndroidHost();
        write(host, "list.txt", "id=p4\n");

        // Both starts go to the same instance, and the cancel still holds when the load arrives.
        // The load therefore ends with ERROR and CANCELLED_LOADING and stores no playlist.
        host.start(intent(ACTION_CANCEL));
        host.start(buildLoadIntent(host.app, "list.txt"));

        assertLast(host, ERROR, PlaylistStatus.CANCELLED_LOADING);
        assertTrue(host.broadcasts(PLAYLIST_LOADED).isEmpty());
        assertNull(getLastPlaylist());
    }

    /** The statuses in between last only while the worker runs, so they are written as the manager writes them. */
    @Test
    public void statusIsReadFromAnyContext() {
        AndroidHost host = new AndroidHost();
        // Before anything is written, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));

        putStatus(host, PlaylistStatus.LOADING);
        // The lists are isLoading, isBusy, isExpanding. EXPANDING counts as all three, SAVING as
        // busy only, and FRESH as none.
        assertEquals(Arrays.asList(true, false, false), loadingBusyExpanding(host));
        putStatus(host, PlaylistStatus.EXPANDING);
        assertEquals(Arrays.asList(true, true, true), loadingBusyExpanding(host));
        putStatus(host, PlaylistStatus.SAVING);
        assertEquals(Arrays.asList(false, true, false), loadingBusyExpanding(host));
        putStatus(host, PlaylistStatus.FRESH);
        assertEquals(Arrays.asList(false, false, false), loadingBusyExpanding(host));
    }

    @Test
    public void errorPaths() throws IOException {
        AndroidHost host = new AndroidHost();

        host.start(buildLoadIntent(host.app, "missing.txt"));
        assertLast(host, PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);

        // Without EXTRA_MAX_AGE_MILLISECS the max age is one day.
        write(host, "old.txt", "saved=1000\nid=old\n");
        // Built directly rather than with buildLoadIntent and with no max-age extra, so the
        // default limit applies.
        host.start(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.txt"));
        assertLast(host, PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);

        // A line with no '=' makes the parse fail, so nothing is loaded.
        write(host, "bad.txt", "id=bad\nnot a key and value\n");
        host.start(buildLoadIntent(host.app, "bad.txt"));
        assertLast(host, PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);

        // Here the result is an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        host.start(buildLoadIntent(host.app, ""));
        assertLast(host, ERROR, PlaylistStatus.ERROR_LOADING);

        // EXPAND with no array extras and no last playlist fails with ERROR_EXPANDING.
        host.start(intent(ACTION_EXPAND));
        assertLast(host, ERROR, PlaylistStatus.ERROR_EXPANDING);

        // Each of the five failed starts sent exactly one broadcast, and none of them stored a
        // playlist.
        assertEquals(5, host.broadcasts.size());
        assertNull(getLastPlaylist());
        assertNull(AudioService.playlist);
    }

    private static Intent intent(String action) {
        // An explicit intent naming the manager class, so the host delivers it to PlaylistManager.
        return new Intent(action, null, RuntimeEnvironment.getApplication(), MANAGER);
    }

    /** Checks the last broadcast's action and status (none when null), and returns it. */
    private static Intent assertLast(AndroidHost host, String action, PlaylistStatus status) {
        // Only the newest broadcast is checked; broadcasts from earlier starts stay in the list.
        Intent last = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals(action, last.getAction());
        // The status travels as the enum constant's name string.
        assertEquals(status == null ? null : status.name(), last.getStringExtra(EXTRA_STATUS));
        return last;
    }

    private static void putStatus(AndroidHost host, PlaylistStatus status) {
        // Writes STATUS straight into the preferences that the status queries read. This sets
        // states that otherwise exist only while the worker runs. The file name and key must match
        // the manager's.
        host.app.getSharedPreferences("com.obritra.roro.Audioplayer_1604612700_ac58fae853.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", status.name()).commit();
    }

    private static List<Boolean> loadingBusyExpanding(AndroidHost host) {
        // The order is fixed as loading, busy, expanding to match the asserted lists.
        return Arrays.asList(isLoading(host.app), isBusy(host.app), isExpanding(host.app));
    }

    private static List<Object> fields(Playlist playlist) {
        // The first six entries are the settings, which is why subList(0, 6) compares settings
        // without tracks.
        List<Object> fields = new ArrayList<>(Arrays.asList(playlist.id, playlist.name, playlist.basePath, playlist.flags,
                playlist.options, playlist.extras));
        for (Playlist.Track track : playlist.tracks)
            fields.add(track(track));
        return fields;
    }

    private static List<String> track(Playlist.Track track) {
        return Arrays.asList(track.file, track.title, track.description, track.type);
    }

    private static void write(AndroidHost host, String filename, String text) throws IOException {
        // Written to the app's private files folder, where the load action finds it by filename.
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
