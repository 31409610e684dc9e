/*
 * Checks the two ways the game ends, each of which saves first. Exit from the main menu stops the
 * frame loop and leaves a save record. destroyApp on the MIDlet sets the quit flag and writes the
 * state that loadGame reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitFromTheMenuSavesAndEnds() throws Exception {
        final GameCanvas game = Play.start();
        Play.toMenu();
        Play.choose(16);
        game.keyPressed(Play.SOFT_LEFT);
        Play.waitFor("the end", new Play.Condition() {
            public boolean holds() {
                return game.quitRequested;
            }
        });
        Thread.sleep(300);
        // Two reads of lastFrameTime, 300 ms apart, must match, showing the loop no longer stamps
        // frames.
        long last = GameCanvas.lastFrameTime;
        Thread.sleep(300);
        assertEquals(last, GameCanvas.lastFrameTime);
        assertEquals(12, game.loadFromRMS("simscastaway").readByte());
    }

    @Test
    public void destroyAppSavesTheGame() throws Exception {
        GameCanvas game = Play.island();
        Play.enter(26, 28, Play.DOWN);
        Play.closeBoxes();
        Play.key(Play.FIRE);
        // The gathering runs in the frame after the key.
        Play.frames(1);
        Play.midlet().destroyApp(true);
        assertTrue(game.quitRequested);
        // A stale count that loadGame must overwrite with the saved 1.
        game.itemCounts[0] = 5;
        game.loadGame();
        assertEquals(1, game.itemCounts[0]);
    }
}
