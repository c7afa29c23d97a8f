/*
 * Plays MIDI resources chosen by index through one static Player, caching the bytes of the last
 * loaded song so playing the same index again skips reading the resource. Indices 0 and 1 are
 * music and follow musicOn; the others are effects and follow soundOn. Starting a song stops and
 * closes whatever was playing first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer extends ScreenRenderer {
	public final static int SONG_LOADING = 0;

    private static String[] songs = {
        "/intro.mid",
        "/song.mid",
        "/open.mid",
        "/move_snake_small.mid",
        "/move_snake_big.mid",
        "/move_snake_small_1.mid",
        "/move_snake_big_1.mid",
        "/swap.mid",
        "/done.mid",
        "/win_1.mid"
    };
    public int songCount = SoundPlayer.songs.length;

    static Player player = null;
    static byte[] songData;
    static String currentSong;
	public boolean suppressNext = false;

    public SoundPlayer() {
        // The first playSong after construction prepares its player but does not start it.
        this.suppressNext = true;
    }

	private boolean isPlayable(int song) {
        // Filter out music if disabled in game.
        if (song > 1 && !GameData.soundOn) {
            return false;
        }
        if (song <= 1 && !GameData.musicOn) {
            return false;
        }

        return song >= 0 && song < this.songCount;
    }

    /* Plays/ interrupts the current player, if any (for any game/effect). */
    public final void playSong(int song, boolean isLoop) {
        if (!this.isPlayable(song)) return;

        // Switch caches?
        String path = SoundPlayer.songs[song];
        // Only a different path reloads, so the cache holds one song at a time.
        if (!path.equals(currentSong)) {
            // Release previous data and free memory.
            SoundPlayer.clearCache();
            currentSong = path;
            this.loadSong(path);
        }

        try {
            // Kill if busy.
            if (player != null) {
                player.stop();
                player.close();
            }

            // Create player
            player = Manager.createPlayer(new ByteArrayInputStream(
                songData), "audio/midi");

            player.realize();

            player.prefetch();
            // -1 loops without end; 1 plays once.
            player.setLoopCount((isLoop) ? -1 : 1);

	        if (this.suppressNext) {
		        this.suppressNext = false;
		        return;
	        }
            player.start();
        } catch(Exception ex) {
            System.out.println("exception playSound()");
        }
    }

	private static void clearCache() {
		SoundPlayer.songData = null;
		SoundPlayer.currentSong = null;
	}

	private void loadSong(String path) {
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(path);
			final byte[] data = new byte[1024];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int length = 0;
			// Copies the resource in 1024-byte chunks until read returns -1.
			while ((length = is.read(data)) != -1) {
				if (length > 0) {
					out.write(data, 0, length);
				}
			}

			// Return all data as an array of bytes.
			out.flush();
			out.close();

			// Cache binary data.
			SoundPlayer.songData = out.toByteArray();
		} catch (final IOException ex) {
		} finally {
			try {
				is.close();
			} catch (final Exception ex) {
			}
		}
    }

    /* Stops the current sound */
    private static void stopPlayer() {
		try {
			if (player != null) {
				// Calls realize instead of close, so player stays set and the next playSong closes
				// it.
				player.stop();
                player.realize();
			}
        } catch (MediaException ex) {
          System.out.println("exception stopSound()");
        }
    }

    public final void stopSound() {
        SoundPlayer.stopPlayer();
    }
}
