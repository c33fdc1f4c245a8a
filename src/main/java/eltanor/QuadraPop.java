/*
 * Runs a six-column falling-pieces matching game as a MIDlet, together with its menu screens, high
 * score table, options and two animated background sprites. The constructor reads the theme and
 * the language list from the application properties, loads the images, picks a layout for the
 * screen class and chooses the first screen. Two threads both run the run method: when sound is
 * enabled one calls GameView.resumePendingSound, and the other calls canvas.renderFrame, each
 * about every 40 ms. The menu screens form a state machine on the static state field, with
 * handleKey routing keys and paintMenus drawing the current state. During play, paintGame moves
 * falling pieces into a 6 by 11 grid array, clears same-colored groups of four or more and scores
 * chains, all through static fields shared by these paths.
 */
package eltanor;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.Actor;
import unnamed.GameView;
import unnamed.Languages;
import unnamed.SaveStore;

public class QuadraPop extends MIDlet implements Runnable
{
    /**
     * The one instance, set first in the constructor; startThreads passes it as the Runnable of
     * both threads, so its run method serves both of them.
     */
    private static QuadraPop app;
    /**
     * Built in the constructor after the images are loaded; startApp makes it the current display
     * and the game thread calls its renderFrame on every step.
     */
    public static GameView canvas;
    /**
     * Created in the constructor; the shown code otherwise reaches SaveStore through its static
     * members.
     */
    public static SaveStore gameData;
    public static Hashtable cache = new Hashtable();
    /**
     * The current screen: 1 main menu, 2 high scores, 3 reset question, 4 options, 5 scrolling
     * text, 6 key list, 7 final score, 8 name entry, 9 splash, 10 help menu, 11 language selection
     * and 13 the error screen for a background image that doesn't match the screen size.
     */
    public static int state;
    /**
     * Set true whenever a screen is entered; the first paint of most screens uses it to set up the
     * default selection or reload text, then clears it so later frames keep the player's choice.
     */
    public static boolean needsRedraw = true;
    /**
     * True from the moment a new high score is inserted until the high scores screen is left;
     * meanwhile that screen flashes the new row and neither shows nor accepts the reset key.
     */
    private static boolean nameEntered = false;
    
    /**
     * The five main menu entries; entry 0 is null when there is no game to continue, and both the
     * navigation keys and drawMenuBox skip a null entry.
     */
    public static String[] menuItems = new String[5];
    /**
     * The selected main menu entry, matched by equals against the message texts to decide what the
     * select key does.
     */
    public static String currentItem;
    /**
     * The selected options row: 0 is the level, 2 the sound and 1 the language. paintOptionsMenu
     * shows them in the order level, sound, language, so key 3 steps 0 to 2 to 1 and back to 0.
     */
    public static short settingIndex;
    /**
     * Either message 15 or message 5, taken straight from getMessage each time it is set, because
     * handleHelpMenuKey compares it by reference.
     */
    public static String helpChoice;
    
    /**
     * The locale code being selected or in use; paintOptionsMenu and paintSplash save it and load
     * its messages when it is not the same String as savedLanguage.
     */
    public static String language;
    /**
     * Layout metrics; the constructor derives halfWidth as half of screenWidth and centerX as
     * originX plus that half, and the menu boxes, labels and letter grid centre on centerX.
     */
    public static int centerX, screenWidth, screenHeight, halfWidth, originX, originY;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font currentFont;
    /**
     * The font's line height; menu rows step by it plus a gap of 1 or 2 pixels, and the soft key
     * boxes are one line tall.
     */
    public static int lineHeight;
    
    /** the main thread **/
    private static volatile Thread gameThread = null;
    /** the countdown timer for the splash screen **/
    private static int splashTimer = 4;
    /** the level a new game starts at **/
    private static int startLevel,
    /** the level shown in the options menu **/
    currentLevel;
    /** the sound setting: modes 1 and 2 play music, modes 1 and 3 play effects. **/
    public static int soundMode = 0;
    /**
     * Working copy of soundMode for the options screen, loaded from soundMode each time that
     * screen opens and written back and saved on every change.
     */
    private static int soundSetting = 0;

    /**
     * Fill color of frames, soft key boxes and the loading bar, set by the constructor from the
     * theme.
     */
    public static int themeColor;
    /**
     * Color set before the frame border images are drawn.
     */
    public static int textColor;
    /**
     * The letter highlighted on the name entry grid: a single character from A to Z, or an
     * underscore that is entered as a space.
     */
    public static String currentLetter = "";
    /**
     * The name typed for a new high score, at most five characters long.
     */
    private static String playerName = "";
    
    /**
     * gameActive is true while a game is on screen. freshStart is true while there is no game to
     * continue; it decides whether the main menu shows "Continue game" and whether leaving a game
     * leads to the score screens.
     */
    public static boolean gameActive = false,
    freshStart = true;
    
    /**
     * Points of the game in progress; addScore adds to it and raises the speed level as it grows.
     */
    public static int score = 0;
    /**
     * scrollLines holds the wrapped help text and messageLines the wrapped error message, one line
     * per element.
     */
    private static Vector scrollLines,
    messageLines;
    /**
     * scrollOffset is the first help line shown and stays between 0 and the line count minus
     * visibleRows; visibleRows is computed by loadScrollText.
     */
    private static int scrollOffset = 0,visibleRows;
    /**
     * Caps on the width of menu boxes and on the scrolling text height, set per screen class in
     * the constructor.
     */
    private static int maxWidth, maxHeight;
    
    /**
     * The language kept in the save store; null on a first run, which sends the player to language
     * selection before the splash.
     */
    public static String savedLanguage;
    
    /**
     * The 1-based rank of the score just inserted, highlighted on the high scores screen; 0 when
     * there is none.
     */
    private static int highlightRow = 0;
    
    /**
     * Colors the highlighted high score row cycles through, one step every third frame.
     */
    private static final int[] highlightColors =
    {
        0, 255, 24831, 5221117, 65535, 12582911, 13756670, 13750737, 8421504, 6381921
    };
    /**
     * Index into highlightColors; colorTick counts frames 0, 1, 2 between steps.
     */
    private static int colorIndex = 0;
    private static int colorTick = 0;
    
    /**
     * 0 to 3, from the QP-GameTheme property; layout offsets, sprite behaviour and colors all
     * branch on it, with 3 taken for any theme name the constructor doesn't know.
     */
    public static byte themeId;
    
    /**
     * Screen size classes; the constructor tests tiny, small, medium and large in that order and
     * takes the first true one, using the full-size layout when none is set.
     */
    public static boolean largeScreen = false,
        compactLayout = false,
        mediumScreen = false,
        smallScreen = false,
        tinyScreen = false;
        
    /** the image array. **/
    public static Image[] images;
    /**
     * The board size in pixels, 6 cells wide and 10 high, set in the constructor; the background
     * sprites use them to pick start points.
     */
    private static int boardWidth,boardHeight;
    
    /**
     * When true, wrapText breaks lines at any character instead of between words.
     */
    public static boolean wordWrap = false;
    /**
     * imagesLoaded blocks a second load of the second image file; started makes startApp do its
     * setup only once.
     */
    private static boolean imagesLoaded=false,started=false;
    /**
     * The options screen's language cursor, an index into languageNames, which is built in the
     * same order as SaveStore.locales.
     */
    private static int languageIndex;
    private static String[] languageNames;
    
    /**
     * Pixel size of one grid cell: 12, 14, 20, 24 or 30 depending on the layout.
     */
    public static int cellSize;
    public static Image[] pieceImages = new Image[6];
    /**
     * The drop speed table for the screen class, in 1/32 pixel per frame. Entry 0 is the fast
     * speed used after a drop key, once one half of a pair has landed, for single pieces and for
     * lifted pieces; entries 1 to 9 belong to the speed levels. On a medium screen level 1 moves
     * 20/32 pixel a frame, so a 20-pixel cell takes 32 frames, about 1.3 seconds at 40 ms a frame.
     */
    private static int[] speeds;
    
    /**
     * The tables scale with the cell size: level 1 is 12, 20 and 30 units, so a 12, 20 or 30-pixel
     * cell takes 32 frames to cross at level 1 in each case.
     */
    private static final int[] speedsSmall = {140, 12, 17, 22, 27, 32, 37, 42, 47, 52},
    speedsMedium = {233, 20, 28, 37, 45, 53, 62, 70, 78, 87},
    speedsLarge = {350, 30, 42, 55, 67, 80, 92, 105, 117, 130};
    
    /**
     * The speed at which falling pieces move now, in 1/32 pixel per frame; while it equals
     * speeds[0] handleGameKey stores no keys.
     */
    public static int dropSpeed;
    public static Random random = new Random();
    
    /**
     * The last game key stored by handleGameKey; applyPendingMove carries it out on the next frame
     * in which both pair pieces fall, then resets it to -1. A later key before then replaces an
     * earlier one.
     */
    private static int pendingMove = -1;
    
    /**
     * The board, column-major with 11 cells per column: column c, row r is at c * 11 + r, with row
     * 0 at the top and row 10 at the bottom. The top cell of column 2 is index 22.
     */
    public static Actor[] grid = new Actor[6 * 11];
    
    /**
     * The previewed pair, promoted to currentPiece1 and currentPiece2 by spawnPiece and refilled
     * by createPieces.
     */
    public static Actor[] nextPieces = new Actor[2];
    /**
     * singlePiece is the occasional lone falling piece; currentPiece1 and currentPiece2 are the
     * falling pair.
     */
    public static Actor singlePiece, currentPiece1, currentPiece2;
    /**
     * Where currentPiece2 sits around currentPiece1; rotatePair steps it 0 to 1 to 2 to 3 and back
     * to 0.
     */
    public static int orientation;
    /** true while a pair of pieces falls, false while a single piece falls. **/
    public static boolean pairMode;
    /** the grid cells visited by the search for connected groups, as column/row pairs. **/
    public static int[] path = new int[10 * 6];
    /** keeps track of the current combo count. **/
    public static int comboLevel = 1,lastCombo;
    /** pieces flying off the board after being cleared. **/
    public static Actor[] poppedPieces = new Actor[10 * 6];
    /** pieces falling into the gaps left by cleared pieces. **/
    public static Actor[] clearingPieces = new Actor[10 * 6];
    /** the number of entries used in clearingPieces. **/
    public static int clearingCount = 0,
    /** the speed level; higher numbers mean faster play.
     * speed levels range from 1 to 9, depending on the score.
     **/
    speedLevel = 1;
    
    // the first background sprite; positions and speeds are kept in 1/32 pixel
    private static int flyX,flyY,frameCount,flyWidth,flyHeight,flyBaseSpeedX,flySpeedStepX,flySpeedX,flyBaseSpeedY,flySpeedStepY,flySpeedY;
    /**
     * Timing of the first sprite: duration is the base count of frames per animation frame,
     * flyLimit the count used for the current pass, flyTimer counts toward it, flyFrame is the
     * frame shown, and holdTimer counts down to the stop of theme 2.
     */
    private static int duration,durationIncrement,flyLimit,flyFrame,flyTimer,holdTimer;
    /**
     * flyActive while the sprite is on its way; steady, shudder and mirrored are the hover,
     * fly-off and facing states used only by theme 2.
     */
    private static boolean flyActive,steady,shudder,mirrored;

    // the second background sprite; positions and speeds are kept in 1/32 pixel
    private static int subX,subY,subSize,subStates,subWidth,subHeight,subBaseSpeed,subSpeedStep,subSpeedY;
    /**
     * Timing and sway of the second sprite: subDuration frames per animation frame, subFrame and
     * subTimer for the animation, and subSwayX, subAnchorX and subSwayStep for the side to side
     * swing of theme 0.
     */
    private static int subBaseDuration,subDurationStep,subDuration,subFrame,subTimer,subSwayX,subAnchorX,subSwayStep;
    /**
     * True while the second sprite is shown; it is cleared once the sprite leaves its bounds or,
     * for themes 2 and 3, finishes its frames.
     */
    private static boolean subActive;
    /**
     * Start points of the second sprite for theme 2, five x/y rows per screen class, used as pixel
     * positions without originX; null for the other themes.
     */
    private static int[][] layoutTable;
    
    /**
     * gridDirty makes the next paintGame repaint the whole game screen; scoreDirty and
     * previewDirty repaint only the score and the preview. Entering a game sets all three.
     */
    private static boolean gridDirty = true;
    private static boolean scoreDirty = true;
    private static boolean previewDirty = true;
    
    /**
     * Top left of the board; the constructor puts nextX two cells right of boardX and nextY one
     * cell above boardY.
     */
    public static int boardX, boardY, nextX, nextY;
    /**
     * Recent combos as pairs, the combo level at an even index and its points at the next odd
     * index; comboCount counts the pairs.
     */
    private static int[] comboLog = new int[25];
    /**
     * comboTimer is the number of frames left in which the combo points are shown; while it is
     * above 0 the game does not advance.
     */
    public static int comboCount,comboTimer;
    /**
     * Set by addScore when effects are on; paintGame plays the combo sound once and clears it.
     */
    private static boolean soundQueued=false;
    /** device key-layout flags read by GameView's key mapping and sound handling. **/
    public static boolean keyLayoutA, keyLayoutB, keyLayoutC;
    
    /**
     * constructor;
     * reads the theme and the languages from the application properties,
     * loads the images and saved settings and selects the screen layout.
     */
    public QuadraPop()
    {
        // Set before anything else, because startThreads later needs the instance.
        app = this;
        // The theme name picks themeId and the frame color; any value other than the first three
        // names falls through to theme 3.
        String key = getAppProperty("QP-GameTheme");
        
        if (key.equals("OCEAN"))
        {
            themeId = 0;
            themeColor = 0x66984D;
            
        }
        else if (key.equals("ABSTRACT"))
        {
            themeId = 1;
            themeColor = 0xA32324;
            
        }
        else if (key.equals("ROBOTIC"))
        {
            themeId = 2;
            themeColor = 0xC2C6D1;
            
        }
        else
        {
            themeId = 3;
            themeColor = 0xFF952D;
            
        }
        // split the comma-separated list of languages from the jad file.
        key = getAppProperty("QP-Languages");
        // Room for up to 50 entries; the loop cuts one code off the front per comma, so "en,de,fr"
        // gives en, de and fr with k ending at 3.
        String[] languages = new String[50];
        int j;
        int k = 0;
        while ((j = key.indexOf(',')) != -1)
        {
            languages[k++] = key.substring(0, j);
            key = key.substring(j + 1);
        }
        // The text after the last comma, or the whole value when it has none.
        languages[k++] = key;
        // Copied into an array of exactly k entries, whose length the language screens use as
        // their item count.
        SaveStore.locales = new String[k];
        System.arraycopy(languages, 0, SaveStore.locales, 0, k);
        SaveStore.languageNameIds = new int[k];
        // look up the message ID of each language's name by its two-letter code.
        for (int n = 0; n < k; n++)
        {
            final String locale = SaveStore.locales[n];
            // Scans Languages.codes for the locale's first two characters; l ends at the table
            // length when no code matches.
            int l = 0;
            while (l < Languages.resourceIds.length && !locale.substring(0, 2).equals(Languages.codes[l]))
            {
                l++;
            }
            if (l < Languages.resourceIds.length)
            {
                SaveStore.languageNameIds[n] = Languages.resourceIds[l];
            }
            else
            {
                // The id stays 0, so getMessage(0) is shown as this language's name.
                System.out.println("no text ID found for language: " + locale);
            }
        }
        
        // Loaded before the canvas and the layout so that the size check further down can read
        // images[0].
        loadImages("/images.bin");
        canvas = new GameView(app);
        gameData = new SaveStore();
        // Empties every flying piece slot so none is drawn before the first game fills them.
        for (k = 0; k < 10 * 6; k++)
        {
            poppedPieces[k] = null;
        }
        // With screenWidth 176 and originX 0, halfWidth is 88 and centerX 88.
        halfWidth = screenWidth >> 1;
        centerX = originX + (screenWidth >> 1);
        
        // Picks cell size, speed table, board position and box caps for the screen class; the
        // branch order means the first true flag wins.
        if (tinyScreen)
        {
            cellSize = 12;
            speeds = speedsSmall;
            if (themeId == 1)
            {
                boardY = originY + 3;
            }
            else
            {
                boardY = originY;
            }
            boardX = originX + 12;
            maxWidth = maxHeight = 130;
        }
        else if (smallScreen)
        {
            if (themeId == 3)
            {
                boardY = originY;
                boardX = originX;
                cellSize = 14;
            }
            else
            {
                boardY = originY + 10;
                boardX = originX + 12;
                cellSize = 12;
            }
            speeds = speedsSmall;
            maxWidth = maxHeight = 130;
        }
        else if (mediumScreen)
        {
            if (themeId == 3)
            {
                boardX = originX + 3;
            }
            else
            {
                boardX = originX + 2;
            }
            cellSize = 20;
            speeds = speedsMedium;
            boardY = originY;
            
            maxWidth = 140;
            maxHeight = 180;
        }
        else if (largeScreen)
        {
            boardX = originX + 8;
            cellSize = 24;
            speeds = speedsMedium;
            boardY = originY;
            
            maxWidth = 180;
            maxHeight = 210;
            
        }
        else
        {
            boardX = originX + 3;
            cellSize = 30;
            speeds = speedsLarge;
            boardY = 0;
            maxWidth = 180;
            maxHeight = 240;
        }
        // With 20-pixel cells the board is 120 by 200 pixels.
        boardWidth = cellSize * 6;
        boardHeight = cellSize * 10;
        // With boardX 10 and 20-pixel cells, nextX is 50 and nextY is boardY minus 20.
        nextX = (boardX + (cellSize << 1));
        nextY = (boardY - cellSize);
        try
        {
            // A failure while loading either value resets both, to level 1 and sound mode 1.
            startLevel = SaveStore.loadLevel();
            soundMode = SaveStore.loadSoundMode();
        }
        catch (final Exception e)
        {
            startLevel = 1;
            soundMode = 1;
        }
        
        // Created here so singlePiece is never null when the game loop reads it.
        singlePiece = new Actor(1, 0);
        
        try
        {
            // loadMessages runs only for a stored language; any exception leaves savedLanguage
            // null, which sends the player to language selection.
            savedLanguage = SaveStore.loadLanguage();
            if (savedLanguage != null)
            {
                SaveStore.loadMessages(savedLanguage);
            }
        }
        catch (final Exception e)
        {
            savedLanguage = null;
        }
        // Except on large screens, a background image whose size differs from the screen leads to
        // error screen 13, from which the player can only quit. Otherwise a missing language opens
        // language selection (11) and a stored one the splash (9).
        if (!largeScreen)
        {
            if ((screenWidth != images[0].getWidth()) || (screenHeight != images[0].getHeight()))
            {
                state = 13;
            }
            else if (savedLanguage == null)
            {
                state = 11;
            }
            else
            {
                state = 9;
            }
        }
        else if (savedLanguage == null)
        {
            state = 11;
        }
        else
        {
            state = 9;
        }
        // The first screen drawn sets up its selection from this flag.
        needsRedraw = true;
    }

    /** saves the game, stops sounds and threads and quits. **/
    public void destroyApp(final boolean bUnconditional)
    {
        // The game is saved before the sounds and threads are stopped.
        SaveStore.saveGame();
        // Screen 13 is set only in the constructor and no key leaves it, so the splash, which
        // loads the sounds, never ran and there are no sounds to stop.
        if (state != 13)
        {
            GameView.stopAllSounds();
        }
        // Nulling the thread fields ends both run loops after their current step.
        stopThreads();
        notifyDestroyed();
    }

    public void pauseApp()
    {
    }

    /** on the first start, shows the canvas and starts the threads. */
    public void startApp()
    {
        // The platform may call startApp again after a pause; the started flag makes this setup
        // run only the first time.
        if (!started)
        {
        	started = true;
            // The remembered selection names the first main menu action that matches whether a
            // game can be continued.
            if (freshStart)
            {
                currentItem = SaveStore.getMessage(25);
            }
            else
            {
                currentItem = SaveStore.getMessage(35);
            }
            // The canvas becomes current before the threads start and before the first frame is
            // rendered here.
            Display.getDisplay(this).setCurrent(canvas);
            startThreads();
            canvas.renderFrame();
        }
    }

    private static synchronized void startThreads()
    {
    	// Only missing threads are created, so a resume after stopThreads starts fresh threads
    	// without adding a second game thread while one is still referenced.
    	if (gameThread == null)
    	{
    		gameThread = new Thread(app);
    		gameThread.start();
    	}
    	// The sound thread is created even when sound is off; run then sends it past the sound
    	// loop, and since it is not gameThread it returns.
    	if (GameView.soundThread == null)
        {
            GameView.soundThread = new Thread(app);
            GameView.soundThread.start();
        }
    }
    private static synchronized void stopThreads()
    {
    	// The run loops compare Thread.currentThread with these fields, so nulling them is what
    	// stops the threads.
    	gameThread = null;
    	GameView.soundThread = null;
    }

    /** runs either the sound thread or the game thread, each at one step per 40 ms. **/
    public void run()
    {
        // Both threads enter here; each picks its loop by comparing itself with the thread fields.
        final Thread current = Thread.currentThread();
        long start = 0;
        // With sound disabled the sound thread skips this loop, finds it is not gameThread and
        // returns at once.
        if (GameView.soundEnabled)
        {
            while (current == GameView.soundThread)
            {
                start = System.currentTimeMillis();
                GameView.resumePendingSound();
                synchronized (this)
                {
                    // Sleeps the rest of a 40 ms step: a step that took 15 ms waits 25 ms, one
                    // that took 40 ms or more only yields. The wait is on this object, inside the
                    // synchronized block as wait requires.
                    final long sleepTime = System.currentTimeMillis() - start;
                    try
                    {
                        if (sleepTime < 40)
                        {
                            wait(40-sleepTime);
                        }
                        else
                        {
                            Thread.yield();
                        }
                    }
                    catch (final InterruptedException ie)
                    {
                    }
                }
            }
        }
        // The game loop: each step renders one frame through the canvas, paced the same way as the
        // sound loop.
        while (current == gameThread)
        {
            start = System.currentTimeMillis();
            canvas.renderFrame();
            synchronized (this)
            {
                final long sleepTime = System.currentTimeMillis() - start;
                try
                {
                    if (sleepTime < 40)
                    {
                        wait(40-sleepTime);
                    }
                    else
                    {
                        Thread.yield();
                    }
                }
                catch (final InterruptedException ie)
                {
                }
            }
        }

    }
    
    /** handles keyboard input on the menu screens. **/
    public void handleKey(final int keyCode)
    {
        // on the error screen any key but -1 quits.
        if (state == 13)
        {
            if (keyCode != -1)
            {
                destroyApp(true);
            }
            return;
        }
        // Each screen state has its own key handler; a state with no branch here ignores keys.
        if (state == 1)
        {
            handleMainMenuKey(keyCode); // main menu
        }
        else if (state == 2)
        {
            handleHighScoresKey(keyCode); // high scores
        }
        else if (state == 3)
        {
            handleResetScoresKey(keyCode); // reset high scores
        }
        else if (state == 4)
        {
            handleOptionsKey(keyCode); // options menu
        }
        else if (state == 5)
        {
            handleScrollTextKey(keyCode); // scrolling text
        }
        else if (state == 6)
        {
            handleKeyListKey(keyCode); // key list
        }
        else if (state == 7)
        {
            handleScoreKey(keyCode); // final score
        }
        else if (state == 8)
        {
            handleNameEntryKey(keyCode); // name entry for a new high score
        }
        else if (state == 9)
        {
            handleSplashKey(keyCode); // splash screen
        }
        else if (state == 10)
        {
            handleHelpMenuKey(keyCode); // help menu
        }
        else if (state == 11)
        {
            handleLanguageSelectKey(keyCode); // language selection
        }
    }

    /** the main menu; also controls main menu item selection **/
    private void handleMainMenuKey(final int keyCode)
    {
        // Key 0 carries out the selected entry, identified by comparing its text with the messages
        // of the current language.
        if (keyCode == 0)
        {
            if (currentItem.equals(SaveStore.getMessage(35)))// "Continue game"
            {
                // Continuing keeps the grid as it was left; the dirty flags make the first game
                // frame repaint the whole screen.
                gameActive = true;
                gridDirty = true;
                previewDirty = true;
                scoreDirty = true;
                // Music plays in sound modes 1 and 2; all sounds stop and sound 4 is queued.
                if (soundMode == 1 || soundMode == 2)
                {
                    GameView.stopAllSounds();
                    GameView.queueSound(4);
                }
                
            }
            else if (currentItem.equals(SaveStore.getMessage(25)))// "New Game"
            {
                gameActive = true;
                // startGame resets the board and the score before the dirty flags ask for a full
                // repaint.
                startGame();
                gridDirty = true;
                previewDirty = true;
                scoreDirty = true;
                if (soundMode == 1 || soundMode == 2)
                {
                    GameView.stopAllSounds();
                    GameView.queueSound(4);
                }
            }
            else if (currentItem.equals(SaveStore.getMessage(13)))
            {
                state = 2; // high scores
                QuadraPop.needsRedraw = true;
            }
            else if (currentItem.equals(SaveStore.getMessage(41)))
            {
                state = 4; // options menu
                QuadraPop.needsRedraw = true;
            }
            else if (currentItem.equals(SaveStore.getMessage(12)))
            {
                state = 10; // help menu
                QuadraPop.needsRedraw = true;
            }
            
        }
        else if ((keyCode == 1) || (keyCode == 6))
        {
            // Keys 1 and 6 quit the application from the main menu.
            destroyApp(true);
        }
        else
        {
            // Finds the selected entry's index; if no entry matches, i ends at 5.
            int i = 0;
            for (i = 0; i < menuItems.length; i++)
            {
                if (currentItem.equals(menuItems[i]))
                {
                    break;
                }
            }
            if (keyCode == 2)
            {
                // Moves up with wrap-around: stepping below 0, or onto an empty entry 0, goes to
                // the last entry. With entries null, New, High, Options, Help and New selected,
                // key 2 gives Help.
                if (--i < 0 || i == 0 && menuItems[0] == null)
                {
                    i = menuItems.length - 1;
                }
                currentItem = menuItems[i];
            }
            else if (keyCode == 3)
            {
                // Moves down with wrap-around, skipping an empty entry 0: from Help at index 4,
                // index 5 wraps to 0, which is null, so New at index 1 is chosen.
                i++;
                int index = i % menuItems.length;
                if (index == 0 && menuItems[0] == null)
                {
                    index++;
                }
                currentItem = menuItems[index];
            }
        }
    }

    // Handles the "High Scores" screen key input.
    private static void handleHighScoresKey(final int keyCode)
    {
        // Key 0 opens the reset question, but not right after a name was entered, when the screen
        // shows no reset key.
        if (!nameEntered && keyCode == 0)
        {
            state = 3; // reset high scores
        }
        else if (keyCode == 1 || keyCode == 6)
        {
            // Leaving clears the highlight so the next visit shows the table plainly.
            if (nameEntered)
            {
                nameEntered = false;
                highlightRow = 0;
            }
            state = 1; // main menu
            QuadraPop.needsRedraw = true;
        }
    }

    // Handles the key input of the screen asking to reset the high scores.
    private static void handleResetScoresKey(final int keyCode)
    {
        // Key 0 wipes the table and keys 1 and 6 decline; both return to the high scores screen.
        if (keyCode == 0)
        {
            SaveStore.resetHighScores();
            QuadraPop.needsRedraw = true;
            state = 2;
        }
        else if (keyCode == 1 || keyCode == 6)
        {
            QuadraPop.needsRedraw = true;
            state = 2;
        }
    }

    // Handles the "Options" menu key input.
    private static void handleOptionsKey(final int keyCode)
    {
        // Keys 0 and 5 step the selected setting forward, key 4 steps it back and keys 2 and 3
        // move between rows. Level and sound are saved at once, while a language change is saved
        // and applied by paintOptionsMenu on the next frame.
        if (keyCode == 0)
        {
            if (settingIndex == 0) //level selection
            {
                // The level wraps from 9 to 1; startLevel and currentLevel are kept equal and the
                // new value is stored.
                if (currentLevel < 9)
                {
                	startLevel = ++currentLevel;
                    SaveStore.saveLevel(startLevel);
                }
                else
                {
                	startLevel = currentLevel = 1;
                    SaveStore.saveLevel(startLevel);
                }
            }
            else if (settingIndex == 2)// sound option
            {
                // Sound cycles 0, 1, 2, 3, 0. Modes 1 and 2 play music, so modes 0 and 3 stop
                // everything, while 1 and 2 start the menu music.
                soundSetting = (soundSetting + 1) % 4;
                soundMode = soundSetting;
                SaveStore.saveSoundMode(soundMode);
                if ((soundMode == 0) || (soundMode == 3))
                {
                    GameView.stopAllSounds();
                }
                else if ((soundMode == 1) || (soundMode == 2))
                {
                    // Returns early when the menu music already plays, so it isn't restarted from
                    // its beginning.
                    if (GameView.currentSound != null && GameView.sounds[5].getState() == Player.STARTED)
                    {
                        return;
                    }
                    GameView.stopAllSounds();
                    GameView.queueSound(5); // main menu music
                }
            }
            else
            {
            	// Steps to the next language, wrapping at the end; language takes the locale code
            	// at the same index.
            	languageIndex = (languageIndex + 1) % languageNames.length;
                language = SaveStore.locales[languageIndex];
            }
        }
        else if (keyCode == 1 || keyCode == 6)
        {
            state = 1;
            QuadraPop.needsRedraw = true;
        }
        else if (keyCode == 5)
        {
            // Key 5 repeats what key 0 does for each row.
            if (settingIndex == 0)
            {
                if (currentLevel < 9)
                {
                	startLevel = ++currentLevel;
                    SaveStore.saveLevel(startLevel);
                }
                else
                {
                	startLevel = currentLevel = 1;
                    SaveStore.saveLevel(startLevel);
                }
            }
            else if (settingIndex == 2)// sound option
            {
                soundSetting = (soundSetting + 1) % 4;
                soundMode = soundSetting;
                SaveStore.saveSoundMode(soundMode);
                if ((soundMode == 0) || (soundMode == 3))
                {
                    GameView.stopAllSounds();
                }
                else if ((soundMode == 1) || (soundMode == 2))
                {
                    if (GameView.currentSound != null && GameView.sounds[5].getState() == Player.STARTED)
                    {
                        return;
                    }
                    GameView.stopAllSounds();
                    GameView.queueSound(5); // main menu music
                }
            }
            else
            {
            	languageIndex = (languageIndex + 1) % languageNames.length;
                language = SaveStore.locales[languageIndex];
            }
        }
        else if (keyCode == 4)
        {
            // Key 4 goes the other way: level 1 wraps to 9, sound 0 to 3 and the first language to
            // the last.
            if (settingIndex == 0)
            {
                if (currentLevel > 1)
                {
                	startLevel = --currentLevel;
                    SaveStore.saveLevel(startLevel);
                }
                else
                {
                	startLevel = currentLevel = 9;
                    SaveStore.saveLevel(startLevel);
                }
            }
            else if (settingIndex == 2) // sound option
            {
                soundSetting = ((soundSetting > 0) ? soundSetting - 1 : 3);
                soundMode = soundSetting;
                SaveStore.saveSoundMode(soundMode);
                if ((soundMode == 0) || (soundMode == 3))
                {
                    GameView.stopAllSounds();
                }
                else if ((soundMode == 1) || (soundMode == 2))
                {
                    if (GameView.sounds[5].getState() != Player.STARTED)
                    {
                        GameView.stopAllSounds();
                        GameView.queueSound(5); // main menu music
                    }
                }
            }
            else
            {
            	languageIndex = languageIndex <= 0 ? languageNames.length - 1 : languageIndex - 1;
                language = SaveStore.locales[languageIndex];
            }
        }
        else if (keyCode == 2)
        {
            // Key 2 moves up through the shown rows: level (0) to language (1), sound (2) to
            // level, language to sound.
            if (settingIndex == 0)
            {
                settingIndex = 1;
            }
            else if (settingIndex == 2)
            {
                settingIndex = 0;
            }
            else
            {
                settingIndex = 2;
            }
        }
        else if (keyCode == 3)
        {
            // Key 3 moves down: level (0) to sound (2) to language (1) and back to level.
            if (settingIndex == 0)
            {
                settingIndex = 2;
            }
            else if (settingIndex == 2)
            {
                settingIndex = 1;
            }
            else
            {
                settingIndex = 0;
            }
        }
    }

    // Handles the key input of the help menu.
    private static void handleHelpMenuKey(final int keyCode)
    {
        if (keyCode == 0)
        {
            // This compares references. helpChoice is only ever set from getMessage, so it
            // matches only if getMessage returns the same String instance for the same ID.
            if (helpChoice == SaveStore.getMessage(15))
            {
                state = 5; // scrolling text
                QuadraPop.needsRedraw = true;
            }
            else if (helpChoice == SaveStore.getMessage(5))
            {
                state = 6; // key list
                QuadraPop.needsRedraw = true;
            }
        }
        else if (keyCode == 1 || keyCode == 6)
        {
            state = 1; // main menu
            QuadraPop.needsRedraw = true;
        }
        else if (keyCode == 2 || keyCode == 3)
        {
            // Keys 2 and 3 both toggle between the two entries, as the menu has only two.
            if (helpChoice == SaveStore.getMessage(15))
            {
                helpChoice = SaveStore.getMessage(5);
            }
            else
            {
                helpChoice = SaveStore.getMessage(15);
            }
        }
        
    }

    // Handles the key input of the scrolling text screen.
    private static void handleScrollTextKey(final int keyCode)
    {
        // Going back resets the offset so the text opens at its top next time.
        if (keyCode == 1 || keyCode == 6)
        {
            scrollOffset = 0;
            state = 10; // help menu
            QuadraPop.needsRedraw = true;
        }
        else if (keyCode == 2)
        {
            if (scrollOffset > 0)
            {
                --scrollOffset;
            }
        }
        else if (keyCode == 3)
        {
            // Scrolls only while lines remain below the window: with 12 lines and 5 visible rows
            // the offset stops at 7.
            if (scrollOffset + visibleRows < scrollLines.size())
            {
                ++scrollOffset;
            }
        }
        
    }

    // Handles the key input of the key list screen.
    private static void handleKeyListKey(final int keyCode)
    {
        if (keyCode == 1 || keyCode == 6)
        {
            state = 10; // help menu
            QuadraPop.needsRedraw = true;
        }
    }

    // Handles the "Language Selection" screen.
    private static void handleLanguageSelectKey(final int keyCode)
    {
        // Choosing on a first run goes on to the splash, which saves the language and loads its
        // messages; otherwise it returns to options, whose paint does the same.
        if (keyCode == 0)
        {
            if (savedLanguage == null)
            {
                state = 9; //proceed to splash screen
            }
            else
            {
                state = 4; //return to options menu
            }
            QuadraPop.needsRedraw = true;
        }
        else if (keyCode == 1 || keyCode == 6)// go back, but only if there is a saved language to go back to
        {
            // Backing out puts the stored language back, so paintOptionsMenu finds the same
            // reference and has nothing to save.
            if (savedLanguage != null)
            {
                language = savedLanguage;
                state = 4; // return to options menu
                QuadraPop.needsRedraw = true;
            }
        }
        else if (keyCode == 2)
        {
            // Key 2 steps to the previous locale, wrapping from the first to the last; key 3 below
            // does the reverse.
            final int i = indexOfLanguage(language);
            if (i == 0)
            {
                language = SaveStore.locales[SaveStore.locales.length - 1];
            }
            else
            {
                language = SaveStore.locales[i - 1];
            }
            
        }
        else if (keyCode == 3)
        {
            final int i = indexOfLanguage(language);
            if (i == SaveStore.locales.length - 1)
            {
                language = SaveStore.locales[0];
            }
            else
            {
                language = SaveStore.locales[i + 1];
            }
        }
    }

    // finds the index of a language code in the list of locales; returns 0 if it's not in the list.
    private static int indexOfLanguage(final String where)
    {
        // Compares by equals, so any String holding the same code matches.
        for (int i = 0; i < SaveStore.locales.length; i++)
        {
            if (where.equals(SaveStore.locales[i]))
            {
                return i;
            }
        }
        return 0;
    }

    // Handles the final score screen key input.
    private static void handleScoreKey(final int keyCode)
    {
        // Only keys 0 and 6 leave the final score screen.
        if (keyCode == 0 || keyCode == 6)
        {
            state = 1; // main menu
            QuadraPop.needsRedraw = true;
        }
    }

    // Handles the name entry screen key input, allowing the user to select a
    // character using the "keyboard."
    private static void handleNameEntryKey(final int keyCode)
    {
        // Key 0 appends the highlighted letter while the name is shorter than five characters; the
        // underscore is entered as a space.
        if (keyCode == 0)// add the selected letter
        {
            if (playerName.length() < 5)
            {
                if (currentLetter.equals("_"))
                {
                    playerName = playerName + " ";
                }
                else
                {
                    playerName = playerName + currentLetter;
                }
            }
            
        }
        else if (keyCode == 1 || keyCode == 6)// insert the score into the table
        {
            // Keys 1 and 6 finish the name and insert the score into the five-entry table, which
            // is ordered highest first. The loop walks up from the last slot, saving each old
            // entry, and writes the score into the first slot whose upper neighbour is at least as
            // high, then shifts the saved entries down one. With scores 500, 400, 300, 200, 100
            // and a score of 250 the table becomes 500, 400, 300, 250, 200 with row 4 highlighted.
            final int[] tempScores = new int[5];
            final String[] tempNames = new String[5];
            int i;
            for (i = 5; i > 1; i--)
            {
                tempScores[i-1] = SaveStore.scores[i-1];
                tempNames[i-1] = SaveStore.scoreNames[i-1];
                if (score <= SaveStore.scores[i-2])
                {
                    SaveStore.scores[i-1] = score;
                    SaveStore.scoreNames[i-1] = playerName;
                    highlightRow = i;
                    for (int j = i; j < 5; j++)
                    {
                        SaveStore.scores[j] = tempScores[j-1];
                        SaveStore.scoreNames[j] = tempNames[j-1];
                    }
                    break;
                }
                else if (i-1 == 1)
                {
                    // Reached when the score beats the top entry: it takes slot 0 and the saved
                    // entries shift down, so 600 gives 600, 500, 400, 300, 200 with row 1
                    // highlighted.
                    tempScores[i-2] = SaveStore.scores[i-2];
                    tempNames[i-2] = SaveStore.scoreNames[i-2];
                    SaveStore.scores[i-2] = score;
                    SaveStore.scoreNames[i-2] = playerName;
                    highlightRow = i-1;
                    for (int j = i-1; j < 5; j++)
                    {
                        SaveStore.scores[j] = tempScores[j-1];
                        SaveStore.scoreNames[j] = tempNames[j-1];
                    }
                    break;
                }
            }
            // The table is stored before the high scores screen opens with the new row
            // highlighted.
            SaveStore.saveHighScores();
            nameEntered = true;
            state = 2; // high scores
            QuadraPop.needsRedraw = true;
        }
        else if (keyCode == 7)//backspace
        {
            // Backspace removes the last character and does nothing on an empty name.
            if (!playerName.equals(""))
            {
                playerName = playerName.substring(0, playerName.length() - 1);
            }
        }
        else
        {
            // The arrow keys move around three rows of nine: A to I, J to R, and S to Z followed
            // by the underscore.
            final char cLetter = currentLetter.charAt(0);
            // the letters sit in rows of nine: A-I, J-R, then S-Z followed by '_'
            final int rowLength = 9;
            if (keyCode == 2)
            {
                // Up subtracts nine within the letters, so L becomes C; the underscore, in the
                // last column of the bottom row, goes to R. The top row stays put.
                if (cLetter >= 'J' && cLetter <= 'Z')
                {
                    currentLetter = "" + (char) (cLetter - rowLength);
                }
                else if (cLetter == '_')
                {
                    currentLetter = "R";
                }
            }
            else if (keyCode == 3)
            {
                // Down adds nine from A to Q, R goes to the underscore and the bottom row stays
                // put.
                if (cLetter >= 'A' && cLetter <= 'Q')
                {
                    currentLetter = "" + (char) (cLetter + rowLength);
                }
                else if (cLetter == 'R')
                {
                    currentLetter = "_";
                }
            }
            else if (keyCode == 4)
            {
                // Left wraps within a row: A to I, J to R and S to the underscore; the underscore
                // goes back to Z.
                if (cLetter == 'A' || cLetter == 'J')
                {
                    currentLetter = "" + (char) (cLetter + (rowLength - 1));
                }
                else if (cLetter == 'S')
                {
                    currentLetter = "_";
                }
                else if (cLetter == '_')
                {
                    currentLetter = "Z";
                }
                else
                {
                    currentLetter = "" + (char) (cLetter - 1);
                }
            }
            else if (keyCode == 5)
            {
                if (cLetter == 'I' || cLetter == 'R')
                {
                    currentLetter = "" + (char) (cLetter - (rowLength - 1));
                }
                else if (cLetter == 'Z')
                {
                    currentLetter = "_";
                }
                else if (cLetter == '_')
                {
                    currentLetter = "S";
                }
                else
                {
                    currentLetter = "" + (char) (cLetter + 1);
                }
                
            }
        }
        
    }

    //skips the intro screen...
    private static void handleSplashKey(final int keyCode)
    {
    	// A timer of 1 makes the next splash frame load the remaining resources, and the one after
    	// switch to the main menu.
    	splashTimer = Math.min(splashTimer, 1);
    }

    /**
     * displays the current menu screen and background.
     * 
     * @param g
     */
    public static void paintMenus(final Graphics g)
    {
        // The error screen draws only the wrapped error message in black on white, without
        // background or sprites.
        if (state == 13)
        {
            if (needsRedraw)
            {
                // Wrapped once on entry rather than on every frame.
                messageLines = wrapText(SaveStore.getMessage(51));//error message.
                needsRedraw = false;
            }
            g.setColor(0xFFFFFF);
            g.fillRect(originX, originY, screenWidth, screenHeight);
            g.setColor(0);

            final int lines = messageLines.size();
            int i = 0, j = screenHeight >> 1;
            // Centres the block vertically: with 3 lines of height 12 on a 200-pixel screen the
            // first line starts at 100 - 24 = 76, and with 4 lines also at 100 - 24; lines then
            // step lineHeight + 2.
            if (lines % 2 == 0)
            {
                j -= (lines >> 1) * lineHeight;
            }
            else
            {
                j -= ((lines >> 1) + 1) * lineHeight;
            }
            while (i < lines)
            {
                g.drawString((String) messageLines.elementAt(i++), screenWidth >> 1, j, Graphics.TOP | Graphics.HCENTER);
                j = j + lineHeight + 2;
            }
            return;
        }
        
        // Every other screen draws the background and both sprites under its own content each
        // frame.
        g.drawImage(images[0], originX, originY, 0); //draw the background
        paintFlySprite(g);
        paintSubSprite(g);
        if (state == 1)
        {
            paintMainMenu(g);
        }
        else if (state == 2)
        {
            paintHighScores(g);
        }
        else if (state == 3)
        {
            paintResetScores(g);
        }
        else if (state == 4)
        {
            paintOptionsMenu(g);
        }
        else if (state == 5)
        {
            paintScrollText(g);
        }
        else if (state == 6)
        {
            paintKeyList(g);
        }
        else if (state == 7)
        {
            paintScore(g);
        }
        else if (state == 8)
        {
            paintNameEntry(g);
        }
        else if (state == 10)
        {
            paintHelpMenu(g);
        }
        else if (state == 11)
        {
            paintLanguageSelect(g);
        }
        else if (state == 9)
        {
            paintSplash(g);
        }
        // Large screens get a black band 64 pixels tall from y 256 across the full width, drawn
        // over whatever the screen put there.
        if (largeScreen)
        {
            g.setClip(originX, 256, screenWidth, 64);
            g.setColor(0);
            g.fillRect(originX, 256, screenWidth, 64);
        }
    }

    /**
     * Draws a heading centred on centerX inside a frame as wide as the text plus 5 pixels; a
     * 40-pixel label gives a 45-pixel box starting at centerX - 22. The top is nudged per layout
     * and theme, and the text offset inside the box per screen class.
     */
    private static void drawLabel(final Graphics g, int top, final String label)
    {
        final int paddingX = 3,
        boxWidth = paddingX + currentFont.stringWidth(label) + paddingX - 1,
        boxHeight = lineHeight + 2;
        final int boxX = centerX - (boxWidth >> 1);
        if (compactLayout)
        {
            --top;
        }
        else if (themeId == 3)
        {
            if (compactLayout)
            {
                top = top - 3;
            }
            else if (smallScreen)
            {
                ++top;
            }
            else
            {
                top = top - 2;
            }
            
        }
        else
        {
            ++top;
        }
        drawFrame(g, boxX, top, boxWidth, boxHeight);
        g.setColor(0);
        if (tinyScreen)
        {
            g.drawString(label, boxX + paddingX, top + 1, Graphics.TOP | Graphics.LEFT);
        }
        else if (smallScreen)
        {
            g.drawString(label, boxX + paddingX, top, Graphics.TOP | Graphics.LEFT);
        }
        else if (mediumScreen || largeScreen)
        {
            g.drawString(label, boxX + paddingX, top + 1, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.drawString(label, boxX + paddingX, top + 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** draws a framed list of items under a heading, with the selected item outlined. **/
    private static void drawMenuBox(final Graphics g, final String[] menuItems, final String selectedItem, final boolean bottom, final String heading)
    {
        // Lays the box out above the soft key band when bottom is set, or in the full height
        // otherwise, and centres box plus heading in that space. With originY 0, screenHeight 220,
        // lineHeight 12, an 8-pixel images[7] and 5 items whose first is null: 4 rows, top 198,
        // height 54, boxHeight 64, boxTop (198 - 76) / 2 = 61, title 73 and the first row at y 85.
        final int assumedPadding = 9,
        length = menuItems.length,
        min = menuItems[0] == null ? length - 1 : length,
        d = lineHeight <= 10 ? 2 : 1,
        top = bottom ? screenHeight + originY - (lineHeight + 2 + images[7].getHeight()) : originY + screenHeight, //menu "bottom"
                height = min * (lineHeight + d) + 2,
                boxHeight = height + (2 + images[7].getHeight()),
                boxOffset = boxHeight + lineHeight, //top and bottom buffers, combined
                boxTop = originY + ((top - originY - boxOffset) >> 1),
                title = boxTop + lineHeight;
        int y = title + (2 + images[7].getHeight()) + 2;
        
        // The box is 9 pixels in from each side but never wider than maxWidth.
        int boxWidth = screenWidth - (assumedPadding << 1);
        if (boxWidth > maxWidth)
        {
            boxWidth = maxWidth;
        }
        final int boxX = centerX - (boxWidth >> 1);
        // Theme 3, and theme 0 on small screens, shift the rows by a few pixels to fit their frame
        // art.
        if (themeId == 3)
        {
            
            if (compactLayout)
            {
                y += 4;
                drawFrame(g, boxX, title, boxWidth, boxHeight + 3);
            }
            else if (smallScreen)
            {
                --y;
                drawFrame(g, boxX, title, boxWidth, boxHeight);
            }
            else
            {
                drawFrame(g, boxX, title, boxWidth, boxHeight + 2);
            }
        }
        else
        {
            if (themeId == 0 && smallScreen)
            {
                y -= 2;
            }
            drawFrame(g, boxX, title, boxWidth, boxHeight);
        }
        // The label is drawn after the frame, so it lies on top where the two meet.
        drawLabel(g, boxTop, heading);
        // the rows that GameView.handleTouch hit-tests
        GameView.touchOriginY = y;
        GameView.cellHeight = lineHeight + d;
        GameView.rowCount = min;

        //draw each item; the selected item is outlined.
        g.setClip(boxX, y, boxWidth, height);
        g.setColor(0);
        // A null entry takes no row: y is lowered and raised by the same step, so the next entry
        // lands where the null one would have gone. Entries equal to selectedItem are outlined, so
        // a null selection outlines nothing.
        for (int i = 0; i < length; i++)
        {
            if (menuItems[i] != null)
            {
                if (menuItems[i].equals(selectedItem))
                {
                    drawOutlinedText(g, menuItems[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.drawString(menuItems[i], centerX, y, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                
                y -= lineHeight + d;
            }
            y += lineHeight + d;
        }
    }

    /**
     * Draws the text in black shifted one pixel left, up, right and down, then in white on top,
     * and leaves the color black for the caller.
     */
    private static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int anchor)
    {
        //fake outline
        g.setColor(0);
        g.drawString(text, x-1, y, anchor);
        g.drawString(text, x, y-1, anchor);
        g.drawString(text, x+1, y, anchor);
        g.drawString(text, x, y+1, anchor);
        
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
        g.setColor(0);
        
    }

    // Draws the box frame with a tiled border and corner decorations.
    private static void drawFrame(final Graphics g, final int x, final int y, final int width, final int height)
    {
        // ARC is the thickness of the border strips, taken from the height of the edge image; the
        // frame surrounds the rectangle x, y, width, height by ARC on every side.
        final int ARC = images[10].getHeight();
        boolean simpleCorners = false;
        // Boxes below a size threshold for the layout get the plain corner images, larger ones the
        // decorative corners. A 120 by 40 box on a medium screen outside theme 3 is under 50 high,
        // so it gets plain corners.
        if (!tinyScreen && !smallScreen)
        {
            if (!mediumScreen && !largeScreen)
            {
                if (themeId == 3)
                {
                    if (height < 22 || width < 150)
                    {
                        simpleCorners = true;
                    }
                }
                else
                {
                    if (height < 70 || width < 150)
                    {
                        simpleCorners = true;
                    }
                }
            }
            else if (themeId == 3)
            {
                if (height < 20 || width < 120)
                {
                    simpleCorners = true;
                }
            }
            else if (height < 50 || width < 120)
            {
                simpleCorners = true;
            }
        }
        else if (themeId == 3)
        {
            if (height < 10 || width < 100)
            {
                simpleCorners = true;
            }
        }
        else if (height < 32 || width < 100)
        {
            simpleCorners = true;
        }
        // left and top are the outer corner; BORDER_WIDTH and BORDER_HEIGHT include both border
        // strips.
        final int left = x - ARC,
        top = y - ARC,
        BORDER_WIDTH = width + (ARC << 1),
        BORDER_HEIGHT = height + (ARC << 1);
        g.setColor(textColor);
        // Each edge is one image drawn once and cut to length by a clip; with plain corners the
        // strips stop where the corner images begin, and the bottom and left edges use the edge
        // images turned 180 degrees.
        if (simpleCorners)
        {
            
            final int w = images[9].getWidth();
            final int h = images[9].getHeight();
            
            //top
            g.setClip(left + w, top, left + BORDER_WIDTH - w - (left + w), ARC);
            g.drawImage(images[10], left + w, top, Graphics.TOP | Graphics.LEFT);
            
            //bottom
            g.setClip(left + w, top + ARC + height, left + BORDER_WIDTH - w - (left + w), ARC);
            g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180, left + w + images[10].getWidth(), 
                    top + ARC + height, Graphics.TOP | Graphics.RIGHT);
            //left
            g.setClip(left, top + h, ARC, top + BORDER_HEIGHT - h - (top + h));
            g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, left + images[11].getWidth(),
                    top + h, Graphics.TOP | Graphics.RIGHT);
            
            //right
            g.setClip(left + ARC + width, top + h, ARC, top + BORDER_HEIGHT - h - (top + h));
            g.drawImage(images[11], left + ARC + width, top + h, Graphics.TOP | Graphics.LEFT);
           
        }
        else if (themeId == 3)
        {
            // Theme 3 trims 32 pixels off each end of the top and bottom edges and 7 off each end
            // of the sides, leaving room for its corner art.
            if (smallScreen)
            {
                
                g.setClip(left + ARC + 32, top, width-64, ARC);
                g.drawImage(images[10], left + ARC + 2, top, Graphics.TOP | Graphics.LEFT);
                
                g.setClip(left + ARC + 32, top+ARC+height, width-64, ARC);
                g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180, left + ARC + 2 + images[10].getWidth(), 
                        top + ARC + height, Graphics.TOP | Graphics.RIGHT);
                //left
                g.setClip(left, top + ARC + 7, ARC, height - 14);
                g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, left + images[11].getWidth(),
                        top + ARC + 2, Graphics.TOP | Graphics.RIGHT);
                
                //right
                g.setClip(left+ARC+width, top+ARC+7, ARC, height - 14);
                g.drawImage(images[11], left + ARC + width, top + ARC + 2, Graphics.TOP | Graphics.LEFT);
               
            }
            else
            {
                g.setClip(left + ARC + 32, top, width-64, ARC);
                g.drawImage(images[10], left + ARC + 2, top, Graphics.TOP | Graphics.LEFT);
                
                g.setClip(left + ARC + 32, top+ARC+height, width-64, ARC);
                g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180, left + ARC + 2 + images[10].getWidth(), 
                        top + ARC + height, Graphics.TOP | Graphics.RIGHT);
                //left
                g.setClip(left, top + ARC + 7, ARC, height - 14);
                g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, left + images[11].getWidth(),
                        top + ARC + 2, Graphics.TOP | Graphics.RIGHT);
                
                //right
                g.setClip(left+ARC+width, top+ARC+7, ARC, height - 14);
                g.drawImage(images[11], left + ARC + width, top + ARC + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            
            // The other themes trim 2 pixels off each end of every edge.
            g.setClip(left + ARC + 2, top, width-4, ARC);
            g.drawImage(images[10], left + ARC + 2, top, Graphics.TOP | Graphics.LEFT);
            
            g.setClip(left + ARC + 2, top+ARC+height, width-4, ARC);
            g.drawRegion(images[10], 0, 0, images[10].getWidth(), images[10].getHeight(), Sprite.TRANS_ROT180, left + ARC + 2 + images[10].getWidth(), 
                    top + ARC + height, Graphics.TOP | Graphics.RIGHT);
            //left
            g.setClip(left, top + ARC + 2, ARC, height - 4);
            g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, left + images[11].getWidth(),
                    top + ARC + 2, Graphics.TOP | Graphics.RIGHT);
            
            //right
            g.setClip(left+ARC+width, top+ARC+2, ARC, height - 4);
            g.drawImage(images[11], left + ARC + width, top + ARC + 2, Graphics.TOP | Graphics.LEFT);
        }
        // The clip is reset to the screen before the inside is filled with the theme color and the
        // corners are drawn, since the corners reach outside the edge strips.
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.setColor(themeColor);
        g.fillRect(left + ARC, top + ARC, width, height);
        
        //add corner decorations.
        if (simpleCorners)
        {
            // Plain corners: one image mirrored or rotated for each of the four outer corners.
            g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR,
                    left, top, Graphics.TOP | Graphics.LEFT);//top left corner
            g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_NONE,
                    left + BORDER_WIDTH, top, Graphics.TOP | Graphics.RIGHT);//top right corner
            g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_ROT180, left,
                    top + BORDER_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);//bottom left corner
            g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                    left + BORDER_WIDTH, top + BORDER_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);//bottom right corner
        }
        else if (!tinyScreen && !smallScreen)
        {
            // Decorative corners: a larger image placed with fixed offsets per screen class and
            // theme, reaching above and beside the frame.
            if (!mediumScreen && !largeScreen)//full size
            {
                if (themeId == 2)
                {
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
                            left - 5, top - 15, Graphics.TOP | Graphics.LEFT);//top left corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
                            left + 5 + BORDER_WIDTH - images[8].getWidth(), top - 15, Graphics.TOP | Graphics.LEFT);//top right corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180, left - 5,
                            top - 49 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom left corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                            left + 5 + BORDER_WIDTH - images[8].getWidth(), top - 49 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom right corner
                }
                else
                {
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
                            left - 4, top - 15, Graphics.TOP | Graphics.LEFT);//top left corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
                            left + 4 + BORDER_WIDTH - images[8].getWidth(), top - 15, Graphics.TOP | Graphics.LEFT);//top right corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180, left - 4,
                            top - 49 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom left corner
                    g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                            left + 4 + BORDER_WIDTH - images[8].getWidth(), top - 49 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom right corner
                }
            }
            else
            {
                g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
                        left - 3, top - 11, Graphics.TOP | Graphics.LEFT);//top left corner
                g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
                        left + 3 + BORDER_WIDTH - images[8].getWidth(), top - 11, Graphics.TOP | Graphics.LEFT);//top right corner
                g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180, left - 3,
                        top - 40 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom left corner
                g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                        left + 3 + BORDER_WIDTH - images[8].getWidth(), top - 40 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom right corner
            }
        }
        else//small sizes
        {
            g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR,
                    left - 2, top - 8, Graphics.TOP | Graphics.LEFT);//top left corner
            g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_NONE,
                    left + 2 + BORDER_WIDTH - images[8].getWidth(), top - 8, Graphics.TOP | Graphics.LEFT);//top right corner
            g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_ROT180, left - 2,
                    top - 25 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom left corner
            g.drawRegion(images[8], 0, 0, images[8].getWidth(), images[8].getHeight(), Sprite.TRANS_MIRROR_ROT180,
                    left + 2 + BORDER_WIDTH - images[8].getWidth(), top - 25 + BORDER_HEIGHT, Graphics.TOP | Graphics.LEFT);//bottom right corner
        }
    }

    // Draws the soft key label in the bottom left corner.
    private static void drawLeftSoftKey(final Graphics g, final String title)
    {
        // The box hugs the bottom left corner at x 0, with a top edge, a right edge and a corner
        // piece; titleWidth is the text plus 5 pixels, so a 30-pixel title makes the box 35 wide
        // plus its border.
        final int ARC = images[10].getHeight(),
        BOTTOM = originY + screenHeight;
        final int padding = 3,
        titleWidth = padding + currentFont.stringWidth(title) + padding - 1,
        titleHeight = lineHeight + 1, baseline;
        // The text's top sits about a line height above the bottom, nudged by a pixel per screen
        // class.
        if (tinyScreen || smallScreen)
        {
            baseline = BOTTOM - (lineHeight + 1);
        }
        else if (mediumScreen || largeScreen)
        {
            baseline = BOTTOM - lineHeight;
        }
        else
        {
            baseline = BOTTOM - lineHeight + 1;
        }
        final int frameWidth = titleWidth + ARC,
        frameHeight = titleHeight + ARC,
        left = 0,
        top = BOTTOM - frameHeight;
        
        final int x2 = left + padding;
        g.setColor(textColor);
        
        // The top edge is clipped to stop short of the corner image drawn at its right end.
        g.setClip(left, top, left+titleWidth+ARC-images[9].getWidth(), ARC);
        g.drawImage(images[10], left, top, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(left+titleWidth, top+images[9].getHeight(), ARC, titleHeight);
        g.drawImage(images[11], left+titleWidth, top+images[9].getHeight(), Graphics.TOP | Graphics.LEFT);
        
        g.setClip(left, top, frameWidth, frameHeight);
        
        g.setColor(themeColor);
        g.fillRect(left, top+ARC, titleWidth, titleHeight);
        
        // The corner image is drawn after resetting the clip, so the box clip doesn't cut it.
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_NONE, left+titleWidth+ARC, top,
                Graphics.TOP | Graphics.RIGHT);
        
        g.setColor(0);
        g.drawString(title, x2, baseline, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the soft key label in the bottom right corner.
    private static void drawRightSoftKey(final Graphics g, final String footer)
    {
        // The mirror of drawLeftSoftKey in the bottom right corner, with a top and a left edge.
        final int ARC = images[10].getHeight(),
        bottom = originY + screenHeight;
        final int padding = 3,
        footerWidth = padding + currentFont.stringWidth(footer) + padding - 1,
        footerHeight = lineHeight + 1, baseline;
        
        if (tinyScreen || smallScreen)
        {
            baseline = bottom - (lineHeight + 1);
        }
        else if (mediumScreen || largeScreen)
        {
            baseline = bottom - lineHeight;
        }
        else
        {
            baseline = bottom - lineHeight + 1;
        }
        // right is the box's left edge, chosen so the frame ends at screenWidth; the text starts
        // after the border and padding.
        final int frameWidth = ARC + footerWidth,
        frameHeight = footerHeight + ARC,
        right = screenWidth - frameWidth,
        top = bottom - frameHeight,
        left = right + ARC + padding;
        
        g.setColor(textColor);
        
        g.setClip(right+images[9].getWidth(), top, frameWidth, ARC);
        g.drawImage(images[10], right+images[9].getWidth(), top, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(right, top+images[9].getHeight(), ARC, footerHeight);
        g.drawRegion(images[11], 0, 0, images[11].getWidth(), images[11].getHeight(), Sprite.TRANS_ROT180, right+images[11].getWidth(), top+images[9].getHeight(),
                Graphics.TOP | Graphics.RIGHT);
        
        g.setClip(right, top, frameWidth, frameHeight);
        
        g.setColor(themeColor);
        // The fill's extra 10 pixels fall outside the clip set just before, which ends at the
        // screen's right edge.
        g.fillRect(right+ARC, top+ARC, footerWidth+10, footerHeight);
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.drawRegion(images[9], 0, 0, images[9].getWidth(), images[9].getHeight(), Sprite.TRANS_MIRROR, right, top,
                Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0);
        g.drawString(footer, left, baseline, Graphics.TOP | Graphics.LEFT);
    }

    /** fills in the main menu items; the first item is left empty when there is no game to continue. **/
    private static void fillMenuItems()
    {
        // Refilled whenever the main menu opens, so the entries follow the current language and
        // whether a game can be continued.
        if (!freshStart)
        {
            menuItems[0] = SaveStore.getMessage(35); // "Continue game"
        }
        else
        {
            menuItems[0] = null;
        }
        menuItems[1] = SaveStore.getMessage(25); // "New game"
        menuItems[2] = SaveStore.getMessage(13); // "High scores"
        menuItems[3] = SaveStore.getMessage(41); // "Options"
        menuItems[4] = SaveStore.getMessage(12);
    }
    /**
     * reads an image, optionally followed by a second image whose pixels,
     * shifted into the top byte, supply the alpha channel.
     **/
    public static Image loadImage(final DataInputStream reader)
    {
        // Reads a 16-bit length and that many bytes of an encoded image, then a second length; 0
        // means no alpha image follows. Any exception yields null.
        Image result = null;
        try
        {
            Image image;
            int imageLength = reader.readUnsignedShort();
            byte[] bytes = new byte[imageLength];
            reader.read(bytes);
            // Asks for a collection before each large allocation; the byte and pixel arrays are
            // nulled as soon as they are no longer needed so they can be reclaimed first.
            System.gc();
            image = Image.createImage(bytes, 0, imageLength);
            imageLength = reader.readUnsignedShort();
            if (imageLength == 0)
            {
                return image;
            }
            Image alpha;
            bytes = new byte[imageLength];
            reader.read(bytes);
            System.gc();
            alpha = Image.createImage(bytes, 0, imageLength);
            bytes = null;
            // imageLength is reused as the image width from here on.
            imageLength = image.getWidth();
            final int h = image.getHeight(),
                    pixelCount = imageLength * h;
            int[] pixels = new int[pixelCount],
                    pixels2 = new int[pixelCount];
            image.getRGB(pixels, 0, imageLength, 0, 0, imageLength, h);
            image = null;
            alpha.getRGB(pixels2, 0, imageLength, 0, 0, imageLength, h);
            alpha = null;
            // Keeps the color bits of the first image and takes bits 16 to 23 of the alpha image
            // as the alpha byte: an alpha pixel 0xFF803020 shifted left by 8 and masked gives
            // 0x80000000, half opacity.
            for (int i = 0; i < pixelCount; i++)
            {
                pixels[i] = pixels[i] & 0xFFFFFF | pixels2[i] << 8 & 0xFF000000;
            }
            pixels2 = null;
            System.gc();
            // createRGBImage with processAlpha true keeps the per-pixel alpha built above.
            result = Image.createRGBImage(pixels, imageLength, h, true);
        }
        catch (final Exception e)
        {
        }
        return result;
    }

    /** loads the images of a resource file. **/
    private static void loadImages(final String location)
    {
        // The first file allocates the array and leaves imagesLoaded false; the second sets it, so
        // images2.bin is read once. Each of the 28 slots starts with a 16-bit flag, followed by an
        // image when it is nonzero, so the second file can replace chosen slots and leave the
        // rest.
        if (imagesLoaded)
        {
            return;
        }
        if (location.equals("/images.bin"))
        {
            images = new Image[28];
        }
        else
        {
            imagesLoaded = true;
        }
        // A failure partway keeps the images read so far; later slots stay as they were.
        try
        {
            final DataInputStream reader = GameView.openResourceStream(location);
            try
            {
                for (int i = 0; i < 28; i++)
                {
                    if (reader.readUnsignedShort() != 0)
                    {
                        images[i] = loadImage(reader);
                       
                    }
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
            }
            reader.close();
            
        }
        catch (final Exception e)
        {
            System.out.println("error loading images:"+e);
        }
    }

    //=========================[SCREENS]=========================//
    
    /** main menu; see {@link #handleMainMenuKey(int)} for the item selection **/
    private static void paintMainMenu(final Graphics g)
    {
        // On entry the entries are rebuilt and the first one shown is selected: Continue when a
        // game can be continued, New game otherwise.
        if (QuadraPop.needsRedraw)
        {
            fillMenuItems();
            if (menuItems[0] != null)
            {
                currentItem = menuItems[0];
            }
            else
            {
                currentItem = menuItems[1];
            }
            QuadraPop.needsRedraw = false;
        }
        
        // Keeps the menu music going in modes 1 and 2: it is queued again whenever its player
        // isn't started or no sound is current.
        if ((soundMode == 1 || soundMode == 2))
        {
            if (GameView.currentSound != null)
            {
                if (GameView.sounds[5].getState() != Player.STARTED)
                {
                    GameView.stopAllSounds();
                    GameView.queueSound(5); // main menu music
                }
            }
            else
            {
                GameView.stopAllSounds();
                GameView.queueSound(5); // main menu music
            }
        }
        
        drawMenuBox(g, menuItems, currentItem, true, SaveStore.getMessage(10));
        drawLeftSoftKey(g, SaveStore.getMessage(40));
        drawRightSoftKey(g, SaveStore.getMessage(32));
        
    }

    /** shows the names and scores of the high score table. **/
    private static void paintHighScores(final Graphics g)
    {
        // Uses the same layout rule as drawMenuBox for six rows, a header plus five scores, placed
        // above the soft key band.
        final int padding = 3,
        assumedPadding = 9,
        rows = 6,
        d = lineHeight <= 10 ? 2 : 1,
        bottom = originY + screenHeight - (lineHeight + 2 + images[7].getHeight()),
        height = rows * (lineHeight + d) + 2,
        boxHeight = height + (2 + images[7].getHeight()),
        boxOffset = boxHeight + lineHeight, //top and bottom buffers, combined
        boxTop = originY + ((bottom - originY - boxOffset) >> 1),
        heading = boxTop + lineHeight;
        int y = heading + (2 + images[7].getHeight()) + 2;
        
        int boxWidth = screenWidth - (assumedPadding << 1);
        if (boxWidth > maxWidth)
        {
            boxWidth = maxWidth;
        }
        final int x = centerX - (boxWidth >> 1);
        // The width of the rank heading; names start that far right of the padding so they line up
        // after the rank column.
        final int x2 = currentFont.stringWidth(SaveStore.getMessage(33));
        
        if (themeId == 3)
        {
            if (compactLayout)
            {
                y += 2;
                drawFrame(g, x, heading, boxWidth, boxHeight+4);
            }
            
            else if (smallScreen)
            {
                --y;
                drawFrame(g, x, heading, boxWidth, boxHeight);
            }
            else
            {
                drawFrame(g, x, heading, boxWidth, boxHeight + 3);
            }
        }
        else
        {
            if (themeId == 0 && smallScreen)
            {
                --y;
            }
            drawFrame(g, x, heading, boxWidth, boxHeight);
        }
        drawLabel(g, boxTop, SaveStore.getMessage(13));
        
        
        g.setClip(x, y, boxWidth, height);
        
        g.drawString(SaveStore.getMessage(33), x+padding, y, Graphics.TOP | Graphics.LEFT);
        
        g.drawString(" "+ SaveStore.getMessage(24), x +padding+ x2, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(SaveStore.getMessage(39), x + boxWidth - padding, y, Graphics.TOP | Graphics.RIGHT);
            
        
        y += (lineHeight + d);
        
        g.setColor(0);
        for (int i = 0; i < 5; i++)
        {
            final String rank = "" + (i + 1) + ".";
            // The newly entered row cycles through highlightColors, stepping every third frame as
            // colorTick counts 0, 1, 2.
            if (nameEntered && (i + 1 == highlightRow))
            {
                g.setColor(highlightColors[colorIndex]);
                
                g.drawString(rank, x + padding, y, Graphics.TOP | Graphics.LEFT);
                final String name = " " + SaveStore.scoreNames[i];
                g.setColor(highlightColors[colorIndex]);
                g.drawString(name, x + padding + x2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+SaveStore.scores[i], x + boxWidth - padding, y, Graphics.TOP | Graphics.RIGHT);
                
                if (colorTick == 0)
                {
                    colorIndex = (colorIndex + 1) % highlightColors.length;
                }
                colorTick = (colorTick + 1) % 3;
                
            }
            else
            {
                g.setColor(0);
                g.drawString(rank, x + padding, y, Graphics.TOP | Graphics.LEFT);
                final String name = " " + SaveStore.scoreNames[i];
                g.drawString(name, x + padding + x2, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(""+SaveStore.scores[i], x + boxWidth - padding, y, Graphics.TOP | Graphics.RIGHT);
            }
            y += (lineHeight + d);
        }
        
        // The reset key is drawn only when the table wasn't just updated, matching
        // handleHighScoresKey.
        if (!nameEntered)
        {
            drawLeftSoftKey(g, SaveStore.getMessage(2));
        }
        drawRightSoftKey(g, SaveStore.getMessage(0));
        
        
    }

    /** asks whether to reset the high scores. **/
    private static void paintResetScores(final Graphics g)
    {
        // The question is wrapped on every frame and passed as rows with no selection, so no row
        // is outlined.
        final Vector lines = wrapText(SaveStore.getMessage(3));
        final String[] question = new String[lines.size()];
        for (int i=0;i<lines.size();++i)
        {
            question[i] = (String) lines.elementAt(i);
        }
        drawMenuBox(g, question, null, true, SaveStore.getMessage(4));
        drawLeftSoftKey(g, SaveStore.getMessage(43));
        drawRightSoftKey(g, SaveStore.getMessage(27));
    }

    /**
     * a generic-purpose wordwrapping method.
     * 
     * @param text
     *          the text to word wrap.
     * @return a vector containing one line of text per element.
     */
    private static Vector wrapText(final String text)
    {
        // Returns at least one line. Each line starts with a space that is not counted in the
        // width test, since only searchLine is measured.
        String line = " ", searchLine = "", word = "";
        final Vector lines = new Vector();
        final int length = text.length();
        char c;
        // The usable width is the screen less 9 pixels each side, capped at maxWidth, less 8 more:
        // on a 176-pixel screen with maxWidth 140 that is 140 - 8 = 132.
        int i = 0, availableWidth = ((screenWidth - (9 << 1)) > (maxWidth) ? (maxWidth) : (screenWidth - (9 << 1)));
        availableWidth -= 8;
        
        if (wordWrap)
        {
            // break anywhere, one character at a time
            while (i < (length - 1))
            {
                // Character mode adds characters while the measured line fits and starts a new
                // line with the character that overflowed; the last character is handled after the
                // loop.
                c = text.charAt(i);
                searchLine = searchLine + c;
                if (currentFont.stringWidth(searchLine) <= availableWidth)
                {
                    line = line + c;
                }
                else
                {
                    lines.addElement(line);
                    line = "" + c;
                    searchLine = "" + c;
                }
                i++;
            }
            c = text.charAt(i);
            searchLine = searchLine + c;
            if (currentFont.stringWidth(searchLine) <= availableWidth)
            {
                lines.addElement(line + c);
            }
            else
            {
                lines.addElement(line);
                lines.addElement("" + c);
            }
        }
        else
        {
            // Word mode measures each finished word together with the line so far at the next
            // space. With "one two three", where "one two " fits but "one two three" does not, the
            // lines are " one two " and " three".
            while (i < length)
            {
                c = text.charAt(i);
                if (c == ' ') //at word boundary...
                {
                    searchLine = searchLine + word + " ";
                    if (currentFont.stringWidth(searchLine) <= availableWidth)
                    {
                        line = line + word + " ";
                    }
                    else
                    {
                        lines.addElement(line);
                        // The word that didn't fit starts the next line, and searchLine restarts
                        // with it so the width test covers only that line.
                        line = " " + word + " ";
                        searchLine = word + " ";
                        
                    }
                    word = "";
                    
                }
                else
                {
                    word = word + c;
                }
                i++;
            }
            // The last word has no space after it, so it is measured and placed here.
            searchLine = searchLine + word;
            if (currentFont.stringWidth(searchLine) <= availableWidth)
            {
                lines.addElement(line + word + " ");
            }
            else
            {
                lines.addElement(line);
                lines.addElement(" " + word);
            }
        }
        
        return lines;
    }

    /** wraps the text of the scrolling text screen and works out how many of its lines fit. **/
    public static void loadScrollText()
    {
        // Wraps the help text and works out how many rows fit: the screen height less the soft key
        // band and 9 pixels each side, capped at maxHeight, less the heading and frame, divided by
        // the row height. With screenHeight 220, lineHeight 12, an 8-pixel images[7] and maxHeight
        // 180: available 180, then (180 - 31) / 14 = 10 rows.
        final int assumedPadding = 9;
        scrollLines = null;
        scrollLines = wrapText(SaveStore.getMessage(14));
        int available = originY + screenHeight - (lineHeight + 2 + images[7].getHeight()) - originY - (assumedPadding << 1);
        if (available > maxHeight)
        {
            available = maxHeight;
        }
        visibleRows = (available - (lineHeight + 3 + (images[7].getHeight() << 1))) / (lineHeight + 2);
    }

    // Displays the visible part of the scrolling text.
    private static void paintScrollText(final Graphics g)
    {
        
        final int size = scrollLines.size();
        int first = scrollOffset;
        // The window holds visibleRows lines, or every line when there are fewer; the loop stops
        // filling at the end of the text.
        final String[] lines = (size < visibleRows ? new String[size] : new String[visibleRows]);
        for (int i = 0; i < visibleRows; i++)
        {
            if (first < size)
            {
                lines[i] = (String) scrollLines.elementAt(first++);
            }
        }
        // No selection is passed, so no row is outlined.
        drawMenuBox(g, lines, null, true, SaveStore.getMessage(15));
        drawRightSoftKey(g, SaveStore.getMessage(0));
        
    }

    /** lists the number keys used in the game. **/
    private static void paintKeyList(final Graphics g)
    {

        // Each game action paired with its digit key; the texts are built again on every frame in
        // the current language.
        final String[] menu =
        {
            SaveStore.getMessage(37) + " - " + "2",
            SaveStore.getMessage(19) + " - " + "4",
            SaveStore.getMessage(36) + " - " + "6",
            SaveStore.getMessage(7) + " - " + "8"
        };
        drawMenuBox(g, menu, null, true, SaveStore.getMessage(5));
        drawRightSoftKey(g, SaveStore.getMessage(0));
        
    }

    /** lists the languages of the jad file for selection. **/
    private static void paintLanguageSelect(final Graphics g)
    {
        // Display names come from the message IDs found in the constructor, in the messages of the
        // current language.
        final String[] languages = new String[SaveStore.locales.length];
        int i = 0;
        while (i < SaveStore.locales.length)
        {
            languages[i] = SaveStore.getMessage(SaveStore.languageNameIds[i++]);
        }
        // On entry the cursor starts on the stored language, or on the first listed one on a first
        // run.
        if (needsRedraw)
        {
            if (savedLanguage == null)
            {
                language = SaveStore.locales[0];
            }
            else
            {
                language = savedLanguage;
            }
            needsRedraw = false;
        }
        // The name is selected by position, and drawMenuBox outlines every entry equal to it.
        final String selected = languages[indexOfLanguage(language)];
        drawMenuBox(g, languages, selected, true, SaveStore.getMessage(16));
        // Without a stored language there is nowhere to go back to, so only the left key is drawn.
        if (savedLanguage == null)
        {
            drawLeftSoftKey(g, SaveStore.getMessage(40));
        }
        else
        {
            drawLeftSoftKey(g, SaveStore.getMessage(40));
            drawRightSoftKey(g, SaveStore.getMessage(0));
        }
        
    }

    // Displays the "Options" menu with the level, sound and language settings,
    // and indicates which one is currently selected.
    private static void paintOptionsMenu(final Graphics g)
    {
        // On entry the working values are copied from the saved ones and the cursor starts on the
        // level row.
        if (QuadraPop.needsRedraw)
        {
            int i = 0;
            soundSetting = soundMode;
            currentLevel = startLevel;
            settingIndex = 0;
            languageNames = new String[SaveStore.locales.length];
            while (i < SaveStore.locales.length)
            {
                languageNames[i] = SaveStore.getMessage(SaveStore.languageNameIds[i++]);
            }
            languageIndex = indexOfLanguage(language);
            QuadraPop.needsRedraw = false;
        }
        // Compares references: a changed language is saved and its messages loaded, so this
        // frame's texts already use it.
        if (language != savedLanguage)
        {
            SaveStore.saveLanguage(language);
            SaveStore.loadMessages(language);
        }
        
        // words holds the names of sound modes 0 to 3, indexed by soundSetting.
        final String[] words = new String[4], menu = new String[3];
        words[0] = SaveStore.getMessage(28);
        words[1] = SaveStore.getMessage(23);
        words[2] = SaveStore.getMessage(22);
        words[3] = SaveStore.getMessage(9);
        
        final int index;
        // Maps settingIndex to the row: 0 level, 2 sound, anything else language.
        if (settingIndex == 0)// level
        {
            index = 0;
        }
        else if (settingIndex == 2)// sound
        {
            index = 1;
        }
        else
        // language
        {
            index = 2;
        }
    
        menu[0] = (SaveStore.getMessage(20) + ": " + currentLevel);
        menu[1] = (SaveStore.getMessage(42) + ": " + words[soundSetting]); 
        menu[2] = (SaveStore.getMessage(16) + ": " + languageNames[languageIndex]);
        drawMenuBox(g, menu, menu[index], true, SaveStore.getMessage(41)); // "Options"
        drawLeftSoftKey(g, SaveStore.getMessage(1));
        drawRightSoftKey(g, SaveStore.getMessage(0));
    }

    // Displays the help menu with its two entries and indicates which one is
    // currently selected.
    private static void paintHelpMenu(final Graphics g)
    {
        final String[] menu =
        {
            SaveStore.getMessage(15),
            SaveStore.getMessage(5)
        };

        // On entry the first entry is selected, taken from menu so the reference comparisons in
        // handleHelpMenuKey can match it.
        if (needsRedraw)
        {
            helpChoice = menu[0];
            settingIndex = 0;
            needsRedraw = false;
        }
        drawMenuBox(g, menu, helpChoice, true, SaveStore.getMessage(12));
        drawLeftSoftKey(g, SaveStore.getMessage(40));
        drawRightSoftKey(g, SaveStore.getMessage(0));
    }

    // displays the final score of a game that did not make the high score table.
    private static void paintScore(final Graphics g)
    {
        final String[] message =
        {
            SaveStore.getMessage(39) + " " + score
        };
        // With bottom false the box is centred over the full screen height.
        drawMenuBox(g, message, null, false, SaveStore.getMessage(11));
        drawLeftSoftKey(g, SaveStore.getMessage(21));
    }
    
    // Displays the letter selection screen, letting the user enter a name
    // for their high score.
    private static void paintNameEntry(final Graphics g)
    {
        // On entry the cursor starts on A.
        if (needsRedraw)
        {
            currentLetter = "A";
            needsRedraw = false;
        }
        final int spacing;
        if (!tinyScreen && !smallScreen && !mediumScreen && !largeScreen)
        {
            spacing = 16;
        }
        else
        {
            spacing = 12;
        }
        // The box holds the name box image plus three letter rows; like drawMenuBox, box and
        // heading are centred above the soft key band.
        final int nameBoxHeight = images[1].getHeight(),
                buffer = 9,
                rows = 3,
                rowHeight = lineHeight <= 10 ? lineHeight + 3 : lineHeight + 2,
                top = originY + screenHeight - (lineHeight + 2 + images[7].getHeight()),
                boxHeight = rows * rowHeight + 2 + 2 + nameBoxHeight + 2 + images[7].getHeight(),
                boxOffset = boxHeight + lineHeight,
                boxTop = originY + ((top - originY - boxOffset) >> 1),
                title = boxTop + lineHeight;
        final int nameY;
        // Theme 2 on compact layouts drops the name 3 pixels lower.
        if (themeId == 2 && compactLayout)
        {
            nameY = title + 5 + images[7].getHeight() + 2;
        }
        else
        {
            nameY = title + 2 + images[7].getHeight() + 2;
        }
        int y = nameY + nameBoxHeight + 2;
        
        int boxWidth = screenWidth - (buffer << 1);
        if (boxWidth > maxWidth)
        {
            boxWidth = maxWidth;
        }
        final int boxX = centerX - (boxWidth >> 1);
        
        if (themeId == 3)
        {
            if (smallScreen)
            {
                y -= 2;
                drawFrame(g, boxX, title, boxWidth, boxHeight);
            }
            else
            {
                drawFrame(g, boxX, title, boxWidth, boxHeight + 2);
            }
        }
        else
        {
            drawFrame(g, boxX, title, boxWidth, boxHeight);
        }
        
        drawLabel(g, boxTop, SaveStore.getMessage(8));
        g.setClip(boxX, title, boxWidth, boxHeight);
        g.drawImage(images[1], centerX, nameY, Graphics.TOP | Graphics.HCENTER);
        if (themeId == 0)
        {
            g.setColor(0);
            g.drawString(playerName, centerX, nameY + nameBoxHeight - (nameBoxHeight / 3)+2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
            drawOutlinedText(g, playerName, centerX, nameY + nameBoxHeight - (nameBoxHeight / 3)+2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        
        // the letters in rows of nine, with '_' after 'Z'
        final int perRow = 9;
        final int anchor = Graphics.TOP | Graphics.HCENTER;
        // the letter grid that GameView.handleTouch hit-tests
        GameView.touchOriginX = centerX - spacing * 4 - (spacing >> 1);
        GameView.touchOriginY = y;
        GameView.cellWidth = spacing;
        GameView.cellHeight = rowHeight;
        GameView.rowCount = rows;
        // Nine letters per row start at centerX - 4 spacings, so the middle letter of each row
        // sits on centerX and touchOriginX lies half a column left of the first letter. After Z
        // the letter becomes the underscore, drawn in the next column; since it sorts after Z it
        // also ends both loops.
        char letter = 'A';
        g.setColor(0);
        while (letter < 'Z')
        {
            int x = centerX - spacing * 4;
            for (int column = 0; column < perRow && letter <= 'Z'; column++)
            {
                if (currentLetter.compareTo("" + letter) == 0)
                {
                    drawOutlinedText(g, "" + letter, x, y, anchor);
                    g.setColor(0);
                }
                else
                {
                    g.drawString("" + letter, x, y, anchor);
                }
                letter++;
                if (letter > 'Z')
                {
                    x += spacing;
                    letter = '_';
                    if (currentLetter.compareTo("" + letter) == 0)
                    {
                        drawOutlinedText(g, "" + letter, x, y, anchor);
                        g.setColor(0);
                    }
                    else
                    {
                        g.drawString("" + letter, x, y, anchor);
                    }
                }
                x += spacing;
            }
            y += rowHeight;
        }
        
        drawLeftSoftKey(g, SaveStore.getMessage(40));
        drawRightSoftKey(g, SaveStore.getMessage(29));
        
    }

    private static void paintSplash(final Graphics g)
    {
        
        // On entry, a language just chosen on the selection screen is saved and its messages
        // loaded, so the splash and menus use it.
        if (QuadraPop.needsRedraw)
        {
            if (language != savedLanguage)
            {
                SaveStore.saveLanguage(language);
                SaveStore.loadMessages(language);
            }
            QuadraPop.needsRedraw = false;
        }
        // splashTimer starts at 4 and drops once per frame: the frames at 4 and 3 only draw, at 2
        // a message is added, at 1 the remaining resources load and at 0 the main menu opens, five
        // frames in all.
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.drawImage(images[27], centerX, originY + (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);

        if (themeId == 0)
        {
            g.drawImage(images[23], centerX, originY + (screenHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        }
        
        // the timer counts down once per frame; the remaining resources are loaded on the last step.
        if (splashTimer <= 0)
        {
            // Reached only on the frame after the loading step: a key lowers the timer to 1 at most.
            QuadraPop.needsRedraw = true;
            state = 1; // main menu
        }
        else if (splashTimer == 2)
        {
            drawOutlinedText(g, SaveStore.getMessage(50), halfWidth, screenHeight - 10, Graphics.BOTTOM | Graphics.HCENTER);
            --splashTimer;
        }
        else if (splashTimer-- == 1)
        {
            // Second images, sprite setup, a saved game and the high scores load here, in the
            // frame after the message was drawn.
            loadImages("/images2.bin");
            initFlySprite();
            initSubSprite();
            
            // A saved game is loaded and then deleted from storage; freshStart false makes the
            // menu offer Continue.
            if (SaveStore.hasGame())// take a peek at previous game data.
            {
                SaveStore.loadGame();
                freshStart = false;
                SaveStore.deleteGame();
            }
            
            // Creates a default table when none is stored, before it is read.
            if (!SaveStore.hasHighScore())
            {
                SaveStore.resetHighScores();
            }
            
            SaveStore.loadHighScores();
            if (GameView.soundEnabled)
            {
                GameView.loadSounds(g); // prepare all the sounds for playback.
            }
        }
    }

    /** draws the loading progress along the bottom of the splash; show flushes it to the screen at once. **/
    public static void paintProgress(final Graphics g, final int percent, final boolean show)
    {
        // The bar is 3 pixels high along the bottom; 50 percent on a 240-pixel screen draws 120
        // pixels.
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.setColor(themeColor);
        g.fillRect(originX, originY + screenHeight - 3, screenWidth * percent / 100, 3);
        if (show)
        {
            canvas.flushGraphics();
        }
    }

    /** starts up the game, resets all variables and clears the board. **/
    private static void startGame()
    {
    	// The speed level starts at the option's level, and dropSpeed comes from its entry in the
    	// speed table.
    	speedLevel = startLevel;
        comboCount = 0;
        comboTimer = 0;
        // A game left while its lifted pieces were still falling hands none of them, nor its combo or
        // its flying pieces, on to the new one.
        comboLevel = 1;
        lastCombo = 0;
        clearingCount = 0;
        for (int i = 0; i < 10 * 6; i++)
        {
            poppedPieces[i] = null;
        }
        // Both the grid and the match path are emptied so no piece or visited cell carries over.
        clearGrid();
        clearPath();
        dropSpeed = speeds[speedLevel];
        // currentPiece2 is moved one step right of currentPiece1, the layout of orientation 0.
        currentPiece1 = new Actor(0, 0);
        score = 0;
        // From here on leaving the game keeps it for Continue, until gameOver sets freshStart
        // again.
        freshStart = false;
        currentPiece2 = new Actor(0, 0);
        currentPiece2.moveRight();
        orientation = 0;
        pairMode = true;
        // Fills the preview pair that spawnPiece will promote next.
        createPieces();
    }
    
    /** draws and advances the game board. **/
    public static void paintGame(final Graphics g)
    {
        // drawSize is the width of the board and both borders, the area restored each frame.
        final int fWidth = images[14].getWidth(),
        rWidth = images[15].getWidth(),
        drawSize = images[16].getWidth() + fWidth + rWidth;
        // A full repaint of background, labels, preview and score happens only when gridDirty;
        // other frames restore just the board area under the pieces.
        if (gridDirty)
        {
            g.drawImage(images[0], originX, originY, 0); //draw background
            paintBackground(g);
            paintPreview(g);
            paintScoreValue(g);
            gridDirty = false;
        }
        else
        {
            g.setClip(boardX - fWidth, boardY, drawSize, images[14].getHeight());
            g.drawImage(images[0], originX, originY, 0);
        }
        // The sprites go under the pieces, kept inside the board bounds while a game runs.
        paintFlySprite(g);
        paintSubSprite(g);
        // Flying pieces move by their offset fields each frame; theme 0 drops one once it is fully
        // above the board top, the other themes when its mode reaches 4.
        for (int i = 0; i < 10 * 6; i++)
        {
            if (poppedPieces[i] != null)
            {
                poppedPieces[i].shiftX(poppedPieces[i].offsetY);
                poppedPieces[i].shiftY(poppedPieces[i].offsetX);
                if (themeId == 0)
                {
                    if (poppedPieces[i].getPosY()+cellSize < boardY)
                    {
                        poppedPieces[i] = null;
                    }
                    else
                    {
                        poppedPieces[i].drawActor(g);
                    }
                }
                else if (poppedPieces[i].mode == 4)
                {
                    poppedPieces[i] = null;
                }
                else
                {
                    poppedPieces[i].drawActor(g);
                }
            }
        }
        // While comboTimer runs the board is frozen: nothing falls and only the grid and combo
        // text are redrawn.
        if (comboTimer <= 0)
        {
            if (pairMode) // for pairs
            {
            	// The lower piece moves first so it is placed before the upper one checks for a
            	// piece below it; in orientation 1 currentPiece2 is the lower one, in 3
            	// currentPiece1.
            	if (orientation == 1)
                {
                    if (currentPiece2 != null && currentPiece2.running)
                    {
                        advancePiece(currentPiece2);
                    }
                    if (currentPiece1 != null && currentPiece1.running)
                    {
                        advancePiece(currentPiece1);
                    }
                }
                else
                {
                    if (currentPiece1 != null && currentPiece1.running)
                    {
                        advancePiece(currentPiece1);
                    }
                    if (currentPiece2 != null && currentPiece2.running)
                    {
                        advancePiece(currentPiece2);
                    }
                }
                // Once both pieces have landed a settle cycle runs over later frames. A first pass
                // checks the landed pair; a clear raises comboLevel above lastCombo, which lifts
                // floating pieces; they fall, then the whole grid is checked, and each further
                // clear repeats the lift. When a pass clears nothing the next piece spawns.
                if ((currentPiece1 == null || !currentPiece1.running) && (currentPiece2 == null || !currentPiece2.running))
                {
                    // First pass for the pair: lastCombo becomes 1, and a clear raises comboLevel
                    // to 2.
                    if (comboLevel == 1 && lastCombo != comboLevel)
                    {
                        lastCombo = comboLevel;
                        clearMatches();
                    }
                    else if (comboLevel != lastCombo)
                    {
                        // lift every piece above a gap out of the grid so it falls
                        lastCombo = comboLevel;
                        // Each column is scanned from the bottom up. After the first empty cell,
                        // every piece above it is taken out of the grid into clearingPieces, with its
                        // connections reset, so it falls again.
                        boolean empty = false;
                        // A column with pieces in rows 10 and 7 and rows 8 and 9 empty lifts the
                        // row 7 piece, because the bottom-up scan has already met the empty row 9.
                        for (int i = 0; i < 6; i++)
                        {
                            for (int j = 10; j >= 0; j--)
                            {
                                if (grid[i * 11 + j] == null)
                                {
                                    empty = true;
                                }
                                else if (empty)
                                {
                                    grid[i * 11 + j].canWander = true;
                                    grid[i * 11 + j].setConnections(0);
                                    grid[i * 11 + j].setMode(0);
                                    clearingPieces[clearingCount] = grid[i * 11 + j];
                                    clearingCount++;
                                    grid[i * 11 + j] = null;
                                }
                            }
                            // Connections of the pieces left standing are refreshed after each
                            // column.
                            settleGrid();
                            empty = false;
                        }
                    }
                    else if (clearingCount != 0)
                    {
                        // Lifted pieces fall at full speed; each is placed once it is aligned on a
                        // cell and either in row 10 or resting on a piece.
                        dropSpeed = speeds[0];
                        int numMoving = 0;
                        for (int i = 0; i < clearingCount; i++)
                        {
                            if (clearingPieces[i] != null)
                            {
                                ++numMoving;
                                advancePiece(clearingPieces[i]);
                                if (isAligned(clearingPieces[i]))
                                {
                                    if (gridRow(clearingPieces[i]) == 10 || hasPieceBelow(clearingPieces[i]))
                                    {
                                        placePiece(clearingPieces[i]);
                                        clearingPieces[i] = null;
                                    }
                                }
                            }
                        }
                        // When every lifted piece has landed the whole grid is checked; a clear
                        // raises comboLevel again and the next frame lifts pieces once more.
                        if (numMoving == 0)
                        {
                            clearingCount = 0;
                            clearAllMatches();
                        }
                    }
                    else
                    {
                        // Nothing more was cleared: the chain counters reset and the next piece
                        // starts.
                        comboLevel = 1;
                        lastCombo = 0;
                        spawnPiece();
                    }
                }
            }
            else if (singlePiece.running) // for single pieces
            {
                // The single piece falls on its own and is drawn here; once placePiece stops it,
                // spawnPiece runs on the following frame.
                advancePiece(singlePiece);
                singlePiece.drawActor(g);
            }
            else
            {
                spawnPiece();
            }
            // The preview is repainted after spawnPiece promoted the next pair.
            if (previewDirty)
            {
                paintPreview(g);
            }
            paintGrid(g);
            if (pairMode)
            {
                // Stored keys apply only while both pieces fall and no fast drop is on; after one
                // lands placePiece sets the fast drop, so the other half can no longer be moved.
                if ((currentPiece1 != null && currentPiece1.running) && (currentPiece2 != null && currentPiece2.running))
                {
                    if (dropSpeed != speeds[0])
                    {
                        applyPendingMove();
                    }
                }
                if (currentPiece1 != null && currentPiece1.running)
                {
                    currentPiece1.drawActor(g);
                }
                if (currentPiece2 != null && currentPiece2.running)
                {
                    currentPiece2.drawActor(g);
                }
            }
            if (clearingCount != 0)
            {
                for (int i = 0; i < clearingCount; i++)
                {
                    if (clearingPieces[i] != null)
                    {
                        clearingPieces[i].drawActor(g);
                    }
                }
            }
            if (scoreDirty)
            {
                g.setClip(originX, originY, screenWidth, screenHeight);
                paintComboPoints(g);
                paintScoreValue(g);
                scoreDirty = false;
            }
            // Combo sound: comboLevel 2 plays sound 0, 3 sound 1, 4 sound 2 and any higher level
            // sound 3.
            if ((soundMode == 1 || soundMode == 3) && soundQueued)
            {
                int k = comboLevel - 2;
                if (k > 3)
                {
                    k = 3;
                }
                GameView.queueSound(k);
                soundQueued = false;
            }
        }
        else
        {
            --comboTimer;
            // On the last frozen frame the combo log is cleared and only the grid is drawn.
            if (comboTimer == 0)
            {
                paintGrid(g);
                comboCount = 0;
            }
            else
            {
                paintGrid(g);
                paintComboPoints(g);
            }
        }
        // The board image and its borders are drawn at the end of every frame, followed by the
        // score box labels.
        g.setClip(originX, originY, screenWidth, screenHeight);
        g.drawImage(images[16], boardX, boardY, Graphics.TOP | Graphics.LEFT); //draw Board
        g.drawImage(images[14], boardX - fWidth, boardY, Graphics.TOP | Graphics.LEFT); //draw LEFT border
        g.drawImage(images[15], boardX + images[16].getWidth(), boardY, Graphics.TOP | Graphics.LEFT); //draw RIGHT border
        g.drawImage(images[13], boardX, boardY + images[14].getHeight(), Graphics.BOTTOM | Graphics.LEFT); //draw bottom
        paintScoreBox(g);
        if (!gameActive)
        {
            deactivateGame();
        }
    }

    /** prints the points of the recent combos over the board. **/
    private static void paintComboPoints(final Graphics g)
    {
        // Lines start two cells below the board top and stop one line height before its bottom. A
        // log pair of 1 and 40 shows "40"; 3 and 110 shows "3*110".
        int i = boardX + (cellSize * 6 >> 1);
        int j = boardY + (cellSize << 1) + 4;
        int k = boardY + (cellSize * 10) - lineHeight;
        for (int l = 0; l < comboCount && j < k; l++)
        {
            String text;
            if (comboLog[l << 1] == 1)
            {
                text = ""+comboLog[(l << 1) + 1];
            }
            else
            {
                text = ""+comboLog[l << 1]+"*"+comboLog[(l << 1) + 1];
            }
            g.setClip(originX, originY, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            drawOutlinedText(g, text, i, j, Graphics.TOP | Graphics.HCENTER);
            j+=lineHeight;
        }
    }

    /** moves and draws the first background sprite, or starts it at random. **/
    private static void paintFlySprite(final Graphics g)
    {
        // Positions and speeds are in 1/32 pixel, so x >> 5 is the pixel, and a speed of 50 moves
        // about 1.6 pixels a frame. The sprite stays within the board and its borders during a
        // game and within the whole screen on menus.
        if (images[2] == null)
            return;
        int XMIN, XMAX, YMIN, YMAX;
        if (gameActive)
        {
            XMIN = boardX - images[14].getWidth();
            XMAX = boardX + images[16].getWidth() + images[15].getWidth();
            YMIN = boardY;
            YMAX = boardY + images[14].getHeight();

        }
        else
        {
            XMIN = originX;
            XMAX = originX + screenWidth;
            YMIN = originY;
            YMAX = originY + screenHeight;
        }
        // An idle sprite starts with a chance of 1 in 21 per frame, as randomInt(20) returns 0 to
        // 20.
        if (!flyActive)
        {
            if (randomInt(20) == 0)
            {
            	flyActive = true;
                flyLimit = duration;
                // Theme 0 crosses horizontally from the left or right edge at a random height
                // inside the board, at one of three speeds; faster starts also animate faster, as
                // flyLimit shrinks with the same step.
                if (themeId == 0)
                {
                    final int step = randomInt(2);
                    flySpeedX = flyBaseSpeedX + step * flySpeedStepX;
                    flyLimit -= step * durationIncrement;

                    if (randomInt(1) == 0)
                    {
                        // Starts just outside the edge: drawX + flyWidth then equals XMIN, which
                        // doesn't count as gone, so the sprite isn't dropped before it appears.
                        flyX = (XMIN - flyWidth) << 5;
                    }
                    else
                    {
                        flyX = XMAX << 5;
                        flySpeedX = -flySpeedX;
                    }
                    flySpeedY = flyBaseSpeedY;
                    flyY = (boardY + randomInt(cellSize * 10 - flyHeight)) << 5;
                    
                }
                else if (themeId == 1)
                {
                    // Theme 1 enters from one of four sides, as randomInt(3) gives 0 to 3: 0 left,
                    // 1 right, 2 top, 3 bottom; the side also sets the horizontal speed step.
                    final int side = randomInt(3);
                    final int step = randomInt(2);
                    flySpeedX = flyBaseSpeedX + side * flySpeedStepX;
                    flyLimit -= step * durationIncrement;
                    // The vertical sign follows the start point chosen below: a sprite that starts
                    // at the lower edge travels up.
                    flySpeedY = flyBaseSpeedY + randomInt(2) * flySpeedStepY;

                    if (side == 0)
                    {
                        flyX = (XMIN - flyWidth) << 5;
                        if (randomInt(1) == 0)
                        {
                            flyY = (YMIN - flyHeight + randomInt(boardHeight - cellSize)) << 5;
                        }
                        else
                        {
                            flyY = (YMAX - randomInt(boardHeight - cellSize)) << 5;
                            flySpeedY = -flySpeedY;
                        }
                    }
                    else if (side == 1)
                    {
                        flyX = XMAX << 5;
                        flySpeedX = -flySpeedX;
                        if (randomInt(1) == 0)
                        {
                            flyY = (YMIN - flyHeight + randomInt(boardHeight - cellSize)) << 5;
                        }
                        else
                        {
                            flyY = (YMAX - randomInt(boardHeight - cellSize)) << 5;
                            flySpeedY = -flySpeedY;
                        }
                    }
                    else if (side == 2)
                    {
                        if (randomInt(1) == 0)
                        {
                            flyX = (XMIN - flyWidth + randomInt(boardWidth - cellSize)) << 5;
                        }
                        else
                        {
                            flyX = (XMAX - randomInt(boardWidth - cellSize)) << 5;
                            flySpeedX = -flySpeedX;
                        }
                        flyY = (YMIN - flyHeight) << 5;
                    }
                    else
                    {
                        if (randomInt(1) == 0)
                        {
                            flyX = (XMIN - flyWidth + randomInt(boardWidth - cellSize)) << 5;
                        }
                        else
                        {
                            flyX = (XMAX - randomInt(boardWidth - cellSize)) << 5;
                            flySpeedX = -flySpeedX;
                        }
                        flyY = YMAX << 5;
                    	flySpeedY = -flySpeedY;
                    }
                }
                else if (themeId == 2)
                {
                    // Theme 2 enters the same way but with a random speed step, then flies for 40
                    // to 80 frames in a game or 40 to 110 on menus before it stops to hover,
                    // facing either way.
                    final int side = randomInt(3);
                    final int step = randomInt(2);
                    flySpeedX = flyBaseSpeedX + step * flySpeedStepX;
                    flyLimit -= step * durationIncrement;
                    flySpeedY = flyBaseSpeedY + randomInt(2) * flySpeedStepY;
                    if (side == 0)
                    {
                        flyX = (XMIN - flyWidth) << 5;
                        if (randomInt(1) == 0)
                        {
                            flyY = (YMIN - flyHeight + randomInt(boardHeight - cellSize)) << 5;
                        }
                        else
                        {
                            flyY = (YMAX - randomInt(boardHeight - cellSize)) << 5;
                            flySpeedY = -flySpeedY;
                        }
                    }
                    else if (side == 1)
                    {
                        flyX = XMAX << 5;
                        flySpeedX = -flySpeedX;
                        if (randomInt(1) == 0)
                        {
                            flyY = (YMIN - flyHeight + randomInt(boardHeight - cellSize)) << 5;
                        }
                        else
                        {
                            flyY = (YMAX - randomInt(boardHeight - cellSize)) << 5;
                            flySpeedY = -flySpeedY;
                        }
                    }
                    else if (side == 2)
                    {
                        if (randomInt(1) == 0)
                        {
                            flyX = (XMIN - flyWidth + randomInt(boardWidth - cellSize)) << 5;
                        }
                        else
                        {
                            flyX = (XMAX - randomInt(boardWidth - cellSize)) << 5;
                            flySpeedX = -flySpeedX;
                        }
                        flyY = (YMIN - flyHeight) << 5;
                    }
                    else
                    {
                        if (randomInt(1) == 0)
                        {
                            flyX = (XMIN - flyWidth + randomInt(boardWidth - cellSize)) << 5;
                        }
                        else
                        {
                            flyX = (XMAX - randomInt(boardWidth - cellSize)) << 5;
                            flySpeedX = -flySpeedX;
                        }
                        flyY = YMAX << 5;
                    	flySpeedY = -flySpeedY;
                    }
                    if (gameActive)
                    {
                        holdTimer = 40 + randomInt(40);
                    }
                    else
                    {
                        holdTimer = 40 + randomInt(70);
                    }
                    steady = false;
                    shudder = false;
                    flyFrame = 0;
                    if (randomInt(1) == 0)
                    {
                        mirrored = false;
                    }
                    else
                    {
                        mirrored = true;
                    }
                }
                else
                {
                    // Theme 3 drops from just above the top at a random x, at the base speed less
                    // 0, 1 or 2 steps: on a medium screen 25, 20 or 15.
                    flyX = (XMIN + randomInt(XMAX - XMIN)) << 5;
                    flyY = (YMIN - flyHeight) << 5;
                    flyLimit = duration;
                    final int step = randomInt(2);
                    flySpeedY = flyBaseSpeedY - step * flySpeedStepY;
                }
                flyTimer = 0;
            }

        }
        else
        {
            // Theme 2 stops moving once holdTimer reaches 0, unless it is already flying off.
            if (themeId == 2)
            {
                // hold still once the hold timer runs out, until the sprite leaves again
                if (holdTimer == 0)
                {
                    if (!shudder)
                    {
                        flySpeedX = 0;
                    	flySpeedY = 0;
                    }
                }
                else
                {
                    --holdTimer;
                }
            }
            
            flyX += flySpeedX;
            flyY += flySpeedY;
            int drawX = flyX >> 5;
            int drawY = flyY >> 5;
            int drawWidth = flyWidth;
            int drawHeight = flyHeight;
            // Theme 2 shows frame 0 while flying in. On stopping it starts at frame 1 and steps a
            // frame every flyLimit frames; after the last one it returns to frame 0 with new
            // random speeds and signs and shudder set, so it flies off without animating.
            if (themeId == 2)
            {
                if (flyTimer >= flyLimit)
                {
                    if (flyFrame >= frameCount - 1)
                    {
                        flyFrame = 0;
                        shudder = true;
                        flySpeedX = flyBaseSpeedX + randomInt(2) * flySpeedStepX;
                        flySpeedY = flyBaseSpeedY + randomInt(2) * flySpeedStepY;
                        if (randomInt(1) == 0)
                        {
                            flySpeedX = -flySpeedX;
                        }
                        if (randomInt(1) == 0)
                        {
                            flySpeedY = -flySpeedY;
                        }
                    }
                    else
                    {
                        ++flyFrame;
                    }
                    flyTimer = 0;
                }
                else if (holdTimer == 0)
                {
                    if (!steady)
                    {
                        flyTimer = 0;
                        flyFrame = 1;
                        steady = true;
                    }
                    else if (!shudder)
                    {
                        ++flyTimer;
                    }
                }
            }
            else if (flyTimer >= flyLimit)
            {
                if (flyFrame >= frameCount - 1)
                {
                    flyFrame = 0;
                }
                else
                {
                    ++flyFrame;
                }
                flyTimer = 0;
            }
            else
            {
                ++flyTimer;
            }
            // Cuts the drawing rectangle to the bounds on each side; a sprite wholly past any
            // bound is deactivated.
            if (drawX < XMIN)
            {
                if (drawX + flyWidth < XMIN)
                {
                    drawWidth = 0;
                    flyActive = false;
                }
                else
                {
                    drawWidth -= XMIN - drawX;
                    drawX = XMIN;
                }
            }
            else if (drawX + flyWidth > XMAX)
            {
                if (drawX > XMAX)
                {
                    drawWidth = 0;
                    flyActive = false;
                }
                else
                {
                    drawWidth = XMAX - drawX;
                }
            }
            if (drawY < YMIN)
            {
                if (drawY + flyHeight < YMIN)
                {
                    drawHeight = 0;
                    flyActive = false;
                }
                else
                {
                    drawHeight -= YMIN - drawY;
                    drawY = YMIN;
                }
            }
            else if (drawY + flyHeight > YMAX)
            {
                if (drawY > YMAX)
                {
                    drawHeight = 0;
                    flyActive = false;
                }
                else
                {
                    drawHeight = YMAX - drawY;
                }
            }
            // The frames sit side by side in one strip; shifting the strip left by flyFrame widths
            // under a one-frame clip shows frame flyFrame.
            g.setClip(drawX, drawY, drawWidth, drawHeight);

            if (themeId == 0)
            {
                // Moving right, theme 0 draws its frame mirrored.
                if (flySpeedX > 0)
                {
                    g.drawRegion(images[2], (flyWidth * flyFrame), 0, flyWidth, flyHeight, Sprite.TRANS_MIRROR, 
                            flyX >> 5, flyY >> 5, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(images[2], (flyX >> 5) - (flyWidth * flyFrame), flyY >> 5, Graphics.TOP | Graphics.LEFT);
                }
            }
            else if (themeId == 2)
            {
                if (mirrored)
                {
                    if (flyFrame == 0)
                    {
                        g.drawImage(images[2], flyX >> 5, flyY >> 5, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawRegion(images[2], (flyWidth * flyFrame), 0, flyWidth, flyHeight, Sprite.TRANS_MIRROR,
                                flyX >> 5, flyY >> 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    if (flyFrame == 0)
                    {
                        g.drawImage(images[2], flyX >> 5, flyY >> 5, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        g.drawImage(images[2], (flyX >> 5) - (flyWidth * flyFrame), flyY >> 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else
            {
                //everyone else
                g.drawImage(images[2], (flyX >> 5) - (flyWidth * flyFrame), flyY >> 5, Graphics.TOP | Graphics.LEFT);
            }
            
        }
    }

    /** sets the frames and speeds of the first background sprite for the theme and screen size. **/
    private static void initFlySprite()
    {
        // Resets the first sprite and sets its frame count, frame width from the strip, animation
        // delay and speeds for the theme and screen class, in 1/32 pixel per frame.
        flyX = 0;
        flyY = 0;
        flyHeight = images[2].getHeight();
        flyActive = false;
        flySpeedX = 0;
        flySpeedY = 0;
        flyLimit = 0;
        flyFrame = 0;
        flyTimer = 0;
        holdTimer = 0;
        steady = false;
        shudder = false;
        mirrored = false;
        if (themeId == 0)
        {
            frameCount = 16;
            flyWidth = images[2].getWidth() / frameCount;
            flyBaseSpeedY = 0;
            flySpeedStepY = 0;
            duration = 3;
            durationIncrement = 1;
            if (!tinyScreen && !smallScreen)
            {
                if (mediumScreen)
                {
                    flyBaseSpeedX = 33;
                    flySpeedStepX = 16;
                }
                else
                {
                    flyBaseSpeedX = 50;
                    flySpeedStepX = 25;
                }
            }
            else
            {
                flyBaseSpeedX = 20;
                flySpeedStepX = 10;
            }
        }
        else if (themeId == 1)
        {
            frameCount = 8;
            flyWidth = images[2].getWidth() / frameCount;
            duration = 5;
            durationIncrement = 1;
            if (!tinyScreen && !smallScreen)
            {
                if (!mediumScreen && !largeScreen)
                {
                    flyBaseSpeedX = 45;
                    flySpeedStepX = 20;
                    flyBaseSpeedY = 45;
                    flySpeedStepY = 20;
                }
                else
                {
                    flyBaseSpeedX = 30;
                    flySpeedStepX = 15;
                    flyBaseSpeedY = 30;
                    flySpeedStepY = 15;
                }
            }
            else
            {
                flyBaseSpeedX = 20;
                flySpeedStepX = 10;
                flyBaseSpeedY = 20;
                flySpeedStepY = 10;
            }
        }
        else if (themeId == 2)
        {
            frameCount = 16;
            flyWidth = images[2].getWidth() / frameCount;
            flyBaseSpeedX = 20;
            flySpeedStepX = 10;
            flyBaseSpeedY = 20;
            flySpeedStepY = 10;
            duration = 4;
            durationIncrement = 1;
            if (!tinyScreen && !smallScreen)
            {
                if (!mediumScreen && !largeScreen)
                {
                    flyBaseSpeedX = 50;
                    flySpeedStepX = 25;
                    flyBaseSpeedY = 50;
                    flySpeedStepY = 25;
                }
                else
                {
                    flyBaseSpeedX = 33;
                    flySpeedStepX = 16;
                    flyBaseSpeedY = 33;
                    flySpeedStepY = 16;
                }
            }
            else
            {
                flyBaseSpeedX = 20;
                flySpeedStepX = 10;
                flyBaseSpeedY = 20;
                flySpeedStepY = 10;
            }
        }
        else
        {
            // Theme 3 only falls, so its horizontal speeds are 0.
            frameCount = 16;
            flyWidth = images[2].getWidth() / frameCount;
            duration = 2;
            durationIncrement = 1;
            
            if (smallScreen)
            {
                flyBaseSpeedX = 0;
                flySpeedStepX = 0;
                flyBaseSpeedY = 15;
                flySpeedStepY = 3;
            }
            else if (mediumScreen)
            {
                flyBaseSpeedX = 0;
                flySpeedStepX = 0;
                flyBaseSpeedY = 25;
                flySpeedStepY = 5;
            }
            else
            {
                flyBaseSpeedX = 0;
                flySpeedStepX = 0;
                flyBaseSpeedY = 75;
                flySpeedStepY = 8;
            }
        }
    }
    
    /** moves and draws the second background sprite, or starts it at random. **/
    private static void paintSubSprite(final Graphics g)
    {
        // Uses the same 1/32-pixel positions, bounds and clipping as paintFlySprite.
        if (images[3] == null)
            return;
        int XMIN, XMAX, YMIN, YMAX;
        if (gameActive)
        {
            XMIN = boardX - images[14].getWidth();
            XMAX = boardX + images[16].getWidth() + images[15].getWidth();
            YMIN = boardY;
            YMAX = boardY + images[14].getHeight();

        }
        else
        {
            XMIN = originX;
            XMAX = originX + screenWidth;
            YMIN = originY;
            YMAX = originY + screenHeight;
        }

        if (!subActive)
        {
            if (randomInt(20) == 0)
            {
            	// Theme 2 goes on with only 1 in 6 of these starts, as randomInt(5) gives 0 to 5.
            	if (themeId == 2 && randomInt(5) != 0)
            	{
            		return;
                }
                subActive = true;
                // Theme 0 starts a random number of pixels above the bottom bound and rises; the
                // band that number falls in picks its size, speed and sway. With spread 90 and
                // three states, positions under 30 give size 0 at full speed, under 60 size 1 a
                // step slower, and the rest size 2 two steps slower.
                if (themeId == 0)
                {
                    int spread;
                    if (tinyScreen)
                    {
                        spread = (gameActive ? 20 : 40);
                    }
                    else if (smallScreen)
                    {
                        spread = (gameActive ? 20 : 40);
                    }
                    else if (!mediumScreen && !largeScreen)
                    {
                        spread = (gameActive ? 110 : 90);
                    }
                    else
                    {
                        spread = (gameActive ? 65 : 45);
                    }
                    final int position = randomInt(spread);
                    subX = (XMIN + randomInt(XMAX - XMIN)) << 5;
                    subY = (YMAX - position) << 5;
                    subDuration = subBaseDuration;
                    subAnchorX = subX;
                    if (position < spread / subStates)
                    {
                        subSpeedY = -subBaseSpeed;
                        subDuration -= 2 * subDurationStep;
                        subSize = 0;
                        subSwayStep = 2;
                        subSwayX = 16;
                    }
                    else if (position < (spread / subStates) << 1)
                    {
                        subSpeedY = -(subBaseSpeed - subSpeedStep);
                        subDuration -= subDurationStep;
                        subSize = 1;
                        subSwayStep = 3;
                        subSwayX = 24;
                    }
                    else
                    {
                        subSpeedY = -(subBaseSpeed - 2 * subSpeedStep);
                        subSize = 2;
                        subSwayStep = 4;
                        subSwayX = 16;
                    }
                    
                }
                else if (themeId == 1)
                {
                    // Theme 1 falls from just above the top at one of three speeds; its drawing
                    // follows the animation frame, not subSize.
                    subX = (XMIN + randomInt(XMAX - XMIN)) << 5;
                    subY = (YMIN - subHeight) << 5;
                    subDuration = subBaseDuration;
                    
                    final int position = randomInt(2);
                    subSpeedY = subBaseSpeed - position * subSpeedStep;
                    if (position == 0)
                    {
                        subSize = 0;
                    }
                    else if (position == 1)
                    {
                        subSize = 1;
                    }
                    else
                    {
                        subSize = 2;
                    }
                    
                }
                else if (themeId == 2)
                {
                    // Theme 2 starts at one of the five layout points, as randomInt(4) gives 0 to
                    // 4, and stays there since its speed is 0.
                    final int pos = randomInt(layoutTable.length - 1);
                    subX = layoutTable[pos][0] << 5;
                    subY = layoutTable[pos][1] << 5;
                    subSpeedY = subBaseSpeed;
                    subDuration = subBaseDuration;
                }
                else
                {
                    // Theme 3 appears at a random point in a board-sized area reaching one sprite
                    // size left of and above XMIN and YMIN, also standing still.
                    subX = (XMIN - subWidth + randomInt(boardWidth + subWidth)) << 5;
                    subY = (YMIN - subHeight + randomInt(boardHeight + subHeight)) << 5;
                    subSpeedY = subBaseSpeed;
                    subDuration = subBaseDuration;
                }
                subTimer = 0;
                subFrame = 0;
            }
        }
        else
        {
            // Theme 0 sways around subAnchorX: subSwayX is a horizontal velocity that changes by
            // subSwayStep toward the anchor every frame, so x swings back and forth like a spring.
            if (themeId == 0)
            {
                // sway around the starting column
                if (subSwayX <= 0)
                {
                    if (subX <= subAnchorX)
                    {
                        subSwayX += subSwayStep;
                    }
                    else
                    {
                        subSwayX -= subSwayStep;
                    }
                    subX += subSwayX;
                }
                else
                {
                    if (subX > subAnchorX)
                    {
                        subSwayX -= subSwayStep;
                    }
                    else
                    {
                        subSwayX += subSwayStep;
                    }
                    subX += subSwayX;
                }
            }
            
            subY += subSpeedY;
            int drawX = subX >> 5;
            int drawY = subY >> 5;
            int drawWidth = subWidth;
            int drawHeight = subHeight;
            // Themes 0 and 1 loop their frames; themes 2 and 3 play them once and disappear after
            // the last.
            if (subTimer >= subDuration)
            {
                if (subFrame >= subStates - 1)
                {
                    if (themeId != 2 && themeId != 3)
                    {
                        subFrame = 0;
                    }
                    else
                    {
                        subActive = false;
                    }
                }
                else
                {
                    ++subFrame;
                }
                subTimer = 0;
            }
            else
            {
                ++subTimer;
            }
            if (drawX < XMIN)
            {
                if (drawX + subWidth < XMIN)
                {
                    drawWidth = 0;
                    subActive = false;
                }
                else
                {
                    drawWidth -= XMIN - drawX;
                    drawX = XMIN;
                }
            }
            else if (drawX + subWidth > XMAX)
            {
                if (drawX > XMAX)
                {
                    drawWidth = 0;
                    subActive = false;
                }
                else
                {
                    drawWidth = XMAX - drawX;
                }
            }
            if (drawY < YMIN)
            {
                if (drawY + subHeight < YMIN)
                {
                    drawHeight = 0;
                    subActive = false;
                }
                else
                {
                    drawHeight -= YMIN - drawY;
                    drawY = YMIN;
                }
            }
            else if (drawY + subHeight > YMAX)
            {
                if (drawY > YMAX)
                {
                    drawHeight = 0;
                    subActive = false;
                }
                else
                {
                    drawHeight = YMAX - drawY;
                }
            }
            g.setClip(drawX, drawY, drawWidth, drawHeight);

            // Theme 0 shows the fixed frame picked by its size; the others show the running
            // animation frame.
            if (themeId == 0)
            {
                g.drawImage(images[3], (subX >> 5) - (subWidth*subSize), subY >> 5, Graphics.TOP | Graphics.LEFT);
            }
            else if (themeId == 1)
            {
                g.drawImage(images[3], (subX >> 5) - (subWidth*subFrame), subY >> 5, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                //everyone else
                g.drawImage(images[3], (subX >> 5) - (subWidth*subFrame), subY >> 5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /** sets the frames, speeds and start points of the second background sprite for the theme and screen size. **/
    private static void initSubSprite()
    {
        // Resets the second sprite and sets, per theme and screen class, its frame count, frame
        // width from the strip, frame delay and speeds in 1/32 pixel per frame; theme 2 also gets
        // its five start points.
        subX = 0;
        subY = 0;
        subSize = 2;
        subActive = false;
        subHeight = images[3].getHeight();
        subSpeedY = 0;
        subDuration = 0;
        subFrame = 0;
        subTimer = 0;
        subSwayX = 0;
        subAnchorX = 0;
        subSwayStep = 0;
        if (themeId == 0)
        {
            subStates = 3;
            subWidth = images[3].getWidth() / subStates;
            subBaseDuration = 5;
            subDurationStep = 1;
            layoutTable = null;
            if (!tinyScreen && !smallScreen)
            {
                if (!mediumScreen && !largeScreen)
                {
                    subBaseSpeed = 125;
                    subSpeedStep = 37;
                }
                else
                {
                    subBaseSpeed = 83;
                    subSpeedStep = 25;
                }
            }
            else
            {
                subBaseSpeed = 50;
                subSpeedStep = 15;
            }
        }
        else if (themeId == 1)
        {
            subStates = 8;
            subWidth = images[3].getWidth() / subStates;
            subBaseDuration = 2;
            subDurationStep = 1;
            layoutTable = null;
            if (!tinyScreen && !smallScreen)
            {
                if (!mediumScreen && !largeScreen)
                {
                    subBaseSpeed = 112;
                    subSpeedStep = 12;
                }
                else
                {
                    subBaseSpeed = 75;
                    subSpeedStep = 8;
                }
            }
            else
            {
                subBaseSpeed = 45;
                subSpeedStep = 5;
            }
        }
        else if (themeId == 2)
        {
            subStates = 11;
            subWidth = images[3].getWidth() / subStates;
            subBaseDuration = 2;
            subDurationStep = 1;
            layoutTable = new int[5][2];
            if (!tinyScreen && !smallScreen)
            {
                if (mediumScreen)
                {
                    subBaseSpeed = 0;
                    subSpeedStep = 0;
                    layoutTable[0][0] = 55;layoutTable[0][1] = 19;
                    layoutTable[1][0] = 83;layoutTable[1][1] = 20;
                    layoutTable[2][0] = 62;layoutTable[2][1] = 47;
                    layoutTable[3][0] = 70;layoutTable[3][1] = 107;
                    layoutTable[4][0] = 69;layoutTable[4][1] = 125;
                }
                else if (largeScreen)
                {
                    subBaseSpeed = 0;
                    subSpeedStep = 0;
                    layoutTable[0][0] = 81;layoutTable[0][1] = 15;
                    layoutTable[1][0] = 117;layoutTable[1][1] = 18;
                    layoutTable[2][0] = 89;layoutTable[2][1] = 53;
                    layoutTable[3][0] = 100;layoutTable[3][1] = 135;
                    layoutTable[4][0] = 100;layoutTable[4][1] = 160;
                }
                else
                {//normal
                    subBaseSpeed = 0;
                    subSpeedStep = 0;
                    layoutTable[0][0] = 75;layoutTable[0][1] = 43;
                    layoutTable[1][0] = 112;layoutTable[1][1] = 46;
                    layoutTable[2][0] = 84;layoutTable[2][1] = 81;
                    layoutTable[3][0] = 94;layoutTable[3][1] = 164;
                    layoutTable[4][0] = 94;layoutTable[4][1] = 189;
                }
            }
            else
            {
                subBaseSpeed = 0;
                subSpeedStep = 0;
                if (tinyScreen)
                {
                    layoutTable[0][0] = 44;layoutTable[0][1] = 12;
                    layoutTable[1][0] = 64;layoutTable[1][1] = 14;
                    layoutTable[2][0] = 49;layoutTable[2][1] = 33;
                    layoutTable[3][0] = 55;layoutTable[3][1] = 78;
                    layoutTable[4][0] = 54;layoutTable[4][1] = 92;
                }
                else
                {//smallScreen
                    layoutTable[0][0] = 44;layoutTable[0][1] = 26;
                    layoutTable[1][0] = 64;layoutTable[1][1] = 28;
                    layoutTable[2][0] = 49;layoutTable[2][1] = 48;
                    layoutTable[3][0] = 55;layoutTable[3][1] = 91;
                    layoutTable[4][0] = 54;layoutTable[4][1] = 105;
                }
            }
        }
        else
        {
            subStates = 12;
            subWidth = images[3].getWidth() / subStates;
            subBaseSpeed = 0;
            subSpeedStep = 0;
            subBaseDuration = 3; 
            subDurationStep = 1;
            layoutTable = null;
        }
    }
    
    /** carries out the key press stored for the falling pair. **/
    private static void applyPendingMove()
    {
        // The first column and row are those of currentPiece1, the second those of currentPiece2,
        // whatever their places on screen. The orientation gives where the second piece sits: 0
        // right of the first, 1 below it, 2 left of it, 3 above it.
        int firstCol = gridColumn(currentPiece1);
        int firstRow = gridRow(currentPiece1);
        int secondCol = gridColumn(currentPiece2);
        int secondRow = gridRow(currentPiece2);
        // Rotation needs both pieces above row 10 and still falling. Each orientation checks its
        // target cells and may nudge the pair off a wall or swap the two pieces instead.
        switch (pendingMove)
        {
        case 2: // rotate
            if ((secondRow < 10) && (firstRow < 10) && currentPiece1.running && currentPiece2.running)
            {
                // From 2, currentPiece2 moves up and right into the cell above currentPiece1; both
                // cells in the row above must be free and the pair below row 0.
                if (orientation == 2)
                {
                    if (gridRow(currentPiece2) > 0 && (grid[(secondCol) * 11 + (secondRow - 1)] == null) && (grid[(secondCol + 1) * 11 + (secondRow - 1)] == null))
                    {
                        orientation = rotatePair(orientation);
                    }
                }
                else if (orientation == 3)
                {
                    // From 3, currentPiece2 swings down to the right of currentPiece1. If that
                    // cell is taken the pair moves left when it can; otherwise both move up and
                    // rotate twice, through 0 to 1, which swaps them: currentPiece1 ends in
                    // currentPiece2's old cell and currentPiece2 below it.
                    if (secondCol < 5)
                    {
                        if (grid[(secondCol + 1) * 11 + (secondRow + 1)] == null)
                        {
                            orientation = rotatePair(orientation);
                        }
                        else if ((secondCol > 0) && (grid[(firstCol - 1) * 11 + (firstRow)] == null))
                        {
                            currentPiece1.moveLeft();
                            currentPiece2.moveLeft();
                            orientation = rotatePair(orientation);
                        }
                        else
                        {
                            currentPiece1.moveUp();
                            currentPiece2.moveUp();
                            orientation = rotatePair(orientation);
                            orientation = rotatePair(orientation);
                        }
                    }
                    else if (secondCol == 5)
                    {
                        // At the right wall there is no cell to the right, so only the move left
                        // or the swap remain.
                        if (grid[(firstCol - 1) * 11 + (firstRow)] == null)
                        {
                            currentPiece1.moveLeft();
                            currentPiece2.moveLeft();
                            orientation = rotatePair(orientation);
                        }
                        else
                        {
                            currentPiece1.moveUp();
                            currentPiece2.moveUp();
                            orientation = rotatePair(orientation);
                            orientation = rotatePair(orientation);
                        }
                    }
                }
                else if (orientation == 0)
                {
                    // From 0, currentPiece2 moves down and left to below currentPiece1; the cells
                    // below both pieces must be free.
                    if ((secondRow < 10) && (grid[secondCol * 11 + (secondRow + 1)] == null) && (grid[(secondCol - 1) * 11 + (secondRow + 1)] == null))
                    {
                        orientation = rotatePair(orientation);
                    }
                }
                else if (orientation == 1)
                {
                    // From 1, currentPiece2 swings up to the left of currentPiece1, with a move
                    // right or a swap through 2 to 3 when blocked, mirroring orientation 3.
                    if (secondCol > 0)
                    {
                        if (grid[(secondCol - 1) * 11 + (secondRow)] == null)
                        {
                            orientation = rotatePair(orientation);
                        }
                        else if ((firstCol < 5) && (grid[(firstCol + 1) * 11 + (firstRow)] == null))
                        {
                            currentPiece1.moveRight();
                            currentPiece2.moveRight();
                            orientation = rotatePair(orientation);
                        }
                        else
                        {
                            currentPiece1.moveDown();
                            currentPiece2.moveDown();
                            orientation = rotatePair(orientation);
                            orientation = rotatePair(orientation);
                        }
                    }
                    else if (secondCol == 0)
                    {
                        // At the left wall only the move right or the swap remain.
                        if (grid[(firstCol + 1) * 11 + (firstRow)] == null)
                        {
                            currentPiece1.moveRight();
                            currentPiece2.moveRight();
                            orientation = rotatePair(orientation);
                        }
                        else
                        {
                            currentPiece1.moveDown();
                            currentPiece2.moveDown();
                            orientation = rotatePair(orientation);
                            orientation = rotatePair(orientation);
                        }
                    }
                }
            }
            break;
        case 3: // drop
            // A drop switches to the fast speed, after which handleGameKey stores no more keys for
            // this pair.
            dropSpeed = speeds[0];
            break;
        case 4: // left
            // Each piece needs the cell beside it free; falling pieces are not in the grid, so a
            // side by side pair only needs the outer cell.
            if ((firstCol > 0) && (secondCol > 0) && (grid[(firstCol - 1) * 11 + (firstRow)] == null) && (grid[(secondCol - 1) * 11 + (secondRow)] == null))
            {
                currentPiece1.moveLeft();
                currentPiece2.moveLeft();
            }
            break;
        case 5: // right
            if ((firstCol < 5) && (secondCol < 5) && (grid[(firstCol + 1) * 11 + (firstRow)] == null) && (grid[(secondCol + 1) * 11 + (secondRow)] == null))
            {
                currentPiece1.moveRight();
                currentPiece2.moveRight();
            }
            break;
        default:
            break;
        }
        // Cleared so that each stored key acts once.
        pendingMove = -1;
    }
    
    /** draws every piece in the grid. **/
    private static void paintGrid(final Graphics g)
    {
        // Scans each column from the bottom up and draws every placed piece.
        for (int i = 0; i < 6; i++)
        {
            for (int j = 10; j >= 0; j--)
            {
                if (grid[i * 11 + j] != null)
                {
                    grid[i * 11 + j].drawActor(g);
                }
            }
        }
    }

    /** draw the background and *then* the score box labels. **/
    private static void paintBackground(final Graphics g)
    {
        g.drawImage(images[12], originX, originY, 0);
        paintScoreBox(g);
    }

    // draws the labels of the score box; their positions depend on the theme and screen size.
    private static void paintScoreBox(final Graphics g)
    {
        // digitWidth is one tenth of the digit strip, which holds ten digits side by side.
        final int digitWidth = images[25].getWidth()/10;
        // Label color per theme; theme 3 uses black.
        final int labelColor;
        if (themeId == 0)
        {
            labelColor = 0x2F663A;
        }
        else if (themeId == 1)
        {
            labelColor = 0x781919;
        }
        else if (themeId == 2)
        {
            labelColor = 0x9F9AA2;
        }
        else
        {
            labelColor = 0;
        }
        // The three labels sit at fixed pixel offsets per screen class and theme; theme 2 moves
        // its top label left a few pixels when its text would run past the screen edge.
        int labelX, labelY, scoreX, scoreY, levelX, levelY, anchor;
        if (!tinyScreen && !smallScreen)
        {
            if (mediumScreen)
            {
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                if (themeId == 0)
                {
                    labelX = originX + 134;
                    labelY = boardY + 30;
                    scoreX = originX + 114;
                    scoreY = boardY + 84;
                    levelX = originX + 134;
                    levelY = boardY + 142;
                }
                else if (themeId == 1)
                {
                    labelX = originX + 135;
                    labelY = boardY + 29;
                    scoreX = originX + 118;
                    scoreY = boardY + 84;
                    levelX = originX + 131 + (digitWidth >> 1);
                    levelY = boardY + 142;
                }
                else if (themeId == 2)
                {
                    if (originX + 136 + currentFont.stringWidth(SaveStore.getMessage(26)) > screenWidth)
                    {
                        labelX = originX + 133;
                    }
                    else
                    {
                        labelX = originX + 136;
                    }
                    labelY = boardY + 28;
                    scoreX = originX + 115;
                    scoreY = boardY + 92;
                    levelX = originX + 137;
                    levelY = boardY + 157;
                }
                else
                {
                    anchor = Graphics.BOTTOM | Graphics.HCENTER;
                    labelX = originX + 153;
                    labelY = boardY + 36;
                    scoreX = originX + 134;
                    scoreY = boardY + 95;
                    levelX = originX + 147 + (digitWidth >> 1);
                    levelY = boardY + 152;
                }
            }
            else if (largeScreen)
            {
                anchor = Graphics.BOTTOM | Graphics.HCENTER;
                if (themeId == 1)
                {
                    labelX = originX + 145;
                    labelY = boardY + 31;
                    scoreX = originX + 131;
                    scoreY = boardY + 87;
                    levelX = originX + 140 + (digitWidth >> 1);
                    levelY = boardY + 143;
                }
                else
                {
                    labelX = originX + 211;
                    labelY = boardY + 42;
                    scoreX = originX + 185;
                    scoreY = boardY + 117;
                    levelX = originX + 203;
                    levelY = boardY + 192;
                }
            }
            else //fullsize
            {
                anchor = Graphics.BOTTOM | Graphics.HCENTER;
                if (themeId == 0)
                {
                    labelX = originX + 213;
                    labelY = boardY + 39;
                    scoreX = originX + 190;
                    scoreY = boardY + 123;
                    levelX = originX + 211;
                    levelY = boardY + 201;
                }
                else if (themeId == 1)
                {
                    labelX = originX + 213;
                    labelY = boardY + 40;
                    scoreX = originX + 190;
                    scoreY = boardY + 123;
                    levelX = originX + 210;
                    levelY = boardY + 200;
                }
                else if (themeId == 2)
                {
                    anchor = Graphics.BOTTOM | Graphics.LEFT;
                    if (originX + 198 + currentFont.stringWidth(SaveStore.getMessage(26)) > screenWidth)
                    {
                        labelX = originX + 193;
                    }
                    else
                    {
                        labelX = originX + 198;
                    }
                    labelY = boardY + 42;
                    scoreX = originX + 169;
                    scoreY = boardY + 135;
                    levelX = originX + 197;
                    levelY = boardY + 229;
                }
                else
                {
                    labelX = originX + 219;
                    labelY = boardY + 53;
                    scoreX = originX + 195;
                    scoreY = boardY + 139;
                    levelX = originX + 217;
                    levelY = boardY + 221;
                }
            }
        }
        else
        {
            anchor = Graphics.BOTTOM | Graphics.HCENTER;
            if (themeId == 0)
            {
                if (tinyScreen)
                {
                    labelX = originX + 109;
                    labelY = boardY + 14;
                    scoreX = originX + 89;
                    scoreY = boardY + 54;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 97;
                }
                else
                {
                    labelX = originX + 107;
                    labelY = boardY + 10;
                    scoreX = originX + 87;
                    scoreY = boardY + 55;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 100;
                }
            }
            else if (themeId == 1)
            {
                if (tinyScreen)
                {
                    labelX = originX + 107;
                    labelY = boardY + 10;
                    scoreX = originX + 87;
                    scoreY = boardY + 55;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 100;
                }
                else
                {
                    labelX = originX + 107;
                    labelY = boardY + 11;
                    scoreX = originX + 87;
                    scoreY = boardY + 56;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 101;
                }
            }
            else if (themeId == 2)
            {
                if (tinyScreen)
                {
                    labelX = originX + 107;
                    labelY = boardY + 16;
                    scoreX = originX + 88;
                    scoreY = boardY + 56;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 95;
                }
                else
                {
                    labelX = originX + 107;
                    labelY = boardY + 19;
                    scoreX = originX + 88;
                    scoreY = boardY + 59;
                    levelX = originX + 105 + (digitWidth >> 1);
                    levelY = boardY + 98;
                }
            }
            else 
            {
                labelX = originX + 109;
                labelY = boardY + 25;
                scoreX = originX + 91;
                scoreY = boardY + 68;
                levelX = originX + 107 + (digitWidth >> 1);
                levelY = boardY + 110;
            } 
        }
        // Shifts the score label right by half the width of six digits laid one pixel apart: with
        // 10-pixel digits that is (10 + 45) / 2 = 27.
        if (themeId != 0 || !mediumScreen || !largeScreen)
        {
        	scoreX += (digitWidth+(digitWidth-1)*5)>>1;
        }
        g.setColor(labelColor);
        g.drawString(SaveStore.getMessage(26), labelX, labelY, anchor);
        g.drawString(SaveStore.getMessage(39), scoreX, scoreY, anchor);
        g.drawString(SaveStore.getMessage(20), levelX, levelY, anchor);

    }
    
    /** draw the level indicator. **/
    private static void paintLevelDisplay(final Graphics g)
    {
        final int y; //drawing y position on screen
        final int x; //drawing x position on screen
        // Repaints one digit cell: the background is restored under the clip, then the strip is
        // shifted left by speedLevel digit widths so column speedLevel shows. With 10-pixel digits
        // and level 3 the strip starts 30 pixels left of x.
        final int height = images[25].getHeight(),
        digitWidth = images[25].getWidth()/10;
        // The digit position is a fixed offset per screen class and theme; the larger layouts
        // measure from originY, the small ones from boardY.
        if (!tinyScreen && !smallScreen)
        {
            if (mediumScreen)
            {
                if (themeId != 0 && themeId != 1)
                {
                    if (themeId == 2)
                    {
                        x = originX + 148;
                        y = originY + 163;
                    }
                    else
                    {
                        x = originX + 146;
                        y = originY + 158;
                    }
                }
                else
                {
                    x = originX + 139;
                    y = originY + 146;
                }
            }
            else if (largeScreen)
            {
                if (themeId == 1)
                {
                    x = originX + 139;
                    y = originY + 146;
                }
                else
                {
                    x = originX + 196;
                    y = originY + 204;
                }
            }
            else if (themeId == 3)
            {
                x = originX + 211;
                y = originY + 231;
            }
            else if (themeId == 2)
            {
                x = originX + 210;
                y = originY + 239;
            }
            else if (themeId == 1)
            {
                x = originX + 201;
                y = originY + 208;
            }
            else
            {
                x = originX + 204;
                y = originY + 209;
            }
        }
        else if (themeId == 0)
        {
            if (tinyScreen)
            {
                x = originX + 104;
                y = boardY + 105;
            }
            else
            {
                x = originX + 104;
                y = boardY + 108;
            }
        }
        else if (themeId == 1)
        {
            x = originX + 104;
            y = boardY + 108;
        }
        else if (themeId == 2)
        {
            if (tinyScreen)
            {
                x = originX + 104;
                y = boardY + 102;
            }
            else
            {
                x = originX + 103;
                y = boardY + 105;
            }
        }
        else 
        {
            x = originX + 106;
            y = boardY + 113;
        }
        
        g.setClip(x, y, digitWidth, height);
        g.drawImage(images[0], originX, originY, 0);
        g.setClip(x, y, digitWidth, height);
        g.drawImage(images[25], x - (digitWidth*speedLevel), y, Graphics.TOP | Graphics.LEFT);
    }

    /** draws the preview of the next pair of pieces. **/
    private static void paintPreview(final Graphics g)
    {
        
        int y, x;
        // The preview strip holds five piece images side by side; each next piece shows the column
        // given by its getState.
        final int height = images[24].getHeight(), width = images[24].getWidth()/5;
        
        if (!tinyScreen && !smallScreen)
        {
            if (mediumScreen)
            {
                if (themeId != 0 && themeId != 1)
                {
                    if (themeId == 2)
                    {
                        x = originX + 141;
                        y = originY + 37;
                    }
                    else
                    {
                        x = originX + 137;
                        y = originY + 42;
                    }
                }
                else
                {
                    x = originX + 132;
                    y = originY + 37;
                }
            }
            else if (largeScreen)
            {
                if (themeId == 1)
                {
                    x = originX + 132;
                    y = originY + 37;
                }
                else
                {
                    x = originX + 191;
                    y = originY + 54;
                }
            }
            else if (themeId == 3)
            {
                x = originX + 199;
                y = originY + 61;
            }
            else if (themeId == 2)
            {
                x = originX + 201;
                y = originY + 54;
            }
            else 
            {
                x = originX + 192;
                y = originY + 51;
            }
        }
        else if (themeId == 0)
        {
            if (tinyScreen)
            {
                x = originX + 95;
                y = boardY + 20;
            }
            else
            {
                x = originX + 95;
                y = boardY + 17;
            }
        }
        else if (themeId == 1)
        {
            x = originX + 95;
            y = boardY + 17;
        }
        else if (themeId == 2)
        {
            x = originX + 95;
            if (tinyScreen)
            {
                y = boardY + 22;
            }
            else
            {
                y = boardY + 25;
            }
        }
        else 
        {
            x = originX + 96;
            y = boardY + 29;
        }
        
        // Both preview cells are cleared to the background first; theme 1 on compact layouts trims
        // a pixel from each side.
        if (compactLayout && themeId == 1)
        {
            g.setClip(x + 1, y, (width << 1) - 2, height);
        }
        else
        {
            g.setClip(x, y, width << 1, height);
        }
        g.drawImage(images[0], originX, originY, 0);
        g.setClip(x, y, width, height);
        
        // Each cell is clipped to one image width so only the chosen column shows.
        g.drawImage(images[24], x - nextPieces[0].getState()*width, y, 0);
        x = x + width;
        g.setClip(x, y, width, height);
        g.drawImage(images[24], x - nextPieces[1].getState()*width, y, 0);
        previewDirty = false;
    }

    /** draws the score digits and then the level indicator. **/
    private static void paintScoreValue(final Graphics g)
    {
        int x, y;
        final int height = images[25].getHeight(),
        digitWidth = images[25].getWidth()/10;
        final int width = digitWidth+(digitWidth-1)*4;
        final int spacing = digitWidth-1;
        
        final String scoreValue = Integer.toString(score);
        final int scoreLength = scoreValue.length();
        
        if (!tinyScreen && !smallScreen)
        {
            if (mediumScreen)
            {
                if (themeId != 0 && themeId != 1)
                {
                    if (themeId == 2)
                    {
                        x = originX + 140;
                        y = originY + 99;
                    }
                    else
                    {
                        x = originX + 136;
                        y = originY + 102;
                    }
                }
                else
                {
                    x = originX + 133;
                    y = originY + 91;
                }
            }
            else if (largeScreen)
            {
                if (themeId == 1)
                {
                    x = originX + 133;
                    y = originY + 91;
                }
                else
                {
                    x = originX + 188;
                    y = originY + 128;
                }
            }
            else if (themeId != 0 && themeId != 1)
            {
                if (themeId == 2)
                {
                    x = originX + 198;
                    y = originY + 145;
                }
                else
                {
                    x = originX + 198;
                    y = originY + 149;
                }
            }
            else
            {
                x = originX + 193;
                y = originY + 132;
            }
        }
        else if (themeId == 0)
        {
            if (tinyScreen)
            {
                x = originX + 90;
                y = boardY + 63;
            }
            else
            {
                x = originX + 90;
                y = boardY + 64;
            }
        }
        else if (themeId == 1)
        {
            x = originX + 90;
            y = boardY + 64;
        }
        else if (themeId == 2)
        {
            if (tinyScreen)
            {
                y = boardY + 59;
                x = originX + 94;
            }
            else
            {
                y = boardY + 63;
                x = originX + 93;
            }
        }
        else 
        {
            y = boardY + 72;
            x = originX + 94;
        }
        // Centres the digits in the field: with 10-pixel digits the field is 46 wide and the step
        // 9. For 250, three digits, digitX is x + 23 - 9, then 4 more to the left for an odd
        // count, so the digits cover x + 10 to x + 38.
        int digitX = x + (width >> 1) - ((scoreLength >> 1) * spacing);
        g.setClip(x, y, width, height);
        
        // Restores the background behind the whole field first, so a shorter number leaves no old
        // digits.
        g.drawImage(images[0], originX, originY, 0);
        if (scoreLength % 2 == 1)
        {
            digitX = digitX - (spacing>>1);
        }
        // Scores above 99999 use the smaller digit strip, 2 pixels lower.
        if (score > 99999)
        {
            // long scores use the smaller digits
            y+=2;
            
            final int smallDigitWidth = images[26].getWidth()/10;
            final int smallSpacing = smallDigitWidth-1;
            
            int smallDigitX = x + (width >> 1) - ((scoreLength >> 1) * smallSpacing);
            
            for (int i = 0; i < scoreLength; )
            {
                g.setClip(smallDigitX, y, smallDigitWidth, height);
                g.drawImage(images[26], smallDigitX - Integer.parseInt(""+scoreValue.charAt(i++))*smallDigitWidth, y, 0);
                smallDigitX += smallSpacing;
            }
        }
        else
        {
            for (int i = 0; i < scoreLength;)
            {
                g.setClip(digitX, y, digitWidth, height);
                // Each character is parsed to its digit and the strip shifted left by that many
                // digit widths under a one-digit clip.
                g.drawImage(images[25], digitX - Integer.parseInt(""+scoreValue.charAt(i++))*digitWidth, y, 0);
                digitX += spacing;
            }
        }
        // The level digit is repainted with every score update.
        paintLevelDisplay(g);
    }

    /** handles a key during the game; key 6 ends the game, other keys are stored for the falling pair. **/
    public static void handleGameKey(final int keyCode)
    {
        // Key 6 leaves the game; since freshStart is false during play, this returns to the main
        // menu with the game kept for Continue.
        if (keyCode == 6)
        {
            endGameOrRestart();
        }
        else if (dropSpeed != speeds[0])
        {
            // Keys are stored only outside a fast drop; the last one before the next frame wins.
            pendingMove = keyCode;
        }
    }
    
    /** ends the game for good, so it cannot be continued. **/
    private static void gameOver()
    {
        // Ending for good: freshStart true makes endGameOrRestart show the score screens and the
        // main menu offer New game.
        freshStart = true;
        endGameOrRestart();
    }
    /** sets all the game grid locations to null. **/
    private static void clearGrid()
    {
        for (int i = 0; i < 6; i++)
        {
            for (int j = 0; j < 10 + 1; j++)
            {
                grid[i * (10 + 1) + j] = null;
            }
        }
    }
    
    private static void clearPath()
    {
        // All 30 column/row pairs are set to -1; isVisited stops at the first -1, so it marks the
        // end of the path.
        for (int i = 0; i < 30; i++)
        {
            path[i * 2 + 0] = -1;
            path[i * 2 + 1] = -1;
        }
    }
    
    /** moves the second piece of the pair one step around the first and returns the new orientation. **/
    private static int rotatePair(final int o)
    {
        // Moves currentPiece2 one cell down or up, in 1/32 pixel, then one column: from 0, right
        // of the first piece, it goes down and left to below it; from 1 up and left to its left;
        // from 2 up and right to above it; from 3 down and right back to its right.
        if (o == 0)
        {
            currentPiece2.shiftY(cellSize << 5);
            currentPiece2.moveLeft();
            return 1;
        }
        else if (o == 1)
        {
            currentPiece2.shiftY(-cellSize << 5);
            currentPiece2.moveLeft();
            return 2;
        }
        else if (o == 2)
        {
            currentPiece2.shiftY(-cellSize << 5);
            currentPiece2.moveRight();
            return 3;
        }
        else
        {
            currentPiece2.shiftY(cellSize << 5);
            currentPiece2.moveRight();
            return 0;
        }
    }

    /** the grid column of a piece. **/
    private static int gridColumn(final Actor a)
    {
        // Integer division of the offset from boardX: with boardX 12 and 12-pixel cells, x 48 is
        // column 3.
        return (a.getPosX() - boardX) / cellSize;
    }
    /** the grid row of a piece; a piece between rows counts as being in the lower one. **/
    private static int gridRow(final Actor c)
    {
        // Returns the row of the piece. A piece between two rows counts as being in the lower one.
        // With 20-pixel cells, an offset of 40 from the grid top is row 2, and an offset of 45
        // is row 3.
        if (isAligned(c))
        {
            return (c.getPosY() - c.getGridTop()) / cellSize;
        }
        return ((c.getPosY() - c.getGridTop()) / cellSize)+1;
    }
    
    /** moves the single piece into a random column. **/
    private static void moveToRandomColumn()
    {
        // randomInt(5) picks one of the six columns 0 to 5; the loop moves a step at a time until
        // gridColumn reports that column.
        int columnFrom = randomInt(5);
        while (gridColumn(singlePiece) != columnFrom)
        {
            if (gridColumn(singlePiece) < columnFrom)
            {
                singlePiece.moveRight();
            }
            else
            {
                singlePiece.moveLeft();
            }
        }
    }

    /** starts the next piece: now and then a single piece, otherwise the previewed pair. **/
    private static void spawnPiece()
    {
        // A single piece comes with a chance of 1 in 80 / speedLevel + 1: 1 in 81 at level 1, 1 in
        // 9 at level 9. It starts in a random column and falls at full speed.
        if (randomInt(80/speedLevel) == 0)
        {
            singlePiece = new Actor(1, 0);
            pairMode = false;
            moveToRandomColumn();
            dropSpeed = speeds[0];
        }
        else
        {
            pairMode = true;
            // A new pair needs the top cells of columns 2 and 3 free; otherwise the game is over.
            if (canSpawn())
            {
                currentPiece1 = nextPieces[0];
                currentPiece2 = nextPieces[1];
                // The promoted second piece is moved right of the first, as orientation 0
                // requires.
                currentPiece2.moveRight();
                orientation = 0;
                createPieces();
                // The pair falls at the current level's speed, which picks up any level gained in
                // the last clears.
                dropSpeed = speeds[speedLevel];
                previewDirty = true;
            }
            else
            {
                gameOver();
            }
        }
    }

    private static void createPieces()
    {
        nextPieces[0] = new Actor(0, 0);
        nextPieces[1] = new Actor(0, 0);
    }
    
    public static int randomInt(final int max)
    {
    	// Returns 0 to max inclusive: the remainder of a random int by max + 1 lies between -max
    	// and max, and abs folds it into 0 to max. randomInt(1) is 0 or 1.
    	return Math.abs(random.nextInt() % (max + 1));
    }

    private static void placePiece(final Actor thisPiece)
    {
        // Stores the piece in the cell its position gives, stops it and recomputes its connection
        // bits and those of its four neighbours, whose same-colored sides may now include it.
        final int col = gridColumn(thisPiece);
        final int row = gridRow(thisPiece);
        grid[col * (10 + 1) + row] = thisPiece;
        thisPiece.running = false;
        updatePieceBits(thisPiece);
        thisPiece.canWander = false;
        
        //the neighbours' connections change as well.
        if (col != 0)
        {
            if (grid[(col - 1) * (10 + 1) + row] != null)
            {
                updatePieceBits(grid[(col - 1) * (10 + 1) + row]);
            }
        }
        if (row != 10)
        {
            if (grid[col * (10 + 1) + (row + 1)] != null)
            {
                updatePieceBits(grid[col * (10 + 1) + (row + 1)]);
            }
        }
        if (col != 5)
        {
            if (grid[(col + 1) * (10 + 1) + row] != null)
            {
                updatePieceBits(grid[(col + 1) * (10 + 1) + row]);
            }
        }
        if (row != 0)
        {
            if (grid[col * (10 + 1) + (row - 1)] != null)
            {
                updatePieceBits(grid[col * (10 + 1) + (row - 1)]);
            }
        }
        // Anything still falling continues at full speed, including the other half of a pair.
        dropSpeed = speeds[0];
    }

    /** true while the top cells of the two middle columns are free. **/
    private static boolean canSpawn()
    {
        return (grid[2 * (10 + 1) + 0] == null && grid[3 * (10 + 1) + 0] == null);
    }

    /**
     * updates the connections of every piece in each column,
     * from the bottom up to the first empty cell.
     */
    private static void settleGrid()
    {
        for (int c = 0; c < 6; c++)
        {
            // Stops at a column's first empty cell from the bottom, so pieces above a gap keep
            // their bits; pieces with side 1 are skipped.
            for (int r = 10; r >= 0 && grid[c * (10 + 1) + r] != null; r--)
            {
                if (grid[c * (10 + 1) + r].getSide() != 1)
                {
                    updatePieceBits(grid[c * (10 + 1) + r]);
                }
            }
        }
    }

    /**
     * sets the connection bits of a piece from the neighbours of the same
     * color: 8 above, 4 below, 2 right, 1 left.
     **/
    private static void updatePieceBits(final Actor piece)
    {
        // Only side 0 pieces get bits; a piece with same-colored neighbours above and to the right
        // gets 8 + 2 = 10.
        if (piece.getSide() == 0)
        {
            final int col = gridColumn(piece),
            row = gridRow(piece),
            color = piece.getState();
            int leftSet = 0,
            rightSet = 0,
            belowSet = 0,
            aboveSet = 0,
            bits = 0;
            if (col != 0) //left neighbor
            {
                if (grid[(col - 1) * (10 + 1) + row] != null)
                    if (color == grid[(col - 1) * (10 + 1) + row].getState())
                        leftSet = 1;
            }
            if (row != 0) //neighbor above
            {
                if (grid[col * (10 + 1) + (row - 1)] != null)
                    if (color == grid[col * (10 + 1) + (row - 1)].getState())
                        aboveSet = 1;
            }
            if (col != 5) //right neighbor
            {
                if (grid[(col + 1) * (10 + 1) + row] != null)
                    if (color == grid[(col + 1) * (10 + 1) + row].getState())
                        rightSet = 1;
            }
            if (row != 10) //neighbor below
            {
                if (grid[col * (10 + 1) + (row + 1)] != null)
                    if (color == grid[col * (10 + 1) + (row + 1)].getState())
                        belowSet = 1;
            }
            if (aboveSet != 0)
                bits += 8;
            if (belowSet != 0)
                bits += 4;
            if (rightSet != 0)
                bits += 2;
            if (leftSet != 0)
                bits++;
            piece.setConnections(bits);
        }
    }

    /**
     * Aligned when its offset from the grid top is a whole number of cells.
     */
    private static boolean isAligned(final Actor piece)
    {
        return (piece.getPosY() - piece.getGridTop()) % cellSize == 0;
    }

    private static void deactivateGame()
    {
        gameActive = false;
    }

    /**
     * Scans the path pairs up to the first -1 and compares the piece's column and row with each.
     */
    private static boolean isVisited(final Actor pieceCheck)
    {
        for (int i = 0; path[i * 2 + 0] != -1; i++)
            if (gridColumn(pieceCheck) == path[i * 2 + 0])
                if (gridRow(pieceCheck) == path[i * 2 + 1])
                    return true;
        return false;
    }

    /**
     * recursively adds the piece and its unvisited neighbours of the same color
     * (or with side 1) to the path; returns the new path length.
     **/
    private static int collectMatch(final Actor matchingStart, int pathLength)
    {
        // A depth-first flood fill from the piece: it records the piece's cell, then follows left,
        // up, right and down neighbours that aren't flagged placed and either share the piece's
        // state or have side 1. Each call compares neighbours with its own piece, so past a side 1
        // piece the fill continues with that piece's state.
        final int row = gridRow(matchingStart);
        final int col = gridColumn(matchingStart);
        path[pathLength * 2 + 0] = col;
        path[pathLength * 2 + 1] = row;
        pathLength++;
        
        if (col != 0)
        {
            if (grid[(col - 1) * (10 + 1) + row] != null && !grid[(col - 1) * (10 + 1) + row].placed)
                if ((grid[(col - 1) * (10 + 1) + row].getState() == matchingStart.getState()) || (grid[(col - 1) * (10 + 1) + row].getSide() == 1))
                    if (!isVisited(grid[(col - 1) * (10 + 1) + row]))
                    {
                        pathLength = collectMatch(grid[(col - 1) * (10 + 1) + row], pathLength);

                    }
        }
        if (row != 0)
        {
            if (grid[col * (10 + 1) + (row - 1)] != null && !grid[col * (10 + 1) + (row - 1)].placed)
                if ((grid[col * (10 + 1) + (row - 1)].getState() == matchingStart.getState()) || grid[col * (10 + 1) + (row - 1)].getSide() == 1)
                    if (!isVisited(grid[col * (10 + 1) + (row - 1)]))
                    {
                        pathLength = collectMatch(grid[col * (10 + 1) + (row - 1)], pathLength);

                    }
        }

        if (col != 5)
        {
            if (grid[(col + 1) * (10 + 1) + row] != null && !grid[(col + 1) * (10 + 1) + row].placed)
                if ((grid[(col + 1) * (10 + 1) + row].getState() == matchingStart.getState()) || (grid[(col + 1) * (10 + 1) + row].getSide() == 1))
                    if (!isVisited(grid[(col + 1) * (10 + 1) + row]))
                    {
                        pathLength = collectMatch(grid[(col + 1) * (10 + 1) + row], pathLength);
                    }
        }
        if (row != 10)
        {
            if (grid[col * (10 + 1) + (row + 1)] != null && !grid[col * (10 + 1) + (row + 1)].placed)
                if ((grid[col * (10 + 1) + (row + 1)].getState() == matchingStart.getState()) || (grid[col * (10 + 1) + (row + 1)].getSide() == 1))
                    if (!isVisited(grid[col * (10 + 1) + (row + 1)]))
                    {
                        pathLength = collectMatch(grid[col * (10 + 1) + (row + 1)], pathLength);

                    }
        }
        
        return pathLength;
    }
    
    // Clears connecting matches starting from the most recently placed pair.
    private static void clearMatches()
    {
        if (gameActive)
        {
            // groupSize counts every piece in the group and count only those with side 0. A group
            // needs at least four of these to be cleared. The side 1 pieces in it are scored as
            // connects.
            int count = 0, count2 = 0, groupSize = collectMatch(currentPiece1, 0);
            if (groupSize >= 4)
            {
                for (int i = groupSize - 1; i >= 0; i--)
                {
                    Actor currentPiece = grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]];
                    if (currentPiece.getSide() == 0)
                    {
                    	++count;
                    }
                }
            }
            if (count >= 4)
            {
                // Each piece of the group has its place called and its cell emptied; those empty
                // cells are what the lift pass scans for.
                addScore(count, groupSize - count);
                for (int i = groupSize - 1; i >= 0; i--)
                {
                    grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]].place();
                    grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]] = null;
                }
                // comboLevel rises once per pass: a second group cleared in the same pass finds
                // comboLevel already above lastCombo and leaves it.
                if (comboLevel == lastCombo)
                {
                    comboLevel++;
                }
            }
            clearPath();// clear the array
            // currentPiece2 is checked only if its cell is still filled, as the group of
            // currentPiece1 may have taken it.
            if (grid[gridColumn(currentPiece2) * (10 + 1) + gridRow(currentPiece2)] != null)
            {
                groupSize = collectMatch(currentPiece2, 0);
                if (groupSize >= 4)
                {
                    for (int i = groupSize - 1; i >= 0; i--)
                    {
                        Actor currentPiece = grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]];
                        if (currentPiece.getSide() == 0)
                        {
                            ++count2;
                        }
                    }
                }
                if (count2 >= 4)
                {
                    addScore(count2, groupSize - count2);
                    for (int i = groupSize - 1; i >= 0; i--)
                    {
                        grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]].place();
                        grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]] = null;
                    }
                    if (comboLevel == lastCombo)
                    {
                        comboLevel++;
                    }
                }
                clearPath();// clear the array
            }
        }
    }

    /**
     * clears all matches in the grid, walking each column from the bottom up to the first empty cell.
     */
    private static void clearAllMatches()
    {
        if (gameActive)
        {
            for (int c = 0; c < 6; c++)
            {
                for (int r = 10; r >= 0 && grid[c * (10 + 1) + r] != null; r--)
                {
                    // Side 1 pieces never start a group, but collectMatch takes them in when they
                    // touch one.
                    if (grid[c * (10 + 1) + r].getSide() != 1 && !grid[c * (10 + 1) + r].placed)
                    {
                        int count = 0, groupSize = collectMatch(grid[c * (10 + 1) + r], 0);
                        if (groupSize >= 4)
                        {
                            for (int i = groupSize - 1; i >= 0; i--)
                            {
                                Actor currentPiece = grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]];
                                if (currentPiece.getSide() == 0)
                                {
                                    count++;
                                }
                            }
                        }
                        if (count >= 4)
                        {
                            addScore(count, groupSize - count);
                            for (int i = groupSize - 1; i >= 0; i--)
                            {
                                grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]].place();
                                grid[path[i * 2 + 0] * (10 + 1) + path[i * 2 + 1]] = null;
                            }
                            if (comboLevel == lastCombo)
                            {
                                comboLevel++;
                            }
                        }
                        clearPath();// clear the array
                    }
                }
            }
        }
    }
    
    // Checks whether the cell below the piece is taken.
    private static boolean hasPieceBelow(final Actor c)
    {
        // Looks at the next row down in the same column.
        return grid[(gridColumn(c)) * (10 + 1) + (gridRow(c) + 1)] != null;
    }
    
    private static void addScore(final int count, final int connects)
    {
        scoreDirty = true;
        // Four cleared pieces with one side 1 piece at level 2 give (40 + 15) * 2 = 110 points; at
        // comboLevel 3 the score grows by 330 and the log shows 3*110.
        final int points = (count * 10 + connects * 15) * speedLevel;
        score += comboLevel * points;
        comboLog[comboCount << 1] = comboLevel;
        comboLog[(comboCount << 1) + 1] = points;
        comboCount++;
        // Freezes the board for 9 frames, about 360 ms, while the points show.
        comboTimer = 9;
        if (soundMode == 1 || soundMode == 3)
        {
            soundQueued = true;
        }

        // The level only rises: each rung applies only when the level is at most that rung, so
        // level 5 with a score of 3000 stays 5, while a score of 2500 from level 1 gives level 3.
        // dropSpeed picks up the new level when the next pair spawns.
        if (score < 800 && speedLevel <= 1)
        {
            speedLevel = 1;
        }
        else if (score < 2400 && speedLevel <= 2)
        {
            speedLevel = 2;
        }
        else if (score < 4800 && speedLevel <= 3)
        {
            speedLevel = 3;
        }
        else if (score < 7000 && speedLevel <= 4)
        {
            speedLevel = 4;
        }
        else if (score < 11000 && speedLevel <= 5)
        {
            speedLevel = 5;
        }
        else if (score < 15800 && speedLevel <= 6)
        {
            speedLevel = 6;
        }
        else if (score < 21400 && speedLevel <= 7)
        {
            speedLevel = 7;
        }
        else if (score < 28800 && speedLevel <= 8)
        {
            speedLevel = 8;
        }
        else
        {
            speedLevel = 9;
        }
    }
    
    /** Checks if the next movement of the item will pass into a new cell. **/
    private static boolean isPastLine(final Actor piece)
    {
        // Compares the offset within the cell now with the offset after one more step; a smaller
        // remainder after the step means the piece would cross into the next cell. With 20-pixel
        // cells, 18 pixels in and a step to 22 gives 2 < 18.
        return ((piece.getPosY() - piece.getGridTop()) % cellSize) >
                (((piece.getPosYFine() + dropSpeed) >> 5) - piece.getGridTop()) % cellSize;
    }
    
    // Manages the motion of a falling piece.
    private static void advancePiece(final Actor current)
    {
        // An aligned piece in row 10 or resting on a piece is placed where it is.
        if (isAligned(current) && ((gridRow(current) == 10) || (hasPieceBelow(current))))
        {
            placePiece(current);
        }
        else if (isPastLine(current))
        {
            // A piece about to cross a cell line is snapped exactly onto it when it would pass the
            // floor or a piece below, then placed, so a large step never sinks it into a filled
            // cell.
            if (gridRow(current) == 10)
            {
            	// Shifts by the distance, in 1/32 pixel, to the top of row 10, ten cells below the
            	// grid top.
            	current.shiftY(((10 * cellSize + current.getGridTop()) - current.getPosY()) << 5);
                placePiece(current);
            }
            else if (hasPieceBelow(current))
            {
            	// Shifts so that the piece's bottom meets the top of the piece below it.
            	current.shiftY((grid[gridColumn(current) * (10 + 1) + (gridRow(current) + 1)].getPosY() - (current.getPosY() + cellSize)) << 5);
                placePiece(current);
            }
            else
            {
            	current.shiftY(dropSpeed);
            }
        }
        else
        {
            current.shiftY(dropSpeed);
        }
    }
    
    // Stops the threads and sounds and suspends a running game so it can be
    // continued later.
    public synchronized void pauseGame()
    {
        // On the error screen a pause quits, unless destroyApp has already stopped the threads and
        // the phone hides the canvas of the quitting MIDlet. Otherwise a running game is suspended,
        // so it returns as "Continue game", and both threads stop until resumeGame starts new ones.
        if (state == 13 && gameThread != null)
        {
            destroyApp(true);
        }
        else
        {
            stopThreads();
            if (gameActive)
            {
                endGameOrRestart();
            }
            GameView.stopAllSounds();
        }
    }

    public synchronized void resumeGame()
    {
        // Creates new threads for the fields that pauseGame cleared.
        startThreads();
    }
    
    // Ends the game and proceeds with high score handling, or, if the game
    // may be continued, returns to the main menu.
    private static void endGameOrRestart()
    {
        // gameActive is cleared first, so the sprites return to full-screen bounds.
        gameActive = false;
        if (freshStart)
        {
            currentItem = SaveStore.getMessage(25); // "New Game"
            // Beating the fifth score leads to name entry, otherwise to the final score screen.
            if (score > SaveStore.scores[4])
            {
                state = 8; // enter name first
                QuadraPop.needsRedraw = true;
                currentItem = SaveStore.getMessage(13);
            } 
            else
            {
                state = 7; // just show the score
                QuadraPop.needsRedraw = true;
            }
           
        }
        else
        {
            currentItem = SaveStore.getMessage(35); // "Continue game"
            state = 1; // go to the main menu
            QuadraPop.needsRedraw = true;
        }
        // The menu music restarts in modes 1 and 2.
        if (GameView.soundEnabled && (soundMode == 1 || soundMode == 2))
        {
            GameView.stopAllSounds();
            GameView.queueSound(5); // main menu music
        }
    }
    
}
