import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 8, 9, 10 and 15: the main menu and the screens it opens, by keys and taps. */
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Before
    public void atMenu() throws Exception {
        GameHarness.waitForMenu();
    }

    @Test
    public void highlightStaysOnTheFiveRowsAndSelectOpensTheRow() throws Exception {
        for (int step = 0; step < 6; step++) {
            GameHarness.key(GameHarness.DOWN);
        }
        assertEquals(5, TetrisCanvas.menuIndex);
        for (int step = 0; step < 6; step++) {
            GameHarness.key(GameHarness.UP);
        }
        assertEquals(1, TetrisCanvas.menuIndex);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitForScreen(1);
        GameHarness.key(GameHarness.POUND);
        GameHarness.waitForMenu();
        assertEquals(1, TetrisCanvas.menuIndex);
    }

    @Test
    public void continueWithoutASavedGameReturnsToTheMenu() throws Exception {
        GameHarness.menuRow(2);
        GameHarness.waitForScreen(3);
        GameHarness.key(GameHarness.FIRE);
        assertEquals(0, TetrisCanvas.screenState);
        assertEquals(0, TetrisCanvas.screenMode);
        assertEquals(2, TetrisCanvas.menuIndex);
    }

    @Test
    public void optionsSwitchMusicSecondSwitchAndVibration() throws Exception {
        boolean music = TetrisCanvas.musicOn;
        GameHarness.menuRow(3);
        GameHarness.waitForScreen(4);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.RIGHT);
        GameHarness.key(GameHarness.DOWN);
        GameHarness.key(GameHarness.LEFT);
        GameHarness.key(GameHarness.DOWN);
        assertEquals(!music, TetrisCanvas.musicOn);
        assertTrue(TetrisCanvas.sfxOn);
        assertFalse(TetrisCanvas.vibrationOn);
        GameHarness.key(GameHarness.POUND);
        GameHarness.waitForMenu();
        assertEquals(3, TetrisCanvas.menuIndex);
        TetrisCanvas.musicOn = music;
        TetrisCanvas.sfxOn = false;
        TetrisCanvas.vibrationOn = true;
    }

    @Test
    public void creditsScrollWhileAKeyIsHeld() throws Exception {
        GameHarness.menuRow(4);
        GameHarness.waitForScreen(5);
        assertNotNull(TetrisCanvas.creditsImage);
        Diamonds.instance.canvas.keyPressed(GameHarness.DOWN);
        GameHarness.waitFor("the credits to scroll down", new GameHarness.Condition() {
            public boolean holds() {
                return TetrisCanvas.scrollOffset <= -140;
            }
        });
        Diamonds.instance.canvas.keyReleased(GameHarness.DOWN);
        int stopped = TetrisCanvas.scrollOffset;
        Thread.sleep(300);
        assertEquals(stopped, TetrisCanvas.scrollOffset);
        // a tap on the upper arrow scrolls back up
        Diamonds.instance.canvas.pointerPressed(120, 10);
        GameHarness.waitFor("the credits to scroll up", new GameHarness.Condition() {
            public boolean holds() {
                return TetrisCanvas.scrollOffset >= -4;
            }
        });
        Diamonds.instance.canvas.pointerReleased(120, 10);
        GameHarness.key(GameHarness.POUND);
        assertNull(TetrisCanvas.creditsImage);
    }

    @Test
    public void aSecondTapOnARowOpensIt() throws Exception {
        GameHarness.highlight(1);
        GameHarness.tap(100, 100 + 42 * 2);
        assertEquals(3, TetrisCanvas.menuIndex);
        GameHarness.tap(100, 100 + 42 * 2);
        GameHarness.waitForScreen(4);
        GameHarness.tap(210, 100);
        assertTrue(TetrisCanvas.musicOn);
        GameHarness.tap(210, 100);
        GameHarness.tap(220, 300);
        GameHarness.waitForMenu();
    }
}
