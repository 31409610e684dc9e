/*
 * Checks the Force-Locale property. The value menu shows the language list (state 2), and the pick
 * is saved as the first byte of the settings record. A code the game has, or auto- with a device
 * locale, goes straight to the sound question (9), while fr ends on the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class LanguageTest {
    @Test
    public void menuShowsTheListAndTheChoiceIsKept() throws Exception {
        GameCanvas game = Play.start("Force-Locale: menu");
        assertEquals(2, game.screenState);
        // Down then up leaves the cursor on the first language before fire picks it.
        Play.keys(Play.DOWN, Play.UP, Play.FIRE);
        Play.waitFor("the sound question", new Play.Condition() {
            public boolean holds() {
                return 9 == Play.game.screenState;
            }
        });
        assertEquals("Enable sound?", game.getString(47));
        DataInputStream settings = game.loadFromRMS("simscastaway_s");
        assertEquals(game.selectedLocaleIndex, settings.readByte());
    }

    @Test
    public void aForcedCodeOrTheDeviceLanguageSkipsTheList() throws Exception {
        assertEquals(9, Play.start("Force-Locale: en").screenState);
        System.setProperty("microedition.locale", "de-DE");
        try {
            // German has no table, so auto-en falls back to English.
            assertTrue(Play.start("Force-Locale: auto-en").localeSelected);
        } finally {
            System.clearProperty("microedition.locale");
        }
        assertEquals(2, Play.start("Force-Locale: fr").screenState);
    }
}
