/*
 * Exercises the canvas's game rules directly, without driving them through key frames: fixed-point
 * maths, text wrapping and formatting, clip drawing, menus, multi-tap input, key mapping, needs,
 * task steps, saving, the characters table and minigame scoring. One canvas is shared by every
 * test. It is taken to the island and paused once per class, and each test then starts a new game
 * entered at level 0. Because the canvas and its static tables outlive a single test, any test
 * that swaps a static table puts it back before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called on the real canvas while its loop is paused on the island. */
public class RulesTest {
    /**
     * Shared by every test in the class, so the fields each test changes must be reset by
     * freshGame or restored by the test itself.
     */
    static GameCanvas game;

    @BeforeClass
    public static void onTheIsland() throws Exception {
        // The loop is paused right after arrival so that frames cannot change state while a test
        // calls methods directly.
        game = Play.island();
        Play.pause();
    }

    @Before
    public void freshGame() {
        // Several tests, such as keyMapping and menuNavigation, rely on the digit keys acting as
        // arrows, so this is reset here even though keyMapping turns it off for a while.
        game.numKeysAsArrows = true;
        game.newGame();
        game.currentLevel = 0;
        game.enterGame();
    }

    @Test
    public void fixedPointMaths() {
        // In 16.16 fixed point, 98304 is 1.5 and 131072 is 2.0, and their product 3.0 is 3 << 16.
        // Likewise 1.0 divided by 2.0 gives 0.5, which is 1 << 15.
        assertEquals(3 << 16, GameCanvas.fixedMul(98304, 131072));
        assertEquals(1 << 15, GameCanvas.fixedDiv(1 << 16, 2 << 16));
        // A value far outside the int range is expected to come back as 0.
        assertEquals(0, GameCanvas.clampToInt(1L << 40));
        // Java's -3 % 8 is -3; the result is lifted into 0..7, so -3 + 8 gives 5.
        assertEquals(5, GameCanvas.positiveMod(-3, 8));
        // sinFixed maps 102944 to 1.0 and three times that to -1.0, and it is mirrored about
        // 102944, so sin(1000) equals sin(205888 - 1000).
        assertEquals(65536, GameCanvas.sinFixed(102944));
        assertEquals(-65536, GameCanvas.sinFixed(3 * 102944));
        assertEquals(GameCanvas.sinFixed(1000), GameCanvas.sinFixed(205888 - 1000));
        assertEquals(65536, GameCanvas.cosFixed(0));
        // This is an approximation, so (-3, 4) gives 6, not the exact 5; the sign of an argument
        // does not matter.
        assertEquals(6, GameCanvas.approxHypot(-3, 4));
        // A zero vector has no direction, so the minimum int comes back as its marker.
        assertEquals(Integer.MIN_VALUE, GameCanvas.angleOf(0, 0));
        // A position of 5 on the span 0..10 is halfway, so the result is halfway from 10 to 20,
        // which is 15. A zero-length span (5..5) returns the start value, 10.
        assertEquals(15, GameCanvas.lerp(10, 20, 0, 10, 5));
        assertEquals(10, GameCanvas.lerp(10, 20, 5, 5, 7));
    }

    @Test
    public void textWrappingAndFormatting() {
        // The width is one pixel short of "one two three", so each line takes only two words.
        Vector lines = game.wrapText("one two three four five six seven", 0, game.getTextWidth(0, "one two three") - 1);
        assertEquals("one two", lines.elementAt(0));
        assertEquals("three four", lines.elementAt(1));
        assertEquals(2, game.wrapText("a\nb", 0, 200).size());
        // A single word wider than 40 pixels is broken across several lines instead of
        // overflowing.
        assertTrue(game.wrapText("abcdefghijklmnopqrstuvwxyz", 0, 40).size() > 2);
        // The placeholders are filled by number, not by order, so "%2" takes the second argument.
        assertEquals("2 of 1", game.formatTwo("%2 of %1", "1", "2"));
        // 3723000 ms is 1 h, 2 min and 3 s, and each field is zero-padded to two digits.
        assertEquals("01:02:03", game.formatTime(3723000, true, true, true));
        game.lines.removeAllElements();
        // Lines with the same label are merged by adding their amounts, so +2 and +3 give "Wood
        // +5" in the first slot; "Bait" adds a second line.
        game.addOrMergeLine("Wood +2");
        game.addOrMergeLine("Wood +3");
        game.addOrMergeLine("Bait +1");
        assertEquals(2, game.lines.size());
        assertEquals("Wood +5", game.lines.elementAt(0));
        // A box queued while another is open waits until that one is read.
        game.resetMessageBox();
        // The first box is shown by the next dialog update; the second is only queued while the
        // first is still on screen.
        game.queueBoxText("first");
        game.updateDialog(0);
        game.queueBoxText("second");
        // Even after 100 ms the shown text is still the first box, so the queued one has not
        // replaced it.
        assertTrue(game.updateDialog(100));
        assertEquals("first", game.displayLines.firstElement());
        game.resetMessageBox();
    }

    @Test
    public void aClipDrawsItsImageAtItsOwnBoundsAfterASubClip() {
        // These static tables are shared by the whole canvas, so they are saved here and restored
        // in the finally block whatever the assertion does.
        short[] rects = GameCanvas.frameRects, offsets = GameCanvas.frameDataOffsets, data = GameCanvas.frameData;
        Image sheet = GameCanvas.images[0];
        Image red = Image.createImage(8, 8);
        Graphics paint = red.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 8, 8);
        Image screen = Image.createImage(40, 40);
        // Clip 0 (8 x 8 at its origin) draws clip 1 (2 x 2, 20 pixels away, no commands), then
        // its own image region from sheet 0.
        GameCanvas.frameRects = new short[] { 0, 0, 8, 8, 20, 20, 2, 2 };
        // Clip 0's commands are frameData[0..5) and clip 1's run from 5 to 5, which is empty.
        GameCanvas.frameDataOffsets = new short[] { 0, 5, 5 };
        GameCanvas.frameData = new short[] { 4, 1, 0, 0, 0 };
        GameCanvas.images[0] = red;
        try {
            // Clip 0 is drawn at (4, 4), so its 8 x 8 image covers screen pixels 4..11.
            assertTrue(game.drawClip(screen.getGraphics(), 0, 4, 4, 0));
        } finally {
            GameCanvas.frameRects = rects;
            GameCanvas.frameDataOffsets = offsets;
            GameCanvas.frameData = data;
            GameCanvas.images[0] = sheet;
        }
        int[] pixel = new int[1];
        // (11, 11) is the last pixel inside clip 0. It is red only if clip 0 restored its own
        // bounds after drawing the 2 x 2 sub-clip, which sits 20 pixels away.
        screen.getRGB(pixel, 0, 1, 11, 11, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    @Test
    public void menuNavigation() {
        game.setMenu(new int[] { 30, 31, 18 });
        // Before menuBottom is set, the select key returns -1.
        assertEquals(-1, game.handleMenuKey(4));
        // menuBottom limits the menu to two visible rows, so moving past the second row must
        // scroll.
        game.menuBottom = 2;
        game.handleMenuKey(0);
        assertEquals(0, game.menuSelection);
        game.handleMenuKey(2);
        game.handleMenuKey(2);
        assertEquals(2, game.menuSelection);
        // Selecting the third item with two rows visible scrolls the window down by one row.
        assertEquals(1, game.menuTop);
        game.handleMenuKey(2);
        // The list does not wrap: another Down press at the last item keeps the selection at 2.
        assertEquals(2, game.menuSelection);
        // Select returns the id of the chosen item, and key 8 returns 20 whatever is selected.
        assertEquals(18, game.handleMenuKey(4));
        assertEquals(20, game.handleMenuKey(8));
    }

    @Test
    public void multiTapInput() {
        game.startTextInput();
        game.inputBuffer = new StringBuffer();
        // Repeated presses of key 13 cycle its letters: two presses give 'B', four give '2', and a
        // fifth wraps back to 'A'.
        game.handleInputKey(13);
        game.handleInputKey(13);
        assertEquals('B', game.pendingChar);
        game.handleInputKey(13);
        game.handleInputKey(13);
        assertEquals('2', game.pendingChar);
        game.handleInputKey(13);
        assertEquals('A', game.pendingChar);
        // Pressing another key commits the pending 'A' and starts a new pending character.
        game.handleInputKey(14);
        assertEquals("A", game.inputBuffer.toString());
        // Moving lastInputTime back 1000 ms makes the timeout check commit the pending character
        // from key 14.
        game.lastInputTime = GameCanvas.lastFrameTime - 1000;
        game.checkInputTimeout();
        assertEquals("Ad", game.inputBuffer.toString());
        game.handleInputKey(15);
        // The first press of key 9 drops the pending character from key 15, so the buffer is
        // unchanged. The second press deletes the last committed character.
        game.handleInputKey(9);
        assertEquals("Ad", game.inputBuffer.toString());
        game.handleInputKey(9);
        assertEquals("A", game.inputBuffer.toString());
        // Keys that are not text keys are passed back unchanged for the caller to handle.
        assertEquals(8, game.handleInputKey(8));
        game.stopTextInput();
    }

    @Test
    public void keyMapping() {
        // With numKeysAsArrows, '5' gives the same action as select (4) and '2' gives Up (0); with
        // the flag off, '5' maps to its own action, 16.
        assertEquals(4, game.keyToAction('5'));
        assertEquals(0, game.keyToAction('2'));
        assertEquals(12, game.keyToAction('1'));
        game.numKeysAsArrows = false;
        assertEquals(16, game.keyToAction('5'));
        game.numKeysAsArrows = true;
        // Negative codes are device keys; -6, -7 and -8 map to actions 7, 8 and 9. An unknown code
        // such as -50 gives -1.
        assertEquals(7, game.keyToAction(-6));
        assertEquals(8, game.keyToAction(-7));
        assertEquals(9, game.keyToAction(-8));
        assertEquals(5, game.keyToAction('*'));
        assertEquals(6, game.keyToAction('#'));
        assertEquals(2, game.keyToAction(-2));
        assertEquals(-1, game.keyToAction(-50));
    }

    @Test
    public void needsAndTheirClamping() {
        game.lines.removeAllElements();
        // The stat's timer column is set to check that any change resets it to 0.
        game.stats[0][1] = 5;
        // Stat 0 starts at 80, so adding 50 is capped at 100, and the actual change of 20 is
        // returned. Taking away 300 is floored at 0 and returns -100.
        assertEquals(20, game.changeStat(0, 50));
        assertEquals(100, game.getStat(0));
        assertEquals(0, game.stats[0][1]);
        // Each change is logged as one line, so two changes leave two lines.
        assertEquals(1, game.lines.size());
        assertEquals(-100, game.changeStat(0, -300));
        assertEquals(0, game.getStat(0));
        game.changeStat(3, -10);
        assertEquals(1 + 1, game.lines.size());
        // Food falls 5 once its hour (600 ticks) has passed.
        game.stats[1][1] = 600;
        game.updateStats(0);
        assertEquals(75, game.getStat(1));
        // The average is taken over all five stats after the changes: (0 + 75 + 80 + 70 + 80) / 5
        // = 61.
        assertEquals((0 + 75 + 80 + 70 + 80) / 5, game.averageStat());
    }

    @Test
    public void stepsAndTheirStates() {
        // Unlocking reports true only the first time, and an unlocked step cannot be completed
        // before its work has run.
        assertTrue(game.unlockStep(2));
        assertFalse(game.unlockStep(2));
        assertFalse(game.tryCompleteStep(2));
        // Five wood are set. The first update starts the step's timer, and moving elapsedTime on
        // by 30 * 400 lets the second update mark it in progress.
        game.itemCounts[1] = 5;
        game.updateStep(0);
        game.elapsedTime = 2 + 30 * 400;
        game.updateStep(0);
        assertTrue(game.isStepInProgress(2));
        assertTrue(game.tryCompleteStep(2));
        // Completion uses up 4 of the 5 wood, and completing an already completed step returns
        // false.
        assertEquals(1, game.itemCounts[1]);
        assertFalse(game.completeStep(2));
        game.unlockStep(5);
        game.completeStep(5);
        // Completing step 5 gives 2 of item 12.
        assertEquals(2, game.itemCounts[12]);
        game.unlockStep(24);
        assertFalse(game.tryCompleteStep(24));
        game.unlockStep(23);
        assertFalse(game.tryCompleteStep(23));
        // Step 23 can be completed only once every character has column 9 set.
        for (int i = 0; i < game.characters.length; i++) {
            game.characters[i][9] = 1;
        }
        assertTrue(game.tryCompleteStep(23));
    }

    @Test
    public void recordStoreSaveAndLoad() throws Exception {
        // Items, a relation, a character's column 10, a level unlock, a visit, the current level
        // and a minigame win are changed so that each is checked after a round trip.
        game.itemCounts[3] = 7;
        game.meetFirstTime(game.indexOfCharacter(4));
        game.changeRelation(game.indexOfCharacter(4), 40);
        game.characters[1][10] = 3;
        game.unlockedLevels[4] = 1;
        game.visitedLevels[4] = true;
        game.currentLevel = 4;
        game.minigameWins[1] = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.saveGame(new DataOutputStream(bytes));
        // A new game clears all of them, and the relation goes back to -1 (not yet met) before the
        // load.
        game.newGame();
        assertEquals(-1, game.characters[3][5]);
        game.loadGame(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, game.itemCounts[3]);
        assertEquals(40, game.characters[3][5]);
        assertEquals(3, game.characters[1][10]);
        assertEquals(1, game.unlockedLevels[4]);
        assertTrue(game.visitedLevels[4]);
        assertEquals(4, game.currentLevel);
        assertEquals(2, game.minigameWins[1]);
        // A save of another version is skipped; a broken one starts a new game.
        game.saveToRMS("simscastaway", bytes);
        game.loadGame();
        assertEquals(7, game.itemCounts[3]);
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        // A three-byte record cannot be read as a full save, so loading starts a new game and item
        // 3 goes back to 0.
        broken.write(new byte[] { 12, 1, 0 });
        game.saveToRMS("simscastaway", broken);
        game.loadGame();
        assertEquals(0, game.itemCounts[3]);
        // A store that does not exist gives null, not an exception.
        assertNull(game.loadFromRMS("nothing"));
    }

    @Test
    public void charactersTable() {
        // indexOfCharacter returns the row whose column 0 holds the id, or -1 if no row does, as
        // for id 9.
        int kai = game.indexOfCharacter(5);
        assertEquals(5, game.characters[kai][0]);
        assertEquals(-1, game.indexOfCharacter(9));
        assertFalse(game.isCharacterReady(kai));
        // A character is not ready until met; meetFirstTime returns true only the first time.
        assertTrue(game.meetFirstTime(kai));
        assertFalse(game.meetFirstTime(kai));
        assertTrue(game.isCharacterReady(kai));
        // The relation is clamped to 0..100 in both directions.
        game.changeRelation(kai, 130);
        assertEquals(100, game.characters[kai][5]);
        game.changeRelation(kai, -500);
        assertEquals(0, game.characters[kai][5]);
        // Action 392 is among Kai's preferred actions and 383 is not.
        assertTrue(game.prefersAction(kai, 392));
        assertFalse(game.prefersAction(kai, 383));
    }

    @Test
    public void minigameScoring() {
        // Rhythm: a hit adds, a miss takes away, a slot answers once; 100 wins, time out loses.
        game.startRhythmGame(0, 0);
        game.slots[0] = 1;
        game.slots[1] = 1;
        game.focusSlot = 0;
        // A hit raises the meter from 50 to 60. A second press on the same slot returns false, and
        // a wrong key on slot 1 takes the meter back to 50.
        assertTrue(game.handleRhythmKey(game.animTable[1][0]));
        assertEquals(60, game.meter);
        assertFalse(game.handleRhythmKey(game.animTable[1][0]));
        game.focusSlot = 1;
        game.handleRhythmKey(game.animTable[0][0]);
        assertEquals(50, game.meter);
        // With time up and the meter below 100, clampMeter ends the game as a loss with the meter
        // at 0. With the meter at 100, it ends as a win.
        game.playTime = game.timeLimit;
        game.clampMeter();
        assertTrue(game.finished);
        assertEquals(0, game.meter);
        game.meter = 100;
        game.playTime = 0;
        game.finished = false;
        game.clampMeter();
        assertTrue(game.finished);
        assertEquals(100, game.meter);
        game.endRhythmGame(true);
        // Reel: the symbol nearer the window's middle counts.
        game.startReelGame(0, 0);
        // With the cycle one symbol before currentKind and half a symbol's time gone, the wanted
        // symbol is the nearer one, so it counts as a win.
        game.cycle = game.currentKind + game.reelSymbols.length - 1;
        game.accum = game.symbolTime / 2;
        game.handleReelKey(4);
        assertEquals(1, game.minigameWins[0]);
        game.startReelGame(0, 0);
        // Here the wanted symbol is the one half a step away from the middle, so no win is added.
        game.cycle = game.currentKind;
        game.accum = game.symbolTime / 2;
        game.handleReelKey(4);
        assertEquals(1, game.minigameWins[0]);
        // Shell: a round swaps the two shells beside its column, never the same round twice.
        game.startShellGame(0);
        game.currentKind = 0;
        // advanceRound picks a round other than the current one (kind 0).
        game.advanceRound();
        int column = game.shellRounds[game.currentKind][3];
        assertTrue(0 != game.currentKind);
        // The flag at index 1 is set when the round's column is 1, index 2 when it is 0, and index
        // 0 otherwise.
        assertTrue(game.answerFlags[1 == column ? 1 : 0 == column ? 2 : 0]);
        // Play with a friend needs the minigame's items; the reel needs bait.
        game.lines.removeAllElements();
        game.itemCounts[0] = 0;
        // With none of item 0, the launch fails and logs string 270 as a box line.
        assertFalse(game.launchMinigame(0, -1, 0));
        assertEquals(game.getString(270) + "\nbox", game.lines.firstElement());
        game.itemCounts[0] = 1;
        assertTrue(game.launchMinigame(0, -1, 0));
    }
}
