/*
 * Checks the clock and the needs on the island. Food falls 5 when the hour passes, and gathering
 * logs a line. Zero energy forces a recovery scene that leaves energy at 25. An hour with no food
 * warns the player and then asks a question: one answer continues with food at 80, and the other
 * goes back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TimeNeedsTest {
    GameCanvas game;

    @Before
    public void onTheIsland() throws Exception {
        game = Play.island();
    }

    @Test
    public void theClockRunsAndNeedsFallAndChangesAreLogged() throws Exception {
        int food = game.getStat(1);
        // 602 ticks is just over an hour, so exactly one hourly fall applies and the clock shows
        // 18.
        Play.passTime(602);
        Play.closeBoxes();
        assertEquals(food - 5, game.getStat(1));
        assertEquals(18, game.gameHour);
        Play.enter(26, 28, Play.DOWN);
        Play.closeBoxes();
        Play.key(Play.FIRE);
        // The gathering runs in the frame after the key, which may not have run yet.
        Play.waitFor("the gathering's line", new Play.Condition() {
            public boolean holds() {
                return game.lines.contains(game.getString(143) + " +1");
            }
        });
    }

    @Test
    public void noEnergyForcesRecovery() throws Exception {
        Play.pause();
        // Energy is zeroed while paused so that the next frame sees it at 0 and starts the
        // recovery scene (scene 4 with bit 1 of player[5] set).
        game.changeStat(2, -100);
        Play.resume();
        Play.waitFor("the recovery", new Play.Condition() {
            public boolean holds() {
                return 4 == game.activeScene && 0 != (game.player[5] & 2);
            }
        });
        Play.waitFor("the recovery to end", new Play.Condition() {
            public boolean holds() {
                return -1 == game.activeScene;
            }
        });
        // Recovery leaves energy at 25.
        assertEquals(25, game.getStat(2));
    }

    void starve() throws InterruptedException {
        Play.closeBoxes();
        Play.pause();
        // Food is set to 0 while paused, and a 1 ms frame interval lets the hour pass within the
        // 30 s limit.
        game.changeStat(1, -100);
        Play.resume();
        boolean warned = false;
        game.frameInterval = 1;
        for (long limit = System.currentTimeMillis() + 30000; 9 != game.screenState; Thread.sleep(5)) {
            assertTrue("the hour never ends", System.currentTimeMillis() < limit);
            // Each box shown on the island is closed, and the warning is found by matching its
            // first line against string 293.
            if (game.boxOpen && 10 == game.screenState) {
                warned |= game.getString(293).startsWith((String) game.displayLines.firstElement());
                Play.key(Play.FIRE);
            }
        }
        assertTrue(warned);
        // The loop ends at state 9, the question screen, showing text 65.
        assertEquals(65, game.dialogTextId);
    }

    @Test
    public void anHourWithoutFoodEndsTheGame() throws Exception {
        starve();
        // One answer goes back to the island with food at 80, so starve can run again for the
        // other answer, which goes to the main menu.
        Play.key(Play.SOFT_LEFT);
        Play.frames(2);
        assertEquals(10, game.screenState);
        assertEquals(80, game.getStat(1));
        starve();
        Play.key(Play.SOFT_RIGHT);
        Play.frames(2);
        assertEquals(4, game.screenState);
    }
}
