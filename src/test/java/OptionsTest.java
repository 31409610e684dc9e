/*
 * Opens options (18) from the main menu and toggles two settings. Sound goes on, which relabels
 * entry 0 and starts track 1. Vibration goes off, which relabels entry 1 and is written to the
 * settings record after its first byte.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndVibrationToggleAndVibrationIsSaved() throws Exception {
        GameCanvas game = Play.start();
        Play.toMenu();
        Play.choose(18);
        assertEquals(6, game.screenState);
        Play.choose(22);
        assertTrue(game.soundEnabled);
        assertEquals(21, game.menuItems[0]);
        Play.frames(1);
        assertTrue(game.isPlaying(1));
        Play.choose(23);
        assertFalse(game.vibrationEnabled);
        assertEquals(24, game.menuItems[1]);
        DataInputStream settings = game.loadFromRMS("simscastaway_s");
        // The first byte is the language index, and the vibration flag follows it.
        settings.readByte();
        assertFalse(settings.readBoolean());
        Play.key(Play.SOFT_RIGHT);
        assertEquals(4, game.screenState);
    }
}
