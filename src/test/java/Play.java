import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode, in this JVM, and plays it as a
 * player would, with the canvas key codes the game maps in keyToAction.
 */
public final class Play {
    /**
     * Negative values are the canvas key codes for keys with no character; STAR and POUND are '*'
     * and '#'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8, STAR = 42, POUND = 35;

    public static GameCanvas game;

    /** The emulator's record store: "memory" starts empty each time, "file" outlives a restart. */
    public static String rms = "memory";

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet afresh (a new memory record store) with the default properties and these "Key: value" ones. */
    public static GameCanvas start(String... properties) throws Exception {
        // A LinkedHashMap keeps the JAD lines in insertion order; later pairs overwrite these
        // defaults.
        Map<String, String> jad = new LinkedHashMap<String, String>();
        jad.put("MIDlet-1", "Castaway, , SimsCastaway");
        jad.put("MIDlet-Version", "1.0.0");
        // "en" skips the language list, so start() lands on the sound question (state 9).
        jad.put("Force-Locale", "en");
        jad.put("MoreGames_Impl", "static");
        jad.put("MoreGames_WAP_URI", "http://localhost/games");
        for (String property : properties) {
            // Splits on the first ": " only, so a value may hold colons or be a single space. A
            // property without ": " has no pair[1] and throws.
            String[] pair = property.split(": ", 2);
            jad.put(pair[0], pair[1]);
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : jad.entrySet()) {
            text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        }
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        if (null != game) {
            // The old loop thread ends on its own, saving and destroying through the shared statics.
            if (!game.quitRequested) {
                game.requestQuit();
            }
            // Gives the old loop time to end before the statics are reset.
            Thread.sleep(500);
        }
        // Cleared so the wait below sees the new MIDlet's canvas, not the old one.
        SimsCastaway.game = null;
        // Reset so that key() treats the new MIDlet as still loading until its first frame.
        GameCanvas.lastFrameTime = 0;
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad",
                file.getPath(), "SimsCastaway" });
        waitFor("the MIDlet's canvas", new Condition() {
            public boolean holds() {
                return null != SimsCastaway.game;
            }
        });
        game = SimsCastaway.game;
        waitFor("the language list or the sound question", new Condition() {
            public boolean holds() {
                return 2 == game.screenState || 9 == game.screenState;
            }
        });
        return game;
    }

    public static SimsCastaway midlet() {
        return (SimsCastaway) GameCanvas.midlet;
    }

    public static void waitFor(String what, Condition condition) throws InterruptedException {
        // Polls every 10 ms and fails after 15 s.
        for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
        }
    }

    /** Waits for the game loop to run this many more frames. */
    public static void frames(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            // A frame counts once the loop stamps a new lastFrameTime.
            final long frame = GameCanvas.lastFrameTime;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return GameCanvas.lastFrameTime != frame;
                }
            });
        }
    }

    /** Presses and releases a key, then waits until the loop has handled it. */
    public static void key(int code) throws InterruptedException {
        game.keyPressed(code);
        game.keyReleased(code);
        waitFor("the key to be handled", new Condition() {
            public boolean holds() {
                return 0 == game.keyQueueCount;
            }
        });
        // Before init ends (the language list) the loading thread polls the keys itself.
        if (0 != GameCanvas.lastFrameTime) {
            frames(1);
        }
    }

    public static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    /** Holds a key down for this many frames, as for walking. */
    public static void hold(int code, int count) throws InterruptedException {
        game.keyPressed(code);
        frames(count);
        game.keyReleased(code);
        frames(1);
    }

    /** Moves the menu cursor to the entry with this string id and picks it. */
    public static void choose(int id) throws InterruptedException {
        // At most 12 presses up to the top, then at most 12 down; the assert catches an entry the
        // menu lacks.
        for (int i = 0; i < 12 && 0 != game.menuSelection; i++) {
            key(UP);
        }
        for (int i = 0; i < 12 && id != game.menuItems[game.menuSelection]; i++) {
            key(DOWN);
        }
        Assert.assertEquals(id, game.menuItems[game.menuSelection]);
        key(FIRE);
    }

    /** From the sound question to the main menu; the 6 s intro is cut short. */
    public static void toMenu() throws InterruptedException {
        key(SOFT_RIGHT);
        game.introTime = 6000;
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                // Waits for menuBottom to be set as well as the state, before choose() reads the
                // menu.
                return 4 == game.screenState && 0 != game.menuBottom;
            }
        });
    }

    /** From the main menu through a new game to the island, with the default name. */
    public static void toIsland(int character) throws InterruptedException {
        choose(31);
        frames(1);
        choose(character);
        // Soft left keeps the default name, and soft right passes the slideshow.
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        waitFor("the island", new Condition() {
            public boolean holds() {
                return 10 == game.screenState;
            }
        });
        frames(2);
    }

    /** A fresh start, through the main menu and a new game with the first character, to the island. */
    public static GameCanvas island() throws Exception {
        start();
        toMenu();
        toIsland(295);
        return game;
    }

    /** Stops the game loop between frames, so a test can call the canvas directly. */
    public static void pause() throws InterruptedException {
        // The loop stops between frames and sets wasPaused once it has.
        game.paused = true;
        waitFor("the loop to pause", new Condition() {
            public boolean holds() {
                return game.wasPaused;
            }
        });
    }

    public static void resume() throws InterruptedException {
        game.paused = false;
        resumed();
        frames(1);
    }

    /** Waits for the loop to run again: while paused it stamps lastFrameTime too, so frames() would count those. */
    public static void resumed() throws InterruptedException {
        waitFor("the loop to resume", new Condition() {
            public boolean holds() {
                return !game.wasPaused;
            }
        });
    }

    /** Runs the clock fast for this many ticks (tenths of a game minute), reading the boxes on the way. */
    public static void passTime(int ticks) throws InterruptedException {
        int end = game.elapsedTime + ticks;
        // 5 ms frames instead of 100 run the clock faster; the interval is put back after.
        game.frameInterval = 5;
        // Fails after 30 s of real time.
        for (long limit = System.currentTimeMillis() + 30000; game.elapsedTime < end; Thread.sleep(5)) {
            Assert.assertTrue("time stands still", System.currentTimeMillis() < limit);
            if (game.boxOpen) {
                closeBox();
            }
        }
        game.frameInterval = 100;
        frames(1);
    }

    /** Presses fire on the open box and waits for the next frame to take it down, as boxOpen stays set until then. */
    static void closeBox() throws InterruptedException {
        key(FIRE);
        waitFor("the box to close", new Condition() {
            public boolean holds() {
                // Either the box timer has started or the lines are gone: the next frame has taken
                // the box down.
                return 0 != game.boxTimer || null == game.displayLines;
            }
        });
    }

    /** Closes every message box the game shows. */
    public static void closeBoxes() throws InterruptedException {
        // At most 20 rounds. Queued lines show as boxes only on a later frame, so frames run until
        // they appear.
        for (int i = 0; i < 20 && (game.boxOpen || !game.lines.isEmpty()); i++) {
            if (game.boxOpen) {
                closeBox();
            } else {
                frames(1);
            }
        }
    }

    /** Walks into a cell from its neighbour on the side the key moves away from, and stops there. */
    public static void enter(int cellX, int cellY, int direction) throws InterruptedException {
        closeBoxes();
        // The start cell is one step back against the direction. Entering 26,28 with RIGHT starts
        // at 25,28, and 22,2 with UP starts at 22,3.
        final int fromX = cellX - (RIGHT == direction ? 1 : LEFT == direction ? -1 : 0);
        final int fromY = cellY - (DOWN == direction ? 1 : UP == direction ? -1 : 0);
        placeAt(fromX, fromY);
        // Held until the player leaves the cell it starts in (a script may move it on at once),
        // as a slow frame can run before or after a count of frames.
        game.keyPressed(direction);
        waitFor("the player to leave cell " + fromX + "," + fromY, new Condition() {
            public boolean holds() {
                // Positions are pixels, and /16 gives the cell.
                return fromX != game.player[0] / 16 || fromY != game.player[1] / 16;
            }
        });
        game.keyReleased(direction);
        frames(1);
    }

    /** Walks through a building's door and travels to its level. */
    public static void travel(int cellX, int cellY, final int level) throws InterruptedException {
        closeBoxes();
        enter(cellX, cellY, UP);
        key(FIRE);
        waitFor("level " + level, new Condition() {
            public boolean holds() {
                return level == game.currentLevel && 10 == game.screenState && null != game.player;
            }
        });
        frames(2);
        closeBoxes();
    }

    /** Reads a visit's messages until its command menu is back. */
    public static void commands() throws InterruptedException {
        // At most 100 rounds, until sceneState is 2 with no box open or pending.
        for (int i = 0; i < 100 && (2 != game.sceneState || game.boxOpen || !game.lines.isEmpty()); i++) {
            if (game.boxOpen) {
                closeBox();
            } else {
                frames(1);
            }
        }
        Assert.assertEquals(2, game.sceneState);
        frames(1);
    }

    /** Walks up into a friend's zone and starts the visit, up to its command menu. */
    public static void visit(int cellX, int cellY) throws InterruptedException {
        pause();
        game.lastGrowthTime = game.elapsedTime;
        resume();
        enter(cellX, cellY, UP);
        closeBoxes();
        key(FIRE);
        commands();
    }

    /** Every tile the map holds has an image, so paintMap can draw it; -1 is an empty cell. */
    public static void assertTilesHaveImages() {
        for (int index = 0; index < game.tiles.length; index++) {
            // -1 is tested first because -1 & 0xff would be 255. Other values index tileImages
            // from 0 to 255.
            Assert.assertTrue(-1 == game.tiles[index] || null != game.tileImages[game.tiles[index] & 0xff]);
        }
    }

    /** Puts the player on a cell next to a zone; a walk then enters it. */
    public static void placeAt(int cellX, int cellY) throws InterruptedException {
        pause();
        // +8 puts the player in the middle of the 16-pixel cell: cell 25 is pixel 408.
        game.player[0] = cellX * 16 + 8;
        game.player[1] = cellY * 16 + 8;
        // currentZone matches the start cell, as if the player had walked there.
        game.currentZone = game.getCollision(game.player[0], game.player[1]);
        resume();
    }
}
