/*
 * Opens help (26) from the main menu, scrolls its text one line down and back up, and backs out.
 * It then opens about (27), whose message must hold the MIDlet-Version passed to start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {
    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        GameCanvas game = Play.start("MIDlet-Version: 2.5.1");
        Play.toMenu();
        Play.choose(26);
        assertEquals(5, game.screenState);
        // There are more lines than fit, so the down key has room to scroll.
        assertTrue(game.lineCount > game.endLine);
        Play.key(Play.DOWN);
        assertEquals(1, game.firstLine);
        Play.key(Play.UP);
        assertEquals(0, game.firstLine);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(4, game.screenState);
        Play.choose(27);
        assertTrue(game.messageText.indexOf("2.5.1") >= 0);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(4, game.screenState);
    }
}
