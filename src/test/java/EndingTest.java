/*
 * Plays the island's ending. Steps 3, 21 and 23 are completed and level 1 is unlocked while the
 * loop is paused. The player then travels, walks into the scene and confirms the dialog. The test
 * waits through the slideshow for the results screen, checks its title and summary values, and
 * expects fire to go back to the main menu state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
    @Test
    public void leavingTheIslandShowsTheEndingAndTheResults() throws Exception {
        final GameCanvas game = Play.island();
        Play.pause();
        game.completeStep(3);
        game.completeStep(21);
        game.completeStep(23);
        // Set between pause and resume, so no frame runs while the story is only partly set.
        game.unlockedLevels[1] = 1;
        Play.resume();
        Play.travel(22, 2, 1);
        Play.enter(26, 20, Play.LEFT);
        assertEquals(2, game.activeScene);
        Play.key(Play.FIRE);
        Play.frames(1);
        assertEquals(43, game.dialogTextId);
        Play.key(Play.SOFT_LEFT);
        assertEquals(13, game.screenState);
        assertEquals(1, game.slideshowIndex);
        Play.waitFor("the results", new Play.Condition() {
            public boolean holds() {
                return 12 == game.screenState;
            }
        });
        assertEquals(game.getString(34), game.screenTitle);
        assertEquals(game.itemsGained, game.summaryValues[1]);
        assertEquals(3, game.summaryValues[2]);
        Play.key(Play.FIRE);
        assertEquals(4, game.screenState);
    }
}
