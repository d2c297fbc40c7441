/*
 * Runs a two-block falling puzzle on a board of 7 columns by 11 rows, with its menus, staged image
 * loading, saved progress and a priced text-message prompt, all on one MIDP full-screen canvas. A
 * java.util.Timer fires every 100 ms. It advances frameCounter, moves the menu slide or the game
 * overlays, and requests a repaint. paint hands off to renderScreen for the menus (screenMode 0)
 * or to paintGame for play (screenMode 1), and paintGame also steps the falling pair, animates
 * clears and counts the score. Key releases and pointer presses change the shared static fields
 * that the next paint reads. A pair that can fall no further goes through lockPiece, which writes
 * it into board, settles the blocks, spawns the next pair and sets off bomb kinds 10 and 11.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class TetrisCanvas extends Canvas {
    /**
     * 0 while the menus are shown and 1 during play. It picks the paint routine, the timer's
     * update and whether keys go to handleMenuKey or handleKeyPlay. startGame sets it to 1. The
     * paths back to the menus set it to 0 together with loading, so the menu art is reloaded
     * before anything is drawn.
     */
    static int screenMode = 0;
    /**
     * Every image is fetched from this loader by a numeric index. Each load batch ends with
     * unload(), and the static image fields below keep the pieces that were cut from the loaded
     * sheets.
     */
    ImageLoader imageLoader = new ImageLoader("/image");
    /**
     * Indexed board[row][col], with row 0 at the top. 0 is empty, 1 to 12 is a settled block kind,
     * and 13 to 50 is a block being cleared. A clear adds 12, paintGame adds 12 per frame up to
     * 48, and the cell then passes through 49 and 50 back to 0. A cell is drawn at x = 50 + 21 *
     * col, y = 46 + 21 * row, so row 2, column 3 sits at (113, 88). The falling pair is not stored
     * here until lockPiece writes it.
     */
    public static int[][] board = new int[][]{{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
    /**
     * Pixels per frame for free-play levels, read at currentLevel - 1; later levels use the last.
     */
    public static final int levelSpeedTable[] = new int[]{1, 2, 2, 3, 3, 4, 5, 5, 6, 6, 7, 8, 8, 9, 9, 10, 11, 11, 12, 12, 13, 14, 14, 15, 15, 15, 15, 15, 15, 15, 15, 15};
    /**
     * Percent weights for rollPiece, set for each round by enterScreen from difficulty: A for an
     * ordinary bag kind, B for kind 10, C for kind 11, D for the speed-up kind 12. Each of the
     * five tables sums to 100.
     */
    public static int pieceChanceA = 0;
    public static int pieceChanceB = 0;
    public static int pieceChanceC = 0;
    public static int pieceChanceD = 0;
    /**
     * Picks one of five chance tables, 0 to 4. Together with difficultyRising it walks up to 4 and
     * back down, one step for each call of enterScreen(0).
     */
    public static int difficulty = 0;
    public static boolean difficultyRising = true;
    /**
     * Set by prepareSms when the message for the current stage has not been sent yet. While it is
     * set, paintGame draws only the message prompt, and handleKeyPlay passes every released key to
     * sendSms.
     */
    public static boolean smsPending = false;
    /**
     * Recomputed on each paint of the prompt. It is true only when the number, text and price are
     * all non-null, and it chooses the send prompt over the error text.
     */
    public static boolean smsReady = true;
    /**
     * One sent flag per message index 1 to 9, at smsSent[smsIndex - 1], saved as 9 ints in the
     * "sms" record store.
     */
    public static int[] smsSent = new int[9];
    /**
     * 1 to 5 for story stages and 6 to 9 for free-play level bands, chosen by prepareSms. It
     * indexes smsSent at smsIndex - 1.
     */
    public static int smsIndex = 0;
    public static String smsNumber = null;
    public static String smsText = null;
    public static String smsPrice = null;
    /**
     * Small system font, used for the tutorial hints and for the message prompt.
     */
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Block kinds the opponent's pieces are drawn from, chosen in enterScreen by
     * selectedCharacters[1]. Every draw here uses randomRange(0, 4), so only entries 0 to 3 are
     * picked: kinds 1, 2 and 3 plus one kind (4, 6 or 8) that depends on the opponent.
     */
    static int[] bagPieces = new int[8];
    /**
     * The falling pair. [0] is 2 while a pair is active and 0 after lockPiece, [1] is the kind of
     * the first half, [2] and [3] are its column and row, [4] is where the partner sits (1 right,
     * 2 below, 3 left, 4 above), and [5] is the partner's kind.
     */
    static int[] currentPiece = new int[6];
    /**
     * nextPiece layout matches currentPiece[1], [4] and [5]: [1] is the first kind, [2] the
     * direction and [3] the partner kind. spawnPiece never reads [0].
     */
    static int[] nextPiece = new int[4];
    /**
     * Pixels the pair has fallen below its row, 0 to 19. stepDown adds the frame step. When
     * another step would reach 20, it resets this to 0 and moves the row down by one. Pair drawing
     * and touch hit tests add it to the row's y.
     */
    static int dropOffset = 0;
    /**
     * Base pixels per frame, set by enterScreen from the level or stage. stepDown adds speedBonus
     * and fastFallBonus to it, both recomputed on each step.
     */
    static int fallStep = 1;
    static int fastFallBonus = 0;
    static int speedBonus = 0;
    /**
     * When set, the next game paint draws the whole background and frame. Otherwise paintGame
     * repaints only clipped regions that change. Overlays and hideNotify set it so the area they
     * covered gets restored.
     */
    static boolean redrawAll = true;
    /**
     * While set, the menu screens repaint panelBg over the whole screen. renderScreen keeps it set
     * whenever slideOffset is above 0, and on screens that animate each frame.
     */
    static boolean dirtyFlag = true;
    static Image splashImage = null;
    static Image bgImage = null;
    static Image progressBar = null;
    /**
     * Step counter for staged loading, 0 to 9. Each paint during loading runs the step equal to
     * its value. Every step but the last adds one, and the last jumps to 9, which ends the load.
     * The progress bar's width is derived from it.
     */
    static int loadProgress = 0;
    static boolean loading = false;
    /**
     * True while the splash image is on screen, until splashFrames passes 4. A key or tap starts
     * the menu load only after it clears.
     */
    static boolean splashShown = true;
    static int splashFrames = 0;
    /**
     * Points awarded but not shown yet. paintGame moves them into pileScore two per frame, so the
     * displayed score counts up.
     */
    static int pendingScore = 0;
    /**
     * Key code stored by keyPressed and handled in keyReleased, which zeroes it afterwards.
     * Handlers and movePiece therefore read 0 outside a release.
     */
    static int lastKey = 0;
    /**
     * Last touch point. pointerReleased sets both coordinates to 0, and the handlers read (0, 0)
     * as no touch.
     */
    static int pointerX = 0;
    static int pointerY = 0;
    /**
     * Timer tick count from 0 to 100, then back to 0. Animations test it with %, and stepDown and
     * the intro countdown measure time in steps of 10 ticks.
     */
    static int frameCounter = 0;
    /**
     * Credits scroll: the image offset (0 down to a negative limit) and the direction. scrollDir 0
     * is still, 1 moves the image up toward its end, and 2 moves it back toward offset 0.
     */
    static int scrollOffset = 0;
    static int scrollDir = 0;
    /**
     * 0 when no kind-12 block is out. rollPiece sets 1 when it hands one out, lockPiece sets 2
     * when it lands, and paintGame sets 0 again as that block clears. rollPiece hands out another
     * kind 12 only in state 0.
     */
    static int speedUpState = 0;
    /**
     * Fixed screen size, used for full-screen fills and for resetting the clip. The remaining
     * fields here hold fixed sizes and offsets.
     */
    final int screenWidth = 240;
    final int screenHeight = 320;
    final int centerX = 120;
    final int centerY = 160;
    final int optionSpacing = 60;
    final int logoY = 80;
    final int playAreaTop = 164;
    final int cellSize = 20;
    final int smallGap = 8;
    final int mediumGap = 10;
    final int bottomBarY = 129;
    final int bottomBarTop = 280;
    final int rowHeight = 22;
    final int rowHeightAlt = 22;
    final int tinyGap = 10;
    final int textGap = 10;
    final int borderWidth = 5;
    final int padding = 20;
    final int panelWidth = 120;
    final int buttonHeight = 40;
    final int buttonGap = 2;
    final int edgeInset = 50;
    final int separatorY = 150;
    final int boardLeft = 49;
    final int boardSpan = 100;
    final int boardTop = 44;
    final int boardMargin = 40;
    final int labelY = 50;
    final int labelX = 46;
    /**
     * fallSpans counts the 10-tick spans the current pair has been falling. Once it reaches
     * fallSpanTarget, paintGame switches the portraits to effects 3 and 1.
     */
    static int fallSpans = 0;
    static int fallSpanTarget = 3;
    /**
     * Round score, shown as six digits. scoreOffset counts the points added this round and decides
     * a win once it passes 300. A loss clears both.
     */
    static int pileScore = 0;
    /**
     * Displayed best score, saved in slot 0. paintGame raises it by 2 per frame while it is below
     * pileScore, so a new best counts up along with the score.
     */
    static int highScore = 0;
    static int scoreOffset = 0;
    static int[] scoreDigits = new int[6];
    static int[] highDigits = new int[6];
    /**
     * Shared cursor for whichever menu or overlay has input, so its range depends on the screen.
     * It is 1 to 5 on the main menu (0 while a choice is being carried out), 0 to 5 on the
     * character grid and 0 to 3 in the pause menu.
     */
    static int menuIndex = 1;
    /**
     * Loaded and saved with the options in slot 0. None of the menus here changes it.
     */
    static boolean extraOption = false;
    /**
     * The options: music on, one extra pixel of fall per frame, and vibration. vibrationOn also
     * gates the portrait animation in paintGame. musicPending is true when the current track still
     * has to be started, or has been stopped.
     */
    static boolean musicOn = false;
    static boolean vibrationOn = true;
    static boolean fastFallOn = false;
    static boolean musicPending = true;
    /**
     * Flips on paints where frameCounter is even. It chooses between the two images of each
     * settled block and of the falling pair, which makes them blink.
     */
    static boolean blinkPhase = true;
    /**
     * Counter fed into each new Random in randomRange. It wraps from 1000 back to 0.
     */
    static int randomSeed = 0;
    /**
     * Countdown shown before play. startGame sets introTimer to 5, paintGame lowers it once per 10
     * ticks, and updateFade ends the intro when it reaches 0.
     */
    static boolean introActive = true;
    static int introTimer = 0;
    static boolean introFadeIn = true;
    /**
     * Values eased between 0 and 20 in steps of 2 by updateFade. introFadeIn and fadeOut decide
     * whether each one moves down or up.
     */
    static int fadeOffset = 0;
    static boolean fadeOut = true;
    static int fadeLevel = 0;
    /**
     * Overlay that stops play. holdActive shows it, holdY is its vertical offset from 0 to 100,
     * and clearing holdFadeIn makes it slide out and close.
     */
    static boolean holdActive = false;
    static boolean holdFadeIn = true;
    static int holdY = 0;
    /**
     * Overlays used during play. While any of them is set, paintGame does not step the pair, and
     * handleKeyPlay sends keys to that overlay.
     */
    static boolean pauseMenuActive = false;
    static boolean optionsActive = false;
    static boolean resultsActive = false;
    static boolean tutorialActive = false;
    /**
     * True while the current tutorial hint is up. paintGame does not step the pair while it is
     * set, so the pair waits for the move the hint asks for.
     */
    static boolean tutorialTextShown = false;
    static String[] tutorialTexts = null;
    /**
     * Tutorial progress, 0 to 16. Input and spawnPiece advance it, and paintGame picks the hint
     * from it.
     */
    static int tutorialStep = 0;
    /**
     * Outcome shown by the results screen. It also selects the results music, images and animation
     * variant.
     */
    static boolean roundWon = true;
    /**
     * Pairs locked since the last clear. lockPiece uses it to choose the portrait effects, and
     * each clear resets it.
     */
    static int pieceCount = 0;
    /**
     * Cleared when a clear starts. It is set again by the next lock or when a clearing cell
     * finishes. While it is false, paintGame leaves the clear's portrait effects up.
     */
    static boolean allowChange = true;
    /**
     * Which menu screen is up: -1 splash and first load, 0 main menu, 1 mode choice, 2 story side
     * choice, 3 resume from the saved record, 4 options, 5 scrolling credits image, 6 character
     * and level select. paintGame sets it to 0 after the game art loads, so the menus reopen on
     * the main menu.
     */
    static int screenState = -1;
    /**
     * Ticks since the selected main-menu row changed, counted up to 8. renderScreen shows frames 0
     * to 3 from it and then one held frame from 4 on.
     */
    static int highlight = 0;
    static int menuTopY = 0;
    static int menuBaseX = 0;
    /**
     * Horizontal offset of the main-menu rows, 0 to 200. The rows slide in by 40 per tick while
     * menuReady is true, and slide out again after a choice.
     */
    static int slideOffset = 200;
    /**
     * Extra ticks counted down once the slide-in has finished, while slideDone is set.
     */
    static int blinkCount = 4;
    /**
     * When true, the rows slide in. When false, they slide out, and updateMenuSlide then performs
     * pendingAction, which is the chosen row from 1 to 5.
     */
    static boolean menuReady = true;
    static boolean slideDone = false;
    static int pendingAction = 0;
    /**
     * Story stage, 1 to 25, or 0 in free play. It sets the fall speed, the unlocks in startGame
     * and the message index.
     */
    static int levelCode = 0;
    /**
     * Six character unlock flags, saved in slot 0. A slot whose flag is 0 cannot be picked on the
     * character grid.
     */
    static int[] unlocked = new int[6];
    /**
     * Free-play level, 1 to 99. It is 0 in story and tutorial rounds.
     */
    static int currentLevel = 0;
    /**
     * Stage of the character grid: 0 picks the player, 1 picks the opponent, 2 chooses the level,
     * and 3 or 4 while the locked notice is up. The notice stage is the picking stage plus 3, and
     * the next input takes the 3 away again.
     */
    static int selectStage = 0;
    /**
     * [0] is the player and [1] the opponent, each 0 to 5, or -1 when not chosen yet. Together
     * they select sheets, portraits, the opponent's bag and the play music.
     */
    static int[] selectedCharacters = new int[]{-1, -1};
    static int[] levelDigits = new int[]{0, 0};
    /**
     * Image sets cut by sliceImages, plus single images. They are loaded in stages, and
     * releaseImages drops them in groups followed by System.gc().
     */
    static Image[] pieceImagesA = null;
    static Image[] pieceImagesB = null;
    static Image panelBg = null;
    static Image[] uiImages = null;
    static Image[] buttonImages = null;
    static Image[] portraitImages = null;
    static Image[] effectImagesA = null;
    static Image[] effectImagesB = null;
    static Image cursorImage = null;
    static Image creditsImage = null;
    static int effectType = 0;
    static int effectType2 = 0;
    static int effectTimer = 0;
    static Image[] waveImages = null;
    static Image[] waveImagesAlt = null;
    /**
     * Pairs of frame count and frame height for the results strips, indexed by character * 4 +
     * variant * 2. loadFrames reads the count at that index and the height at the next one.
     */
    static final int waveSizes[] = new int[]{2, 113, 2, 85, 3, 130, 2, 105, 2, 98, 2, 104, 4, 85, 2, 67, 2, 98, 4, 97, 2, 112, 2, 83};
    /**
     * waveIndexA and waveIndexB step at different rates, and each picks one of two results frames.
     * resultsFrame counts results paints up to 10 and drives the loading of those frames.
     */
    static int waveIndexA = 0;
    static int waveIndexB = 0;
    static int resultsFrame = 0;
    static Image spareImage = null;
    static Image[] digitImages = null;
    static Image[] blockImages = null;
    /**
     * Board art for the round. Its size is read once loading finishes.
     */
    static Image boardBg = null;
    static Image boardFrame = null;
    static int boardWidth = 0;
    static int boardHeight = 0;

    /**
     * Starts the 100 ms timer before any image is loaded, so the first ticks can repaint early;
     * paint catches and prints anything thrown then. The group 0 images are loaded before initGame
     * so that the splash can show.
     */
    public TetrisCanvas() {
        this.setFullScreenMode(true);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                frameCounter++;
                // Wraps after 100, so ticks run 99, 100, 0, 1. A test such as % 10 == 0 is
                // therefore true on 100 and again on the 0 right after it.
                if (frameCounter > 100) {
                    frameCounter = 0;
                }

                // The menus and the game advance different animations here. The game's own
                // stepping happens in paintGame, not in this timer.
                if (screenMode == 0) {
                    updateMenuSlide();
                } else {
                    updateFade();
                }

                repaint();
            }
        }, 0L, 100L);
        this.loadMenuImages(0, 0);
        this.initGame();
    }

    /**
     * Dispatches on screenMode. An exception thrown while drawing is printed and that frame is
     * abandoned, and the next tick draws again.
     */
    protected void paint(Graphics g) {
        try {
            if (screenMode == 0) {
                renderScreen(g);
            } else {
                paintGame(g);
            }
        } catch (Exception e) {
            System.out.println("erro paint:" + e.getMessage());
        }

    }

    /**
     * Restores slot 0 (best score, unlocks and options) and places the main menu's top-left corner
     * at (60, 80) before preparing the first round state.
     */
    private void initGame() {
        loadRecord(0);
        menuTopY = 80;
        menuBaseX = 60;
        enterScreen(0);
    }

    /**
     * Saves slot 0 first so the best score, unlocks and options persist, then clears the round's
     * score and choices. highScore itself is kept; currentLevel goes back to 0, and both
     * characters go back to -1.
     */
    private void resetRound() {
        redrawAll = true;
        musicPending = true;
        saveRecord(0);
        pendingScore = 0;
        scoreOffset = 0;
        pileScore = 0;
        scoreDigits = toDigits(pileScore, 6);
        currentLevel = 0;
        selectStage = 0;
        selectedCharacters[0] = -1;
        selectedCharacters[1] = -1;
    }

    /**
     * Prepares a round for startGame: mode 0 is a story or free round, and any other mode is the
     * tutorial. Both modes set the fall speed, clear every overlay and effect, set loading so that
     * paintGame loads the board art, and fill nextPiece.
     */
    private void enterScreen(int mode) {
        if (mode == 0) {
            redrawAll = true;
            if (currentLevel != 0) {
                levelDigits = toDigits(currentLevel, 2);
                // Free play reads the speed table. Level 5 gives table[4] = 3, and level 40 reads
                // index min(40, 32) - 1 = 31, which is 15.
                fallStep = levelSpeedTable[Math.min(currentLevel, levelSpeedTable.length) - 1];
            } else if (levelCode != 0) {
                levelDigits = toDigits(levelCode, 2);
                // Story speed rises every two stages: levelCode 1 gives 1, 6 gives 4 and 25 gives
                // 13.
                fallStep = (levelCode >> 1) + 1;
            }

            // Sets smsPending when this stage's message has not been sent yet, and paintGame then
            // shows the prompt before play.
            prepareSms();
            tutorialActive = false;
            tutorialTextShown = false;
            tutorialStep = 0;
            resultsActive = false;
            pauseMenuActive = false;
            optionsActive = false;
            holdActive = false;
            effectType = 0;
            effectType2 = 0;
            effectTimer = 0;
            pieceCount = 0;
            // The table is chosen from difficulty before it moves below. Successive rounds
            // therefore use tables 0, 1, 2, 3, 4, 4, 3, 2, 1, 0, 0, 1 and so on, and each end
            // repeats once. difficulty is static and never reset, and the call from initGame
            // already uses up one step.
            switch(difficulty) {
                case 0:
                    pieceChanceA = 72;
                    pieceChanceB = 10;
                    pieceChanceC = 8;
                    pieceChanceD = 10;
                    break;
                case 1:
                    pieceChanceA = 71;
                    pieceChanceB = 8;
                    pieceChanceC = 6;
                    pieceChanceD = 15;
                    break;
                case 2:
                    pieceChanceA = 70;
                    pieceChanceB = 8;
                    pieceChanceC = 2;
                    pieceChanceD = 20;
                    break;
                case 3:
                    pieceChanceA = 72;
                    pieceChanceB = 6;
                    pieceChanceC = 2;
                    pieceChanceD = 20;
                    break;
                case 4:
                    pieceChanceA = 75;
                    pieceChanceB = 4;
                    pieceChanceC = 1;
                    pieceChanceD = 20;
            }

            // the difficulty level swings back and forth between 0 and 4
            if (difficultyRising) {
                if (difficulty < 4) {
                    ++difficulty;
                } else {
                    difficultyRising = false;
                }
            } else if (difficulty > 0) {
                --difficulty;
            } else {
                difficultyRising = true;
            }

            speedBonus = 0;
            fastFallBonus = 0;
            loading = true;
            // The opponent decides the bag. Opponents 0 and 3 share one bag, 1 and 4 another, and
            // 2 and 5 the third. A value outside 0 to 5, such as -1 before any choice, keeps the
            // previous bag.
            switch(selectedCharacters[1]) {
                case 0:
                    bagPieces = new int[]{1, 2, 3, 4, 5, 10, 11, 12};
                    break;
                case 1:
                    bagPieces = new int[]{1, 2, 3, 6, 7, 10, 11, 12};
                    break;
                case 2:
                    bagPieces = new int[]{1, 2, 3, 8, 9, 10, 11, 12};
                    break;
                case 3:
                    bagPieces = new int[]{1, 2, 3, 4, 5, 10, 11, 12};
                    break;
                case 4:
                    bagPieces = new int[]{1, 2, 3, 6, 7, 10, 11, 12};
                    break;
                case 5:
                    bagPieces = new int[]{1, 2, 3, 8, 9, 10, 11, 12};
            }

            System.gc();
            // The first queued pair is taken straight from the bag, without rollPiece, so it is
            // never a bomb or speed-up block. spawnPiece then moves it into play.
            nextPiece[0] = 0;
            nextPiece[1] = bagPieces[randomRange(0, 4)];
            nextPiece[2] = randomRange(1, 4);
            nextPiece[3] = bagPieces[randomRange(0, 4)];
        } else {
            redrawAll = true;
            if (currentLevel != 0) {
                levelDigits = toDigits(currentLevel, 2);
                // The tutorial uses the level or stage number itself as pixels per frame. The
                // tutorial is started with levelCode 1, which gives 1.
                fallStep = currentLevel;
            } else if (levelCode != 0) {
                levelDigits = toDigits(levelCode, 2);
                fallStep = levelCode;
            }

            // Hints are stored line by line. paintGame draws them two or three at a time, chosen
            // by tutorialStep.
            tutorialActive = true;
            tutorialTextShown = false;
            tutorialStep = 0;
            tutorialTexts = new String[20];
            tutorialTexts[0] = "按四键或十字键左键，控制方";
            tutorialTexts[1] = "块左移动。";
            tutorialTexts[2] = "按六键或十字键右键控制方块";
            tutorialTexts[3] = "右移动。";
            tutorialTexts[4] = "按二键或十字键下键，控制方";
            tutorialTexts[5] = "块向下一格。";
            tutorialTexts[6] = "按八键或十字键上键，控制方";
            tutorialTexts[7] = "块直线下落。";
            tutorialTexts[8] = "按五键或十字键中键。控制方";
            tutorialTexts[9] = "块旋转。";
            tutorialTexts[10] = "按左键/*键为暂停。";
            tutorialTexts[11] = "作用是消除下方方块，";
            tutorialTexts[12] = "以及与正下方方块相同";
            tutorialTexts[13] = "，相连的方块";
            tutorialTexts[14] = "可以消除其正下方的方块";
            tutorialTexts[15] = "以及全屏幕跟其相同的方";
            tutorialTexts[16] = "块。";
            tutorialTexts[17] = "掉落后所有方块掉落速度";
            tutorialTexts[18] = "加快。将其消除后加速停";
            tutorialTexts[19] = "止。";
            resultsActive = false;
            pauseMenuActive = false;
            optionsActive = false;
            holdActive = false;
            effectType = 0;
            effectType2 = 0;
            effectTimer = 0;
            pieceCount = 0;
            speedBonus = 0;
            fastFallBonus = 0;
            loading = true;
            // Fixed first pair for the lesson: kind 2 with a kind 5 partner on its right.
            nextPiece[0] = 2;
            nextPiece[1] = 2;
            nextPiece[2] = 1;
            nextPiece[3] = 5;
        }

    }

    /**
     * Picks the next block kind from the chance table. At difficulty 0 (72, 10, 8, 10), rolls
     * 0 to 72 give a bag piece, 73 to 82 give 10, 83 to 90 give 11, and 91 to 99 give 12. If a 12
     * is already in play, those last rolls give a bag piece instead.
     */
    private static int rollPiece() {
        int roll = randomRange(0, 100);
        if (roll <= pieceChanceA) {
            return bagPieces[randomRange(0, 4)];
        }
        if (roll > pieceChanceA && roll <= pieceChanceA + pieceChanceB) {
            return 10;
        }
        if (roll > pieceChanceA + pieceChanceB && roll <= pieceChanceA + pieceChanceB + pieceChanceC) {
            return 11;
        }
        // only one speed-up piece may be in play at a time
        if (speedUpState == 0 && roll > pieceChanceA + pieceChanceB + pieceChanceC && roll <= pieceChanceA + pieceChanceB + pieceChanceC + pieceChanceD) {
            speedUpState = 1;
            return 12;
        }
        return bagPieces[randomRange(0, 4)];
    }

    /**
     * Moves the queued pair into play at column 3, row 0, then refills the queue. Mode 0 rolls
     * both kinds and a direction, and the tutorial (mode 1) follows a script. A partner above
     * (direction 4) puts the first half on row 1 so that the partner fits on row 0.
     */
    private static void spawnPiece(int mode) {
        if (mode == 0) {
            currentPiece[0] = 2;
            currentPiece[1] = nextPiece[1];
            currentPiece[4] = nextPiece[2];
            currentPiece[5] = nextPiece[3];
            currentPiece[2] = 3;
            if (currentPiece[4] == 4) {
                currentPiece[3] = 1;
            } else {
                currentPiece[3] = 0;
            }

            nextPiece[1] = rollPiece();
            // randomRange(1, 4) returns 1 to 3, so the partner starts to the right, below or to
            // the left.
            nextPiece[2] = randomRange(1, 4);
            nextPiece[3] = rollPiece();
        } else {
            currentPiece[0] = 2;
            currentPiece[1] = nextPiece[1];
            currentPiece[4] = nextPiece[2];
            currentPiece[5] = nextPiece[3];
            currentPiece[2] = 3;
            if (currentPiece[4] == 4) {
                currentPiece[3] = 1;
            } else {
                currentPiece[3] = 0;
            }

            // A spawn ends the falling steps 6, 8 and 10 and moves the lesson on to the hint that
            // follows. The queue is then chosen from the new step, so step 6 becoming 7 queues the
            // kind-10 pair straight away.
            if (tutorialStep == 6) {
                tutorialStep = 7;
            } else if (tutorialStep == 8) {
                tutorialStep = 9;
            } else if (tutorialStep == 10) {
                tutorialStep = 11;
            }

            // Steps without a script leave nextPiece as it is, so the same pair comes again. This
            // is how steps 0 to 4 keep giving the kind 2 and 5 pair from enterScreen.
            if (tutorialStep == 5) {
                nextPiece[1] = 12;
                nextPiece[2] = 1;
                nextPiece[3] = 4;
            } else if (tutorialStep == 7) {
                nextPiece[1] = 10;
                nextPiece[2] = 1;
                nextPiece[3] = 5;
            } else if (tutorialStep == 9) {
                nextPiece[1] = 11;
                nextPiece[2] = 1;
                nextPiece[3] = 6;
            } else if (tutorialStep == 12) {
                tutorialTextShown = false;
                tutorialStep = 13;
                nextPiece[1] = 7;
                nextPiece[2] = 1;
                nextPiece[3] = 6;
            } else if (tutorialStep == 13) {
                tutorialTextShown = false;
                tutorialStep = 14;
                nextPiece[1] = 10;
                nextPiece[2] = 1;
                nextPiece[3] = 6;
            } else if (tutorialStep == 14) {
                tutorialTextShown = false;
                tutorialStep = 15;
                nextPiece[1] = 11;
                nextPiece[2] = 1;
                nextPiece[3] = 6;
            } else if (tutorialStep == 15) {
                tutorialStep = 16;
            }
        }

    }

    /**
     * Loads the results animation for the player character. kind 0 loads two whole images for the
     * variant (0 after a win, 1 after a loss). Any other kind cuts one vertical strip into frames,
     * taking their count and height from waveSizes. Any exception returns false.
     */
    protected boolean loadFrames(int kind, int variant, int character) {
        try {
            if (kind != 0) {
                // Example: character 1 with variant 1 loads image 38, reads the frame count at
                // waveSizes[6] and the frame height at waveSizes[7].
                Image image = this.imageLoader.loadImage(character * 2 + 35 + variant);
                waveImagesAlt = new Image[waveSizes[character * 4 + variant * 2]];

                for (int frame = 0; frame < waveSizes[character * 4 + variant * 2]; ++frame) {
                    waveImagesAlt[frame] = Image.createImage(image, 0, frame * waveSizes[character * 4 + variant * 2 + 1], image.getWidth(), waveSizes[character * 4 + variant * 2 + 1], 0);
                }

                return true;
            }

            waveImages = new Image[2];
            waveImages[0] = this.imageLoader.loadImage(31 + variant * 2);
            waveImages[1] = this.imageLoader.loadImage(32 + variant * 2);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Resets the counters and drops both results image sets, so the next results screen loads them
     * again from resultsFrame 0.
     */
    protected void releaseFrames() {
        waveIndexA = 0;
        waveIndexB = 0;
        resultsFrame = 0;
        waveImages = null;
        waveImagesAlt = null;
        System.gc();
    }

    /**
     * Runs one step of game-art loading per paint, with step equal to loadProgress. A step that
     * throws leaves loadProgress as it is, so the same step runs again on the next paint.
     */
    protected boolean loadGameImages(int step) {
        try {
            switch(step) {
                case 0:
                    // Frees the menu art and any board art from an earlier round before the new
                    // board art is loaded.
                    this.releaseImages(2);
                    ++loadProgress;
                    break;
                case 1:
                    // randomRange excludes its upper bound, so the background is image 0 to 4 and
                    // the frame is image 6 to 9.
                    boardBg = this.imageLoader.loadImage(randomRange(0, 5));
                    ++loadProgress;
                    break;
                case 2:
                    boardFrame = this.imageLoader.loadImage(randomRange(6, 10));
                    ++loadProgress;
                    break;
                case 3:
                    // Opponents 0 to 2 use block sheet 0, and opponents 3 to 5 use sheet 1.
                    blockImages = this.sliceImages(selectedCharacters[1] / 3);
                    ++loadProgress;
                    break;
                case 4:
                    // Sheets 7 and 8 hold the effect frames of the player and of the opponent,
                    // chosen by selectedCharacters.
                    effectImagesA = this.sliceImages(7);
                    ++loadProgress;
                    break;
                case 5:
                    effectImagesB = this.sliceImages(8);
                    ++loadProgress;
                    break;
                case 6:
                    // The last step sets loadProgress to 9 rather than adding one. 9 is the value
                    // paintGame waits for to end loading.
                    this.imageLoader.unload();
                    boardWidth = this.imageWidth(boardBg);
                    boardHeight = this.imageHeight(boardBg);
                    loadProgress = 9;
            }

            return true;
        } catch (Exception e) {
            this.imageLoader.unload();
            System.out.println("erro: GetGameImage");
            return false;
        }
    }

    /**
     * Loads menu art by group. Group 0 is the splash and shared interface art at start, 1 the full
     * menu set after the splash, and 2 the credits image; any other value reloads the menu set
     * after a round. Groups 1 and 3 load one step per paint, as loadGameImages does.
     */
    public boolean loadMenuImages(int group, int step) {
        try {
            switch(group) {
                case 0:
                    splashImage = this.imageLoader.loadImage(28);
                    bgImage = this.imageLoader.loadImage(29);
                    // No group of releaseImages nulls uiImages, digitImages, cursorImage or
                    // portraitImages, so the play screens keep using them after the menu art is
                    // freed.
                    uiImages = this.sliceImages(4);
                    progressBar = this.imageLoader.loadImage(27);
                    this.imageLoader.unload();
                    break;
                case 1:
                    switch(step) {
                        case 0:
                            // Frees the splash and its background before the menu art loads.
                            this.releaseImages(0);
                            ++loadProgress;
                            break;
                        case 1:
                            pieceImagesA = this.sliceImages(2);
                            ++loadProgress;
                            break;
                        case 2:
                            cursorImage = this.imageLoader.loadImage(26);
                            ++loadProgress;
                            break;
                        case 3:
                            digitImages = this.sliceImages(9);
                            ++loadProgress;
                            break;
                        case 4:
                            pieceImagesB = this.sliceImages(3);
                            ++loadProgress;
                            break;
                        case 5:
                            panelBg = this.imageLoader.loadImage(30);
                            ++loadProgress;
                            break;
                        case 6:
                            buttonImages = this.sliceImages(5);
                            ++loadProgress;
                            break;
                        // Step 7, reached after step 6 adds one. It loads the portraits and ends
                        // the load by setting loadProgress to 9.
                        default:
                            portraitImages = this.sliceImages(6);
                            loadProgress = 9;
                            this.imageLoader.unload();
                    }
                    break;
                case 2:
                    creditsImage = this.imageLoader.loadImage(25);
                    this.imageLoader.unload();
                    break;
                // Reload after a round. The board art is freed first, and step 4 ends the load at
                // 9, so renderScreen never reaches the default branch and the portraits loaded
                // before the round stay in use.
                default:
                    switch(step) {
                        case 0:
                            this.releaseImages(3);
                            ++loadProgress;
                            break;
                        case 1:
                            pieceImagesA = this.sliceImages(2);
                            ++loadProgress;
                            break;
                        case 2:
                            pieceImagesB = this.sliceImages(3);
                            ++loadProgress;
                            break;
                        case 3:
                            panelBg = this.imageLoader.loadImage(30);
                            ++loadProgress;
                            break;
                        case 4:
                            buttonImages = this.sliceImages(5);
                            loadProgress = 9;
                            this.imageLoader.unload();
                            break;
                        default:
                            portraitImages = this.sliceImages(6);
                            loadProgress = 9;
                            this.imageLoader.unload();
                    }
            }

            return true;
        } catch (Exception e) {
            this.imageLoader.unload();
            System.out.println("erro: GameMenuImage");
            return false;
        }
    }

    /**
     * Drops references by group: 0 the splash, 1 the credits, 2 the menu and board art, any other
     * value the board art and tutorial text. It then asks for garbage collection and returns false
     * only if that throws.
     */
    public boolean releaseImages(int group) {
        try {
            switch(group) {
                case 0:
                    splashImage = null;
                    bgImage = null;
                    break;
                case 1:
                    creditsImage = null;
                    break;
                case 2:
                    pieceImagesA = null;
                    panelBg = null;
                    buttonImages = null;
                    pieceImagesB = null;
                    boardBg = null;
                    boardFrame = null;
                    blockImages = null;
                    effectImagesA = null;
                    effectImagesB = null;
                    break;
                default:
                    boardBg = null;
                    boardFrame = null;
                    blockImages = null;
                    effectImagesA = null;
                    effectImagesB = null;
                    tutorialTexts = null;
            }

            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads a sheet by number and cuts it into sub-images with Image.createImage. On any exception
     * it prints the sheet number and returns an empty array, so a later index into that array
     * throws inside paint, which prints the error.
     */
    public Image[] sliceImages(int sheet) {
        try {
            Image[] images;
            int index;
            Image image;
            switch(sheet) {
                // Block sheets 0 and 1 hold 51 tiles of 20 by 20, stacked downward, so tile i is
                // at y = 20 * i. paintGame draws kinds 1 to 12, kind + 24 for the other blink
                // phase, and values 13 to 50 for clearing cells, all from this array.
                case 0:
                    image = this.imageLoader.loadImage(11);
                    images = new Image[51];

                    for(index = 0; index < 51; ++index) {
                        images[index] = Image.createImage(image, 0, index * 20, 20, 20, 0);
                    }

                    image = null;
                    break;
                case 1:
                    image = this.imageLoader.loadImage(13);
                    images = new Image[51];

                    for(index = 0; index < 51; ++index) {
                        images[index] = Image.createImage(image, 0, index * 20, 20, 20, 0);
                    }

                    image = null;
                    break;
                case 2:
                    image = this.imageLoader.loadImage(23);
                    images = new Image[14];

                    for(index = 0; index < 14; ++index) {
                        images[index] = Image.createImage(image, 0, index * 40, 120, 40, 0);
                    }

                    image = null;
                    break;
                case 3:
                    image = this.imageLoader.loadImage(22);
                    images = new Image[19];

                    for(index = 0; index < 19; ++index) {
                        images[index] = Image.createImage(image, 0, index * 40, 44, 40, 0);
                    }

                    image = null;
                    break;
                // Interface sheet. Most pieces are rows 22 pixels tall at y = 22 * index, 44, 88,
                // 110 or 132 wide depending on the index. Indices 18 to 23 are 22-pixel squares in
                // three rows at x 44 and 66. Indices 26 to 31 form a column at x 88, one per
                // character, and paintGame draws 26 + player. The rest come from fixed rectangles.
                case 4:
                    image = this.imageLoader.loadImage(24);
                    images = new Image[34];

                    for(index = 0; index < 34; ++index) {
                        if (index >= 3 && index != 10) {
                            if (index == 12 || index == 13 || index < 8 && index > 2) {
                                images[index] = Image.createImage(image, 0, index * 22, 88, 22, 0);
                            } else if (index != 8 && index != 11) {
                                if (index == 9) {
                                    images[index] = Image.createImage(image, 0, index * 22, 132, 22, 0);
                                } else if (index == 14) {
                                    images[index] = Image.createImage(image, 0, index * 22, 132, 22, 0);
                                } else if (index == 15) {
                                    images[index] = Image.createImage(image, 0, index * 22, 80, 12, 0);
                                } else if (index == 16) {
                                    images[index] = Image.createImage(image, 16, 348, 100, 46, 0);
                                } else if (index == 17) {
                                    images[index] = Image.createImage(image, 16, 398, 100, 46, 0);
                                } else if (index != 18 && index != 19) {
                                    if (index != 20 && index != 21) {
                                        if (index != 22 && index != 23) {
                                            if (index == 24) {
                                                images[index] = Image.createImage(image, 44, 220, 66, 22, 0);
                                            } else if (index == 25) {
                                                images[index] = Image.createImage(image, 0, 110, 44, 22, 0);
                                            } else if (index > 25 && index < 32) {
                                                images[index] = Image.createImage(image, 88, (index - 26) * 22, 44, 22, 0);
                                            } else if (index == 32) {
                                                images[index] = Image.createImage(image, 0, 452, 88, 22, 0);
                                            } else if (index == 33) {
                                                images[index] = Image.createImage(image, 0, 476, 80, 40, 0);
                                            }
                                        } else {
                                            images[index] = Image.createImage(image, (index - 20) * 22, 44, 22, 22, 0);
                                        }
                                    } else {
                                        images[index] = Image.createImage(image, (index - 18) * 22, 22, 22, 22, 0);
                                    }
                                } else {
                                    images[index] = Image.createImage(image, (index - 16) * 22, 0, 22, 22, 0);
                                }
                            } else {
                                images[index] = Image.createImage(image, 0, index * 22, 110, 22, 0);
                            }
                        } else {
                            images[index] = Image.createImage(image, 0, index * 22, 44, 22, 0);
                        }
                    }

                    image = null;
                    break;
                // Button sheet: seven pieces of different sizes, cut from fixed rectangles.
                case 5:
                    image = this.imageLoader.loadImage(12);
                    images = new Image[7];
                    images[0] = Image.createImage(image, 0, 0, 50, 50, 0);
                    images[1] = Image.createImage(image, 50, 0, 36, 36, 0);
                    images[2] = Image.createImage(image, 0, 50, 72, 72, 0);
                    images[3] = Image.createImage(image, 72, 36, 36, 36, 0);
                    images[4] = Image.createImage(image, 72, 72, 36, 36, 0);
                    images[5] = Image.createImage(image, 0, 122, 50, 65, 0);
                    images[6] = Image.createImage(image, 50, 122, 50, 65, 0);
                    image = null;
                    break;
                case 6:
                    image = this.imageLoader.loadImage(15);
                    images = new Image[12];

                    // Twelve 40-pixel portraits. Index c and index c + 6 both belong to character
                    // c: the grid shows c for the selected slot and c + 6 for the others, and the
                    // play screen alternates the two.
                    for(index = 0; index < 12; ++index) {
                        images[index] = Image.createImage(image, 0, index * 40, 40, 40, 0);
                    }

                    image = null;
                    break;
                case 7:
                    // Nine 40-pixel frames for the player (sheet 7) or the opponent (sheet 8),
                    // from image 16 + character.
                    image = this.imageLoader.loadImage(selectedCharacters[0] + 16);
                    images = new Image[9];

                    for(index = 0; index < 9; ++index) {
                        images[index] = Image.createImage(image, 0, index * 40, 40, 40, 0);
                    }

                    image = null;
                    break;
                case 8:
                    image = this.imageLoader.loadImage(selectedCharacters[1] + 16);
                    images = new Image[9];

                    for(index = 0; index < 9; ++index) {
                        images[index] = Image.createImage(image, 0, index * 40, 40, 40, 0);
                    }

                    image = null;
                    break;
                default:
                    // Digit sheet: ten glyphs of 8 by 10 side by side, so index d is the digit d
                    // that toDigits produces.
                    image = this.imageLoader.loadImage(14);
                    images = new Image[10];

                    for(index = 0; index < 10; ++index) {
                        images[index] = Image.createImage(image, index * 8, 0, 8, 10, 0);
                    }

                    image = null;
            }

            return images;
        } catch (Exception e) {
            System.out.println("erro:    GetImage: " + sheet);
            return new Image[0];
        }
    }

    /**
     * Applies a released key to the current menu screen, and does nothing while menu art is
     * loading. -1 or 50 moves to the previous row and -2 or 56 to the next; -3 or 52 and -4 or 54
     * move sideways; -5 or 53 selects; 35, -22 or -8 goes back.
     */
    public void handleMenuKey() {
        if (!loading) {
            switch(screenState) {
                case -1:
                    // Once the splash is over, any key starts loading the menu art, and
                    // renderScreen runs the load steps.
                    if (!splashShown && lastKey != 0) {
                        loading = true;
                    }
                    break;
                case 0:
                    if (menuIndex > 1 && (lastKey == -1 || lastKey == 50)) {
                        highlight = 0;
                        --menuIndex;
                    } else if (menuIndex < 5 && (lastKey == -2 || lastKey == 56)) {
                        highlight = 0;
                        ++menuIndex;
                    } else if ((lastKey == -5 || lastKey == 53) && menuIndex != 0) {
                        pendingAction = menuIndex;
                        menuIndex = 0;
                        highlight = 0;
                        blinkCount = 4;
                        menuReady = false;
                    }
                    break;
                case 1:
                    if (lastKey == -1 || lastKey == 50) {
                        if (menuIndex > 0) {
                            --menuIndex;
                        }
                    } else if (lastKey == -2 || lastKey == 56) {
                        if (menuIndex < 2) {
                            ++menuIndex;
                        }
                    } else if (lastKey == -5 || lastKey == 53) {
                        // Row 0 starts the tutorial with fixed characters 0 and 3 and levelCode 1.
                        // Row 1 opens the story side choice, and row 2 opens the character grid.
                        if (menuIndex == 0) {
                            selectedCharacters[0] = 0;
                            selectedCharacters[1] = 3;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(1);
                        } else if (menuIndex == 1) {
                            screenState = 2;
                            dirtyFlag = true;
                        } else {
                            screenState = 6;
                            dirtyFlag = true;
                        }

                        menuIndex = 0;
                    } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        screenState = 0;
                        dirtyFlag = true;
                        menuIndex = 1;
                    }
                    break;
                case 2:
                    if (lastKey == -3 || lastKey == 52) {
                        menuIndex = 0;
                    } else if (lastKey == -4 || lastKey == 54) {
                        menuIndex = 1;
                    } else if (lastKey == -5 || lastKey == 53) {
                        // Both choices start story stage 1. The left one plays character 0 against
                        // 3, and the right one plays character 3 against 0.
                        if (menuIndex == 0) {
                            selectedCharacters[0] = 0;
                            selectedCharacters[1] = 3;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(0);
                        } else {
                            selectedCharacters[0] = 3;
                            selectedCharacters[1] = 0;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(0);
                        }

                        menuIndex = 0;
                    } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        screenState = 1;
                        dirtyFlag = true;
                        menuIndex = 0;
                    }
                    break;
                case 3:
                    if (lastKey != 0) {
                        // loadRecord(1) restores both characters and levelCode. If there is no
                        // saved record, the main menu comes back with the cursor on the resume
                        // row.
                        if (this.loadRecord(1)) {
                            screenMode = 1;
                            this.startGame(0);
                        } else {
                            screenState = 0;
                            menuIndex = 2;
                            dirtyFlag = true;
                        }
                    }
                    break;
                case 4:
                    if (menuIndex > 0 && (lastKey == -1 || lastKey == 50)) {
                        highlight = 0;
                        --menuIndex;
                    } else if (menuIndex < 2 && (lastKey == -2 || lastKey == 56)) {
                        highlight = 0;
                        ++menuIndex;
                    } else if (lastKey == -3 || lastKey == 52 || lastKey == -4 || lastKey == 54 || lastKey == -5 || lastKey == 53) {
                        if (menuIndex == 0) {
                            musicOn = !musicOn;
                        } else if (menuIndex == 1) {
                            fastFallOn = !fastFallOn;
                        } else if (menuIndex == 2) {
                            vibrationOn = !vibrationOn;
                        }
                    } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 4) {
                        menuIndex = 3;
                        screenState = 0;
                        dirtyFlag = true;
                    } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        menuIndex = 3;
                        screenState = 0;
                        dirtyFlag = true;
                    }
                    break;
                case 5:
                    // Back frees the credits image. Releasing the previous-row or next-row key
                    // stops the scroll that keyPressed started.
                    if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        this.releaseImages(1);
                        screenState = 0;
                        dirtyFlag = true;
                        menuIndex = 4;
                        menuReady = true;
                        scrollOffset = 0;
                    } else if (lastKey == -1 || lastKey == 50) {
                        scrollDir = 0;
                    } else if (lastKey == -2 || lastKey == 56) {
                        scrollDir = 0;
                    }
                    break;
                case 6:
                    // A grid of six slots in two rows of three. Left and right step through 0 to 5
                    // and wrap around; up and down jump by 3 between the two rows.
                    if (selectStage < 2) {
                        if (lastKey == -4 || lastKey == 54) {
                            if (menuIndex < 5) {
                                ++menuIndex;
                            } else {
                                menuIndex = 0;
                            }
                        } else if (lastKey == -3 || lastKey == 52) {
                            if (menuIndex > 0) {
                                --menuIndex;
                            } else {
                                menuIndex = 5;
                            }
                        } else if (lastKey == -1 || lastKey == 50) {
                            if (menuIndex > 2) {
                                menuIndex -= 3;
                            } else {
                                menuIndex += 3;
                            }
                        } else if (lastKey == -2 || lastKey == 56) {
                            if (menuIndex < 3) {
                                menuIndex += 3;
                            } else {
                                menuIndex -= 3;
                            }
                        } else if (lastKey == -5 || lastKey == 53) {
                            // An unlocked slot is stored as the player at stage 0 or as the
                            // opponent at stage 1. After the second pick, the level chooser opens
                            // at level 1.
                            if (unlocked[menuIndex] != 0) {
                                selectedCharacters[selectStage] = menuIndex;
                                ++selectStage;
                                if (selectStage == 2) {
                                    currentLevel = 1;
                                }

                                menuIndex = 0;
                            } else {
                                // a locked character shows the "locked" notice
                                selectStage += 3;
                            }
                        }
                    } else if (selectStage == 2) {
                        // Select or '*' starts a free round, and levelCode 0 makes enterScreen use
                        // the level table. The previous-row key lowers the level and the next-row
                        // key raises it, wrapping between 1 and 99.
                        if (lastKey == -5 || lastKey == 53 || lastKey == -21 || lastKey == 42) {
                            levelCode = 0;
                            this.startGame(0);
                            selectStage = 0;
                        } else if (lastKey == -1 || lastKey == 50) {
                            --currentLevel;
                            if (currentLevel < 1) {
                                currentLevel = 99;
                            }
                        } else if (lastKey == -2 || lastKey == 56) {
                            ++currentLevel;
                            if (currentLevel > 99) {
                                currentLevel = 1;
                            }
                        }
                    } else if (selectStage > 2 && lastKey != 0) {
                        selectStage -= 3;
                    }

                    // Back works in every stage. It clears the picks and the level through
                    // resetRound and returns to the mode choice.
                    if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        this.resetRound();
                        selectStage = 0;
                        screenState = 1;
                        dirtyFlag = true;
                        menuIndex = 0;
                    }
            }
        }

    }

    /**
     * Touch version of handleMenuKey. On most screens a first tap on an item selects it, and a tap
     * on the item already selected carries it out. On most screens the bottom-right corner is
     * back.
     */
    public void handlePointer() {
        int toggleX = 207;
        switch(screenState) {
            case -1:
                if (!splashShown && (pointerX != 0 || pointerY != 0)) {
                    loading = true;
                    dirtyFlag = true;
                }
                break;
            case 0:
                // Main-menu rows are 40 pixels tall, 42 apart and 120 wide from menuBaseX. With
                // menuTopY 80, the first row covers y 81 to 119 and the second y 123 to 161.
                if (pointerX > menuBaseX && pointerX < menuBaseX + 120) {
                    if (pointerY > menuTopY && pointerY < menuTopY + 40) {
                        if (menuIndex == 1) {
                            pendingAction = menuIndex;
                            menuIndex = 0;
                            menuReady = false;
                            blinkCount = 4;
                        } else {
                            highlight = 0;
                            menuIndex = 1;
                        }
                    } else if (pointerY > menuTopY + 40 + 2 && pointerY < menuTopY + 80 + 2) {
                        if (menuIndex == 2) {
                            pendingAction = menuIndex;
                            menuIndex = 0;
                            menuReady = false;
                            blinkCount = 4;
                        } else {
                            highlight = 0;
                            menuIndex = 2;
                        }
                    } else if (pointerY > menuTopY + 80 + 4 && pointerY < menuTopY + 120 + 4) {
                        if (menuIndex == 3) {
                            pendingAction = menuIndex;
                            menuIndex = 0;
                            menuReady = false;
                            blinkCount = 4;
                        } else {
                            highlight = 0;
                            menuIndex = 3;
                        }
                    } else if (pointerY > menuTopY + 120 + 6 && pointerY < menuTopY + 160 + 6) {
                        if (menuIndex == 4) {
                            pendingAction = menuIndex;
                            menuIndex = 0;
                            menuReady = false;
                            blinkCount = 4;
                        } else {
                            highlight = 0;
                            menuIndex = 4;
                        }
                    } else if (pointerY > menuTopY + 160 + 8 && pointerY < menuTopY + 200 + 8) {
                        if (menuIndex == 5) {
                            pendingAction = menuIndex;
                            menuIndex = 0;
                            menuReady = false;
                            blinkCount = 4;
                        } else {
                            highlight = 0;
                            menuIndex = 5;
                        }
                    }
                }
                break;
            case 1: {
                // Hit box of the mode list: x between 71 and 169, with rows 32 pixels tall
                // starting at y 91, 123 and 155.
                int halfWidth = 44;
                int rowStep = 32;
                int areaWidth = 98;
                int areaHeight = 32;
                if (pointerX > centerX - halfWidth - 5 && pointerX < centerX - halfWidth - 5 + areaWidth) {
                    if (pointerY > centerY - rowStep * 2 - 5 && pointerY < centerY - rowStep * 2 - 5 + areaHeight) {
                        if (menuIndex == 0) {
                            selectedCharacters[0] = 0;
                            selectedCharacters[1] = 3;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(1);
                            menuIndex = 0;
                        } else {
                            menuIndex = 0;
                        }
                    } else if (pointerY > centerY - rowStep - 5 && pointerY < centerY - rowStep - 5 + areaHeight) {
                        if (menuIndex == 1) {
                            screenState = 2;
                            dirtyFlag = true;
                            menuIndex = 0;
                        } else {
                            menuIndex = 1;
                        }
                    } else if (pointerY > 155 && pointerY < 155 + areaHeight) {
                        if (menuIndex == 2) {
                            screenState = 6;
                            dirtyFlag = true;
                            menuIndex = 0;
                        } else {
                            menuIndex = 2;
                        }
                    }
                } else if (pointerX > 196 && pointerY > 296) {
                    screenState = 0;
                    dirtyFlag = true;
                    menuIndex = 1;
                }
                break;
            }
            case 2:
                // The two side portraits are 50-pixel squares at x 50 and x 142, both at y 167.
                if (pointerY > 167 && pointerY < 217) {
                    if (pointerX > 50 && pointerX < 100) {
                        if (menuIndex == 0) {
                            menuIndex = 0;
                            selectedCharacters[0] = 0;
                            selectedCharacters[1] = 3;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(0);
                        } else {
                            menuIndex = 0;
                        }
                    } else if (pointerX > 142 && pointerX < 192) {
                        if (menuIndex == 1) {
                            menuIndex = 0;
                            selectedCharacters[0] = 3;
                            selectedCharacters[1] = 0;
                            currentLevel = 0;
                            levelCode = 1;
                            this.startGame(0);
                        } else {
                            menuIndex = 1;
                        }
                    }
                } else if (pointerX > 196 && pointerY > 276) {
                    screenState = 1;
                    dirtyFlag = true;
                    menuIndex = 0;
                }
                break;
            case 3:
                if (pointerX != 0 || pointerY != 0) {
                    if (this.loadRecord(1)) {
                        screenMode = 1;
                        this.startGame(0);
                    } else {
                        screenState = 0;
                        menuIndex = 2;
                        dirtyFlag = true;
                    }
                }
                break;
            case 4:
                // Each option row is 22 pixels tall. A tap on a row selects it, and a tap on its
                // switch at x 207 to 229 also toggles it.
                if (pointerY > 91 && pointerY < 113) {
                    menuIndex = 0;
                    if (pointerX > toggleX && pointerX < toggleX + 22) {
                        musicOn = !musicOn;
                    }
                } else if (pointerY > 123 && pointerY < 145) {
                    menuIndex = 1;
                    if (pointerX > toggleX && pointerX < toggleX + 22) {
                        fastFallOn = !fastFallOn;
                    }
                } else if (pointerY > 155 && pointerY < 177) {
                    menuIndex = 2;
                    if (pointerX > toggleX && pointerX < toggleX + 22) {
                        vibrationOn = !vibrationOn;
                    }
                } else if (pointerX > 196 && pointerY > 276) {
                    menuIndex = 3;
                    screenState = 0;
                    dirtyFlag = true;
                }
                break;
            case 5:
                // Taps near the top centre scroll back toward the start, and taps near the bottom
                // centre scroll toward the end. pointerReleased stops the scroll.
                if (pointerX > 196 && pointerY > 290) {
                    this.releaseImages(1);
                    screenState = 0;
                    dirtyFlag = true;
                    menuIndex = 4;
                    menuReady = true;
                    scrollOffset = 0;
                } else if (pointerX > 105 && pointerX < 135 && pointerY < 30) {
                    scrollDir = 2;
                } else if (pointerX > 105 && pointerX < 135 && pointerY > 290) {
                    scrollDir = 1;
                }
                break;
            case 6:
                if (selectStage < 2) {
                    for(int slot = 0; slot < 6; ++slot) {
                        // Slot s covers a 36-pixel square at x = 56 + 54 * (s % 3), y = 122 + 70 *
                        // (s / 3). For example, slot 4 spans x 110 to 146 and y 192 to 228.
                        if (selectStage < 2 && pointerX > 49 + slot % 3 * 54 + 7 && pointerX < 49 + slot % 3 * 54 + 7 + 36 && pointerY > 100 + slot / 3 * 70 + 22 && pointerY < 100 + slot / 3 * 70 + 22 + 36) {
                            if (menuIndex == slot) {
                                if (selectStage < 2) {
                                    if (unlocked[menuIndex] != 0) {
                                        selectedCharacters[selectStage] = menuIndex;
                                        ++selectStage;
                                        if (selectStage == 2) {
                                            currentLevel = 1;
                                        }

                                        menuIndex = 0;
                                    } else {
                                        selectStage += 3;
                                    }
                                }
                                return;
                            }
                            menuIndex = slot;
                            return;
                        }
                    }
                } else if (selectStage > 2 && pointerX > 0 && pointerY > 0 && pointerY < 296 && pointerX < 196) {
                    selectStage -= 3;
                    menuIndex = 0;
                } else if (selectStage == 2) {
                    // The arrows above and below the level number lower and raise the level, with
                    // wrap. The bottom-left corner starts the round.
                    if (pointerX > 111 && pointerX < 130 && pointerY > 132 && pointerY < 154) {
                        --currentLevel;
                        if (currentLevel < 1) {
                            currentLevel = 99;
                        }
                    } else if (pointerX > 111 && pointerX < 130 && pointerY > 166 && pointerY < 188) {
                        ++currentLevel;
                        if (currentLevel > 99) {
                            currentLevel = 1;
                        }
                    } else if (pointerY > 296 && pointerX < 44) {
                        levelCode = 0;
                        this.startGame(0);
                        selectStage = 0;
                        menuIndex = 0;
                    }
                }

                // The back corner is checked last, so it works in every stage of the grid.
                if (pointerX > 196 && pointerY > 276) {
                    this.resetRound();
                    selectStage = 0;
                    screenState = 1;
                    dirtyFlag = true;
                    menuIndex = 0;
                }
        }

    }

    /**
     * Draws the current menu screen. musicPending marks that music still has to be started: the
     * menu track starts when music is on and the flag is set, and turning music off stops it and
     * sets the flag again.
     */
    public void renderScreen(Graphics g) {
        if (musicOn && musicPending) {
            playMusic(0);
            musicPending = false;
        } else if (!musicOn && !musicPending) {
            stopMusic();
            musicPending = true;
        }

        int rowStep = 42;
        int optionLabelX = 38;
        int firstRowY = 96;
        int secondRowY = 128;
        int switchX = 212;
        // screenState -1 covers the splash, then the first load, then the screen that waits for a
        // key.
        if (screenState < 0) {
            if (splashShown) {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                // splashFrames counts only paints on even ticks, so the splash stays up for about
                // five of those paints.
                if (frameCounter % 2 == 0 && splashShown) {
                    ++splashFrames;
                }

                if (splashFrames > 4) {
                    splashShown = false;
                }
            } else if (loading) {
                g.setColor(16773632);
                // The bar fill is loadProgress * 10 + 12 pixels wide from x 70, with the marker
                // image at its end. At step 3 the fill is 42 pixels and the marker sits at x 100.
                // The paint then runs the load step named by loadProgress.
                g.fillRect(70, 290, loadProgress * 10 + 12, 12);
                g.drawImage(progressBar, 70 + loadProgress * 10, 290, 0);
                g.setColor(458828);
                g.drawRect(70, 288, 100, 15);
                g.drawRect(69, 287, 102, 17);
                g.drawRect(68, 286, 104, 19);
                this.loadMenuImages(1, loadProgress);
                if (loadProgress >= 9) {
                    loadProgress = 0;
                    loading = false;
                    screenState = 0;
                }
            } else {
                g.drawImage(bgImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                // The prompt blinks by being skipped on every third tick.
                if (frameCounter % 3 != 0) {
                    g.drawImage(uiImages[9], 54, 290, 0);
                }
            }
        } else {
            // Coming back from play, the menu set is reloaded one step per paint, and nothing else
            // is drawn until the load ends.
            if (loading) {
                g.setColor(16773632);
                g.fillRect(70, 290, loadProgress * 10 + 12, 12);
                g.drawImage(progressBar, 70 + loadProgress * 10, 290, 0);
                g.setColor(458828);
                g.drawRect(70, 288, 100, 15);
                g.drawRect(69, 287, 102, 17);
                g.drawRect(68, 286, 104, 19);
                this.loadMenuImages(3, loadProgress);
                if (loadProgress >= 9) {
                    loadProgress = 0;
                    loading = false;
                    screenState = 0;
                }

                return;
            }

            // While the rows are still sliding, dirtyFlag stays set, so the panel is repainted
            // over their old positions on every paint until slideOffset reaches 0.
            if (dirtyFlag) {
                g.drawImage(panelBg, 0, 0, 0);
            }

            if (slideOffset <= 0) {
                dirtyFlag = false;
            } else {
                dirtyFlag = true;
            }
        }

        switch(screenState) {
            case 0: {
                // rows slide in alternately from the right and the left
                int row0X = menuBaseX + slideOffset;
                int row0Y = menuTopY;
                int row1X = menuBaseX - slideOffset;
                int row1Y = menuTopY + rowStep;
                int row2X = menuBaseX + slideOffset;
                int row2Y = menuTopY + rowStep * 2;
                int row3X = menuBaseX - slideOffset;
                int row3Y = menuTopY + rowStep * 3;
                int row4X = menuBaseX + slideOffset;
                int row4Y = menuTopY + rowStep * 4;
                int label0X = menuBaseX - 30 + slideOffset;
                int label1X = menuBaseX + 110 + slideOffset;
                int label2X = menuBaseX - 30 + slideOffset;
                int label3X = menuBaseX + 106 + slideOffset;
                int label4X = menuBaseX + 120 + slideOffset;
                // An unselected row draws its plain frame, and its label only once the slide has
                // finished. The selected row first repaints the panel under itself through a clip,
                // then draws the frames chosen by highlight: 0 to 3, then one held frame from 4
                // on.
                if (menuIndex != 1) {
                    g.drawImage(pieceImagesA[0], row0X, row0Y, 0);
                    if (slideOffset == 0) {
                        g.drawImage(pieceImagesB[0], label0X, row0Y, 0);
                    }
                } else {
                    g.setClip(menuBaseX - 30 + slideOffset, menuTopY, 150, 40);
                    g.drawImage(panelBg, 0, 0, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    switch(highlight) {
                        case 0:
                            g.drawImage(pieceImagesA[0], row0X, row0Y, 0);
                            g.drawImage(pieceImagesB[0], label0X, row0Y, 0);
                            break;
                        case 1:
                            g.drawImage(pieceImagesA[1], row0X, row0Y, 0);
                            g.drawImage(pieceImagesB[2], label0X, row0Y, 0);
                            break;
                        case 2:
                            g.drawImage(pieceImagesA[2], row0X, row0Y, 0);
                            g.drawImage(pieceImagesB[1], label0X, row0Y, 0);
                            break;
                        case 3:
                            g.drawImage(pieceImagesA[4], row0X, row0Y, 0);
                            g.drawImage(pieceImagesB[0], label0X, row0Y, 0);
                            break;
                        default:
                            g.drawImage(pieceImagesA[5], row0X, row0Y, 0);
                            g.drawImage(pieceImagesB[1], label0X, row0Y, 0);
                    }
                }

                if (menuIndex != 2) {
                    g.drawImage(pieceImagesA[0], row1X, row1Y, 0);
                    if (slideOffset == 0) {
                        g.drawImage(pieceImagesB[3], label1X, row1Y, 0);
                    }
                } else {
                    g.setClip(menuBaseX - slideOffset, menuTopY + rowStep, 150, 40);
                    g.drawImage(panelBg, 0, 0, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    switch(highlight) {
                        case 0:
                            g.drawImage(pieceImagesA[0], row1X, row1Y, 0);
                            g.drawImage(pieceImagesB[3], label1X, row1Y, 0);
                            break;
                        case 1:
                            g.drawImage(pieceImagesA[3], row1X, row1Y, 0);
                            g.drawImage(pieceImagesB[5], label1X, row1Y, 0);
                            break;
                        case 2:
                            g.drawImage(pieceImagesA[2], row1X, row1Y, 0);
                            g.drawImage(pieceImagesB[6], label1X, row1Y, 0);
                            break;
                        case 3:
                            g.drawImage(pieceImagesA[6], row1X, row1Y, 0);
                            g.drawImage(pieceImagesB[4], label1X, row1Y, 0);
                            break;
                        default:
                            g.drawImage(pieceImagesA[7], row1X, row1Y, 0);
                            g.drawImage(pieceImagesB[3], label1X, row1Y, 0);
                    }
                }

                if (menuIndex != 3) {
                    g.drawImage(pieceImagesA[0], row2X, row2Y, 0);
                    if (slideOffset == 0) {
                        g.drawImage(pieceImagesB[7], label2X, row2Y, 0);
                    }
                } else {
                    g.setClip(menuBaseX - 30 + slideOffset, menuTopY + rowStep * 2, 150, 40);
                    g.drawImage(panelBg, 0, 0, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    switch(highlight) {
                        case 0:
                            g.drawImage(pieceImagesA[0], row2X, row2Y, 0);
                            g.drawImage(pieceImagesB[8], label2X, row2Y, 0);
                            break;
                        case 1:
                            g.drawImage(pieceImagesA[1], row2X, row2Y, 0);
                            g.drawImage(pieceImagesB[10], label2X, row2Y, 0);
                            break;
                        case 2:
                            g.drawImage(pieceImagesA[2], row2X, row2Y, 0);
                            g.drawImage(pieceImagesB[9], label2X, row2Y, 0);
                            break;
                        case 3:
                            g.drawImage(pieceImagesA[8], row2X, row2Y, 0);
                            g.drawImage(pieceImagesB[10], label2X, row2Y, 0);
                            break;
                        default:
                            g.drawImage(pieceImagesA[9], row2X, row2Y, 0);
                            g.drawImage(pieceImagesB[7], label2X, row2Y, 0);
                    }
                }

                if (menuIndex != 4) {
                    g.drawImage(pieceImagesA[0], row3X, row3Y, 0);
                    if (slideOffset == 0) {
                        g.drawImage(pieceImagesB[11], label3X, row3Y, 0);
                    }
                } else {
                    g.setClip(menuBaseX - slideOffset, menuTopY + rowStep * 3, 150, 40);
                    g.drawImage(panelBg, 0, 0, 0);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    switch(highlight) {
                        case 0:
                            g.drawImage(pieceImagesA[0], row3X, row3Y, 0);
                            g.drawImage(pieceImagesB[11], label3X, row3Y, 0);
                            break;
                        case 1:
                            g.drawImage(pieceImagesA[1], row3X, row3Y, 0);
                            g.drawImage(pieceImagesB[12], label3X, row3Y, 0);
                            break;
                        case 2:
                            g.drawImage(pieceImagesA[2], row3X, row3Y, 0);
                            g.drawImage(pieceImagesB[13], label3X, row3Y, 0);
                            break;
                        case 3:
                            g.drawImage(pieceImagesA[10], row3X, row3Y, 0);
                            g.drawImage(pieceImagesB[14], label3X, row3Y, 0);
                            break;
                        default:
                            g.drawImage(pieceImagesA[11], row3X, row3Y, 0);
                            g.drawImage(pieceImagesB[11], label3X, row3Y, 0);
                    }
                }

                if (menuIndex != 5) {
                    g.drawImage(pieceImagesA[0], row4X, row4Y, 0);
                    if (slideOffset == 0) {
                        g.drawImage(pieceImagesB[15], label4X, row4Y, 0);
                    }
                    break;
                }

                g.setClip(menuBaseX + slideOffset, menuTopY + rowStep * 4, 155, 40);
                g.drawImage(panelBg, 0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                switch(highlight) {
                    case 0:
                        g.drawImage(pieceImagesA[0], row4X, row4Y, 0);
                        g.drawImage(pieceImagesB[15], label4X, row4Y, 0);
                        break;
                    case 1:
                        g.drawImage(pieceImagesA[1], row4X, row4Y, 0);
                        g.drawImage(pieceImagesB[17], label4X, row4Y, 0);
                        break;
                    case 2:
                        g.drawImage(pieceImagesA[2], row4X, row4Y, 0);
                        g.drawImage(pieceImagesB[18], label4X, row4Y, 0);
                        break;
                    case 3:
                        g.drawImage(pieceImagesA[12], row4X, row4Y, 0);
                        g.drawImage(pieceImagesB[17], label4X, row4Y, 0);
                        break;
                    default:
                        g.drawImage(pieceImagesA[13], row4X, row4Y, 0);
                        g.drawImage(pieceImagesB[16], label4X, row4Y, 0);
                }
                break;
            }
            case 1: {
                int halfWidth = 44;
                int itemStep = 32;
                // Repaints only the list area, then draws the cursor at y = 92 + 32 * menuIndex.
                g.setClip(centerX - halfWidth - 5, centerY - itemStep * 2 - 5, 98, 32 + itemStep);
                g.drawImage(panelBg, 0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(cursorImage, 5, centerY - itemStep * 2 + menuIndex * itemStep - 4, 0);
                g.drawImage(uiImages[32], centerX - halfWidth, centerY - itemStep * 2, 0);
                g.drawImage(uiImages[12], centerX - halfWidth, centerY - itemStep, 0);
                g.drawImage(uiImages[13], centerX - halfWidth, centerY, 0);
                g.drawImage(uiImages[25], 196, 296, 0);
                break;
            }
            case 2: {
                g.setClip(50 + menuIndex * 38, 167, 50, 50);
                g.drawImage(panelBg, 0, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                int leftFrameX = 50;
                int leftFrameY = 167;
                int titleX = 88;
                int titleY = 150;
                int rightFrameX = 142;
                int rightFrameY = 167;
                g.drawImage(buttonImages[2], titleX, titleY, 0);
                g.drawImage(buttonImages[0], leftFrameX, leftFrameY, 0);
                int leftFaceX = 55;
                int leftFaceY = 172;
                int rightFaceX = 147;
                int rightFaceY = 172;
                g.drawImage(portraitImages[menuIndex * 6], leftFaceX, leftFaceY, 0);
                g.drawImage(buttonImages[0], rightFrameX, rightFrameY, 0);
                // The marker sits above the chosen side, at x 50 or x 142.
                int markerX = 50 + menuIndex * 92;
                g.drawImage(buttonImages[5], markerX, 152, 0);
                if (menuIndex == 0) {
                    g.drawImage(portraitImages[0], leftFaceX, leftFaceY, 0);
                    g.drawImage(portraitImages[9], rightFaceX, rightFaceY, 0);
                } else {
                    g.drawImage(portraitImages[6], leftFaceX, leftFaceY, 0);
                    g.drawImage(portraitImages[3], rightFaceX, rightFaceY, 0);
                }

                g.drawImage(uiImages[25], 196, 296, 0);
                break;
            }
            case 3:
                // Reads Save_1 on every paint of this screen to choose between two images. A
                // successful read also overwrites selectedCharacters and levelCode.
                if (this.loadRecord(1)) {
                    g.drawImage(uiImages[9], 54, 149, 0);
                } else {
                    g.drawImage(uiImages[11], 69, 149, 0);
                }
                break;
            case 4:
                // The options screen repaints the full panel on every frame.
                dirtyFlag = true;
                g.drawImage(uiImages[1], optionLabelX, firstRowY, 0);
                g.drawImage(uiImages[3], optionLabelX - 22, secondRowY, 0);
                g.drawImage(uiImages[4], optionLabelX - 22, 160, 0);
                g.drawImage(uiImages[5], 196, 298, 0);
                if (menuIndex == 0) {
                    g.drawImage(cursorImage, 6, firstRowY - 5, 0);
                } else if (menuIndex == 1) {
                    g.drawImage(cursorImage, 6, secondRowY - 5, 0);
                } else if (menuIndex == 2) {
                    g.drawImage(cursorImage, 6, 155, 0);
                }

                if (musicOn) {
                    g.drawImage(uiImages[18], switchX, firstRowY, 0);
                } else {
                    g.drawImage(uiImages[19], switchX, firstRowY, 0);
                }

                if (fastFallOn) {
                    g.drawImage(uiImages[20], switchX, secondRowY, 0);
                } else {
                    g.drawImage(uiImages[21], switchX, secondRowY, 0);
                }

                if (vibrationOn) {
                    g.drawImage(uiImages[18], switchX, 160, 0);
                } else {
                    g.drawImage(uiImages[19], switchX, 160, 0);
                }
                break;
            case 5:
                if (scrollDir == 1) {
                    // The image may move up until its bottom reaches the bottom of the 260-pixel
                    // window. With a 500-pixel image the lowest offset is about -240. Scrolling
                    // back stops at 0.
                    if (scrollOffset > 260 - creditsImage.getHeight()) {
                        scrollOffset -= 4;
                    }
                } else if (scrollDir == 2) {
                    if (scrollOffset < -4) {
                        scrollOffset += 4;
                    }

                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                }

                dirtyFlag = true;
                g.setClip(12, 30, 216, 260);
                g.drawImage(creditsImage, 12, scrollOffset + 30, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(uiImages[22], centerX, 6 - frameCounter % 3, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(uiImages[23], centerX, 314 + frameCounter % 3, Graphics.HCENTER | Graphics.BOTTOM);
                g.drawImage(uiImages[25], 196, 296, 0);
                break;
            case 6: {
                int leftFrameX = 57;
                int leftFrameY = 37;
                int titleX = 95;
                int titleY = 20;
                int rightFrameX = 149;
                int rightFrameY = 37;
                g.drawImage(buttonImages[2], titleX, titleY, 0);
                g.drawImage(buttonImages[0], leftFrameX, leftFrameY, 0);
                g.drawImage(buttonImages[0], rightFrameX, rightFrameY, 0);

                // The two top frames show the player and the opponent once each has been chosen.
                for(int side = 0; side < 2; ++side) {
                    if (selectedCharacters[side] >= 0) {
                        g.drawImage(portraitImages[selectedCharacters[side]], 57 + side * 92 + 5, 40, 0);
                    }
                }

                for(int slot = 0; slot < 6; ++slot) {
                    if (unlocked[slot] == 0) {
                        g.drawImage(buttonImages[1], 49 + slot % 3 * 54 + 7, 100 + slot / 3 * 70 + 22, 0);
                    } else {
                        // Unlocked slots use frame 3 on the top row and frame 4 on the bottom row.
                        g.drawImage(buttonImages[slot / 3 + 3], 49 + slot % 3 * 54 + 7, 100 + slot / 3 * 70 + 22, 0);
                        if (menuIndex == slot) {
                            g.drawImage(portraitImages[slot], 49 + slot % 3 * 54 + 7 - 2, 100 + slot / 3 * 70 + 22 - 4, 0);
                        } else {
                            g.drawImage(portraitImages[slot + 6], 49 + slot % 3 * 54 + 7 - 2, 100 + slot / 3 * 70 + 22 - 4, 0);
                        }
                    }
                }

                if (selectStage < 2) {
                    // Cursor image 5 marks the player pick, and image 6 marks the opponent pick.
                    g.drawImage(buttonImages[selectStage + 5], 49 + menuIndex % 3 * 54, 100 + menuIndex / 3 * 70, 0);
                } else if (selectStage == 2) {
                    // Level chooser: the two-digit level, arrows that bob with frameCounter, and
                    // the start prompt at the bottom left.
                    levelDigits = toDigits(currentLevel, 2);
                    g.drawImage(uiImages[24], 91, 149, 0);

                    for(int digit = 0; digit < levelDigits.length; ++digit) {
                        g.drawImage(digitImages[levelDigits[digit]], 111 + digit * 9 + 4, 155, 0);
                    }

                    g.drawImage(uiImages[22], 114, 135 - frameCounter % 3, 0);
                    g.drawImage(uiImages[23], 114, 166 + frameCounter % 3, 0);
                    g.drawImage(uiImages[0], 0, 296, 0);
                } else {
                    g.drawImage(uiImages[14], 54, 290, 0);
                }

                // The back icon is hidden while the locked notice is up.
                if (selectStage < 3) {
                    g.drawImage(uiImages[25], 196, 296, 0);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Timer-driven animation for the main menu only. It raises highlight, slides the rows, and
     * runs the chosen action once the rows are out. Sliding in or out takes five ticks, since 200
     * / 40 = 5.
     */
    public void updateMenuSlide() {
        switch(screenState) {
            case 0:
                if (menuIndex != 0 && highlight < 8) {
                    ++highlight;
                }

                if (menuReady) {
                    if (slideOffset > 0) {
                        slideOffset -= 40;
                    } else {
                        slideOffset = 0;
                        slideDone = true;
                    }
                } else if (slideOffset < 200) {
                    slideOffset += 40;
                } else {
                    // The rows are fully out. Action 1 opens the mode choice, 2 the resume screen,
                    // 3 options, 4 the credits (only if its image loads), and 5 saves and exits.
                    // menuReady turns true in every case, so the rows slide back in.
                    if (pendingAction == 3) {
                        dirtyFlag = true;
                        screenState = 4;
                    } else if (pendingAction == 5) {
                        this.exitGame();
                    } else if (pendingAction == 4) {
                        if (this.loadMenuImages(2, 0)) {
                            dirtyFlag = true;
                            screenState = 5;
                        }
                    } else if (pendingAction == 1) {
                        dirtyFlag = true;
                        screenState = 1;
                    } else if (pendingAction == 2) {
                        dirtyFlag = true;
                        screenState = 3;
                    }

                    menuReady = true;
                }

                // After the rows settle, blinkCount counts down to 0, and then slideDone clears.
                if (slideDone) {
                    if (blinkCount > 0) {
                        --blinkCount;
                    } else {
                        slideDone = false;
                    }
                }
        }

    }

    /**
     * Runs on each game tick. The intro ends when its countdown reaches 0. The holdActive
     * overlay slides to y 100 in steps of 10. Once holdFadeIn is cleared it slides back to 0,
     * and then clears itself so falling resumes.
     */
    public void updateFade() {
        if (introActive && introTimer == 0) {
            introActive = false;
            // When the intro ends, introFadeIn and fadeOut both turn false, so both eased values
            // then climb toward 20.
            introFadeIn = false;
            fadeOut = false;
        }

        // While the hold overlay is up, the fade values stay where they are and only holdY moves.
        if (!holdActive) {
            if (introFadeIn) {
                if (fadeOffset > 0) {
                    fadeOffset -= 2;
                } else {
                    fadeOffset = 0;
                }
            } else if (fadeOffset < 20) {
                fadeOffset += 2;
            } else {
                fadeOffset = 20;
            }

            if (fadeOut) {
                if (fadeLevel > 0) {
                    fadeLevel -= 2;
                } else {
                    fadeLevel = 0;
                }
            } else if (fadeLevel < 20) {
                fadeLevel += 2;
            } else {
                fadeLevel = 20;
            }
        } else if (holdActive) {
            // The overlay moves 10 pixels per tick, so it takes ten ticks to reach 100 and ten
            // more to leave.
            if (holdFadeIn) {
                if (holdY < 100) {
                    holdY += 10;
                } else {
                    holdY = 100;
                }
            } else if (holdY > 0) {
                holdY -= 10;
            } else {
                holdY = 0;
                holdActive = false;
                holdFadeIn = true;
            }
        }

    }

    protected int imageWidth(Image image) {
        return image.getWidth();
    }

    protected int imageHeight(Image image) {
        return image.getHeight();
    }

    /**
     * Called when the canvas leaves the screen. It raises the hold overlay so that play is stopped
     * on return, stops the music and marks it to be restarted.
     */
    protected void hideNotify() {
        redrawAll = true;
        dirtyFlag = true;
        holdActive = true;
        if (musicOn) {
            stopMusic();
        }

        musicPending = true;
    }

    protected void showNotify() {
    }

    /**
     * Draws and advances one game frame, and the order matters. The message prompt and loading
     * each return early, results return before the board is drawn, and the intro returns before
     * stepping. Otherwise the pair steps, the preview and board are drawn, clearing cells advance,
     * blocks settle, the pair is drawn, and overlays and tutorial hints go on top.
     */
    protected void paintGame(Graphics g) {
        if (smsPending) {
            this.drawSmsPrompt(g);
            return;
        }

        // The hold overlay may have been raised by hideNotify, so it is cleared here and a round
        // does not start held. One load step runs per paint, and at 9 the menu screenState goes
        // back to the main menu.
        if (loading) {
            holdActive = false;
            g.setColor(16773632);
            g.fillRect(70, 290, loadProgress * 10 + 12, 12);
            g.drawImage(progressBar, 70 + loadProgress * 10, 290, 0);
            g.setColor(458828);
            g.drawRect(70, 288, 100, 15);
            g.drawRect(69, 287, 102, 17);
            g.drawRect(68, 286, 104, 19);
            this.loadGameImages(loadProgress);
            if (loadProgress >= 9) {
                loadProgress = 0;
                loading = false;
                screenState = 0;
            }
            return;
        }

        // Music follows the state: the play track only while nothing stops play, the results track
        // on the results screen, and otherwise the track stops and is marked to start again from
        // the beginning.
        if (!introActive && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive) {
            if (musicOn && musicPending) {
                playMusic(1);
                musicPending = false;
            }
        } else if (resultsActive) {
            if (musicOn && musicPending) {
                playMusic(2);
                musicPending = false;
            }
        } else if (musicOn && !musicPending) {
            stopMusic();
            musicPending = true;
        }

        // resultsActive is the results screen. roundWon selects the won branch (advance to the next
        // level) or the lost branch (retry), and it chooses the frames and music.
        if (resultsActive) {
            // Results are drawn over the last board frame without clearing it.
            redrawAll = false;
            if (roundWon) {
                g.drawImage(uiImages[16], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(uiImages[17], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }

            // the result animation frames are loaded over the first two paints
            if (resultsFrame == 1) {
                if (roundWon) {
                    this.loadFrames(0, 0, selectedCharacters[0]);
                } else {
                    this.loadFrames(0, 1, selectedCharacters[0]);
                }
            } else if (resultsFrame == 2) {
                if (roundWon) {
                    this.loadFrames(1, 0, selectedCharacters[0]);
                } else {
                    this.loadFrames(1, 1, selectedCharacters[0]);
                }
            } else if (resultsFrame > 2) {
                // From the fourth results paint, both frame sets animate. A advances every 4th
                // tick and B every 3rd, and each shows frame index % 2.
                if (frameCounter % 4 == 0) {
                    ++waveIndexA;
                    if (waveIndexA > 100) {
                        waveIndexA = 0;
                    }
                }

                if (frameCounter % 3 == 0) {
                    ++waveIndexB;
                    if (waveIndexB > 100) {
                        waveIndexB = 0;
                    }
                }

                g.drawImage(waveImages[waveIndexB % 2], centerX, 296, Graphics.HCENTER | Graphics.BOTTOM);
                if (roundWon) {
                    g.drawImage(waveImagesAlt[waveIndexA % 2], centerX, 249, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    g.drawImage(waveImagesAlt[waveIndexA % 2], centerX, 249, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            if (resultsFrame < 10) {
                ++resultsFrame;
            }

            g.drawImage(uiImages[0], 0, 296, 0);
            g.drawImage(uiImages[25], 196, 296, 0);
            return;
        }

        // A full redraw paints both layers. Otherwise only the changing regions are repainted: the
        // preview box, the board cells (7 * 21 by 11 * 21 pixels), the one-pixel side borders, the
        // two portrait boxes and the score and best strips, plus the tutorial strips while the
        // lesson runs.
        if (redrawAll) {
            g.drawImage(boardBg, 0, 0, 0);
            g.drawImage(boardFrame, 0, 0, 0);
        } else {
            g.setClip(6, 75, 40, 40);
            g.drawImage(boardBg, 0, 0, 0);
            g.setClip(50, 46, 146, 232);
            g.drawImage(boardBg, 0, 0, 0);
            g.setClip(49, 46, 1, 232);
            g.drawImage(boardFrame, 0, 0, 0);
            g.setClip(196, 46, 1, 232);
            g.drawImage(boardFrame, 0, 0, 0);
            g.setClip(5, 5, 40, 40);
            g.drawImage(boardFrame, 0, 0, 0);
            g.setClip(198, 250, 40, 40);
            g.drawImage(boardFrame, 0, 0, 0);
            g.setClip(164, 20, 66, 10);
            g.drawImage(boardFrame, 0, 0, 0);
            g.setClip(129, 280, 66, 10);
            g.drawImage(boardFrame, 0, 0, 0);
            if (tutorialActive) {
                g.setClip(36, 0, 140, 25);
                g.drawImage(boardFrame, 0, 0, 0);
                g.setClip(0, 258, screenWidth, 60);
                g.drawImage(boardBg, 0, 0, 0);
                g.drawImage(boardFrame, 0, 0, 0);
            }

            g.setClip(0, 0, screenWidth, screenHeight);
        }

        redrawAll = false;
        // effectTimer steps every 4th tick, and only while vibrationOn is set.
        if (frameCounter % 4 == 0 && vibrationOn) {
            ++effectTimer;
        }

        // Once effectTimer passes 1, and unless a clear is still running (allowChange false), the
        // portraits go back to their idle effects. If the pair has been falling for fallSpanTarget
        // spans, effects 3 and 1 show instead.
        if (allowChange && effectTimer > 1 && fallSpans >= fallSpanTarget) {
            effectType = 3;
            effectType2 = 1;
            effectTimer = 0;
        } else if (allowChange && effectTimer > 1 && fallSpans < fallSpanTarget) {
            effectTimer = 0;
            effectType = 0;
            effectType2 = 0;
        }

        if (!vibrationOn) {
            effectType = 0;
            effectType2 = 0;
        }

        // Player box at (5, 5). Effect 0 alternates the player's two portraits, and effects 1 to 4
        // alternate pairs of frames from the player's effect sheet.
        switch(effectType) {
            case 0:
                if (effectTimer % 2 == 0) {
                    g.drawImage(portraitImages[selectedCharacters[0] + 6], 5, 5, 0);
                } else {
                    g.drawImage(portraitImages[selectedCharacters[0]], 5, 5, 0);
                }
                break;
            case 1:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesA[1], 5, 5, 0);
                } else {
                    g.drawImage(effectImagesA[2], 5, 5, 0);
                }
                break;
            case 2:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesA[3], 5, 5, 0);
                } else {
                    g.drawImage(effectImagesA[4], 5, 5, 0);
                }
                break;
            case 3:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesA[7], 5, 5, 0);
                } else {
                    g.drawImage(effectImagesA[8], 5, 5, 0);
                }
                break;
            case 4:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesA[5], 5, 5, 0);
                } else {
                    g.drawImage(effectImagesA[6], 5, 5, 0);
                }
        }

        // Opponent box at (198, 250). It uses the same scheme, except that effect 3 shows the
        // opponent's two portraits and effect 0 uses effect frames.
        switch(effectType2) {
            case 0:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesB[1], 198, 250, 0);
                } else {
                    g.drawImage(effectImagesB[2], 198, 250, 0);
                }
                break;
            case 1:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesB[3], 198, 250, 0);
                } else {
                    g.drawImage(effectImagesB[4], 198, 250, 0);
                }
                break;
            case 2:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesB[5], 198, 250, 0);
                } else {
                    g.drawImage(effectImagesB[6], 198, 250, 0);
                }
                break;
            case 3:
                if (effectTimer % 2 == 0) {
                    g.drawImage(portraitImages[selectedCharacters[1] + 6], 198, 250, 0);
                } else {
                    g.drawImage(portraitImages[selectedCharacters[1]], 198, 250, 0);
                }
                break;
            case 4:
                if (effectTimer % 2 == 0) {
                    g.drawImage(effectImagesB[7], 198, 250, 0);
                } else {
                    g.drawImage(effectImagesB[8], 198, 250, 0);
                }
        }

        // The player's name strip, one image per character starting at index 26.
        g.drawImage(uiImages[selectedCharacters[0] + 26], 50, 16, 0);
        // the pending score is counted up two points per frame
        if (pendingScore > 0) {
            pileScore += 2;
            scoreOffset += 2;
            scoreDigits = toDigits(pileScore, 6);
            pendingScore -= 2;
        }

        // Six score digits from x 164, 9 pixels apart.
        for(int digit = 0; digit < scoreDigits.length; ++digit) {
            g.drawImage(digitImages[scoreDigits[digit]], 164 + digit * 9, 20, 0);
        }

        if (pileScore > highScore) {
            highScore += 2;
            highDigits = toDigits(highScore, 6);
        }

        g.drawImage(uiImages[15], 49, 279, 0);

        for(int digit = 0; digit < highDigits.length; ++digit) {
            g.drawImage(digitImages[highDigits[digit]], 129 + digit * 9, 280, 0);
        }

        if (introActive) {
            // introTimer drops once per 10 ticks, so a count of 5 lasts about five seconds with
            // 100 ms ticks.
            if (frameCounter % 10 == 0 && introTimer > 0) {
                --introTimer;
            }

            g.drawImage(uiImages[24], 91, 119, 0);

            for(int digit = 0; digit < levelDigits.length; ++digit) {
                g.drawImage(digitImages[levelDigits[digit]], 111 + digit * 9 + 4, 125, 0);
            }

            // A single countdown digit from digitImages[introTimer], which needs introTimer to
            // stay between 0 and 9.
            g.drawImage(digitImages[introTimer], 116, 155, 0);
            return;
        }

        if (!introActive && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !tutorialTextShown) {
            // A new piece spawns at column 3 and its partner can be at column 2 or 4, so all three
            // top cells must be free. A partner above or below puts one half on row 1, so the
            // cells of both halves must be free as well.
            if (board[0][3] == 0 && board[0][2] == 0 && board[0][4] == 0 && board[currentPiece[3]][currentPiece[2]] == 0 && board[partnerRowOf(currentPiece[4])][partnerColOf(currentPiece[4])] == 0) {
                stepDown();
            } else {
                // the spawn cells are blocked: the round is lost
                pendingScore = 0;
                scoreOffset = 0;
                pileScore = 0;
                scoreDigits = toDigits(pileScore, 6);
                resultsActive = true;
                roundWon = false;
                musicPending = true;
            }
        }

        // Preview box. Direction 1 puts the first half left and the partner right, 2 puts the
        // first half above and the partner below, 3 mirrors 1 and 4 mirrors 2. These match
        // partnerColOf and partnerRowOf.
        int previewDir = nextPiece[2];
        int previewFirst = nextPiece[1];
        int previewSecond = nextPiece[3];
        int previewMid = 16;
        int previewRow = 85;
        int previewRight = 26;
        int previewLow = 95;
        int firstX;
        int firstY;
        int secondX;
        int secondY;
        switch(previewDir) {
            case 1:
                firstX = 6;
                firstY = previewRow;
                secondX = previewRight;
                secondY = previewRow;
                break;
            case 2:
                firstX = previewMid;
                firstY = 75;
                secondX = previewMid;
                secondY = previewLow;
                break;
            case 3:
                firstX = previewRight;
                firstY = previewRow;
                secondX = 6;
                secondY = previewRow;
                break;
            default:
                firstX = previewMid;
                firstY = previewLow;
                secondX = previewMid;
                secondY = 75;
        }

        g.drawImage(blockImages[previewFirst], firstX, firstY, 0);
        g.drawImage(blockImages[previewSecond], secondX, secondY, 0);
        if (frameCounter % 2 == 0) {
            blinkPhase = !blinkPhase;
        }

        // values above 12 are blocks being cleared; they advance by 12 per frame until removed
        for(int row = 0; row < 11; ++row) {
            for(int col = 0; col < 7; ++col) {
                int cell = board[row][col];
                if (cell != 0) {
                    // cell still holds the value read before the cell advances below, so this
                    // frame draws the previous animation step.
                    if (cell >= 13) {
                        if (cell > 12 && cell < 37) {
                            board[row][col] += 12;
                            // Only a cell that started as kind 12 is a multiple of 12 here (24 or
                            // 36). Kinds 1 to 11 give 13 to 23 and then 25 to 35. So only clearing
                            // the speed-up block frees speedUpState for the next one.
                            if (cell % 12 == 0) {
                                speedUpState = 0;
                            }
                        } else if (cell > 36 && cell < 49) {
                            board[row][col] = 49;
                        } else if (cell == 49) {
                            board[row][col] = 50;
                        } else if (cell == 50) {
                            // allowChange was cleared by the clear that started this animation and
                            // comes back when a cell finishes. A scoreOffset above 300 at that
                            // moment opens the results screen with roundWon true; the spawn-blocked
                            // loss opens it with roundWon false.
                            allowChange = true;
                            board[row][col] = 0;
                            if (scoreOffset > 300) {
                                pendingScore = 0;
                                scoreOffset = 0;
                                resultsActive = true;
                                roundWon = true;
                                musicPending = true;
                            }
                        }
                    }

                    // Settled kinds alternate between tile kind and tile kind + 24 with
                    // blinkPhase.
                    if (cell < 13) {
                        if (blinkPhase) {
                            g.drawImage(blockImages[cell], 50 + col + col * 20, 46 + row + row * 20, 0);
                        } else {
                            g.drawImage(blockImages[cell + 24], 50 + col + col * 20, 46 + row + row * 20, 0);
                        }
                    } else {
                        // A clear that lands on a cell already clearing can push it past 50, and
                        // such a cell is emptied here.
                        if (cell > 50) {
                            cell = 0;
                            board[row][col] = 0;
                        }

                        g.drawImage(blockImages[cell], 50 + col + col * 20, 46 + row + row * 20, 0);
                    }
                }
            }
        }

        // Blocks settle on every frame, so cells emptied by a finished clear are refilled from
        // above at once.
        dropBlocks();
        if (currentPiece[0] > 0) {
            int pieceCol = currentPiece[2];
            int pieceRow = currentPiece[3];
            if (blinkPhase) {
                g.drawImage(blockImages[currentPiece[1]], 50 + pieceCol + pieceCol * 20, 46 + pieceRow + pieceRow * 20 + dropOffset, 0);
            } else {
                g.drawImage(blockImages[currentPiece[1] + 24], 50 + pieceCol + pieceCol * 20, 46 + pieceRow + pieceRow * 20 + dropOffset, 0);
            }

            // A red outline marks the first half, which rotation turns around and touch moves are
            // measured from.
            g.setColor(255, 0, 0);
            g.drawRect(50 + pieceCol + pieceCol * 20 - 1, 46 + pieceRow + pieceRow * 20 - 1 + dropOffset, 21, 21);
            int partnerX;
            int partnerY;
            switch(currentPiece[4]) {
                case 1:
                    pieceCol++;
                    partnerX = 50 + pieceCol + pieceCol * 20;
                    partnerY = 46 + pieceRow + pieceRow * 20 + dropOffset;
                    break;
                case 2:
                    pieceRow++;
                    partnerX = 50 + pieceCol + pieceCol * 20;
                    partnerY = 46 + pieceRow + pieceRow * 20 + dropOffset;
                    break;
                case 3:
                    pieceCol--;
                    partnerX = 50 + pieceCol + pieceCol * 20;
                    partnerY = 46 + pieceRow + pieceRow * 20 + dropOffset;
                    break;
                default:
                    pieceRow--;
                    partnerX = 50 + pieceCol + pieceCol * 20;
                    partnerY = 46 + pieceRow + pieceRow * 20 + dropOffset;
            }

            if (blinkPhase) {
                g.drawImage(blockImages[currentPiece[5]], partnerX, partnerY, 0);
            } else {
                g.drawImage(blockImages[currentPiece[5] + 24], partnerX, partnerY, 0);
            }
        }

        // Bottom-bar images at the left and right corners while no overlay is up. Tapping them
        // raises the hold overlay or the pause menu.
        if (!resultsActive && !holdActive && !pauseMenuActive && !optionsActive) {
            g.drawImage(uiImages[10], 0, 296, 0);
            g.drawImage(uiImages[25], 196, 296, 0);
        }

        // The overlay moves on each tick, so every paint asks for a full redraw to clear its old
        // position.
        if (holdActive) {
            redrawAll = true;
            g.drawImage(uiImages[10], 100, holdY, 0);
            g.drawImage(uiImages[9], 54, holdY + 30, 0);
            return;
        }

        if (pauseMenuActive) {
            redrawAll = true;
            int halfWidth = 44;
            int wideHalfWidth = 55;
            int itemStep = 32;
            // Four items at y 96, 128, 160 and 192, with the cursor 4 pixels above the chosen one.
            g.drawImage(cursorImage, 5, centerY - itemStep * 2 + itemStep * menuIndex - 4, 0);
            g.drawImage(uiImages[5], centerX - halfWidth, centerY - itemStep * 2, 0);
            g.drawImage(uiImages[6], centerX - halfWidth, centerY - itemStep, 0);
            g.drawImage(uiImages[7], centerX - halfWidth, centerY, 0);
            g.drawImage(uiImages[8], centerX - wideHalfWidth, centerY + itemStep, 0);
            return;
        }

        // The in-play options have two rows: music and vibration.
        if (optionsActive) {
            redrawAll = true;
            int optionLabelX = 38;
            int switchX = 212;
            int itemStep = 32;
            g.drawImage(cursorImage, 5, centerY - itemStep * 2 + itemStep * menuIndex - 4, 0);
            g.drawImage(uiImages[1], optionLabelX, centerY - itemStep * 2, 0);
            g.drawImage(uiImages[4], optionLabelX - 22, centerY - itemStep, 0);
            g.drawImage(uiImages[5], 196, 298, 0);
            if (musicOn) {
                g.drawImage(uiImages[18], switchX, centerY - itemStep * 2, 0);
            } else {
                g.drawImage(uiImages[19], switchX, centerY - itemStep * 2, 0);
            }

            if (vibrationOn) {
                g.drawImage(uiImages[18], switchX, centerY - itemStep, 0);
            } else {
                g.drawImage(uiImages[19], switchX, centerY - itemStep, 0);
            }

            return;
        }

        // Hints for each step. Steps 0 and 5 show theirs once the pair has fallen more than 10
        // pixels. Steps 1 to 4 reuse the flag set at step 0, which stays set until the step 4 key
        // clears it.
        if (tutorialActive) {
            g.setFont(smallFont);
            switch(tutorialStep) {
                case 0:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 288, 230, 31);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[0], 6, 290, 0);
                        g.drawString(tutorialTexts[1], 6, 305, 0);
                    }

                    if (dropOffset > 10) {
                        tutorialTextShown = true;
                    }
                    break;
                case 1:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 288, 230, 31);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[2], 6, 290, 0);
                        g.drawString(tutorialTexts[3], 6, 305, 0);
                    }
                    break;
                case 2:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 288, 230, 31);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[4], 6, 290, 0);
                        g.drawString(tutorialTexts[5], 6, 305, 0);
                    }
                    break;
                case 3:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 288, 230, 31);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[8], 6, 290, 0);
                        g.drawString(tutorialTexts[9], 6, 305, 0);
                    }
                    break;
                case 4:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 288, 230, 31);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[6], 6, 290, 0);
                        g.drawString(tutorialTexts[7], 6, 305, 0);
                    }
                    break;
                case 5:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 303, 230, 16);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[10], 6, 305, 0);
                    }

                    if (dropOffset > 10) {
                        tutorialTextShown = true;
                    }
                    break;
                case 6:
                    tutorialTextShown = false;
                    break;
                // Steps 7, 9 and 11 show the hint for kind 12, 10 or 11 beside that block's tile.
                // They set the flag at once, which holds the pair until a key or tap moves the
                // lesson on.
                case 7:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 273, 230, 46);
                        g.drawImage(blockImages[12], 6, 275, 0);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[17], 28, 275, 0);
                        g.drawString(tutorialTexts[18], 28, 290, 0);
                        g.drawString(tutorialTexts[19], 28, 305, 0);
                    }

                    tutorialTextShown = true;
                    break;
                case 8:
                    tutorialTextShown = false;
                    break;
                case 9:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 273, 230, 46);
                        g.drawImage(blockImages[10], 6, 275, 0);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[11], 28, 275, 0);
                        g.drawString(tutorialTexts[12], 28, 290, 0);
                        g.drawString(tutorialTexts[13], 28, 305, 0);
                    }

                    tutorialTextShown = true;
                    break;
                case 10:
                    tutorialTextShown = false;
                    break;
                case 11:
                    if (tutorialTextShown) {
                        g.setColor(0);
                        g.fillRect(5, 273, 230, 46);
                        g.drawImage(blockImages[11], 6, 275, 0);
                        g.setColor(16777215);
                        g.drawString(tutorialTexts[14], 28, 275, 0);
                        g.drawString(tutorialTexts[15], 28, 290, 0);
                        g.drawString(tutorialTexts[16], 28, 305, 0);
                    }

                    tutorialTextShown = true;
                    break;
                case 12:
                    tutorialTextShown = false;
                    break;
                case 13:
                    tutorialTextShown = false;
                    break;
                case 14:
                    tutorialTextShown = false;
                    break;
                case 15:
                    tutorialTextShown = false;
                    break;
                // End of the lesson: the final image stays up, and the next key or tap returns to
                // the menus.
                case 16:
                    tutorialTextShown = true;
                    g.drawImage(uiImages[33], centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Taps in play go first to handlePointerPress, which handles rotation, menus and the bottom
     * bar. They reach handlePointerHold only if that left play running.
     */
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (screenMode == 0) {
            this.handlePointer();
        } else {
            this.handlePointerPress();
            if (screenMode != 0 && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !introActive) {
                this.handlePointerHold();
            }
        }

    }

    /**
     * Dragging repeats the move taps of handlePointerHold on each drag event, but never rotates or
     * opens a menu.
     */
    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        if (screenMode != 0 && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !introActive) {
            this.handlePointerHold();
        }

    }

    /**
     * Zeroing the point marks that no touch is active, and the credits scroll stops with it.
     */
    protected void pointerReleased(int x, int y) {
        pointerX = 0;
        pointerY = 0;
        if (screenMode == 0 && screenState == 5) {
            scrollDir = 0;
        }

    }

    /**
     * Only records the key, except on the credits screen, where holding the previous-row or
     * next-row key scrolls until release. All other handling waits for keyReleased.
     */
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        if (screenMode == 0 && screenState == 5) {
            if (lastKey == -1 || lastKey == 50) {
                scrollDir = 2;
            } else if (lastKey == -2 || lastKey == 56) {
                scrollDir = 1;
            }
        }

    }

    /**
     * lastKey is cleared after handling, so later reads, such as in movePiece, see 0.
     */
    protected void keyReleased(int keyCode) {
        if (screenMode == 0) {
            this.handleMenuKey();
        } else {
            this.handleKeyPlay();
        }

        lastKey = 0;
    }

    /**
     * Routes a released key during play by priority: the message prompt first, nothing while
     * loading, then the hold overlay, the results screen, the pause menu, the in-play options, and
     * finally the pair itself or the tutorial.
     */
    public void handleKeyPlay() {
        if (smsPending) {
            this.sendSms();
            return;
        }
        if (!loading) {
            if (holdActive) {
                // A key closes the overlay at once, while a tap lets it slide out through
                // holdFadeIn.
                if (lastKey != 0) {
                    holdActive = false;
                }
            } else if (resultsActive) {
                if (roundWon) {
                    if (lastKey == 42 || lastKey == -21) {
                        // On a win, '*' moves on a level. Story levelCode 5 becomes 6, and
                        // startGame then unlocks with the new value. Free play past level 99
                        // goes back to the menu, as a tap does.
                        if (currentLevel > 0 && currentLevel < 100) {
                            ++currentLevel;
                        } else {
                            currentLevel = 0;
                        }

                        if (levelCode > 0) {
                            ++levelCode;
                        }

                        if (levelCode > 25) {
                            menuIndex = 1;
                            screenState = 0;
                            dirtyFlag = true;
                            this.resetRound();
                            loading = true;
                            screenMode = 0;
                        } else if (currentLevel > 99) {
                            menuIndex = 1;
                            screenState = 0;
                            dirtyFlag = true;
                            this.resetRound();
                            loading = true;
                            screenMode = 0;
                        } else {
                            this.startGame(0);
                            this.releaseFrames();
                        }
                    } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        this.releaseFrames();
                        menuIndex = 1;
                        screenState = 0;
                        dirtyFlag = true;
                        this.resetRound();
                        screenMode = 0;
                        loading = true;
                    }
                } else if (lastKey == 42 || lastKey == -21) {
                    this.startGame(0);
                    this.releaseFrames();
                } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                    menuIndex = 1;
                    screenState = 0;
                    dirtyFlag = true;
                    this.resetRound();
                    screenMode = 0;
                    loading = true;
                    this.releaseFrames();
                }
            } else if (pauseMenuActive) {
                // Pause menu: 0 resumes, 1 saves the resume point to Save_1 and resumes only if
                // the save worked, 2 opens the in-play options, and 3 quits to the menus.
                if (menuIndex > 0 && (lastKey == -1 || lastKey == 50)) {
                    --menuIndex;
                } else if (menuIndex < 3 && (lastKey == -2 || lastKey == 56)) {
                    ++menuIndex;
                } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 2) {
                    menuIndex = 0;
                    pauseMenuActive = false;
                    optionsActive = true;
                } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 0) {
                    menuIndex = 0;
                    pauseMenuActive = false;
                } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 3) {
                    menuIndex = 1;
                    screenState = 0;
                    dirtyFlag = true;
                    this.resetRound();
                    screenMode = 0;
                    loading = true;
                } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 1 && this.saveRecord(1)) {
                    menuIndex = 0;
                    pauseMenuActive = false;
                }
            } else if (optionsActive) {
                // The in-play options have rows 0 and 1, and back returns to the pause menu.
                if (menuIndex > 0 && (lastKey == -1 || lastKey == 50)) {
                    --menuIndex;
                } else if (menuIndex < 1 && (lastKey == -2 || lastKey == 56)) {
                    ++menuIndex;
                } else if (lastKey == -3 || lastKey == 52 || lastKey == -4 || lastKey == 54 || lastKey == -5 || lastKey == 53) {
                    if (menuIndex == 0) {
                        musicOn = !musicOn;
                    } else if (menuIndex == 1) {
                        vibrationOn = !vibrationOn;
                    }
                } else if ((lastKey == -5 || lastKey == 53) && menuIndex == 3) {
                    menuIndex = 0;
                    optionsActive = false;
                    pauseMenuActive = true;
                } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                    menuIndex = 0;
                    optionsActive = false;
                    pauseMenuActive = true;
                }
            } else {
                int pieceRow = currentPiece[3];
                int partnerRow = partnerRowOf(currentPiece[4]);
                // Free play moves the pair only while neither half is on row 10, since movePiece
                // reads the row below.
                if (!tutorialActive && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !introActive && pieceRow != 10 && partnerRow != 10) {
                    movePiece(lastKey);
                } else if (tutorialActive) {
                    // Steps 0 to 5 accept only the key being taught, and only once its hint is up.
                    // Only the -3, -4, -2, -5 and -1 codes count, not number keys, and step 5
                    // wants '*'. That key also performs its move.
                    if (tutorialStep < 6) {
                        if (tutorialTextShown) {
                            switch(tutorialStep) {
                                case 0:
                                    if (lastKey == -3) {
                                        tutorialStep = 1;
                                        movePiece(-3);
                                    }
                                    break;
                                case 1:
                                    if (lastKey == -4) {
                                        tutorialStep = 2;
                                        movePiece(-4);
                                    }
                                    break;
                                case 2:
                                    if (lastKey == -2) {
                                        tutorialStep = 3;
                                        movePiece(-2);
                                    }
                                    break;
                                case 3:
                                    if (lastKey == -5) {
                                        tutorialStep = 4;
                                        movePiece(-5);
                                    }
                                    break;
                                case 4:
                                    if (lastKey == -1) {
                                        tutorialStep = 5;
                                        movePiece(-1);
                                        tutorialTextShown = false;
                                    }
                                    break;
                                case 5:
                                    if (lastKey == -21 || lastKey == 42) {
                                        tutorialStep = 6;
                                        movePiece(lastKey);
                                    }
                            }
                        }
                    } else {
                        // From step 6 on, a key dismisses the hints at steps 7, 9 and 11, ends the
                        // lesson at 16, and otherwise moves the pair as in free play.
                        if (lastKey != 0 && tutorialTextShown) {
                            if (tutorialStep == 7) {
                                tutorialStep = 8;
                            } else if (tutorialStep == 9) {
                                tutorialStep = 10;
                            } else if (tutorialStep == 11) {
                                tutorialStep = 12;
                            }
                        }

                        if (lastKey != 0 && tutorialStep == 16) {
                            menuIndex = 1;
                            screenState = 0;
                            dirtyFlag = true;
                            this.resetRound();
                            screenMode = 0;
                            loading = true;
                        }

                        if (pieceRow != 10 && partnerRow != 10) {
                            movePiece(lastKey);
                        }
                    }
                }
            }
        }

    }

    /**
     * Advances the falling pair by one frame or locks it. The pair locks when a half is on row 10
     * or the cell under either half is taken. Example: fallStep 3 with no bonus takes dropOffset
     * through 0, 3, 6, 9, 12, 15 and 18. On the seventh frame 18 is not below 17, so the offset
     * resets and the pair moves down a row.
     */
    protected static void stepDown() {
        int pieceCol = currentPiece[2];
        int pieceRow = currentPiece[3];
        int direction = currentPiece[4];
        int partnerCol = partnerColOf(direction);
        int partnerRow = partnerRowOf(direction);
        // The per-frame step is fallStep plus speedBonus (1 while a kind-12 block is locked on the
        // board) plus fastFallBonus. fastFallBonus follows fastFallOn, so with that option on each
        // frame moves one pixel more.
        if (speedUpState < 2) {
            speedBonus = 0;
        } else {
            speedBonus = 1;
        }

        if (fastFallOn) {
            fastFallBonus = 1;
        } else {
            fastFallBonus = 0;
        }

        // fallSpans rises once every 10 timer ticks while a piece falls and is reset on every
        // lock. paintGame compares it with fallSpanTarget (3) to switch the portrait effects.
        if (frameCounter != 0 && frameCounter % 10 == 0) {
            ++fallSpans;
        }

        // With the partner above, partnerRow + 1 is the first half's own row. That cell is still
        // empty in board, because the pair is not written there until it locks.
        if (pieceRow < 10 && partnerRow < 10 && board[pieceRow + 1][pieceCol] == 0 && board[partnerRow + 1][partnerCol] == 0) {
            if (dropOffset < 20 - fallStep - speedBonus - fastFallBonus) {
                dropOffset += fallStep + speedBonus + fastFallBonus;
            } else {
                dropOffset = 0;
                ++currentPiece[3];
            }
        } else {
            fallSpans = 0;
            lockPiece(pieceCol, pieceRow, direction);
        }

    }

    /**
     * Applies one key to the pair: a sideways move, a one-row step down, a rotation, a drop that
     * locks the pair and lets dropBlocks settle it, or the hold and pause keys. Locking goes
     * through lockPiece, which spawns the next pair at once.
     */
    protected static void movePiece(int key) {
        int pieceCol = currentPiece[2];
        int pieceRow = currentPiece[3];
        int direction = currentPiece[4];
        int partnerCol = partnerColOf(direction);
        int partnerRow = partnerRowOf(direction);
        if (key == -3 || key == 52) {
            // Sideways moves test the target cells in the row below, which the piece already
            // overlaps by dropOffset pixels. Because they read row + 1, free-play and later
            // tutorial callers only call this while neither half is on row 10.
            if (pieceCol > 0 && partnerCol > 0 && board[pieceRow + 1][pieceCol - 1] == 0 && board[partnerRow + 1][partnerCol - 1] == 0) {
                --currentPiece[2];
            }
        } else if (key != -1 && key != 50) {
            if (key != -4 && key != 54) {
                // Down moves a whole row at once and zeroes dropOffset. If the row below is
                // blocked, the pair locks instead.
                if (key == -2 || key == 56) {
                    if (pieceRow < 10 && partnerRow < 10 && board[pieceRow + 1][pieceCol] == 0 && board[partnerRow + 1][partnerCol] == 0) {
                        dropOffset = 0;
                        ++currentPiece[3];
                    } else {
                        fallSpans = 0;
                        lockPiece(pieceCol, pieceRow, direction);
                    }
                } else if (key != -5 && key != 53) {
                    // These read lastKey rather than key. '*' (42 or -21) raises the
                    // holdActive overlay and '#' (35, -22 or -8) opens the pause menu.
                    if (lastKey == 42 || lastKey == -21) {
                        holdActive = true;
                    } else if (lastKey == 35 || lastKey == -22 || lastKey == -8) {
                        pauseMenuActive = true;
                    }
                } else {
                    // try each orientation in turn until one fits
                    for(int attempt = 0; attempt < 4; ++attempt) {
                        int col = currentPiece[2];
                        int row = currentPiece[3];
                        int dir = currentPiece[4];
                        int otherCol = partnerColOf(dir);
                        int otherRow = partnerRowOf(dir);
                        // Rotation turns direction 1 to 2 to 3 to 4 and back to 1. Against a wall
                        // it shifts the pair one column instead of failing. At column 0 with the
                        // partner below, the pair moves right and the partner goes left. At column
                        // 6 with the partner above, the pair moves left and the partner goes
                        // right.
                        if (col == 0 && dir == 2) {
                            if (board[row][col + 1] == 0) {
                                ++currentPiece[2];
                                ++currentPiece[4];
                                return;
                            }
                        } else if (col == 6 && dir == 4) {
                            if (board[row][col - 1] == 0) {
                                --currentPiece[2];
                                currentPiece[4] = 1;
                                return;
                            }
                        } else if (dir == 1 && col != 6) {
                            if (board[row + 1][col] == 0 && board[otherRow + 1][otherCol] == 0) {
                                ++currentPiece[4];
                                return;
                            }
                        } else if (dir == 2) {
                            if (board[row][col - 1] == 0 && board[otherRow][otherCol - 1] == 0) {
                                ++currentPiece[4];
                                return;
                            }

                            if (col != 6 && board[row][col + 1] == 0) {
                                ++currentPiece[2];
                                ++currentPiece[4];
                                return;
                            }
                        } else if (dir == 3 && col != 0) {
                            // At row 0 a partner above would be off the board, so the pair moves
                            // down a row as it turns.
                            if (row != 0 && otherRow != 0) {
                                if (board[row - 1][col] == 0 && board[otherRow - 1][otherCol] == 0) {
                                    ++currentPiece[4];
                                    return;
                                }
                            } else if (board[row + 1][col] == 0) {
                                ++currentPiece[3];
                                ++currentPiece[4];
                                return;
                            }
                        } else if (dir == 4) {
                            if (board[row][col + 1] == 0 && board[otherRow][otherCol + 1] == 0) {
                                currentPiece[4] = 1;
                                return;
                            }

                            if (col != 0 && board[row][col - 1] == 0) {
                                --currentPiece[2];
                                currentPiece[4] = 1;
                                return;
                            }
                        }

                        if (currentPiece[4] < 4) {
                            ++currentPiece[4];
                        } else {
                            currentPiece[4] = 1;
                        }
                    }
                }
            } else if (pieceCol < 6 && partnerCol < 6 && board[pieceRow + 1][pieceCol + 1] == 0 && board[partnerRow + 1][partnerCol + 1] == 0) {
                ++currentPiece[2];
            }
        } else if (pieceRow <= 1 && dropOffset <= 4 && !tutorialActive) {
            if (dropOffset > 0) {
                fallSpans = 0;
                lockPiece(pieceCol, pieceRow, direction);
            }
        } else {
            fallSpans = 0;
            lockPiece(pieceCol, pieceRow, direction);
        }

    }

    /**
     * Column of the partner half. Direction 1 is one column right, 3 is one column left, and 2 and
     * 4 keep the column. partnerRowOf pairs with it: 2 is one row down, 4 one row up, and 1 and
     * 3 keep the row. Both read currentPiece, so they must run before lockPiece zeroes it.
     */
    protected static int partnerColOf(int direction) {
        if (direction == 1) {
            return currentPiece[2] + 1;
        } else if (direction == 2) {
            return currentPiece[2];
        } else {
            return direction == 3 ? currentPiece[2] - 1 : currentPiece[2];
        }
    }

    protected static int partnerRowOf(int direction) {
        if (direction == 1) {
            return currentPiece[3];
        } else if (direction == 2) {
            return currentPiece[3] + 1;
        } else {
            return direction == 3 ? currentPiece[3] : currentPiece[3] - 1;
        }
    }

    /**
     * Writes both halves into board at the pair's current cells, clears the pair, updates the
     * effects, settles the blocks, spawns the next pair and then sets off any bomb blocks.
     */
    protected static void lockPiece(int col, int row, int direction) {
        int firstBlock = currentPiece[1];
        int secondBlock = currentPiece[5];
        board[row][col] = firstBlock;
        // The partner cell is computed from currentPiece before the loop below zeroes it. Run
        // after the loop, partnerColOf and partnerRowOf would measure from column 0 and row 0.
        board[partnerRowOf(direction)][partnerColOf(direction)] = secondBlock;

        for(int index = 0; index < 6; ++index) {
            currentPiece[index] = 0;
        }

        // speedUpState 2 makes stepDown add one pixel per frame to every fall. This lasts until the
        // kind-12 block clears and paintGame resets speedUpState to 0.
        if (firstBlock == 12 || secondBlock == 12) {
            speedUpState = 2;
        }

        // Locks 1 to 3 after a clear show effect 1, the fourth lock changes nothing, and from the
        // fifth lock on effect 4 shows.
        ++pieceCount;
        if (pieceCount < 4) {
            effectType = 1;
            effectType2 = 1;
            effectTimer = 0;
        } else if (pieceCount > 4) {
            effectType = 4;
            effectType2 = 1;
            effectTimer = 0;
        }

        allowChange = true;
        // Settling first lets the locked halves fall to rest, so resolveBlocks sees each bomb on
        // the block it actually landed on.
        dropBlocks();
        if (tutorialActive) {
            spawnPiece(1);
        } else {
            spawnPiece(0);
        }

        // Runs after spawnPiece, so any clear starts while the new pair is already in play.
        resolveBlocks();
    }

    /**
     * Turns a touch into a move, measured against the first half's 20-pixel tile. Left of it
     * within its row band moves left, right of it moves right, more than one tile above drops, and
     * below it within its column steps down. Example: a first half at column 3, row 2, with no
     * offset, sits at (113, 88), so a touch at (80, 95) moves left.
     */
    protected void handlePointerHold() {
        int pieceRow = currentPiece[3];
        int partnerRow = partnerRowOf(currentPiece[4]);
        if (!tutorialActive && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !introActive && pieceRow != 10 && partnerRow != 10) {
            int pieceX = 50 + currentPiece[2] + currentPiece[2] * 20;
            int pieceY = 46 + currentPiece[3] + currentPiece[3] * 20 + dropOffset;
            if (pointerX < pieceX && pointerY > pieceY && pointerY < pieceY + 20) {
                movePiece(-3);
            } else if (pointerX > pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                movePiece(-4);
            } else if (pointerY < pieceY - 20) {
                movePiece(-1);
            } else if (pointerY > pieceY + 20 && pointerX > pieceX && pointerX < pieceX + 20) {
                movePiece(-2);
            }
        } else if (tutorialActive) {
            int pieceX = 50 + currentPiece[2] + currentPiece[2] * 20;
            int pieceY = 46 + currentPiece[3] + currentPiece[3] * 20 + dropOffset;
            if (tutorialStep < 6) {
                switch(tutorialStep) {
                    case 0:
                        if (pointerX < pieceX && pointerY > pieceY && pointerY < pieceY + 20) {
                            tutorialStep = 1;
                            movePiece(-3);
                        }
                        break;
                    case 1:
                        if (pointerX > pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                            tutorialStep = 2;
                            movePiece(-4);
                        }
                        break;
                    case 2:
                        if (pointerY > pieceY + 20 && pointerX > pieceX && pointerX < pieceX + 20) {
                            tutorialStep = 3;
                            movePiece(-2);
                        }
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        if (pointerY < pieceY - 20) {
                            tutorialStep = 5;
                            movePiece(-1);
                            tutorialTextShown = false;
                        }
                        break;
                    case 5:
                        if (pointerY > 276 && pointerX < centerX) {
                            tutorialStep = 6;
                        }
                }
            } else {
                // From step 6 on, any touch dismisses the hints and ends the lesson at 16, as keys
                // do.
                if ((pointerX != 0 || pointerY != 0) && tutorialTextShown) {
                    if (tutorialStep == 7) {
                        tutorialStep = 8;
                    } else if (tutorialStep == 9) {
                        tutorialStep = 10;
                    } else if (tutorialStep == 11) {
                        tutorialStep = 12;
                    }
                }

                if ((pointerX != 0 || pointerY != 0) && tutorialStep == 16) {
                    menuIndex = 1;
                    screenState = 0;
                    dirtyFlag = true;
                    this.resetRound();
                    screenMode = 0;
                    loading = true;
                }

                if (pieceRow == 10 || partnerRow == 10) {
                    // like free play, no move while either half is on row 10
                } else if (pointerX < pieceX && pointerY > pieceY && pointerY < pieceY + 20) {
                    movePiece(-3);
                } else if (pointerX > pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                    movePiece(-4);
                } else if (pointerY < pieceY - 20) {
                    movePiece(-1);
                } else if (pointerY > pieceY + 20 && pointerX > pieceX && pointerX < pieceX + 20) {
                    movePiece(-2);
                }
            }
        }

    }

    /**
     * Runs on press. A tap on the first half rotates. The bottom bar raises
     * the overlay (left) or pause (right). A tap while the overlay is up starts it sliding out.
     */
    protected void handlePointerPress() {
        int pieceX = 50 + currentPiece[2] + currentPiece[2] * 20;
        int pieceY = 46 + currentPiece[3] + currentPiece[3] * 20 + dropOffset;
        if (!resultsActive && !pauseMenuActive && !optionsActive && !holdActive) {
            int pieceRow = currentPiece[3];
            int partnerRow = partnerRowOf(currentPiece[4]);
            if (!tutorialActive && !resultsActive && !pauseMenuActive && !optionsActive && !holdActive && !introActive && pieceRow != 10 && partnerRow != 10) {
                // A tap on the first half's tile rotates the pair.
                if (pointerX > pieceX && pointerX < pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                    movePiece(-5);
                }
            } else if (tutorialActive) {
                if (tutorialStep < 6) {
                    switch(tutorialStep) {
                        case 3:
                            if (pointerX > pieceX && pointerX < pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                                tutorialStep = 4;
                                movePiece(-5);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (pieceRow != 10 && partnerRow != 10 && pointerX > pieceX && pointerX < pieceX + 20 && pointerY > pieceY && pointerY < pieceY + 20) {
                    movePiece(-5);
                }
            }

            // The bottom bar is the area below y 276. Its left half raises the hold overlay, and
            // its right half opens pause.
            if (pointerY > 276 && pointerX < centerX) {
                holdActive = true;
                if (tutorialActive && tutorialStep == 5) {
                    tutorialStep = 6;
                }
            } else if (pointerY > 276 && pointerX > centerX) {
                pauseMenuActive = true;
            }
        } else if (holdActive) {
            holdFadeIn = false;
        } else if (pauseMenuActive) {
            // Pause items are hit in 32-pixel bands, from 5 pixels above each item's top to 27
            // pixels below it.
            int itemStep = 32;
            if (pointerY > centerY - itemStep * 2 - 5 && pointerY < centerY - itemStep * 2 + 5 + 22) {
                if (menuIndex == 0) {
                    pauseMenuActive = false;
                } else {
                    menuIndex = 0;
                }
            } else if (pointerY > centerY - itemStep - 5 && pointerY < centerY - itemStep + 5 + 22) {
                if (menuIndex == 1) {
                    if (this.saveRecord(1)) {
                        menuIndex = 0;
                        pauseMenuActive = false;
                    }
                } else {
                    menuIndex = 1;
                }
            } else if (pointerY > 155 && pointerY < 187) {
                if (menuIndex == 2) {
                    menuIndex = 0;
                    pauseMenuActive = false;
                    optionsActive = true;
                } else {
                    menuIndex = 2;
                }
            } else if (pointerY > centerY + itemStep - 5 && pointerY < centerY + itemStep + 5 + 22) {
                if (menuIndex == 3) {
                    menuIndex = 1;
                    screenState = 0;
                    dirtyFlag = true;
                    this.resetRound();
                    screenMode = 0;
                    loading = true;
                } else {
                    menuIndex = 3;
                }
            }
        } else if (optionsActive) {
            // In-play options: the music row is y 91 to 113, the vibration row y 123 to 145, and a
            // tap below y 288 returns to the pause menu.
            int toggleX = 207;
            if (pointerY > 91 && pointerY < 113) {
                menuIndex = 0;
                if (pointerX > toggleX && pointerX < toggleX + 22) {
                    musicOn = !musicOn;
                }
            } else if (pointerY > 123 && pointerY < 145) {
                menuIndex = 1;
                if (pointerX > toggleX && pointerX < toggleX + 22) {
                    vibrationOn = !vibrationOn;
                }
            } else if (pointerY > 288) {
                menuIndex = 0;
                optionsActive = false;
                pauseMenuActive = true;
            }
        } else if (resultsActive) {
            // After a win, the bottom-left button (below y 298) goes on to the next level or
            // stage, and the bottom-right one returns to the menus. After a loss, the left button
            // replays.
            if (roundWon) {
                if (pointerY > 298 && pointerX < centerX) {
                    if (currentLevel > 0) {
                        ++currentLevel;
                    }

                    if (levelCode > 0) {
                        ++levelCode;
                    }

                    if (levelCode > 25) {
                        menuIndex = 1;
                        screenState = 0;
                        dirtyFlag = true;
                        this.resetRound();
                        loading = true;
                        screenMode = 0;
                    } else if (currentLevel > 99) {
                        menuIndex = 1;
                        screenState = 0;
                        dirtyFlag = true;
                        this.resetRound();
                        loading = true;
                        screenMode = 0;
                    } else {
                        this.startGame(0);
                        this.releaseFrames();
                    }
                } else if (pointerY > 276 && pointerX > centerX) {
                    menuIndex = 1;
                    screenState = 0;
                    dirtyFlag = true;
                    this.resetRound();
                    screenMode = 0;
                    loading = true;
                    this.releaseFrames();
                }
            } else if (pointerY > 276 && pointerX < centerX) {
                this.startGame(0);
                this.releaseFrames();
            } else if (pointerY > 276 && pointerX > centerX) {
                menuIndex = 1;
                screenState = 0;
                dirtyFlag = true;
                this.resetRound();
                screenMode = 0;
                loading = true;
                this.releaseFrames();
            }
        }

    }

    // blocks 10 and 11 are bombs that trigger on the block beneath them
    static void resolveBlocks() {
        for(int row = 0; row < 11; ++row) {
            for(int col = 0; col < 7; ++col) {
                int cell = board[row][col];
                // Kind 10 clears the block under it and the cells of that kind connected through
                // the bomb. On row 10, with nothing beneath, the bomb is only marked as clearing
                // and scores nothing.
                if (cell == 10) {
                    if (row != 10) {
                        int below = board[row + 1][col];
                        if (below != 0) {
                            floodClear(col, row, below);
                        }
                    } else {
                        board[row][col] += 12;
                        dropBlocks();
                    }
                } else if (cell == 11) {
                    if (row != 10) {
                        int below = board[row + 1][col];
                        if (below != 0) {
                            flashColor(below);
                            board[row][col] += 12;
                        }
                    } else {
                        board[row][col] += 12;
                        dropBlocks();
                    }
                }
            }
        }

    }

    /**
     * Marks every cell equal to color as clearing and scores them. It also sets the opponent
     * effect by count (under 5, or 5 and more). With no match it only resets the effects.
     */
    static void flashColor(int color) {
        int cleared = 0;

        for(int row = 0; row < 11; ++row) {
            for(int col = 0; col < 7; ++col) {
                if (board[row][col] == color) {
                    ++cleared;
                    board[row][col] += 12;
                }
            }
        }

        if (cleared > 0) {
            effectType = 2;
            effectTimer = 0;
            if (cleared < 5) {
                effectType2 = 2;
            } else {
                effectType2 = 4;
            }

            pieceCount = 0;
            allowChange = false;
            // Scored as in floodClear: 5 cleared gives 15 + (15 - 1) * 2 = 43.
            int gained = cleared * 3 + (cleared * 3 - 1) * 2;
            pendingScore += gained;
        } else {
            effectTimer = 0;
            effectType = 1;
            effectType2 = 1;
        }

    }

    // depth-first search over connected cells of the given color, starting at the bomb
    static void floodClear(int col, int row, int color) {
        // Uses an explicit stack instead of recursion. Each entry holds a cell and stackDir, the
        // next neighbour to try (0 left, 1 up, 2 right, 3 down, 4 done). A matching unvisited
        // neighbour is pushed; otherwise stackDir moves on, and an entry at 4 is popped. A cell is
        // marked visited when pushed, so it is entered only once.
        int[][] visited = new int[11][7];
        int[] stackCol = new int[70];
        int[] stackRow = new int[70];
        int[] stackDir = new int[70];
        int cleared = 0;
        int top = 0;
        stackDir[0] = 0;
        stackCol[0] = col;
        stackRow[0] = row;
        visited[row][col] = 1;

        while(true) {
            if (stackCol[top] > 0 && board[stackRow[top]][stackCol[top] - 1] == color && stackDir[top] == 0 && visited[stackRow[top]][stackCol[top] - 1] != 1) {
                stackDir[top] = 1;
                ++top;
                stackDir[top] = 0;
                stackCol[top] = stackCol[top - 1] - 1;
                stackRow[top] = stackRow[top - 1];
                visited[stackRow[top]][stackCol[top]] = 1;
                continue;
            }
            if (stackRow[top] > 0 && board[stackRow[top] - 1][stackCol[top]] == color && stackDir[top] == 1 && visited[stackRow[top] - 1][stackCol[top]] != 1) {
                stackDir[top] = 2;
                ++top;
                stackDir[top] = 0;
                stackCol[top] = stackCol[top - 1];
                stackRow[top] = stackRow[top - 1] - 1;
                visited[stackRow[top]][stackCol[top]] = 1;
                continue;
            }
            if (stackCol[top] < 6 && board[stackRow[top]][stackCol[top] + 1] == color && stackDir[top] == 2 && visited[stackRow[top]][stackCol[top] + 1] != 1) {
                stackDir[top] = 3;
                ++top;
                stackDir[top] = 0;
                stackCol[top] = stackCol[top - 1] + 1;
                stackRow[top] = stackRow[top - 1];
                visited[stackRow[top]][stackCol[top]] = 1;
                continue;
            }
            if (stackRow[top] < 10 && board[stackRow[top] + 1][stackCol[top]] == color && stackDir[top] == 3 && visited[stackRow[top] + 1][stackCol[top]] != 1) {
                stackDir[top] = 4;
                ++top;
                stackDir[top] = 0;
                stackCol[top] = stackCol[top - 1];
                stackRow[top] = stackRow[top - 1] + 1;
                visited[stackRow[top]][stackCol[top]] = 1;
                continue;
            }
            if (stackDir[top] < 4) {
                ++stackDir[top];
                continue;
            }
            if (top > 0) {
                stackDir[top] = 0;
                stackCol[top] = 0;
                stackRow[top] = 0;
                --top;
                continue;
            }
            // The stack is empty. The bomb and every visited cell are marked clearing, and cleared
            // counts the cells without the bomb. Three cells give base 9 and 9 + (9 - 1) * 2 = 25
            // points.
            if (top == 0) {
                board[row][col] += 12;

                for(int r = 0; r < 11; ++r) {
                    for(int c = 0; c < 7; ++c) {
                        if (visited[r][c] != 0 && (r != row || c != col)) {
                            ++cleared;
                            board[r][c] += 12;
                        }
                    }
                }

                if (cleared > 0) {
                    effectType = 2;
                    effectTimer = 0;
                    if (cleared < 5) {
                        effectType2 = 2;
                    } else {
                        effectType2 = 4;
                    }

                    pieceCount = 0;
                    allowChange = false;
                    int base = cleared * 3;
                    pendingScore += base + (base - 1) * 2;
                } else {
                    effectTimer = 0;
                    effectType = 1;
                    effectType2 = 1;
                }

                return;
            }
        }
    }

    /**
     * Lets every column settle. Scanning from row 10 upward, each empty cell takes the nearest
     * non-empty cell above it, and one pass is enough because each filled cell is then final. A
     * column holding 5, 0, 0 on rows 8 to 10 becomes 0, 0, 5. Cells that are mid-clear move too.
     */
    static void dropBlocks() {
        for(int col = 0; col < 7; ++col) {
            for(int row = 10; row > 0; --row) {
                if (board[row][col] == 0) {
                    for(int above = row; above > -1; --above) {
                        if (board[above][col] != 0) {
                            board[row][col] = board[above][col];
                            board[above][col] = 0;
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Resets the board and queues the first pair. Mode 0 is a story or free round; any other mode
     * is the tutorial. enterScreen must run before spawnPiece, which reads the bag and queue
     * it fills.
     */
    void startGame(int mode) {
        speedUpState = 0;
        if (mode == 0) {
            // finishing certain story stages unlocks a character and picks the next opponent
            if (levelCode > 0) {
                // Example: as player 0, reaching stage 6 unlocks character 3 and makes 4 the
                // opponent. Stages 11, 16 and 21 do the same for the characters that follow.
                if (selectedCharacters[0] == 0) {
                    switch(levelCode) {
                        case 6:
                            unlocked[3] = 1;
                            selectedCharacters[1] = 4;
                            break;
                        case 11:
                            unlocked[4] = 1;
                            selectedCharacters[1] = 5;
                            break;
                        case 16:
                            unlocked[5] = 1;
                            selectedCharacters[1] = 1;
                            break;
                        case 21:
                            unlocked[1] = 1;
                            selectedCharacters[1] = 2;
                    }
                } else {
                    switch(levelCode) {
                        case 6:
                            unlocked[0] = 1;
                            selectedCharacters[1] = 1;
                            break;
                        case 11:
                            unlocked[1] = 1;
                            selectedCharacters[1] = 2;
                            break;
                        case 16:
                            unlocked[2] = 1;
                            selectedCharacters[1] = 4;
                            break;
                        case 21:
                            unlocked[4] = 1;
                            selectedCharacters[1] = 5;
                    }
                }
            }

            dirtyFlag = true;
            introActive = true;
            waveIndexA = 0;
            waveIndexB = 0;
            resultsFrame = 0;
            introTimer = 5;
            highDigits = toDigits(highScore, 6);

            // The board is emptied before enterScreen, which also sets loading so that paintGame
            // loads the round's art first.
            for(int col = 0; col < 7; ++col) {
                for(int row = 0; row < 11; ++row) {
                    board[row][col] = 0;
                }
            }

            this.enterScreen(0);
            spawnPiece(0);
            // From the next frame on, paint switches to paintGame.
            screenMode = 1;
            return;
        }

        // Tutorial start: the same reset, without unlocks or results counters.
        dirtyFlag = true;
        introActive = true;
        introTimer = 5;
        highDigits = toDigits(highScore, 6);

        for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 11; ++row) {
                board[row][col] = 0;
            }
        }

        this.enterScreen(1);
        spawnPiece(1);
        screenMode = 1;
    }

    /**
     * Returns a value from min up to but not including max; for example, randomRange(0, 4) gives 0
     * to 3. Each call seeds a new Random from randomSeed times the current time cast to int, then
     * takes the absolute value modulo the range width.
     */
    static int randomRange(int min, int max) {
        Random random = new Random(randomSeed * (int) System.currentTimeMillis());
        if (randomSeed < 1000) {
            ++randomSeed;
        } else {
            randomSeed = 0;
        }

        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }

        return min + value % (max - min);
    }

    /**
     * Slot 0 stores ten ints: high score, six unlock flags, then music, extraOption, fast fall and
     * vibration. Slot 1 stores both characters and levelCode. loadRecord must read them in the
     * same order.
     */
    private boolean saveRecord(int slot) {
        try {
            switch(slot) {
                case 0: {
                    RecordStore store = RecordStore.openRecordStore("Save_0", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(highScore);

                    for(int index = 0; index < 6; ++index) {
                        out.writeInt(unlocked[index]);
                    }

                    if (musicOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }

                    if (extraOption) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }

                    if (fastFallOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }

                    if (vibrationOn) {
                        out.writeInt(1);
                    } else {
                        out.writeInt(0);
                    }

                    out.flush();
                    byte[] data = bytes.toByteArray();
                    // Each store holds a single record with id 1. The first save adds it, and
                    // later saves overwrite it.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }

                    bytes.close();
                    out.close();
                    store.closeRecordStore();
                    break;
                }
                case 1: {
                    RecordStore store = RecordStore.openRecordStore("Save_1", true);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(selectedCharacters[0]);
                    out.writeInt(selectedCharacters[1]);
                    out.writeInt(levelCode);
                    out.flush();
                    byte[] data = bytes.toByteArray();
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }

                    bytes.close();
                    out.close();
                    store.closeRecordStore();
                    break;
                }
                default:
                    break;
            }

            // Any failure in opening, writing or closing returns false, and the pause menu then
            // stays open.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the record written by saveRecord for the same slot, in the same order. Returns false
     * when the store has no record or the read fails.
     */
    private boolean loadRecord(int slot) {
        RecordStore store = null;
        try {
            switch(slot) {
                case 0: {
                    store = RecordStore.openRecordStore("Save_0", true);
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    highScore = in.readInt();

                    for(int index = 0; index < 6; ++index) {
                        unlocked[index] = in.readInt();
                    }

                    if (in.readInt() == 0) {
                        musicOn = false;
                    } else {
                        musicOn = true;
                    }

                    if (in.readInt() == 0) {
                        extraOption = false;
                    } else {
                        extraOption = true;
                    }

                    if (in.readInt() == 0) {
                        fastFallOn = false;
                    } else {
                        fastFallOn = true;
                    }

                    if (in.readInt() == 0) {
                        vibrationOn = false;
                    } else {
                        vibrationOn = true;
                    }

                    bytes.close();
                    in.close();
                    store.closeRecordStore();
                    break;
                }
                case 1: {
                    store = RecordStore.openRecordStore("Save_1", true);
                    byte[] data = store.getRecord(1);
                    ByteArrayInputStream bytes = new ByteArrayInputStream(data);
                    DataInputStream in = new DataInputStream(bytes);
                    selectedCharacters[0] = in.readInt();
                    selectedCharacters[1] = in.readInt();
                    levelCode = in.readInt();
                    bytes.close();
                    in.close();
                    store.closeRecordStore();
                    break;
                }
                default:
                    break;
            }

            return true;
        } catch (Exception e) {
            // A missing record throws before the store is closed, so it is closed here.
            try {
                store.closeRecordStore();
            } catch (Exception closeFailed) {
            }

            // A slot 0 failure, as on a first run, resets the best score and the unlocks. The
            // options keep their current values.
            if (slot == 0) {
                highScore = 0;

                for(int index = 0; index < 6; ++index) {
                    unlocked[index] = 0;
                }
            }

            return false;
        }
    }

    /**
     * Saves slot 0 before leaving, since the only other caller that saves best score, unlocks and
     * options is resetRound.
     */
    public void exitGame() {
        this.saveRecord(0);
        Diamonds.instance.exit();
    }

    /**
     * Splits value into exactly length decimal digits, right-aligned and zero-padded, and drops
     * any extra high digits. toDigits(1234, 6) gives 0, 0, 1, 2, 3, 4, and toDigits(123, 2) gives
     * 2, 3.
     */
    public static int[] toDigits(int value, int length) {
        char[] chars = ("" + value).toCharArray();
        int source = chars.length - 1;
        int[] digits = new int[length];

        try {
            for(int index = length - 1; index >= 0; --index) {
                if (source >= 0) {
                    digits[index] = Integer.parseInt("" + chars[source]);
                    --source;
                } else {
                    digits[index] = 0;
                }
            }

            return digits;
        } catch (Exception e) {
            return digits;
        }
    }

    /**
     * Track 0 is the menu music. Track 1 plays while the board is up and depends on whether the
     * player character is below 3. Track 2 plays on the results screen and depends on roundWon.
     */
    public static void playMusic(int track) {
        if (track == 0) {
            MidiPlayer.play("mm.mid", -1);
        } else if (track == 1) {
            if (selectedCharacters[0] < 3) {
                MidiPlayer.play("fm.mid", -1);
            } else {
                MidiPlayer.play("dm.mid", -1);
            }
        } else if (track == 2) {
            if (roundWon) {
                MidiPlayer.play("wm.mid", -1);
            } else {
                MidiPlayer.play("lm.mid", -1);
            }
        }

    }

    public static void stopMusic() {
        MidiPlayer.release();
    }

    /**
     * Chooses the message index for the round and decides whether the prompt is needed. Story
     * stages 2, 5, 10, 15 and 20 map to 1 to 5. Free-play levels 2 to 20, 21 to 40, 41 to 60, and
     * 61 and up map to 6 to 9. The sent flags are reloaded first, so a message already sent is not
     * asked for again.
     */
    public void prepareSms() {
        if (levelCode > 0) {
            if (levelCode == 2) {
                smsIndex = 1;
            } else if (levelCode == 5) {
                smsIndex = 2;
            } else if (levelCode == 10) {
                smsIndex = 3;
            } else if (levelCode == 15) {
                smsIndex = 4;
            } else if (levelCode == 20) {
                smsIndex = 5;
            }
        } else if (currentLevel > 0) {
            if (currentLevel > 1 && currentLevel < 21) {
                smsIndex = 6;
            } else if (currentLevel > 20 && currentLevel < 41) {
                smsIndex = 7;
            } else if (currentLevel > 40 && currentLevel < 61) {
                smsIndex = 8;
            } else if (currentLevel > 60) {
                smsIndex = 9;
            }
        }

        try {
            this.loadSmsFlags();
        } catch (Exception e) {
        }

        if (smsIndex > 0) {
            if (smsSent[smsIndex - 1] == 0) {
                smsPending = true;
            } else {
                smsPending = false;
            }
        } else {
            smsPending = false;
        }

        // The strings are fetched even when no prompt is pending, and drawSmsPrompt checks them
        // for null.
        smsNumber = Diamonds.getSmsPort();
        smsText = Diamonds.getSmsContent();
        smsPrice = Diamonds.getSmsPrice();
    }

    /**
     * Draws a 160-pixel box at (40, 80) with the text for the message index and its price, plus
     * labels at the box's bottom corners; sendSms sends on '*' and returns on the back keys.
     * Anchors are Graphics constants: 17 is TOP|HCENTER, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
     */
    public void drawSmsPrompt(Graphics g) {
        if (smsNumber != null && smsText != null && smsPrice != null) {
            smsReady = true;
        } else {
            smsReady = false;
        }

        g.setColor(16711680);
        g.fillRect(40, 80, 160, 160);
        g.setColor(0);
        g.drawRect(40, 80, 160, 160);
        g.setFont(smallFont);
        g.setColor(16708867);
        if (smsReady) {
            if (smsIndex == 1) {
                g.drawString("继续游戏请发短信", 120, 110, 17);
            } else if (smsIndex > 1 && smsIndex < 6) {
                g.drawString("继续挑战新的对手", 120, 110, 17);
                g.drawString("吧！请发短信。", 120, 135, 17);
            } else if (smsIndex > 5) {
                g.drawString("挑战新的难度，请", 120, 110, 17);
                g.drawString("发短信。", 120, 135, 17);
            }

            g.drawString(new StringBuffer().append("信息资费").append(smsPrice).append("元").toString(), 120, 160, 17);
            g.drawString("发送", 41, 239, 36);
            g.drawString("返回", 199, 239, 40);
        } else {
            g.drawString("信息读取失败", 120, 145, 17);
            g.drawString("按任意键返回", 120, 175, 17);
        }

    }

    /**
     * Handles a key while the prompt is up. When the strings are ready, '*' sends the text to the
     * number through the Wireless Messaging API. On success the prompt closes and the flag is
     * saved; on failure the flag is saved as 0 and play returns to the menus. Back keys return to
     * the menus without sending, and other keys do nothing. If any string is null, any key returns
     * to the menus.
     */
    public void sendSms() {
        if (smsReady) {
            if (lastKey != 35 && lastKey != -22 && lastKey != -8) {
                if (lastKey == 42 || lastKey == -21) {
                    MessageConnection connection = null;

                    try {
                        connection = (MessageConnection)Connector.open(new StringBuffer().append("sms://").append(smsNumber).toString());
                        TextMessage message = (TextMessage)connection.newMessage("text");
                        message.setAddress(new StringBuffer().append("sms://").append(smsNumber).toString());
                        message.setPayloadText(smsText);
                        connection.send(message);
                        smsPending = false;
                        smsSent[smsIndex - 1] = 1;
                        this.saveSmsFlags();
                    } catch (Throwable e) {
                        menuIndex = 1;
                        screenState = 0;
                        dirtyFlag = true;
                        this.resetRound();
                        screenMode = 0;
                        loading = true;
                        smsSent[smsIndex - 1] = 0;
                        this.saveSmsFlags();
                    }

                    // The connection is closed after the send, whether it worked or not.
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                menuIndex = 1;
                screenState = 0;
                dirtyFlag = true;
                this.resetRound();
                screenMode = 0;
                loading = true;
            }
        } else if (lastKey != 0) {
            menuIndex = 1;
            screenState = 0;
            dirtyFlag = true;
            this.resetRound();
            screenMode = 0;
            loading = true;
        }

    }

    /**
     * Writes all nine flags as record 1 of the sms store, adding the record on first use. Failures
     * are ignored, so a flag that was not saved is asked for again in a later round.
     */
    private void saveSmsFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int index = 0; index < 9; ++index) {
                out.writeInt(smsSent[index]);
            }

            out.flush();
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            bytes.close();
            out.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads the nine flags back. With no record, as before any message has been sent, the array
     * keeps its current values.
     */
    private void loadSmsFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("sms", true);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);

            for(int index = 0; index < 9; ++index) {
                smsSent[index] = in.readInt();
            }

            bytes.close();
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }
}
