/*
 * Checks the six-entry sound list: players for sounds that do not loop exist at load, and looping
 * ones are created on first play. After the intro, the menu music plays. While paused, playing
 * sound 1 stops sound 0, and asking for sound 0 while sound 1 plays does not start it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theSoundListPlaysByPriority() throws Exception {
        final GameCanvas game = Play.start();
        assertEquals(6, game.players.length);
        // Sounds that do not loop are made ready at load; the looping ones on first play.
        assertNotNull(game.players[1]);
        assertNull(game.players[0]);
        Play.key(Play.SOFT_LEFT);
        // Setting introTime to 6000 ends the intro at once, so the menu music starts without
        // waiting.
        game.introTime = 6000;
        Play.waitFor("the menu music", new Play.Condition() {
            public boolean holds() {
                return game.isPlaying(0);
            }
        });
        Play.pause();
        game.playMusic(1);
        assertTrue(game.isPlaying(1));
        assertFalse(game.isPlaying(0));
        game.playMusic(0);
        assertFalse(game.isPlaying(0));
        Play.resume();
    }
}
