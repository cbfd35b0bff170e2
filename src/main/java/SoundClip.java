/*
 * Wraps one media Player for a WAV resource: load creates and prefetches it once, unload closes
 * and drops it, and restart stops and starts it. If loading fails the player stays null, and every
 * other method then does nothing or reports that it has not started.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundClip {
    private final String fileName;
    private Player player;

    protected SoundClip(String fileName) {
        this.fileName = fileName;
    }

    protected final void load() {
        if (player != null) {
            return;
        }
        try {
            // Prefetching at load time means restart does not pay that cost when it plays.
            player = Manager.createPlayer(getClass().getResourceAsStream(fileName), "audio/x-wav");
            player.prefetch();
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
    }

    protected final void unload() {
        if (player == null) {
            return;
        }
        player.close();
        player = null;
    }

    protected final boolean isStarted() {
        if (player == null) {
            return false;
        }
        if (player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    protected final void restart() {
        if (player != null) {
            try {
                player.stop();
                player.start();
            } catch (MediaException ex) {
            }
        }
    }
}
