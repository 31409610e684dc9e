/*
 * Checks that a game is saved to file-backed record stores and continued after the app restarts.
 * One start and quit creates the stores, which are then deleted so that the run begins with no
 * save. After the player reaches the island the save record exists, and fields changed while
 * paused are written when the app is destroyed. The restart then shows the saved values and
 * continues to the island.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    @Test
    public void savedOnArrivalAndExitAndContinuedAfterARestart() throws Exception {
        // File storage is used so that records outlive the restart; the test sets it back to
        // "memory" at the end.
        Play.rms = "file";
        Play.start().requestQuit();
        Thread.sleep(500);
        for (String store : new String[] { "simscastaway", "simscastaway_s" }) {
            try {
                RecordStore.deleteRecordStore(store);
            } catch (Exception e) {
            }
        }
        GameCanvas game = Play.start();
        assertFalse(game.hasSavedGame);
        Play.toMenu();
        Play.choose(18);
        Play.choose(23);
        Play.key(Play.SOFT_RIGHT);
        Play.toIsland(296);
        // The first byte of the record written on arrival is 12.
        assertEquals(12, game.loadFromRMS("simscastaway").readByte());
        Play.enter(26, 28, Play.DOWN);
        Play.closeBoxes();
        Play.key(Play.FIRE);
        // The fields are changed while paused so no frame overwrites them before destroyApp saves.
        Play.pause();
        game.characters[2][5] = 60;
        game.unlockedLevels[4] = 1;
        Play.resume();
        Play.midlet().destroyApp(true);

        game = Play.start();
        assertTrue(game.hasSavedGame);
        assertTrue(game.secondCharacter);
        assertEquals(1, game.itemCounts[0]);
        assertEquals(60, game.characters[2][5]);
        assertEquals(1, game.unlockedLevels[4]);
        // Vibration is expected to be off after the restart.
        assertFalse(game.vibrationEnabled);
        Play.toMenu();
        Play.choose(30);
        Play.waitFor("the island", new Play.Condition() {
            public boolean holds() {
                return 10 == Play.game.screenState;
            }
        });
        // The storage mode is static, so resetting it keeps later tests on memory stores.
        Play.rms = "memory";
    }
}
