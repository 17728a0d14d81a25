/*
 * Runs a snooker-style cue game on a MIDP GameCanvas, with a cue ball (ball 0), ten reds (balls
 * 1–10) and six colours worth 2 to 7 points (balls 11–16) on a table spanning about ±12800 by
 * ±25600 units. updateState is the per-iteration entry point: in menu states it forwards to
 * GameController, and in play (gameState 1) it calls tickFrame. tickFrame runs updateInput and
 * updateAim, steps simulatePhysics while a shot rolls, and then uses decideShot and resolveShot to
 * score and pick the next state. The key callbacks mostly set bits in keyMask and flags such as
 * shootPressed, which updateInput turns into per-frame arrays that the aiming code reads. Most
 * state lives in fields, many of them static, shared by the callbacks, the update step and paint,
 * which draws the meshes into a back buffer, then the ball and aim sprites and the HUD. setState
 * loads images and meshes on entering play and releases them on leaving it, and startGame must run
 * before play because it allocates the key arrays.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Besides drawing, the canvas is the game's model and controller: the key callbacks, updateState
 * and paint all read and write the fields below, so a field touched from keyPressed can change
 * between two update steps.
 */
public final class PoolGameCanvas extends GameCanvas {
    /**
     * Timestamp of the current updateState call; updateState moves it into previousTime before
     * reading the clock, and startRound zeroes both.
     */
    public long currentTime;
    public long previousTime;
    /**
     * Milliseconds between the last two updateState calls; updateState divides 1000 by it to get
     * fps, so it also decides frameRate.
     */
    public static int frameDelta;
    /**
     * True only while setState runs loadResources; keyPressed drops every key and paint draws the
     * progress bar instead of the table while it is set.
     */
    private static boolean loading;
    /**
     * Step counter for the loading bar: paint scales the bar by loadProgress / 10, and
     * loadResources resets it to 0 before counting up as each resource group finishes.
     */
    private static int loadProgress;
    /**
     * Seventeen balls: index 0 is the cue ball, 1–10 the reds racked by setupLevel and 11–16 the
     * colours placed on their spots; bit 0x2 of state marks a ball as pocketed and off the table.
     */
    public Ball[] balls;
    /**
     * Created on the first entry into menu state 0 in setState; in menu states updateState calls
     * its update and uses the return value as the next game state.
     */
    private GameController menuSystem;
    /**
     * Set when a shot starts in playerMode 0, where setInputMode also autosaves; tickFrame
     * combines it with levelIndex 0 and no frames won to send a paused game to state 13.
     */
    private boolean ballInHandRequested;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Per-frame key levels in 20 slots filled by updateInput: 16 and 18 are keys 4 and 6 (or codes
     * -3 and -4), 17 and 19 keys 2 and 8 (or -1 and -2), and 0–4 keys 5, 1, 3, 7 and 9; each value
     * is 0 or up to 255.
     */
    private short[] keysNow;
    /**
     * Holds a slot's level only on the frame it went from 0 to non-zero, so stepwise settings such
     * as spin and cuePower change once per press.
     */
    private short[] keysPressed;
    /**
     * Copy of keysNow from the previous frame, used for the edge detection that fills keysPressed.
     */
    private short[] keysPrev;
    /**
     * Ramp counters for slots 16 and 18, growing by 4 per frame up to 255 while held, so turning
     * the cue speeds up the longer the key is held.
     */
    private short[] keysHeld;
    private SpriteRenderer renderer;
    /**
     * View matrix rebuilt each frame by updateAim; paint compares it with cameraTarget, a copy of
     * last frame's matrix, and redraws the mesh back buffer only when they differ.
     */
    private Matrix camera;
    private Matrix cameraTarget;
    /**
     * Projection scale passed to the renderer: 128 for the fixed overview used with
     * cameraFollowsCue, 192 behind the cue ball, 256 for the high view used when the followed ball
     * leaves the screen.
     */
    private int cameraZoom;
    private PolygonRenderer[] meshes;
    private boolean landscape;
    /**
     * Cue direction in the angle units of MathUtil.cosYaw, sinYaw and atan2; the keys turn it
     * while a human aims, and the solver or findNearestBall set it directly.
     */
    private int aimAngle;
    /**
     * Camera pitch, kept between -240 and 0 by updateAim; paint also adds it to each mesh's
     * rotation and uses minus its sine as the sprite tilt.
     */
    private int aimPitch;
    private int meshCount;
    /**
     * Eye and look-at points for the behind-ball and high cameras; updateAim writes them and
     * buildBasis turns them into the camera matrix.
     */
    private Vec3 cameraEye;
    private Vec3 cameraLook;
    /**
     * Fixed view direction and up vector of the overview camera, set in initGame; buildBasis uses
     * them whenever cameraFollowsCue is true.
     */
    private Vec3 viewDir;
    private Vec3 viewUp;
    /**
     * Milliseconds spent in one updateState before sleeping, forced to at least 1; it drives the
     * blink timer and the dot animation and appears in the debug readout.
     */
    private int frameTime;
    private int fps;
    /**
     * Count of balls that moved or were still sinking in the last simulatePhysics call; 0 means
     * the table is at rest and the shot can be scored.
     */
    private int movingCount;
    /**
     * Control phase: 0 aiming, 1 spin, 2 cuePower, 3 strength, 4 balls rolling, 5 placing the cue
     * ball, 9 a debug popup; change it only through setInputMode, which saves and restores the
     * mode around popups.
     */
    private static int inputMode;
    /**
     * Mode to return to when the popup closes; setInputMode restores it whatever mode is requested
     * on leaving 9.
     */
    private int inputModeBeforePopup;
    /**
     * Sliding window of the last five key codes for recordKey; only indexes 0–4 are used.
     */
    private static int[] keyHistory = new int[53];
    /**
     * Four-key sequences that recordKey compares against the four keys typed after key code 35;
     * the index of the matching row selects the action.
     */
    private static final int[][] cheatCodes = { { 49, 57, 55, 57 }, { 49, 57, 56, 52 }, { 50, 54, 48, 52 },
            { 54, 54, 54, 52 }, { 53, 51, 53, 49 } };
    /**
     * Which debug popup is open, -1 for none; while it is not -1 tickFrame holds the game in mode
     * 9 and skips physics and scoring.
     */
    private int popupChoice = -1;
    /**
     * State before the last change made by setState, -1 after startGame; setState ignores every
     * request while it holds 2.
     */
    private static int previousState;
    /**
     * Set when the -7 key is pressed during the computer's rolling shot; it raises frameRate to 8
     * and makes paint draw only the score indicator. It is cleared once a human is to play, at
     * frame ends and concessions, or by paint after a pause sets skipFrame.
     */
    private boolean fastForward;
    /**
     * Set from debug popup 1 to award the current frame to player 0 or player 1; decideShot
     * consumes and clears both.
     */
    private boolean awardPlayer0 = false;
    private boolean awardPlayer1 = false;
    /**
     * Makes the next drawScoreIndicator call record player 1's score as the baseline instead of
     * drawing a change.
     */
    private boolean showScoreOnResume;
    /**
     * Whether the cue ball being placed overlaps no other ball; drawHud colours the placement
     * marker by it.
     */
    private boolean cueBallClear;
    /**
     * Set when a player concedes (option 10) or the computer gives up in decideShot; while it is
     * set updateAim ignores input and tickFrame runs decideShot every frame without physics.
     */
    public static boolean conceded = false;
    /**
     * Shot strength, 16–800, set in mode 3 and passed to Ball.launch; the power bar fills strength
     * / 800 of its height.
     */
    private int cueStrength;
    /**
     * Spin offsets, each clamped to -3..3 in mode 1; drawHud moves the spot marker 2 pixels per
     * step.
     */
    private int cueSpinX;
    private int cueSpinY;
    /**
     * Value 0–6 set in mode 2; drawHud draws the cue at an angle of cuePower × 24, and Ball.launch
     * receives it along with the spin.
     */
    private int cuePower;
    /**
     * Scratch vector shared by updateAim, the camera test and paint's aim dots; its contents only
     * hold within one of those uses.
     */
    private Vec3 tmpVector;
    /**
     * Direction from the aim contact point to the targeted ball, written normalised by findTarget
     * or from the solver's endpoints; paint scales it by 8 in place to step the second dotted
     * line.
     */
    private Vec3 aimVector;
    /**
     * Minus the larger of the two screen-to-table ratios computed in initGame; passed to every
     * addSprite call.
     */
    private int horizon;
    /**
     * When true the camera uses the fixed viewDir/viewUp basis at zoom 128; it is forced on in
     * placement mode and popups, turned off on entering aim mode, and toggled by slot 2 while
     * aiming.
     */
    private boolean cameraFollowsCue = true;
    /**
     * Physics substep multiplier: simulatePhysics runs 2 × frameRate substeps, and aiming and
     * strength changes scale with it; tickFrame keeps it in 1..4, or at 8 during fast forward.
     */
    private int frameRate;
    /**
     * Debug overlay level 0–3, cycled by the fifth key sequence: levels 1 and 3 show FPS, levels 2
     * and 3 show milliseconds per frame.
     */
    private static int debugLevel = 0;
    private int hintSelect;
    /**
     * Frames run since the last reset; updateTimer only starts blinking after the first frame.
     */
    private int framesRun;
    /**
     * Bit set of keys currently down, set by keyPressed and cleared by keyReleased or clearInput;
     * updateInput reads it every frame and the popup handlers read it directly.
     */
    private int keyMask;
    /**
     * Off-screen image holding the drawn table meshes; recreated on size changes and redrawn only
     * when the camera matrix changes.
     */
    private Image backBuffer;
    /**
     * Fourteen slots filled by loadResources: 0 spin helper, 1 power bar frame, 2 spin spot, 4 and
     * 5 placement icons, 8 title bar, 9 base bar, 10 power bar fill, 11 the fill cropped each
     * frame, 12 small balls, 13 crowd; null after releaseImages.
     */
    private Image[] images = null;
    /**
     * Icon of the ball group to hit next, chosen by loadBallImage from ballMask and drawn in the
     * base bar.
     */
    private Image shotImage;
    /**
     * Event list filled by simulatePhysics in playerMode 2 (collisions, cushion hits, pots and the
     * final cue position) and judged by shotQueue in decideShot.
     */
    private CommandBuffer shotLog;
    /**
     * Challenge loader used in playerMode 2 to lay out the balls, judge each shot from shotLog and
     * reset a failed level.
     */
    private LevelLoader shotQueue;
    /**
     * Players whose index is at or above this value are played by shotSolver; startGame and
     * setupLevelFromSave set it to 1, so only player 1 is computer-controlled unless option 2
     * changes it.
     */
    public int minPlayableBall;
    /**
     * Opponent ids of the two seats; names come from TextFont.getString(id × 2 +
     * letterIndexes[1]).
     */
    public static int[] playerIds = new int[2];
    private boolean shootPressed;
    /**
     * Length of the match in frames: decideShot ends the match once the trailing player cannot
     * catch up in ballsToWin − shotsTaken remaining frames.
     */
    public static int ballsToWin;
    /**
     * Frames completed in the current match; reset when the match ends.
     */
    public static int shotsTaken;
    /**
     * Player 0's most recent break, recorded when a visit ends; tickFrame and decideShot go to
     * state 17 once it exceeds BoardConfig's last score.
     */
    public static int lastFoulScore;
    /**
     * True at the start of a frame before the first shot and cleared on the first rolling frame;
     * it selects the 'To Break' message.
     */
    public static boolean ballInHand;
    /**
     * Guard flag so loadBackground and unloadBackground each act once until the other runs.
     */
    private boolean memoryTrimmed;
    /**
     * Set once loadResources finishes; paint draws nothing in play until it is true, and
     * releaseImages clears it.
     */
    private boolean resourcesLoaded;
    /**
     * 0 and 1 play full frames between a human and the solver (0 also saves progress); 2 runs
     * shotQueue challenge levels.
     */
    public int playerMode;
    public int opponentLevel;
    /**
     * Index 0 or 1 of the player at the table; resolveShot flips it when a visit ends.
     */
    public int currentPlayer;
    private int lastPlayer;
    /**
     * Toggled at each frame end and on a won match; passed to option 12 to choose who starts next.
     */
    public static int playerTurnFlag = 0;
    public static int attemptFlag = 0;
    public static int levelIndex = 0;
    /**
     * Shots in the current frame, incremented by resolveShot and reset at frame starts; the solver
     * receives it.
     */
    public static int shotCount;
    /**
     * Legal-target bits for the next shot (bit n is ball n, plus mode bits); startRound's
     * 1073743870 equals 0x7FE | 0x40000000, all reds in reds mode.
     */
    private int ballMask;
    /**
     * Five tutorial bits, set to 31 when tutorials are on; each page clears its own bit after it
     * is first shown.
     */
    public int hintFlags;
    private static TextLines tutorialText;
    /**
     * Frames won by each player in the match.
     */
    public static int[] playerScores = new int[2];
    /**
     * Points scored by each player in the current frame.
     */
    public static int[] ballScores = new int[2];
    /**
     * Bit n set when ball n went into a pocket during the current shot; cleared when the next shot
     * is aimed.
     */
    private int pocketedMask;
    /**
     * Index of the first ball the cue ball touched this shot, or -1 when it touched none;
     * resolveShot bases fouls and values on it.
     */
    private int cueBallHitIndex;
    /**
     * Shot planner for computer turns, rebuilt by every setupLevel with the balls and the six
     * cushion points.
     */
    private MotionSearch shotSolver;
    /**
     * Six points at the table corners and the midpoints of the x = ±12800 sides, with inward unit
     * normals in 1/256 units (181 ≈ 256 × 0.707 for the diagonals); used by the solver and to stop
     * the aim dots.
     */
    private Vec3[] cushionPos;
    private Vec3[] cushionNormal;
    /**
     * Cue ball must be placed before the next shot: set at frame start and after the cue ball is
     * pocketed, cleared once placed or when a shot is launched.
     */
    private boolean cueBallPending;
    /**
     * Ball hit by the aim line (findTarget), 0 for none; the camera follows it while balls roll.
     */
    private int focusBall;
    /**
     * Points in the current visit; copied into lastFoulScore for player 0 when the visit ends.
     */
    private int pendingBreakScore;
    /**
     * Player 1's score when drawScoreIndicator last drew a change.
     */
    private int lastScoreShown;
    /**
     * A message or tutorial page is on screen; input, aiming and the frame-end checks wait until
     * it is dismissed.
     */
    private boolean tutorialActive;
    /**
     * Text of the two-line message box used when tutorialLevel is 0.
     */
    private String tutorialText2;
    private static String playerName0;
    private static String playerName1;
    private static String scoreText0;
    private static String scoreText1;
    private static String scoreLine;
    /**
     * Player index whose name heads the message box, -1 for none.
     */
    private int tutorialTarget;
    /**
     * 0 for a plain message, otherwise the tutorial page number loaded into tutorialText.
     */
    private static int tutorialLevel;
    /**
     * Toggled every 2500 ms by updateTimer; drawHud shows the active player's name when on and the
     * score line when off.
     */
    private boolean blinkOn;
    private int blinkTimer;
    /**
     * Top of the HUD bar in pixels, set to 0 by initGame.
     */
    private int barY;
    /**
     * Request to stay in or return to the menu: once tickFrame reaches its end checks it returns
     * state 0 while this is set; the -6 soft key toggles it and option 4 sets it from menu code.
     */
    private boolean cameraLocked;
    /**
     * Non-zero when the next round should be restored from the save instead of freshly racked;
     * startRound clears it after restoring.
     */
    private int turnMode;
    /**
     * Shared sound player; null when unloaded, and each sound helper checks for that.
     */
    public static SoundPlayer sound;
    /**
     * Ball moved by debug popup 2, cycled through 0–16.
     */
    public static int selectedBall;
    /**
     * Current game state, changed only through setState; 16 is the start-up wait until sizeChanged
     * sets resized.
     */
    private static int gameState;
    /**
     * Row (dirX) and position in row (dirY) for each rack slot; setupLevel reads the first ten to
     * build a four-row triangle.
     */
    public static final int[] dirX;
    public static final int[] dirY;
    /**
     * Colour per points gained in one update, indexed 0–7 by drawScoreIndicator.
     */
    public static final int[] scoreColors;
    /**
     * Seven x,y pairs: pair 0 is the cue ball's start point, pair 3 also centres the placement
     * area, and pairs 1–6 are the spots of balls 11–16; placeNear also tries them as free places.
     */
    public int[] pocketPositions;
    /**
     * Set by sizeChanged; updateState stays in start-up state 16 until it is true.
     */
    private static boolean resized;
    /**
     * Index 2, 1, 0 of the aim dot drawn small, stepping once animTimer passes 333 ms so the
     * dotted line seems to move.
     */
    public static int animFrame;
    public static int animTimer;
    /**
     * Crowd image offset: X follows aiming, Y is recomputed from the camera on each paint.
     */
    public static int scrollY;
    public static int scrollX;
    /**
     * Set while the canvas is hidden; playSound does nothing while it is true.
     */
    public static boolean paused;
    public String[] ballImageNames;
    /**
     * Set by pause so that the next fast-forward paint ends fast forwarding instead of drawing.
     */
    public static boolean skipFrame;

    static {
        selectedBall = 0;
        // The game starts in state 16, waiting for sizeChanged before moving to the menu.
        gameState = 16;
        dirX = new int[] { 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4 };
        dirY = new int[] { 0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4 };
        int[] rackOrder = { 1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15 };
        scoreColors = new int[] { 16777184, 16711680, 16776960, 41984, 8413184, 4210943, 16720112, 0 };
        resized = false;
        animFrame = 0;
        animTimer = 0;
        scrollY = 32;
        scrollX = 0;
        paused = false;
        skipFrame = false;
    }

    /**
     * Passes the flag to GameCanvas as its suppressKeyEvents argument, builds the table geometry
     * through initGame and marks memory as trimmed; startGame must still run before play, since
     * updateInput uses the key arrays allocated there.
     */
    public PoolGameCanvas(final boolean b) {
        super(b);
        int[] rackLayout = { 0, 0, 17, 17, 17, 34, 17, 17, 17, 0, 17, 17, 34, 0, 17, 17, 0, 17, 17, 17, 17, 17, 17,
                17, 34, 17, 17, 17, 0, 34, 17, 17, 34, 34, 17, 17 };
        this.memoryTrimmed = false;
        this.resourcesLoaded = false;
        this.currentPlayer = 0;
        this.hintFlags = 0;
        this.turnMode = 0;
        this.ballImageNames = new String[] { "balls_small_01.png", "balls_small_08.png", "balls_small_02.png",
                "balls_small_03.png", "balls_small_04.png", "balls_small_05.png", "balls_small_06.png",
                "balls_small_07.png", "balls_small_09.png" };
        this.initGame();
        this.loadBackground();
        System.gc();
    }

    /**
     * Called by MIDP when the canvas leaves the screen: updateSound(-1) stops track 3 if a player
     * exists, and pause clears input and locks the camera, which sends tickFrame back to the menu.
     */
    public final void hideNotify() {
        updateSound(-1);
        PoolGameCanvas.paused = true;
        this.pause();
    }

    /**
     * Called when the canvas is shown again: resumes menu music when sound and music are enabled
     * and moves to menu state 0, so play resumes through the menu.
     */
    public final void showNotify() {
        PoolGameCanvas.paused = false;
        if (SaveManager.stateData.soundEnabled && GameController.menuMusic) {
            playSound();
        }
        this.setState(0);
    }

    /**
     * Allocates the objects and geometry that do not change between rounds; called once from the
     * constructor.
     */
    private final void initGame() {
        PoolGameCanvas.screenWidth = this.getWidth();
        PoolGameCanvas.screenHeight = this.getHeight();
        this.backBuffer = Image.createImage(PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
        this.currentTime = this.previousTime = System.currentTimeMillis();
        this.cameraLocked = true;
        this.fastForward = false;
        this.showScoreOnResume = false;
        this.cueBallClear = true;
        PoolGameCanvas.ballsToWin = 1;
        PoolGameCanvas.shotsTaken = 0;
        this.blinkOn = true;
        this.blinkTimer = 2500;
        this.barY = 0;
        this.keyMask = 0;
        this.framesRun = 0;
        this.shotQueue = new LevelLoader(1);
        this.hintSelect = 0;
        this.camera = new Matrix();
        this.cameraTarget = new Matrix();
        this.renderer = new SpriteRenderer();
        this.ballInHandRequested = false;
        this.balls = new Ball[17];
        // All seventeen Ball objects live as long as the canvas; later code repositions them
        // rather than replacing them.
        for (int i = 16; i >= 0; --i) {
            this.balls[i] = new Ball();
        }
        this.tmpVector = new Vec3();
        this.aimVector = new Vec3();
        this.pendingBreakScore = 0;
        this.pocketPositions = new int[14];
        this.pocketPositions[0] = -3200;
        this.pocketPositions[1] = -17066;
        this.pocketPositions[2] = -6400;
        this.pocketPositions[3] = -17066;
        this.pocketPositions[4] = 6400;
        this.pocketPositions[5] = -17066;
        this.pocketPositions[6] = 0;
        this.pocketPositions[7] = -17066;
        this.pocketPositions[8] = 0;
        this.pocketPositions[9] = 0;
        this.pocketPositions[10] = 0;
        this.pocketPositions[11] = 6997;
        this.pocketPositions[12] = 0;
        this.pocketPositions[13] = 17066;
        playerName0 = new String();
        playerName1 = new String();
        scoreText0 = new String();
        scoreText1 = new String();
        scoreLine = new String();
        this.cameraEye = new Vec3(0, 0, 0);
        this.cameraLook = new Vec3(0, 0, 0);
        this.viewDir = new Vec3(0, 0, -31232);
        this.viewUp = new Vec3(256, 0, 0);
        // Only the five history slots that recordKey reads are cleared.
        for (int j = 0; j < 5; ++j) {
            PoolGameCanvas.keyHistory[j] = 0;
        }
        // Starts with the fixed overview basis that cameraFollowsCue also selects.
        this.camera.buildBasis(this.viewDir, this.viewUp);
        this.cameraTarget.reset();
        this.cameraZoom = 128;
        this.aimAngle = 0;
        this.aimPitch = -64;
        PoolGameCanvas.shotCount = 0;
        this.currentPlayer = 0;
        this.lastPlayer = 1;
        this.focusBall = 0;
        this.flushGraphics();
        // Sizes are read again after flushGraphics, so landscape and horizon use the canvas size
        // at that point.
        PoolGameCanvas.screenWidth = this.getWidth();
        PoolGameCanvas.screenHeight = this.getHeight();
        this.landscape = false;
        if (PoolGameCanvas.screenWidth > PoolGameCanvas.screenHeight) {
            this.landscape = true;
        }
        // horizon is minus the larger of the two ratios of table length to screen size. Example:
        // 240×320 portrait gives 27200 / 240 = 113 and 54400 / 320 = 170, so horizon is -170; a
        // 320×240 landscape screen gives the same pair swapped and also -170.
        int n;
        int n2;
        if (this.landscape) {
            n = 54400 / PoolGameCanvas.screenWidth;
            n2 = 27200;
        } else {
            n = 27200 / PoolGameCanvas.screenWidth;
            n2 = 54400;
        }
        final int n3 = n2 / PoolGameCanvas.screenHeight;
        if (n < n3) {
            this.horizon = -n3;
        } else {
            this.horizon = -n;
        }
        this.cushionPos = new Vec3[6];
        this.cushionNormal = new Vec3[6];
        // Points on the x = -12800 side have normals with positive x and those on the +12800 side
        // negative x, so each normal faces into the table.
        this.cushionPos[0] = new Vec3(-12800, -25600, -768);
        this.cushionNormal[0] = new Vec3(181, 181, 0);
        this.cushionPos[1] = new Vec3(-12800, 0, -768);
        this.cushionNormal[1] = new Vec3(256, 0, 0);
        this.cushionPos[2] = new Vec3(-12800, 25600, -768);
        this.cushionNormal[2] = new Vec3(181, -181, 0);
        this.cushionPos[3] = new Vec3(12800, -25600, -768);
        this.cushionNormal[3] = new Vec3(-181, 181, 0);
        this.cushionPos[4] = new Vec3(12800, 0, -768);
        this.cushionNormal[4] = new Vec3(-256, 0, 0);
        this.cushionPos[5] = new Vec3(12800, 25600, -768);
        this.cushionNormal[5] = new Vec3(-181, -181, 0);
    }

    /**
     * Called by MIDP on a size change: updates the static size, recreates the back buffer and sets
     * resized, which lets updateState leave start-up state 16.
     */
    public final void sizeChanged(final int screenWidth, final int screenHeight) {
        PoolGameCanvas.screenWidth = screenWidth;
        PoolGameCanvas.screenHeight = screenHeight;
        PoolGameCanvas.resized = true;
        this.backBuffer = Image.createImage(PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
    }

    /**
     * Drops the mesh and image references and clears resourcesLoaded so the next entry into play
     * reloads them; setState calls it when entering the menu or states 2 and 14.
     */
    private final void releaseImages() {
        this.meshes = null;
        if (this.images != null) {
            for (int i = 13; i >= 0; --i) {
                if (this.images[i] != null) {
                    this.images[i] = null;
                }
            }
            this.images = null;
        }
        System.gc();
        this.resourcesLoaded = false;
    }

    /**
     * Loads HUD images and table meshes for play, repainting after each group so the loading bar
     * advances; returns at once when already loaded. setState sets loading around this call, so
     * paint shows the bar and keyPressed drops keys meanwhile.
     */
    private final void loadResources() {
        if (this.resourcesLoaded) {
            return;
        }
        PoolGameCanvas.loadProgress = 0;
        this.repaint();
        // Names and score line are rebuilt here so the HUD is right on the first frame.
        PoolGameCanvas.playerName0 = TextFont.getString(PoolGameCanvas.playerIds[0] * 2 + TextFont.letterIndexes[1]);
        PoolGameCanvas.playerName1 = TextFont.getString(PoolGameCanvas.playerIds[1] * 2 + TextFont.letterIndexes[1]);
        PoolGameCanvas.scoreText0 = Integer.toString(PoolGameCanvas.ballScores[0]);
        PoolGameCanvas.scoreText1 = Integer.toString(PoolGameCanvas.ballScores[1]);
        // Score line layout is points0, frames0, (ballsToWin), frames1, points1; for example "12
        // 1(3)0 5".
        PoolGameCanvas.scoreLine = new StringBuffer().append(PoolGameCanvas.scoreText0).append(" ")
                .append(Integer.toString(PoolGameCanvas.playerScores[0])).append("(")
                .append(Integer.toString(PoolGameCanvas.ballsToWin)).append(")")
                .append(Integer.toString(PoolGameCanvas.playerScores[1])).append(" ")
                .append(PoolGameCanvas.scoreText1).toString();
        ++PoolGameCanvas.loadProgress;
        this.repaint();
        this.serviceRepaints();
        // Images are kept between rounds unless releaseImages nulled the array.
        if (this.images == null) {
            this.images = new Image[14];
            // System.gc runs between decodes to free memory before each image; an IOException
            // stops loading and leaves the later slots null.
            try {
                System.gc();
                this.images[13] = Image.createImage("/crowd.png");
                System.gc();
                this.images[9] = Image.createImage("/base_bar.png");
                System.gc();
                ++PoolGameCanvas.loadProgress;
                this.repaint();
                this.serviceRepaints();
                this.images[8] = Image.createImage("/title_bar.png");
                System.gc();
                this.images[12] = Image.createImage("/balls_small.png");
                System.gc();
                ++PoolGameCanvas.loadProgress;
                this.repaint();
                this.serviceRepaints();
                this.images[1] = Image.createImage("/power_bar.png");
                System.gc();
                this.images[4] = Image.createImage("/WHIGHT BALL MOVE ICON.png");
                System.gc();
                ++PoolGameCanvas.loadProgress;
                this.repaint();
                this.serviceRepaints();
                this.images[5] = Image.createImage("/NO WHIGHT ICON.png");
                System.gc();
                this.images[0] = Image.createImage("/HELPER_CUEANGLE.png");
                System.gc();
                ++PoolGameCanvas.loadProgress;
                this.repaint();
                this.serviceRepaints();
                this.images[10] = Image.createImage("/power_bar_inside.png");
                System.gc();
                this.images[2] = Image.createImage("/HELPER_SPOT.png");
                ++PoolGameCanvas.loadProgress;
                this.repaint();
                this.serviceRepaints();
            } catch (IOException ex2) {
            }
        }
        System.gc();
        Runtime.getRuntime().freeMemory();
        int n4 = 0;
        // meshdata.dat is read as big-endian ints: one unused header int, the mesh count, then per
        // mesh its vertex count, colour and x, y, z for each vertex.
        final InputStream resourceAsStream = this.getClass().getResourceAsStream("/meshdata.dat");
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        ++PoolGameCanvas.loadProgress;
        this.repaint();
        this.serviceRepaints();
        try {
            dataInputStream.readInt();
            n4 = dataInputStream.readInt();
            this.meshes = new PolygonRenderer[n4];
            ++PoolGameCanvas.loadProgress;
            this.repaint();
            this.serviceRepaints();
            for (int i = 0; i < n4; ++i) {
                final int vertexCount = dataInputStream.readInt();
                this.meshes[i] = new PolygonRenderer(vertexCount);
                this.meshes[i].color = dataInputStream.readInt();
                for (int j = 0; j < vertexCount; ++j) {
                    final int vx = dataInputStream.readInt();
                    final int vy = dataInputStream.readInt();
                    final int vz = dataInputStream.readInt();
                    this.meshes[i].addVertex(vx, vy, vz);
                }
            }
            ++PoolGameCanvas.loadProgress;
            this.repaint();
            this.serviceRepaints();
        } catch (IOException ex3) {
        } finally {
            // The stream is closed whether reading completed or stopped on an IOException.
            try {
                dataInputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // paint draws meshes 0 to meshCount − 1.
        this.meshCount = n4;
        ++PoolGameCanvas.loadProgress;
        this.repaint();
        ++PoolGameCanvas.loadProgress;
        this.repaint();
        System.gc();
        // Resets cameraTarget so paint's first comparison starts from a fresh matrix rather than
        // one left from an earlier round.
        this.cameraTarget.reset();
        this.cameraTarget.commit();
        this.resourcesLoaded = true;
    }

    /**
     * Clears input, locks the camera, which sends tickFrame back to the menu, and sets skipFrame
     * so an active fast forward ends on the next paint.
     */
    public final void pause() {
        this.clearInput();
        this.cameraLocked = true;
        PoolGameCanvas.skipFrame = true;
    }

    /**
     * Starts a frame: resets per-frame scoring and flags, enters play through setState(1) so
     * resources are loaded, racks or restores the balls and announces who starts.
     */
    private void startRound() {
        PoolGameCanvas.screenWidth = this.getWidth();
        PoolGameCanvas.screenHeight = this.getHeight();
        this.ballMask = 0;
        // Reds mode: bits 1–10 plus 0x40000000.
        this.ballMask = 1073743870;
        try {
            this.shotImage = Image.createImage("/balls_small_08.png");
        } catch (Exception ex) {
        }
        System.gc();
        this.previousTime = 0L;
        this.currentTime = 0L;
        this.cameraLocked = false;
        this.setState(1);
        this.fastForward = false;
        this.showScoreOnResume = false;
        this.cueBallClear = true;
        this.blinkOn = true;
        this.blinkTimer = 2500;
        this.keyMask = 0;
        this.framesRun = 0;
        PoolGameCanvas.ballScores[1] = 0;
        PoolGameCanvas.ballScores[0] = 0;
        this.pendingBreakScore = 0;
        PoolGameCanvas.lastFoulScore = 0;
        this.hintSelect = 0;
        this.movingCount = 0;
        this.cueBallHitIndex = -1;
        this.pocketedMask = 0;
        this.cueBallPending = true;
        // Each frame begins in cue-ball placement mode.
        this.setInputMode(5);
        this.aimAngle = 0;
        this.aimPitch = -64;
        PoolGameCanvas.shotCount = 0;
        // Frame modes alternate the breaking player each frame; other modes start with player 0.
        if (this.playerMode != 0 && this.playerMode != 1) {
            this.currentPlayer = 0;
        } else {
            this.currentPlayer ^= 1;
            this.lastPlayer = this.currentPlayer ^ 1;
        }
        this.setupLevel(this.playerMode);
        // In playerMode 0 a fresh frame is saved at once; when turnMode is set the racked balls
        // are replaced by the saved ones and turnMode is cleared, so only this round resumes from
        // the save.
        if (this.turnMode == 0 && this.playerMode == 0) {
            SaveManager.statsData.store(this.balls, this.currentPlayer, PoolGameCanvas.ballScores,
                    this.cueBallPending, PoolGameCanvas.ballInHand, this.ballMask);
            SaveManager.writeSave();
        } else if (this.turnMode != 0 && this.playerMode == 0) {
            this.setupLevelFromSave();
            this.turnMode = 0;
        }
        PoolGameCanvas.scoreLine = new StringBuffer().append(Integer.toString(PoolGameCanvas.ballScores[0]))
                .append(" ").append(Integer.toString(PoolGameCanvas.playerScores[0])).append("(")
                .append(Integer.toString(PoolGameCanvas.ballsToWin)).append(")")
                .append(Integer.toString(PoolGameCanvas.playerScores[1])).append(" ")
                .append(Integer.toString(PoolGameCanvas.ballScores[1])).toString();
        // After setupLevel ballInHand is true and the message reads 'To Break'; a restored frame
        // may show 'At the table' instead.
        if (this.playerMode == 0 || this.playerMode == 1) {
            String s;
            if (!PoolGameCanvas.ballInHand) {
                s = "At the table";
            } else {
                s = "To Break";
            }
            this.showMessage(s, 0, this.currentPlayer, -1);
        }
    }

    /**
     * Resets the match: completed frames and frame counts go to zero, names are refreshed, and in
     * frame modes a new match flips a coin on the clock's lowest bit to swap who breaks.
     */
    private void restartShot() {
        PoolGameCanvas.shotsTaken = 0;
        PoolGameCanvas.playerScores[1] = 0;
        PoolGameCanvas.playerScores[0] = 0;
        PoolGameCanvas.playerName0 = TextFont.getString(PoolGameCanvas.playerIds[0] * 2 + TextFont.letterIndexes[1]);
        PoolGameCanvas.playerName1 = TextFont.getString(PoolGameCanvas.playerIds[1] * 2 + TextFont.letterIndexes[1]);
        if ((this.playerMode == 0 || this.playerMode == 1) && this.turnMode == 0
                && ((int) System.currentTimeMillis() & 0x1) == 0x0) {
            this.currentPlayer ^= 1;
            this.lastPlayer ^= 1;
            this.showMessage("To Break", 0, this.currentPlayer, -1);
        }
    }

    /**
     * Applies one setting from the menu code: 1 playerMode, 2 minPlayableBall, 3 with value 1
     * resets the frame for a restart, 4 cameraLocked, 5 and 6 player ids, 7 ballsToWin, 8
     * hintSelect, 9 opponentLevel, 10 concede, 11 turnMode, 12 starting player; other keys do
     * nothing.
     */
    public final void setOption(final int n, final int n2) {
        switch (n) {
        case 1: {
            this.playerMode = n2;
            return;
        }
        case 2: {
            this.minPlayableBall = n2;
            return;
        }
        case 3:
            if (n2 == 1) {
                // In challenge mode the level's balls are reset as well.
                if (this.opponentLevel == 2) {
                    this.shotQueue.reset(this.balls);
                }
                this.aimAngle = 0;
                this.aimPitch = -64;
                PoolGameCanvas.ballInHand = true;
                this.cueBallPending = true;
                PoolGameCanvas.ballScores[1] = 0;
                PoolGameCanvas.ballScores[0] = 0;
                PoolGameCanvas.shotCount = 0;
                return;
            }
            break;
        case 4: {
            this.cameraLocked = (n2 != 0);
            return;
        }
        case 5: {
            PoolGameCanvas.playerIds[0] = n2;
            PoolGameCanvas.playerName0 = TextFont.getString(PoolGameCanvas.playerIds[0] * 2 + TextFont.letterIndexes[1]);
            return;
        }
        case 6: {
            PoolGameCanvas.playerIds[1] = n2;
            PoolGameCanvas.playerName1 = TextFont.getString(PoolGameCanvas.playerIds[1] * 2 + TextFont.letterIndexes[1]);
            return;
        }
        case 7: {
            PoolGameCanvas.ballsToWin = n2;
            return;
        }
        case 8: {
            this.hintSelect = n2;
            return;
        }
        case 9: {
            this.opponentLevel = n2;
            return;
        }
        case 10:
            this.fastForward = false;
            // Conceding clears player 0's points and adds one to player 1, so decideShot's point
            // comparisons then favour player 1.
            if (n2 == 1) {
                PoolGameCanvas.conceded = true;
                PoolGameCanvas.ballScores[0] = 0;
                ++PoolGameCanvas.ballScores[1];
                return;
            }
            PoolGameCanvas.conceded = false;
            return;
        case 11: {
            this.turnMode = n2;
            break;
        }
        case 12:
            this.currentPlayer = n2;
            this.lastPlayer = n2;
            return;
        default:
            break;
        }
    }

    /**
     * Restores a frame from the save: pocketed balls go under the table, the rest to their saved
     * x, y on the cloth, then scores, turn, flags, mask and match data are copied back.
     */
    private final void setupLevelFromSave() {
        SaveManager.readSave();
        final Vec3 vec3 = new Vec3(0, 0, 0);
        for (int i = 0; i < 17; ++i) {
            if (Statistics.savedBalls[i].pocketed) {
                vec3.x = 0;
                vec3.y = 0;
                // z 1024 keeps the ball out of paint, which draws only balls with z below 1024.
                vec3.z = 1024;
                this.balls[i].state = 2;
            } else {
                vec3.x = Statistics.savedBalls[i].x;
                vec3.y = Statistics.savedBalls[i].y;
                vec3.z = -768;
            }
            this.balls[i].setPosition(vec3.x, vec3.y, vec3.z);
        }
        PoolGameCanvas.ballScores[0] = Statistics.scores[0];
        PoolGameCanvas.ballScores[1] = Statistics.scores[1];
        this.currentPlayer = Statistics.shooter;
        this.lastPlayer = Statistics.lastPlayer;
        PoolGameCanvas.ballInHand = Statistics.breakShot;
        this.cueBallPending = Statistics.ballInHand;
        this.ballMask = Statistics.ballMask;
        this.ballInHandRequested = false;
        final MatchRecord value = SaveManager.levelData.entryAt(PoolGameCanvas.levelIndex, 0);
        PoolGameCanvas.ballsToWin = Inventory.levelIds[PoolGameCanvas.levelIndex];
        PoolGameCanvas.playerScores[0] = value.framesWon[0];
        PoolGameCanvas.playerScores[1] = value.framesWon[1];
        PoolGameCanvas.playerIds[0] = value.playerIds[0];
        PoolGameCanvas.playerIds[1] = value.playerIds[1];
        PoolGameCanvas.playerName0 = TextFont.getString(PoolGameCanvas.playerIds[0] * 2 + TextFont.letterIndexes[1]);
        PoolGameCanvas.playerName1 = TextFont.getString(PoolGameCanvas.playerIds[1] * 2 + TextFont.letterIndexes[1]);
        // Negative saved frame counts are treated as a fresh match.
        if (PoolGameCanvas.playerScores[0] < 0 || PoolGameCanvas.playerScores[1] < 0) {
            PoolGameCanvas.playerScores[1] = 0;
            PoolGameCanvas.playerScores[0] = 0;
        }
        // -1 makes loadBallImage derive the icon from the restored ballMask.
        this.loadBallImage(-1);
        this.minPlayableBall = 1;
        // A saved pending cue ball resumes in placement mode, otherwise play resumes in aiming.
        this.setInputMode(this.cueBallPending ? 5 : 0);
    }

    /**
     * Puts the balls out for mode n: the cue ball at pair 0 of pocketPositions, then the shotQueue
     * layout in mode 2 or a full rack in modes 0 and 1; other modes only place the cue ball. A new
     * shotSolver is then built for the new positions.
     */
    private void setupLevel(final int n) {
        PoolGameCanvas.ballScores[0] = 0;
        PoolGameCanvas.ballScores[1] = 0;
        this.balls[0].setPosition(this.pocketPositions[0], this.pocketPositions[1], -768);
        this.balls[0].setVelocity(0, 0, 0);
        this.balls[0].setAim(0, 0);
        this.balls[0].radius = 768;
        this.balls[0].color = 16777184;
        this.balls[0].state = 0;
        if (n != 0 && n != 1) {
            if (n == 2) {
                switch (n) {
                case 2: {
                    this.shotQueue.startLevel(this.balls, this.opponentLevel, 1);
                    break;
                }
                default: {
                    this.shotQueue.startLevel(this.balls, this.opponentLevel, 1);
                    break;
                }
                }
                // Balls beyond the level's count are parked under the table and marked pocketed.
                for (int j = LevelLoader.ballCount; j < 17; ++j) {
                    this.balls[j].setPosition(0, 0, 1024);
                    this.balls[j].state = 2;
                }
                this.setInputMode(0);
            }
        } else {
            int i;
            // Ball i goes to rack slot i − 1 at x = 1536·dirY − 768·dirX and y = 8533 + dirX·1332
            // (768·2·222/256). Example: ball 2 (row 1, slot 0) lands at (-768, 9865) and ball 3 at
            // (768, 9865); 1536 is two radii, so neighbours in a row touch.
            for (i = 1; i < 11; ++i) {
                this.balls[i].setPosition(1536 * PoolGameCanvas.dirY[i - 1] - 768 * PoolGameCanvas.dirX[i - 1],
                        8533 + PoolGameCanvas.dirX[i - 1] * 768 * 2 * 222 / 256, -768);
                this.balls[i].setVelocity(0, 0, 0);
                this.balls[i].radius = 768;
                this.balls[i].color = 16711680;
                this.balls[i].state = 0;
            }
            // After the loop i is 11, so n2 starts at 1: ball 11 goes to pair 1 and so on up to
            // ball 16 at pair 6.
            int n2 = i - 10;
            this.balls[i].color = 16776960;
            this.balls[i + 1].color = 41984;
            this.balls[i + 2].color = 8413184;
            this.balls[i + 3].color = 4210943;
            this.balls[i + 4].color = 16720112;
            this.balls[i + 5].color = 0;
            do {
                this.balls[i].setPosition(this.pocketPositions[n2 * 2], this.pocketPositions[n2 * 2 + 1], -768);
                this.balls[i].setVelocity(0, 0, 0);
                this.balls[i].radius = 768;
                this.balls[i].state = 0;
                ++n2;
            } while (++i < 17);
        }
        this.shotSolver = new MotionSearch(17, 6, this.cushionPos, this.cushionNormal, this.balls, 768);
        this.cueBallHitIndex = -1;
        PoolGameCanvas.shotCount = 0;
        // Every fresh setup starts with ballInHand set, which the start message reports as a
        // break.
        PoolGameCanvas.ballInHand = true;
        this.pocketedMask = 0;
        this.movingCount = 0;
    }

    /**
     * Prepares a session: allocates the twenty-slot key arrays used by updateInput and a fresh
     * shot log and loader, and moves from state 18 to the menu; must run before the first frame of
     * play.
     */
    public final void startGame() {
        this.cameraLocked = true;
        PoolGameCanvas.previousState = -1;
        this.minPlayableBall = 1;
        this.shotLog = new CommandBuffer();
        this.shotQueue = new LevelLoader(1);
        this.keysHeld = new short[20];
        this.keysNow = new short[20];
        this.keysPressed = new short[20];
        this.keysPrev = new short[20];
        PoolGameCanvas.screenWidth = this.getWidth();
        PoolGameCanvas.screenHeight = this.getHeight();
        if (PoolGameCanvas.gameState == 18) {
            this.setState(0);
        }
    }

    /**
     * Only runs a garbage collection and marks memory as trimmed; nothing is loaded here.
     */
    private void loadBackground() {
        if (this.memoryTrimmed) {
            return;
        }
        System.gc();
        this.memoryTrimmed = true;
    }

    /**
     * Frees the sound player; playSound and soundEvent then do nothing until another player is
     * assigned.
     */
    private void unloadBackground() {
        if (!this.memoryTrimmed) {
            return;
        }
        if (PoolGameCanvas.sound != null) {
            PoolGameCanvas.sound.release();
            PoolGameCanvas.sound = null;
        }
        this.memoryTrimmed = false;
    }

    /**
     * Plays track 3 only in menu state 0, with sound and menu music enabled, not paused and not
     * already playing.
     */
    private static void playSound() {
        if (PoolGameCanvas.paused) {
            return;
        }
        if (PoolGameCanvas.sound != null && PoolGameCanvas.sound.loaded && !PoolGameCanvas.sound.isPlaying(3)
                && SaveManager.stateData.soundEnabled && PoolGameCanvas.gameState == 0 && GameController.menuMusic) {
            PoolGameCanvas.sound.play(3);
        }
    }

    /**
     * Stops track 3 for n = -1 unconditionally, for 0 (menu) when it plays although sound or music
     * is now off, and for 1 (play) whenever it plays; other values leave it alone.
     */
    private static void updateSound(final int n) {
        if (PoolGameCanvas.sound == null) {
            return;
        }
        switch (n) {
        case -1: {
            break;
        }
        case 0: {
            if (PoolGameCanvas.sound.loaded && PoolGameCanvas.sound.isPlaying(3)
                    && (!SaveManager.stateData.soundEnabled || !GameController.menuMusic)) {
                break;
            }
            return;
        }
        case 1: {
            if (PoolGameCanvas.sound.loaded && PoolGameCanvas.sound.isPlaying(3)) {
                break;
            }
            return;
        }
        default:
            return;
        }
        PoolGameCanvas.sound.stopTrack(3);
    }

    /**
     * Plays effect n when sound is enabled; simulatePhysics uses 0 for each ball collision.
     */
    private static void soundEvent(final int n) {
        if (!SaveManager.stateData.soundEnabled) {
            return;
        }
        if (PoolGameCanvas.sound != null) {
            PoolGameCanvas.sound.play(n);
        }
    }

    /**
     * Switches the control phase: entering 9 remembers the old mode and leaving 9 restores it
     * instead of the requested one; entering 0 hands the camera back to aiming, and entering 4 in
     * playerMode 0 saves the game as the shot starts.
     */
    private void setInputMode(final int inputMode) {
        if (inputMode == PoolGameCanvas.inputMode) {
            return;
        }
        final int inputMode2 = PoolGameCanvas.inputMode;
        PoolGameCanvas.inputMode = inputMode;
        if (PoolGameCanvas.inputMode == 9) {
            this.inputModeBeforePopup = inputMode2;
            this.cameraFollowsCue = true;
        }
        if (inputMode2 == 9) {
            PoolGameCanvas.inputMode = this.inputModeBeforePopup;
        }
        if (PoolGameCanvas.inputMode == 0) {
            // currentPlayer below minPlayableBall is a human; with the cue ball still to place,
            // the aim is reset to 0.
            if (this.currentPlayer < this.minPlayableBall && this.cueBallPending) {
                this.aimAngle = 0;
            }
            this.cameraFollowsCue = false;
            return;
        }
        if (PoolGameCanvas.inputMode == 4 && this.playerMode == 0) {
            SaveManager.writeSave();
            this.ballInHandRequested = true;
        }
    }

    /**
     * Single entry point for state changes: 14 releases images, sound and menu background without
     * changing gameState; 1 and 7 enter play and load resources; 0, or a state entered from 1
     * other than 7, sets up the menu; 2 releases everything; 15 unlocks the camera.
     */
    public final void setState(final int n) {
        if (PoolGameCanvas.gameState == n) {
            return;
        }
        // While the previous state is 2 every request is ignored.
        if (PoolGameCanvas.previousState == 2) {
            return;
        }
        if (n == 14) {
            this.unloadBackground();
            this.releaseImages();
            GameController.releaseBackground();
            this.cameraLocked = true;
            System.gc();
            return;
        }
        PoolGameCanvas.previousState = PoolGameCanvas.gameState;
        PoolGameCanvas.gameState = n;
        if (PoolGameCanvas.gameState != 1 && PoolGameCanvas.gameState != 7) {
            // This branch handles states entered neither as 0 nor from 1: 15 and 2 have actions,
            // the rest only record the state.
            if (PoolGameCanvas.gameState != 0 && PoolGameCanvas.previousState != 1) {
                if (PoolGameCanvas.gameState == 15) {
                    this.cameraLocked = false;
                    return;
                }
                if (PoolGameCanvas.gameState == 2) {
                    GameController.releaseBackground();
                    this.unloadBackground();
                    this.releaseImages();
                }
            } else {
                // Entering the menu or leaving play: lock the camera, free game images and create
                // the menu controller on first use.
                this.cameraLocked = true;
                this.releaseImages();
                if (this.menuSystem == null) {
                    this.menuSystem = new GameController(PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    if (GameController.currentScreen == null) {
                        this.menuSystem.setScreen(31, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    }
                }
                GameController.loadBackground();
                // Coming from state 18, the first menu screen depends on
                // BIGPoolMIDP1.requestFailed.
                if (PoolGameCanvas.previousState == 18) {
                    if (BIGPoolMIDP1.requestFailed) {
                        this.menuSystem.setScreen(42, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                        return;
                    }
                    this.menuSystem.setScreen(0, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    return;
                }
            }
            return;
        }
        // When the store is full, play is refused and the menu is entered through a nested
        // setState(0).
        if (BIGPoolMIDP1.storeFull) {
            BIGPoolMIDP1.storeFull = false;
            this.setState(0);
            return;
        }
        PoolGameCanvas.loading = true;
        GameController.releaseBackground();
        this.loadResources();
        PoolGameCanvas.loading = false;
        // Entering play (state 1) stops menu music; state 7 leaves it alone.
        updateSound(PoolGameCanvas.gameState);
    }

    /**
     * Runs one gameplay step and returns the state to enter next: 19 when the store is full, 1 to
     * stay in play, 0 for the menu, 13 for the first-game prompt, 17 for a large break, or
     * decideShot's result when a frame, match or challenge ends.
     */
    private int tickFrame() {
        if (!this.memoryTrimmed) {
            this.loadBackground();
        }
        if (BIGPoolMIDP1.storeFull) {
            BIGPoolMIDP1.saveEnabled = false;
            return 19;
        }
        // frameRate comes from the measured fps (10 / fps); 0 is raised to 1 and values above 4
        // are capped, so physics does 2 to 8 substeps per frame, or 16 in fast forward.
        if (this.frameRate < 1) {
            this.frameRate = 1;
        }
        if (!this.fastForward) {
            if (this.frameRate > 4) {
                this.frameRate = 4;
            }
        } else {
            this.frameRate = 8;
        }
        ++this.framesRun;
        // animFrame steps 2, 1, 0 and wraps, once per frame that pushes animTimer past 333 ms.
        PoolGameCanvas.animTimer += this.frameTime;
        if (PoolGameCanvas.animTimer > 333) {
            PoolGameCanvas.animTimer = 0;
            --PoolGameCanvas.animFrame;
            if (PoolGameCanvas.animFrame < 0) {
                PoolGameCanvas.animFrame = 2;
            }
        }
        if (PoolGameCanvas.gameState == 1) {
            this.updateTimer();
        }
        this.updateFrame();
        // While a debug popup is open the step stops here, before physics and scoring.
        if (this.popupChoice != -1) {
            if (PoolGameCanvas.inputMode != 9) {
                this.setInputMode(9);
            }
            return 1;
        }
        // Physics runs only while a shot rolls, and not after a concession.
        if (PoolGameCanvas.inputMode == 4 && !PoolGameCanvas.conceded) {
            this.movingCount = this.simulatePhysics();
        }
        // With the table still, or after a concession, decideShot checks for frame and match ends;
        // -1 means play carries on.
        if ((this.movingCount == 0 && PoolGameCanvas.inputMode != 4) || PoolGameCanvas.conceded) {
            final int decideShot = this.decideShot();
            // A lastFoulScore above the last score in BoardConfig leads to state 17.
            if (PoolGameCanvas.lastFoulScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                return 17;
            }
            if (decideShot >= 0) {
                return decideShot;
            }
        }
        // n is the number of frames won so far.
        final int n = PoolGameCanvas.playerScores[0] + PoolGameCanvas.playerScores[1];
        // In the first level of playerMode 0, once a shot has been played and before any frame is
        // won, a locked camera leads to state 13 instead of the menu.
        if (PoolGameCanvas.levelIndex == 0 && this.playerMode == 0 && this.ballInHandRequested && n < 1) {
            if (this.cameraLocked) {
                return 13;
            }
            return 1;
        }
        // cameraLocked, toggled by the -6 soft key, is the request to leave play for the menu.
        if (this.cameraLocked) {
            return 0;
        }
        return 1;
    }

    /**
     * One iteration of the game loop: measures frameDelta, runs the current state's handler,
     * requests a repaint and sleeps to pace frames at about 100 ms. Returns 1 normally, 0 in state
     * 2 and 18 when the menu switches to state 18.
     */
    public final int updateState() {
        this.previousTime = this.currentTime;
        this.currentTime = System.currentTimeMillis();
        PoolGameCanvas.frameDelta = (int) (this.currentTime - this.previousTime);
        try {
            switch (PoolGameCanvas.gameState) {
            // Menu: the controller's return value becomes the new state, and the blocks below
            // react when it was 1, 7, 12 or 18.
            case 0: {
                if (GameController.screenId == 15) {
                    GameController.screenHeight = this.getHeight();
                }
                playSound();
                updateSound(PoolGameCanvas.gameState);
                this.setState(this.menuSystem.update());
                // Starting a game: the menu's flags are unpacked into options through the
                // ScreenTable getters, then the frame and match are reset; startRound runs before
                // restartShot, which may swap the breaker.
                if (PoolGameCanvas.gameState == 1) {
                    this.setOption(1, GameController.stateCode);
                    if (this.playerMode == 0) {
                        SaveManager.stateData.gameInProgress = true;
                    }
                    updateSound(PoolGameCanvas.gameState);
                    this.setOption(4, 0);
                    this.setOption(2, ScreenTable.getBits12(GameController.flags));
                    // Tutorials start with all five hint bits, or none when tutorials are off or
                    // minPlayableBall is 0, in which case both players are computer-controlled.
                    if (SaveManager.stateData.tutorialsEnabled && this.minPlayableBall != 0) {
                        if (this.hintFlags == 0) {
                            this.hintFlags = 31;
                        }
                    } else {
                        this.hintFlags = 0;
                    }
                    this.setOption(5, ScreenTable.getBits2(GameController.flags));
                    this.setOption(6, ScreenTable.getBits7(GameController.flags));
                    this.setOption(8, 2);
                    this.setOption(7, ScreenTable.getBits15(GameController.flags));
                    this.setOption(11, ScreenTable.getBit25(GameController.flags));
                    if (ScreenTable.getBit14(GameController.flags) == 1) {
                        // Bit 14 set means restart the frame; otherwise the bits read by getBits21
                        // give the opponent level.
                        this.setOption(3, 1);
                    } else {
                        this.setOption(9, ScreenTable.getBits21(GameController.flags));
                    }
                    this.startRound();
                    this.restartShot();
                }
                // State 7 resumes play, restarting the frame when bit 14 or 25 is set and
                // conceding when bit 24 is set.
                if (PoolGameCanvas.gameState == 7) {
                    this.setState(1);
                    updateSound(PoolGameCanvas.gameState);
                    this.setOption(4, 0);
                    this.setOption(1, GameController.stateCode);
                    if (ScreenTable.getBit14(GameController.flags) == 1) {
                        this.setOption(3, 1);
                        this.startRound();
                    }
                    if (ScreenTable.getBit25(GameController.flags) == 1) {
                        this.setOption(11, ScreenTable.getBit25(GameController.flags));
                        this.startRound();
                    }
                    if (ScreenTable.getBit24(GameController.flags) == 1) {
                        this.setOption(10, 1);
                    }
                }
                // State 12 returns to play without re-racking, resetting the frame when bit 14 is
                // set.
                if (PoolGameCanvas.gameState == 12) {
                    this.setState(1);
                    updateSound(PoolGameCanvas.gameState);
                    this.setOption(4, 0);
                    if (ScreenTable.getBit14(GameController.flags) == 1) {
                        this.setOption(3, 1);
                    }
                }
                if (PoolGameCanvas.gameState == 18) {
                    return 18;
                }
                break;
            }
            // Play: tickFrame's result becomes the state, and each result other than 1 sets up the
            // matching menu screen.
            case 1: {
                updateSound(PoolGameCanvas.gameState);
                this.setState(this.tickFrame());
                switch (PoolGameCanvas.gameState) {
                case 0: {
                    // Pause to the menu: playerMode 0 shows screen 14, other modes screen 25.
                    this.setOption(4, 1);
                    GameController.flags = 0;
                    if (this.playerMode == 0) {
                        this.menuSystem.setScreen(14, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                        break;
                    }
                    this.menuSystem.setScreen(25, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    break;
                }
                // 3 is a frame won by player 0 and 4 one won by player 1; the match settings are
                // packed back into GameController.flags (ballsToWin at bit 15, restart at bit 14,
                // player ids at bits 2 and 7) for the next frame.
                case 3: {
                    GameController.loadBackground();
                    this.setOption(4, 1);
                    this.menuSystem.setScreen(7, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.ballsToWin, 15);
                    GameController.flags |= ScreenTable.shiftBits(1, 14);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.playerIds[0], 2);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.playerIds[1], 7);
                    System.out.println("setting player IDs for menusystem in st8_wongame()");
                    this.setOption(12, PoolGameCanvas.playerTurnFlag);
                    PoolGameCanvas.shotCount = 0;
                    playSound();
                    break;
                }
                case 4: {
                    GameController.loadBackground();
                    this.setOption(4, 1);
                    this.menuSystem.setScreen(8, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.ballsToWin, 15);
                    GameController.flags |= ScreenTable.shiftBits(1, 14);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.playerIds[0], 2);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.playerIds[1], 7);
                    System.out.println("setting player IDs for menusystem in st8_lostgame()");
                    this.setOption(12, PoolGameCanvas.playerTurnFlag);
                    PoolGameCanvas.shotCount = 0;
                    break;
                }
                // 5 is a match won by player 0: frame data resets, the beaten opponent is unlocked
                // in Setting.opponents, and the save is written outside playerMode 1.
                case 5: {
                    GameController.loadBackground();
                    PoolGameCanvas.attemptFlag = 0;
                    this.setOption(4, 1);
                    PoolGameCanvas.shotsTaken = 0;
                    PoolGameCanvas.ballScores[1] = 0;
                    PoolGameCanvas.ballScores[0] = 0;
                    PoolGameCanvas.playerTurnFlag ^= 1;
                    if (!Setting.opponents[PoolGameCanvas.playerIds[1]]) {
                        Setting.opponents[PoolGameCanvas.playerIds[1]] = true;
                        if (this.playerMode != 1) {
                            SaveManager.writeSave();
                        }
                    }
                    this.menuSystem.setScreen(19, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    this.setOption(12, PoolGameCanvas.playerTurnFlag);
                    PoolGameCanvas.shotCount = 0;
                    break;
                }
                // 6 is a match lost by player 0, flagged through attemptFlag = 1.
                case 6: {
                    this.setState(0);
                    PoolGameCanvas.attemptFlag = 1;
                    this.setOption(4, 1);
                    PoolGameCanvas.shotsTaken = 0;
                    PoolGameCanvas.ballScores[1] = 0;
                    PoolGameCanvas.ballScores[0] = 0;
                    this.menuSystem.setScreen(20, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    this.setOption(12, PoolGameCanvas.playerTurnFlag);
                    PoolGameCanvas.shotCount = 0;
                    break;
                }
                // 9 is a completed challenge: the next level index wraps from 5 to 0 and, when
                // ScreenTable.getState() is 2, is unlocked in Setting.challenges before the save
                // is written.
                case 9: {
                    this.setState(0);
                    this.setOption(4, 1);
                    GameController.flags |= ScreenTable.shiftBits(1, 14);
                    GameController.flags |= ScreenTable.shiftBits(PoolGameCanvas.playerIds[0], 2);
                    this.setOption(12, PoolGameCanvas.playerTurnFlag);
                    PoolGameCanvas.shotCount = 0;
                    int nextLevel = this.opponentLevel + 1;
                    final int state = ScreenTable.getState();
                    if (nextLevel >= 5) {
                        nextLevel = 0;
                    }
                    if (nextLevel < 5 && nextLevel >= 0) {
                        switch (state) {
                        case 2: {
                            Setting.challenges[nextLevel] = true;
                            break;
                        }
                        default:
                            break;
                        }
                        this.menuSystem.setScreen(26, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                        SaveManager.writeSave();
                    }
                    break;
                }
                case 11: {
                    GameController.loadBackground();
                    this.setOption(4, 1);
                    this.menuSystem.setScreen(25, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    break;
                }
                // 13 is the first-game prompt from tickFrame.
                case 13: {
                    this.setState(0);
                    this.setOption(4, 1);
                    this.menuSystem.setScreen(30, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    break;
                }
                // 17 is a break above BoardConfig's last score.
                case 17: {
                    this.setState(0);
                    GameController.loadBackground();
                    this.setOption(4, 1);
                    this.menuSystem.setScreen(34, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    break;
                }
                // 19 is a full store; GameController.flags is kept across the state change and
                // screen switch.
                case 19: {
                    final int flags = GameController.flags;
                    this.setState(0);
                    this.menuSystem.setScreen(41, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    GameController.flags = flags;
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 2: {
                return 0;
            }
            case 3:
            case 4: {
                this.setState(this.menuSystem.update());
            }
            case 5:
            case 6: {
                this.setState(this.menuSystem.update());
                break;
            }
            // 14 waits until the canvas is shown again.
            case 14: {
                if (this.isShown()) {
                    this.setState(0);
                    return 1;
                }
                break;
            }
            case 15: {
                this.setState(0);
                return 1;
            }
            // 16 is the start-up wait for sizeChanged.
            case 16: {
                if (!PoolGameCanvas.resized) {
                    return 1;
                }
                this.setState(0);
                break;
            }
            case 18: {
                this.setState(0);
                return 1;
            }
            default:
                break;
            }
            // Pacing sleeps for what is left of 100 ms, at least 10 ms. Example: 30 ms of work
            // sleeps 70 ms, 95 ms sleeps 10 ms, and a clock jump giving more than 1000 ms also
            // falls back to 10 ms.
            this.repaintCanvas();
            this.frameTime = (int) (System.currentTimeMillis() - this.currentTime);
            int sleepTime = 100 - this.frameTime;
            if (sleepTime < 10 || sleepTime > 1000) {
                sleepTime = 10;
            }
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception ex) {
                }
            }
            // frameTime is kept positive because tickFrame accumulates it into the animation and
            // blink timers.
            if (this.frameTime <= 0) {
                this.frameTime = 1;
            }
            // Example: frameDelta 100 gives fps 10 and frameRate 1, frameDelta 250 gives fps 4 and
            // frameRate 2, and above 10 fps frameRate is 0 until tickFrame raises it to 1; a
            // frameDelta or fps of 0 makes a division throw, and the catch keeps the earlier
            // values.
            this.fps = 1000 / PoolGameCanvas.frameDelta;
            this.frameRate = 10 / this.fps;
        } catch (Error error) {
        } catch (Exception ex2) {
        }
        // Errors and exceptions from any state handler are swallowed above, so a failing iteration
        // still returns 1.
        return 1;
    }

    /**
     * After the first frame, flips blinkOn every 2500 ms of accumulated frameTime; runs only in
     * play.
     */
    private final void updateTimer() {
        if (this.framesRun > 1) {
            this.blinkTimer -= this.frameTime;
            if (this.blinkTimer < 0) {
                this.blinkTimer = 2500;
                this.blinkOn = !this.blinkOn;
            }
        }
    }

    /**
     * Decides what follows a finished shot and returns the next state, or -1 to continue.
     * Challenge mode scores the shot log through shotQueue; frame modes handle debug awards, a
     * hopeless computer conceding, concessions, the re-spotted-black tie break and the frame and
     * match ends.
     */
    private final int decideShot() {
        if (this.playerMode == 2) {
            if (this.awardPlayer0) {
                this.awardPlayer0 = false;
                return 9;
            }
            if (!PoolGameCanvas.ballInHand) {
                // evaluate returns 2 when the level is complete, 1 when shots remain and 0 when
                // the level must be retried; the log is cleared after each evaluation.
                final int result = this.shotQueue.evaluate(CommandBuffer.count, this.shotLog.data);
                this.shotLog.clear();
                PoolGameCanvas.ballInHand = true;
                if (result == 2) {
                    return 9;
                }
                if (result == 1) {
                    final int n = LevelLoader.turnsLeft - LevelLoader.turns;
                    this.showMessage(new StringBuffer().append("Shots Left: ").append(n).toString(), 0, -1, -1);
                    return -1;
                }
                if (result == 0) {
                    this.showMessage("Try again", 0, -1, -1);
                    this.shotQueue.reset(this.balls);
                    return -1;
                }
            }
            return -1;
        }
        int n3 = -1;
        // Debug awards skip the checks below and go straight to the match-end test.
        if (this.awardPlayer0) {
            ++PoolGameCanvas.shotsTaken;
            ++PoolGameCanvas.playerScores[0];
            n3 = 3;
        } else if (this.awardPlayer1) {
            ++PoolGameCanvas.shotsTaken;
            ++PoolGameCanvas.playerScores[1];
            n3 = 4;
        }
        if (!this.awardPlayer0 && !this.awardPlayer1) {
            // With object balls left, a computer player trailing by more than the points still
            // available concedes: all object balls are marked pocketed, so the next call takes the
            // frame-end branch.
            if (this.countActiveBalls() >= 1) {
                final int winner = this.checkWinByScore();
                if (winner != -1 && this.currentPlayer >= this.minPlayableBall && this.currentPlayer == winner) {
                    for (int i = 16; i > 0; --i) {
                        this.balls[i].state |= 0x2;
                    }
                    PoolGameCanvas.conceded = true;
                    this.showMessage(TextFont.getString(118), 0, this.currentPlayer, -1);
                    return -1;
                }
                // A concession also clears every object ball; the message names player 1 when
                // player 0 leads, otherwise player 0.
                if (PoolGameCanvas.conceded) {
                    for (int j = 16; j > 0; --j) {
                        this.balls[j].state |= 0x2;
                        this.cueBallPending = false;
                    }
                    this.showMessage("Conceded", 0,
                            (PoolGameCanvas.ballScores[0] > PoolGameCanvas.ballScores[1]) ? 1 : 0, -1);
                    return -1;
                }
            }
            // All object balls gone: the frame ends unless a cue ball must first be placed or a
            // message is showing.
            if (this.countActiveBalls() < 1 && !this.tutorialActive) {
                if (this.playerMode == 0 || this.playerMode == 1) {
                    // checkBallInHand re-spots the black and returns 0 while the cue ball is
                    // pending, so the frame waits.
                    if (this.checkBallInHand() == 0) {
                        return -1;
                    }
                    // Level points: the cue ball and black are re-spotted for a tie break, a
                    // random player shoots first, and ballMask 536936448 (0x20010000) allows only
                    // ball 16 in single-colour mode.
                    if (PoolGameCanvas.ballScores[0] == PoolGameCanvas.ballScores[1]) {
                        this.placeBall(0);
                        this.placeBall(16);
                        this.cueBallPending = true;
                        if (((int) System.currentTimeMillis() & 0x1) == 0x0) {
                            this.currentPlayer ^= 1;
                        }
                        this.ballMask = 536936448;
                        this.showMessage("Tie Break", 0, this.currentPlayer, -1);
                        return -1;
                    }
                    int frameWinner;
                    // The frame goes to the player with more points; player 0's break is recorded
                    // either way and can lead to state 17 first.
                    if (PoolGameCanvas.ballScores[this.currentPlayer] > PoolGameCanvas.ballScores[this.currentPlayer
                            ^ 0x1]) {
                        if (this.currentPlayer == 0) {
                            PoolGameCanvas.lastFoulScore = this.pendingBreakScore;
                            this.pendingBreakScore = 0;
                            if (PoolGameCanvas.lastFoulScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                                return 17;
                            }
                        }
                        frameWinner = this.currentPlayer;
                    } else {
                        if (this.currentPlayer == 0) {
                            PoolGameCanvas.lastFoulScore = this.pendingBreakScore;
                            this.pendingBreakScore = 0;
                            if (PoolGameCanvas.lastFoulScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                                return 17;
                            }
                        }
                        frameWinner = this.currentPlayer ^ 0x1;
                    }
                    ++PoolGameCanvas.playerScores[frameWinner];
                    this.fastForward = false;
                    ++PoolGameCanvas.shotsTaken;
                    PoolGameCanvas.playerTurnFlag ^= 1;
                    if (PoolGameCanvas.conceded) {
                        PoolGameCanvas.conceded = false;
                    }
                    // The match ends once the trailing player cannot catch up by winning every
                    // remaining frame. Example: ballsToWin 3, two frames played and 0 against 2
                    // frames won gives 0 + 1 < 2, so 6 (player 0 loses).
                    final int framesLeft = PoolGameCanvas.ballsToWin - PoolGameCanvas.shotsTaken;
                    if (PoolGameCanvas.playerScores[0] + framesLeft < PoolGameCanvas.playerScores[1]) {
                        PoolGameCanvas.shotsTaken = 0;
                        return 6;
                    }
                    if (PoolGameCanvas.playerScores[1] + framesLeft < PoolGameCanvas.playerScores[0]) {
                        PoolGameCanvas.shotsTaken = 0;
                        return 5;
                    }
                }
                // Otherwise only the frame result is returned: 3 when player 0 has more points,
                // else 4.
                PoolGameCanvas.shotCount = 0;
                if (PoolGameCanvas.ballScores[0] > PoolGameCanvas.ballScores[1]) {
                    return 3;
                }
                return 4;
            }
            return -1;
        }
        // Match-end test for a debug award; a decided match overrides 3 or 4.
        final int n2 = PoolGameCanvas.ballsToWin - PoolGameCanvas.shotsTaken;
        if (PoolGameCanvas.playerScores[0] + n2 < PoolGameCanvas.playerScores[1]) {
            PoolGameCanvas.shotsTaken = 0;
            n3 = 6;
        }
        if (PoolGameCanvas.playerScores[1] + n2 < PoolGameCanvas.playerScores[0]) {
            PoolGameCanvas.shotsTaken = 0;
            n3 = 5;
        }
        this.pendingBreakScore = 0;
        PoolGameCanvas.shotCount = 0;
        this.awardPlayer1 = false;
        this.awardPlayer0 = false;
        return n3;
    }

    /**
     * Counts object balls 1–16 still on the table; the cue ball is not counted.
     */
    private final int countActiveBalls() {
        int n = 0;
        for (int i = 16; i > 0; --i) {
            if ((this.balls[i].state & 0x2) == 0x0) {
                ++n;
            }
        }
        return n;
    }

    /**
     * While the cue ball is pending and no concession is active, re-spots ball 16 and returns 0 so
     * the frame does not end yet.
     */
    private final int checkBallInHand() {
        if (this.cueBallPending && !PoolGameCanvas.conceded) {
            this.placeBall(16);
            return 0;
        }
        return 1;
    }

    /**
     * Advances the balls by 2 × frameRate substeps and returns how many moved or were still
     * sinking; 0 means the shot is over. Each substep moves pocketed balls toward their pocket,
     * moves rolling balls with cushion and pocket checks, resolves pairwise collisions and applies
     * damping.
     */
    private final int simulatePhysics() {
        // The cue ball's own step runs once per frame, before the substeps.
        this.balls[0].step();
        int moved = 0;
        for (int n = 2 * this.frameRate - 1; n >= 0; --n) {
            for (int i = 16; i >= 0; --i) {
                if ((this.balls[i].state & 0x2) != 0x0) {
                    // pocketed balls slide towards the pocket and drop below the table
                    final int x = this.balls[i].position.x;
                    final int y = this.balls[i].position.y;
                    // y moves 256 per substep toward 0 in the middle band or toward ±26368 at the
                    // ends, x toward ±13568, and z grows by 128 until it reaches 2048.
                    if (y > -12800 && y < 12800) {
                        if (y > 0) {
                            this.balls[i].position.y -= 256;
                        } else {
                            this.balls[i].position.y += 256;
                        }
                    } else if (y > 0) {
                        if (y >= 26368) {
                            this.balls[i].position.y -= 256;
                        } else {
                            this.balls[i].position.y += 256;
                        }
                    } else if (y > -26368) {
                        this.balls[i].position.y -= 256;
                    } else {
                        this.balls[i].position.y += 256;
                    }
                    if (x >= 0) {
                        if (x >= 13568) {
                            this.balls[i].position.x -= 256;
                        } else {
                            this.balls[i].position.x += 256;
                        }
                    } else if (x > -13568) {
                        this.balls[i].position.x -= 256;
                    } else {
                        this.balls[i].position.x += 256;
                    }
                    if (this.balls[i].position.z < 2048) {
                        ++moved;
                        this.balls[i].position.z += 128;
                    }
                } else if (this.balls[i].velocity.x != 0 || this.balls[i].velocity.y != 0) {
                    ++moved;
                    this.balls[i].position.x += this.balls[i].velocity.x;
                    this.balls[i].position.y += this.balls[i].velocity.y;
                    final int abs = MathUtil.abs(this.balls[i].position.x);
                    final int abs2 = MathUtil.abs(this.balls[i].position.y);
                    // Side cushions: past x = ±12800 a ball between the pocket mouths (|y| from
                    // 960 to 24640) rebounds; outside that band it is pocketed once |x| passes
                    // 13568.
                    if (abs > 12800) {
                        if (abs2 > 960 && abs2 <= 24640) {
                            if (this.playerMode == 2) {
                                if (this.balls[i].position.y < 0) {
                                    if (this.balls[i].position.x < 0) {
                                        this.shotLog.addTriple(2, i, 5);
                                    } else {
                                        this.shotLog.addTriple(2, i, 1);
                                    }
                                } else if (this.balls[i].position.x < 0) {
                                    this.shotLog.addTriple(2, i, 4);
                                } else {
                                    this.shotLog.addTriple(2, i, 2);
                                }
                            }
                            // Rebound undoes the step, reverses x at three quarters of the speed
                            // and steps again. Example: vx 400 becomes -(200 + 100) = -300.
                            this.balls[i].position.x -= this.balls[i].velocity.x;
                            this.balls[i].velocity.x = -((this.balls[i].velocity.x >> 1)
                                    + (this.balls[i].velocity.x >> 2));
                            this.balls[i].position.x += this.balls[i].velocity.x;
                            final int x3 = this.balls[i].position.x;
                            // For the cue ball, spin is added to the y velocity with a sign set by
                            // the side hit and then halved, and aimX and aimY shrink to 10/64.
                            if (i == 0) {
                                if (this.balls[i].spin != 0) {
                                    final int spin = this.balls[i].spin;
                                    if (x3 > 0) {
                                        this.balls[i].velocity.y += spin;
                                    } else {
                                        this.balls[i].velocity.y -= spin;
                                    }
                                    this.balls[i].spin = this.balls[i].spin >> 1;
                                }
                                this.balls[i].aimX = this.balls[i].aimX * 10 >> 6;
                                this.balls[i].aimY = this.balls[i].aimY * 10 >> 6;
                            }
                        } else if (abs > 13568) {
                            // Pocketing stops the ball, marks it in pocketedMask and, in challenge
                            // mode, logs the pocket region.
                            this.balls[i].state |= 0x2;
                            this.balls[i].velocity.z = 0;
                            this.balls[i].velocity.y = 0;
                            this.balls[i].velocity.x = 0;
                            if (this.playerMode == 2) {
                                this.shotLog.addTriple(3, i, regionOf(this.balls[i].position));
                            }
                            this.pocketedMask |= 1 << i;
                        }
                    }
                    // End cushions: near a corner (|x| above 11072) the ball is pocketed past |y|
                    // 26368; elsewhere it rebounds like the sides, unless stepping back would
                    // still leave it outside, in which case x is reversed at half speed instead.
                    if (abs2 > 25600) {
                        if (abs > 11072) {
                            if (abs2 > 26368) {
                                this.balls[i].state |= 0x2;
                                this.balls[i].velocity.z = 0;
                                this.balls[i].velocity.y = 0;
                                this.balls[i].velocity.x = 0;
                                if (this.playerMode == 2) {
                                    this.shotLog.addTriple(3, i, regionOf(this.balls[i].position));
                                }
                                this.pocketedMask |= 1 << i;
                            }
                        } else {
                            if (this.playerMode == 2) {
                                if (this.balls[i].position.y > 0) {
                                    this.shotLog.addTriple(2, i, 3);
                                } else {
                                    this.shotLog.addTriple(2, i, 0);
                                }
                            }
                            final int n13 = this.balls[i].position.y - this.balls[i].velocity.y;
                            if (n13 >= -25600 && n13 <= 25600) {
                                this.balls[i].position.y -= this.balls[i].velocity.y;
                                this.balls[i].velocity.y = -((this.balls[i].velocity.y >> 1)
                                        + (this.balls[i].velocity.y >> 2));
                                this.balls[i].position.y += this.balls[i].velocity.y;
                                final int y3 = this.balls[i].position.y;
                                if (i == 0) {
                                    if (this.balls[i].spin != 0) {
                                        final int spin2 = this.balls[i].spin;
                                        if (y3 < 0) {
                                            this.balls[i].velocity.x += spin2;
                                        } else {
                                            this.balls[i].velocity.x -= spin2;
                                        }
                                        this.balls[i].spin = this.balls[i].spin >> 1;
                                    }
                                    this.balls[i].aimX = this.balls[i].aimX * 10 >> 6;
                                    this.balls[i].aimY = this.balls[i].aimY * 10 >> 6;
                                }
                            } else {
                                this.balls[i].position.x -= this.balls[i].velocity.x;
                                this.balls[i].velocity.x = -this.balls[i].velocity.x >> 1;
                                this.balls[i].position.x += this.balls[i].velocity.x;
                            }
                        }
                    }
                }
            }
            // Collision pass over each pair k < l on the table where at least one ball moves;
            // bounce reports whether a contact was resolved.
            for (int k = 0; k < 16; ++k) {
                if ((this.balls[k].state & 0x2) == 0x0) {
                    for (int l = k + 1; l < 17; ++l) {
                        if ((this.balls[l].state & 0x2) == 0x0
                                && (this.balls[k].isMoving() || this.balls[l].isMoving())
                                && this.balls[k].overlaps(this.balls[l]) != 0 && this.balls[k].bounce(this.balls[l])) {
                            soundEvent(0);
                            // The first ball touched by the cue ball is kept for resolveShot's
                            // foul rules.
                            if (this.cueBallHitIndex == -1) {
                                if (k == 0) {
                                    this.cueBallHitIndex = l;
                                } else if (l == 0) {
                                    this.cueBallHitIndex = k;
                                }
                            }
                            if (this.playerMode == 2) {
                                this.shotLog.addTriple(1, l, k);
                            }
                        }
                    }
                }
            }
            // Damping is applied after every substep to each ball on the table.
            for (int n22 = 16; n22 >= 0; --n22) {
                if ((this.balls[n22].state & 0x2) == 0x0) {
                    this.balls[n22].damp();
                }
            }
        }
        // When everything is still, a pocketed cue ball that has sunk past z 1792 comes back: in
        // frame modes it returns to its start point with placement pending, in challenge mode the
        // pot is only logged, and the count becomes 1 so scoring waits a frame.
        if (moved == 0) {
            if ((this.balls[0].state & 0x2) != 0x0) {
                if (this.balls[0].position.z > 1792) {
                    if (this.playerMode == 2) {
                        this.shotLog.addTriple(3, 0, regionOf(this.balls[0].position));
                    } else if (this.playerMode == 0 || this.playerMode == 1) {
                        this.balls[0].setPosition(this.pocketPositions[0], this.pocketPositions[1], -768);
                        this.balls[0].setVelocity(0, 0, 0);
                        this.balls[0].setAim(0, 0);
                    }
                    this.balls[0].state &= ~0x2;
                    this.cueBallPending = true;
                    moved = 1;
                }
            } else if (this.playerMode == 2) {
                // In challenge mode the cue ball's final position is logged.
                this.shotLog.addRecord(0, this.balls[0].position);
            }
        }
        return moved;
    }

    /**
     * Maps a position to one of six pocket regions: 0–2 for x ≤ 0 and 3–5 for x > 0, by y below
     * -12800, between, or above 12800. Example: (100, -13000) gives 3.
     */
    private static int regionOf(final Vec3 vec3) {
        if (vec3.x > 0) {
            if (vec3.y < -12800) {
                return 3;
            }
            if (vec3.y > 12800) {
                return 5;
            }
            return 4;
        }
        if (vec3.y < -12800) {
            return 0;
        }
        if (vec3.y > 12800) {
            return 2;
        }
        return 1;
    }

    /**
     * Keeps the cue ball in the placement area: y no further than -17066 and within radius 4864
     * (|6400 − 1536|) of pair 3 at (0, -17066). Example: (6000, -17066) lies 6000 from the centre,
     * so it is pulled back along that line to about (4864, -17066); z is 0 during the maths and
     * set back to -768.
     */
    private final void placeCueBallPosition() {
        final Vec3 position = this.balls[0].position;
        position.z = 0;
        if (position.y > this.pocketPositions[3]) {
            position.y = this.pocketPositions[3];
        }
        final int radius = MathUtil.abs(this.pocketPositions[4] - 1536);
        final int n = radius * radius;
        final Vec3 center = new Vec3(this.pocketPositions[6], this.pocketPositions[7], 0);
        final Vec3 offset = new Vec3();
        final int dx = MathUtil.abs(position.x);
        final int dy = MathUtil.abs(center.y - position.y);
        // keep the cue ball inside the "D"
        if (dx * dx + dy * dy > n) {
            position.subtract(center, offset);
            offset.normalize();
            offset.scale(radius);
            center.add(offset, position);
        }
        // Only records whether the spot is clear for the HUD; mode 5 refuses to confirm an
        // overlapping spot.
        this.cueBallClear = this.isClear(0);
        position.z = -768;
        this.balls[0].position = position;
    }

    /**
     * True when no ball on the table other than n overlaps ball n.
     */
    private final boolean isClear(final int n) {
        for (int i = 16; i >= 0; --i) {
            if ((this.balls[i].state & 0x2) == 0x0 && i != n && this.balls[i].overlaps(this.balls[n]) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a free place for ball n: tries spots 6 down to 1, then its own spot, moving 384 along
     * y and reversing direction after re-parking once y reaches 25600.
     */
    private final boolean placeNear(final int n) {
        for (int i = 6; i >= 1; --i) {
            this.balls[n].setPosition(this.pocketPositions[i * 2], this.pocketPositions[i * 2 + 1], -768);
            if (this.isClear(n)) {
                return true;
            }
        }
        this.parkBall(n);
        int d = 384;
        final Vec3 position = this.balls[n].position;
        do {
            position.y += d;
            if (position.y >= 25600) {
                this.parkBall(n);
                d *= -1;
            }
            this.balls[n].position = position;
        } while (!this.isClear(n));
        return true;
    }

    /**
     * Re-spots ball n: in frame modes to its own spot first, then elsewhere if that spot is taken.
     */
    private final void placeBall(final int n) {
        switch (this.playerMode) {
        case 0:
        case 1: {
            this.parkBall(n);
            break;
        }
        default:
            break;
        }
        if (!this.isClear(n)) {
            this.placeNear(n);
        }
    }

    /**
     * Clears the pocketed bit and puts ball n on its spot: 0 at the start point with aim cleared,
     * 11–13 at pairs 1–3, 14 at the table centre, 15 and 16 on the centre line at
     * pocketPositions[11] and [13]; other indexes only lose the pocketed bit.
     */
    private final void parkBall(final int n) {
        this.balls[n].state &= ~0x2;
        switch (n) {
        case 0: {
            this.balls[0].setPosition(this.pocketPositions[0], this.pocketPositions[1], -768);
            this.balls[0].setVelocity(0, 0, 0);
            this.balls[0].setAim(0, 0);
            return;
        }
        case 11: {
            this.balls[11].setPosition(this.pocketPositions[2], this.pocketPositions[3], -768);
            break;
        }
        case 12: {
            this.balls[12].setPosition(this.pocketPositions[4], this.pocketPositions[5], -768);
            break;
        }
        case 13: {
            this.balls[13].setPosition(this.pocketPositions[6], this.pocketPositions[7], -768);
            break;
        }
        case 14: {
            this.balls[14].setPosition(0, 0, -768);
            break;
        }
        case 15: {
            this.balls[15].setPosition(0, this.pocketPositions[11], -768);
            break;
        }
        case 16: {
            this.balls[16].setPosition(0, this.pocketPositions[13], -768);
            break;
        }
        default:
            return;
        }
        this.balls[n].setVelocity(0, 0, 0);
    }

    /**
     * Points aimAngle at the nearest ball of the current group on the table: reds 1–10 in reds
     * mode, colours 11–16 otherwise; the aim is left alone when none remains.
     */
    private final int findNearestBall() {
        int n = 0;
        final Vec3 vec3 = new Vec3();
        int dist = 1000000;
        int n5 = 17;
        int n4;
        if (this.ballMask == 1073743870) {
            n4 = 1;
            n5 = 11;
        } else {
            n4 = 11;
        }
        int i;
        for (i = n4; i < n5; ++i) {
            if ((this.balls[i].state & 0x2) == 0x0) {
                this.balls[0].position.subtract(this.balls[i].position, vec3);
                final int n6 = MathUtil.sqrt(vec3.x * vec3.x + vec3.y * vec3.y);
                if (n6 < dist) {
                    dist = n6;
                    n = i;
                }
            }
        }
        if (n == 0) {
            return 0;
        }
        this.balls[n].position.subtract(this.balls[0].position, vec3);
        this.aimAngle = MathUtil.atan2(vec3.x, vec3.y);
        return i;
    }

    /**
     * Scores a finished shot in frame modes and prepares the next one: it splits pots into legal
     * and illegal against ballMask, values them, adds points or a foul, re-spots colours, chooses
     * the next mask and icon, saves and re-aims. Returns 0 when nothing was potted illegally and
     * the first contact was legal, else 1.
     */
    private final int resolveShot() {
        final int ballMask = this.ballMask;
        ++PoolGameCanvas.shotCount;
        int n = 0;
        int n2 = 0;
        int targetMask = ballMask;
        // In single-colour mode the legal target is only the first ball hit, and only if it is the
        // required colour.
        if ((ballMask & 0x20000000) != 0x0) {
            targetMask = 1 << this.cueBallHitIndex & ballMask;
        }
        // Foul when the cue ball hit nothing or first hit a ball outside the mask.
        if (this.cueBallHitIndex == -1 || (~ballMask & 1 << this.cueBallHitIndex) != 0x0) {
            n2 = 1;
        }
        final int n3 = this.pocketedMask & targetMask;
        final int n4 = this.pocketedMask & ~targetMask;
        // i starts as the value (j − 9) of the highest colour potted or, when that is lower, of
        // the first ball hit; reds give 0 or less here.
        int i;
        if (this.pocketedMask != 0) {
            i = 0;
            int highest;
            for (highest = 16; highest > 10 && (this.pocketedMask & 1 << highest) == 0x0; --highest) {
            }
            if (this.cueBallHitIndex <= highest) {
                if (highest > 10) {
                    i = highest - 9;
                }
            } else {
                i = this.cueBallHitIndex - 9;
            }
        } else {
            i = this.cueBallHitIndex - 9;
        }
        // In single-colour mode a miss is valued at the lowest allowed colour, since the loop's
        // last assignment wins, and a legal first hit at that ball's value.
        if ((ballMask & 0x20000000) != 0x0) {
            if (this.cueBallHitIndex == -1) {
                for (int j = 16; j > 10; --j) {
                    if ((ballMask & 1 << j) != 0x0) {
                        i = j - 9;
                    }
                }
            } else if ((ballMask & 1 << this.cueBallHitIndex) != 0x0) {
                i = this.cueBallHitIndex - 9;
            }
        }
        // Legal pot: reds mode adds one per red potted. Example: two reds and no colour give 0 + 2
        // = 2 points; potting ball 13 in colours mode gives 4.
        if (n4 == 0 && n3 != 0 && n2 == 0) {
            if ((ballMask & 0x7FE) != 0x0) {
                for (int k = 10; k > 0; --k) {
                    if ((this.pocketedMask & 1 << k) != 0x0) {
                        ++i;
                    }
                }
            }
            PoolGameCanvas.ballScores[this.currentPlayer] += i;
            this.pendingBreakScore += i;
            this.lastPlayer = this.currentPlayer;
            n = 1;
        } else {
            // Otherwise the visit ends, valued at least 4: a foul gives that to the opponent,
            // while a clean miss only reports the break or the turn change.
            if (i < 4) {
                i = 4;
            }
            if (n4 == 0 && n2 == 0) {
                if (this.pendingBreakScore > 0 && PoolGameCanvas.shotCount > 0) {
                    this.showMessage(new StringBuffer().append("Break: ")
                            .append(Integer.toString(this.pendingBreakScore)).toString(), 0, this.currentPlayer, -1);
                    if (this.currentPlayer == 0) {
                        PoolGameCanvas.lastFoulScore = this.pendingBreakScore;
                    }
                } else {
                    this.showMessage(TextFont.getString(24), 0, this.currentPlayer ^ 0x1, -1);
                }
            } else {
                PoolGameCanvas.ballScores[this.currentPlayer ^ 0x1] += i;
                this.showMessage(new StringBuffer().append("Foul: ").append(Integer.toString(i))
                        .append(" pts away").toString(), 0, this.currentPlayer, -1);
                if (this.currentPlayer == 0) {
                    PoolGameCanvas.lastFoulScore = this.pendingBreakScore;
                }
            }
            // In playerMode 0 player 0's break for this visit is kept in lastFoulScore.
            if (this.playerMode == 0 && this.currentPlayer == 0
                    && PoolGameCanvas.lastFoulScore < this.pendingBreakScore) {
                PoolGameCanvas.lastFoulScore = this.pendingBreakScore;
            }
            this.lastPlayer = this.currentPlayer;
            this.currentPlayer ^= 0x1;
            this.fastForward = false;
            this.pendingBreakScore = 0;
        }
        // lastFoulScore is only kept in playerMode 0.
        if (this.playerMode != 0) {
            PoolGameCanvas.lastFoulScore = 0;
        }
        PoolGameCanvas.scoreLine = new StringBuffer().append(Integer.toString(PoolGameCanvas.ballScores[0])).append(" ")
                .append(Integer.toString(PoolGameCanvas.playerScores[0])).append("(")
                .append(Integer.toString(PoolGameCanvas.ballsToWin)).append(")")
                .append(Integer.toString(PoolGameCanvas.playerScores[1])).append(" ")
                .append(Integer.toString(PoolGameCanvas.ballScores[1])).toString();
        // Colours potted this shot are re-spotted when any colour is allowed (bit 28), when potted
        // illegally, or in single-colour mode when another ball was potted illegally or the cue
        // ball is pending; openMask collects the balls still on the table.
        int openMask = 0;
        for (int k = 16; k >= 0; --k) {
            if ((this.pocketedMask & 1 << k) != 0x0 && k > 10
                    && ((ballMask & 0x10000000) != 0x0 || (n4 & 1 << k) != 0x0 || (ballMask & 0x20000000) != 0x0
                            && (n4 != 0 && (n4 & 1 << k) == 0x0 || this.cueBallPending))) {
                this.placeBall(k);
            }
            if ((this.balls[k].state & 0x2) == 0x0) {
                openMask |= 1 << k;
            }
        }
        // bits 11..16 select the colours, bit 28 "any colour", bit 29 "single colour", bit 30 reds
        if (n != 0 && (ballMask & 0x7FE) != 0x0) {
            // 129024 covers bits 11–16: after a legal pot in reds mode any colour may be played
            // next.
            this.ballMask = 129024 | 0x10000000;
            this.loadBallImage(-1);
        } else if ((openMask & 0x7FE) != 0x0) {
            // Reds are still on the table, so reds mode continues.
            this.ballMask = 0;
            this.ballMask = 0x7FE | 0x40000000;
            this.loadBallImage(-1);
        } else {
            // Shifts the single-colour bit from 11 upward to the first colour still on the table;
            // the shift also moves bit 29, so it is set again afterwards. Example: with balls 11
            // and 12 gone, two shifts give n9 = 2 and the icon for ball 13.
            this.ballMask = 0x800 | 0x20000000;
            int n9 = 0;
            while ((this.ballMask & openMask) == 0x0 && n9 < 32) {
                ++n9;
                this.ballMask <<= 1;
            }
            if (this.countActiveBalls() > 0) {
                this.ballMask |= 0x20000000;
                this.loadBallImage(n9);
            }
        }
        // The table is saved after every scored shot.
        SaveManager.statsData.store(this.balls, this.currentPlayer, PoolGameCanvas.ballScores, this.cueBallPending,
                PoolGameCanvas.ballInHand, this.ballMask);
        // Aims at the nearest legal ball for the next shot.
        this.findNearestBall();
        if (n4 == 0 && n2 == 0) {
            return 0;
        }
        return 1;
    }

    /**
     * Loads the icon of the next target; n = -1 derives n as the offset of the lowest mask bit
     * from bit 11. Bit 28 shows balls_small_09, reds mode balls_small_08 and single-colour
     * ballImageNames[n + 2], so n 0 (ball 11) loads balls_small_02.png; a failed load leaves
     * shotImage null.
     */
    private void loadBallImage(int n) {
        this.shotImage = null;
        if (n == -1) {
            int index = 0;
            for (int bit = 2048; (this.ballMask & bit) == 0x0 && index < 32; bit <<= 1, ++index) {
            }
            n = index;
        }
        if ((this.ballMask & 0x10000000) != 0x0) {
            try {
                this.shotImage = Image.createImage("/balls_small_09.png");
            } catch (Exception ex) {
            }
        } else if ((this.ballMask & 0x20000000) == 0x0) {
            try {
                this.shotImage = Image.createImage("/balls_small_08.png");
            } catch (Exception ex3) {
            }
        } else {
            try {
                this.shotImage = Image.createImage(
                        new StringBuffer().append("/").append(this.ballImageNames[n + 2]).toString());
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Returns the index of the player behind by more than the points still on the table plus 4, or
     * -1. Example: three reds left give a margin of 51, so player 0 leading by 56 returns 1.
     */
    private final int checkWinByScore() {
        final int computeScoreMargin = this.computeScoreMargin();
        final int n = PoolGameCanvas.ballScores[0] - PoolGameCanvas.ballScores[1];
        if (n > 0) {
            if (n > computeScoreMargin + 4) {
                return 1;
            }
        } else if (n < 0 && -n > computeScoreMargin + 4) {
            return 0;
        }
        return -1;
    }

    /**
     * Points still available: 8 per red (red plus black) plus 27 for the six colours, or, with no
     * reds left, the sum of the remaining colours' values (j − 9). Example: only the black left
     * gives 7.
     */
    private final int computeScoreMargin() {
        int n = 0;
        for (int i = 10; i > 0; --i) {
            if ((this.balls[i].state & 0x2) == 0x0) {
                ++n;
            }
        }
        int n2 = n * 8;
        if (n2 != 0) {
            n2 += 27;
        } else {
            for (int j = 11; j < 17; ++j) {
                if ((this.balls[j].state & 0x2) == 0x0) {
                    n2 += j - 9;
                }
            }
        }
        return n2;
    }

    private static void incrementTicks() {
        ++PoolGameCanvas.shotCount;
    }

    /**
     * After a shot stops: frame modes score it through resolveShot, while challenge mode only
     * counts it and leaves judgement to decideShot.
     */
    private final int updateShotPhase() {
        switch (this.playerMode) {
        case 0:
        case 1: {
            return this.resolveShot();
        }
        case 2: {
            incrementTicks();
            break;
        }
        default:
            break;
        }
        return 0;
    }

    /**
     * Appends key n to the five-key window; when the oldest entry is key code 35 and the next four
     * match a row of cheatCodes, that row's action runs. While a popup is open only its own
     * sequence does anything, and it closes the popup.
     */
    private void recordKey(final int n) {
        final int[] array = new int[5];
        System.arraycopy(PoolGameCanvas.keyHistory, 1, array, 0, 4);
        System.arraycopy(array, 0, PoolGameCanvas.keyHistory, 0, 4);
        PoolGameCanvas.keyHistory[4] = n;
        if (PoolGameCanvas.keyHistory[0] != 35) {
            return;
        }
        int row = 0;
        int n3 = -1;
        boolean found = false;
        // Scans rows until all four keys match; a mismatch moves on to the next row.
        while (!found && row < 5) {
            for (int i = 0; i < 4; ++i) {
                if (PoolGameCanvas.keyHistory[i + 1] != PoolGameCanvas.cheatCodes[row][i]) {
                    ++row;
                    break;
                }
                if (i == 3) {
                    n3 = row;
                    found = true;
                    break;
                }
            }
        }
        if (n3 == -1) {
            return;
        }
        if (this.popupChoice != -1) {
            if (n3 != this.popupChoice) {
                return;
            }
            this.popupChoice = -1;
            this.setInputMode(this.inputModeBeforePopup);
            return;
        }
        // Popups and the debug overlay only work outside menu state 0; row 0 works in any state.
        boolean b = false;
        if (PoolGameCanvas.gameState != 0) {
            b = true;
        }
        switch (n3) {
        case 0: {
            SaveManager.initMap();
            return;
        }
        case 1: {
            if (b) {
                this.popupChoice = 1;
                this.setInputMode(9);
                return;
            }
            break;
        }
        case 2: {
            if (b) {
                this.popupChoice = 2;
                this.setInputMode(9);
                return;
            }
            break;
        }
        case 3: {
            if (b) {
                this.popupChoice = 3;
                this.setInputMode(9);
                return;
            }
            break;
        }
        case 4: {
            if (b) {
                ++PoolGameCanvas.debugLevel;
                if (PoolGameCanvas.debugLevel > 3) {
                    PoolGameCanvas.debugLevel = 0;
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Key entry point from MIDP: feeds recordKey, sets the key's keyMask bit, normalises the code
     * and, outside play, forwards it to GameController. Keys are dropped while loading or in
     * start-up state 16, and menu levels 15, 22 and 32 only let -6 through.
     */
    public final void keyPressed(int mask) {
        if (PoolGameCanvas.loading) {
            return;
        }
        // Menu level 31 ignores -7.
        if (MenuScreen.level == 31 && mask == -7) {
            return;
        }
        if (MenuScreen.level != 15 && MenuScreen.level != 32 && MenuScreen.level != 22 || mask == -6) {
            if (PoolGameCanvas.gameState == 16) {
                System.out.println("returning from keyPressed because waiting");
                return;
            }
            this.recordKey(mask);
            switch (mask) {
            // Each pair of codes (a negative code and its positive twin) maps to one keyMask bit
            // and one normalised code for the menu.
            case -8:
            case 8: {
                this.keyMask |= 0x8000;
                mask = 8;
                break;
            }
            case -7:
            case 7: {
                // With the camera locked, -7 only reaches the menu.
                if (this.cameraLocked) {
                    mask = -7;
                    break;
                }
                // During the computer's rolling shot -7 starts fast forward and readies the score
                // indicator.
                if (PoolGameCanvas.inputMode == 4 && !this.tutorialActive && this.currentPlayer >= this.minPlayableBall) {
                    this.lastScoreShown = 0;
                    this.fastForward = true;
                    this.showScoreOnResume = true;
                }
                this.shootPressed = true;
                mask = -7;
                break;
            }
            case -6:
            // -6 closes a message in play; otherwise it toggles cameraLocked, which pauses play
            // through tickFrame.
            case 6: {
                if (this.tutorialActive && PoolGameCanvas.gameState == 1) {
                    this.dismissTutorial();
                } else {
                    this.cameraLocked = !this.cameraLocked;
                }
                mask = -6;
                break;
            }
            case -5:
            case 5:
            case 53: {
                this.keyMask |= 0x20;
                mask = 53;
                break;
            }
            case -4:
            case 4: {
                this.keyMask |= 0x4000;
                mask = -4;
                break;
            }
            case -3:
            case 3: {
                this.keyMask |= 0x2000;
                mask = -3;
                break;
            }
            case -2:
            case 2: {
                this.keyMask |= 0x1000;
                mask = -2;
                break;
            }
            case -1:
            case 1: {
                this.keyMask |= 0x800;
                mask = -1;
                break;
            }
            case 9: {
                this.keyMask |= 0x10000;
                break;
            }
            case 10: {
                this.keyMask |= 0x20000;
                break;
            }
            case 11: {
                this.keyMask |= 0x40000;
                break;
            }
            case 12: {
                this.keyMask |= 0x80000;
                break;
            }
            // Number keys 48–57 set single bits read by updateInput and the debug popups.
            case 48: {
                this.keyMask |= 0x400;
                break;
            }
            case 49: {
                this.keyMask |= 0x40;
                break;
            }
            case 50: {
                this.keyMask |= 0x2;
                break;
            }
            case 51: {
                this.keyMask |= 0x80;
                break;
            }
            case 52: {
                this.keyMask |= 0x8;
                break;
            }
            case 54: {
                this.keyMask |= 0x10;
                break;
            }
            case 55: {
                this.keyMask |= 0x100;
                break;
            }
            case 56: {
                this.keyMask |= 0x4;
                break;
            }
            case 57: {
                this.keyMask |= 0x200;
                break;
            }
            default: {
                break;
            }
            }
            // Menu screens get the normalised code; their index and null errors are swallowed.
            if (PoolGameCanvas.gameState != 1) {
                try {
                    GameController.handleKey(mask);
                } catch (ArrayIndexOutOfBoundsException ex) {
                } catch (NullPointerException ex2) {
                }
            }
        }
    }

    /**
     * Clears the bit that keyPressed set for the same code; only -7, not 7, clears shootPressed.
     */
    public final void keyReleased(final int n) {
        switch (n) {
        case -8:
        case 8: {
            this.keyMask &= ~0x8000;
            break;
        }
        case -7: {
            this.shootPressed = false;
            break;
        }
        case -5:
        case 5:
        case 53: {
            this.keyMask &= ~0x20;
            break;
        }
        case -4:
        case 4: {
            this.keyMask &= ~0x4000;
            break;
        }
        case -3:
        case 3: {
            this.keyMask &= ~0x2000;
            break;
        }
        case -2:
        case 2: {
            this.keyMask &= ~0x1000;
            break;
        }
        case -1:
        case 1: {
            this.keyMask &= ~0x800;
            break;
        }
        case 9: {
            this.keyMask &= ~0x10000;
            break;
        }
        case 10: {
            this.keyMask &= ~0x20000;
            break;
        }
        case 11: {
            this.keyMask &= ~0x40000;
            break;
        }
        case 12: {
            this.keyMask &= ~0x80000;
            break;
        }
        case 48: {
            this.keyMask &= ~0x400;
            break;
        }
        case 49: {
            this.keyMask &= ~0x40;
            break;
        }
        case 50: {
            this.keyMask &= ~0x2;
            break;
        }
        case 51: {
            this.keyMask &= ~0x80;
            break;
        }
        case 52: {
            this.keyMask &= ~0x8;
            break;
        }
        case 54: {
            this.keyMask &= ~0x10;
            break;
        }
        case 55: {
            this.keyMask &= ~0x100;
            break;
        }
        case 56: {
            this.keyMask &= ~0x4;
            break;
        }
        case 57: {
            this.keyMask &= ~0x200;
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Builds this frame's key slots from keyMask: slots 16 and 18 ramp by 4 per frame to 255,
     * slots 17 and 19 read 255 at once, and slots 0–4 mirror single bits. Example: key 4 held for
     * 10 frames gives keysNow[16] = 40.
     */
    private final void updateInput() {
        for (int i = 19; i >= 0; --i) {
            this.keysPrev[i] = this.keysNow[i];
            this.keysNow[i] = 0;
        }
        if ((this.keyMask & 0x8) == 0x0 && (this.keyMask & 0x2000) == 0x0) {
            this.keysHeld[16] = 0;
        } else {
            this.keysHeld[16] += 4;
            if (this.keysHeld[16] > 255) {
                this.keysHeld[16] = 255;
            }
            this.keysNow[16] = this.keysHeld[16];
        }
        if ((this.keyMask & 0x10) == 0x0 && (this.keyMask & 0x4000) == 0x0) {
            this.keysHeld[18] = 0;
        } else {
            this.keysHeld[18] += 4;
            if (this.keysHeld[18] > 255) {
                this.keysHeld[18] = 255;
            }
            this.keysNow[18] = this.keysHeld[18];
        }
        if ((this.keyMask & 0x2) != 0x0 || (this.keyMask & 0x800) != 0x0) {
            this.keysNow[17] = 255;
        }
        if ((this.keyMask & 0x4) != 0x0 || (this.keyMask & 0x1000) != 0x0) {
            this.keysNow[19] = 255;
        }
        if ((this.keyMask & 0x20) != 0x0) {
            this.keysNow[0] = 255;
        }
        if ((this.keyMask & 0x40) != 0x0) {
            this.keysNow[1] = 255;
        }
        if ((this.keyMask & 0x80) != 0x0) {
            this.keysNow[2] = 255;
        }
        if ((this.keyMask & 0x100) != 0x0) {
            this.keysNow[3] = 255;
        }
        if ((this.keyMask & 0x200) != 0x0) {
            this.keysNow[4] = 255;
        }
        // keysPressed keeps a value only on the first frame a slot turns non-zero.
        for (int j = 19; j >= 0; --j) {
            if (this.keysNow[j] != 0 && this.keysPrev[j] == 0) {
                this.keysPressed[j] = this.keysNow[j];
            } else {
                this.keysPressed[j] = 0;
            }
        }
    }

    /**
     * Empties the current and pressed slots and keyMask so no key stays latched after a pause.
     */
    private final void clearInput() {
        for (int i = 19; i >= 0; --i) {
            this.keysPressed[i] = 0;
            this.keysNow[i] = 0;
        }
        this.keyMask = 0;
    }

    /**
     * Returns 1 for a fresh press of slot 0 (key 5), -1 after the -7 key and 0 otherwise, and 0
     * while a message is showing; -1 wins when both happen. Slot 2 also toggles cameraFollowsCue
     * while aiming.
     */
    private final int readInput() {
        int n = 0;
        if (this.tutorialActive) {
            return 0;
        }
        if (this.keysPressed[0] != 0) {
            n = 1;
        }
        if (this.keysPressed[2] != 0 && PoolGameCanvas.inputMode == 0) {
            this.cameraFollowsCue = !this.cameraFollowsCue;
        }
        if (this.shootPressed) {
            n = -1;
            this.shootPressed = false;
        }
        return n;
    }

    /**
     * Debug move of ball n by 384 × frameRate in direction 0–3 (−y, +x, +y, −x); the velocity of 1
     * on both axes makes velocity tests treat it as moving.
     */
    private void nudgeBall(final int n, final int n2) {
        final int step = 384 * this.frameRate;
        switch (n2) {
        case 0: {
            this.balls[n].position.y -= step;
            break;
        }
        case 1: {
            this.balls[n].position.x += step;
            break;
        }
        case 2: {
            this.balls[n].position.y += step;
            break;
        }
        case 3: {
            this.balls[n].position.x -= step;
            break;
        }
        default:
            break;
        }
        this.balls[n].velocity.x = 1;
        this.balls[n].velocity.y = 1;
    }

    /**
     * Per-frame controls in play, then the camera. The computer plans its shot in aim mode; a
     * human steps through aim, spin, cuePower, strength, placement and popups, where slot 0
     * advances and -7 goes back. Each human mode first shows its tutorial page once while its hint
     * bit is set.
     */
    private final void updateAim() {
        if (this.tutorialActive || PoolGameCanvas.conceded) {
            this.fastForward = false;
            return;
        }
        int readInput = this.readInput();
        final boolean b = this.currentPlayer >= this.minPlayableBall;
        if (!b) {
            this.fastForward = false;
        }
        switch (PoolGameCanvas.inputMode) {
        case 0: {
            // First visit: show tutorial page 2 and clear hint bit 2.
            if ((this.hintFlags & 2) != 0 && !b) {
                this.showMessage(null, 2, 0, -1);
                this.hintFlags &= 0x1D;
                break;
            }
            this.pocketedMask = 0;
            this.cueBallHitIndex = -1;
            // Computer turn: the solver searches a cue ball placement when one is pending (adding
            // 0x8000 to the shot number), estimates the shot, and its endpoints give aimAngle;
            // mode 4 starts and applyResult is called with levelIndex.
            if (b) {
                int n2 = PoolGameCanvas.shotCount;
                if (this.cueBallPending) {
                    System.out.println("getting ballinhand shot");
                    this.shotSolver.searchBest(n2, this.ballMask, this.playerMode);
                    this.cueBallPending = false;
                    n2 |= 0x8000;
                } else if (PoolGameCanvas.ballInHand) {
                    this.aimAngle = 0;
                }
                this.shotSolver.estimateCost(n2, this.ballMask);
                this.shotSolver.getEndpoints(this.tmpVector, this.aimVector);
                this.aimAngle = MathUtil.atan2(this.aimVector.x, this.aimVector.y);
                this.setInputMode(4);
                this.shotSolver.applyResult(PoolGameCanvas.levelIndex);
                break;
            }
            // Aiming: key 4 minus key 6 turns the cue and key 2 minus key 8 changes the pitch,
            // scaled by frameRate. Example: key 4 ramped to 255 at frameRate 2 turns 255 per
            // frame, and key 2 changes the pitch by 510 >> 6 = 7.
            this.aimAngle += (this.keysNow[16] - this.keysNow[18]) * this.frameRate >> 1;
            this.aimPitch += (this.keysNow[17] - this.keysNow[19]) * this.frameRate >> 6;
            if (this.aimPitch > 0) {
                this.aimPitch = 0;
            }
            if (this.aimPitch < -240) {
                this.aimPitch = -240;
            }
            // The crowd scrolls with the aim and wraps by one screen width in either direction.
            PoolGameCanvas.scrollX += (this.keysNow[16] - this.keysNow[18]) * this.frameRate >> 2;
            if (PoolGameCanvas.scrollX > PoolGameCanvas.screenWidth) {
                PoolGameCanvas.scrollX = PoolGameCanvas.scrollX - PoolGameCanvas.screenWidth;
            } else if (PoolGameCanvas.scrollX < -PoolGameCanvas.screenWidth) {
                PoolGameCanvas.scrollX = PoolGameCanvas.scrollX + PoolGameCanvas.screenWidth;
            }
            // Slot 0 opens spin mode with strength 400 and zero spin and cuePower.
            if (readInput == 1) {
                this.setInputMode(1);
                this.cueStrength = 400;
                this.cueSpinX = 0;
                this.cueSpinY = 0;
                this.cuePower = 0;
                readInput = 0;
            }
            // -7 with a pending cue ball returns to placement, except in challenge mode.
            if (readInput == -1 && this.cueBallPending && this.playerMode != 2) {
                this.setInputMode(5);
            }
            break;
        }
        case 1: {
            if ((this.hintFlags & 4) != 0 && !b) {
                this.showMessage(null, 3, 0, -1);
                this.hintFlags &= 0x1B;
                break;
            }
            // Each press moves spin one step, so holding a key does not repeat.
            if (this.keysPressed[16] != 0) {
                --this.cueSpinX;
            }
            if (this.keysPressed[18] != 0) {
                ++this.cueSpinX;
            }
            if (this.keysPressed[19] != 0) {
                --this.cueSpinY;
            }
            if (this.keysPressed[17] != 0) {
                ++this.cueSpinY;
            }
            if (this.cueSpinX > 3) {
                this.cueSpinX = 3;
            }
            if (this.cueSpinX < -3) {
                this.cueSpinX = -3;
            }
            if (this.cueSpinY > 3) {
                this.cueSpinY = 3;
            }
            if (this.cueSpinY < -3) {
                this.cueSpinY = -3;
            }
            if (readInput == 1) {
                this.setInputMode(2);
            }
            if (readInput == -1) {
                this.setInputMode(0);
            }
            break;
        }
        case 2: {
            if ((this.hintFlags & 8) != 0 && !b) {
                this.showMessage(null, 4, 0, -1);
                this.hintFlags &= 0x17;
                break;
            }
            if (this.keysPressed[19] != 0) {
                --this.cuePower;
            }
            if (this.keysPressed[17] != 0) {
                ++this.cuePower;
            }
            if (this.cuePower < 0) {
                this.cuePower = 0;
            }
            if (this.cuePower > 6) {
                this.cuePower = 6;
            }
            if (readInput == 1) {
                this.setInputMode(3);
            }
            if (readInput == -1) {
                this.setInputMode(1);
            }
            break;
        }
        case 3: {
            if ((this.hintFlags & 0x10) != 0 && !b) {
                this.showMessage(null, 5, 0, -1);
                this.hintFlags &= 0xEF;
            }
            // Strength changes by 16 × frameRate per frame while held, and is clamped to 16..800
            // only after a change.
            final int previousStrength = this.cueStrength;
            if (this.keysNow[19] != 0) {
                this.cueStrength -= this.frameRate << 4;
            }
            if (this.keysNow[17] != 0) {
                this.cueStrength += this.frameRate << 4;
            }
            if (previousStrength != this.cueStrength) {
                if (this.cueStrength > 800) {
                    this.cueStrength = 800;
                }
                if (this.cueStrength < 16) {
                    this.cueStrength = 16;
                }
            }
            // Slot 0 launches the cue ball and starts the roll.
            if (readInput == 1 && this.cueStrength > 0) {
                this.balls[0].launch(this.cueStrength, this.aimAngle, this.cueSpinX, this.cueSpinY, this.cuePower);
                this.setInputMode(4);
                this.cueBallPending = false;
            }
            if (readInput < 0) {
                this.setInputMode(2);
            }
            break;
        }
        // Rolling: ballInHand is cleared on the first rolling frame; once everything stops the
        // shot is scored and aiming resumes.
        case 4: {
            if (PoolGameCanvas.ballInHand) {
                PoolGameCanvas.ballInHand = false;
            }
            if (this.movingCount == 0) {
                if (this.cueBallPending) {
                    // The mode set here is followed at once by setInputMode(0), so aiming is the
                    // mode that remains.
                    this.setInputMode((this.playerMode == 2) ? 0 : 5);
                }
                this.updateShotPhase();
                this.setInputMode(0);
            }
            break;
        }
        case 5: {
            if ((this.hintFlags & 1) != 0 && !b) {
                this.showMessage(null, 1, 0, -1);
                this.hintFlags &= 0x1E;
                break;
            }
            // A computer player skips placement.
            if (b) {
                this.cueBallPending = false;
                this.setInputMode(0);
                break;
            }
            final Vec3 position = this.balls[0].position;
            int dx = 0;
            int dy = 0;
            boolean b2 = false;
            // Keys 4 and 6 move the cue ball along y and keys 8 and 2 along x, 384 per frame,
            // before it is clamped into the placement area.
            if (this.keysNow[16] != 0) {
                dy = -384;
                b2 = true;
            }
            if (this.keysNow[18] != 0) {
                dy = 384;
                b2 = true;
            }
            if (this.keysNow[19] != 0) {
                dx = -384;
                b2 = true;
            }
            if (this.keysNow[17] != 0) {
                dx = 384;
                b2 = true;
            }
            if (b2) {
                this.balls[0].setPosition(position.x + dx, position.y + dy, position.z);
                this.placeCueBallPosition();
            }
            // Slot 0 confirms only when the cue ball overlaps nothing.
            if (readInput == 1 && this.isClear(0)) {
                this.setInputMode(0);
            }
            break;
        }
        // Popups read keyMask directly, so they act on every frame a key is held: 1 awards the
        // frame, 2 picks and moves balls, 3 changes player 0's points.
        case 9: {
            switch (this.popupChoice) {
            case 1: {
                if ((this.keyMask & 0x2) != 0x0) {
                    this.awardPlayer0 = true;
                }
                if ((this.keyMask & 0x4) != 0x0) {
                    this.awardPlayer1 = true;
                }
                break;
            }
            case 2: {
                if (readInput == 1) {
                    ++PoolGameCanvas.selectedBall;
                    if (PoolGameCanvas.selectedBall >= 17) {
                        PoolGameCanvas.selectedBall = 0;
                    }
                }
                if (readInput == -1) {
                    --PoolGameCanvas.selectedBall;
                    if (PoolGameCanvas.selectedBall < 0) {
                        PoolGameCanvas.selectedBall = 16;
                    }
                }
                if ((this.keyMask & 0x8) != 0x0) {
                    this.nudgeBall(PoolGameCanvas.selectedBall, 0);
                }
                if ((this.keyMask & 0x2) != 0x0) {
                    this.nudgeBall(PoolGameCanvas.selectedBall, 1);
                }
                if ((this.keyMask & 0x10) != 0x0) {
                    this.nudgeBall(PoolGameCanvas.selectedBall, 2);
                }
                if ((this.keyMask & 0x4) != 0x0) {
                    this.nudgeBall(PoolGameCanvas.selectedBall, 3);
                }
                break;
            }
            case 3: {
                if ((this.keyMask & 0x2) != 0x0) {
                    ++PoolGameCanvas.ballScores[0];
                }
                if ((this.keyMask & 0x4) != 0x0) {
                    --PoolGameCanvas.ballScores[0];
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        // n12 and n13 are the horizontal aim direction in 1/256 units, scaled by the pitch cosine.
        final int cosYaw = MathUtil.cosYaw(this.aimAngle);
        final int sinYaw = MathUtil.sinYaw(this.aimAngle);
        final int cosPitch = MathUtil.cos(this.aimPitch);
        final int sinPitch = MathUtil.sin(this.aimPitch);
        final int n12 = cosYaw * cosPitch >> 8;
        final int n13 = sinYaw * cosPitch >> 8;
        if (PoolGameCanvas.inputMode == 5) {
            this.cameraFollowsCue = true;
        }
        if (this.cameraFollowsCue) {
            this.camera.buildBasis(this.viewDir, this.viewUp);
            this.cameraZoom = 128;
            return;
        }
        // Table at rest: the eye sits 48 steps (zoom 192 >> 2) back along the aim from the cue
        // ball, offset in z by the pitch sine, looking at a point 4096 units from the ball along
        // z.
        if (this.movingCount == 0 && (this.balls[0].state & 0x2) == 0x0) {
            this.cameraZoom = 192;
            final int n15 = this.cameraZoom >> 2;
            this.cameraEye.x = this.balls[0].position.x - n12 * n15;
            this.cameraEye.y = this.balls[0].position.y - n13 * n15;
            this.cameraEye.z = this.balls[0].position.z + sinPitch * n15;
            this.cameraLook.x = this.balls[0].position.x;
            this.cameraLook.y = this.balls[0].position.y;
            this.cameraLook.z = this.balls[0].position.z - 4096;
        } else {
            // While balls roll the camera keeps its previous eye and look points unless the
            // followed ball leaves the view.
            boolean b3 = false;
            final int width = PoolGameCanvas.screenWidth;
            final int height = PoolGameCanvas.screenHeight;
            if (this.balls[this.focusBall].velocity.x != 0 || this.balls[this.focusBall].velocity.y != 0
                    || this.balls[this.focusBall].velocity.z != 0) {
                this.camera.transform(this.balls[this.focusBall].position, this.tmpVector);
                if (this.tmpVector.z < 0) {
                    b3 = true;
                }
                // Projects the followed ball to a screen position in 1/256 pixel, with the screen
                // centre at width << 7. A ball behind the camera, or within 512 units (2 px) of an
                // edge, switches to the overview camera.
                final int sx = (this.tmpVector.x << 8) * this.cameraZoom / this.tmpVector.z + (width << 7);
                final int sy = (this.tmpVector.y << 8) * this.cameraZoom / this.tmpVector.z + (height << 7);
                if (sx < 512 || sx > (width << 8) - 512) {
                    b3 = true;
                }
                if (sy < 512 || sy > (height << 8) - 512) {
                    b3 = true;
                }
            }
            // switch to the overview camera when the followed ball leaves the screen
            if (b3) {
                this.cameraEye.x = 0;
                this.cameraEye.y = -43520;
                this.cameraEye.z = -20500;
                this.cameraLook.x = 0;
                this.cameraLook.y = -8192;
                this.cameraLook.z = 0;
                this.cameraZoom = 256;
            }
        }
        this.camera.buildBasis(this.cameraEye, this.cameraLook);
    }

    /**
     * Keys are read every frame, but aiming and camera work run only in play.
     */
    private void updateFrame() {
        this.updateInput();
        if (PoolGameCanvas.gameState == 1) {
            this.updateAim();
        }
    }

    /**
     * Finds the first ball along the aim ray from the cue ball using 8-bit fixed-point cos and
     * sin: n5 is each ball's distance along the ray and d3, d4 its offset from it, and the nearest
     * one with squared offset below 1428² wins. For a hit, vec3 receives the normalised direction
     * from a point on the ray short of the ball to its centre; returns the ball index, or 0 with
     * vec3 unchanged.
     */
    private int findTarget(final Vec3 vec3) {
        final int cosYaw = MathUtil.cosYaw(this.aimAngle);
        final int sinYaw = MathUtil.sinYaw(this.aimAngle);
        int n = Integer.MAX_VALUE;
        int n2 = 0;
        int n3 = 0;
        final int n4 = 1428 * 1428;
        for (int i = 16; i >= 1; --i) {
            if ((this.balls[i].state & 0x2) == 0x0) {
                final int d = this.balls[i].position.x - this.balls[0].position.x;
                final int d2 = this.balls[i].position.y - this.balls[0].position.y;
                final int n5 = d * cosYaw + d2 * sinYaw >> 8;
                if (n5 > 0 && n5 < n) {
                    final int d3 = d - (cosYaw * n5 >> 8);
                    final int d4 = d2 - (sinYaw * n5 >> 8);
                    if (d3 < 1428 && d4 < 1428) {
                        final int d5 = d3 * d3 + d4 * d4;
                        if (d5 < n4 && d5 >= 0) {
                            n3 = d5;
                            n = n5;
                            n2 = i;
                        }
                    }
                }
            }
        }
        if (n2 != 0) {
            final int n6 = n - MathUtil.sqrt(n4 - n3 >> 8);
            final int n7 = this.balls[0].position.x + (cosYaw * n6 >> 8);
            final int n8 = this.balls[0].position.y + (sinYaw * n6 >> 8);
            vec3.x = this.balls[n2].position.x - n7;
            vec3.y = this.balls[n2].position.y - n8;
            vec3.z = 0;
            vec3.normalize();
        }
        return n2;
    }

    private final void repaintCanvas() {
        this.repaint();
    }

    /**
     * Shows a message: level 0 is a two-line box with an optional player name (target -1 for
     * none); other levels load that page from /tutorialstrings.txt when tutorials are on and are
     * skipped when off. A shown message sets tutorialActive, which holds input until it is
     * dismissed.
     */
    private void showMessage(final String tutorialText2, final int tutorialLevel, final int tutorialTarget,
            final int n) {
        this.tutorialText2 = tutorialText2;
        PoolGameCanvas.tutorialLevel = tutorialLevel;
        this.tutorialTarget = tutorialTarget;
        if (PoolGameCanvas.tutorialLevel != 0 && SaveManager.stateData.tutorialsEnabled) {
            PoolGameCanvas.tutorialText = new TextLines("/tutorialstrings.txt", PoolGameCanvas.tutorialLevel);
        } else if (PoolGameCanvas.tutorialLevel != 0 && !SaveManager.stateData.tutorialsEnabled) {
            this.tutorialActive = false;
            return;
        }
        this.tutorialActive = true;
    }

    /**
     * Closing a tutorial page after the last hint bit is gone (hintFlags 0) switches
     * SaveManager.stateData.tutorialsEnabled off.
     */
    private void dismissTutorial() {
        if (PoolGameCanvas.tutorialLevel != 0) {
            PoolGameCanvas.tutorialText = null;
            if (this.hintFlags == 0) {
                SaveManager.stateData.tutorialsEnabled = false;
            }
        } else if (this.cueBallPending && (this.playerMode == 0 || this.playerMode == 1)) {
            this.setInputMode(5);
        }
        this.tutorialActive = false;
    }

    /**
     * Draws the HUD over the table: the top bar with the blinking player marker or score line, the
     * base bar with the target icon, the current mode's control, messages, soft-key labels and the
     * debug readout. n chooses right label 9 and n2 right label 117.
     */
    private void drawHud(final Graphics graphics) {
        int n = 1;
        int n2 = 0;
        // The top and base bars are hidden in challenge mode and while balls roll.
        if (this.playerMode != 2 && PoolGameCanvas.inputMode != 4) {
            final int n3 = PoolGameCanvas.screenWidth / 10;
            final int n4 = PoolGameCanvas.screenWidth - n3;
            graphics.setColor(12466638);
            graphics.fillRect(n3, this.barY - 3, PoolGameCanvas.screenWidth - n3 * 2, TextFont.lineHeight + 6);
            graphics.drawImage(this.images[9], PoolGameCanvas.screenWidth / 2, PoolGameCanvas.screenHeight, 33);
            graphics.drawImage(this.shotImage, PoolGameCanvas.screenWidth / 2,
                    PoolGameCanvas.screenHeight - this.images[9].getHeight() / 2, 3);
            if (this.blinkOn) {
                if (this.currentPlayer == 0) {
                    graphics.setColor(16776960);
                    graphics.fillRect(n3, this.barY, 2, TextFont.lineHeight);
                    graphics.fillRect(n3 + 3, this.barY + 3, 2, TextFont.lineHeight - 6);
                    graphics.fillRect(n3 + 6, this.barY + 6, 2, TextFont.lineHeight - 12);
                    TextFont.drawText(graphics, PoolGameCanvas.playerName0, n3 + 13, this.barY + 1);
                } else {
                    graphics.setColor(16776960);
                    graphics.fillRect(n4 - 10, this.barY + 6, 2, TextFont.lineHeight - 12);
                    graphics.fillRect(n4 - 10 + 3, this.barY + 3, 2, TextFont.lineHeight - 6);
                    graphics.fillRect(n4 - 10 + 6, this.barY, 2, TextFont.lineHeight);
                    TextFont.drawText(graphics, PoolGameCanvas.playerName1,
                            n4 - 13 - TextFont.measureWidth(PoolGameCanvas.playerName1), this.barY);
                }
            } else {
                TextFont.drawText(graphics, PoolGameCanvas.scoreLine, -1, this.barY + 1);
            }
        }
        int n5 = PoolGameCanvas.screenWidth;
        if (n5 > PoolGameCanvas.screenHeight) {
            n5 = PoolGameCanvas.screenHeight;
        }
        // n7 is a quarter of the smaller screen side; n9 and n10 place the spin spot 2 pixels per
        // spin step from the helper image's centre at the top right.
        final int n7 = n5 >> 2;
        final int n8 = this.images[0].getWidth() >> 1;
        final int n9 = PoolGameCanvas.screenWidth - n8 + (this.cueSpinX << 1);
        final int n10 = n8 - (this.cueSpinY << 1);
        switch (PoolGameCanvas.inputMode) {
        case 0: {
            if (this.cueBallPending && this.playerMode != 2) {
                break;
            }
            n = 0;
            break;
        }
        case 1: {
            graphics.drawImage(this.images[0], PoolGameCanvas.screenWidth, 0, 24);
            graphics.drawImage(this.images[2], n9, n10, 3);
            break;
        }
        // The cue is five parallel lines from 5/16 to 12/16 of n7 out from (n12, n13), at angle
        // cuePower × 24; dividing by 4096 removes the sine's 1/256 scale and the 16ths.
        case 2: {
            this.images[0].getWidth();
            graphics.drawImage(this.images[0], PoolGameCanvas.screenWidth, n8, 24);
            final int sin = MathUtil.sin(this.cuePower * 24);
            final int cos = MathUtil.cos(this.cuePower * 24);
            final int n12 = PoolGameCanvas.screenWidth - n7 / 2 + n7 / 4;
            final int n13 = n7 / 2 + n7 / 4;
            graphics.setColor(16760832);
            final int n14 = sin * 15;
            final int n15 = -cos * 15;
            for (int i = -2; i <= 2; ++i) {
                final int n16 = n12 - (cos * n7 * 5 + i * n14) / 4096;
                final int n17 = n13 - (sin * n7 * 5 + i * n15) / 4096;
                final int n18 = n12 - (cos * n7 * 12 + i * n14) / 4096;
                final int n19 = n13 - (sin * n7 * 12 + i * n15) / 4096;
                graphics.drawLine(n16, n17, n18, n19);
                graphics.drawLine(n16, n17 + 1, n18, n19 + 1);
            }
            break;
        }
        // Power bar: crops the bottom strength / 800 of the fill image and draws it aligned with
        // the bottom of the frame. Example: a 100-pixel fill at strength 400 shows its lower 50
        // rows.
        case 3: {
            final int top = PoolGameCanvas.screenHeight / 5;
            final int height = this.images[10].getHeight();
            final int fill = height * this.cueStrength / 800;
            this.images[11] = Image.createImage(this.images[10], 0, height - fill, this.images[10].getWidth(), fill, 0);
            graphics.drawImage(this.images[1], PoolGameCanvas.screenWidth - PoolGameCanvas.screenWidth / 16, top, 17);
            graphics.drawImage(this.images[11], PoolGameCanvas.screenWidth - PoolGameCanvas.screenWidth / 16,
                    top + height - fill, 17);
            break;
        }
        case 4: {
            if (this.currentPlayer >= this.minPlayableBall && !this.tutorialActive) {
                n2 = 1;
            }
            n = 0;
            break;
        }
        // Placement marker at the top right, in one colour when the spot is clear and another when
        // blocked.
        case 5: {
            graphics.setColor(this.cueBallClear ? 16777215 : 16711680);
            final int n22 = PoolGameCanvas.screenWidth - 7;
            for (int j = 4; j > 0; --j) {
                graphics.drawLine(n22 - j, j, n22 + j, j);
                graphics.drawLine(PoolGameCanvas.screenWidth - j, 7 - j, PoolGameCanvas.screenWidth - j, 7 + j);
            }
            for (int k = 4; k > 0; --k) {
                graphics.drawLine(n22 - k, 15 - k, n22 + k, 15 - k);
                graphics.drawLine(PoolGameCanvas.screenWidth - (15 - k), 7 - k, PoolGameCanvas.screenWidth - (15 - k),
                        7 + k);
            }
            n = 0;
            break;
        }
        case 9: {
            switch (this.popupChoice) {
            case 1: {
                TextFont.drawText(graphics, "WIN/LOSE FRAME", 0, TextFont.lineHeight);
                TextFont.drawText(graphics, "PRESS 2 TO WIN", 0, TextFont.lineHeight * 2);
                TextFont.drawText(graphics, "PRESS 8 TO LOSE", 0, TextFont.lineHeight * 3);
                break;
            }
            case 2: {
                TextFont.drawText(graphics, "BALL PLACEMENT", 0, TextFont.lineHeight);
                TextFont.drawText(graphics, new StringBuffer().append("Ball ").append(PoolGameCanvas.selectedBall)
                        .toString(), 0, TextFont.lineHeight * 2);
                TextFont.drawText(graphics, "PRESS 2,4,6,8 TO MOVE BALL", 0, TextFont.lineHeight * 3);
                TextFont.drawText(graphics, "PRESS 5 TO CYCLE THROUGH BALLS", 0, TextFont.lineHeight * 4);
                TextFont.drawText(graphics, new StringBuffer().append("X: ")
                        .append(this.balls[PoolGameCanvas.selectedBall].position.x).toString(), 0,
                        TextFont.lineHeight * 5);
                TextFont.drawText(graphics, new StringBuffer().append("Y: ")
                        .append(this.balls[PoolGameCanvas.selectedBall].position.y).toString(), 0,
                        TextFont.lineHeight * 6);
                break;
            }
            case 3: {
                TextFont.drawText(graphics, "CHANGE SCORE", 0, TextFont.lineHeight);
                TextFont.drawText(graphics, "PRESS 2 TO INCREASE", 0, TextFont.lineHeight * 2);
                TextFont.drawText(graphics, "PRESS 8 TO DECREASE", 0, TextFont.lineHeight * 3);
                TextFont.drawText(graphics,
                        new StringBuffer().append("Score = ").append(PoolGameCanvas.ballScores[0]).toString(), 0,
                        TextFont.lineHeight * 4);
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
        // Plain message box: as wide as the wider of name and text plus one line height, three
        // lines tall, centred on screen.
        if (this.tutorialActive && PoolGameCanvas.tutorialLevel == 0) {
            new String();
            final String string = this.tutorialTarget != -1
                    ? TextFont.getString(PoolGameCanvas.playerIds[this.tutorialTarget] * 2 + TextFont.letterIndexes[1])
                    : " ";
            final int width = TextFont.measureWidth(string);
            final int width2 = TextFont.measureWidth(this.tutorialText2);
            final int n23 = width > width2 ? width : width2;
            final int n24 = n23 + TextFont.lineHeight;
            final int n25 = TextFont.lineHeight * 3;
            final int n26 = PoolGameCanvas.screenWidth / 2 - n24 / 2;
            final int n27 = PoolGameCanvas.screenHeight / 2 - n25 / 2;
            graphics.setColor(16777215);
            graphics.fillRect(n26 - 1, n27 - 1, n24 + 2, n25 + 2);
            graphics.setColor(4474026);
            graphics.fillRect(n26, n27, n24, n25);
            TextFont.drawText(graphics, string, -1, PoolGameCanvas.screenHeight / 2 - TextFont.lineHeight);
            TextFont.drawText(graphics, this.tutorialText2, -1, PoolGameCanvas.screenHeight / 2);
            n = 0;
        } else if (this.tutorialActive) {
            if (PoolGameCanvas.tutorialText != null) {
                graphics.setColor(4474026);
                final int n28 = PoolGameCanvas.screenWidth;
                final int lineCount = PoolGameCanvas.tutorialText.lineCount;
                final int n29 = lineCount * TextFont.lineHeight;
                graphics.fillRect(0, (PoolGameCanvas.screenHeight >> 1) - (n29 >> 1), n28, n29);
                PoolGameCanvas.tutorialText.drawLines(graphics, (PoolGameCanvas.screenHeight >> 1) - (n29 >> 1), 0,
                        lineCount, -1);
            }
            n = 0;
        }
        // Left soft-key label is string 21 while a message shows and 115 otherwise.
        TextFont.drawString(graphics, this.tutorialActive ? 21 : 115, 0, -2);
        int n30 = -1;
        if (n != 0) {
            n30 = 9;
        } else if (n2 != 0) {
            n30 = 117;
        }
        if (n30 != -1) {
            TextFont.drawString(graphics, n30,
                    PoolGameCanvas.screenWidth - TextFont.measureWidth(TextFont.getString(n30)), -2);
        }
        graphics.setColor(16777215);
        if (PoolGameCanvas.debugLevel == 1 || PoolGameCanvas.debugLevel == 3) {
            graphics.drawString(new StringBuffer().append("FPS = ").append(this.fps).toString(), 0, 10, 0);
        }
        if (PoolGameCanvas.debugLevel > 1) {
            graphics.drawString(new StringBuffer().append("MSPF= ").append(this.frameTime).toString(), 0,
                    10 + graphics.getFont().getHeight() * 2, 0);
        }
    }

    /**
     * During fast forward, marks changes in player 1's points with a disc at the top right: the
     * first call records the baseline and draws string 114, unchanged points draw nothing, and a
     * gain in frame modes draws an outlined disc in scoreColors[gain], so a 3-point gain uses
     * scoreColors[3].
     */
    private void drawScoreIndicator(final Graphics graphics) {
        if (this.showScoreOnResume) {
            this.lastScoreShown = PoolGameCanvas.ballScores[1];
            TextFont.drawString(graphics, 114, 1, TextFont.lineHeight);
            this.showScoreOnResume = false;
            return;
        }
        if (this.lastScoreShown == PoolGameCanvas.ballScores[1]) {
            return;
        }
        final int a = PoolGameCanvas.screenWidth / 5;
        if (this.lastScoreShown < PoolGameCanvas.ballScores[1]) {
            switch (this.playerMode) {
            case 0:
            case 1: {
                graphics.setColor(16777215);
                graphics.fillArc(PoolGameCanvas.screenWidth - (a + 1), a - 1, a / 2 + 2, a / 2 + 2, 0, 360);
                final int n = PoolGameCanvas.ballScores[1] - this.lastScoreShown;
                graphics.setColor(PoolGameCanvas.scoreColors[n]);
                this.lastScoreShown = PoolGameCanvas.ballScores[1];
                break;
            }
            default:
                break;
            }
        }
        // The disc uses the current colour, which is the gain colour only after an increase in
        // modes 0 and 1.
        graphics.fillArc(PoolGameCanvas.screenWidth - a, a, a / 2, a / 2, 0, 360);
    }

    /**
     * Reflects a point lying past a cushion back inside the table. Example: x 13000 becomes 12600
     * and y -26000 becomes -25200.
     */
    private static void clampPosition(final Vec3 vec3) {
        if (vec3.x > 12800) {
            final int a = vec3.x - 12800;
            vec3.x = 12800 - a;
        } else if (vec3.x < -12800) {
            final int a2 = vec3.x + 12800;
            vec3.x = -12800 - a2;
        }
        if (vec3.y > 25600) {
            final int b = vec3.y - 25600;
            vec3.y = 25600 - b;
        } else {
            if (vec3.y >= -25600) {
                return;
            }
            final int b2 = vec3.y + 25600;
            vec3.y = -25600 - b2;
        }
    }

    /**
     * True when the ball overlaps any of the six cushion points, each treated as a ball of radius
     * 768; paint uses it to stop the aim dots.
     */
    private boolean overlapsCushion(final Ball ball) {
        final Ball probe = new Ball();
        probe.radius = 768;
        for (int i = 0; i < 6; ++i) {
            probe.position = this.cushionPos[i];
            if (ball.overlaps(probe) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the crowd at the scroll offset anchored TOP|LEFT (20), plus a second copy that fills
     * the gap: to the right for a negative offset, and anchored TOP|RIGHT (24) for a positive one.
     */
    private void drawBackground(final Graphics graphics) {
        graphics.drawImage(this.images[13], PoolGameCanvas.scrollX, PoolGameCanvas.scrollY, 20);
        if (PoolGameCanvas.scrollX < 0) {
            graphics.drawImage(this.images[13], PoolGameCanvas.scrollX + this.images[13].getWidth(),
                    PoolGameCanvas.scrollY, 20);
        } else if (PoolGameCanvas.scrollX > 0) {
            graphics.drawImage(this.images[13], PoolGameCanvas.scrollX, PoolGameCanvas.scrollY, 24);
        }
    }

    /**
     * Paints the loading bar, the game scene or the menu depending on state; state 2 draws
     * nothing, and any exception is swallowed.
     */
    public final void paint(final Graphics graphics) {
        if (PoolGameCanvas.gameState == 2) {
            return;
        }
        try {
            // Loading bar over the menu: loadProgress tenths of the inner width minus 20 pixels.
            // Example: a 240-pixel screen gives a 192-pixel bar, and 5 steps fill 95 − 20 = 75
            // pixels.
            if (PoolGameCanvas.loading) {
                this.menuSystem.paint(graphics);
                final int n2 = PoolGameCanvas.screenWidth / 10;
                final int n3 = PoolGameCanvas.screenWidth - n2;
                final int n4 = PoolGameCanvas.screenHeight * 95 / 100;
                final int n5 = n4 + PoolGameCanvas.screenHeight * 4 / 100;
                graphics.setColor(16711680);
                graphics.fillRect(n2, n4, n3 - n2, n5 - n4);
                final int n6 = PoolGameCanvas.loadProgress * (n3 - n2 - 2) / 10;
                graphics.setColor(16777215);
                graphics.fillRect(n2 + 1, n4 + 1, n6 - 20, n5 - (n4 + 2));
                return;
            }
            if (PoolGameCanvas.gameState == 1) {
                if (GameScreen.showHighlight) {
                    GameScreen.showHighlight = false;
                }
                if (GameScreen.showDimmed) {
                    GameScreen.showDimmed = false;
                }
                if (!this.resourcesLoaded) {
                    return;
                }
                // Fast forward skips the 3D scene and draws only the score indicator; after a
                // pause sets skipFrame, the next call ends fast forwarding instead.
                if (this.fastForward) {
                    if (PoolGameCanvas.skipFrame) {
                        this.fastForward = false;
                        PoolGameCanvas.skipFrame = false;
                        return;
                    }
                    this.drawScoreIndicator(graphics);
                    return;
                }
                final int count = this.meshCount;
                // The camera is committed before it is compared and used; scrollY follows its n22
                // element so the crowd moves with the view.
                this.camera.commit();
                PoolGameCanvas.scrollY = (-this.camera.n22 >> 1) - (PoolGameCanvas.screenHeight >> 2);
                // The mesh back buffer is redrawn only when the camera moved since the last frame;
                // meshes go from the last index to the first, each with rotation aimAngle +
                // aimPitch + 200 × i.
                if (!this.camera.matches(this.cameraTarget)) {
                    final Graphics graphics2 = this.backBuffer.getGraphics();
                    graphics2.setColor(3362414);
                    graphics2.fillRect(0, 0, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight);
                    if (!this.cameraFollowsCue) {
                        this.drawBackground(graphics2);
                    }
                    for (int i = count - 1; i >= 0; --i) {
                        final int rotation = this.aimAngle + this.aimPitch + i * 200;
                        this.meshes[i].draw(graphics2, PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight,
                                this.camera, this.cameraZoom, rotation);
                    }
                }
                graphics.drawImage(this.backBuffer, 0, 0, 0);
                final Vec3 pos = new Vec3();
                final Ball probe = new Ball();
                probe.radius = 768;
                this.renderer.setViewport(PoolGameCanvas.screenWidth, PoolGameCanvas.screenHeight, this.camera);
                // findTarget runs on every paint, so focusBall and aimVector track the current
                // aim.
                this.focusBall = this.findTarget(this.aimVector);
                // Aim dots: three sprites 8× the aim unit apart from the cue ball, stopping at the
                // target ball or a cushion point; the one whose index equals animFrame is drawn at
                // half size, so the gap moves along the line.
                if (PoolGameCanvas.inputMode == 0) {
                    this.tmpVector.x = this.balls[0].position.x;
                    this.tmpVector.y = this.balls[0].position.y;
                    this.tmpVector.z = this.balls[0].position.z;
                    final int cosYaw = MathUtil.cosYaw(this.aimAngle) << 3;
                    final int sinYaw = MathUtil.sinYaw(this.aimAngle) << 3;
                    for (int j = 2; j >= 0; --j) {
                        this.tmpVector.x += cosYaw;
                        this.tmpVector.y += sinYaw;
                        pos.x = this.tmpVector.x;
                        pos.y = this.tmpVector.y;
                        pos.z = this.tmpVector.z;
                        probe.position = pos;
                        if (this.focusBall != 0 ? probe.overlaps(this.balls[this.focusBall]) != 0
                                : this.overlapsCushion(probe)) {
                            break;
                        }
                        clampPosition(pos);
                        final int size = j == PoolGameCanvas.animFrame ? 192 : 384;
                        this.renderer.addSprite(17 + j, pos, size, size, 12632319, this.cameraZoom, false,
                                this.landscape, this.horizon);
                    }
                    // A second line of three dots continues from the target in the direction held
                    // in aimVector, which is scaled by 8 in place.
                    if (this.focusBall != 0) {
                        this.tmpVector.x = this.balls[this.focusBall].position.x;
                        this.tmpVector.y = this.balls[this.focusBall].position.y;
                        this.tmpVector.z = this.balls[this.focusBall].position.z;
                        this.aimVector.x <<= 3;
                        this.aimVector.y <<= 3;
                        for (int k = 2; k >= 0; --k) {
                            this.tmpVector.x += this.aimVector.x;
                            this.tmpVector.y += this.aimVector.y;
                            pos.x = this.tmpVector.x;
                            pos.y = this.tmpVector.y;
                            pos.z = this.tmpVector.z;
                            probe.position = pos;
                            if (this.overlapsCushion(probe)) {
                                break;
                            }
                            clampPosition(pos);
                            this.renderer.addSprite(20 + k, pos, 384, 384, 16776992, this.cameraZoom, false,
                                    this.landscape, this.horizon);
                        }
                    }
                }
                // Balls whose z has reached 1024 have sunk into a pocket and are not drawn.
                for (int n14 = 16; n14 >= 0; --n14) {
                    if (this.balls[n14].position.z < 1024) {
                        this.renderer.addSprite(n14, this.balls[n14].position, this.balls[n14].radius,
                                this.balls[n14].radius, this.balls[n14].color, this.cameraZoom, false,
                                this.landscape, this.horizon);
                    }
                }
                final int tilt = -MathUtil.sin(this.aimPitch);
                this.renderer.draw(graphics, tilt);
                this.drawHud(graphics);
                // The camera is saved for the next frame's comparison.
                this.cameraTarget.copyFrom(this.camera);
                return;
            }
            // Any other state shows the menu once its controller exists.
            if (this.menuSystem != null) {
                this.menuSystem.paint(graphics);
            }
        } catch (Exception ex) {
        }
    }
}
