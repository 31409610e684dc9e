/*
 * Checks the start screens. State 9 asks the sound question (string 47); answering yes turns sound
 * on and shows the intro (state 3), which ends in the main menu (state 4) with music playing after
 * two frames. Answering no leaves sound off and the menu silent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionThenIntroThenMainMenuWithMusic() throws Exception {
        GameCanvas game = Play.start();
        assertEquals(9, game.screenState);
        assertEquals(game.getString(47), game.messageText);
        Play.key(Play.SOFT_LEFT);
        assertTrue(game.soundEnabled);
        assertEquals(3, game.screenState);
        Play.waitFor("the intro to end in the main menu", new Play.Condition() {
            public boolean holds() {
                return 4 == Play.game.screenState;
            }
        });
        // The intro ends only once introTime reaches 6000.
        assertTrue(game.introTime >= 6000);
        // Music is started a frame after the menu opens, so two frames are run first.
        Play.frames(2);
        assertTrue(game.isPlaying(0));
    }

    @Test
    public void answeringNoKeepsTheMenuSilent() throws Exception {
        GameCanvas game = Play.start();
        Play.toMenu();
        assertFalse(game.soundEnabled);
        assertFalse(game.isPlaying(0));
    }
}
