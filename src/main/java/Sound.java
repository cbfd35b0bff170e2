/**
 * Plays one of five WAV effects by index from a table of SoundClips built when the class loads,
 * and ignores requests while disabled or while the last started clip is still playing.
 * setEnabled(true) loads every clip's player and setEnabled(false) closes them.
 */
public final class Sound {
    /**
     * A clip with no file never loads, so the first play finds nothing playing.
     */
    private static SoundClip current = new SoundClip(null);
    private static final String[] FILE_NAMES = {"/xplod1.wav", "/xplosion.wav", "/powerup.wav", "/bombdrop.wav", "/xplod2.wav"};
    private static final SoundClip[] clips = new SoundClip[FILE_NAMES.length];
    private static boolean enabled;

    static {
        for (byte i = 0; i < FILE_NAMES.length; i++) {
            clips[i] = new SoundClip(FILE_NAMES[i]);
        }
    }

    protected static void play(int index) {
        if (enabled && !current.isStarted()) {
            (current = clips[index]).restart();
        }
    }

    protected static void setEnabled(boolean on) {
        if (on) {
            if (!enabled) {
                enabled = true;
                for (byte i = 0; i < clips.length; i++) {
                    clips[i].load();
                }
            }
        } else if (enabled) {
            enabled = false;
            for (byte i = 0; i < clips.length; i++) {
                clips[i].unload();
            }
            current.unload();
        }
    }
}
