/*
 * Plays the three minigames from the island, and each win is counted in minigameWins by game
 * index. The reel needs a bait item in slot 0 and is won by stopping when the cycle shows the
 * wanted symbol. The shell game, started from a visit, is won by moving the cursor to the pea. The
 * rhythm game is won by pressing the key each slot's animation asks for and lost by waiting, which
 * costs 5 energy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MinigamesTest {
    GameCanvas game;

    @Before
    public void onTheIsland() throws Exception {
        game = Play.island();
    }

    /**
     * Waits for minigameActive to drop, then closes the result boxes so the next step starts with
     * none open.
     */
    void waitForTheEnd(final int minigame) throws InterruptedException {
        Play.waitFor("minigame " + minigame + " to end", new Play.Condition() {
            public boolean holds() {
                return !game.minigameActive;
            }
        });
        Play.closeBoxes();
    }

    void startReel() throws InterruptedException {
        Play.enter(33, 20, Play.DOWN);
        Play.closeBoxes();
        Play.key(Play.FIRE);
        Play.frames(1);
        Play.closeBoxes();
        assertTrue(game.minigameActive);
        assertEquals(0, game.currentMinigame);
    }

    @Test
    public void reelNeedsBaitAndWinsTheFishItStopsOn() throws Exception {
        Play.enter(33, 20, Play.DOWN);
        // Entered first without bait, so no scene starts.
        assertEquals(-1, game.activeScene);
        Play.closeBoxes();
        // Walks back off the cell so startReel can walk in again.
        Play.hold(Play.UP, 3);
        Play.pause();
        // One bait in slot 0, written between frames.
        game.itemCounts[0] = 1;
        Play.resume();
        startReel();
        // reelSymbols turns the wanted kind into the item index that a win adds to.
        final int wanted = game.reelSymbols[game.currentKind];
        int had = game.itemCounts[wanted];
        Play.waitFor("the wanted fish in the window", new Play.Condition() {
            public boolean holds() {
                // Waits until cycle modulo the symbol count equals the wanted kind, with accum
                // under 200.
                return game.cycle % game.reelSymbols.length == game.currentKind && game.accum < 200;
            }
        });
        Play.key(Play.FIRE);
        waitForTheEnd(0);
        assertEquals(had + 1, game.itemCounts[wanted]);
        assertEquals(1, game.minigameWins[0]);
        // Stopping on another fish loses.
        Play.hold(Play.UP, 3);
        startReel();
        Play.waitFor("another fish in the window", new Play.Condition() {
            public boolean holds() {
                return game.cycle % game.reelSymbols.length != game.currentKind && game.accum < 200;
            }
        });
        Play.key(Play.FIRE);
        waitForTheEnd(0);
        // The losing stop adds no win.
        assertEquals(1, game.minigameWins[0]);
    }

    void startShell() throws InterruptedException {
        Play.choose(123);
        // The pea's phase paints, whatever game ran before.
        Play.pause();
        assertEquals(0, game.shellPhase);
        // One paint while paused, with currentKind still 8 from the setup, must not fail in the
        // pea's phase.
        game.paint(Image.createImage(240, 320).getGraphics());
        Play.resume();
        Play.closeBoxes();
        assertEquals(1, game.currentMinigame);
        Play.waitFor("the choice", new Play.Condition() {
            public boolean holds() {
                return 2 == game.shellPhase;
            }
        });
        // Phase 2 is the choice, reached after 5 swaps.
        assertEquals(5, game.swapCount);
    }

    @Test
    public void shellIsWonOnThePeaAndLostElsewhere() throws Exception {
        Play.pause();
        // Steps 3 and 9 and level 4 are set so the travel to level 4 can go through.
        game.completeStep(3);
        game.completeStep(9);
        game.unlockedLevels[4] = 1;
        // A reel game leaves its symbol, 0 to 8, here.
        game.currentKind = 8;
        Play.resume();
        Play.travel(30, 2, 4);
        Play.visit(10, 27);
        startShell();
        // answerFlags marks the one of three shells that holds the pea, and cycle is the cursor's
        // shell.
        int pea = game.answerFlags[0] ? 0 : game.answerFlags[1] ? 1 : 2;
        // Moves the cursor one shell at a time towards the pea.
        while (game.cycle != pea) {
            Play.key(game.cycle < pea ? Play.RIGHT : Play.LEFT);
        }
        Play.key(Play.FIRE);
        waitForTheEnd(1);
        assertEquals(1, game.minigameWins[1]);
        Play.commands();
        startShell();
        // On the pea, left moves off it so a later fire loses; elsewhere fire picks a wrong shell
        // at once.
        Play.key(game.answerFlags[game.cycle] ? Play.LEFT : Play.FIRE);
        if (game.minigameActive) {
            Play.key(Play.FIRE);
        }
        waitForTheEnd(1);
        assertEquals(1, game.minigameWins[1]);
    }

    @Test
    public void rhythmIsWonByTheRightKeysAndLostByTime() throws Exception {
        Play.pause();
        game.unlockStep(4);
        // Unlocking step 4 and refreshing level 0 makes the same visit start the rhythm game (2)
        // instead of the shell game.
        game.refreshLevel0();
        Play.resume();
        Play.visit(10, 27);
        Play.choose(123);
        Play.closeBoxes();
        assertEquals(2, game.currentMinigame);
        int[] keys = { Play.UP, Play.RIGHT, Play.DOWN, Play.LEFT, Play.FIRE };
        while (game.minigameActive) {
            int slot = game.focusSlot;
            // A focused slot in state 0 waits for its key; otherwise a frame is let pass.
            if (-1 != slot && 0 == game.slotState(slot)) {
                // Bits 0x300 are masked off the slot's value to give its animation, and entry 0 of
                // that animation indexes keys.
                Play.key(keys[game.animTable[game.slots[slot] & ~0x300][0]]);
            } else {
                Play.frames(1);
            }
        }
        Play.closeBoxes();
        assertEquals(1, game.minigameWins[2]);
        Play.commands();
        int energy = game.getStat(2);
        // No key is pressed this time, so the game runs out, is lost and costs 5 energy.
        Play.choose(123);
        waitForTheEnd(2);
        assertEquals(1, game.minigameWins[2]);
        assertEquals(energy - 5, game.getStat(2));
    }
}
