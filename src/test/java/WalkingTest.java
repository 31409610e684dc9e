import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class WalkingTest {
    @Test
    public void walkWallsCameraExitsBuildingsAndZones() throws Exception {
        GameCanvas game = Play.island();
        int x = game.player[0];
        Play.hold(Play.RIGHT, 4);
        assertTrue(game.player[0] > x);
        // The camera follows the player's x.
        assertEquals(game.player[0], game.cameraX);
        // The border wall blocks.
        Play.placeAt(2, 20);
        // Tiles are 16 pixels, and the player stays in column 2.
        Play.hold(Play.LEFT, 4);
        assertEquals(2, game.player[0] / 16);
        // An exit asks (the gathering prompt); walking out closes it.
        Play.enter(26, 28, Play.RIGHT);
        // An exit opens scene 1 and sets the zone to 100.
        assertEquals(1, game.activeScene);
        assertEquals(100, game.currentZone);
        Play.hold(Play.LEFT, 3);
        assertEquals(-1, game.activeScene);
        // The cove's door is shut until the story opens it.
        Play.enter(18, 2, Play.UP);
        // No scene opens at a shut door; its message is either logged or shown in a box.
        assertEquals(-1, game.activeScene);
        assertTrue(game.lines.contains(game.getString(97) + "\nbox") || game.boxOpen);
        Play.closeBoxes();
        // The special zone 50 runs the level script: the growth scene.
        Play.enter(30, 8, Play.RIGHT);
        assertEquals(5, game.activeScene);
        // An empty cell in view is left blank, and the frame is painted.
        Play.pause();
        // -1 empties the cell under the player, and painting must cope with that.
        game.setTile(game.player[0], game.player[1], -1);
        game.paint(Image.createImage(240, 320).getGraphics());
    }
}
