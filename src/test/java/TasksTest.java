/*
 * Plays the first four tasks through the keys and checks their unlocks, completions, level
 * openings and map changes. Task 0 asks for wood; using it from the items page completes it and
 * opens level 2. Level 2's spot completes task 1. Task 2 runs once 4 wood are held and builds a
 * shelter, which makes a tile solid. Sleeping in the shelter completes task 3 and opens level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TasksTest {
    @Test
    public void theFirstTasksUnlockCompleteAndOpenLevels() throws Exception {
        final GameCanvas game = Play.island();
        // A 5 ms frame interval speeds up the wait for the first box; it is set back to 100 once
        // the box opens.
        game.frameInterval = 5;
        Play.waitFor("task 0", new Play.Condition() {
            public boolean holds() {
                return game.boxOpen;
            }
        });
        game.frameInterval = 100;
        assertTrue(game.isStepUnlocked(0));
        // The task's box may already be open, or it may have been logged as a line instead.
        assertTrue(game.boxOpen || game.lines.contains(game.formatTwo(game.getString(174), game.getString(179),
                game.formatOne(game.getString(209), game.playerName)) + "\nbox"));
        Play.closeBoxes();
        // Wood from the trees, used from the items page: task 0 is done and the cove opens.
        Play.enter(6, 6, Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitFor("the wood", new Play.Condition() {
            public boolean holds() {
                return 4 == game.itemCounts[1];
            }
        });
        Play.closeBoxes();
        Play.key(Play.POUND);
        Play.frames(1);
        Play.key(Play.FIRE);
        assertTrue(game.isStepCompleted(0));
        assertTrue(game.isStepUnlocked(1));
        assertEquals(1, game.unlockedLevels[2]);
        Play.key(Play.POUND);
        Play.travel(18, 2, 2);
        assertTrue(game.visitedLevels[2]);
        // The spot in the cove: task 1 done, task 2 (shelter) needs 4 wood.
        Play.enter(25, 22, Play.DOWN);
        assertTrue(game.isStepCompleted(1));
        assertTrue(game.isStepUnlocked(2));
        Play.travel(18, 37, 0);
        Play.enter(6, 6, Play.DOWN);
        Play.key(Play.FIRE);
        Play.waitFor("task 2 in progress", new Play.Condition() {
            public boolean holds() {
                return game.isStepInProgress(2);
            }
        });
        Play.travel(18, 2, 2);
        Play.enter(12, 4, Play.DOWN);
        assertTrue(game.isStepCompleted(2));
        // Building the shelter uses 4 of the 7 wood and makes the tile at (11, 2) solid.
        assertEquals(3, game.itemCounts[1]);
        assertEquals(1, game.getCollision(11 * 16, 2 * 16));
        // Sleep in the shelter: task 3 done, the jungle opens.
        Play.closeBoxes();
        Play.hold(Play.LEFT, 3);
        Play.hold(Play.UP, 3);
        assertEquals(3, game.activeScene);
        Play.key(Play.FIRE);
        Play.waitFor("the night", new Play.Condition() {
            public boolean holds() {
                return game.isStepCompleted(3);
            }
        });
        assertTrue(game.isStepUnlocked(4));
        assertEquals(1, game.unlockedLevels[1]);
        // Bit 0 of player[5] is expected to be clear after the night.
        assertFalse(0 != (game.player[5] & 1));
    }
}
