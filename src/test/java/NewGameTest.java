/*
 * Walks a new game from the main menu through character choice and name entry, then through the
 * slideshow to level 0 on the island. In name entry, keypad digits cycle letters and a name holds
 * at most eight of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void characterNameSlideshowThenIsland() throws Exception {
        final GameCanvas game = Play.start();
        Play.toMenu();
        Play.choose(31);
        Play.frames(1);
        Play.choose(296);
        // Entry 296 picks the second character and opens name entry (state 8).
        assertTrue(game.secondCharacter);
        assertEquals(8, game.screenState);
        for (int i = 0; i < 5; i++) {
            // Clears the default name, for which five presses are enough.
            Play.key(Play.CLEAR);
        }
        assertEquals("", game.inputBuffer.toString());
        // 2 gives A; 5 three times cycles J, K, L and commits the A first.
        Play.keys('2', '5', '5', '5');
        Play.key(Play.SOFT_LEFT);
        assertEquals("Al", game.playerName);
        assertEquals(13, game.screenState);
        Play.key(Play.SOFT_RIGHT);
        Play.waitFor("the island", new Play.Condition() {
            public boolean holds() {
                return 10 == game.screenState;
            }
        });
        assertEquals(0, game.currentLevel);
        // The second character starts with animation 5.
        assertEquals(5, game.playerAnimation);
    }

    @Test
    public void namesStopAtEightLetters() throws Exception {
        GameCanvas game = Play.start();
        Play.toMenu();
        Play.choose(31);
        Play.frames(1);
        Play.choose(295);
        // Nine letters on keys that differ from their neighbours, so each one commits; only eight
        // are kept.
        Play.keys('2', '3', '4', '6', '7', '8', '9', '2', '3');
        Play.key(Play.SOFT_LEFT);
        assertEquals(8, game.playerName.length());
    }
}
