/*
 * Writes a partial download file at the movie's cache path plus ".part" and reads it through
 * MovieDataSource. In the first test a second thread appends to that file and then renames it to
 * the movie path. Reads past the downloaded bytes block until the file grows or is renamed. They
 * throw an IOException once nothing arrives within the stall timeout given to open.
 */
package com.elvovia.ad.internal.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvovia.ad.Logger;
import com.elvovia.ad.internal.AdException;
import com.elvovia.ad.internal.cache.CachedResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The partial cache player's reads of a movie that is still downloading.
@RunWith(RobolectricTestRunner.class)
public class MovieDataSourceTest {

    private final List<String> events = new ArrayList<>();
    private final File movie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "movie");
    /**
     * Renaming this file to the movie path is what marks the download as done.
     */
    private final File part = new File(this.movie.getPath() + ".part");

    private MovieDataSource open(int stallTimeoutMs) throws IOException {
        Files.write(this.part.toPath(), "abc".getBytes());
        MovieDataSource source = new MovieDataSource(RuntimeEnvironment.getApplication(), new Logger());
        source.open(new CachedResource(this.movie), null, new MoviePlayer.Listener() {
            public void onMoviePlayerPrepare(MoviePlayer player) { }
            public void onMovieProgress(MoviePlayer player) { }
            public void onMovieBuffering(MoviePlayer player) { events.add("buffering"); }
            public void onMovieRendered(MoviePlayer player) { events.add("rendered"); }
            public void onMoviePlayerComplete(MoviePlayer player) { }
            public void handleError(AdException adException) { }
        }, stallTimeoutMs);
        return source;
    }

    @Test
    public void readsWhatIsDownloadedAndWaitsForTheRest() throws Exception {
        MovieDataSource source = open(5000);
        byte[] buffer = new byte[10];
        // The size stays -1 while only the part file exists.
        assertEquals(-1, source.getSize());
        // Asks for 10 bytes but gets the 3 already written, rather than blocking for more.
        assertEquals(3, source.readAt(0, buffer, 0, 10));

        Thread download = new Thread(() -> {
            try {
                // The 200 and 100 ms delays stay well under the 5000 ms stall timeout, so the read
                // below waits instead of failing.
                Thread.sleep(200);
                try (FileOutputStream out = new FileOutputStream(this.part, true)) {
                    out.write("de".getBytes());
                }
                Thread.sleep(100);
                assertTrue(this.part.renameTo(this.movie));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        download.start();
        // past the downloaded part: waits until the download goes on
        assertEquals(2, source.readAt(3, buffer, 0, 10));
        assertEquals("abcde".substring(3), new String(buffer, 0, 2));
        download.join();
        // the download is done: the end of the movie
        assertEquals(-1, source.readAt(5, buffer, 0, 10));
        // After the rename the size is known: 3 + 2 = 5 bytes.
        assertEquals(5, source.getSize());
        // Runs the tasks queued on the main looper, so listener calls posted there show up before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("buffering", "rendered"), this.events);
        source.close();
    }

    @Test
    public void aDownloadThatStopsFailsTheReadAfterTheStallTimeout() throws Exception {
        MovieDataSource source = open(100);
        try {
            // Offset 3 is the end of "abc", and nothing appends to or renames the file, so the
            // read waits past 100 ms and throws.
            source.readAt(3, new byte[10], 0, 10);
            fail();
        } catch (IOException e) {
            assertTrue(source.timedOut);
        }
        source.close();
    }
}
