/*
 * Drives the in-game menu on the island, reached through the fixture's fresh game. Star and pound
 * step between its pages and close it, and the right soft key opens it. Its entries open text,
 * lists or close the menu. The items page uses a gathered item to raise a stat, and the tasks page
 * shows an unlocked task's formatted text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class InGameMenuTest {
    GameCanvas game;

    @Before
    public void onTheIsland() throws Exception {
        game = Play.island();
    }

    @Test
    public void softKeyAndPageKeysOpenAndCloseTheMenu() throws Exception {
        Play.key(Play.STAR);
        assertTrue(game.menuOpen);
        // Star opens the menu on page 281; pound then moves on to 283 and, pressed again, closes
        // the menu.
        assertEquals(281, game.chosen);
        Play.key(Play.POUND);
        assertEquals(283, game.chosen);
        Play.key(Play.POUND);
        assertFalse(game.menuOpen);
        Play.key(Play.SOFT_RIGHT);
        assertTrue(game.menuOpen);
        Play.choose(18);
        assertEquals(18, game.chosen);
        Play.key(Play.SOFT_RIGHT);
        Play.choose(26);
        assertNotNull(game.textLines);
        Play.key(Play.SOFT_RIGHT);
        assertNull(game.textLines);
        Play.choose(285);
        Play.frames(1);
        assertEquals(0, game.lineCount);
        Play.key(Play.SOFT_RIGHT);
        Play.choose(17);
        assertFalse(game.menuOpen);
    }

    @Test
    public void aGatheredItemIsUsedFromTheItemsPage() throws Exception {
        Play.enter(26, 28, Play.RIGHT);
        Play.key(Play.FIRE);
        Play.frames(1);
        assertEquals(1, game.itemCounts[0]);
        // The dug tiles (37) have an image too.
        Play.assertTilesHaveImages();
        // Gathering leaves message boxes up, and they must close before pound reaches the menu.
        Play.closeBoxes();
        int fun = game.getStat(4);
        Play.key(Play.POUND);
        Play.frames(1);
        assertEquals(0, game.hoveredIndex);
        Play.key(Play.FIRE);
        assertEquals(0, game.itemCounts[0]);
        // Using the one item takes it from the count and adds 2 to stat 4.
        assertEquals(fun + 2, game.getStat(4));
    }

    @Test
    public void theTasksPageShowsAnUnlockedTaskAndItsText() throws Exception {
        // 300 ticks of fast clock must be enough for step 0 to unlock, and the test depends on
        // that.
        Play.passTime(300);
        assertTrue(game.isStepUnlocked(0));
        Play.key(Play.SOFT_RIGHT);
        Play.choose(282);
        Play.frames(1);
        assertEquals(0, game.hoveredIndex);
        Play.key(Play.FIRE);
        assertTrue(game.formatOne(game.getString(209), game.playerName).startsWith((String) game.textLines.firstElement()));
        Play.key(Play.SOFT_RIGHT);
        assertNull(game.textLines);
        assertEquals(282, game.chosen);
    }
}
