/*
 * Checks both pause paths. pauseApp stops the menu music until startApp restarts it. hideNotify on
 * the island pauses the loop, opens the in-game menu and freezes the clock, until showNotify and
 * closing the menu let time run again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseStopsTheLoopAndMusicAndOpensTheMenu() throws Exception {
        final GameCanvas game = Play.start();
        Play.key(Play.SOFT_LEFT);
        // Cuts the intro short so the menu music starts.
        game.introTime = 6000;
        Play.waitFor("the menu music", new Play.Condition() {
            public boolean holds() {
                return game.isPlaying(0);
            }
        });
        Play.midlet().pauseApp();
        Play.waitFor("the pause", new Play.Condition() {
            public boolean holds() {
                return game.wasPaused;
            }
        });
        assertFalse(game.isPlaying(0));
        Play.midlet().startApp();
        Play.waitFor("the menu music again", new Play.Condition() {
            public boolean holds() {
                return game.isPlaying(0);
            }
        });
        Play.toIsland(295);
        game.hideNotify();
        Play.waitFor("the pause", new Play.Condition() {
            public boolean holds() {
                return game.wasPaused;
            }
        });
        assertTrue(game.menuOpen);
        // The clock is read before and after 500 ms to show it stood still.
        int time = game.elapsedTime;
        Thread.sleep(500);
        assertEquals(time, game.elapsedTime);
        game.showNotify();
        // Waits for the loop to leave its paused state, since frames stamped while paused would be
        // counted otherwise.
        Play.resumed();
        Play.key(Play.SOFT_RIGHT);
        Play.frames(2);
        assertTrue(game.elapsedTime > time);
    }
}
