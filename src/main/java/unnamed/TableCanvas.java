/*
 * Runs a snooker-style table game on a canvas. runFrame is the main loop: it drives the menu
 * screens through GameController, or in game state 1 calls stepLogic, then repaints and sleeps
 * toward 100 ms per pass. stepLogic turns the key bitmask kept by keyPressed and keyReleased into
 * held and edge arrays, advances the shot phases in updateGameplay, moves the 17 balls in
 * physicsStep and, once they stop, scores the shot in findNearest and judges frame and match ends
 * in checkPoint. Shared fields such as balls, ballFlags, shooter, pointsScored and phase carry
 * state between these steps. paint draws the table mesh, aim guides, ball sprites and HUD through
 * the camera that updateGameplay aims.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Extends the MIDP Canvas, so the platform delivers key events to keyPressed and keyReleased,
 * calls paint after repaint, and reports visibility through showNotify and hideNotify.
 */
public final class TableCanvas extends Canvas {
    /**
     * Set by updateGameplay on every tick where a message or a concession blocks input; drawHud
     * consumes it in phase 4 instead of showing the skip hint, so that hint is held back for one
     * paint.
     */
    public static boolean repaintPending = false;
    /**
     * Start time of the current runFrame pass; prevFrameTime keeps the previous one and their
     * difference becomes frameDeltaMs.
     */
    public long lastFrameTime;
    public long prevFrameTime;
    /**
     * Milliseconds between the starts of the last two runFrame passes, so it includes the previous
     * sleep; it drives the HUD blink timer and the fps estimate that sets timeScale.
     */
    public static int frameDeltaMs = 0;

    /** Ball 0 is the cue ball, 1-10 are the reds, 11-16 the colours. */
    public Ball[] balls;
    /**
     * Menu screen controller, built on the first switch to the menu state; nothing in this class
     * sets it back to null, and the screen changes in runFrame call it directly.
     */
    private GameController renderer;
    /**
     * Set when a shot starts in mode 0 and cleared by restoreCheckpoint; stepLogic uses it to
     * leave for state 13 after the first shot of level 0 while no frame has been won.
     */
    private boolean shotPlayed;
    /**
     * Canvas width from getWidth; the height beside it is fixed at 128 whatever the canvas
     * reports, so layout, projection and the scale in initGame all assume a 128-pixel-high view.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Four 20-slot key arrays: slots 0 to 4 are buttons, 16 and 18 turn, 17 and 19 raise and
     * lower. heldKeys is this tick, keyHeldPrev the last tick, keyPressedNow the rising edges and
     * keyRepeat the ramp for the turn keys.
     */
    private short[] heldKeys;
    private short[] keyPressedNow;
    private short[] keyHeldPrev;
    private short[] keyRepeat;
    /**
     * Collects the ball and aim-dot sprites during paint and draws them in one call.
     */
    private SpriteRenderer worldRenderer;
    /**
     * View matrix set by lookAt in updateGameplay and read by the mesh parts, the sprite renderer
     * and the on-screen check for the followed ball; cameraCopy receives a copy after each table
     * paint.
     */
    private Matrix camera;
    private Matrix cameraCopy;
    /**
     * Projection distance handed to every renderer: 128 in the locked overhead view, 192 when
     * following the cue ball and 256 in the wide view used while the followed ball is off screen.
     */
    private int cameraDist;
    private RouteRenderer[] meshParts;
    /**
     * True when the canvas is wider than the fixed 128-pixel height; it picks the scale formula in
     * initGame and is passed with every sprite.
     */
    private boolean wideScreen;
    /**
     * Camera heading around the table, which is also the shot direction: placeOnGrid, findTarget
     * and the aim dots read it, and resolveShot and the computer player set it to face a ball.
     */
    private int cameraYaw;
    /**
     * Camera tilt, kept between -240 and 0 while aiming; -64 is the value after every reset.
     */
    private int cameraPitch;
    /**
     * Number of mesh parts given by the resource header; paint renders parts from this count minus
     * one down to 0.
     */
    private int meshPartCount;

    /** Current camera eye position, recomputed each frame from the cue ball position. */
    private Vec3 cameraEye;
    /** Camera look-at point. */
    private Vec3 cameraTarget;
    /** Eye position of the overhead view. */
    private Vec3 defaultEye;
    /** Look-at point of the overhead view. */
    private Vec3 defaultTarget;
    /**
     * Milliseconds of work in the last runFrame pass before its sleep, shown as MSPF when fpsMode
     * is 2 or more.
     */
    private int frameMs;
    private int fps;
    /** Number of balls still moving after the last physics step. */
    private int hitCooldown;
    /** Current internal game phase. Drives input handling and rendering. */
    private static int phase;
    /**
     * Phase that was active when the debug overlay (phase 9) opened; setPhase returns to it on
     * leaving the overlay.
     */
    private int prevPhase;
    /**
     * The last five key codes, oldest first; trackKeyCode shifts it on every key press.
     */
    private static int[] cheatKeys = new int[5];
    /**
     * Four-code sequences checked against the window after key code 35; the row index picks the
     * action in trackKeyCode.
     */
    private static final int[][] cheatCodes = {{49, 57, 55, 57}, {49, 57, 56, 52}, {50, 54, 48, 52}, {54, 54, 54, 52}, {53, 51, 53, 49}};
    /**
     * Debug overlay in phase 9 (1 frame result, 2 ball placement, 3 score edit), or -1 for none;
     * while set, stepLogic skips physics and all end-of-frame checks.
     */
    private int pendingMenu = -1;
    /**
     * Game state before the last change. Once it holds 2, setGameState ignores every further
     * change; allocInput resets it to -1.
     */
    private static int prevState;

    /**
     * True while a computer shot is being skipped: paint shows only drawScore and stepLogic runs
     * physics at timeScale 8.
     */
    private boolean showScore;
    /** Debug: player 1 wins the frame. */
    private boolean player1Shot = false;
    /** Debug: player 2 wins the frame. */
    private boolean player2Shot = false;

    /** Set when the score view starts, so that its first frame is drawn. */
    private boolean scoreFlash;
    /**
     * Whether the cue ball in hand overlaps no other ball; drawHud draws the placement marker
     * white when true and red when false.
     */
    private boolean cueClear;
    /**
     * Set by setParam key 10 or by the hopeless computer player in checkPoint; it stops physics
     * and shot input and makes checkPoint take every object ball off, and checkPoint clears it
     * when the frame is scored.
     */
    public static boolean conceded = false;
    /**
     * Shot power chosen in phase 3: 400 at the start of each aim and kept between 16 and 800 once
     * changed.
     */
    private int powerLevel;
    /**
     * Cue contact offset chosen in phase 1, each axis from -3 to 3, drawn as a red dot moved 2
     * pixels per step.
     */
    private int aimX;
    private int aimY;
    /**
     * Cue angle chosen in phase 2, from 0 to 6, passed with power and contact to placeOnGrid.
     */
    private int spin;
    /**
     * Scratch vectors reused across steps: solver output, the followed ball's camera-space
     * position and the aim-guide walk in paint; findTarget writes the object ball's direction into
     * ballVel each table paint.
     */
    private Vec3 ballPos;
    private Vec3 ballVel;
    /**
     * Negative sprite size factor set once in initGame from the screen width and the fixed height.
     */
    private int perspectiveScale;
    /**
     * True shows the fixed overhead view; readAxis toggles it while aiming, phase 6 and entering
     * phase 9 set it, and entering phase 0 clears it.
     */
    private boolean cameraLocked = true;
    /**
     * Physics substep factor: stepLogic keeps it at 1 to 4, or 8 in the skip view, and runFrame
     * derives it from the measured frame rate so slower devices move the balls further per tick.
     */
    private int timeScale;
    /**
     * Debug display setting cycled 0 to 4 by a key sequence: 1 shows FPS, 2 shows milliseconds per
     * frame, 3 and 4 show both.
     */
    private static int fpsMode = 0;
    private int difficulty;
    /**
     * Ticks of stepLogic since the last reset; the blink timer waits until it passes 1.
     */
    private int frameCount;
    /** Key input bitmask, one bit per key; set on press, cleared on release. */
    private int inputMask;
    /**
     * Created when mode 2 is chosen; physicsStep feeds it cushion, pot and collision events and
     * checkPoint hands its score and values to the puzzle judge.
     */
    private Recorder recorder;
    /**
     * Puzzle layout and rules, created with recorder for mode 2; it places the balls in setupScene
     * and judges each recorded shot.
     */
    private PuzzleLevel shotTracker;
    /**
     * Player indices below this value are humans; a shooter at or above it is played by scene.
     */
    public int humanPlayers;
    /** Player indices: [player, opponent]. */
    public static int[] playerLevel = new int[2];
    /**
     * Set by key code -7 and consumed by readAxis as a back press (-1).
     */
    private static boolean actionPressed;

    /** Number of frames in the match. */
    public static int targetScore;
    /** Frames played in the match. */
    public static int framesPlayed;
    /**
     * Player 0's last break, taken from pointsThisTurn when a visit or frame ends; above the last
     * entry of BoardConfig.scores it sends the game to state 17. Cleared after every shot outside
     * mode 0.
     */
    public static int breakScore;
    /**
     * True from each setup or restart until the first tick of phase 4; the computer player's
     * placement choice and the puzzle judge both read it.
     */
    public static boolean breakShot;
    /**
     * Guards markLoaded and unload so each acts only on a real change.
     */
    private boolean loaded = false;
    /**
     * True once meshdata.dat has been read; in game state 1 paint draws nothing until then.
     */
    private boolean meshLoaded = false;
    /** 0 and 1 are frame modes, 2 is the puzzle mode. */
    public int mode;
    /**
     * Puzzle number in mode 2, passed to applyLevel; after a solved puzzle runFrame computes the
     * next one, wrapping from 4 to 0.
     */
    public int subMode;
    /**
     * Index of the player at the table, 0 or 1; pointsScored, framesWon and the name labels are
     * indexed by it.
     */
    public int shooter;
    /**
     * Player who played the last shot; swapped together with shooter when the coin flip picks the
     * breaker.
     */
    private int lastPlayer;
    /**
     * Breaker side for the next match, flipped after each frame and after a match won by player 0,
     * and passed on as setParam key 12.
     */
    public static int toggleSide = 0;
    /**
     * Set to 1 after a match won by player 1 and to 0 after one won by player 0.
     */
    public static int inReplay = 0;
    /**
     * Level index used by restoreCheckpoint to pick the saved match record and frame count, and
     * passed to the computer player's commitMove.
     */
    public static int level = 0;
    /** Shots taken in the current visit or puzzle. */
    public static int shotCounter;
    /** Bitmask of the balls that are on, plus rule flags in the high bits. */
    private int ballFlags;
    /**
     * Pending tutorial pages as bits 0 to 4 (placement, aim, contact, cue angle, power); each
     * phase shows its page once and clears its own bit. runFrame sets 31 when tutorials are
     * enabled.
     */
    public int flashCount = 0;
    /**
     * Tutorial page text, loaded by showMessage for non-zero message kinds and dropped by
     * dismissMessage.
     */
    private static ScrollText tutorial;
    /** Frames won by each player. */
    public static int[] framesWon = new int[2];
    /**
     * Points in the current frame per player. Conceding through setParam key 10 zeroes player 0's
     * and adds one to player 1's.
     */
    public static int[] pointsScored = new int[2];
    /** Bitmask of the balls potted during the current shot. */
    private int hitMask;
    /** First ball hit by the cue ball, or -1. */
    private int hitTarget;
    /**
     * Colour of the ball-on marker drawn while aiming; the value 268435456 is not a colour but the
     * marker for any colour on, drawn as six dots.
     */
    private int highlightColor = 0;
    /**
     * Shot planner for computer turns, rebuilt by setupScene over the current balls, the six
     * wallPos and wallNormal entries and radius 768.
     */
    private MoveSolver scene;
    /**
     * Six boundary points with inward normals in 256ths (181 is about 256 times the sine of 45
     * degrees): the four corners and the midpoint of each long side. overlapsWall also tests aim
     * dots against the points.
     */
    private Vec3[] wallPos;
    private Vec3[] wallNormal;
    /**
     * True while the cue ball may be placed by hand: set at each frame start, at restart and after
     * the cue ball is potted, cleared when a shot is struck.
     */
    private boolean ballInHand;

    /** Ball that the aim line would hit first, 0 if none. */
    private int focusBall;
    /**
     * Points of the current visit to the table; becomes breakScore for player 0 when the visit or
     * frame ends.
     */
    private int pointsThisTurn;
    /**
     * Player 1's score when the skip view last drew; drawScore compares against it to show what a
     * shot scored.
     */
    private int lastScoreShown;
    /**
     * True while an overlay message or tutorial page is up; it blocks shot input until key code -6
     * dismisses it.
     */
    private boolean messageShown;
    private String messageText;
    private static String playerLabel0;
    private static String playerLabel1;
    private static String score0Text;
    private static String score1Text;
    private static String scoreLine;
    /**
     * Player whose name heads a plain message, or -1 for no name line.
     */
    private int messageSide;
    /**
     * 0 for a plain message; 1 to 5 select a tutorial page from /tutorialstrings.txt.
     */
    private static int messageKind;
    /**
     * Whether the HUD bar shows the shooter's name (true) or the score line (false); tickTimer
     * flips it.
     */
    private boolean showNames;
    /** Counts down the 2.5 s interval that switches the HUD bar between names and score. */
    private int blinkTimer;
    /** Y position of the HUD bar. */
    private int hudY;
    /**
     * True while the menus should run; stepLogic then returns 0 and runFrame enters a menu screen.
     */
    private boolean inMenu;
    /**
     * Non-zero makes resetPoint restore the saved checkpoint instead of storing a new one;
     * resetPoint clears it after restoring.
     */
    private int menuMode = 0;
    /**
     * Holds the music tracks listed in musicFiles; null when construction failed or after unload,
     * which makes updateMusic and syncSound do nothing.
     */
    public static MusicPlayer soundPlayer;
    /**
     * Resource names and sizes passed together to MusicPlayer; entries at the same index belong
     * together.
     */
    public static String[] musicFiles = new String[] {"kisslow.mid", "newtheme.mid"};
    public static int[] musicSizes = new int[] {80, 26051};
    /**
     * Ball index edited by the placement overlay, wrapping from 16 to 0 and back.
     */
    public static int tutorialStep = 0;
    /**
     * Top-level state read by runFrame: 0 runs the menus, 1 the table, 2 stops painting and makes
     * runFrame return 0; the other values mark hand-offs between the table and particular screens.
     */
    private static int gameState = 0;

    /** Row of each red in the triangle. */
    public static final int[] rowOfBall = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
    /** Column of each red in the triangle. */
    public static final int[] colOfBall = new int[]{0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4};
    /** Ball colours used by the HUD. */
    public static final int[] colorPalette = new int[]{0xFFFFE0, 0xFF0000, 0xFFFF00, 0xA400, 0x806000, 0x4040FF, 0xFF20F0, 0};
    /**
     * Seven x,y pairs: the cue ball's start spot, then the spots of balls 11 to 16 in order.
     * placeBall tries pairs 6 down to 1 and clampBall derives the placement area from pairs 1 to
     * 3.
     */
    public int[] ballPositions;
    /**
     * Index of the aim dot drawn at half size; the dots are numbered 2 nearest the cue ball down
     * to 0 furthest out.
     */
    public static int focusIndex = 0;
    /**
     * Set once the intro has finished; updateMusic plays nothing before that.
     */
    public static boolean musicOn = false;
    /**
     * Set by drawHud during a computer shot to draw the skip hint.
     */
    public boolean showIndicator = false;

    /**
     * initGame sets up the table and camera; the key arrays come later from allocInput, which has
     * to run before clearInput or updateInput touch them.
     */
    public TableCanvas() {
        initGame();
        markLoaded();
        System.gc();
    }

    /**
     * Sets the flag that updateMusic checks before playing and pauses, so the menus open on the
     * next stepLogic tick.
     */
    public final void hideNotify() {
        BIGPoolMIDP1.i = true;
        pauseGame();
    }

    /**
     * Clears that flag again and restarts music only when sound is enabled and
     * GameController.needsRepaint holds.
     */
    public final void showNotify() {
        BIGPoolMIDP1.i = false;
        if (SaveManager.stateData.soundEnabled && GameController.needsRepaint) {
            updateMusic();
        }
    }

    /**
     * Builds all table state once from the constructor: balls, spots, camera, sprite scale and the
     * six boundary points, then the music player; getWidth gives the canvas width at construction
     * time.
     */
    private final void initGame() {
        screenWidth = getWidth();
        screenHeight = 128;
        lastFrameTime = prevFrameTime = System.currentTimeMillis();
        setGameState(0);
        showScore = false;
        scoreFlash = false;
        cueClear = true;
        targetScore = 1;
        framesPlayed = 0;
        showNames = true;
        blinkTimer = 2500;
        hudY = 0;
        inputMask = 0;
        frameCount = 0;
        difficulty = 0;
        camera = new Matrix();
        cameraCopy = new Matrix();
        worldRenderer = new SpriteRenderer();
        shotPlayed = false;
        balls = new Ball[17];
        // All 17 ball objects are made here once; later resets only reposition them, so references
        // to balls[i] stay valid.
        for (int spare = 16; spare >= 0; spare--) {
            balls[spare] = new Ball();
        }
        ballPos = new Vec3();
        ballVel = new Vec3();
        pointsThisTurn = 0;
        // Spot pairs in table units: the cue ball starts at (-3200, -17066), on the same y as the
        // first three colour spots, and the last three colours sit on the long axis at y 0, 6997
        // and 17066.
        ballPositions = new int[14];
        ballPositions[0] = -3200;
        ballPositions[1] = -17066;
        ballPositions[2] = -6400;
        ballPositions[3] = -17066;
        ballPositions[4] = 6400;
        ballPositions[5] = -17066;
        ballPositions[6] = 0;
        ballPositions[7] = -17066;
        ballPositions[8] = 0;
        ballPositions[9] = 0;
        ballPositions[10] = 0;
        ballPositions[11] = 6997;
        ballPositions[12] = 0;
        ballPositions[13] = 17066;
        playerLabel0 = new String();
        playerLabel1 = new String();
        score0Text = new String();
        score1Text = new String();
        scoreLine = new String();
        cameraEye = new Vec3(0, 0, 0);
        cameraTarget = new Vec3(0, 0, 0);
        // Overhead view: the eye 31232 units off the table plane over the centre, looking at a
        // point 256 units along x; the camera starts on it.
        defaultEye = new Vec3(0, 0, -31232);
        defaultTarget = new Vec3(256, 0, 0);
        for (int i = 0; i < 5; i++) {
            cheatKeys[i] = 0;
        }
        camera.lookAt(defaultEye, defaultTarget);
        cameraCopy.setIdentity();
        // Start values for following the cue ball; resetPoint and restarts put yaw and pitch back
        // to 0 and -64.
        cameraDist = 192;
        cameraYaw = 0;
        cameraPitch = -64;
        shotCounter = 0;
        shooter = 0;
        lastPlayer = 1;
        focusBall = 0;
        screenWidth = getWidth();
        screenHeight = 128;
        wideScreen = false;
        if (screenWidth > screenHeight) {
            wideScreen = true;
        }

        int scaleA;
        int scaleB;
        // Worked example: a 176-wide canvas is wide, so scaleA = 54400/176 = 309 and scaleB =
        // 27200/128 = 212, and the larger, 309, becomes -309. A 128-wide canvas is not wide (equal
        // sizes), giving 212 and 425 and so -425.
        if (wideScreen) {
            scaleA = 54400 / screenWidth;
            scaleB = 27200 / screenHeight;
        } else {
            scaleA = 27200 / screenWidth;
            scaleB = 54400 / screenHeight;
        }

        if (scaleA < scaleB) {
            perspectiveScale = -scaleB;
        } else {
            perspectiveScale = -scaleA;
        }
        // Entries 0 to 2 lie on the negative-x side from negative to positive y, 3 to 5 mirror
        // them, all at ball-centre height -768, and each normal points towards the table centre.
        wallPos = new Vec3[6];
        wallNormal = new Vec3[6];
        wallPos[0] = new Vec3(-13568, -26368, -768);
        wallNormal[0] = new Vec3(181, 181, 0);
        wallPos[1] = new Vec3(-13568, 0, -768);
        wallNormal[1] = new Vec3(256, 0, 0);
        wallPos[2] = new Vec3(-13568, 26368, -768);
        wallNormal[2] = new Vec3(181, -181, 0);
        wallPos[3] = new Vec3(13568, -26368, -768);
        wallNormal[3] = new Vec3(-181, 181, 0);
        wallPos[4] = new Vec3(13568, 0, -768);
        wallNormal[4] = new Vec3(-256, 0, 0);
        wallPos[5] = new Vec3(13568, 26368, -768);
        wallNormal[5] = new Vec3(-181, -181, 0);
        // A failure to build the music player is printed and leaves soundPlayer null, which the
        // sound helpers treat as no music.
        try {
            soundPlayer = new MusicPlayer(musicFiles, musicSizes);
            return;
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
    }

    /** Release mesh part data and trigger garbage collection. */
    private final void releaseMesh() {
        if (meshParts != null) {
            meshParts = null;
        }
        // Clearing meshLoaded makes the next switch to table play read meshdata.dat again.
        System.gc();
        meshLoaded = false;
    }

    /** Load 3D mesh model data from meshdata.dat resource. */
    private final void loadMeshData() {
        // A loaded mesh returns at once, so the name and score strings below are refreshed only on
        // a real load.
        if (meshLoaded) {
            return;
        }
        // Name strings come from TextRenderer ids two apart per player slot, offset by
        // glyphIndexes[1]; scoreLine reads score0, frames0(target)frames1, score1, e.g. "12 1(3)0
        // 7".
        playerLabel0 = TextRenderer.getString(playerLevel[0] * 2 + TextRenderer.glyphIndexes[1]);
        playerLabel1 = TextRenderer.getString(playerLevel[1] * 2 + TextRenderer.glyphIndexes[1]);
        score0Text = Integer.toString(pointsScored[0]);
        score1Text = Integer.toString(pointsScored[1]);
        scoreLine = new StringBuffer().append(score0Text).append(" ").append(Integer.toString(framesWon[0])).append("(").append(Integer.toString(targetScore)).append(")").append(Integer.toString(framesWon[1])).append(" ").append(score1Text).toString();
        System.gc();
        Runtime.getRuntime().freeMemory();
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int partCount = 0;
        int spare4 = 0;
        Class cls;
        // Resource layout, all ints read big-endian by DataInputStream: a header value that is
        // skipped, the part count, then per part its vertex count, its colour and x, y, z for each
        // vertex.
        InputStream resourceAsStream = (cls = this.getClass()).getResourceAsStream("/meshdata.dat");
        DataInputStream stream = new DataInputStream(resourceAsStream);

        readMesh: {
            try {
                stream.readInt();
                partCount = stream.readInt();
                meshParts = new RouteRenderer[partCount];
                for (int p = 0; p < partCount; p++) {
                    int vertexTotal = stream.readInt();
                    meshParts[p] = new RouteRenderer(vertexTotal);
                    meshParts[p].color = stream.readInt();
                    for (int v = 0; v < vertexTotal; v++) {
                        int vx = stream.readInt();
                        int vy = stream.readInt();
                        int vz = stream.readInt();
                        meshParts[p].addVertex(vx, vy, vz);
                    }
                }
            } catch (IOException ioe) {
                try {
                    stream.close();
                    break readMesh;
                } catch (Exception closeFail) {
                }
                break readMesh;
            } catch (Throwable t) {
                try {
                    stream.close();
                } catch (Exception closeFail) {
                }
                throw t;
            }
            try {
                stream.close();
            }
            catch (Exception closeFail) {
            }
        }
        meshPartCount = partCount;
        System.gc();
        meshLoaded = true;
    }

    /**
     * Opens the menus on the next stepLogic tick and drops every held key, so none stays active
     * across the pause.
     */
    public final void pauseGame() {
        inMenu = true;
        clearInput();
    }

    /** Reset state for a new frame: rack the balls, reset the camera and pick the breaker. */
    private void resetPoint() {
        screenWidth = this.getWidth();
        screenHeight = 128;
        ballFlags = 0;
        // A new frame starts with the reds on (0x400007FE: bits 1 to 10 plus flag bit 30), a red
        // marker and the cue ball in hand in phase 6.
        ballFlags = 1073743870;
        highlightColor = 0xFF0000;
        System.gc();
        inMenu = false;
        setGameState(1);
        showScore = false;
        scoreFlash = false;
        cueClear = true;
        showNames = true;
        blinkTimer = 2500;
        inputMask = 0;
        frameCount = 0;
        int[] scores = pointsScored;
        pointsScored[1] = 0;
        scores[0] = 0;
        pointsThisTurn = 0;
        breakScore = 0;
        difficulty = 0;
        hitCooldown = 0;
        hitTarget = -1;
        hitMask = 0;
        ballInHand = true;
        setPhase(6);
        cameraYaw = 0;
        cameraPitch = -64;
        // Frame modes alternate the breaker by flipping shooter, with lastPlayer the other player;
        // any other mode puts player 0 at the table.
        if (mode != 0 && mode != 1) {
            shooter = 0;
        } else {
            shooter ^= 1;
            lastPlayer = shooter ^ 1;
        }
        setupScene(mode);
        // A new frame in mode 0 is checkpointed. With menuMode set the saved checkpoint is restored
        // instead, after which menuMode is cleared.
        if (menuMode == 0 && mode == 0) {
            SaveManager.statsData.store(balls, shooter, pointsScored, ballInHand, breakShot, ballFlags);
            SaveManager.writeSave();
        } else if (menuMode != 0 && mode == 0) {
            restoreCheckpoint();
            menuMode = 0;
        }
        // Rebuilt after setupScene zeroed the points or after restoreCheckpoint brought them back.
        scoreLine = new StringBuffer().append(Integer.toString(pointsScored[0])).append(" ").append(Integer.toString(framesWon[0])).append("(").append(Integer.toString(targetScore)).append(")").append(Integer.toString(framesWon[1])).append(" ").append(Integer.toString(pointsScored[1])).toString();
        if (mode == 0 || mode == 1) {
            // setupScene always sets breakShot, so "To Break" shows unless restoreCheckpoint
            // brought back a cleared breakShot.
            if (!breakShot) {
                showMessage("At the table", 0, shooter, -1);
                return;
            }
            showMessage("To Break", 0, shooter, -1);
        }
    }

    /**
     * Start a match: clear frame wins, refresh player names and randomly pick who breaks.
     */
    private void startMatch() {
        // framesPlayed and both win counts restart; resetPoint has already racked the balls and
        // chosen a breaker.
        framesPlayed = 0;
        int[] wins = framesWon;
        framesWon[1] = 0;
        wins[0] = 0;
        playerLabel0 = TextRenderer.getString(playerLevel[0] * 2 + TextRenderer.glyphIndexes[1]);
        playerLabel1 = TextRenderer.getString(playerLevel[1] * 2 + TextRenderer.glyphIndexes[1]);
        int nowBits;
        // A coin flip from the low bit of the clock picks the breaker, but not when resuming;
        // shooter and lastPlayer swap together.
        if ((mode == 0 || mode == 1) && menuMode == 0 && (nowBits = (int)System.currentTimeMillis() & 1) == 0) {
            shooter ^= 1;
            lastPlayer ^= 1;
            showMessage("To Break", 0, shooter, -1);
        }
    }

    /** Set a game parameter identified by type code. */
    public final void setParam(int key, int value) {
        // Keys: 1 mode, 2 humanPlayers, 3 restart, 4 inMenu, 5 and 6 player slots, 7 frame
        // count, 8 difficulty, 9 subMode, 10 concede, 11 menuMode, 12 breaker.
        switch (key) {
            case 0:
            default:
                break;
            // resetPoint flips shooter again in frame modes, so the player who breaks is the other
            // one unless startMatch's coin flip swaps them back.
            case 12:
                shooter = value;
                lastPlayer = value;
                return;
            case 11:
                menuMode = value;
                break;
            // Conceding leaves player 0 with 0 points and player 1 one up, so checkPoint's
            // concession message carries player 0's name.
            case 10:
                if (value == 1) {
                    conceded = true;
                    pointsScored[0] = 0;
                    pointsScored[1]++;
                    return;
                }
                conceded = false;
                return;
            case 9:
                subMode = value;
                return;
            case 8:
                difficulty = value;
                return;
            case 7:
                targetScore = value;
                return;
            case 6:
                playerLevel[1] = value;
                playerLabel1 = TextRenderer.getString(playerLevel[1] * 2 + TextRenderer.glyphIndexes[1]);
                return;
            case 5:
                playerLevel[0] = value;
                playerLabel0 = TextRenderer.getString(playerLevel[0] * 2 + TextRenderer.glyphIndexes[1]);
                return;
            case 4:
                inMenu = value != 0;
                return;
            // Restart: with subMode 2 shotTracker also resets the balls; the camera, break and
            // in-hand flags and both scores go back to their start values.
            case 3:
                if (value == 1) {
                    if (subMode == 2) {
                        shotTracker.reset(balls);
                    }
                    cameraYaw = 0;
                    cameraPitch = -64;
                    breakShot = true;
                    ballInHand = true;
                    int[] scores = pointsScored;
                    pointsScored[1] = 0;
                    scores[0] = 0;
                    shotCounter = 0;
                    return;
                }
                break;
            case 2:
                humanPlayers = value;
                return;
            // Only a change of mode acts; switching to mode 2 builds a fresh Recorder and
            // PuzzleLevel, so choosing mode 2 again keeps the old ones.
            case 1:
                if (mode != value) {
                    mode = value;
                    if (mode == 2) {
                        recorder = new Recorder();
                        shotTracker = new PuzzleLevel(1);
                        return;
                    }
                }
                break;
        }
    }

    /** Restore balls and turn state from the last saved checkpoint. */
    private final void restoreCheckpoint() {
        // Reads the save first; Statistics and SaveManager.levelData are read after that call.
        SaveManager.readSave();
        Vec3 pos = new Vec3(0, 0, 0);
        for (int i = 0; i < 17; i++) {
            // Potted balls go to z 1024, which paint skips, with flag 2 so they count as off the
            // table; the others sit at ball-centre height -768.
            if (Statistics.savedBalls[i].pocketed) {
                pos.x = 0;
                pos.y = 0;
                pos.z = 1024;
                balls[i].flags = 2;
            } else {
                pos.x = Statistics.savedBalls[i].x;
                pos.y = Statistics.savedBalls[i].y;
                pos.z = -768;
            }
            balls[i].setPosition(pos.x, pos.y, pos.z);
        }
        pointsScored[0] = Statistics.scores[0];
        pointsScored[1] = Statistics.scores[1];
        shooter = Statistics.shooter;
        lastPlayer = Statistics.lastPlayer;
        breakShot = Statistics.breakShot;
        ballInHand = Statistics.ballInHand;
        ballFlags = Statistics.ballMask;
        shotPlayed = false;
        // Frame count and frame wins come from the level's match record; a negative win count in
        // either slot resets both to 0.
        MatchRecord match = SaveManager.levelData.entryAt(level, 0);
        targetScore = Inventory.levelIds[level];
        framesWon[0] = match.framesWon[0];
        framesWon[1] = match.framesWon[1];
        playerLevel[0] = match.playerIds[0];
        playerLevel[1] = match.playerIds[1];
        playerLabel0 = TextRenderer.getString(playerLevel[0] * 2 + TextRenderer.glyphIndexes[1]);
        playerLabel1 = TextRenderer.getString(playerLevel[1] * 2 + TextRenderer.glyphIndexes[1]);
        if (framesWon[0] < 0 || framesWon[1] < 0) {
            int[] wins = framesWon;
            framesWon[1] = 0;
            wins[0] = 0;
        }
        // -1 derives the ball-on marker colour from the restored ballFlags.
        setSoundTone(-1);
        humanPlayers = 1;
        // Resumes in placement when the cue ball is in hand, else straight into aiming;
        // humanPlayers is forced to 1 for the resumed game.
        if (ballInHand) {
            setPhase(6);
            return;
        }
        setPhase(0);
    }

    /** Position all balls for the current game mode and initialize physics. */
    private void setupScene(int sceneMode) {
        // The cue ball returns to its start spot at rest with no spin or direction left from an
        // earlier shot.
        pointsScored[0] = 0;
        pointsScored[1] = 0;
        balls[0].setPosition(ballPositions[0], ballPositions[1], -768);
        balls[0].setVelocity(0, 0, 0);
        balls[0].setDirection(0, 0);
        balls[0].radius = 768;
        balls[0].colorKey = 0xFFFFE0;
        balls[0].flags = 0;
        if (sceneMode == 0 || sceneMode == 1) {
            int i;
            for (i = 1; i < 11; i++) {
                // Red i uses entry i-1 of the row and column tables: x = 1536*col - 768*row, y =
                // 8533 + row*768*2*222/256, so rows step about 1332 in y (222/256 is about the
                // sine of 60 degrees). Red 4 (row 2, col 0) lands at (-1536, 11197).
                balls[i].setPosition(1536 * colOfBall[i - 1] - 768 * rowOfBall[i - 1], 8533 + rowOfBall[i - 1] * 768 * 2 * 222 / 256, -768);
                balls[i].setVelocity(0, 0, 0);
                balls[i].radius = 768;
                balls[i].colorKey = 0xFF0000;
                balls[i].flags = 0;
            }
            // After the loop i is 11, so ballIdx starts at 1 and the do-while puts balls 11 to 16
            // on spot pairs 1 to 6; the colour keys match colorPalette entries 2 to 7.
            int ballIdx = i - 10;
            balls[i + 0].colorKey = 0xFFFF00;
            balls[i + 1].colorKey = 0xA400;
            balls[i + 2].colorKey = 0x806000;
            balls[i + 3].colorKey = 0x4040FF;
            balls[i + 4].colorKey = 0xFF20F0;
            balls[i + 5].colorKey = 0;
            do {
                balls[i].setPosition(ballPositions[ballIdx * 2], ballPositions[ballIdx * 2 + 1], -768);
                balls[i].setVelocity(0, 0, 0);
                balls[i].radius = 768;
                balls[i].flags = 0;
                ballIdx++;
            } while (++i < 17);
        } else if (sceneMode == 2) {
            switch (sceneMode) {
                case 2:
                    shotTracker.applyLevel(balls, subMode, 1);
                    break;
                default:
                    shotTracker.applyLevel(balls, subMode, 1);
                    break;
            }
            int firstSlot;
            for (int i = firstSlot = PuzzleLevel.slotCount; i < 17; i++) {
                balls[i].setPosition(0, 0, 1024);
                balls[i].flags = 2;
            }
            setPhase(0);
        }
        // A new MoveSolver is built for each setup over the current ball array, the six boundary
        // points and radius 768.
        scene = new MoveSolver(17, 6, wallPos, wallNormal, balls, 768);
        // Shot bookkeeping starts clean: no first contact, nothing potted, nothing moving, and
        // breakShot set for the opening shot.
        hitTarget = -1;
        shotCounter = 0;
        breakShot = true;
        hitMask = 0;
        hitCooldown = 0;
    }

    /** Allocate input arrays and initialize canvas dimensions. */
    public final void allocInput() {
        // Allocates the four 20-slot key arrays that keyPressed, updateInput and clearInput index.
        // prevState -1 lifts the lock that a previous state of 2 would put on setGameState.
        screenWidth = getWidth();
        screenHeight = 128;
        prevState = -1;
        humanPlayers = 1;
        heldKeys = new short[20];
        keyPressedNow = new short[20];
        keyHeldPrev = new short[20];
        keyRepeat = new short[20];
        setGameState(0);
    }

    /**
     * Only flips the loaded flag, with a collection hint; stepLogic calls it again if unload had
     * cleared the flag.
     */
    private void markLoaded() {
        if (loaded) {
            return;
        }
        System.gc();
        loaded = true;
    }

    /**
     * Drops the music player reference, after which the sound helpers do nothing.
     */
    public final void unload() {
        if (!loaded) {
            return;
        }
        if (soundPlayer != null) {
            soundPlayer = null;
        }
        System.gc();
        loaded = false;
    }

    /** Update music playback state based on current mode and flags. */
    private static void updateMusic() {
        // Starts track 1 only in the menus (gameState 0), after the intro, while the canvas is
        // shown, with sound on, GameController.needsRepaint set and nothing already playing.
        if (musicOn && !BIGPoolMIDP1.i && soundPlayer != null && !MusicPlayer.isPlaying() && SaveManager.stateData.soundEnabled && gameState == 0 && GameController.needsRepaint) {
            MusicPlayer.play(1);
        }
    }

    /** Sync audio playback with a game state transition. */
    private static void syncSound(int state) {
        if (soundPlayer == null) {
            return;
        }
        // -1 always stops music; 0 stops it only when sound is off or GameController.needsRepaint
        // is false; 1 stops it whenever table play runs. Other states leave playback alone.
        switch (state) {
            case -1:
                MusicPlayer.stop();
                break;
            case 0:
                if (MusicPlayer.isPlaying() && (!SaveManager.stateData.soundEnabled || !GameController.needsRepaint)) {
                    MusicPlayer.stop();
                    return;
                }
                break;
            case 1:
                if (MusicPlayer.isPlaying()) {
                    MusicPlayer.stop();
                    return;
                }
                break;
        }
    }

    /**
     * Switch the shot phase. Phase 9 is the debug overlay, which returns
     * to the phase it interrupted when left.
     */
    private void setPhase(int newPhase) {
        // Requests for the current phase are ignored, so the entry work below runs once per
        // change.
        if (newPhase == phase) {
            return;
        }
        int oldPhase = phase;
        phase = newPhase;
        if (phase == 9) {
            prevPhase = oldPhase;
            cameraLocked = true;
        }
        // Leaving the overlay always returns to the remembered phase whatever newPhase was; the
        // entry actions below then run for that phase.
        if (oldPhase == 9) {
            phase = prevPhase;
        }
        // Entering aim unlocks the follow camera; a human placing from hand starts facing yaw 0.
        if (phase == 0) {
            if (shooter < humanPlayers && ballInHand) {
                cameraYaw = 0;
            }
            cameraLocked = false;
            return;
        }
        // Every shot start in mode 0 saves, and shotPlayed records that a shot was played.
        if (phase == 4 && mode == 0) {
            SaveManager.writeSave();
            shotPlayed = true;
        }
    }

    /**
     * Switch the top-level game state, loading or releasing the table mesh
     * and the menu resources.
     */
    public final void setGameState(int state) {
        if (gameState == state) {
            return;
        }
        // After a change away from state 2 has stored 2 as the previous state, every later call
        // returns here until allocInput resets prevState.
        if (prevState == 2) {
            return;
        }
        // State 14 frees music, mesh and the menu background and opens the menus without recording
        // 14 as the state.
        if (state == 14) {
            unload();
            releaseMesh();
            GameController.releaseBackground();
            inMenu = true;
            System.gc();
            return;
        }
        prevState = gameState;
        gameState = state;
        // Entering play (1) or resuming (7) loads the table mesh and frees the menu background;
        // when BIGPoolMIDP1.f is set it is cleared and the menus are entered instead.
        if (gameState == 1 || gameState == 7) {
            if (BIGPoolMIDP1.f) {
                BIGPoolMIDP1.f = false;
                setGameState(0);
                return;
            }
            if (renderer != null) {
                GameController.releaseBackground();
            }
            loadMeshData();
            syncSound(gameState);
            inMenu = false;
            return;
        }
        // The menus, or any state reached from play, free the mesh and keys; the menu controller
        // is built on first use and is sent to screen 31 when no screen is set yet.
        if (gameState == 0 || prevState == 1) {
            releaseMesh();
            clearInput();
            inMenu = true;
            if (renderer == null) {
                renderer = new GameController(screenWidth, screenHeight, this);
                if (GameController.screen == null) {
                    renderer.enterScreen(31, screenWidth, screenHeight);
                }
            }
            if (renderer != null) {
                GameController.loadBackground();
                return;
            }
            return;
        }
        // State 15 only switches the menu flag off.
        if (gameState == 15) {
            inMenu = false;
            return;
        }
        // State 2 frees the menu background, music and mesh; paint draws nothing while it holds.
        if (gameState == 2) {
            if (renderer != null) {
                GameController.releaseBackground();
            }
            unload();
            releaseMesh();
        }
    }

    /**
     * One game tick: input, physics and the end-of-frame checks.
     * Returns the next game state.
     */
    private int stepLogic() {
        if (!loaded) {
            markLoaded();
        }
        // With BIGPoolMIDP1.f set the tick does no game work and returns 19, which runFrame
        // handles by entering screen 41 with stateBits kept.
        if (BIGPoolMIDP1.f) {
            BIGPoolMIDP1.e = false;
            return 19;
        }
        // timeScale from runFrame is clamped to 1 to 4 normally; the skip view forces 8, giving 16
        // physics substeps per tick.
        if (timeScale < 1) {
            timeScale = 1;
        }
        if (!showScore) {
            if (timeScale > 4) {
                timeScale = 4;
            }
        } else {
            timeScale = 8;
        }
        frameCount++;
        if (gameState == 1) {
            tickTimer();
        }
        updateFrame();
        // While a debug overlay is pending the tick ends here, keeping the table frozen in phase
        // 9.
        if (pendingMenu != -1) {
            if (phase != 9) {
                setPhase(9);
            }
            return 1;
        }
        // Physics runs only in the shot phase; its count of moving balls becomes hitCooldown,
        // which updateGameplay reads on the next tick to end the shot.
        if (phase == 4 && !conceded) {
            hitCooldown = physicsStep();
        }
        // Frame checks wait until nothing moves outside the shot phase, or run at once after a
        // concession; a break above the last BoardConfig.scores entry leaves for state 17 before
        // any other result.
        if (hitCooldown == 0 && phase != 4 || conceded) {
            int check = checkPoint();
            if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                return 17;
            }
            if (check >= 0) {
                return check;
            }
        }
        // After the first shot of level 0 in mode 0, while no frame is won, a menu request returns
        // 13 (screen 30) and otherwise play continues.
        int totalPoints = framesWon[0] + framesWon[1];
        if (level == 0 && mode == 0 && shotPlayed && totalPoints < 1) {
            if (inMenu) {
                return 13;
            }
            return 1;
        }
        if (inMenu) {
            return 0;
        }
        return 1;
    }

    /**
     * One pass of the main loop: runs the menus or the game, repaints
     * and sleeps to keep about 10 frames per second.
     */
    public final int runFrame() {
        prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameDeltaMs = (int)(lastFrameTime - prevFrameTime);
        int result = 0;
        try {
            switch (gameState) {
                case 0:
                    // In the menus music may start once the intro is over; renderer.updateScreen
                    // returns the state to switch to.
                    if (GameController.introDone) {
                        musicOn = true;
                    }
                    updateMusic();
                    syncSound(gameState);
                    if (renderer != null) {
                        setGameState(renderer.updateScreen());
                    }
                    // New game: mode, player count, both player slots, difficulty 2, frame count,
                    // resume flag and restart or puzzle number come from GameController.stateBits
                    // through setParam; resetPoint then racks and startMatch starts the match
                    // unless a mode 0 game is being resumed.
                    if (gameState == 1) {
                        setParam(1, GameController.lastScreenId);
                        if (mode == 0) {
                            SaveManager.stateData.gameInProgress = true;
                        }
                        // Tutorial pages are queued as 31 only with tutorials enabled and
                        // humanPlayers non-zero; a queue already in progress is kept.
                        if (SaveManager.stateData.tutorialsEnabled && humanPlayers != 0) {
                            if (flashCount == 0) {
                                flashCount = 31;
                            }
                        } else {
                            flashCount = 0;
                        }
                        setParam(4, 0);
                        setParam(2, ScreenTable.getRank(GameController.stateBits));
                        setParam(5, ScreenTable.getSlot(GameController.stateBits));
                        setParam(6, ScreenTable.getCount(GameController.stateBits));
                        setParam(8, 2);
                        setParam(7, ScreenTable.getNibble(GameController.stateBits));
                        setParam(11, ScreenTable.getTopFlag(GameController.stateBits));
                        if (ScreenTable.getBit14(GameController.stateBits) == 1) {
                            setParam(3, 1);
                        } else {
                            setParam(9, ScreenTable.getSpan(GameController.stateBits));
                        }
                        resetPoint();
                        // A resumed frame keeps the wins and breaker that resetPoint restored.
                        if (mode != 0 || ScreenTable.getTopFlag(GameController.stateBits) == 0) {
                            startMatch();
                        }
                    }
                    // State 7 returns to play and, as stateBits say, restarts the table, restores
                    // the checkpoint through resetPoint, or concedes the frame.
                    if (gameState == 7) {
                        setGameState(1);
                        syncSound(gameState);
                        setParam(4, 0);
                        setParam(1, GameController.lastScreenId);
                        if (ScreenTable.getBit14(GameController.stateBits) == 1) {
                            setParam(3, 1);
                            resetPoint();
                        }
                        if (ScreenTable.getTopFlag(GameController.stateBits) == 1) {
                            setParam(11, ScreenTable.getTopFlag(GameController.stateBits));
                            resetPoint();
                        }
                        if (ScreenTable.getHighFlag(GameController.stateBits) == 1) {
                            setParam(10, 1);
                        }
                    }
                    // State 12 returns to play as it was, restarting only when
                    // ScreenTable.getBit14 reports 1.
                    if (gameState == 12) {
                        setGameState(1);
                        syncSound(gameState);
                        setParam(4, 0);
                        if (ScreenTable.getBit14(GameController.stateBits) == 1) {
                            setParam(3, 1);
                        }
                    }
                    // State 18 goes to the caller at once, skipping repaint and sleep.
                    if (gameState == 18) {
                        return 18;
                    }
                    break;
                case 1:
                    syncSound(gameState);
                    // The tick's result becomes the new state, and for most results other than 1
                    // the matching menu screen is entered in the same pass.
                    setGameState(stepLogic());
                    switch (gameState) {
                        // Back to the menus: screen 14 for mode 0, 25 otherwise.
                        case 0:
                            setParam(4, 1);
                            if (mode == 0) {
                                renderer.enterScreen(14, screenWidth, screenHeight);
                                break;
                            }
                            renderer.enterScreen(25, screenWidth, screenHeight);
                            break;
                        // Frame won by player 0 (3) or player 1 (4): frame count, a set bit 14 and
                        // both player slots are packed into stateBits by ScreenTable.shiftLeft for
                        // the next screen, and the next breaker comes from toggleSide.
                        case 3:
                            GameController.loadBackground();
                            setParam(4, 1);
                            renderer.enterScreen(7, screenWidth, screenHeight);
                            GameController.stateBits |= ScreenTable.shiftLeft(targetScore, 15);
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 14);
                            GameController.stateBits |= ScreenTable.shiftLeft(playerLevel[0], 2);
                            GameController.stateBits |= ScreenTable.shiftLeft(playerLevel[1], 7);
                            setParam(12, toggleSide);
                            shotCounter = 0;
                            break;
                        case 4:
                            GameController.loadBackground();
                            setParam(4, 1);
                            renderer.enterScreen(8, screenWidth, screenHeight);
                            GameController.stateBits |= ScreenTable.shiftLeft(targetScore, 15);
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 14);
                            GameController.stateBits |= ScreenTable.shiftLeft(playerLevel[0], 2);
                            GameController.stateBits |= ScreenTable.shiftLeft(playerLevel[1], 7);
                            setParam(12, toggleSide);
                            shotCounter = 0;
                            break;
                        // Match won by player 0: points and frame count clear, the breaker side
                        // flips, and the opponent in slot 1 is unlocked and saved the first time,
                        // with no save in mode 1.
                        case 5: {
                            GameController.loadBackground();
                            inReplay = 0;
                            setParam(4, 1);
                            framesPlayed = 0;
                            int[] scores = pointsScored;
                            pointsScored[1] = 0;
                            scores[0] = 0;
                            toggleSide ^= 1;
                            if (!Setting.opponents[playerLevel[1]]) {
                                Setting.opponents[playerLevel[1]] = true;
                                if (mode != 1) {
                                    SaveManager.writeSave();
                                }
                            }
                            renderer.enterScreen(19, screenWidth, screenHeight);
                            setParam(12, toggleSide);
                            shotCounter = 0;
                            break;
                        }
                        // Match won by player 1: the same resets without the unlock, and inReplay
                        // marks it.
                        case 6: {
                            setGameState(0);
                            inReplay = 1;
                            setParam(4, 1);
                            framesPlayed = 0;
                            int[] scores1 = pointsScored;
                            pointsScored[1] = 0;
                            scores1[0] = 0;
                            renderer.enterScreen(20, screenWidth, screenHeight);
                            setParam(12, toggleSide);
                            shotCounter = 0;
                            break;
                        }
                        // Puzzle solved: the next subMode wraps from 4 to 0; when
                        // ScreenTable.getCurrent is 2 that puzzle is unlocked, then screen 26
                        // opens and the save is written.
                        case 9:
                            setGameState(0);
                            setParam(4, 1);
                            GameController.stateBits |= ScreenTable.shiftLeft(1, 14);
                            GameController.stateBits |= ScreenTable.shiftLeft(playerLevel[0], 2);
                            setParam(12, toggleSide);
                            shotCounter = 0;
                            int nextSub = subMode + 1;
                            int slotFlag = ScreenTable.getCurrent();
                            if (nextSub >= 5) {
                                nextSub = 0;
                            }
                            if (nextSub < 5 && nextSub >= 0) {
                                switch (slotFlag) {
                                    case 2:
                                        Setting.challenges[nextSub] = true;
                                        break;
                                }
                                renderer.enterScreen(26, screenWidth, screenHeight);
                                SaveManager.writeSave();
                            }
                            break;
                        case 11:
                            GameController.loadBackground();
                            setParam(4, 1);
                            renderer.enterScreen(25, screenWidth, screenHeight);
                            break;
                        case 13:
                            setGameState(0);
                            setParam(4, 1);
                            renderer.enterScreen(30, screenWidth, screenHeight);
                            break;
                        case 17:
                            setGameState(0);
                            GameController.loadBackground();
                            setParam(4, 1);
                            renderer.enterScreen(34, screenWidth, screenHeight);
                            break;
                        // stateBits is saved before the switch to the menus and put back after, so
                        // whatever that switch does to it is undone.
                        case 19:
                            int savedBits = GameController.stateBits;
                            setGameState(0);
                            renderer.enterScreen(41, screenWidth, screenHeight);
                            GameController.stateBits = savedBits;
                            break;
                    }
                    break;
                // State 2 only syncs sound and reports 0 to the caller, without repaint or sleep.
                case 2:
                    syncSound(gameState);
                    return 0;
                case 3:
                case 4:
                    setGameState(renderer.updateScreen());
                case 5:
                case 6:
                    setGameState(renderer.updateScreen());
                    break;
            }
            repaintNow();
            frameMs = (int)(System.currentTimeMillis() - lastFrameTime);
            int sleepMs;
            // The sleep tops the pass up to 100 ms: 30 ms of work sleeps 70. Under 5 ms left, or
            // more than 1000 when the work time came out negative, sleeps 5.
            if ((sleepMs = 100 - frameMs) < 5 || sleepMs > 1000) {
                sleepMs = 5;
            }
            if (sleepMs > 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (Exception sleepFail) {
                }
            }
            if (frameMs <= 0) {
                frameMs = 1;
            }
            // Worked example: passes 200 ms apart give fps 5 and timeScale 10/5 = 2, so physics
            // takes 4 substeps per tick; above 10 fps the quotient is 0 and stepLogic raises it to
            // 1. A zero delta makes the division throw and the catch skips the update.
            fps = 1000 / frameDeltaMs;
            timeScale = 10 / fps;
        } catch (Error | Exception runFail) {
        }
        return 1;
    }

    /** Advance the blink timer; toggle showNames every 2500 ms. */
    private final void tickTimer() {
        // Waits past the first tick so the delta from before play is not counted; at 100 ms per
        // pass the bar switches every 26 passes (2500 first goes below 0 after 26 subtractions).
        if (frameCount > 1) {
            blinkTimer -= frameDeltaMs;
            if (blinkTimer < 0) {
                blinkTimer = 2500;
                if (showNames) {
                    showNames = false;
                    return;
                }
                showNames = true;
            }
        }
    }

    /** Check for the end of a frame or puzzle; returns the next game state or -1. */
    private final int checkPoint() {
        // In puzzle mode the recorded shot is judged once per shot (breakShot false): 2 means
        // solved, 1 means keep going, 0 means failed and the layout is reset.
        if (mode == 2) {
            int zero = 0;
            // A debug win counts as a solved puzzle.
            if (player1Shot) {
                player1Shot = false;
                return 9;
            }
            if (!breakShot) {
                int result = shotTracker.evaluateWin(Recorder.score, recorder.values);
                recorder.reset();
                breakShot = true;
                if (result == 2) {
                    return 9;
                }
                if (result == 1) {
                    // Shots left is PuzzleLevel.movesLeft minus moveCount, shown as a plain
                    // message.
                    int shotsLeft = PuzzleLevel.movesLeft - PuzzleLevel.moveCount;
                    showMessage(new StringBuffer().append("Shots Left: ").append(shotsLeft).toString(), 0, -1, -1);
                    return -1;
                }
                if (result == 0) {
                    showMessage("Try again", 0, -1, -1);
                    shotTracker.reset(balls);
                    return -1;
                }
            }
            return -1;
        }
        // Frame modes: a debug win adds a frame straight away and goes to the match check at the
        // end.
        int pointResult = -1;
        if (player1Shot) {
            framesPlayed++;
            framesWon[0]++;
            pointResult = 3;
        } else if (player2Shot) {
            framesPlayed++;
            framesWon[1]++;
            pointResult = 4;
        }
        if (!player1Shot && !player2Shot) {
            int lost1 = 0;
            int lost2 = 0;
            // While object balls remain only the two concession cases act; they flag every object
            // ball off so the empty-table branch scores the frame on a later tick.
            if (countActive() >= 1) {
                int winner;
                // When the player who cannot catch up is the one at the table and is played by
                // scene (shooter at or above humanPlayers), that player concedes and every object
                // ball is flagged off the table.
                if ((winner = checkWin()) != -1 && shooter >= humanPlayers && shooter == winner) {
                    for (int i = 16; i > 0; i--) {
                        balls[i].flags |= 2;
                    }
                    conceded = true;
                    showMessage(TextRenderer.getString(118), 0, shooter, -1);
                    return -1;
                }
                if (conceded) {
                    for (int i = 16; i > 0; i--) {
                        balls[i].flags |= 2;
                        ballInHand = false;
                    }
                    int idx = 0;
                    showMessage("Conceded", 0, pointsScored[0] > pointsScored[1] ? 1 : 0, -1);
                    return -1;
                }
            }
            // Empty table with no message up: frame modes first respot the black when the cue ball
            // is in hand, then handle a tie, then award the frame.
            if (countActive() < 1 && !messageShown) {
                int idx = 0;
                if (mode == 0 || mode == 1) {
                    if (respotBlack() == 0) {
                        return -1;
                    }
                    // Tie: cue ball and black go back to their spots, a clock-bit coin flip may
                    // swap the shooter, and only the black is on (0x20010000: flag bit 29 with bit
                    // 16).
                    if (pointsScored[0] == pointsScored[1]) {
                        resetBall(0);
                        resetBall(16);
                        ballInHand = true;
                        int tieBits;
                        if ((tieBits = (int)System.currentTimeMillis() & 1) == 0) {
                            shooter ^= 1;
                        }
                        ballFlags = 536936448;
                        showMessage("Tie Break", 0, shooter, -1);
                        return -1;
                    }
                    // The frame goes to the higher score. Player 0's frame total (pointsThisTurn)
                    // is recorded when player 0 is at the table.
                    if (pointsScored[shooter] > pointsScored[shooter ^ 1]) {
                        if (shooter == 0) {
                            breakScore = pointsThisTurn;
                            pointsThisTurn = 0;
                            if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                                return 17;
                            }
                        }
                        framesWon[shooter]++;
                    } else {
                        if (shooter == 0) {
                            breakScore = pointsThisTurn;
                            pointsThisTurn = 0;
                            if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                                return 17;
                            }
                        }
                        framesWon[shooter ^ 1]++;
                    }
                    showScore = false;
                    framesPlayed++;
                    toggleSide ^= 1;
                    if (conceded) {
                        conceded = false;
                    }
                    // Worked example: best of 3 after 2 frames at 2-0 leaves 1 to play; 0 + 1 < 2,
                    // so player 0 has the match and 5 is returned.
                    int remaining = targetScore - framesPlayed;
                    if (framesWon[0] + remaining < framesWon[1]) {
                        framesPlayed = 0;
                        return 6;
                    }
                    if (framesWon[1] + remaining < framesWon[0]) {
                        framesPlayed = 0;
                        return 5;
                    }
                }
                // Otherwise the frame result is 3 when player 0 has more points and 4 when not.
                shotCounter = 0;
                if (pointsScored[0] > pointsScored[1]) {
                    return 3;
                }
                return 4;
            }
            return -1;
        }
        // A debug win goes through the same catch-up rule, then the current break and both debug
        // flags are cleared.
        int remaining = targetScore - framesPlayed;
        if (framesWon[0] + remaining < framesWon[1]) {
            framesPlayed = 0;
            pointResult = 6;
        }
        if (framesWon[1] + remaining < framesWon[0]) {
            framesPlayed = 0;
            pointResult = 5;
        }
        pointsThisTurn = 0;
        shotCounter = 0;
        player2Shot = false;
        player1Shot = false;
        return pointResult;
    }

    /** Count object balls currently on the table (not potted). */
    private final int countActive() {
        int active = 0;
        for (int i = 16; i > 0; i--) {
            if ((balls[i].flags & 2) == 0) {
                active++;
            }
        }
        return active;
    }

    /** Respot ball 16 while the cue ball is in hand and nobody conceded; returns 0 if it did. */
    private final int respotBlack() {
        if (ballInHand && !conceded) {
            resetBall(16);
            return 0;
        }
        return 1;
    }

    /** Move the balls 2 * timeScale steps with cushions, pockets and collisions.
     *  Returns the number of balls still moving. */
    private final int physicsStep() {
        // balls[0].updatePhysics runs once per tick; each of the 2*timeScale substeps then moves,
        // bounces, pots, collides and slows the balls.
        balls[0].updatePhysics();
        int result = 0;
        for (int sub = 2 * timeScale - 1; sub >= 0; sub--) {
            for (int b = 16; b >= 0; b--) {
                // A potted ball slides 256 per substep: towards y 0 if it went in within 12800 of
                // the middle, else towards the end at ±26368, and towards the side at ±13568,
                // while rising 128 in z up to 2048. From -768 it leaves the drawn range (z 1024)
                // after 14 substeps.
                if ((balls[b].flags & 2) != 0) {
                    int prevX = balls[b].position.x;
                    int vy;
                    if ((vy = balls[b].position.y) > -12800 && vy < 12800) {
                        if (vy > 0) {
                            balls[b].position.y -= 256;
                        } else {
                            balls[b].position.y += 256;
                        }
                    } else if (vy > 0) {
                        if (vy < 26368) {
                            balls[b].position.y += 256;
                        } else {
                            balls[b].position.y -= 256;
                        }
                    } else if (vy > -26368) {
                        balls[b].position.y -= 256;
                    } else {
                        balls[b].position.y += 256;
                    }
                    if (prevX >= 0) {
                        if (prevX < 13568) {
                            balls[b].position.x += 256;
                        } else {
                            balls[b].position.x -= 256;
                        }
                    } else if (prevX > -13568) {
                        balls[b].position.x -= 256;
                    } else {
                        balls[b].position.x += 256;
                    }
                    // Sinking balls count as moving, so the shot phase lasts until they settle.
                    if (balls[b].position.z < 2048) {
                        result++;
                        balls[b].position.z += 128;
                    }
                } else if (balls[b].velocity.x != 0 || balls[b].velocity.y != 0) {
                    result++;
                    balls[b].position.x += balls[b].velocity.x;
                    balls[b].position.y += balls[b].velocity.y;
                    int px = balls[b].position.x;
                    int py = balls[b].position.y;
                    int magX = MathUtil.absUnits(px);
                    int magY = MathUtil.absUnits(py);
                    // Long sides: past 12800 in x but outside the middle and corner gaps (960 <
                    // |y| <= 24640) the ball bounces; inside a gap it is potted once past 12802.
                    if (magX > 12800) {
                        if (magY > 960 && magY <= 24640) {
                            if (mode == 2) {
                                if (balls[b].position.y < 0) {
                                    if (balls[b].position.x < 0) {
                                        recorder.record(2, b, 5);
                                    } else {
                                        recorder.record(2, b, 1);
                                    }
                                } else if (balls[b].position.x < 0) {
                                    recorder.record(2, b, 4);
                                } else {
                                    recorder.record(2, b, 2);
                                }
                            }
                            // The bounce undoes the step, reverses vx at 3/4 by shifts (400
                            // becomes -(200 + 100) = -300) and replays the step.
                            balls[b].position.x -= balls[b].velocity.x;
                            balls[b].velocity.x = -((balls[b].velocity.x >> 1) + (balls[b].velocity.x >> 2));
                            balls[b].position.x += balls[b].velocity.x;
                            int newX = balls[b].position.x;
                            // On each cushion the cue ball turns its spin into speed along the
                            // cushion, in a sign set by which side it hit, halves the spin and
                            // cuts dirX and dirY to 10/64.
                            if (b == 0) {
                                if (balls[b].spin != 0) {
                                    int spinStep = balls[b].spin;
                                    if (newX > 0) {
                                        balls[b].velocity.y += spinStep;
                                    } else {
                                        balls[b].velocity.y -= spinStep;
                                    }
                                    balls[b].spin = balls[b].spin >> 1;
                                }
                                balls[b].dirX = balls[b].dirX * 10 >> 6;
                                balls[b].dirY = balls[b].dirY * 10 >> 6;
                            }
                        } else if (magX > 12802) {
                            balls[b].flags |= 2;
                            Vec3 vA = balls[b].velocity;
                            Vec3 vB = balls[b].velocity;
                            balls[b].velocity.z = 0;
                            vB.y = 0;
                            vA.x = 0;
                            if (mode == 2) {
                                recorder.record(3, b, hitZone(balls[b].position));
                            }
                            hitMask |= 1 << b;
                        }
                    }
                    // Short ends: beyond 25600 in y a ball more than 11072 out in x is in a corner
                    // gap and is potted past 25602; otherwise it bounces.
                    if (magY > 25600) {
                        if (magX > 11072) {
                            if (magY > 25602) {
                                balls[b].flags |= 2;
                                Vec3 vA = balls[b].velocity;
                                Vec3 vB = balls[b].velocity;
                                balls[b].velocity.z = 0;
                                vB.y = 0;
                                vA.x = 0;
                                if (mode == 2) {
                                    recorder.record(3, b, hitZone(balls[b].position));
                                }
                                hitMask |= 1 << b;
                            }
                        } else {
                            if (mode == 2) {
                                if (balls[b].position.y > 0) {
                                    recorder.record(2, b, 3);
                                } else {
                                    recorder.record(2, b, 0);
                                }
                            }
                            int dy;
                            // If the position before this step was also beyond the end, only x is
                            // reversed at half speed; otherwise y is reflected at 3/4 with the
                            // same cue-ball spin handling as the sides.
                            if ((dy = balls[b].position.y - balls[b].velocity.y) < -25600 || dy > 25600) {
                                balls[b].position.x -= balls[b].velocity.x;
                                balls[b].velocity.x = -balls[b].velocity.x >> 1;
                                balls[b].position.x += balls[b].velocity.x;
                            } else {
                                balls[b].position.y -= balls[b].velocity.y;
                                balls[b].velocity.y = -((balls[b].velocity.y >> 1) + (balls[b].velocity.y >> 2));
                                balls[b].position.y += balls[b].velocity.y;
                                int newY = balls[b].position.y;
                                if (b == 0) {
                                    if (balls[b].spin != 0) {
                                        int spinStep = balls[b].spin;
                                        if (newY < 0) {
                                            balls[b].velocity.x += spinStep;
                                        } else {
                                            balls[b].velocity.x -= spinStep;
                                        }
                                        balls[b].spin = balls[b].spin >> 1;
                                    }
                                    balls[b].dirX = balls[b].dirX * 10 >> 6;
                                    balls[b].dirY = balls[b].dirY * 10 >> 6;
                                }
                            }
                        }
                    }
                }
            }
            // Pairs i < j on the table are tested each substep when either is moving; the first
            // collision involving the cue ball sets hitTarget, the first ball struck, which
            // decides fouls.
            for (int i = 0; i < 16; i++) {
                if ((balls[i].flags & 2) == 0) {
                    for (int j = i + 1; j < 17; j++) {
                        if ((balls[j].flags & 2) == 0 && (balls[i].isMoving() || balls[j].isMoving()) && balls[i].touchesBall(balls[j]) != 0) {
                            if (balls[i].collideWith(balls[j])) {
                                if (hitTarget == -1) {
                                    if (i == 0) {
                                        hitTarget = j;
                                    } else if (j == 0) {
                                        hitTarget = i;
                                    }
                                }
                                if (mode == 2) {
                                    recorder.record(1, j, i);
                                }
                            }
                        }
                    }
                }
            }
            // Friction is applied to every ball on the table after each substep.
            for (int i = 16; i >= 0; i--) {
                if ((balls[i].flags & 2) == 0) {
                    balls[i].applyFriction();
                }
            }
        }
        // Once nothing moves, a potted cue ball that has sunk past z 1792 comes back: frame modes
        // put it on its start spot, the flag clears, it is in hand, and 1 is returned so the shot
        // phase runs one more tick.
        if (result == 0) {
            if ((balls[0].flags & 2) != 0) {
                if (balls[0].position.z > 1792) {
                    if (mode == 2) {
                        recorder.record(3, 0, hitZone(balls[0].position));
                    } else if (mode == 0 || mode == 1) {
                        balls[0].setPosition(ballPositions[0], ballPositions[1], -768);
                        balls[0].setVelocity(0, 0, 0);
                        balls[0].setDirection(0, 0);
                    }
                    balls[0].flags &= ~2;
                    ballInHand = true;
                    result = 1;
                }
            } else if (mode == 2) {
                // In puzzles the resting cue ball position is recorded.
                recorder.recordPosition(0, balls[0].position);
            }
        }
        return result;
    }

    /** Map a position to one of the six pockets (0-5) for recorder events. */
    private static int hitZone(Vec3 pos) {
        // Worked example: (5000, -20000) has x > 0 and y < -12800, so zone 3; zones 0 to 2 are the
        // same y bands on the x <= 0 side.
        if (pos.x > 0) {
            if (pos.y < -12800) {
                return 3;
            }
            if (pos.y > 12800) {
                return 5;
            }
            return 4;
        }
        if (pos.y < -12800) {
            return 0;
        }
        if (pos.y > 12800) {
            return 2;
        }
        return 1;
    }

    /** Keep the cue ball in the placement semicircle while it is in hand. */
    private final void clampBall() {
        Vec3 ballP;
        (ballP = balls[0].position).z = 0;
        // The cue ball may not go past y -17066, the line of the first three colour spots.
        if (ballP.y > ballPositions[3]) {
            ballP.y = ballPositions[3];
        }
        int zero = 0;
        int halfX;
        // Radius of the allowed half circle: |6400| - 1536 = 4864 around the spot (0, -17066),
        // squared to 23658496 for the test.
        int distSq = (halfX = MathUtil.absUnits(ballPositions[4]) - 1536) * halfX;
        Vec3 target = new Vec3(ballPositions[6], ballPositions[7], 0);
        Vec3 diff = new Vec3();
        int dxUnits = MathUtil.absUnits(ballP.x);
        int dyUnits = MathUtil.absUnits(target.y - ballP.y);
        int curDist;
        // Outside that radius the ball is moved back along the line from the spot, using the
        // normalized difference scaled by halfX.
        if ((curDist = dxUnits * dxUnits + dyUnits * dyUnits) > distSq) {
            ballP.subtract(target, diff);
            diff.normalize();
            diff.scale(halfX);
            target.add(diff, ballP);
        }
        // The in-hand ball sits at z 0 for the overlap test and goes back to -768 after; cueClear
        // sets the marker colour.
        cueClear = isClear(0);
        ballP.z = -768;
        balls[0].position = ballP;
    }

    /** Check if a ball is not overlapping any other active ball. */
    private final boolean isClear(int ballIndex) {
        // Potted balls are ignored; the first touching ball returns false, and true follows when
        // none touch.
        for (int i = 16; i >= 0; i--) {
            if ((balls[i].flags & 2) == 0 && i != ballIndex && balls[i].touchesBall(balls[ballIndex]) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Find a free place for a respotted ball: try the spots, then slide along the table. */
    private final boolean placeBall(int ballIndex) {
        // Tries the spots of balls 16 down to 11 (pairs 6 to 1) and keeps the first free one.
        for (int step = 6; step >= 1; step--) {
            balls[ballIndex].setPosition(ballPositions[step * 2], ballPositions[step * 2 + 1], -768);
            if (isClear(ballIndex)) {
                return true;
            }
        }
        // With every spot taken the ball starts from its own spot and moves 384 up the table per
        // try; reaching y 25600 restarts from its own spot going the other way.
        resetBallAt(ballIndex);
        int stepSize = 384;
        Vec3 pos = balls[ballIndex].position;
        do {
            pos.y += stepSize;
            if (pos.y >= 25600) {
                resetBallAt(ballIndex);
                stepSize *= -1;
            }
            balls[ballIndex].position = pos;
        } while (!isClear(ballIndex));
        return true;
    }

    /** Reset a ball to its spot, with fallback to nearby free space. */
    private final void resetBall(int ballIndex) {
        // Frame modes first put the ball on its own spot; puzzles keep the current position and
        // fall back to placeBall only on overlap.
        switch (mode) {
            case 0:
            case 1:
                resetBallAt(ballIndex);
                break;
        }
        if (!isClear(ballIndex)) {
            placeBall(ballIndex);
        }
    }

    /** Place a ball at its designated spot. */
    private final void resetBallAt(int ballIndex) {
        // Clearing flag 2 puts the ball back in play; balls 1 to 10 have no case and only lose the
        // flag.
        balls[ballIndex].flags &= ~2;
        switch (ballIndex) {
            case 0:
                balls[0].setPosition(ballPositions[0], ballPositions[1], -768);
                balls[0].setVelocity(0, 0, 0);
                balls[0].setDirection(0, 0);
                return;
            case 11:
                balls[11].setPosition(ballPositions[2], ballPositions[3], -768);
                balls[11].setVelocity(0, 0, 0);
                return;
            case 12:
                balls[12].setPosition(ballPositions[4], ballPositions[5], -768);
                balls[12].setVelocity(0, 0, 0);
                return;
            case 13:
                balls[13].setPosition(ballPositions[6], ballPositions[7], -768);
                balls[13].setVelocity(0, 0, 0);
                return;
            case 14:
                balls[14].setPosition(0, 0, -768);
                balls[14].setVelocity(0, 0, 0);
                return;
            case 15:
                balls[15].setPosition(0, ballPositions[11], -768);
                balls[15].setVelocity(0, 0, 0);
                return;
            case 16:
                balls[16].setPosition(0, ballPositions[13], -768);
                balls[16].setVelocity(0, 0, 0);
                break;
        }
    }

    /** Turn the camera towards the nearest ball that is on. */
    private final int resolveShot() {
        // Considers reds 1 to 10 when ballFlags is exactly 0x400007FE, otherwise colours 11 to 16,
        // and picks the nearest by MathUtil.sqrt of the squared distance.
        int best = 0;
        Vec3 diff = new Vec3();
        int bestDist = 1000000;
        int bestIdx = 0;
        int bestCount = 0;
        int from = 17;
        int start;
        if (ballFlags == 1073743870) {
            start = 1;
            from = 11;
        } else {
            start = 11;
        }
        int i;
        for (i = start; i < from; i++) {
            if ((balls[i].flags & 2) == 0) {
                balls[0].position.subtract(balls[i].position, diff);
                int dist;
                if ((dist = MathUtil.sqrt(diff.x * diff.x + diff.y * diff.y)) < bestDist) {
                    bestDist = dist;
                    bestIdx = i;
                }
            }
        }
        // With no candidate on the table yaw is left alone and 0 is returned.
        if (bestIdx == 0) {
            return 0;
        }
        balls[bestIdx].position.subtract(balls[0].position, diff);
        cameraYaw = MathUtil.atan2(diff.x, diff.y);
        return i;
    }

    /** Score the finished shot: award points or a foul, respot colours and pick the next ball on.
     *  Returns 0 when the player stays at the table without a foul. */
    private final int findNearest() {
        // playerSide is cleared when the counted value comes from a colour other than the first
        // ball struck; the single-ball-on rule below then leaves the value from the pots in place.
        int playerSide = 1;
        shotCounter++;
        int scored = 0;
        int foul = 0;
        // With one ball on (flag bit 29) only a pot of the first ball struck can be legal, and
        // only when that ball is on.
        int flagsCopy = ballFlags;
        if ((ballFlags & 0x20000000) != 0) {
            flagsCopy = 1 << hitTarget & ballFlags;
        }
        // Foul: nothing struck, or the first ball struck is not on.
        if (hitTarget == -1) {
            foul = 1;
        } else if ((~ballFlags & 1 << hitTarget) != 0) {
            foul = 1;
        }
        int hitBits;
        // hitBits are pots of balls that are on, missBits pots of balls that are not.
        int missBits = (hitBits = hitMask & flagsCopy) ^ hitMask;
        int zeroPoints = 0;
        int points;
        // The counted value is that of the highest colour potted, or of the first ball struck when
        // it is a higher colour; colour i is worth i - 9, from 2 for ball 11 to 7 for ball 16.
        // With nothing potted it is hitTarget - 9.
        if (hitMask != 0) {
            points = 0;
            int topBit;
            // Finds the highest potted colour, stopping at 10 when none was potted.
            for (topBit = 16; topBit > 10 && (hitMask & 1 << topBit) == 0; topBit--) {
            }
            if (hitTarget > topBit) {
                playerSide = 0;
                points = hitTarget - 9;
            } else if (topBit > 10) {
                if (topBit != hitTarget) {
                    playerSide = 0;
                }
                points = topBit - 9;
            }
        } else {
            points = hitTarget - 9;
        }
        // With one ball on, a miss is valued at the lowest ball on (the loop ends on the smallest
        // set index), and striking the ball on uses its value.
        if ((ballFlags & 0x20000000) != 0) {
            if (hitTarget == -1) {
                for (int k = 16; k > 10; k--) {
                    if ((ballFlags & 1 << k) != 0) {
                        points = k - 9;
                    }
                }
            } else if ((ballFlags & 1 << hitTarget) != 0 && playerSide != 0) {
                points = hitTarget - 9;
            }
        }
        // Legal pot: at least one pot, all of them on, no foul. With reds on each potted red adds
        // 1, so reds 3 and 5 potted give 2 points.
        if (missBits == 0 && hitBits != 0 && foul == 0) {
            if ((ballFlags & 0x7FE) != 0) {
                for (int k = 10; k > 0; k--) {
                    if ((hitMask & 1 << k) != 0) {
                        points++;
                    }
                }
            }
            pointsScored[shooter] += points;
            pointsThisTurn += points;
            lastPlayer = shooter;
            scored = 1;
        } else {
            // A foul is worth at least 4. Worked example: reds on, the cue ball strikes ball 16
            // first and pots nothing, so foul is set, the value is 16 - 9 = 7 and the opponent
            // gets 7.
            if (points < 4) {
                points = 4;
            }
            // No foul and no pot ends the visit without penalty; a break in progress is announced
            // and, for player 0, recorded.
            if (missBits == 0 && foul == 0) {
                if (pointsThisTurn > 0 && shotCounter > 0) {
                    showMessage(new StringBuffer().append("Break: ").append(Integer.toString(pointsThisTurn)).toString(), 0, shooter, -1);
                    if (shooter == 0) {
                        breakScore = pointsThisTurn;
                    }
                } else {
                    showMessage(TextRenderer.getString(24), 0, shooter ^ 1, -1);
                }
            } else {
                pointsScored[shooter ^ 1] += points;
                showMessage(new StringBuffer().append("Foul: ").append(Integer.toString(points)).append(" pts away").toString(), 0, shooter, -1);
                if (shooter == 0) {
                    breakScore = pointsThisTurn;
                }
            }
            // Every non-scoring shot hands the table over; lastPlayer keeps the player who just
            // played.
            lastPlayer = shooter;
            shooter ^= 1;
            showScore = false;
            pointsThisTurn = 0;
        }
        // Only mode 0 keeps breakScore.
        if (mode != 0) {
            breakScore = 0;
        }
        scoreLine = new StringBuffer().append(Integer.toString(pointsScored[0])).append(" ").append(Integer.toString(framesWon[0])).append("(").append(Integer.toString(targetScore)).append(")").append(Integer.toString(framesWon[1])).append(" ").append(Integer.toString(pointsScored[1])).toString();
        // Potted colours are respotted when the stage was colour-after-red (flag bit 28), when
        // potted while not on, and in the single-ball stage also when another pot was illegal or
        // the cue ball is in hand. activeBits collects every ball still on the table, the cue ball
        // included.
        int activeBits = 0;
        for (int k = 16; k >= 0; k--) {
            if ((hitMask & 1 << k) != 0 && k > 10 && ((ballFlags & 0x10000000) != 0 || (missBits & 1 << k) != 0 || (ballFlags & 0x20000000) != 0 && (missBits != 0 && (missBits & 1 << k) == 0 || ballInHand))) {
                resetBall(k);
            }
            if ((balls[k].flags & 2) == 0) {
                activeBits |= 1 << k;
            }
        }
        // Next ball on: after a legal pot with reds on, any colour (bits 11 to 16 with flag bit
        // 28); else the reds while any remain; else the lowest colour still on the table, found by
        // shifting bit 11 up, with flag bit 29.
        int nextFlags = 129024;
        if (scored != 0 && (ballFlags & 0x7FE) != 0) {
            ballFlags = nextFlags | 0x10000000;
            setSoundTone(268435456);
        } else if ((activeBits & 0x7FE) != 0) {
            ballFlags = 0x7FE | 0x40000000;
            setSoundTone(16711680);
        } else {
            ballFlags = 0x800 | 0x20000000;
            int shift = 0;
            // Shifts until the bit meets a ball on the table; shift is then the colour's offset
            // from ball 11 and picks its marker colour.
            while ((ballFlags & activeBits) == 0 && shift < 18) {
                shift++;
                ballFlags <<= 1;
            }
            ballFlags |= 0x20000000;
            if (countActive() > 0) {
                setSoundTone(shift);
            }
        }
        // The checkpoint is taken after every shot result.
        SaveManager.statsData.store(balls, shooter, pointsScored, ballInHand, breakShot, ballFlags);
        // The camera turns to the nearest ball that is now on.
        resolveShot();
        // 0 means neither a foul nor an illegal pot, which also holds when nothing was potted and
        // the table changed hands.
        if (missBits == 0 && foul == 0) {
            return 0;
        }
        return 1;
    }

    /** Pick the HUD colour of the next ball on; -1 derives it from ballFlags. */
    private void setSoundTone(int tone) {
        // Worked example: with the lowest set bit above 10 being bit 13, the loop stops at tally 2
        // and the marker takes colorPalette[4]; the two exact ballFlags values below override the
        // index.
        if (tone == -1) {
            int tally = 0;
            for (int bit = 2048; (ballFlags & bit) == 0 && tally < 32; bit <<= 1, tally++) {
            }
            tone = tally;
        }
        if (ballFlags == 268564480) {
            highlightColor = 268435456;
            return;
        }
        if (ballFlags == 1073743870) {
            highlightColor = 16711680;
            return;
        }
        // tone + 2 maps offsets 0 to 5 (balls 11 to 16) onto palette entries 2 to 7.
        highlightColor = colorPalette[tone + 2];
    }

    /** Return the player who is too far behind to catch up (0 or 1), or -1. */
    private final int checkWin() {
        // Worked example: 60 to 10 with only the colours left (27 on the table) is a lead of 50 >
        // 27 + 4, so player 1 can no longer catch up.
        int cap = countBlockers();
        int diff;
        if ((diff = pointsScored[0] - pointsScored[1]) > 0) {
            if (diff > cap + 4) {
                return 1;
            }
        } else if (diff < 0 && -diff > cap + 4) {
            return 0;
        }
        return -1;
    }

    /** Points still on the table: 8 per red plus 27 for the colours, or the sum of the remaining colours. */
    private final int countBlockers() {
        // Each red left counts 8 (a red plus the 7 of ball 16) and 27 is the sum of the colour
        // values 2 to 7, so three reds give 51; without reds only the colours still on count.
        int blockers = 0;
        int count = 0;
        for (int i = 10; i > 0; i--) {
            if ((balls[i].flags & 2) == 0) {
                count++;
            }
        }
        int total;
        if ((total = count * 8) != 0) {
            total += 27;
        } else {
            for (int i = 11; i < 17; i++) {
                if ((balls[i].flags & 2) == 0) {
                    total += i - 9;
                }
            }
        }
        return total;
    }

    /**
     * In puzzles a finished shot only advances the shared shot count.
     */
    private static void bumpCounter() {
        shotCounter++;
    }

    /** Handle the end of a shot for the current mode. */
    private final int dispatchAction() {
        // Frame modes score the shot through findNearest and pass its result back.
        switch (mode) {
            case 0:
            case 1:
                return findNearest();
            case 2:
                bumpCounter();
                break;
        }
        return 0;
    }

    // --- Debug cheat system (key code 35 = '#' prefix) ---

    private void trackKeyCode(int keyCode) {
        // Shifts the window left by one and appends the new code; only a window that starts with
        // 35 is checked against the table.
        int[] window = new int[5];
        System.arraycopy(cheatKeys, 1, window, 0, 4);
        System.arraycopy(window, 0, cheatKeys, 0, 4);
        cheatKeys[4] = keyCode;
        if (cheatKeys[0] != 35) {
            return;
        }
        int row = 0;
        int col = 0;
        int matched = -1;
        int found = 0;
        // Each row is compared code by code; a mismatch moves on to the next row and a full match
        // of all four records the row.
        while (found == 0 && row < 5) {
            for (int k = 0; k < 4; k++) {
                if (cheatKeys[k + 1] != cheatCodes[row][k]) {
                    row++;
                    break;
                }
                if (k == 3) {
                    matched = row;
                    found = 1;
                    break;
                }
            }
        }
        if (matched == -1) {
            return;
        }
        // While an overlay is open only its own sequence closes it; other matches do nothing.
        if (pendingMenu != -1) {
            if (matched != pendingMenu) {
                return;
            }
            pendingMenu = -1;
            setPhase(prevPhase);
            return;
        }
        // Row 0 runs SaveManager.initMap in any state; rows 1 to 3 open their overlay and row 4
        // cycles fpsMode only outside the menus (gameState not 0).
        boolean inGame = false;
        if (gameState != 0) {
            inGame = true;
        }
        switch (matched) {
            default:
                break;
            case 0:
                SaveManager.initMap();
                return;
            case 1:
                if (inGame) {
                    pendingMenu = 1;
                    setPhase(9);
                    return;
                }
                break;
            case 2:
                if (inGame) {
                    pendingMenu = 2;
                    setPhase(9);
                    return;
                }
                break;
            case 3:
                if (inGame) {
                    pendingMenu = 3;
                    setPhase(9);
                    return;
                }
                break;
            case 4:
                if (inGame) {
                    fpsMode++;
                    if (fpsMode > 4) {
                        fpsMode = 0;
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // On screen 31 key code -7 is swallowed before any handling.
        if (ScreenState.current == 31 && keyCode == -7) {
            return;
        }
        trackKeyCode(keyCode);
        switch (keyCode) {
            // In play, -7 outside the shot phase also sets the 0x200 bit, during a computer shot
            // starts the skip view, and always flags a back press; with inMenu set it does none of
            // this.
            case -7:
                if (inMenu) {
                    break;
                }
                if (phase != 4) {
                    inputMask |= 0x200;
                }
                if (phase == 4 && shooter >= humanPlayers) {
                    lastScoreShown = 0;
                    showScore = true;
                    scoreFlash = true;
                }
                actionPressed = true;
                break;
            // -6 closes a message during play, otherwise asks for the menus.
            case -6:
                if (messageShown && gameState == 1) {
                    dismissMessage();
                    break;
                }
                inMenu = true;
                break;
            // The direction and fire pairs set their bits and are rewritten to one code per pair,
            // which processCommand receives outside table play.
            case -5:
            case 8:
                inputMask |= 0x20;
                keyCode = 53;
                break;
            case -4:
            case 5:
                inputMask |= 0x4000;
                keyCode = 5;
                break;
            case -3:
            case 2:
                inputMask |= 0x2000;
                keyCode = 2;
                break;
            case -2:
            case 6:
                inputMask |= 0x1000;
                keyCode = 6;
                break;
            case -1:
            case 1:
                inputMask |= 0x800;
                keyCode = 1;
                break;
            case 9:
                inputMask |= 0x10000;
                break;
            case 10:
                inputMask |= 0x20000;
                break;
            case 11:
                inputMask |= 0x40000;
                break;
            case 12:
                inputMask |= 0x80000;
                break;
            case 48:
                inputMask |= 0x400;
                break;
            case 49:
                inputMask |= 0x40;
                break;
            case 50:
                inputMask |= 2;
                break;
            case 51:
                inputMask |= 0x80;
                break;
            case 52:
                inputMask |= 8;
                break;
            case 53:
                inputMask |= 0x20;
                break;
            case 54:
                inputMask |= 0x10;
                break;
            case 55:
                inputMask |= 0x100;
                break;
            case 56:
                inputMask |= 4;
                break;
            case 57:
                inputMask |= 0x200;
                break;
        }
        // Outside table play every key also goes to the menu code, after the rewrite above.
        if (gameState != 1) {
            GameController.processCommand(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
        // Each release clears the bit its press set; -7 also drops a pending back press. Releases
        // are not rewritten or sent to the menu code.
        switch (keyCode) {
            case -7:
                inputMask &= ~0x200;
                actionPressed = false;
                break;
            case -5:
            case 8:
                inputMask &= ~0x20;
                return;
            case -4:
            case 5:
                inputMask &= ~0x4000;
                return;
            case -3:
            case 2:
                inputMask &= ~0x2000;
                return;
            case -2:
            case 6:
                inputMask &= ~0x1000;
                return;
            case -1:
            case 1:
                inputMask &= ~0x800;
                return;
            case 9:
                inputMask &= ~0x10000;
                return;
            case 10:
                inputMask &= ~0x20000;
                return;
            case 11:
                inputMask &= ~0x40000;
                return;
            case 12:
                inputMask &= ~0x80000;
                return;
            case 48:
                inputMask &= ~0x400;
                return;
            case 49:
                inputMask &= ~0x40;
                return;
            case 50:
                inputMask &= ~2;
                return;
            case 51:
                inputMask &= ~0x80;
                return;
            case 52:
                inputMask &= ~8;
                return;
            case 53:
                inputMask &= ~0x20;
                return;
            case 54:
                inputMask &= ~0x10;
                return;
            case 55:
                inputMask &= ~0x100;
                return;
            case 56:
                inputMask &= ~4;
                return;
            case 57:
                inputMask &= ~0x200;
                return;
        }
    }

    /** Update held key states and generate edge-detected press events. */
    private final void updateInput() {
        // Each call moves this tick's values into keyHeldPrev and rebuilds heldKeys from
        // inputMask.
        for (int i = 19; i >= 0; i--) {
            keyHeldPrev[i] = heldKeys[i];
            heldKeys[i] = 0;
        }
        // Turn keys ramp by 4 per tick up to 255, so turning starts slowly and reaches full rate
        // after 64 ticks; releasing resets the ramp.
        if ((inputMask & 8) == 0 && (inputMask & 0x2000) == 0) {
            keyRepeat[16] = 0;
        } else {
            keyRepeat[16] += 4;
            if (keyRepeat[16] > 255) {
                keyRepeat[16] = 255;
            }
            heldKeys[16] = keyRepeat[16];
        }
        if ((inputMask & 0x10) == 0 && (inputMask & 0x4000) == 0) {
            keyRepeat[18] = 0;
        } else {
            keyRepeat[18] += 4;
            if (keyRepeat[18] > 255) {
                keyRepeat[18] = 255;
            }
            heldKeys[18] = keyRepeat[18];
        }
        // The other slots are simply 255 while their bit is set.
        if ((inputMask & 2) != 0 || (inputMask & 0x800) != 0) {
            heldKeys[17] = 255;
        }
        if ((inputMask & 4) != 0 || (inputMask & 0x1000) != 0) {
            heldKeys[19] = 255;
        }
        if ((inputMask & 0x20) != 0) {
            heldKeys[0] = 255;
        }
        if ((inputMask & 0x40) != 0) {
            heldKeys[1] = 255;
        }
        if ((inputMask & 0x80) != 0) {
            heldKeys[2] = 255;
        }
        if ((inputMask & 0x100) != 0) {
            heldKeys[3] = 255;
        }
        if ((inputMask & 0x200) != 0) {
            heldKeys[4] = 255;
        }
        // keyPressedNow holds a value only on the tick a slot goes from 0 to non-zero, so one
        // press gives one step.
        for (int i = 19; i >= 0; i--) {
            if (heldKeys[i] != 0 && keyHeldPrev[i] == 0) {
                keyPressedNow[i] = heldKeys[i];
            } else {
                keyPressedNow[i] = 0;
            }
        }
    }

    /** Reset all transient input state. */
    private final void clearInput() {
        // Clears presses, held values and the raw bitmask; keyHeldPrev and the turn ramps are left
        // as they are.
        for (int i = 19; i >= 0; i--) {
            keyPressedNow[i] = 0;
            heldKeys[i] = 0;
        }
        inputMask = 0;
    }

    /** Read confirm (1) and back (-1) presses; key 3 toggles the overhead camera while aiming. */
    private final int readAxis() {
        // A message on screen blocks all three actions.
        int axis = 0;
        if (messageShown) {
            return 0;
        }
        if (keyPressedNow[0] != 0) {
            axis = 1;
        }
        if (keyPressedNow[2] != 0 && phase == 0) {
            cameraLocked = !cameraLocked;
        }
        // A back press wins over a confirm in the same tick.
        if (actionPressed) {
            axis = -1;
            actionPressed = false;
        }
        return axis;
    }

    /** Move a ball by one step along a cardinal direction (used by debug placement). */
    private void nudgeBall(int ballIndex, int direction) {
        // The step grows with timeScale: 384 at 1, 1536 at 4.
        int step = 384 * timeScale;
        switch (direction) {
            case 0:
                balls[ballIndex].position.y -= step;
                break;
            case 1:
                balls[ballIndex].position.x += step;
                break;
            case 2:
                balls[ballIndex].position.y += step;
                break;
            case 3:
                balls[ballIndex].position.x -= step;
                break;
        }
        balls[ballIndex].velocity.x = 1;
        balls[ballIndex].velocity.y = 1;
    }

    /**
     * Process gameplay input for the shot phases (0 aim, 1 contact point, 2 cue angle,
     * 3 power, 4 balls moving, 6 cue ball in hand, 9 debug) and move the camera.
     */
    private final void updateGameplay() {
        // Runs only in table play; with a message up or after a concession it only clears the skip
        // view and sets repaintPending.
        if (gameState != 1) {
            return;
        }
        if (!messageShown && !conceded) {
            int axis = readAxis();
            int computerTurn;
            // computerTurn is 1 when the player at the table is played by scene; only then are
            // the skip view and the solver used.
            if ((computerTurn = shooter >= humanPlayers ? 1 : 0) != 0) {
            } else {
                showScore = false;
            }
            switch (phase) {
                case 0:
                    // Each human phase first shows its tutorial page while its bit is still in
                    // flashCount, and waits for it to be dismissed.
                    if ((flashCount & 2) != 0 && computerTurn == 0) {
                        showMessage(null, 2, 0, -1);
                        flashCount &= 0x1D;
                    } else {
                        // Every aim starts with no first contact and nothing potted recorded.
                        hitMask = 0;
                        hitTarget = -1;
                        if (computerTurn != 0) {
                            int shotIdx = shotCounter;
                            // From hand with breakShot cleared, the solver also places the cue
                            // ball; otherwise it plans from the current position and yaw turns to
                            // face its output.
                            if (ballInHand && !breakShot) {
                                scene.findBestMove(shotIdx, ballFlags, mode);
                                ballInHand = false;
                            } else {
                                scene.planMove(shotIdx, ballFlags);
                                scene.readOutput(ballPos, ballVel);
                                cameraYaw = MathUtil.atan2(ballVel.x, ballVel.y);
                            }
                            // The computer's shot starts at once: phase 4, then commitMove with
                            // difficulty and level.
                            setPhase(4);
                            scene.commitMove(difficulty, level);
                        } else {
                            // Worked example: with the left ramp at 40 and timeScale 1, yaw grows
                            // by 40 >> 1 = 20 per tick; pitch moves (255 * 1) >> 6 = 3 per tick
                            // and stays between -240 and 0.
                            cameraYaw += (heldKeys[16] - heldKeys[18]) * timeScale >> 1;
                            cameraPitch += (heldKeys[17] - heldKeys[19]) * timeScale >> 6;
                            if (cameraPitch > 0) {
                                cameraPitch = 0;
                            }
                            if (cameraPitch < -240) {
                                cameraPitch = -240;
                            }
                            // Confirm moves on to the contact point with power 400 and centred
                            // contact and angle.
                            if (axis == 1) {
                                setPhase(1);
                                powerLevel = 400;
                                aimX = 0;
                                aimY = 0;
                                spin = 0;
                                axis = 0;
                            }
                            // Back returns to placing the cue ball, except in puzzles.
                            if (axis == -1 && ballInHand && mode != 2) {
                                setPhase(6);
                            }
                        }
                    }
                    break;
                case 1:
                    if ((flashCount & 4) != 0 && computerTurn == 0) {
                        showMessage(null, 3, 0, -1);
                        flashCount &= 0x1B;
                    } else {
                        // One step per press, clamped to a 7 by 7 grid of contact points.
                        if (keyPressedNow[16] != 0) {
                            aimX--;
                        }
                        if (keyPressedNow[18] != 0) {
                            aimX++;
                        }
                        if (keyPressedNow[19] != 0) {
                            aimY--;
                        }
                        if (keyPressedNow[17] != 0) {
                            aimY++;
                        }
                        if (aimX > 3) {
                            aimX = 3;
                        }
                        if (aimX < -3) {
                            aimX = -3;
                        }
                        if (aimY > 3) {
                            aimY = 3;
                        }
                        if (aimY < -3) {
                            aimY = -3;
                        }
                        if (axis == 1) {
                            setPhase(2);
                        }
                        if (axis == -1) {
                            setPhase(0);
                        }
                    }
                    break;
                // Presses set the cue angle from 0 to 6; confirm goes on to power, back returns to
                // contact.
                case 2:
                    if ((flashCount & 8) != 0 && computerTurn == 0) {
                        showMessage(null, 4, 0, -1);
                        flashCount &= 0x17;
                    } else {
                        if (keyPressedNow[19] != 0) {
                            spin--;
                        }
                        if (keyPressedNow[17] != 0) {
                            spin++;
                        }
                        if (spin < 0) {
                            spin = 0;
                        }
                        if (spin > 6) {
                            spin = 6;
                        }
                        if (axis == 1) {
                            setPhase(3);
                        }
                        if (axis == -1) {
                            setPhase(1);
                        }
                    }
                    break;
                case 3:
                    if ((flashCount & 16) != 0 && computerTurn == 0) {
                        showMessage(null, 5, 0, -1);
                        flashCount &= 0xEF;
                    }
                    // Power moves 16 per tick per timeScale while held and is clamped to 16 to 800
                    // only when it changed.
                    int prevPower = powerLevel;
                    if (heldKeys[19] != 0) {
                        powerLevel -= timeScale << 4;
                    }
                    if (heldKeys[17] != 0) {
                        powerLevel += timeScale << 4;
                    }
                    if (prevPower != powerLevel) {
                        if (powerLevel > 800) {
                            powerLevel = 800;
                        }
                        if (powerLevel < 16) {
                            powerLevel = 16;
                        }
                    }
                    // Confirm strikes: placeOnGrid gets power, yaw, contact and angle, the shot
                    // phase starts and the cue ball leaves the hand.
                    if (axis == 1 && powerLevel > 0) {
                        balls[0].placeOnGrid(powerLevel, cameraYaw, aimX, aimY, spin);
                        setPhase(4);
                        ballInHand = false;
                    }
                    if (axis < 0) {
                        setPhase(2);
                    }
                    break;
                case 4:
                    // The first tick of phase 4 clears breakShot, marking that a shot was taken;
                    // the puzzle check in checkPoint waits for it.
                    if (breakShot) {
                        breakShot = false;
                    }
                    // While anything still moves, as counted by the last physics pass, the phase
                    // waits.
                    if (hitCooldown != 0) {
                    } else {
                        // Once everything is still, dispatchAction scores the shot and aiming
                        // follows.
                        if (ballInHand) {
                            if (mode == 2) {
                                setPhase(0);
                            } else {
                                setPhase(6);
                            }
                        }
                        dispatchAction();
                        setPhase(0);
                    }
                    break;
                // Computer players skip placement. Humans move the cue ball 384 per tick per held
                // direction, clampBall keeps it in the allowed area, and confirm works only where
                // it touches no other ball.
                case 6:
                    if ((flashCount & 1) != 0 && computerTurn == 0) {
                        showMessage(null, 1, 0, -1);
                        flashCount &= 0x1E;
                    } else {
                        if (computerTurn != 0) {
                            ballInHand = false;
                            setPhase(0);
                        } else {
                            int dummy = 0;
                            Vec3 cuePos = balls[0].position;
                            int dxStep = 0;
                            int dyStep = 0;
                            boolean moved = false;
                            if (heldKeys[16] != 0) {
                                dyStep = -384;
                                moved = true;
                            }
                            if (heldKeys[18] != 0) {
                                dyStep = 384;
                                moved = true;
                            }
                            if (heldKeys[19] != 0) {
                                dxStep = -384;
                                moved = true;
                            }
                            if (heldKeys[17] != 0) {
                                dxStep = 384;
                                moved = true;
                            }
                            if (moved) {
                                balls[0].setPosition(cuePos.x + dxStep, cuePos.y + dyStep, cuePos.z);
                                clampBall();
                            }
                            if (axis == 1 && isClear(0)) {
                                setPhase(0);
                            }
                        }
                    }
                    break;
                // The overlays read raw inputMask bits, so a held key acts on every tick rather
                // than once per press.
                case 9:
                    switch (pendingMenu) {
                        default:
                            break;
                        case 1:
                            if ((inputMask & 2) != 0) {
                                player1Shot = true;
                            }
                            if ((inputMask & 4) != 0) {
                                player2Shot = true;
                            }
                            break;
                        case 2:
                            if (axis == 1) {
                                tutorialStep++;
                                if (tutorialStep >= 17) {
                                    tutorialStep = 0;
                                }
                            }
                            if (axis == -1) {
                                tutorialStep--;
                                if (tutorialStep < 0) {
                                    tutorialStep = 16;
                                }
                            }
                            if ((inputMask & 8) != 0) {
                                nudgeBall(tutorialStep, 0);
                            }
                            if ((inputMask & 2) != 0) {
                                nudgeBall(tutorialStep, 1);
                            }
                            if ((inputMask & 16) != 0) {
                                nudgeBall(tutorialStep, 2);
                            }
                            if ((inputMask & 4) != 0) {
                                nudgeBall(tutorialStep, 3);
                            }
                            break;
                        case 3:
                            if ((inputMask & 2) != 0) {
                                pointsScored[0]++;
                            }
                            if ((inputMask & 4) != 0) {
                                pointsScored[0]--;
                            }
                            break;
                    }
                    break;
            }
            // Camera offset: yaw gives the direction across the table and the pitch cosine how
            // much of it stays flat, in 256ths; phase 6 forces the overhead view.
            int cosYaw = MathUtil.dirCos(cameraYaw);
            int sinYaw = MathUtil.dirSin(cameraYaw);
            int cosPitch = MathUtil.cos(cameraPitch);
            int sinPitch = MathUtil.sin(cameraPitch);
            int offX = cosYaw * cosPitch >> 8;
            int offY = sinYaw * cosPitch >> 8;
            if (phase == 6) {
                cameraLocked = true;
            }
            if (cameraLocked) {
                camera.lookAt(defaultEye, defaultTarget);
                cameraDist = 128;
                return;
            }
            // With nothing moving and the cue ball on the table, the eye sits 48 steps (cameraDist
            // 192 >> 2) back along yaw and pitch from the cue ball, looking at a point 4096 lower
            // in z than its centre.
            if (hitCooldown == 0 && (balls[0].flags & 2) == 0) {
                cameraDist = 192;
                int quarter = cameraDist >> 2;
                cameraEye.x = balls[0].position.x - offX * quarter;
                cameraEye.y = balls[0].position.y - offY * quarter;
                cameraEye.z = balls[0].position.z + sinPitch * quarter;
                cameraTarget.x = balls[0].position.x;
                cameraTarget.y = balls[0].position.y;
                cameraTarget.z = balls[0].position.z - 4096;
            } else {
                // While balls move the eye stays where it was unless focusBall leaves the screen
                // or falls behind the camera; then a fixed wide view from beyond the negative-y
                // end takes over.
                int hidden = 0;
                int viewW = screenWidth;
                int viewH = screenHeight;
                if (balls[focusBall].velocity.x != 0 || balls[focusBall].velocity.y != 0 || balls[focusBall].velocity.z != 0) {
                    camera.transformPoint(balls[focusBall].position, ballPos);
                    if (ballPos.z < 0) {
                        hidden = 1;
                    }
                    // Projection in 256ths of a pixel about the screen centre: a 176-pixel width
                    // puts the centre at 176 << 7 = 22528, and within 512 (2 pixels) of an edge
                    // counts as off screen.
                    int projX = (ballPos.x << 8) * cameraDist / ballPos.z + (viewW << 7);
                    int projY = (ballPos.y << 8) * cameraDist / ballPos.z + (viewH << 7);
                    if (projX < 512 || projX > (viewW << 8) - 512) {
                        hidden = 1;
                    }
                    if (projY < 512 || projY > (viewH << 8) - 512) {
                        hidden = 1;
                    }
                }
                if (hidden != 0) {
                    cameraEye.x = 0;
                    cameraEye.y = -43520;
                    cameraEye.z = -20500;
                    cameraTarget.x = 0;
                    cameraTarget.y = -8192;
                    cameraTarget.z = 0;
                    cameraDist = 256;
                }
            }
            camera.lookAt(cameraEye, cameraTarget);
            return;
        }
        showScore = false;
        repaintPending = true;
    }

    /** Sample input and advance the gameplay state machine. */
    private void updateFrame() {
        updateInput();
        if (gameState == 1) {
            updateGameplay();
        }
    }

    /** Find the first ball the cue ball would hit along the aim line and write the
     *  object ball's direction of travel to outVec. Returns the ball index or 0. */
    private final int findTarget(Vec3 outVec) {
        // Projects each ball on the table onto the yaw direction from the cue ball, in 256ths, and
        // keeps the nearest one ahead whose sideways offset passes the 1428 test.
        int cosYaw = MathUtil.dirCos(cameraYaw);
        int sinYaw = MathUtil.dirSin(cameraYaw);
        int bestDist = Integer.MAX_VALUE;
        int bestIdx = 0;
        int bestPerp = 0;
        int limitSq = 1428 * 1428;
        for (int i = 16; i >= 1; i--) {
            if ((balls[i].flags & 2) == 0) {
                int dxB = balls[i].position.x - balls[0].position.x;
                int dyB = balls[i].position.y - balls[0].position.y;
                int dot;
                // dot > 0 keeps only balls ahead, and dot < bestDist keeps the nearest.
                if ((dot = dxB * cosYaw + dyB * sinYaw >> 8) > 0 && dot < bestDist) {
                    int perpX = dxB - (cosYaw * dot >> 8);
                    int perpY = dyB - (sinYaw * dot >> 8);
                    int perpSq;
                    if (perpX < 1428 && perpY < 1428 && (perpSq = perpX * perpX + perpY * perpY) < limitSq && perpSq >= 0) {
                        bestPerp = perpSq;
                        bestDist = dot;
                        bestIdx = i;
                    }
                }
            }
        }
        if (bestIdx != 0) {
            int unusedLen;
            // The contact point is found by stepping back from the closest approach by
            // MathUtil.sqrt((limitSq - bestPerp) >> 8); outVec then points from that point to the
            // object ball's centre.
            int stepDist = bestDist - MathUtil.sqrt(unusedLen = limitSq - bestPerp >> 8);
            int hitX = balls[0].position.x + (cosYaw * stepDist >> 8);
            int hitY = balls[0].position.y + (sinYaw * stepDist >> 8);
            outVec.x = balls[bestIdx].position.x - hitX;
            outVec.y = balls[bestIdx].position.y - hitY;
            outVec.z = 0;
            outVec.normalize();
        }
        return bestIdx;
    }

    /** Repaint the canvas and wait for the paint to finish. */
    private final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Kind 0 always shows; tutorial kinds show only with tutorials enabled and otherwise clear any
     * message. The last parameter is not read.
     */
    private void showMessage(String text, int kind, int side, int unused) {
        messageText = text;
        messageKind = kind;
        messageSide = side;
        if (messageKind != 0 && SaveManager.stateData.tutorialsEnabled) {
            tutorial = new ScrollText("/tutorialstrings.txt", messageKind, this);
        } else if (messageKind != 0 && !SaveManager.stateData.tutorialsEnabled) {
            messageShown = false;
            return;
        }
        messageShown = true;
    }

    /** Dismiss the current overlay message. */
    private void dismissMessage() {
        // Closing a tutorial page when flashCount is 0 switches tutorials off; closing a plain
        // message with the cue ball in hand in a frame mode goes to placement.
        if (messageKind != 0) {
            tutorial = null;
            if (flashCount == 0) {
                SaveManager.stateData.tutorialsEnabled = false;
            }
        } else if (ballInHand && (mode == 0 || mode == 1)) {
            setPhase(6);
        }
        messageShown = false;
    }

    /** Repaint the canvas and wait for the paint to finish. */
    public final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Drawn over the 3D view on each table paint: the name or score bar, one phase widget, any
     * message box, soft-key strings and debug counters.
     */
    private void drawHud(Graphics graphics) {
        // Left edge of the centred 6-pixel ball-on marker.
        int hudMid = (screenWidth >> 1) - 3;
        boolean showHudBar = true;
        showIndicator = false;
        // The bar is hidden in puzzles and during shots; it spans the width less 10% each side,
        // e.g. from 17 to 159 on a 176-pixel screen.
        if (mode != 2 && phase != 4) {
            int margin = screenWidth / 10;
            int right = screenWidth - margin;
            graphics.setColor(12466638);
            graphics.fillRect(margin, hudY - 3, screenWidth - margin * 2, TextRenderer.fontHeight + 6);
            // Three stepped bars point at the shooter's name, on the left for player 0 and the
            // right for player 1.
            if (showNames) {
                if (shooter == 0) {
                    graphics.setColor(0xFFFF00);
                    graphics.fillRect(margin, hudY, 2, TextRenderer.fontHeight);
                    graphics.fillRect(margin + 3, hudY + 3, 2, TextRenderer.fontHeight - 6);
                    graphics.fillRect(margin + 6, hudY + 6, 2, TextRenderer.fontHeight - 12);
                    TextRenderer.drawString(graphics, playerLabel0, margin + 13, hudY, -1);
                } else {
                    graphics.setColor(0xFFFF00);
                    graphics.fillRect(right - 10, hudY + 6, 2, TextRenderer.fontHeight - 12);
                    graphics.fillRect(right - 10 + 3, hudY + 3, 2, TextRenderer.fontHeight - 6);
                    graphics.fillRect(right - 10 + 6, hudY, 2, TextRenderer.fontHeight);
                    TextRenderer.drawString(graphics, playerLabel1, right - 13 - TextRenderer.stringWidth2(playerLabel1), hudY, -1);
                }
            } else {
                int labelW = TextRenderer.stringWidth2(scoreLine);
                graphics.setColor(11184657);
                graphics.fillRect(screenWidth / 2 - labelW / 2, hudY - 3, labelW, TextRenderer.fontHeight + 6);
                TextRenderer.drawString(graphics, scoreLine, -1, hudY, -1);
            }
        }
        int hudW;
        if ((hudW = screenWidth) > screenHeight) {
            hudW = screenHeight;
        }
        int quarter;
        // Widget sizes come from the shorter screen side: 128 gives quarter 32 and sideInset 16.
        int sideInset = (quarter = hudW >> 2) / 2;
        int rightInset = screenWidth - sideInset - (sideInset >> 2);
        int leftInset = sideInset - (sideInset >> 2);
        switch (phase) {
            // Contact point: a white ball in the top right corner and a red dot moved 2 pixels
            // right per step of aimX and up per step of aimY.
            case 1:
                graphics.setColor(16777215);
                graphics.fillArc(screenWidth - quarter, 0, quarter, quarter, 0, 360);
                graphics.setColor(16711680);
                graphics.fillArc(rightInset + (aimX << 1), leftInset - (aimY << 1), quarter / 4, quarter / 4, 0, 360);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.fillArc(screenWidth - quarter / 2, quarter / 2, quarter / 2, quarter / 2, 0, 360);
                // Cue angle: five double lines at angle spin * 24 in MathUtil's units beside a
                // small white circle, each from factor 5 to factor 12 of quarter, divided by 4096.
                int sinSpin = MathUtil.sin(spin * 24);
                int cosSpin = MathUtil.cos(spin * 24);
                int cx = screenWidth - quarter / 2 + quarter / 4;
                int cy = quarter / 2 + quarter / 4;
                graphics.setColor(16760832);
                int offA = sinSpin * 15;
                int offB = -cosSpin * 15;
                for (int line = -2; line <= 2; line++) {
                    int x1 = cx - (cosSpin * quarter * 5 + line * offA) / 4096;
                    int y1 = cy - (sinSpin * quarter * 5 + line * offB) / 4096;
                    int x2 = cx - (cosSpin * quarter * 12 + line * offA) / 4096;
                    int y2 = cy - (sinSpin * quarter * 12 + line * offB) / 4096;
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
                }
                break;
            case 3:
                int barTop = screenHeight / 4;
                int barBottom;
                // Power bar between a quarter and three quarters of the height, filled in
                // proportion. Worked example at 128 high and power 400: top 32, bottom 96, fill 64
                // * 400 / 800 = 32 pixels, colour (127, 0, 128), going from blue to red as power
                // rises.
                int barH = ((barBottom = screenHeight - screenHeight / 4) - barTop) * powerLevel / 800;
                int fill;
                if ((fill = 255 * powerLevel / 800) > 255) {
                    fill = 255;
                }
                graphics.setColor(0 + fill, 0, 255 - fill);
                graphics.fillRect(screenWidth - screenWidth / 16, barBottom - barH, screenWidth / 16, barH);
                graphics.setColor(255, 255, 255);
                graphics.drawRect(screenWidth - screenWidth / 16, barTop, screenWidth / 16, barBottom - barTop);
                break;
            // Aiming: the placement hint shows only with the cue ball in hand outside puzzles; the
            // marker is one dot in highlightColor, or the six colours in a triangle when any
            // colour is on.
            case 0:
                showHudBar = ballInHand && mode != 2;
                if (mode != 2) {
                    if (highlightColor != 268435456) {
                        graphics.setColor(highlightColor);
                        graphics.fillArc(hudMid, screenHeight - 6, 6, 6, 0, 360);
                        break;
                    }
                    if (highlightColor == 268435456) {
                        graphics.setColor(41984);
                        graphics.fillArc(hudMid - 6, screenHeight - 6, 6, 6, 0, 360);
                        graphics.setColor(8413184);
                        graphics.fillArc(hudMid, screenHeight - 6, 6, 6, 0, 360);
                        graphics.setColor(16776960);
                        graphics.fillArc(hudMid + 6, screenHeight - 6, 6, 6, 0, 360);
                        graphics.setColor(4210943);
                        graphics.fillArc(hudMid - 3, screenHeight - 12, 6, 6, 0, 360);
                        graphics.setColor(16720112);
                        graphics.fillArc(hudMid + 3, screenHeight - 12, 6, 6, 0, 360);
                        graphics.setColor(0);
                        graphics.fillArc(hudMid, screenHeight - 18, 6, 6, 0, 360);
                    }
                }
                break;
            // During a computer shot the skip hint shows unless repaintPending holds it back for
            // this paint.
            case 4:
                if (shooter >= humanPlayers) {
                    if (!repaintPending) {
                        showIndicator = true;
                    } else {
                        repaintPending = false;
                    }
                }
                showHudBar = false;
                break;
            // Placement marker in the top right corner: white when cueClear, red when the ball
            // overlaps another.
            case 6:
                int penColor;
                if (cueClear) {
                    penColor = 16777215;
                } else {
                    penColor = 16711680;
                }
                graphics.setColor(penColor);
                int edge = screenWidth - 7;
                for (int k = 4; k > 0; k--) {
                    graphics.drawLine(edge - k, k, edge + k, k);
                    graphics.drawLine(screenWidth - k, 7 - k, screenWidth - k, 7 + k);
                }
                for (int k = 4; k > 0; k--) {
                    graphics.drawLine(edge - k, 15 - k, edge + k, 15 - k);
                    graphics.drawLine(screenWidth - (15 - k), 7 - k, screenWidth - (15 - k), 7 + k);
                }
                showHudBar = false;
                break;
            case 9:
                switch (pendingMenu) {
                    default:
                    break;
                case 1:
                    TextRenderer.drawString(graphics, "WIN/LOSE FRAME", 0, TextRenderer.fontHeight, -1);
                    TextRenderer.drawString(graphics, "PRESS 2 TO WIN", 0, TextRenderer.fontHeight * 2, -1);
                    TextRenderer.drawString(graphics, "PRESS 8 TO LOSE", 0, TextRenderer.fontHeight * 3, -1);
                    break;
                case 2:
                    TextRenderer.drawString(graphics, "BALL PLACEMENT", 0, TextRenderer.fontHeight, -1);
                    TextRenderer.drawString(graphics, new StringBuffer().append("Ball ").append(tutorialStep).toString(), 0, TextRenderer.fontHeight * 2, -1);
                    TextRenderer.drawString(graphics, "PRESS 2,4,6,8 TO MOVE BALL", 0, TextRenderer.fontHeight * 3, -1);
                    TextRenderer.drawString(graphics, "PRESS 5 TO CYCLE THROUGH BALLS", 0, TextRenderer.fontHeight * 4, -1);
                    TextRenderer.drawString(graphics, new StringBuffer().append("X: ").append(balls[tutorialStep].position.x).toString(), 0, TextRenderer.fontHeight * 5, -1);
                    TextRenderer.drawString(graphics, new StringBuffer().append("Y: ").append(balls[tutorialStep].position.y).toString(), 0, TextRenderer.fontHeight * 6, -1);
                    break;
                case 3:
                    TextRenderer.drawString(graphics, "CHANGE SCORE", 0, TextRenderer.fontHeight, -1);
                    TextRenderer.drawString(graphics, "PRESS 2 TO INCREASE", 0, TextRenderer.fontHeight * 2, -1);
                    TextRenderer.drawString(graphics, "PRESS 8 TO DECREASE", 0, TextRenderer.fontHeight * 3, -1);
                    TextRenderer.drawString(graphics, new StringBuffer().append("Score = ").append(pointsScored[0]).toString(), 0, TextRenderer.fontHeight * 4, -1);
                    break;
                }
                break;
        }
        // Plain message box: the named player's name above the text, as wide as the wider line
        // plus one font height, three lines tall and centred.
        if (messageShown && messageKind == 0) {
            new String();
            Object unusedObj = null;
            String labelText;
            if (messageSide != -1) {
                labelText = TextRenderer.getString(playerLevel[messageSide] * 2 + TextRenderer.glyphIndexes[1]);
            } else {
                labelText = " ";
            }
            int labelW = TextRenderer.stringWidth2(labelText);
            int bodyW = TextRenderer.stringWidth2(messageText);
            int maxW;
            if (labelW > bodyW) {
                maxW = labelW;
            } else {
                maxW = bodyW;
            }
            int boxW = maxW + TextRenderer.fontHeight;
            int boxH = TextRenderer.fontHeight * 3;
            int boxX = screenWidth / 2 - boxW / 2;
            int boxY = screenHeight / 2 - boxH / 2;
            graphics.setColor(16777215);
            graphics.fillRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2);
            graphics.setColor(4474026);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            TextRenderer.drawString(graphics, labelText, -1, screenHeight / 2 - TextRenderer.fontHeight, -1);
            TextRenderer.drawString(graphics, messageText, -1, screenHeight / 2, -1);
            showHudBar = false;
        } else if (messageShown) {
            if (tutorial != null) {
                graphics.setColor(4474026);
                int boxWidth = screenWidth;
                int lineCount;
                int boxHeight = (lineCount = tutorial.lineCount) * TextRenderer.fontHeight;
                graphics.fillRect(0, (screenHeight >> 1) - (boxHeight >> 1), boxWidth, boxHeight);
                tutorial.drawLines(graphics, (screenHeight >> 1) - (boxHeight >> 1), 0, lineCount, -1);
            }
            showHudBar = false;
        }
        // indicatorY is passed as the string id, the slot where drawScore passes 114: 21 while a
        // message is up, 115 otherwise.
        int indicatorY;
        if (messageShown) {
            indicatorY = 21;
        } else {
            indicatorY = 115;
        }
        TextRenderer.drawStringById(graphics, indicatorY, 0, -2, -1);
        // Id 9 is the placement hint and 117 the skip hint; the bar flag wins when both hold.
        if (showHudBar) {
            TextRenderer.drawStringById(graphics, 9, -2, -2, -1);
        } else if (showIndicator) {
            TextRenderer.drawStringById(graphics, 117, -2, -2, -1);
        }
        graphics.setColor(16777215);
        // fpsMode 1, 3 and 4 show fps; 2 to 4 show milliseconds per frame two font lines lower.
        if (fpsMode == 1 || fpsMode > 2) {
            graphics.drawString(new StringBuffer().append("FPS = ").append(fps).toString(), 0, 10, 0);
        }
        if (fpsMode > 1) {
            graphics.drawString(new StringBuffer().append("MSPF= ").append(frameMs).toString(), 0, 10 + graphics.getFont().getHeight() * 2, 0);
        }
    }

    /** Simplified view while the opponent's shot is skipped: shows the colour of the opponent's scoring. */
    private void drawScore(Graphics graphics) {
        // First skip-view paint: prints string 114 and records player 1's score as the baseline.
        if (scoreFlash) {
            lastScoreShown = pointsScored[1];
            TextRenderer.drawStringById(graphics, 114, 1, TextRenderer.fontHeight, -1);
            scoreFlash = false;
            return;
        }
        // Nothing is drawn until player 1's score changes; a rise draws a ball in the colour of
        // the points gained, since the colorPalette index equals the points (1 red, 7 black).
        if (lastScoreShown == pointsScored[1]) {
            return;
        }
        int radius = screenWidth / 5;
        if (lastScoreShown < pointsScored[1]) {
            switch (mode) {
                case 0:
                case 1:
                    graphics.setColor(16777215);
                    graphics.fillArc(screenWidth - (radius + 1), radius - 1, radius / 2 + 2, radius / 2 + 2, 0, 360);
                    int delta = pointsScored[1] - lastScoreShown;
                    graphics.setColor(colorPalette[delta]);
                    lastScoreShown = pointsScored[1];
                    break;
            }
        }
        graphics.fillArc(screenWidth - radius, radius, radius / 2, radius / 2, 0, 360);
    }

    /** Reflect a point that lies past the table edge back onto the table. */
    private static void clampVec(Vec3 v) {
        // Mirrors a point across the cushion line it crossed: x 13300 becomes 12800 - 500 = 12300;
        // paint uses it so aim dots past the edge show bounced back.
        if (v.x > 12800) {
            v.x = 12800 - (v.x - 12800);
        } else if (v.x < -12800) {
            v.x = -12800 - (v.x + 12800);
        }
        if (v.y > 25600) {
            v.y = 25600 - (v.y - 25600);
        } else if (v.y < -25600) {
            v.y = -25600 - (v.y + 25600);
        }
    }

    /** Check whether a ball overlaps any of the six wallPos points. */
    private boolean overlapsWall(Ball ball) {
        // A temporary 768-radius ball is placed on each boundary point in turn and the given ball
        // is asked whether it touches; the first touch returns true.
        int zero = 0;
        Ball check;
        (check = new Ball()).radius = 768;
        for (int i = 0; i < 6; i++) {
            check.position = wallPos[i];
            if (ball.touchesBall(check) != 0) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        // Nothing is drawn in state 2, and any exception while painting is swallowed so that frame
        // is skipped.
        if (gameState == 2) {
            return;
        }
        try {
            if (gameState == 1) {
                // Table play draws nothing until the mesh has loaded, and only drawScore during
                // the skip view.
                if (!meshLoaded) {
                    return;
                }
                if (showScore) {
                    drawScore(graphics);
                    return;
                }
                int partTotal = meshPartCount;
                camera.saveState();
                // The background colour tells the overhead view from the follow view.
                if (cameraLocked) {
                    graphics.setColor(4482961);
                } else {
                    graphics.setColor(524288);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Mesh parts go from the last to the first, so parts earlier in the file are
                // painted over later ones.
                for (int i = partTotal - 1; i >= 0; i--) {
                    meshParts[i].render(graphics, screenWidth, screenHeight, camera, cameraDist, 0);
                }
                if (worldRenderer != null) {
                    Ball probe;
                    (probe = new Ball()).radius = 768;
                    int unusedIdx = 0;
                    Vec3 probePos = new Vec3();
                    worldRenderer.configureView(screenWidth, screenHeight, camera);
                    // findTarget runs on every table paint, updating focusBall, which the camera
                    // follow also reads, and writing the object ball's direction into ballVel.
                    focusBall = findTarget(ballVel);
                    // Aim guide while aiming: three dots stepping out from the cue ball along yaw,
                    // stopping at the first that touches the target ball, or a boundary point when
                    // there is none; the dot with index focusIndex is half size.
                    if (phase == 0) {
                        ballPos.x = balls[0].position.x;
                        ballPos.y = balls[0].position.y;
                        ballPos.z = balls[0].position.z;
                        int stepX = MathUtil.dirCos(cameraYaw) << 3;
                        int stepY = MathUtil.dirSin(cameraYaw) << 3;
                        for (int i = 2; i >= 0; i--) {
                            ballPos.x += stepX;
                            ballPos.y += stepY;
                            probePos.x = ballPos.x;
                            probePos.y = ballPos.y;
                            probePos.z = ballPos.z;
                            probe.position = probePos;
                            if (focusBall != 0 ? probe.touchesBall(balls[focusBall]) != 0 : overlapsWall(probe)) {
                                break;
                            }
                            clampVec(probePos);
                            int spriteSize;
                            if (i == focusIndex) {
                                spriteSize = 192;
                            } else {
                                spriteSize = 384;
                            }
                            worldRenderer.addSprite(17 + i, probePos, spriteSize, spriteSize, 12632319, cameraDist, false, wideScreen, perspectiveScale);
                        }
                        // Then up to three dots from the target ball along its direction (ballVel
                        // scaled by 8), stopping at a boundary point.
                        if (focusBall != 0) {
                            ballPos.x = balls[focusBall].position.x;
                            ballPos.y = balls[focusBall].position.y;
                            ballPos.z = balls[focusBall].position.z;
                            ballVel.x <<= 3;
                            ballVel.y <<= 3;
                            for (int i = 2; i >= 0; i--) {
                                ballPos.x += ballVel.x;
                                ballPos.y += ballVel.y;
                                probePos.x = ballPos.x;
                                probePos.y = ballPos.y;
                                probePos.z = ballPos.z;
                                probe.position = probePos;
                                if (!overlapsWall(probe)) {
                                    clampVec(probePos);
                                    worldRenderer.addSprite(20 + i, probePos, 384, 384, 16776992, cameraDist, false, wideScreen, perspectiveScale);
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                    // Balls that have sunk to z 1024 or more are not drawn.
                    for (int i = 16; i >= 0; i--) {
                        if (balls[i].position.z < 1024) {
                            worldRenderer.addSprite(i, balls[i].position, balls[i].radius, balls[i].radius, balls[i].colorKey, cameraDist, false, wideScreen, perspectiveScale);
                        }
                    }
                    int unusedTilt = 0;
                    // The sprite pass is given the negated sine of the pitch.
                    int negPitch = -MathUtil.sin(cameraPitch);
                    worldRenderer.draw(graphics, negPitch);
                }
                drawHud(graphics);
                // The camera is copied into cameraCopy after every table paint.
                cameraCopy.copyFrom(camera);
                return;
            }
            // Outside table play the menu controller paints, once it exists.
            if (renderer != null) {
                renderer.paint(graphics);
            }
        } catch (Exception paintFail) {
        }
    }
}
