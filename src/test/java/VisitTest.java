import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class VisitTest {
    /** Random numbers that are always this value, so the chat's action is known. */
    static Random always(final int value) {
        // Only nextInt() is overridden; nextInt(int) and the other methods still draw from the
        // normal sequence.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @Test
    public void greetingCommandsGiftAndLikedActions() throws Exception {
        final GameCanvas game = Play.island();
        Play.pause();
        game.unlockStep(4);
        // Refreshing level 0 makes the newly unlocked step take effect without travelling.
        game.refreshLevel0();
        Play.resume();
        Play.closeBoxes();
        // Washing at the pool (growth) comes first: no visit without it.
        Play.enter(30, 8, Play.RIGHT);
        Play.closeBoxes();
        Play.key(Play.FIRE);
        Play.waitFor("the growth scene to end", new Play.Condition() {
            public boolean holds() {
                return -1 == game.activeScene;
            }
        });
        assertTrue(game.lastGrowthTime > 10200);
        Play.closeBoxes();
        Play.enter(10, 27, Play.UP);
        assertEquals(0, game.activeScene);
        assertTrue(game.isStepCompleted(4));
        Play.closeBoxes();
        int tom = game.indexOfCharacter(1);
        // -1 marks a character not yet met.
        assertEquals(-1, game.characters[tom][5]);
        Play.key(Play.FIRE);
        Play.commands();
        // First meeting: Tom greets first and the relation starts at 0, plus the greeting's 5.
        assertEquals(5, game.characters[tom][5]);
        assertArrayEquals(new int[] { 119, 121, 122, 123, 125 }, game.menuItems);
        // A gift with none at hand is refused; with a sardine it raises the relation.
        Play.choose(121);
        // With no gift item at hand, the relation stays at 5.
        Play.commands();
        assertEquals(5, game.characters[tom][5]);
        Play.pause();
        game.itemCounts[24] = 1;
        Play.resume();
        Play.choose(121);
        Play.commands();
        // The gift's outcome is a liked one: 30 and 5.
        assertEquals(40, game.characters[tom][5]);
        assertEquals(1, game.characters[tom][10]);
        assertEquals(0, game.itemCounts[24]);
        // Chat: a liked action (383) gives +5, another (388) with an even draw -5.
        GameCanvas.RAND = always(0);
        Play.choose(119);
        Play.commands();
        assertEquals(45, game.characters[tom][5]);
        // A draw of 2 picks 388, which is not liked, and the draw is even, so the relation falls
        // by 5.
        GameCanvas.RAND = always(2);
        Play.choose(119);
        Play.commands();
        assertEquals(40, game.characters[tom][5]);
        // RAND is static, so a fresh Random keeps later tests from getting fixed draws.
        GameCanvas.RAND = new Random();
        // Story: the next task (6) unlocks, and Tom's wish (26) is done.
        Play.choose(122);
        Play.commands();
        assertTrue(game.isStepUnlocked(6));
        assertTrue(game.isStepCompleted(26));
        // Leaving the visit sets sceneState back to 0.
        Play.choose(125);
        assertEquals(0, game.sceneState);
        // The friends page shows Tom with his relation.
        Play.closeBoxes();
        Play.hold(Play.DOWN, 3);
        Play.key(Play.SOFT_RIGHT);
        Play.choose(285);
        Play.frames(1);
        // Only Tom, the one character met, is listed.
        assertEquals(1, game.lineCount);
    }
}
