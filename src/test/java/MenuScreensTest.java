/*
 * Drives the main menu and the screens it opens. The highlight is clamped to rows 1 to 5, continue
 * without a save falls back to the menu, options toggle three switches, credits scroll only while
 * held, and a tap first moves the highlight and a second tap opens the row. Changed options are
 * put back because later tests read the same static fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2, 8, 9, 10 and 15: the main menu and the screens it opens, by keys and taps. */
public class MenuScreensTest extends GameHarness {
    @Test
    public void highlightStaysOnTheFiveRowsAndSelectOpensTheRow() throws Exception {
        // Six presses overshoot both ends, so the asserts show the highlight stops at 5 and at 1
        // rather than wrapping.
        for (int step = 0; step < 6; step++) {
            key(DOWN);
        }
        assertEquals(5, TetrisCanvas.menuIndex);
        for (int step = 0; step < 6; step++) {
            key(UP);
        }
        assertEquals(1, TetrisCanvas.menuIndex);
        key(FIRE);
        waitForScreen(1);
        key(POUND);
        waitForMenu();
        // Leaving a screen with POUND keeps the row it was opened from highlighted.
        assertEquals(1, TetrisCanvas.menuIndex);
    }

    @Test
    public void continueWithoutASavedGameReturnsToTheMenu() throws Exception {
        menuRow(2);
        waitForScreen(3);
        // This expects Save_1 to be absent: FIRE on the continue screen then goes straight back to
        // the menu with row 2 still highlighted.
        key(FIRE);
        assertEquals(0, TetrisCanvas.screenState);
        assertEquals(0, TetrisCanvas.screenMode);
        assertEquals(2, TetrisCanvas.menuIndex);
    }

    @Test
    public void optionsSwitchMusicSecondSwitchAndVibration() throws Exception {
        boolean music = TetrisCanvas.musicOn;
        menuRow(3);
        waitForScreen(4);
        // FIRE flips music on the first row; each DOWN moves one row, RIGHT turns the second
        // switch on and LEFT turns vibration off.
        key(FIRE);
        key(DOWN);
        key(RIGHT);
        key(DOWN);
        key(LEFT);
        key(DOWN);
        assertEquals(!music, TetrisCanvas.musicOn);
        assertTrue(TetrisCanvas.fastFallOn);
        assertFalse(TetrisCanvas.vibrationOn);
        key(POUND);
        waitForMenu();
        assertEquals(3, TetrisCanvas.menuIndex);
        // Puts the three switches back as the other tests expect them.
        TetrisCanvas.musicOn = music;
        TetrisCanvas.fastFallOn = false;
        TetrisCanvas.vibrationOn = true;
    }

    @Test
    public void creditsScrollWhileAKeyIsHeld() throws Exception {
        menuRow(4);
        waitForScreen(5);
        assertNotNull(TetrisCanvas.creditsImage);
        Diamonds.instance.canvas.keyPressed(DOWN);
        waitFor("the credits to scroll down", new Condition() {
            public boolean holds() {
                return TetrisCanvas.scrollOffset <= -140;
            }
        });
        Diamonds.instance.canvas.keyReleased(DOWN);
        int stopped = TetrisCanvas.scrollOffset;
        // The 300 ms pause shows that scrolling stopped with the release rather than only slowing.
        Thread.sleep(300);
        assertEquals(stopped, TetrisCanvas.scrollOffset);
        // a tap on the upper arrow scrolls back up
        Diamonds.instance.canvas.pointerPressed(120, 10);
        waitFor("the credits to scroll up", new Condition() {
            public boolean holds() {
                return TetrisCanvas.scrollOffset >= -4;
            }
        });
        Diamonds.instance.canvas.pointerReleased(120, 10);
        key(POUND);
        // Leaving the credits drops their image.
        assertNull(TetrisCanvas.creditsImage);
    }

    @Test
    public void aSecondTapOnARowOpensIt() throws Exception {
        highlight(1);
        // Rows are 42 pixels apart from y 100, so this tap lands on row 3: the first tap only
        // moves the highlight, the second opens options, screen 4.
        tap(100, 100 + 42 * 2);
        assertEquals(3, TetrisCanvas.menuIndex);
        tap(100, 100 + 42 * 2);
        waitForScreen(4);
        // x 210 hits the music switch, so two taps leave it as found; 220, 300 is the back area in
        // the lower right.
        tap(210, 100);
        assertTrue(TetrisCanvas.musicOn);
        tap(210, 100);
        tap(220, 300);
        waitForMenu();
    }
}
