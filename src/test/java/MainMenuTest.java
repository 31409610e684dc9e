/*
 * Checks the main menu's entries against the save and the properties. A fresh start offers new
 * game (31) first. After a game is left through the in-game menu's confirm dialog, continue (30)
 * leads the list, and new game asks before overwriting. Exit asks before ending the MIDlet, and
 * MoreGames_Impl decides whether entry 32 appears and what it opens.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void continueAndNewGameFollowTheSave() throws Exception {
        GameCanvas game = Play.start();
        Play.toMenu();
        assertArrayEquals(new int[] { 31, 18, 26, 27, 32, 16 }, game.menuItems);
        Play.toIsland(295);
        // The in-game menu's main menu entry asks first.
        Play.key(Play.SOFT_RIGHT);
        Play.choose(19);
        assertEquals(42, game.dialogTextId);
        Play.key(Play.SOFT_LEFT);
        // Two frames give the loop time to leave the game and reach state 4.
        Play.frames(2);
        assertEquals(4, game.screenState);
        assertEquals(30, game.menuItems[0]);
        Play.choose(31);
        assertEquals(41, game.dialogTextId);
        // The right soft key declines, keeping the save and the menu.
        Play.key(Play.SOFT_RIGHT);
        assertEquals(4, game.screenState);
        Play.choose(30);
        Play.frames(2);
        assertEquals(10, game.screenState);
    }

    @Test
    public void moreGamesFollowsItsProperties() throws Exception {
        GameCanvas game = Play.start("MoreGames_Impl: none");
        Play.toMenu();
        for (int item : game.menuItems) {
            assertTrue(32 != item);
        }
        game = Play.start("MoreGames_Impl: wap");
        Play.toMenu();
        Play.choose(32);
        assertEquals(44, game.dialogTextId);
        // With wapstatic and a blank URI, entry 32 shows string 38 as a text screen instead of a
        // dialog.
        game = Play.start("MoreGames_Impl: wapstatic", "MoreGames_WAP_URI:  ");
        Play.toMenu();
        Play.choose(32);
        assertEquals(5, game.screenState);
        assertEquals(game.getString(38), game.messageText);
    }

    @Test
    public void exitAsksFirst() throws Exception {
        GameCanvas game = Play.start();
        Play.toMenu();
        Play.choose(16);
        assertEquals(40, game.dialogTextId);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(4, game.screenState);
        Play.choose(16);
        // Pressed without Play.key, since the MIDlet ends and the frames that key waits for would
        // never come.
        Play.game.keyPressed(Play.SOFT_LEFT);
        Play.waitFor("the MIDlet to end", new Play.Condition() {
            public boolean holds() {
                return Play.game.quitRequested;
            }
        });
        assertTrue(game.quitRequested);
    }
}
