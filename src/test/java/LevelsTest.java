/*
 * Loads each of the six levels directly and checks their level-specific code. That covers zone
 * scripts on entering and leaving, item and step hooks that act only on their own level, and map
 * collisions and object flags that follow completed steps. It also covers the travel list, which
 * offers only the unlocked levels. The fixture pauses the loop so these calls run with no frame
 * between them; the travel test resumes it to walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelsTest {
    GameCanvas game;

    @Before
    public void onTheIsland() throws Exception {
        game = Play.island();
        Play.pause();
    }

    /** Loads a level the way travel does, with the loop paused. */
    void load(int level) {
        // Set before enterGame, which loads the level this field names.
        game.currentLevel = level;
        game.enterGame();
    }

    @Test
    public void eachLevelRunsItsOwnZoneScript() throws Exception {
        for (int level = 0; level < 6; level++) {
            load(level);
            // Zone 0 is entered once on every level to run each script, and every level returns
            // false for it.
            assertFalse(game.enterSpecialZone(game.player, 0));
            // The cove's script writes tile 37 as it loads.
            Play.assertTilesHaveImages();
        }
        load(0);
        // On level 0, zone 50 starts scene 5 but returns false; leaving returns true and clears
        // the scene back to -1.
        assertFalse(game.enterSpecialZone(game.player, 50));
        assertEquals(5, game.activeScene);
        assertTrue(game.leaveSpecialZone(game.player, 50));
        assertEquals(-1, game.activeScene);
        // The jungle's zone 7 shows the day.
        load(1);
        assertTrue(game.enterSpecialZone(game.player, 7));
        assertEquals(7, game.activeScene);
        assertEquals(game.formatOne(game.getString(176), new Integer(0)), game.sceneMessage);
        assertTrue(game.leaveSpecialZone(game.player, 7));
        assertEquals(-1, game.activeScene);
        load(2);
        // Step 1 is unlocked first so that entering zone 4 on level 2 can complete it.
        game.unlockStep(1);
        game.enterSpecialZone(game.player, 4);
        assertTrue(game.isStepCompleted(1));
        load(3);
        assertTrue(game.enterSpecialZone(game.player, 4));
        assertEquals(-1, game.activeScene);
        load(4);
        assertTrue(game.enterSpecialZone(game.player, 6));
        assertTrue(game.isStepCompleted(10));
        // Level 4's zone 6 completes step 10 on entry and returns false when left.
        assertFalse(game.leaveSpecialZone(game.player, 6));
        load(5);
        assertFalse(game.enterSpecialZone(game.player, 4));
    }

    @Test
    public void hooksRunOnlyOnTheirLevel() throws Exception {
        load(1);
        game.onItemUsed(1);
        assertFalse(game.isStepCompleted(0));
        load(0);
        game.onItemUsed(1);
        assertTrue(game.isStepCompleted(0));
        assertEquals(1, game.unlockedLevels[2]);
        game.unlockStep(3);
        game.completeStep(3);
        // Completing step 3 on level 0 does not reveal step 4; the same completion on level 2
        // does.
        assertFalse(game.isStepSeen(4));
        load(2);
        // State 2 is written directly so completeStep runs again on level 2, where the hook
        // unlocks step 4 and level 1.
        game.stepStates[3] = 2;
        game.completeStep(3);
        assertTrue(game.isStepUnlocked(4));
        assertEquals(1, game.unlockedLevels[1]);
    }

    @Test
    public void aReloadedLevelShowsTheStory() throws Exception {
        // The lagoon's gate opens after task 9, the raft and its way off after tasks 21 and 23.
        load(4);
        // The collision value at this point on level 4 is 1 until step 9 is done and the level
        // reloaded, then 0.
        assertEquals(1, game.getCollision(328, 200));
        game.completeStep(9);
        load(4);
        assertEquals(0, game.getCollision(328, 200));
        load(1);
        assertEquals(0, game.getCollision(424, 300));
        game.completeStep(21);
        game.completeStep(23);
        load(1);
        assertEquals(95, game.getCollision(424, 300));
        load(0);
        // Tom shows once task 4 is seen.
        assertEquals(1, game.objects[game.findObjectOfType(1)][5] & 1);
        game.unlockStep(4);
        load(0);
        assertEquals(0, game.objects[game.findObjectOfType(1)][5] & 1);
    }

    @Test
    public void theTravelListOffersTheLevelsReached() throws Exception {
        // Level 2 is travelled to and left for level 0 first. From level 0 the list under entry 33
        // then has one entry, 111, which loads level 2.
        game.unlockedLevels[2] = 1;
        Play.resume();
        Play.travel(18, 2, 2);
        Play.travel(18, 37, 0);
        Play.key(Play.SOFT_RIGHT);
        Play.choose(33);
        Play.frames(1);
        assertEquals(1, game.menuItems.length);
        Play.choose(111);
        Play.waitFor("the cove", new Play.Condition() {
            public boolean holds() {
                return 2 == game.currentLevel && 10 == game.screenState && null != game.player;
            }
        });
    }
}
