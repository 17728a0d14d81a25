/*
 * Runs a cue game with a cue ball (index 0), ten reds (1..10) and six balls worth 2..7 points
 * (11..16) on a full-screen MIDP GameCanvas, and switches between the menu screens and play.
 * frameTick is the per-frame driver: in the menu state it feeds ScreenManager results through
 * changeState and applyState, and in play it calls tick. tick reads keys into the aiming phases of
 * updateAim, steps the balls in moveBalls, scores a finished shot in scoreShot and ends frames and
 * matches in resolveTurn. Static fields such as phase, screenState, pointsWon and framesWon carry
 * this state between those methods, the renderer and the menus. initSession must run before the
 * first frame because it creates the key arrays, and play only draws once loadAssets has filled
 * images and meshes.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class PoolGame extends GameCanvas {
   /**
    * Refreshed by frameTick from isShown() on every frame; while it is true the menu state does
    * not start its music.
    */
   public static boolean notShown = false;
   /**
    * Start time of the current frame, taken from System.currentTimeMillis(); prevFrameStart holds
    * the one before it.
    */
   public long frameStart;
   public long prevFrameStart;
   /**
    * Milliseconds between the starts of the last two frames. frameTick turns it into fps and then
    * speedFactor: 100 ms gives 10 fps and factor 1, and 250 ms gives 4 fps and factor 2.
    */
   public static int frameDeltaMs;
   /**
    * True only while changeState runs loadAssets, so that paint draws the progress bar instead of
    * the scene.
    */
   private static boolean loading;
   /**
    * Raised by loadAssets after each loading stage; paint maps it onto the bar in tenths of the
    * bar width.
    */
   private static int loadStep;
   public long tickCount;
   /**
    * Ball index i matches bit i of activeBallMask, pocketedMask and the remaining mask in
    * scoreShot.
    */
   public Puck[] balls;
   private ScreenManager screens;
   /**
    * Set by setPhase when a career shot starts rolling; tick uses it to send a pause during the
    * first frame of level 0 to state 13.
    */
   private boolean resetPending;
   public static int screenWidth;
   public static int screenHeight;

   /**
    * Per-tick key levels built by updateKeys, 0 when up and 255 when held. Slots 16 and 18 ramp up
    * by 4 per tick for the two turning keys, 17 and 19 are up and down, and slots 0..4 are keys 5,
    * 1, 3, 7 and 9.
    */
   private short[] keyHeld;
   /**
    * Equals keyHeld only on the tick a slot goes from 0 to non-zero, so step controls such as spin
    * react once per press.
    */
   private short[] keyNewPress;
   /**
    * keyHeld from the previous tick, kept for that edge test.
    */
   private short[] keyPrevHeld;
   /**
    * Ramp counters for slots 16 and 18; each drops back to 0 as soon as its key is released.
    */
   private short[] keyHoldTicks;

   private PerspectiveRenderer renderer;
   private Camera camera;
   /**
    * Camera as of the last painted frame; paint compares it with camera to decide whether the
    * cached backBuffer must be redrawn.
    */
   private Camera cameraLast;
   /**
    * Projection distance passed to the renderer: 128 overhead, 192 behind the cue ball, and 256
    * for the wide view used when the tracked ball leaves the screen.
    */
   private int cameraDistance;
   private PolygonRenderer[] meshes;
   /**
    * True when the screen is wider than tall; it selects the scale formula in initGame and is
    * passed to every sprite.
    */
   private boolean landscape;
   /**
    * Aim direction fed to FixedMath.dirX/dirY and to strike; findTarget and the shot engine also
    * set it.
    */
   private int cueAngle;
   /**
    * Aiming tilt, kept within -240..0 by updateAim; its sine places the cue-ball camera and sets
    * the sprite light level in paint.
    */
   private int cueTilt;
   private int meshCount;
   private Vec3 cameraPos;
   private Vec3 cameraTarget;
   private Vec3 eyeOffset;
   private Vec3 upVector;
   /**
    * Milliseconds frameTick spent working this frame before it sleeps, at least 1; blinkTimer and
    * hudSwapMs advance by it.
    */
   private int frameMs;
   private int fps;
   /**
    * Result of the last moveBalls call: balls still rolling or sinking. Zero lets aiming continue
    * and the turn be resolved.
    */
   private int movingBalls;
   /**
    * Current aiming phase, read by updateAim, paintHud and paint.
    */
   private static int phase;
   /**
    * Phase that setPhase restores when the debug overlay closes.
    */
   private int savedPhase;
   /**
    * Only entries 0..4 are used: the last five key codes, oldest first.
    */
   private static int[] keyHistory = new int[53];
   // key sequences that follow a '#' press
   private static final int[][] cheatCodes = new int[][]{
      {49, 57, 55, 57}, {49, 57, 56, 52}, {50, 54, 48, 52}, {54, 54, 54, 52}, {53, 51, 53, 49}
   };
   /**
    * -1 when no overlay is open; otherwise the cheat row (1..3) that opened it.
    */
   private int debugOverlay = -1;
   /**
    * Screen state before the last change. Once it is 2, changeState refuses every further change.
    */
   private static int prevMode;
   /**
    * Set by the right soft key while the computer's shot rolls. It forces speedFactor to 8 and
    * makes paint draw only the score flash.
    */
   private boolean fastForward;
   /**
    * Set from debug overlay 1 and consumed by resolveTurn, which awards the frame to player 0
    * (win) or player 1 (lose).
    */
   private boolean debugWinFrame = false;
   private boolean debugLoseFrame = false;
   /**
    * Makes the next drawScoreFlash draw text 114 once and take pointsWon[1] as its baseline.
    */
   private boolean scorePendingFlag;
   private boolean shotPending;
   /**
    * Whether the cue ball in hand overlaps no other ball; paintHud draws the placement arrows in a
    * different colour when it does not.
    */
   private boolean cueClear;
   /**
    * Set when a frame is conceded. tick stops moving balls and calls resolveTurn every tick while
    * it holds, and updateAim ignores input.
    */
   public static boolean gameOverPending = false;
   /**
    * Power chosen in phase 3, from 16 to 800, starting at 400; the power bar fills height *
    * shotPower / 800.
    */
   private int shotPower;
   /**
    * Spin steps chosen in phase 1, each clamped to -3..3; the spin marker moves 2 pixels per step.
    */
   private int spinX;
   private int spinY;
   /**
    * Value 0..6 chosen in phase 2 and passed to strike; paintHud rotates its guide lines by
    * aimOffset * 24.
    */
   private int aimOffset;
   /**
    * Scratch vectors shared across methods: the shot engine's output, the tracked ball in camera
    * space, the guide-marker positions in paint, and the object-ball direction from findAimTarget.
    */
   private Vec3 cueStart;
   private Vec3 cueDirection;
   /**
    * Negative scale from initGame, passed to every addSprite call; it is -247 for 176x220.
    */
   private int perspective;
   /**
    * True for the fixed overhead view. Key 3 toggles it while aiming, entering aim clears it, and
    * ball-in-hand forces it on.
    */
   private boolean followCamera = true;
   /**
    * Simulation speed multiplier. tick keeps it at 1..4, or at 8 in fast forward; moveBalls runs 2
    * * speedFactor sub-steps, and aiming rates scale with it.
    */
   private int speedFactor;
   /**
    * Cycled 0..3 by cheat row 4: 1 shows FPS, 2 shows ms per frame, and 3 shows both.
    */
   private static int debugView = 0;
   private int difficulty;
   private int frameCount;
   /**
    * One bit per held key, set in keyPressed and cleared in keyReleased; updateKeys folds it into
    * keyHeld on each tick.
    */
   private int keyMask;
   /**
    * Cached render of the background, crowd and table meshes, reused while the camera is
    * unchanged.
    */
   private Image backBuffer;
   /**
    * Fourteen slots filled by loadAssets; slot 11 is a crop of the power bar rebuilt on every
    * paint in phase 3.
    */
   private Image[] images = null;
   /**
    * HUD icon for the ball that must be hit next, cut from images[12] by startRound and
    * updateBallOnIcon.
    */
   private Image ballIcon;

   /**
    * Nine rectangles of four ints (x, y, width, height) in images[12]. Rectangle 1 is used while
    * reds are on, 2..7 for balls 11..16 by shift, and 8 for any of 11..16 after a red.
    */
   private int[] iconRects = new int[]{
      0,
      0,
      17,
      17,
      17,
      34,
      17,
      17,
      17,
      0,
      17,
      17,
      34,
      0,
      17,
      17,
      0,
      17,
      17,
      17,
      17,
      17,
      17,
      17,
      34,
      17,
      17,
      17,
      0,
      34,
      17,
      17,
      34,
      34,
      17,
      17
   };

   /**
    * Challenge-mode record of hits, cushion contacts, pockets and the final cue position, filled
    * by moveBalls and judged by Rack.evaluateWin.
    */
   private ShotLog shotLog;
   private Rack rack;
   public int humanPlayers;
   /**
    * Player identifiers; id * 2 + BitmapFont.glyphRange[1] is the string index of each player's
    * name.
    */
   public static int[] playerIds = new int[2];
   private boolean quitPressed;
   /**
    * Frames in the match; matchFrames - framesCompleted is the number of frames left when
    * resolveTurn decides the match.
    */
   public static int matchFrames;
   public static int framesCompleted;
   /**
    * Player 0's latest break in points. A value above the last BoardConfig.scores entry ends play
    * with state 17.
    */
   public static int breakScore;
   /**
    * True until the first shot of a frame starts rolling. While it holds, the computer aims at
    * angle 0 and skips placement; mode 2 also uses it to judge each shot only once.
    */
   public static boolean breakShot;
   public static boolean ballInHandFlag;
   public static boolean tieBreak;
   private boolean initialized = false;
   private boolean assetsLoaded = false;
   /**
    * 0 saves to the league record, 1 plays frames without saving opponent unlocks, and 2 plays
    * Rack challenges judged from the shot log.
    */
   public int mode;
   public int challengeIndex;
   /**
    * Index of the player at the table. Players below humanPlayers are human; the others are played
    * by shotEngine.
    */
   public int shooter = 0;
   private int lastPlayer;
   /**
    * Flipped after each completed frame and passed to the menus through applyState(12).
    */
   public static int activePlayer = 0;
   public static int nextPlayer = 0;
   public static int matchOver = 0;
   /**
    * League level index into SaveManager.levelData and Inventory.levelIds.
    */
   public static int level = 0;
   /**
    * Shots played in the current frame; scoreShot and countShots add one per shot, and frame ends
    * reset it.
    */
   public static int shotsThisFrame;
   /**
    * Bits 1..16 mark the balls a shot may hit first. Bit 30 means reds are on, bit 28 means any of
    * 11..16 after a red, and bit 29 means balls 11..16 in order, where only the ball hit first
    * counts as a legal pot.
    */
   private int activeBallMask;
   /**
    * Bits 1, 2, 4, 8 and 16 mark unseen tutorial pages for placement, aim, spin, offset and power;
    * each bit is cleared when its page is shown.
    */
   public int tutorialFlags = 0;
   private static TextPanel tutorial;
   public static int[] framesWon = new int[2];
   public static int[] pointsWon = new int[2];
   /**
    * Bit i is set when ball i drops during the current shot; aiming clears it before the next
    * shot.
    */
   private int pocketedMask;
   /**
    * First ball the cue ball touched during this shot, or -1 if none.
    */
   private int firstHitBall;
   private int colorBall = 0;
   /**
    * Computer opponent; setupRack rebuilds it over the current balls, the six pocket points and
    * radius 768.
    */
   private ShotEngine shotEngine;
   private Vec3[] cushionPoints;
   private Vec3[] cushionNormals;
   /**
    * True when the cue ball may be placed: at the start of a frame and after it was potted.
    */
   private boolean ballInHand;
   private int screenCode;
   /**
    * Ball the aim line meets, found by findAimTarget on each paint, or 0 for none; the rolling
    * camera watches this ball.
    */
   private int cueTargetBall;
   /**
    * Points in the current visit; it becomes breakScore for player 0 when the visit ends.
    */
   private int pointsThisTurn;
   private int lastScoreSeen;
   /**
    * While true, readKeys returns no action, so aiming waits; the -6 key dismisses the message.
    */
   private boolean messageShown;
   private String messageText;
   /**
    * HUD texts. scoreLine reads points, frames won, match length in brackets, frames won and
    * points, e.g. "12 1(3)0 5".
    */
   private static String labelLeft;
   private static String labelRight;
   private static String scoreLeft;
   private static String scoreRight;
   private static String scoreLine;
   private int messagePlayer;
   /**
    * 0 for a banner with a name, otherwise the tutorial page number.
    */
   private static int messageKind;
   private int messageExtra;
   private boolean showName;
   /**
    * Countdown by frameMs that flips showName every 2500 ms, so the HUD alternates between the
    * shooter's name and scoreLine.
    */
   private int hudSwapMs;
   private int hudY;
   private boolean keyDown;
   /**
    * In play this makes tick return 0, which frameTick's changeState turns into the menu state.
    */
   private boolean paused;
   /**
    * Non-zero for one startRound call, so that it restores the saved frame instead of saving a new
    * one.
    */
   private int resumeGame = 0;
   public static SoundPlayer soundPlayer;
   /**
    * Ball moved by debug overlay 2.
    */
   public static int placementBall = 0;
   /**
    * Top-level state: 0 for menus, 1 for play, and 16 at launch until sizeChanged arrives; other
    * values come from tick and the menus.
    */
   private static int screenState = 16;
   /**
    * Row of each triangle slot. Together with ballColumn it gives the red positions in setupRack,
    * which reads only the first ten entries: rows of 1, 2, 3 and 4.
    */
   public static final int[] ballTier = new int[]{
      0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4
   };
   public static final int[] ballColumn = new int[]{
      0, 0, 1, 0, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 4
   };
   public static final int[] ballRackOrder = new int[]{
      1, 9, 2, 3, 8, 10, 11, 4, 12, 5, 6, 13, 14, 7, 15
   };
   /**
    * Balls 11..16 use entries 2..7 (scoreShot indexes shift + 2); entry 0 is the cue ball's colour.
    */
   public static final int[] ballColors = new int[]{
      16777184, 16711680, 16776960, 41984, 8413184, 4210943, 16720112, 0
   };
   /**
    * Seven (x, y) spots: pair 0 for the cue ball, and pairs 1..6 for balls 11..16.
    */
   public int[] rackPositions;
   private static boolean resized = false;
   /**
    * blinkPhase steps 2, 1, 0 every 333 ms of frameMs; the guide marker with that index is drawn
    * smaller.
    */
   public static int blinkPhase = 0;
   public static int blinkTimer = 0;
   public static int hintIcon = 115;
   public static int spriteLimit = 127;
   public static int reservedValue = 0;
   /**
    * Crowd strip offsets. X scrolls with aiming rotation and wraps within one screen width; Y
    * follows the camera horizon in paint.
    */
   public static int crowdOffsetY = 32;
   public static int crowdOffsetX = 0;
   public static String emptyText = null;
   public static Image bufferImage = null;
   /**
    * Set by showNotify so that the next frameTick measures its delta from the present instead of
    * from before the canvas was hidden.
    */
   public static boolean justShown = false;

   /**
    * Builds the game state and the sound players; initSession must still be called before frames
    * run.
    */
   public PoolGame(boolean suppressKeyEvents) {
      super(suppressKeyEvents);
      this.setFullScreenMode(true);
      this.initGame();
      this.initResources();
      System.gc();
   }

   /**
    * Saves and pauses whenever the canvas is hidden; pause also clears held keys so that none stay
    * down on return.
    */
   public void hideNotify() {
      SaveManager.writeSave();
      this.pause();
   }

   public void showNotify() {
      if (SaveManager.stateData.soundEnabled && ScreenManager.menuMusic) {
         startMenuMusic();
      }

      justShown = true;
   }

   /**
    * Sets the fixed 176x220 layout and builds the objects that last for the whole session;
    * startRound resets most of these values again for each frame.
    */
   private final void initGame() {
      screenWidth = 176;
      screenHeight = 220;

      try {
         // Wider off-screen image; a failure to create it is ignored and leaves bufferImage null.
         bufferImage = Image.createImage(240, screenHeight);
      } catch (Exception ex) {
      }

      this.backBuffer = Image.createImage(screenWidth, screenHeight);
      // Both times start equal, so the first measured delta is the time until the first frame.
      this.frameStart = this.prevFrameStart = System.currentTimeMillis();
      this.tickCount = 0L;
      this.paused = true;
      this.screenCode = 3;
      this.fastForward = false;
      this.scorePendingFlag = false;
      this.shotPending = false;
      this.cueClear = true;
      matchFrames = 1;
      framesCompleted = 0;
      this.showName = true;
      this.hudSwapMs = 2500;
      this.hudY = 0;
      this.keyMask = 0;
      this.frameCount = 0;
      this.rack = new Rack(1);
      this.difficulty = 0;
      this.camera = new Camera();
      this.cameraLast = new Camera();
      this.renderer = new PerspectiveRenderer();
      this.resetPending = false;
      this.balls = new Puck[17];

      for (int i = 16; i >= 0; --i) {
         this.balls[i] = new Puck();
      }

      this.cueStart = new Vec3();
      this.cueDirection = new Vec3();
      this.pointsThisTurn = 0;
      this.rackPositions = new int[14];
      // -17066 is the y of the cue spot and of the spots for balls 11..13. Balls 14..16 sit on x =
      // 0 at y 0, 6997 and 17066.
      this.rackPositions[0] = -3200;
      this.rackPositions[1] = -17066;
      this.rackPositions[2] = -6400;
      this.rackPositions[3] = -17066;
      this.rackPositions[4] = 6400;
      this.rackPositions[5] = -17066;
      this.rackPositions[6] = 0;
      this.rackPositions[7] = -17066;
      this.rackPositions[8] = 0;
      this.rackPositions[9] = 0;
      this.rackPositions[10] = 0;
      this.rackPositions[11] = 6997;
      this.rackPositions[12] = 0;
      this.rackPositions[13] = 17066;
      labelLeft = new String();
      labelRight = new String();
      scoreLeft = new String();
      scoreRight = new String();
      scoreLine = new String();
      this.cameraPos = new Vec3(0, 0, 0);
      this.cameraTarget = new Vec3(0, 0, 0);
      // Negative z is up: balls rest at z = -768, one radius above the cloth at z = 0, and potted
      // balls sink into positive z. The overhead eye is 31232 above the table centre.
      this.eyeOffset = new Vec3(0, 0, -31232);
      this.upVector = new Vec3(256, 0, 0);

      for (int i = 0; i < 5; ++i) {
         keyHistory[i] = 0;
      }

      // lookAt takes the eye and then the point looked at, as in updateAim, so the default view
      // looks almost straight down at (256, 0, 0).
      this.camera.lookAt(this.eyeOffset, this.upVector);
      this.cameraLast.reset();
      this.cameraDistance = 128;
      this.cueAngle = 0;
      // Starting tilt; updateAim keeps it within -240..0.
      this.cueTilt = -64;
      shotsThisFrame = 0;
      this.shooter = 0;
      this.lastPlayer = 1;
      this.cueTargetBall = 0;
      this.flushGraphics();
      screenWidth = 176;
      screenHeight = 220;
      this.landscape = false;

      if (screenWidth > screenHeight) {
         this.landscape = true;
      }

      // Portrait 176x220 gives scaleX = 27200 / 176 = 154 and scaleY = 54400 / 220 = 247; the
      // larger one wins, so perspective is -247.
      int scaleX;
      int scaleY;
      if (this.landscape) {
         scaleX = 54400 / screenWidth;
         scaleY = 27200 / screenHeight;
      } else {
         scaleX = 27200 / screenWidth;
         scaleY = 54400 / screenHeight;
      }

      if (scaleX < scaleY) {
         this.perspective = -scaleY;
      } else {
         this.perspective = -scaleX;
      }

      // Six pocket points, the corners and the middles of the long sides at z = -768, in the same
      // order classifyDirection numbers pockets. Each normal points into the table at scale 256,
      // where 181 is about 256 / sqrt 2 for the corners.
      this.cushionPoints = new Vec3[6];
      this.cushionNormals = new Vec3[6];
      this.cushionPoints[0] = new Vec3(-12800, -25600, -768);
      this.cushionNormals[0] = new Vec3(181, 181, 0);
      this.cushionPoints[1] = new Vec3(-12800, 0, -768);
      this.cushionNormals[1] = new Vec3(256, 0, 0);
      this.cushionPoints[2] = new Vec3(-12800, 25600, -768);
      this.cushionNormals[2] = new Vec3(181, -181, 0);
      this.cushionPoints[3] = new Vec3(12800, -25600, -768);
      this.cushionNormals[3] = new Vec3(-181, 181, 0);
      this.cushionPoints[4] = new Vec3(12800, 0, -768);
      this.cushionNormals[4] = new Vec3(-256, 0, 0);
      this.cushionPoints[5] = new Vec3(12800, 25600, -768);
      this.cushionNormals[5] = new Vec3(-181, -181, 0);
   }

   /**
    * Rebuilds the back buffer at the new size; resized lets launch state 16 move on to the menus.
    */
   public void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      resized = true;
      this.backBuffer = Image.createImage(screenWidth, screenHeight);
   }

   /**
    * Drops meshes and images so the menus have room; clearing assetsLoaded makes the next entry to
    * play reload them.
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
      this.assetsLoaded = false;
   }

   /**
    * Calling repaint and serviceRepaints between stages lets paint move the loading bar while this
    * method runs; it returns at once when assets are already loaded.
    */
   private final void loadAssets() {
      if (this.assetsLoaded) {
         return;
      }

      loadStep = 0;
      this.repaint();
      // Name strings sit at id * 2 above glyphRange[1] in the BitmapFont string table.
      labelLeft = BitmapFont.getString(playerIds[0] * 2 + BitmapFont.glyphRange[1]);
      labelRight = BitmapFont.getString(playerIds[1] * 2 + BitmapFont.glyphRange[1]);
      scoreLeft = Integer.toString(pointsWon[0]);
      scoreRight = Integer.toString(pointsWon[1]);
      scoreLine = new StringBuffer()
         .append(scoreLeft)
         .append(" ")
         .append(Integer.toString(framesWon[0]))
         .append("(")
         .append(Integer.toString(matchFrames))
         .append(")")
         .append(Integer.toString(framesWon[1]))
         .append(" ")
         .append(scoreRight)
         .toString();
      loadStep++;
      this.repaint();
      this.serviceRepaints();
      // Images are loaded only if the array is absent; the meshes below are read on every load.
      if (this.images == null) {
         this.images = new Image[14];

         try {
            System.gc();
            this.images[13] = Image.createImage("/crowd.png");
            System.gc();
            this.images[9] = Image.createImage("/base_bar.png");
            System.gc();
            loadStep++;
            this.repaint();
            this.serviceRepaints();
            this.images[8] = Image.createImage("/title_bar.png");
            System.gc();
            this.images[12] = Image.createImage("/balls_small.png");
            System.gc();
            loadStep++;
            this.repaint();
            this.serviceRepaints();
            this.images[1] = Image.createImage("/power_bar.png");
            System.gc();
            this.images[4] = Image.createImage("/WHIGHT BALL MOVE ICON.png");
            System.gc();
            loadStep++;
            this.repaint();
            this.serviceRepaints();
            this.images[5] = Image.createImage("/NO WHIGHT ICON.png");
            System.gc();
            this.images[0] = Image.createImage("/HELPER_CUEANGLE.png");
            System.gc();
            loadStep++;
            this.repaint();
            this.serviceRepaints();
            this.images[10] = Image.createImage("/power_bar_inside.png");
            System.gc();
            this.images[2] = Image.createImage("/HELPER_SPOT.png");
            loadStep++;
            this.repaint();
            this.serviceRepaints();
         } catch (IOException ex) {
         }
      }

      System.gc();
      int meshTotal = 0;
      // Layout of meshdata.dat: one int that is skipped, the mesh count, then for each mesh a
      // vertex count, a colour and that many x, y, z triples, all as big-endian ints from
      // DataInputStream.
      InputStream in = this.getClass().getResourceAsStream("/meshdata.dat");
      DataInputStream stream = new DataInputStream(in);
      loadStep++;
      this.repaint();
      this.serviceRepaints();

      try {
         stream.readInt();
         meshTotal = stream.readInt();
         this.meshes = new PolygonRenderer[meshTotal];
         loadStep++;
         this.repaint();
         this.serviceRepaints();

         for (int m = 0; m < meshTotal; ++m) {
            int vertexCount = stream.readInt();
            this.meshes[m] = new PolygonRenderer(vertexCount);
            this.meshes[m].setColor(stream.readInt());

            for (int v = 0; v < vertexCount; ++v) {
               int x = stream.readInt();
               int y = stream.readInt();
               int z = stream.readInt();
               this.meshes[m].addVertex(x, y, z);
            }
         }

         loadStep++;
         this.repaint();
         this.serviceRepaints();
      } catch (IOException ex) {
      } finally {
         try {
            stream.close();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

      // paint draws meshes 0..meshCount-1 back to front.
      this.meshCount = meshTotal;
      loadStep++;
      this.repaint();
      loadStep++;
      this.repaint();
      System.gc();
      this.cameraLast.reset();
      this.cameraLast.update();
      // From here on loadAssets returns at once until releaseImages clears the flag.
      this.assetsLoaded = true;
   }

   /**
    * Clearing keys here stops a key held while the game was hidden from acting after it returns.
    */
   public void pause() {
      this.clearKeys();
      this.paused = true;
   }

   /**
    * Resets the table and per-frame state for a new frame of play. images[12] must already be
    * loaded, because the ball icon is cut from it.
    */
   public void startRound() {
      screenWidth = 176;
      screenHeight = 220;
      // 1073743870 is 2046 | 1 << 30, the same reds-on mask scoreShot builds.
      this.activeBallMask = 1073743870;
      this.colorBall = 16711680;
      // Rectangle 1 of iconRects, the icon shown while reds are on.
      this.ballIcon = Image.createImage(
         this.images[12],
         this.iconRects[4],
         this.iconRects[5],
         this.iconRects[6],
         this.iconRects[7],
         0
      );
      System.gc();
      this.tickCount = 0L;
      this.prevFrameStart = 0L;
      this.frameStart = 0L;
      this.paused = false;
      // Switches the screen state to play; changeState loads assets only if the state really
      // changes.
      this.changeState(1);
      this.screenCode = 3;
      this.fastForward = false;
      this.scorePendingFlag = false;
      this.shotPending = false;
      this.cueClear = true;
      this.showName = true;
      this.hudSwapMs = 2500;
      this.keyMask = 0;
      this.frameCount = 0;
      pointsWon[0] = pointsWon[1] = 0;
      this.pointsThisTurn = 0;
      breakScore = 0;
      this.difficulty = 0;
      this.movingBalls = 0;
      this.firstHitBall = -1;
      this.pocketedMask = 0;
      this.ballInHand = true;
      ballInHandFlag = true;
      tieBreak = false;
      this.setPhase(5);
      this.cueAngle = 0;
      this.cueTilt = -64;
      shotsThisFrame = 0;
      // Modes 0 and 1 alternate the breaker each frame, with lastPlayer as the other player; other
      // modes always start with player 0.
      if (this.mode != 0 && this.mode != 1) {
         this.shooter = 0;
      } else {
         this.shooter ^= 1;
         this.lastPlayer = this.shooter ^ 1;
      }

      this.setupRack(this.mode);
      // A new career frame is saved at once, while a resumed one is read back from the save
      // instead, and resumeGame is consumed.
      if (this.resumeGame == 0 && this.mode == 0) {
         SaveManager.statsData.store(this.balls, this.shooter, pointsWon, this.ballInHand, breakShot, this.activeBallMask);
         this.storeMatch();
         SaveManager.writeSave();
      } else if (this.resumeGame != 0 && this.mode == 0) {
         this.loadSavedFrame();
         this.resumeGame = 0;
      }

      scoreLine = new StringBuffer()
         .append(Integer.toString(pointsWon[0]))
         .append(" ")
         .append(Integer.toString(framesWon[0]))
         .append("(")
         .append(Integer.toString(matchFrames))
         .append(")")
         .append(Integer.toString(framesWon[1]))
         .append(" ")
         .append(Integer.toString(pointsWon[1]))
         .toString();
      // Only modes 0 and 1 announce the player: "To Break" before the first shot, "At the table"
      // for a restored frame.
      if (this.mode == 0 || this.mode == 1) {
         if (!breakShot) {
            this.showMessage("At the table", 0, this.shooter, -1);
         } else {
            this.showMessage("To Break", 0, this.shooter, -1);
         }
      }
   }

   /**
    * Clears frames won for a new match. In modes 0 and 1, when not resuming, it swaps the breaker
    * if the clock reading is even, so the opening break is effectively random.
    */
   public void startMatch() {
      framesCompleted = 0;
      framesWon[0] = framesWon[1] = 0;
      labelLeft = BitmapFont.getString(playerIds[0] * 2 + BitmapFont.glyphRange[1]);
      labelRight = BitmapFont.getString(playerIds[1] * 2 + BitmapFont.glyphRange[1]);
      if ((this.mode == 0 || this.mode == 1) && this.resumeGame == 0 && (System.currentTimeMillis() & 1) == 0) {
         this.shooter ^= 1;
         this.lastPlayer ^= 1;
         this.showMessage("To Break", 0, this.shooter, -1);
      }

      this.storeMatch();
   }

   /**
    * A career match's players and frames won go to the league's first record, beside the saved
    * frame; Continue Career and a retaken shot read them back.
    */
   private final void storeMatch() {
      if (this.mode == 0) {
         MatchRecord match = SaveManager.levelData.entryAt(level, 0);
         match.playerIds[0] = playerIds[0];
         match.playerIds[1] = playerIds[1];
         match.framesWon[0] = framesWon[0];
         match.framesWon[1] = framesWon[1];
      }
   }

   /**
    * Option setter for the menus: 1 mode, 2 human players, 3 fresh frame, 4 pause, 5 and 6 player
    * ids, 7 match length, 8 difficulty, 9 challenge, 10 concede, 11 resume, 12 shooter.
    */
   public final void applyState(int option, int value) {
      switch (option) {
         case 1:
            if (this.mode != value) {
               this.mode = value;
               break;
            }

            this.mode = value;
            break;
         case 2:
            this.humanPlayers = value;
            break;
         case 3:
            if (value == 1) {
               // Challenge 2 re-racks its layout when a fresh frame is requested.
               if (this.challengeIndex == 2) {
                  this.rack.reset(this.balls);
               }

               this.cueAngle = 0;
               this.cueTilt = -64;
               breakShot = true;
               this.ballInHand = true;
               tieBreak = false;
               pointsWon[0] = pointsWon[1] = 0;
               shotsThisFrame = 0;
            }
            break;
         case 4:
            this.paused = value != 0;
            break;
         case 5:
            playerIds[0] = value;
            labelLeft = BitmapFont.getString(playerIds[0] * 2 + BitmapFont.glyphRange[1]);
            break;
         case 6:
            playerIds[1] = value;
            labelRight = BitmapFont.getString(playerIds[1] * 2 + BitmapFont.glyphRange[1]);
            break;
         case 7:
            matchFrames = value;
            break;
         case 8:
            this.difficulty = value;
            break;
         case 9:
            this.challengeIndex = value;
            break;
         case 10:
            // Conceding zeroes player 0's points and gives player 1 one more, so player 1 leads
            // when resolveTurn awards the frame: 40 to 12 becomes 0 to 13.
            if (value == 1) {
               gameOverPending = true;
               pointsWon[0] = 0;
               ++pointsWon[1];
               break;
            }

            gameOverPending = false;
            break;
         case 11:
            this.resumeGame = value;
            break;
         case 12:
            // Setting both players to the same value makes that player shoot next and be recorded
            // as the last shooter.
            this.shooter = value;
            this.lastPlayer = value;
            break;
         default:
            break;
      }
   }

   /**
    * Restores a saved career frame. Balls, scores, turn and the legal-ball mask come from
    * Statistics after readSave; frames won and players come from the league record that storeMatch
    * wrote.
    */
   private final void loadSavedFrame() {
      SaveManager.readSave();
      Vec3 position = new Vec3(0, 0, 0);

      for (int i = 0; i < 17; ++i) {
         if (Statistics.savedBalls[i].pocketed) {
            position.x = 0;
            position.y = 0;
            // z = 1024 is at the limit below which paint draws balls, so potted balls from the
            // save stay hidden.
            position.z = 1024;
            this.balls[i].flags = 2;
         } else {
            position.x = Statistics.savedBalls[i].x;
            position.y = Statistics.savedBalls[i].y;
            position.z = -768;
         }

         this.balls[i].setBody(position.x, position.y, position.z);
      }

      pointsWon[0] = Statistics.scores[0];
      pointsWon[1] = Statistics.scores[1];
      this.shooter = Statistics.shooter;
      this.lastPlayer = Statistics.lastPlayer;
      breakShot = Statistics.breakShot;
      this.ballInHand = Statistics.ballInHand;
      this.activeBallMask = Statistics.ballMask;
      this.resetPending = false;
      MatchRecord config = SaveManager.levelData.entryAt(level, 0);
      matchFrames = Inventory.levelIds[level];
      framesWon[0] = config.framesWon[0];
      framesWon[1] = config.framesWon[1];
      playerIds[0] = config.playerIds[0];
      playerIds[1] = config.playerIds[1];
      labelLeft = BitmapFont.getString(playerIds[0] * 2 + BitmapFont.glyphRange[1]);
      labelRight = BitmapFont.getString(playerIds[1] * 2 + BitmapFont.glyphRange[1]);
      // Negative frame counts in the record are treated as unset and reset to 0-0.
      if (framesWon[0] < 0 || framesWon[1] < 0) {
         framesWon[0] = framesWon[1] = 0;
      }

      // -1 makes updateBallOnIcon derive the icon from the restored mask.
      this.updateBallOnIcon(-1);
      this.humanPlayers = 1;
      // A restored frame resumes in placement if the cue ball was in hand, otherwise in aiming.
      if (this.ballInHand) {
         this.setPhase(5);
      } else {
         this.setPhase(0);
      }
   }

   /**
    * Places all 17 balls for the given mode and resets the per-frame shot state; the ShotEngine is
    * rebuilt over the new positions on every call.
    */
   public final void setupRack(int rackMode) {
      pointsWon[0] = 0;
      pointsWon[1] = 0;
      // The cue ball goes to spot 0 with no motion or spin.
      this.balls[0].setBody(this.rackPositions[0], this.rackPositions[1], -768);
      this.balls[0].setVelocity(0, 0, 0);
      this.balls[0].setSpin(0, 0);
      this.balls[0].setRadius(768);
      this.balls[0].setColor(ballColors[0]);
      this.balls[0].flags = 0;
      // Modes 0 and 1 rack the full table, and mode 2 lets Rack place the challenge layout; any
      // other mode places only the cue ball.
      if (rackMode != 0 && rackMode != 1) {
         if (rackMode == 2) {
            switch (rackMode) {
               case 2:
                  this.rack.applyLevel(this.balls, this.challengeIndex, 1);
                  break;
               default:
                  this.rack.applyLevel(this.balls, this.challengeIndex, 1);
                  break;
            }

            // Balls from Rack.slotCount up are off the table in a challenge: flagged as potted and
            // put below it.
            for (int i = Rack.slotCount; i < 17; ++i) {
               this.balls[i].setBody(0, 0, 1024);
               this.balls[i].flags = 2;
            }

            this.setPhase(0);
         }
      } else {
         int ball;

         for (ball = 1; ball < 11; ++ball) {
            // Reds form a triangle of 1536-wide columns whose rows are 1536 * 222 / 256 = 1332
            // apart, close to the sqrt 3 / 2 packing of touching balls. Ball 4 (tier 2, column 0)
            // lands at (-1536, 8533 + 2664) = (-1536, 11197).
            this.balls[ball]
               .setBody(
                  1536 * ballColumn[ball - 1] - 768 * ballTier[ball - 1],
                  8533 + ballTier[ball - 1] * 768 * 2 * 222 / 256,
                  -768
               );
            this.balls[ball].setVelocity(0, 0, 0);
            this.balls[ball].setRadius(768);
            this.balls[ball].setColor(ballColors[1]);
            this.balls[ball].flags = 0;
         }

         // After the loop ball is 11 and spot is 1, so balls 11..16 take rackPositions pairs 1..6
         // and colours ballColors[2..7].
         int spot = ball - 10;
         this.balls[ball + 0].setColor(ballColors[2]);
         this.balls[ball + 1].setColor(ballColors[3]);
         this.balls[ball + 2].setColor(ballColors[4]);
         this.balls[ball + 3].setColor(ballColors[5]);
         this.balls[ball + 4].setColor(ballColors[6]);
         this.balls[ball + 5].setColor(ballColors[7]);

         do {
            this.balls[ball].setBody(this.rackPositions[spot * 2], this.rackPositions[spot * 2 + 1], -768);
            this.balls[ball].setVelocity(0, 0, 0);
            this.balls[ball].setRadius(768);
            this.balls[ball].flags = 0;
            ++spot;
         } while (++ball < 17);
      }

      // 17 balls, 6 pockets and radius 768; the engine reads the same Puck objects this class
      // moves.
      this.shotEngine = new ShotEngine(17, 6, this.cushionPoints, this.cushionNormals, this.balls, 768);
      this.firstHitBall = -1;
      shotsThisFrame = 0;
      breakShot = true;
      ballInHandFlag = true;
      tieBreak = false;
      this.pocketedMask = 0;
      this.movingBalls = 0;
   }

   /**
    * Creates the per-session objects, including the 20-slot key arrays that updateKeys needs, so
    * this must run before the first frameTick.
    */
   public final void initSession() {
      this.paused = true;
      prevMode = -1;
      this.humanPlayers = 1;
      this.shotLog = new ShotLog();
      this.rack = new Rack(1);
      this.keyHoldTicks = new short[20];
      this.keyHeld = new short[20];
      this.keyNewPress = new short[20];
      this.keyPrevHeld = new short[20];
      screenWidth = 176;
      screenHeight = 220;
      // Leaves state 18 for the menus.
      if (screenState == 18) {
         this.changeState(0);
      }
   }

   /**
    * Loads the sound players once; tick calls it again if releaseResources has run.
    */
   public final void initResources() {
      if (!this.initialized) {
         soundPlayer = new SoundPlayer();
         soundPlayer.loadPlayers();
         System.gc();
         this.initialized = true;
      }
   }

   /**
    * Frees the sound players; changeState calls this when play is left for state 2 or 14.
    */
   public void releaseResources() {
      if (this.initialized) {
         if (soundPlayer != null) {
            soundPlayer.releasePlayers();
            soundPlayer = null;
         }

         this.initialized = false;
      }
   }

   /**
    * Starts menu track 3 only when it is loaded and not already playing, sound and menu music are
    * enabled, and the menu state is active.
    */
   public static void startMenuMusic() {
      if (soundPlayer != null && soundPlayer.isLoaded()) {
         if (!soundPlayer.isPlaying(3)
            && SaveManager.stateData.soundEnabled
            && screenState == 0
            && ScreenManager.menuMusic) {
            soundPlayer.playTrack(3);
         }
      }
   }

   /**
    * Callers pass screenState. -1 always stops track 3, 0 stops it only when sound or menu music
    * has been switched off, 1 stops it if it is playing, and any other state does nothing.
    */
   public static void stopMusic(int state) {
      if (soundPlayer != null) {
         switch (state) {
            case -1:
               soundPlayer.stopTrack(3);
               break;
            case 0:
               if (soundPlayer.isLoaded()
                  && soundPlayer.isPlaying(3)
                  && (!SaveManager.stateData.soundEnabled || !ScreenManager.menuMusic)) {
                  soundPlayer.stopTrack(3);
               }
               break;
            case 1:
               if (soundPlayer.isLoaded() && soundPlayer.isPlaying(3)) {
                  soundPlayer.stopTrack(3);
               }
               break;
            default:
               break;
         }
      }
   }

   /**
    * Sound effects play only when sound is enabled and the players are loaded.
    */
   private final void playSound(int sound) {
      if (SaveManager.stateData.soundEnabled) {
         if (soundPlayer != null) {
            soundPlayer.playTrack(sound);
         }
      }
   }

   /**
    * Switches the aiming phase: 0 aim, 1 spin, 2 aim offset, 3 power, 4 balls
    * rolling, 5 ball in hand, 9 debug overlay.
    */
   public final void setPhase(int newPhase) {
      if (newPhase != phase) {
         int oldPhase = phase;
         phase = newPhase;
         hintIcon = 115;
         // Opening the overlay remembers the current phase. Leaving the overlay returns to that
         // phase whatever newPhase is.
         if (phase == 9) {
            this.savedPhase = oldPhase;
            this.followCamera = true;
            this.screenCode = 5;
         }

         if (oldPhase == 9) {
            phase = this.savedPhase;
         }

         // Entering aim with a human holding the cue ball points the cue back to angle 0; aiming
         // always leaves the overhead view.
         if (phase == 0) {
            if (this.shooter < this.humanPlayers && this.ballInHand) {
               this.cueAngle = 0;
            }

            this.followCamera = false;
         } else if (phase == 4 && this.mode == 0) {
            SaveManager.writeSave();
            this.resetPending = true;
         }
      }
   }

   /**
    * Switches the top-level screen state and loads or frees the matching resources; a request for
    * the current state does nothing.
    */
   public final void changeState(int newState) {
      if (screenState != newState) {
         if (prevMode == 2) {
            return;
         }

         // State 14 frees sound, images and the menu background and pauses, but it is never
         // stored, so screenState keeps its old value.
         if (newState == 14) {
            this.releaseResources();
            this.releaseImages();
            this.screens.unloadBackground();
            this.paused = true;
            System.gc();
            return;
         }

         // prevMode is updated only for changes that go through, so the checks below see the state
         // being left.
         prevMode = screenState;
         screenState = newState;
         // States 1 and 7 enter play; the branch below handles the menus, and anything entered
         // from play also takes the menu path.
         if (screenState != 1 && screenState != 7) {
            if (screenState != 0 && prevMode != 1) {
               if (screenState == 15) {
                  this.paused = false;
               } else if (screenState == 2) {
                  this.screens.unloadBackground();
                  this.releaseResources();
                  this.releaseImages();
               }
            } else {
               this.paused = true;
               this.releaseImages();
               // The ScreenManager is created on the first visit to the menus and opens screen 31
               // if no screen exists yet.
               if (this.screens == null) {
                  this.screens = new ScreenManager(screenWidth, screenHeight);
                  if (ScreenManager.screen == null) {
                     this.screens.openScreen(31, screenWidth, screenHeight);
                  }
               }

               this.screens.loadBackground();
               // Coming back from state 18 opens screen 42 or 0, depending on whether the
               // connection failed.
               if (prevMode == 18) {
                  if (BIGPoolMIDP1.connectionFailed) {
                     System.out.println("connection failed");
                     this.screens.openScreen(42, screenWidth, screenHeight);
                  } else {
                     System.out.println("connection succeeded");
                     this.screens.openScreen(0, screenWidth, screenHeight);
                  }
               }
            }
         } else {
            // A full store sends play straight back to the menus and clears the flag.
            if (BIGPoolMIDP1.storageFull) {
               BIGPoolMIDP1.storageFull = false;
               this.changeState(0);
               return;
            }

            // loading makes paint draw only the progress bar while loadAssets repaints between
            // stages.
            loading = true;
            this.screens.unloadBackground();
            this.loadAssets();
            loading = false;
            stopMusic(screenState);
         }
      }
   }

   /**
    * Runs one game tick and returns the screen state to switch to: 1 to stay in play, 0 when
    * paused, or a result code from resolveTurn, 13, 17 or 19.
    */
   public final int tick() {
      if (!this.initialized) {
         this.initResources();
      }

      // A full store disables storage and returns state 19, which frameTick turns into screen 41.
      if (BIGPoolMIDP1.storageFull) {
         BIGPoolMIDP1.storageEnabled = false;
         return 19;
      }

      // Clamps to 1..4, or forces 8 in fast forward, so moveBalls runs between 2 and 16 sub-steps
      // per tick.
      if (this.speedFactor < 1) {
         this.speedFactor = 1;
      }

      if (!this.fastForward) {
         if (this.speedFactor > 4) {
            this.speedFactor = 4;
         }
      } else {
         this.speedFactor = 8;
      }

      // frameCount counts ticks; updateHudSwap waits until it passes 1.
      ++this.frameCount;
      blinkTimer += this.frameMs;
      if (blinkTimer > 333) {
         blinkTimer = 0;
         --blinkPhase;
         if (blinkPhase < 0) {
            blinkPhase = 2;
         }
      }

      // The HUD only alternates between name and score in play.
      if (screenState == 1) {
         this.updateHudSwap();
      }

      this.updateInput();
      // While a debug overlay is open, balls are not simulated and turns are not resolved; only
      // its input runs.
      if (this.debugOverlay != -1) {
         if (phase != 9) {
            this.setPhase(9);
         }

         return 1;
      }

      // After a concede the balls stay frozen while resolveTurn clears the table.
      if (phase == 4 && !gameOverPending) {
         this.movingBalls = this.moveBalls();
      }

      // Parsed as (no balls moving and not rolling) or a pending concede, so the turn is judged
      // once the table is still and aiming has moved on from phase 4.
      if (this.movingBalls == 0 && phase != 4 || gameOverPending) {
         int result = this.resolveTurn();
         // A break above the last BoardConfig.scores entry ends play at once with state 17.
         if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
            return 17;
         }

         if (result >= 0) {
            return result;
         }
      }

      // In the first frame of career level 0, once a shot has rolled, pausing goes to state 13
      // instead of the pause menu.
      int framesPlayed = framesWon[0] + framesWon[1];
      if (level == 0 && this.mode == 0 && this.resetPending && framesPlayed < 1) {
         return this.paused ? 13 : 1;
      }

      return this.paused ? 0 : 1;
   }

   /**
    * Runs one frame: measures timing, drives the menus or calls tick, repaints and sleeps. It
    * returns 18 when the menus ask for state 18, 0 in state 2, and 1 otherwise.
    */
   public final int frameTick() {
      // After showNotify the delta starts from now, so time spent hidden does not turn into one
      // huge step.
      if (justShown) {
         this.prevFrameStart = System.currentTimeMillis();
         justShown = false;
      } else {
         this.prevFrameStart = this.frameStart;
      }

      this.frameStart = System.currentTimeMillis();
      frameDeltaMs = (int)(this.frameStart - this.prevFrameStart);

      try {
         // A hidden canvas stops the menu track at once and records notShown for the music checks.
         if (!this.isShown()) {
            if (soundPlayer != null) {
               soundPlayer.stopTrack(3);
            }
            notShown = true;
         } else {
            notShown = false;
         }

         switch (screenState) {
            case 0:
               // Screen 15 is given the canvas's actual height.
               if (ScreenManager.currentId == 15) {
                  ScreenManager.screenHeight = this.getHeight();
               }

               if (!notShown) {
                  startMenuMusic();
               }

               stopMusic(screenState);
               // The menu's result becomes the new state; the blocks below react when it is 1, 7,
               // 12 or 18.
               this.changeState(this.screens.updateScreen());
               // Entering play from the menus copies the menu options in through applyState. Mode
               // goes first because startRound and startMatch branch on it, and resume and
               // new-game are set before startRound reads them.
               if (screenState == 1) {
                  this.applyState(1, ScreenManager.chosenMode);
                  if (this.mode == 0) {
                     SaveManager.stateData.gameInProgress = true;
                  }

                  stopMusic(screenState);
                  this.applyState(4, 0);
                  // Tutorials start with all five pages (31) only when enabled and at least one
                  // human plays; a set that has already been started is kept.
                  this.applyState(2, CellTable.getHumanPlayers(ScreenManager.options));
                  if (SaveManager.stateData.tutorialsEnabled && this.humanPlayers != 0) {
                     if (this.tutorialFlags == 0) {
                        this.tutorialFlags = 31;
                     }
                  } else {
                     this.tutorialFlags = 0;
                  }

                  this.applyState(5, CellTable.getPlayerOne(ScreenManager.options));
                  this.applyState(6, CellTable.getPlayerTwo(ScreenManager.options));
                  // Difficulty is always set to 2 on entry from the menus.
                  this.applyState(8, 2);
                  this.applyState(7, CellTable.getMatchFrames(ScreenManager.options));
                  this.applyState(11, CellTable.getResume(ScreenManager.options));
                  // A fresh frame resets the table state; otherwise the challenge index is taken
                  // from the options.
                  if (CellTable.getNewFrame(ScreenManager.options) == 1) {
                     this.applyState(3, 1);
                  } else {
                     this.applyState(9, CellTable.getChallenge(ScreenManager.options));
                  }

                  this.startRound();
                  // A resumed frame keeps the frames won and breaker that startRound read back.
                  if (this.mode != 0 || CellTable.getResume(ScreenManager.options) == 0) {
                     this.startMatch();
                  }
               }

               // State 7 returns to play from an in-game menu, then acts on the options: a new
               // frame restarts, resume reloads the saved frame, and concede applies option 10.
               if (screenState == 7) {
                  this.changeState(1);
                  stopMusic(screenState);
                  this.applyState(4, 0);
                  this.applyState(1, ScreenManager.chosenMode);
                  if (CellTable.getNewFrame(ScreenManager.options) == 1) {
                     this.applyState(3, 1);
                     this.startRound();
                  }

                  if (CellTable.getResume(ScreenManager.options) == 1) {
                     this.applyState(11, CellTable.getResume(ScreenManager.options));
                     this.startRound();
                  }

                  if (CellTable.getConcede(ScreenManager.options) == 1) {
                     this.applyState(10, 1);
                  }
               }

               // State 12 returns to play and optionally starts a fresh frame without calling
               // startRound.
               if (screenState == 12) {
                  this.changeState(1);
                  stopMusic(screenState);
                  this.applyState(4, 0);
                  if (CellTable.getNewFrame(ScreenManager.options) == 1) {
                     this.applyState(3, 1);
                  }
               }

               // Returned to the caller without drawing this frame.
               if (screenState == 18) {
                  return 18;
               }
               break;
            case 1:
               stopMusic(screenState);
               // tick's result goes straight into changeState, and the switch below opens the menu
               // screen for whatever state play ended in.
               this.changeState(this.tick());
               switch (screenState) {
                  // State 0 from play is the pause menu: screen 14 in career mode, 25 otherwise,
                  // with options cleared.
                  case 0:
                     this.applyState(4, 1);
                     ScreenManager.options = 0;
                     if (this.mode == 0) {
                        this.screens.openScreen(14, screenWidth, screenHeight);
                        break;
                     }

                     this.screens.openScreen(25, screenWidth, screenHeight);
                     break;
                  // State 3 means player 0 took the frame. Screen 7 gets the match length and a
                  // flag bit in the options, and the shooter is set to activePlayer for the next
                  // frame.
                  case 3:
                     this.screens.loadBackground();
                     this.applyState(4, 1);
                     this.screens.openScreen(7, screenWidth, screenHeight);
                     ScreenManager.options |= CellTable.shiftBy(matchFrames, 15);
                     ScreenManager.options |= CellTable.shiftBy(1, 14);
                     System.out.println("setting player IDs for menusystem in st8_wongame()");
                     this.applyState(12, activePlayer);
                     shotsThisFrame = 0;
                     nextPlayer = 0;
                     startMenuMusic();
                     break;
                  // State 4 means player 1 took the frame; it mirrors state 3 with nextPlayer 1
                  // and no menu music.
                  case 4:
                     this.screens.loadBackground();
                     this.applyState(4, 1);
                     this.screens.openScreen(8, screenWidth, screenHeight);
                     ScreenManager.options |= CellTable.shiftBy(matchFrames, 15);
                     ScreenManager.options |= CellTable.shiftBy(1, 14);
                     System.out.println("setting player IDs for menusystem in st8_lostgame()");
                     this.applyState(12, activePlayer);
                     shotsThisFrame = 0;
                     nextPlayer = 1;
                     break;
                  // State 5 means player 0 won the match. Frame counts reset, activePlayer flips,
                  // and the opponent is unlocked and saved unless mode is 1.
                  case 5:
                     this.screens.loadBackground();
                     matchOver = 0;
                     this.applyState(4, 1);
                     framesCompleted = 0;
                     pointsWon[0] = pointsWon[1] = 0;
                     activePlayer ^= 1;
                     if (!Setting.opponents[playerIds[1]]) {
                        Setting.opponents[playerIds[1]] = true;
                        if (this.mode != 1) {
                           SaveManager.writeSave();
                        }
                     }

                     this.screens.openScreen(19, screenWidth, screenHeight);
                     ScreenManager.options |= CellTable.shiftBy(1, 14);
                     this.applyState(12, activePlayer);
                     shotsThisFrame = 0;
                     break;
                  // State 6 means the match was lost: matchOver is set and screen 20 opens.
                  case 6:
                     this.changeState(0);
                     matchOver = 1;
                     this.applyState(4, 1);
                     framesCompleted = 0;
                     pointsWon[0] = pointsWon[1] = 0;
                     this.screens.openScreen(20, screenWidth, screenHeight);
                     ScreenManager.options |= CellTable.shiftBy(1, 14);
                     System.out.println("setting player IDs for menusystem in st8_lostmatch()");
                     this.applyState(12, activePlayer);
                     shotsThisFrame = 0;
                     break;
                  // State 9 means the challenge was won. The next challenge index wraps from 5 to
                  // 0 and is unlocked only when the chosen mode is 2, then the game is saved.
                  case 9: {
                     this.changeState(0);
                     this.applyState(4, 1);
                     ScreenManager.options |= CellTable.shiftBy(1, 14);
                     ScreenManager.options |= CellTable.shiftBy(playerIds[0], 2);
                     this.applyState(12, activePlayer);
                     shotsThisFrame = 0;
                     nextPlayer = 0;
                     int nextChallenge = this.challengeIndex + 1;
                     int result = CellTable.getChosenMode();
                     if (nextChallenge >= 5) {
                        nextChallenge = 0;
                     }

                     if (nextChallenge < 5 && nextChallenge >= 0) {
                        switch (result) {
                           case 2:
                              Setting.challenges[nextChallenge] = true;
                              break;
                           default:
                              break;
                        }

                        this.screens.openScreen(26, screenWidth, screenHeight);
                        SaveManager.writeSave();
                     }
                     break;
                  }
                  case 11:
                     this.screens.loadBackground();
                     this.applyState(4, 1);
                     this.screens.openScreen(25, screenWidth, screenHeight);
                     break;
                  // State 13, the first-frame pause from tick, opens screen 30.
                  case 13:
                     this.changeState(0);
                     this.applyState(4, 1);
                     this.screens.openScreen(30, screenWidth, screenHeight);
                     break;
                  // State 17, a record break, opens screen 34.
                  case 17:
                     this.changeState(0);
                     this.screens.loadBackground();
                     this.applyState(4, 1);
                     this.screens.openScreen(34, screenWidth, screenHeight);
                     break;
                  // The options are saved around changeState(0) so that the storage-full screen 41
                  // sees the values play was using.
                  case 19: {
                     int savedOptions = ScreenManager.options;
                     this.changeState(0);
                     this.screens.openScreen(41, screenWidth, screenHeight);
                     ScreenManager.options = savedOptions;
                     break;
                  }
                  default:
                     break;
               }
               break;
            // State 2 skips drawing and sleeping entirely.
            case 2:
               return 0;
            case 3:
            case 4:
               this.changeState(this.screens.updateScreen());
            case 5:
            case 6:
               this.changeState(this.screens.updateScreen());
               break;
            // Waits until the canvas is visible again before returning to the menus.
            case 14:
               if (this.isShown()) {
                  this.changeState(0);
                  return 1;
               }
               break;
            case 15:
               this.changeState(0);
               return 1;
            // Launch state 16 waits for sizeChanged before opening the menus.
            case 16:
               if (!resized) {
                  return 1;
               }

               this.changeState(0);
               break;
            case 18:
               this.changeState(0);
               return 1;
            default:
               break;
         }

         // The loop aims for 100 ms per frame, e.g. 35 ms of work gives a 65 ms sleep; a sleep
         // below 10 or above 1000 becomes 10.
         this.repaintAll();
         this.frameMs = (int)(System.currentTimeMillis() - this.frameStart);
         int sleepMs = 100 - this.frameMs;
         if (sleepMs < 10 || sleepMs > 1000) {
            sleepMs = 10;
         }

         if (sleepMs > 0) {
            try {
               Thread.sleep(sleepMs);
            } catch (Exception ex) {
            }
         }

         if (this.frameMs <= 0) {
            this.frameMs = 1;
         }

         // The speed multiplier follows the frame rate: 10 fps gives 1, 5 fps gives 2, and tick
         // clamps the result.
         this.fps = 1000 / frameDeltaMs;
         this.speedFactor = 10 / this.fps;
      } catch (Error ex) {
      } catch (Exception ex) {
      }

      return 1;
   }

   /**
    * Flips between showing the shooter's name and scoreLine every 2500 ms, after the first two
    * ticks.
    */
   private final void updateHudSwap() {
      if (this.frameCount > 1) {
         this.hudSwapMs -= this.frameMs;
         if (this.hudSwapMs < 0) {
            this.hudSwapMs = 2500;
            if (this.showName) {
               this.showName = false;
            } else {
               this.showName = true;
            }
         }
      }
   }

   /**
    * Decides what a still table means once a shot is over. It returns -1 to keep playing, 3 or 4
    * for a frame won by player 0 or 1, 5 or 6 for a match won or lost by player 0, 9 for a
    * challenge won, and 17 for a record break.
    */
   private final int resolveTurn() {
      // In challenge mode, debugWinFrame comes only from the debug overlay and ends the challenge at
      // once.
      if (this.mode == 2) {
         if (this.debugWinFrame) {
            this.debugWinFrame = false;
            return 9;
         }

         // breakShot is cleared when a shot starts rolling, so each challenge shot is judged once,
         // after the balls stop; setting it again here waits for the next shot.
         if (!breakShot) {
            int outcome = this.rack.evaluateWin(ShotLog.count, this.shotLog.data);
            this.shotLog.clear();
            breakShot = true;
            if (outcome == 2) {
               return 9;
            }

            if (outcome == 1) {
               // Rack.movesLeft minus Rack.moveCount is shown as the shots remaining in the
               // challenge.
               int shotsLeft = Rack.movesLeft - Rack.moveCount;
               this.showMessage(new StringBuffer().append("Shots Left: ").append(shotsLeft).toString(), 0, -1, -1);
               return -1;
            }

            if (outcome == 0) {
               this.showMessage("Try again", 0, -1, -1);
               this.rack.reset(this.balls);
               return -1;
            }
         }

         return -1;
      }

      // Debug results count as a completed frame and skip straight to the match check at the end.
      int result = -1;
      if (this.debugWinFrame) {
         ++framesCompleted;
         ++framesWon[0];
         result = 3;
      } else if (this.debugLoseFrame) {
         ++framesCompleted;
         ++framesWon[1];
         result = 4;
      }

      if (!this.debugWinFrame && !this.debugLoseFrame) {
         // findBeatenPlayer names the player who can no longer catch up. If that is the computer
         // on its own turn, it concedes: all object balls come off and message 118 shows.
         if (this.countActiveBalls() >= 1) {
            // The returned index is the player who can no longer catch up; the shooter here is the
            // computer, because it is not below humanPlayers.
            int winner = this.findBeatenPlayer();
            if (winner != -1 && this.shooter >= this.humanPlayers && this.shooter == winner) {
               for (int i = 16; i > 0; --i) {
                  this.balls[i].flags |= 2;
               }

               gameOverPending = true;
               this.showMessage(BitmapFont.getString(118), 0, this.shooter, -1);
               return -1;
            }

            // A pending concede takes every object ball off; the banner names player 1 if player 0
            // leads, else player 0. The next still tick finds the table empty and ends the frame.
            if (gameOverPending) {
               for (int i = 16; i > 0; --i) {
                  this.balls[i].flags |= 2;
                  this.ballInHand = false;
               }

               this.showMessage("Conceded", 0, pointsWon[0] > pointsWon[1] ? 1 : 0, -1);
               return -1;
            }
         }

         // The frame ends only when all object balls are gone and no message is waiting.
         if (this.countActiveBalls() < 1 && !this.messageShown) {
            if (this.mode == 0 || this.mode == 1) {
               // If the cue ball is in hand when the table empties, ball 16 is put back and play
               // continues.
               if (this.checkFoul() == 0) {
                  return -1;
               }

               // Level points start a tie-break: the cue ball and ball 16 go back to their spots,
               // the cue ball is in hand, and the clock's parity may swap the shooter.
               if (pointsWon[0] == pointsWon[1]) {
                  this.placeBall(0);
                  this.placeBall(16);
                  tieBreak = true;
                  this.ballInHand = true;
                  if ((System.currentTimeMillis() & 1) == 0) {
                     this.shooter ^= 1;
                  }

                  // Bit 29 plus bit 16: ball 16 alone is on, in sequence mode.
                  this.activeBallMask = 536936448;
                  this.showMessage("Tie Break", 0, this.shooter, -1);
                  return -1;
               }

               // The frame goes to whoever has more points. When player 0 is at the table, the
               // visit's points become breakScore first, which can end play with 17.
               if (pointsWon[this.shooter] > pointsWon[this.shooter ^ 1]) {
                  if (this.shooter == 0) {
                     breakScore = this.pointsThisTurn;
                     this.pointsThisTurn = 0;
                     if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                        return 17;
                     }
                  }

                  ++framesWon[this.shooter];
               } else {
                  if (this.shooter == 0) {
                     breakScore = this.pointsThisTurn;
                     this.pointsThisTurn = 0;
                     if (breakScore > BoardConfig.scores[BoardConfig.rowCount - 1]) {
                        return 17;
                     }
                  }

                  ++framesWon[this.shooter ^ 1];
               }

               this.fastForward = false;
               ++framesCompleted;
               activePlayer ^= 1;
               if (gameOverPending) {
                  gameOverPending = false;
               }

               // Frames left counts from after this one. With 3 frames and a 2-0 score, 1 frame is
               // left and 0 + 1 < 2, so the match is decided as state 5.
               int framesLeft = matchFrames - framesCompleted;
               if (framesWon[0] + framesLeft < framesWon[1]) {
                  framesCompleted = 0;
                  return 6;
               }

               if (framesWon[1] + framesLeft < framesWon[0]) {
                  framesCompleted = 0;
                  return 5;
               }
            }

            shotsThisFrame = 0;
            // A frame with no match decision reports which player had more points.
            return pointsWon[0] > pointsWon[1] ? 3 : 4;
         }

         return -1;
      }

      // Same match check for debug results; the debug flags and the visit counters are cleared
      // afterwards.
      int framesLeft = matchFrames - framesCompleted;
      if (framesWon[0] + framesLeft < framesWon[1]) {
         framesCompleted = 0;
         result = 6;
      }

      if (framesWon[1] + framesLeft < framesWon[0]) {
         framesCompleted = 0;
         result = 5;
      }

      this.pointsThisTurn = 0;
      shotsThisFrame = 0;
      this.debugLoseFrame = false;
      this.debugWinFrame = false;
      return result;
   }

   /**
    * Counts object balls 1..16 without the potted bit; the cue ball is not included.
    */
   private final int countActiveBalls() {
      int count = 0;

      for (int i = 16; i > 0; --i) {
         if ((this.balls[i].flags & 2) == 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Returns 0 when it put ball 16 back, because the cue ball was in hand with no concede pending,
    * and 1 when the frame may end.
    */
   private final int checkFoul() {
      if (this.ballInHand && !gameOverPending) {
         this.placeBall(16);
         tieBreak = true;
         return 0;
      }

      return 1;
   }

   /**
    * Advances every ball for one tick and returns how many are still rolling or sinking. Each
    * sub-step moves balls and handles cushions and pockets, then collisions, then friction; pots
    * are recorded in pocketedMask, and in mode 2 events go to shotLog.
    */
   private final int moveBalls() {
      this.balls[0].updateSpin();
      int moving = 0;

      // 2 * speedFactor sub-steps: 2 at normal speed, 16 in fast forward.
      for (int step = 2 * this.speedFactor - 1; step >= 0; --step) {
         for (int i = 16; i >= 0; --i) {
            if ((this.balls[i].flags & 2) != 0) {
               // pocketed balls slide into the pocket and drop below the table
               int x = this.balls[i].pos.x;
               int y = this.balls[i].pos.y;
               // A potted ball slides 256 per step towards its pocket: towards y = 0 in the middle
               // band, towards y = ±26368 near the ends, and towards x = ±13568 sideways.
               if (y > -12800 && y < 12800) {
                  if (y > 0) {
                     this.balls[i].pos.y -= 256;
                  } else {
                     this.balls[i].pos.y += 256;
                  }
               } else if (y > 0) {
                  if (y < 26368) {
                     this.balls[i].pos.y += 256;
                  } else {
                     this.balls[i].pos.y -= 256;
                  }
               } else if (y > -26368) {
                  this.balls[i].pos.y -= 256;
               } else {
                  this.balls[i].pos.y += 256;
               }

               if (x >= 0) {
                  if (x < 13568) {
                     this.balls[i].pos.x += 256;
                  } else {
                     this.balls[i].pos.x -= 256;
                  }
               } else if (x > -13568) {
                  this.balls[i].pos.x -= 256;
               } else {
                  this.balls[i].pos.x += 256;
               }

               // Sinking 128 per step until z reaches 2048; from -768 this takes about 22 steps,
               // and the ball counts as moving meanwhile.
               if (this.balls[i].pos.z < 2048) {
                  ++moving;
                  this.balls[i].pos.z += 128;
               }
            } else if (this.balls[i].vel.x != 0 || this.balls[i].vel.y != 0) {
               ++moving;
               this.balls[i].pos.x += this.balls[i].vel.x;
               this.balls[i].pos.y += this.balls[i].vel.y;
               int absX = FixedMath.abs(this.balls[i].pos.x);
               int absY = FixedMath.abs(this.balls[i].pos.y);
               // Past the side cushion line at |x| 12800 the ball bounces if |y| lies within (960,
               // 24640]; outside that band it is in a pocket mouth and drops once |x| passes
               // 13568.
               if (absX > 12800) {
                  if (absY > 960 && absY <= 24640) {
                     // In mode 2 each cushion contact is logged with a cushion number 0..5, for
                     // Rack.evaluateWin in resolveTurn.
                     if (this.mode == 2) {
                        if (this.balls[i].pos.y < 0) {
                           if (this.balls[i].pos.x < 0) {
                              this.shotLog.add(2, i, 5);
                           } else {
                              this.shotLog.add(2, i, 1);
                           }
                        } else if (this.balls[i].pos.x < 0) {
                           this.shotLog.add(2, i, 4);
                        } else {
                           this.shotLog.add(2, i, 2);
                        }
                     }

                     this.balls[i].pos.x -= this.balls[i].vel.x;
                     // The bounce keeps 3/4 of the speed and reverses it: vel.x = 400 becomes
                     // -(200 + 100) = -300.
                     this.balls[i].vel.x = -((this.balls[i].vel.x >> 1) + (this.balls[i].vel.x >> 2));
                     this.balls[i].pos.x += this.balls[i].vel.x;
                     int bounceX = this.balls[i].pos.x;
                     // For the cue ball, side spin (angle) adds to the velocity along the cushion
                     // with a sign set by the side, then halves; both spin values drop to 10/64 of
                     // their size.
                     if (i == 0) {
                        if (this.balls[i].angle != 0) {
                           int spin = this.balls[i].angle;
                           if (bounceX > 0) {
                              this.balls[i].vel.y += spin;
                           } else {
                              this.balls[i].vel.y -= spin;
                           }

                           this.balls[i].angle = this.balls[i].angle >> 1;
                        }

                        this.balls[i].spinX = this.balls[i].spinX * 10 >> 6;
                        this.balls[i].spinY = this.balls[i].spinY * 10 >> 6;
                     }
                  } else if (absX > 13568) {
                     // A potted ball stops at once and then follows the sinking path above on
                     // later steps.
                     this.balls[i].flags |= 2;
                     this.balls[i].vel.z = 0;
                     this.balls[i].vel.y = 0;
                     this.balls[i].vel.x = 0;
                     if (this.mode == 2) {
                        this.shotLog.add(3, i, this.classifyDirection(this.balls[i].pos));
                     }

                     // The bit for ball i feeds scoreShot's scoring for this shot.
                     this.pocketedMask |= 1 << i;
                  }
               }

               // Beyond the end cushion line |y| 25600, a ball inside the corner mouth (|x| >
               // 11072) drops once |y| passes 26368, and any other ball bounces.
               if (absY > 25600) {
                  if (absX > 11072) {
                     if (absY > 26368) {
                        this.balls[i].flags |= 2;
                        this.balls[i].vel.z = 0;
                        this.balls[i].vel.y = 0;
                        this.balls[i].vel.x = 0;
                        if (this.mode == 2) {
                           this.shotLog.add(3, i, this.classifyDirection(this.balls[i].pos));
                        }

                        this.pocketedMask |= 1 << i;
                     }
                  } else {
                     // End-cushion contacts are logged as cushion 3 at the positive end and 0 at
                     // the negative end.
                     if (this.mode == 2) {
                        if (this.balls[i].pos.y > 0) {
                           this.shotLog.add(2, i, 3);
                        } else {
                           this.shotLog.add(2, i, 0);
                        }
                     }

                     // A ball that came from inside the table bounces in y like the side case; one
                     // already beyond the line has its x velocity reversed at half speed instead.
                     int previousY = this.balls[i].pos.y - this.balls[i].vel.y;
                     if (previousY >= -25600 && previousY <= 25600) {
                        this.balls[i].pos.y -= this.balls[i].vel.y;
                        this.balls[i].vel.y = -((this.balls[i].vel.y >> 1) + (this.balls[i].vel.y >> 2));
                        this.balls[i].pos.y += this.balls[i].vel.y;
                        int bounceY = this.balls[i].pos.y;
                        if (i == 0) {
                           if (this.balls[i].angle != 0) {
                              int spin = this.balls[i].angle;
                              if (bounceY < 0) {
                                 this.balls[i].vel.x += spin;
                              } else {
                                 this.balls[i].vel.x -= spin;
                              }

                              this.balls[i].angle = this.balls[i].angle >> 1;
                           }

                           this.balls[i].spinX = this.balls[i].spinX * 10 >> 6;
                           this.balls[i].spinY = this.balls[i].spinY * 10 >> 6;
                        }
                     } else {
                        this.balls[i].pos.x -= this.balls[i].vel.x;
                        this.balls[i].vel.x = -this.balls[i].vel.x >> 1;
                        this.balls[i].pos.x += this.balls[i].vel.x;
                     }
                  }
               }
            }
         }

         // Each pair of balls still on the table is tested once (other > i) when at least one of
         // them moves; only a contact that collide accepts plays the sound and counts.
         for (int i = 0; i < 16; ++i) {
            if ((this.balls[i].flags & 2) == 0) {
               for (int other = i + 1; other < 17; ++other) {
                  if ((this.balls[other].flags & 2) == 0
                     && (this.balls[i].isMoving() || this.balls[other].isMoving())
                     && this.balls[i].overlaps(this.balls[other]) != 0
                     && this.balls[i].collide(this.balls[other])) {
                     this.playSound(0);
                     // The first contact involving the cue ball fixes firstHitBall for scoring,
                     // whichever index the cue ball had in the pair.
                     if (this.firstHitBall == -1) {
                        if (i == 0) {
                           this.firstHitBall = other;
                        } else if (other == 0) {
                           this.firstHitBall = i;
                        }
                     }

                     if (this.mode == 2) {
                        this.shotLog.add(1, other, i);
                     }
                  }
               }
            }
         }

         // Friction runs only on balls still on the table, once per sub-step.
         for (int i = 16; i >= 0; --i) {
            if ((this.balls[i].flags & 2) == 0) {
               this.balls[i].applyFriction(50);
            }
         }
      }

      // Once everything is still, a cue ball that has sunk past z 1792 returns. In modes 0 and 1
      // it goes to spot 0, while in mode 2 the pocket is logged and the ball keeps its position.
      // In every mode the cue ball becomes in hand, and moving is forced to 1 for one more tick.
      if (moving == 0) {
         if ((this.balls[0].flags & 2) != 0) {
            if (this.balls[0].pos.z > 1792) {
               if (this.mode == 2) {
                  this.shotLog.add(3, 0, this.classifyDirection(this.balls[0].pos));
               } else if (this.mode == 0 || this.mode == 1) {
                  this.balls[0].setBody(this.rackPositions[0], this.rackPositions[1], -768);
                  this.balls[0].setVelocity(0, 0, 0);
                  this.balls[0].setSpin(0, 0);
               }

               // -3 is ~2, which clears only the potted bit.
               this.balls[0].flags &= -3;
               this.ballInHand = true;
               moving = 1;
            }
         } else if (this.mode == 2) {
            this.shotLog.addPosition(0, this.balls[0].pos);
         }
      }

      return moving;
   }

   /**
    * Numbers pockets 0..2 on the negative-x side and 3..5 on the positive side, from negative y
    * through the middle to positive y, matching the order of cushionPoints.
    */
   public final int classifyDirection(Vec3 position) {
      if (position.x > 0) {
         if (position.y < -12800) {
            return 3;
         }

         if (position.y > 12800) {
            return 5;
         }

         return 4;
      }

      if (position.y < -12800) {
         return 0;
      }

      if (position.y > 12800) {
         return 2;
      }

      return 1;
   }

   /**
    * Keeps the cue ball in hand within the placement area: behind the y of spot 1 and within the
    * semicircle of radius 4864 around spot 3.
    */
   private final void clampCueBall() {
      Vec3 position = this.balls[0].pos;
      // z is zeroed for the distance test and set back to the resting height before setPos.
      position.z = 0;
      if (position.y > this.rackPositions[3]) {
         position.y = this.rackPositions[3];
      }

      // |6400 - 1536| = 4864, the distance from spot 3 to spot 2 less one ball diameter.
      int radius = FixedMath.abs(this.rackPositions[4] - 1536);
      int radiusSq = radius * radius;
      Vec3 centre = new Vec3(this.rackPositions[6], this.rackPositions[7], 0);
      Vec3 offset = new Vec3();
      int dx = FixedMath.abs(position.x);
      int dy = FixedMath.abs(centre.y - position.y);
      // keep the cue ball inside the semicircle around the brown spot
      if (dx * dx + dy * dy > radiusSq) {
         // Projects the ball back onto the circle: (6000, -17066) lies 6000 from the centre,
         // beyond 4864, so it moves to about (4864, -17066).
         position.subtract(centre, offset);
         offset.normalize();
         offset.scale(radius);
         centre.add(offset, position);
      }

      // The overlap test runs with z = 0 on both this ball and the others.
      this.cueClear = this.isClearOfBalls(0);
      position.z = -768;
      this.balls[0].setPos(position);
   }

   /**
    * True when no other ball still on the table overlaps the given ball.
    */
   private final boolean isClearOfBalls(int ball) {
      for (int i = 16; i >= 0; --i) {
         if ((this.balls[i].flags & 2) == 0
            && i != ball
            && this.balls[i].overlaps(this.balls[ball]) != 0) {
            return false;
         }
      }

      return true;
   }

   private final boolean moveToFreePlace(int ball) {
      // Tries the spots of balls 16 down to 11 first.
      for (int spot = 6; spot >= 1; --spot) {
         this.balls[ball].setBody(this.rackPositions[spot * 2], this.rackPositions[spot * 2 + 1], -768);
         if (this.isClearOfBalls(ball)) {
            return true;
         }
      }

      // When every spot is taken, the ball starts from its own spot and steps 384 towards positive
      // y, restarting and reversing direction if it reaches 25600, until it is clear.
      this.resetBall(ball);
      int step = 384;
      Vec3 position = this.balls[ball].pos;

      do {
         position.y += step;
         if (position.y >= 25600) {
            this.resetBall(ball);
            step *= -1;
         }

         this.balls[ball].setPos(position);
      } while (!this.isClearOfBalls(ball));

      return true;
   }

   /**
    * Modes 0 and 1 move the ball to its own spot first; other modes test it where it lies. If it
    * overlaps another ball, it is moved to the first free place.
    */
   private final void placeBall(int ball) {
      switch (this.mode) {
         case 0:
         case 1:
            this.resetBall(ball);
            break;
         default:
            break;
      }

      if (!this.isClearOfBalls(ball)) {
         this.moveToFreePlace(ball);
      }
   }

   /**
    * Clears the potted bit and, for the cue ball and balls 11..16, returns the ball to its spot at
    * rest; balls 1..10 only lose the potted bit.
    */
   private final void resetBall(int ball) {
      this.balls[ball].flags &= -3;
      switch (ball) {
         case 0:
            this.balls[0].setBody(this.rackPositions[0], this.rackPositions[1], -768);
            this.balls[0].setVelocity(0, 0, 0);
            this.balls[0].setSpin(0, 0);
            break;
         case 11:
            this.balls[11].setBody(this.rackPositions[2], this.rackPositions[3], -768);
            this.balls[11].setVelocity(0, 0, 0);
            break;
         case 12:
            this.balls[12].setBody(this.rackPositions[4], this.rackPositions[5], -768);
            this.balls[12].setVelocity(0, 0, 0);
            break;
         case 13:
            this.balls[13].setBody(this.rackPositions[6], this.rackPositions[7], -768);
            this.balls[13].setVelocity(0, 0, 0);
            break;
         case 14:
            this.balls[14].setBody(0, 0, -768);
            this.balls[14].setVelocity(0, 0, 0);
            break;
         case 15:
            this.balls[15].setBody(0, this.rackPositions[11], -768);
            this.balls[15].setVelocity(0, 0, 0);
            break;
         case 16:
            this.balls[16].setBody(0, this.rackPositions[13], -768);
            this.balls[16].setVelocity(0, 0, 0);
            break;
         default:
            break;
      }
   }

   /**
    * Turns cueAngle towards the nearest ball still on the table among the reds, when the mask is
    * exactly the reds-on mask, or otherwise among balls 11..16. It returns 0 when none is found.
    */
   private final int findTarget() {
      int target = 0;
      Vec3 delta = new Vec3();
      int best = 1000000;
      int last = 17;
      int first;
      // An exact comparison: any other mask, including sequence masks, searches balls 11..16.
      if (this.activeBallMask == 1073743870) {
         first = 1;
         last = 11;
      } else {
         first = 11;
      }

      int ball;
      for (ball = first; ball < last; ++ball) {
         if ((this.balls[ball].flags & 2) == 0) {
            this.balls[0].pos.subtract(this.balls[ball].pos, delta);
            int distance = FixedMath.sqrt(delta.x * delta.x + delta.y * delta.y);
            if (distance < best) {
               best = distance;
               target = ball;
            }
         }
      }

      if (target == 0) {
         return 0;
      }

      // The angle is measured from the cue ball to the chosen ball.
      this.balls[target].pos.subtract(this.balls[0].pos, delta);
      this.cueAngle = FixedMath.atan2(delta.x, delta.y);
      return ball;
   }

   /**
    * Scores the finished shot for the shooter, applies fouls to the opponent, respots balls,
    * builds the next activeBallMask and saves the state. It returns 0 for a clean shot and 1 when
    * a wrong ball went in or was hit first.
    */
   private final int scoreShot() {
      int mask = this.activeBallMask;
      // Every scored shot counts towards the frame.
      ++shotsThisFrame;
      int potted = 0;
      int wrongFirst = 0;
      int legal = mask;
      // In sequence mode only the ball hit first counts as legal, and only if it is the ball that
      // is on.
      if ((mask & 536870912) != 0) {
         legal = 1 << this.firstHitBall & mask;
      }

      // A shot that hits nothing, or hits a ball outside the mask first, is a wrong-first foul.
      if (this.firstHitBall == -1) {
         wrongFirst = 1;
      } else if ((~mask & 1 << this.firstHitBall) != 0) {
         wrongFirst = 1;
      }

      // Pots split into legal and foul pots by the legal mask; the cue ball's bit 0 is outside
      // every mask built here, so potting it is always a foul pot.
      int legalPotted = this.pocketedMask & legal;
      int foulPotted = this.pocketedMask & ~legal;
      int value;
      // value starts as the highest ball involved in points (index - 9). A pot of ball 14 gives 5,
      // as does a first hit on 14 that is higher than any ball potted.
      if (this.pocketedMask != 0) {
         value = 0;
         int highest;
         // Stops at the highest potted ball from 11 up; it ends at 10 when only reds went in.
         for (highest = 16; highest > 10 && (this.pocketedMask & 1 << highest) == 0; --highest) {
         }

         if (this.firstHitBall > highest) {
            value = this.firstHitBall - 9;
         } else if (highest > 10) {
            value = highest - 9;
         }
      } else {
         value = this.firstHitBall - 9;
      }

      // In sequence mode the value is the ball that was on: the lowest on-bit in the mask if
      // nothing was hit, or the ball hit first if it was the one on.
      if ((mask & 536870912) != 0) {
         if (this.firstHitBall == -1) {
            for (int ball = 16; ball > 10; --ball) {
               if ((mask & 1 << ball) != 0) {
                  value = ball - 9;
               }
            }
         } else if ((mask & 1 << this.firstHitBall) != 0) {
            value = this.firstHitBall - 9;
         }
      }

      // A clean pot: reds are worth one each while the mask includes reds, e.g. two reds give 2.
      // Otherwise value holds the 2..7 of the ball potted. The shooter stays at the table.
      if (foulPotted == 0 && legalPotted != 0 && wrongFirst == 0) {
         if ((mask & 2046) != 0) {
            for (int ball = 10; ball > 0; --ball) {
               if ((this.pocketedMask & 1 << ball) != 0) {
                  ++value;
               }
            }
         }

         pointsWon[this.shooter] += value;
         this.pointsThisTurn += value;
         this.lastPlayer = this.shooter;
         potted = 1;
      } else {
         // A foul or miss is worth at least 4.
         if (value < 4) {
            value = 4;
         }

         // A plain miss passes the turn with a break or turn message; a foul gives the value to
         // the opponent. Hitting 16 first with reds on and nothing potted gives value 16 - 9 = 7.
         if (foulPotted == 0 && wrongFirst == 0) {
            if (this.pointsThisTurn > 0 && shotsThisFrame > 0) {
               this.showMessage(
                  new StringBuffer()
                     .append("Break: ")
                     .append(Integer.toString(this.pointsThisTurn))
                     .toString(),
                  0,
                  this.shooter,
                  -1
               );
               if (this.shooter == 0) {
                  breakScore = this.pointsThisTurn;
               }
            } else {
               this.showMessage(BitmapFont.getString(24), 0, this.shooter ^ 1, -1);
            }
         } else {
            pointsWon[this.shooter ^ 1] += value;
            this.showMessage(
               new StringBuffer()
                  .append("Foul: ")
                  .append(Integer.toString(value))
                  .append(" pts away")
                  .toString(),
               0,
               this.shooter,
               -1
            );
            if (this.shooter == 0) {
               breakScore = this.pointsThisTurn;
            }
         }

         // In career mode player 0's break only ever grows here.
         if (this.mode == 0 && this.shooter == 0 && breakScore < this.pointsThisTurn) {
            breakScore = this.pointsThisTurn;
         }

         this.lastPlayer = this.shooter;
         this.shooter ^= 1;
         this.fastForward = false;
         this.pointsThisTurn = 0;
      }

      // Only career mode keeps breakScore; other modes clear it after every shot.
      if (this.mode != 0) {
         breakScore = 0;
      }

      scoreLine = new StringBuffer()
         .append(Integer.toString(pointsWon[0]))
         .append(" ")
         .append(Integer.toString(framesWon[0]))
         .append("(")
         .append(Integer.toString(matchFrames))
         .append(")")
         .append(Integer.toString(framesWon[1]))
         .append(" ")
         .append(Integer.toString(pointsWon[1]))
         .toString();
      int remaining = 0;

      for (int ball = 16; ball >= 0; --ball) {
         // A potted ball from 11 up comes back when the ball on was any of 11..16 after a red,
         // when it was itself a foul pot, or, in sequence mode, when another ball was a foul pot
         // or the cue ball is in hand.
         if ((this.pocketedMask & 1 << ball) != 0
            && ball > 10
            && (
               (mask & 268435456) != 0
                  || (foulPotted & 1 << ball) != 0
                  || (mask & 536870912) != 0
                     && (foulPotted != 0 && (foulPotted & 1 << ball) == 0 || this.ballInHand)
            )) {
            this.placeBall(ball);
         }

         // remaining ends up with a bit for every ball still on the table, the cue ball included.
         if ((this.balls[ball].flags & 2) == 0) {
            remaining |= 1 << ball;
         }
      }

      int reds = 2046;
      int colours = 129024;
      // After a clean red pot any of 11..16 is on next. Otherwise reds are on while any remain,
      // and only when none remain does sequence mode start.
      if (potted != 0 && (mask & reds) != 0) {
         this.activeBallMask = colours | 268435456;
         this.colorBall = 268435456;
         this.updateBallOnIcon(-1);
      } else if ((remaining & reds) != 0) {
         // Reds mode: bits 1..10 plus the bit-30 marker, the same value startRound sets.
         this.activeBallMask = reds | 1073741824;
         this.colorBall = 16711680;
         this.updateBallOnIcon(-1);
      } else {
         // reds + 2 is bit 11; the loop shifts it up to the lowest ball from 11 that is still on
         // the table.
         this.activeBallMask = reds + 2 | 536870912;
         int shift = 0;

         // With 11 and 12 gone and 13 left, two shifts give shift 2.
         while ((this.activeBallMask & remaining) == 0 && shift < 32) {
            ++shift;
            this.activeBallMask <<= 1;
         }

         // The icon and colour change only while object balls remain.
         if (this.countActiveBalls() > 0) {
            this.colorBall = ballColors[shift + 2];
            this.activeBallMask |= 536870912;
            this.updateBallOnIcon(shift);
         }
      }

      // The save always reflects the position after the last scored shot.
      SaveManager.statsData.store(this.balls, this.shooter, pointsWon, this.ballInHand, breakShot, this.activeBallMask);
      this.storeMatch();
      // Points the next shooter's cue at the nearest legal ball.
      this.findTarget();
      if (foulPotted == 0 && wrongFirst == 0) {
         return 0;
      }

      return 1;
   }

   /**
    * Cuts the HUD icon for the ball on from images[12]. -1 derives the index from the mask,
    * counting up from bit 11 to the first set bit.
    */
   public void updateBallOnIcon(int colour) {
      this.ballIcon = null;
      if (colour == -1) {
         int shift = 0;

         for (int bit = 2048; (this.activeBallMask & bit) == 0 && shift < 32; ++shift) {
            bit <<= 1;
         }

         colour = shift;
      }

      // Bit 28 uses rectangle 8 and masks without bit 29 use rectangle 1; sequence masks use
      // rectangle colour + 2.
      if ((this.activeBallMask & 268435456) != 0) {
         this.ballIcon = Image.createImage(
            this.images[12],
            this.iconRects[32],
            this.iconRects[33],
            this.iconRects[34],
            this.iconRects[35],
            0
         );
      } else if ((this.activeBallMask & 536870912) == 0) {
         this.ballIcon = Image.createImage(
            this.images[12],
            this.iconRects[4],
            this.iconRects[5],
            this.iconRects[6],
            this.iconRects[7],
            0
         );
      } else {
         this.ballIcon = Image.createImage(
            this.images[12],
            this.iconRects[4 * (colour + 2)],
            this.iconRects[4 * (colour + 2) + 1],
            this.iconRects[4 * (colour + 2) + 2],
            this.iconRects[4 * (colour + 2) + 3],
            0
         );
      }
   }

   /**
    * Returns the player who can no longer catch up, or -1. That player trails by more than the
    * points left plus 4: a lead of 60 with 51 left exceeds 55, so 1 is returned.
    */
   private final int findBeatenPlayer() {
      int pointsLeft = this.countPointsLeft();
      int lead = pointsWon[0] - pointsWon[1];
      if (lead > 0) {
         if (lead > pointsLeft + 4) {
            return 1;
         }
      } else if (lead < 0 && -lead > pointsLeft + 4) {
         return 0;
      }

      return -1;
   }

   /**
    * Counts the points still on the table. Each red is worth 8 (itself plus the top ball at 7),
    * plus 27 for balls 11..16 once; with no reds it adds up the values still on the table.
    */
   private final int countPointsLeft() {
      int reds = 0;

      for (int i = 10; i > 0; --i) {
         if ((this.balls[i].flags & 2) == 0) {
            ++reds;
         }
      }

      // Three reds give 24 + 27 = 51; with no reds, 15 and 16 left give 6 + 7 = 13.
      int points = reds * 8;
      if (points != 0) {
         points += 27;
      } else {
         for (int i = 11; i < 17; ++i) {
            if ((this.balls[i].flags & 2) == 0) {
               points += i - 9;
            }
         }
      }

      return points;
   }

   /**
    * Mode 2's shot counter; scoring there is left to resolveTurn.
    */
   private final void countShots() {
      ++shotsThisFrame;
   }

   /**
    * Modes 0 and 1 score through scoreShot; mode 2 only counts the shot and leaves the judgement to
    * resolveTurn.
    */
   private final int processShot() {
      switch (this.mode) {
         case 0:
         case 1:
            return this.scoreShot();
         case 2:
            this.countShots();
            break;
         default:
            break;
      }

      return 0;
   }

   /**
    * Keeps the last five key codes and matches them against the cheat rows. The window must start
    * with '#' (KEY_POUND, 35), followed by the four codes of one row.
    */
   public final void recordKey(int keyCode) {
      int[] shifted = new int[5];
      System.arraycopy(keyHistory, 1, shifted, 0, 4);
      System.arraycopy(shifted, 0, keyHistory, 0, 4);
      keyHistory[4] = keyCode;
      // Only a window whose oldest entry is '#' is tested, so each code needs exactly four keys
      // after '#'.
      if (keyHistory[0] != 35) {
         return;
      }

      int code = 0;
      int matched = -1;
      boolean found = false;

      // A mismatch at any position moves on to the next row; reaching position 3 without one means
      // a match.
      while (!found && code < 5) {
         for (int i = 0; i < 4; ++i) {
            if (keyHistory[i + 1] != cheatCodes[code][i]) {
               ++code;
               break;
            }

            if (i == 3) {
               matched = code;
               found = true;
               break;
            }
         }
      }

      if (matched == -1) {
         return;
      }

      // While an overlay is open, only the same code entered again closes it, restoring the phase
      // saved by setPhase(9).
      if (this.debugOverlay != -1) {
         if (matched != this.debugOverlay) {
            return;
         }

         this.debugOverlay = -1;
         this.setPhase(this.savedPhase);
         return;
      }

      // Overlays and the debug view only react outside the menu state.
      boolean inGame = false;
      if (screenState != 0) {
         inGame = true;
      }

      switch (matched) {
         case 0:
            // Row 0 calls SaveManager.initMap in any state.
            SaveManager.initMap();
            break;
         case 1:
            if (inGame) {
               this.debugOverlay = 1;
               this.setPhase(9);
            }
            break;
         case 2:
            if (inGame) {
               this.debugOverlay = 2;
               this.setPhase(9);
            }
            break;
         case 3:
            if (inGame) {
               this.debugOverlay = 3;
               this.setPhase(9);
            }
            break;
         case 4:
            if (inGame) {
               // Row 4 cycles the frame-rate readout through 0..3.
               ++debugView;
               if (debugView > 3) {
                  debugView = 0;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Records every key for the cheat window, sets the held bit in keyMask and, outside play,
    * passes a normalised code to the menus. 1, 2, 5, 6 and 8 are the Canvas UP, LEFT, RIGHT, DOWN
    * and FIRE game actions, 9..12 are GAME_A..GAME_D, and 48..57 are the digit keys.
    */
   public final void keyPressed(int keyCode) {
      // On screen 34 outside play, -5 acts as -6.
      if (ScreenManager.currentId == 34 && screenState != 1 && keyCode == -5) {
         keyCode = -6;
      }

      // Screens 31, 32, 22 and 15 ignore -7.
      if (ScreenManager.currentId == 31 && keyCode == -7) {
         return;
      }

      if (ScreenManager.currentId == 32 && keyCode == -7) {
         return;
      }

      if (ScreenManager.currentId == 22 && keyCode == -7) {
         return;
      }

      if (ScreenManager.currentId == 15 && keyCode == -7) {
         return;
      }

      this.keyDown = true;
      this.recordKey(keyCode);
      switch (keyCode) {
         case -7:
            if (this.paused) {
               keyCode = -7;
               break;
            }

            // During the computer's roll with no message, -7 starts fast forward and the score
            // flash. Every unpaused press also sets quitPressed, which readKeys reports once as
            // -1.
            if (phase == 4 && !this.messageShown && this.shooter >= this.humanPlayers) {
               this.lastScoreSeen = 0;
               this.fastForward = true;
               this.scorePendingFlag = true;
            }

            this.quitPressed = true;
            keyCode = -7;
            break;
         // -6 dismisses a message in play and otherwise toggles pause.
         case -6:
            if (this.messageShown && screenState == 1) {
               this.dismissMessage();
            } else {
               this.paused = !this.paused;
            }

            keyCode = -6;
            break;
         // Each negative code shares a bit with the game action it is grouped with, and the code
         // is rewritten to that action (fire becomes '5') for the menus.
         case -5:
         case 8:
            this.keyMask |= 32;
            keyCode = 53;
            break;
         case -4:
         case 5:
            this.keyMask |= 16384;
            keyCode = 5;
            break;
         case -3:
         case 2:
            this.keyMask |= 8192;
            keyCode = 2;
            break;
         case -2:
         case 6:
            this.keyMask |= 4096;
            keyCode = 6;
            break;
         case -1:
         case 1:
            this.keyMask |= 2048;
            keyCode = 1;
            break;
         case 9:
            this.keyMask |= 65536;
            break;
         case 10:
            this.keyMask |= 131072;
            break;
         case 11:
            this.keyMask |= 262144;
            break;
         case 12:
            this.keyMask |= 524288;
            break;
         case 48:
            this.keyMask |= 1024;
            break;
         case 49:
            this.keyMask |= 64;
            break;
         case 50:
            this.keyMask |= 2;
            break;
         case 51:
            this.keyMask |= 128;
            break;
         case 52:
            this.keyMask |= 8;
            break;
         case 53:
            this.keyMask |= 32;
            keyCode = 53;
            break;
         case 54:
            this.keyMask |= 16;
            break;
         case 55:
            this.keyMask |= 256;
            break;
         case 56:
            this.keyMask |= 4;
            break;
         case 57:
            this.keyMask |= 512;
            break;
         default:
            break;
      }

      // In play, keys only feed keyMask; menu exceptions from bad codes are dropped.
      if (screenState != 1) {
         try {
            this.screens.handleKey(keyCode);
         } catch (ArrayIndexOutOfBoundsException ex) {
         } catch (NullPointerException ex) {
         }
      }
   }

   /**
    * Clears the bit that keyPressed set; each mask is its complement, e.g. -33 is ~32. -7 only
    * cancels quitPressed.
    */
   public final void keyReleased(int keyCode) {
      this.keyDown = false;
      switch (keyCode) {
         case -7:
            this.quitPressed = false;
            break;
         case -5:
         case 8:
            this.keyMask &= -33;
            break;
         case -4:
         case 5:
            this.keyMask &= -16385;
            break;
         case -3:
         case 2:
            this.keyMask &= -8193;
            break;
         case -2:
         case 6:
            this.keyMask &= -4097;
            break;
         case -1:
         case 1:
            this.keyMask &= -2049;
            break;
         case 9:
            this.keyMask &= -65537;
            break;
         case 10:
            this.keyMask &= -131073;
            break;
         case 11:
            this.keyMask &= -262145;
            break;
         case 12:
            this.keyMask &= -524289;
            break;
         case 48:
            this.keyMask &= -1025;
            break;
         case 49:
            this.keyMask &= -65;
            break;
         case 50:
            this.keyMask &= -3;
            break;
         case 51:
            this.keyMask &= -129;
            break;
         case 52:
            this.keyMask &= -9;
            break;
         case 53:
            this.keyMask &= -33;
            break;
         case 54:
            this.keyMask &= -17;
            break;
         case 55:
            this.keyMask &= -257;
            break;
         case 56:
            this.keyMask &= -5;
            break;
         case 57:
            this.keyMask &= -513;
            break;
         default:
            break;
      }
   }

   /**
    * Turns keyMask into this tick's keyHeld and keyNewPress. It runs once per tick before
    * updateAim, so new-press edges last exactly one tick.
    */
   private final void updateKeys() {
      for (int i = 19; i >= 0; --i) {
         this.keyPrevHeld[i] = this.keyHeld[i];
         this.keyHeld[i] = 0;
      }

      // The left/4 turn level ramps by 4 per tick up to 255, reaching it after 64 ticks, and
      // resets to 0 on release; right/6 in slot 18 works the same way.
      if ((this.keyMask & 8) == 0 && (this.keyMask & 8192) == 0) {
         this.keyHoldTicks[16] = 0;
      } else {
         this.keyHoldTicks[16] += 4;
         if (this.keyHoldTicks[16] > 255) {
            this.keyHoldTicks[16] = 255;
         }

         this.keyHeld[16] = this.keyHoldTicks[16];
      }

      if ((this.keyMask & 16) == 0 && (this.keyMask & 16384) == 0) {
         this.keyHoldTicks[18] = 0;
      } else {
         this.keyHoldTicks[18] += 4;
         if (this.keyHoldTicks[18] > 255) {
            this.keyHoldTicks[18] = 255;
         }

         this.keyHeld[18] = this.keyHoldTicks[18];
      }

      // Up/2 and down/8 are either on or off.
      if ((this.keyMask & 2) != 0 || (this.keyMask & 2048) != 0) {
         this.keyHeld[17] = 255;
      }

      if ((this.keyMask & 4) != 0 || (this.keyMask & 4096) != 0) {
         this.keyHeld[19] = 255;
      }

      if ((this.keyMask & 32) != 0) {
         this.keyHeld[0] = 255;
      }

      if ((this.keyMask & 64) != 0) {
         this.keyHeld[1] = 255;
      }

      if ((this.keyMask & 128) != 0) {
         this.keyHeld[2] = 255;
      }

      if ((this.keyMask & 256) != 0) {
         this.keyHeld[3] = 255;
      }

      if ((this.keyMask & 512) != 0) {
         this.keyHeld[4] = 255;
      }

      // A slot is a new press only on the tick it goes from 0 to non-zero.
      for (int i = 19; i >= 0; --i) {
         if (this.keyHeld[i] != 0 && this.keyPrevHeld[i] == 0) {
            this.keyNewPress[i] = this.keyHeld[i];
         } else {
            this.keyNewPress[i] = 0;
         }
      }
   }

   /**
    * Clears held and new-press levels and all mask bits; the ramp counters reset on the next
    * updateKeys.
    */
   private final void clearKeys() {
      for (int i = 19; i >= 0; --i) {
         this.keyNewPress[i] = 0;
         this.keyHeld[i] = 0;
      }

      this.keyMask = 0;
   }

   /**
    * Returns 1 for a new fire/5 press and -1 for a pending -7 press, which is used up here; with a
    * message showing, it returns 0 and leaves quitPressed for later.
    */
   private final int readKeys() {
      int action = 0;
      if (this.messageShown) {
         return action;
      }

      if (this.keyNewPress[0] != 0) {
         action = 1;
      }

      // Key 3 switches between overhead and cue-ball views, but only while aiming.
      if (this.keyNewPress[2] != 0 && phase == 0) {
         this.followCamera = !this.followCamera;
      }

      if (this.quitPressed) {
         action = -1;
         this.quitPressed = false;
      }

      return action;
   }

   /**
    * Moves a ball by 384 * speedFactor in one of four directions and leaves a velocity of 1 on
    * each axis.
    */
   private void nudgeBall(int ball, int direction) {
      int step = 384 * this.speedFactor;
      switch (direction) {
         case 0:
            this.balls[ball].pos.y -= step;
            break;
         case 1:
            this.balls[ball].pos.x += step;
            break;
         case 2:
            this.balls[ball].pos.y += step;
            break;
         case 3:
            this.balls[ball].pos.x -= step;
            break;
         default:
            break;
      }

      this.balls[ball].vel.x = 1;
      this.balls[ball].vel.y = 1;
   }

   /**
    * Runs the current phase's controls for a human, or the shot engine for the computer, then
    * places the camera. A message or a pending concede blocks all of this and stops fast forward.
    */
   private final void updateAim() {
      if (!this.messageShown && !gameOverPending) {
         int action = this.readKeys();
         // The shooter is the computer when its index is at or above humanPlayers, e.g. player 1
         // with one human.
         boolean computerTurn = this.shooter >= this.humanPlayers;
         if (!computerTurn) {
            this.fastForward = false;
         }

         switch (phase) {
            case 0:
               // Each phase first shows its tutorial page once and returns; the page's bit is
               // cleared so the phase runs normally afterwards.
               if ((this.tutorialFlags & 2) != 0 && !computerTurn) {
                  this.showMessage(null, 2, 0, -1);
                  this.tutorialFlags &= 29;
                  break;
               }

               // A new shot starts with no pots and no first hit, since scoreShot reads these
               // after the roll.
               this.pocketedMask = 0;
               this.firstHitBall = -1;
               if (computerTurn) {
                  int shotNumber = shotsThisFrame;
                  if (this.ballInHand) {
                     System.out.println("getting ballinhand shot");
                     this.shotEngine.findBestMove(shotNumber, this.activeBallMask, this.mode);
                     this.ballInHand = false;
                     // Bit 15 of the shot number tells planMove that placement was already done.
                     shotNumber |= 32768;
                  } else if (breakShot) {
                     this.cueAngle = 0;
                  }

                  this.shotEngine.planMove(shotNumber, this.activeBallMask);
                  this.shotEngine.readOutput(this.cueStart, this.cueDirection);
                  this.cueAngle = FixedMath.atan2(this.cueDirection.x, this.cueDirection.y);
                  this.setPhase(4);
                  // commitMove receives the difficulty and level after the phase has switched to
                  // rolling.
                  this.shotEngine.commitMove(this.difficulty, level);
                  break;
               }

               // Turning speed follows the ramp: with the key held 10 ticks at speedFactor 1,
               // keyHeld is 40 and the angle moves 20 per tick. Tilt moves (255 >> 6) = 3 per tick
               // when held.
               this.cueAngle += (this.keyHeld[16] - this.keyHeld[18]) * this.speedFactor >> 1;
               this.cueTilt += (this.keyHeld[17] - this.keyHeld[19]) * this.speedFactor >> 6;
               if (this.cueTilt > 0) {
                  this.cueTilt = 0;
               }

               if (this.cueTilt < -240) {
                  this.cueTilt = -240;
               }

               // The crowd strip scrolls with the turn at a quarter of the rate and wraps within
               // one screen width.
               crowdOffsetX += (this.keyHeld[16] - this.keyHeld[18]) * this.speedFactor >> 2;
               if (crowdOffsetX > screenWidth) {
                  crowdOffsetX -= screenWidth;
               } else if (crowdOffsetX < -screenWidth) {
                  crowdOffsetX += screenWidth;
               }

               // Confirming the aim opens spin selection with power 400 and all adjustments reset.
               if (action == 1) {
                  this.setPhase(1);
                  this.shotPower = 400;
                  this.spinX = 0;
                  this.spinY = 0;
                  this.aimOffset = 0;
                  action = 0;
               }

               // -1 goes back to placement while the cue ball is in hand, except in challenges.
               if (action == -1 && this.ballInHand && this.mode != 2) {
                  this.setPhase(5);
               }
               break;
            case 1:
               if ((this.tutorialFlags & 4) != 0 && !computerTurn) {
                  this.showMessage(null, 3, 0, -1);
                  this.tutorialFlags &= 27;
                  break;
               }

               // Spin moves one step per press; fire advances and -1 goes back.
               if (this.keyNewPress[16] != 0) {
                  --this.spinX;
               }

               if (this.keyNewPress[18] != 0) {
                  ++this.spinX;
               }

               if (this.keyNewPress[19] != 0) {
                  --this.spinY;
               }

               if (this.keyNewPress[17] != 0) {
                  ++this.spinY;
               }

               if (this.spinX > 3) {
                  this.spinX = 3;
               }

               if (this.spinX < -3) {
                  this.spinX = -3;
               }

               if (this.spinY > 3) {
                  this.spinY = 3;
               }

               if (this.spinY < -3) {
                  this.spinY = -3;
               }

               if (action == 1) {
                  this.setPhase(2);
               }

               if (action == -1) {
                  this.setPhase(0);
               }
               break;
            case 2:
               if ((this.tutorialFlags & 8) != 0 && !computerTurn) {
                  this.showMessage(null, 4, 0, -1);
                  this.tutorialFlags &= 23;
                  break;
               }

               // Offset moves one step per press within 0..6.
               if (this.keyNewPress[19] != 0) {
                  --this.aimOffset;
               }

               if (this.keyNewPress[17] != 0) {
                  ++this.aimOffset;
               }

               if (this.aimOffset < 0) {
                  this.aimOffset = 0;
               }

               if (this.aimOffset > 6) {
                  this.aimOffset = 6;
               }

               if (action == 1) {
                  this.setPhase(3);
               }

               if (action == -1) {
                  this.setPhase(1);
               }
               break;
            case 3: {
               // Unlike the other phases, the power page does not return early, so power can
               // change in the same tick.
               if ((this.tutorialFlags & 16) != 0 && !computerTurn) {
                  this.showMessage(null, 5, 0, -1);
                  this.tutorialFlags &= 239;
               }

               // Power changes by speedFactor * 16 per tick while up or down is held: from 400 to
               // 800 takes 25 ticks at factor 1.
               int previousPower = this.shotPower;
               if (this.keyHeld[19] != 0) {
                  this.shotPower -= this.speedFactor << 4;
               }

               if (this.keyHeld[17] != 0) {
                  this.shotPower += this.speedFactor << 4;
               }

               if (previousPower != this.shotPower) {
                  if (this.shotPower > 800) {
                     this.shotPower = 800;
                  }

                  if (this.shotPower < 16) {
                     this.shotPower = 16;
                  }
               }

               // Fire strikes the cue ball with all the chosen values and starts the roll.
               if (action == 1 && this.shotPower > 0) {
                  this.balls[0].strike(this.shotPower, this.cueAngle, this.spinX, this.spinY, this.aimOffset);
                  this.setPhase(4);
                  this.ballInHand = false;
                  this.shotPending = false;
               }

               if (action < 0) {
                  this.setPhase(2);
               }
               break;
            }
            case 4:
               // breakShot is cleared on the first rolling tick.
               if (breakShot) {
                  breakShot = false;
               }

               // Once the balls stop, the shot is scored and aiming resumes. A cue-ball pot counts
               // as a foul pot, so scoreShot shows a message, and dismissing it returns to
               // placement in modes 0 and 1.
               if (this.movingBalls == 0) {
                  if (this.ballInHand) {
                     if (this.mode == 2) {
                        this.setPhase(0);
                     } else {
                        this.setPhase(5);
                     }
                  }

                  this.processShot();
                  this.setPhase(0);
               }
               break;
            case 5: {
               if ((this.tutorialFlags & 1) != 0 && !computerTurn) {
                  this.showMessage(null, 1, 0, -1);
                  this.tutorialFlags &= 30;
                  break;
               }

               // The computer skips placement. It breaks from the spot; after a foul its cue ball
               // is placed when it aims.
               if (computerTurn) {
                  this.ballInHand &= !breakShot;
                  this.setPhase(0);
                  break;
               }

               // Placement moves the cue ball 384 per tick; the turning keys move it along y and
               // up/down along x, then clampCueBall keeps it in the area.
               int step = 384;
               Vec3 position = this.balls[0].pos;
               int moveX = 0;
               int moveY = 0;
               boolean moved = false;
               if (this.keyHeld[16] != 0) {
                  moveY = -step;
                  moved = true;
               }

               if (this.keyHeld[18] != 0) {
                  moveY = step;
                  moved = true;
               }

               if (this.keyHeld[19] != 0) {
                  moveX = -step;
                  moved = true;
               }

               if (this.keyHeld[17] != 0) {
                  moveX = step;
                  moved = true;
               }

               if (moved) {
                  this.balls[0].setBody(position.x + moveX, position.y + moveY, position.z);
                  this.clampCueBall();
               }

               // Placement can only be confirmed where the cue ball overlaps nothing.
               if (action == 1 && this.isClearOfBalls(0)) {
                  this.setPhase(0);
               }
               break;
            }
            case 9:
               // Overlays read raw keyMask bits instead of edges: bit 2 is key 2, bit 4 key 8, bit
               // 8 key 4 and bit 16 key 6.
               switch (this.debugOverlay) {
                  case 1:
                     if ((this.keyMask & 2) != 0) {
                        this.debugWinFrame = true;
                     }

                     if ((this.keyMask & 4) != 0) {
                        this.debugLoseFrame = true;
                     }
                     break;
                  case 2:
                     // Fire/5 steps to the next ball and -7 to the previous one, wrapping within
                     // 0..16.
                     if (action == 1) {
                        ++placementBall;
                        if (placementBall >= 17) {
                           placementBall = 0;
                        }
                     }

                     if (action == -1) {
                        --placementBall;
                        if (placementBall < 0) {
                           placementBall = 16;
                        }
                     }

                     if ((this.keyMask & 8) != 0) {
                        this.nudgeBall(placementBall, 0);
                     }

                     if ((this.keyMask & 2) != 0) {
                        this.nudgeBall(placementBall, 1);
                     }

                     if ((this.keyMask & 16) != 0) {
                        this.nudgeBall(placementBall, 2);
                     }

                     if ((this.keyMask & 4) != 0) {
                        this.nudgeBall(placementBall, 3);
                     }
                     break;
                  case 3:
                     if ((this.keyMask & 2) != 0) {
                        ++pointsWon[0];
                     }

                     if ((this.keyMask & 4) != 0) {
                        --pointsWon[0];
                     }
                     break;
                  default:
                     break;
               }
               break;
            default:
               break;
         }

         // Aim direction at scale 256, shortened by the tilt cosine, places the cue-ball camera.
         int dirX = FixedMath.dirX(this.cueAngle);
         int dirY = FixedMath.dirY(this.cueAngle);
         int tiltCos = FixedMath.cos(this.cueTilt);
         int tiltSin = FixedMath.sin(this.cueTilt);
         int lookX = dirX * tiltCos >> 8;
         int lookY = dirY * tiltCos >> 8;
         // Ball-in-hand always uses the overhead view.
         if (phase == 5) {
            this.followCamera = true;
         }

         if (this.followCamera) {
            this.camera.lookAt(this.eyeOffset, this.upVector);
            this.cameraDistance = 128;
         } else {
            // With the table still, the camera sits 48 units of look vector behind the cue ball,
            // raised by the tilt, and looks 4096 above it.
            if (this.movingBalls == 0 && (this.balls[0].flags & 2) == 0) {
               this.cameraDistance = 192;
               int back = this.cameraDistance >> 2;
               this.cameraPos.x = this.balls[0].pos.x - lookX * back;
               this.cameraPos.y = this.balls[0].pos.y - lookY * back;
               this.cameraPos.z = this.balls[0].pos.z + tiltSin * back;
               this.cameraTarget.x = this.balls[0].pos.x;
               this.cameraTarget.y = this.balls[0].pos.y;
               this.cameraTarget.z = this.balls[0].pos.z - 4096;
            } else {
               boolean offScreen = false;
               int width = screenWidth;
               int height = screenHeight;
               // While the tracked ball moves, the camera stays put unless that ball is behind the
               // camera or projects within 2 pixels of an edge.
               if (this.balls[this.cueTargetBall].vel.x != 0
                  || this.balls[this.cueTargetBall].vel.y != 0
                  || this.balls[this.cueTargetBall].vel.z != 0) {
                  this.camera.transform(this.balls[this.cueTargetBall].pos, this.cueStart);
                  if (this.cueStart.z < 0) {
                     offScreen = true;
                  }

                  // Projection in 8.8 fixed point: width << 7 is the screen centre and 512 is 2
                  // pixels.
                  int screenX = (this.cueStart.x << 8) * this.cameraDistance / this.cueStart.z + (width << 7);
                  int screenY = (this.cueStart.y << 8) * this.cameraDistance / this.cueStart.z + (height << 7);
                  if (screenX < 512 || screenX > (width << 8) - 512) {
                     offScreen = true;
                  }

                  if (screenY < 512 || screenY > (height << 8) - 512) {
                     offScreen = true;
                  }
               }

               // Fixed wide view of the table used when the tracked ball leaves the screen.
               if (offScreen) {
                  this.cameraPos.x = 0;
                  this.cameraPos.y = -43520;
                  this.cameraPos.z = -20500;
                  this.cameraTarget.x = 0;
                  this.cameraTarget.y = -8192;
                  this.cameraTarget.z = 0;
                  this.cameraDistance = 256;
               }
            }

            this.camera.lookAt(this.cameraPos, this.cameraTarget);
         }

         return;
      }

      this.fastForward = false;
   }

   /**
    * Called once per tick by tick, before any ball moves.
    */
   public final void updateInput() {
      this.updateKeys();
      if (screenState == 1) {
         this.updateAim();
      }
   }

   /**
    * Finds the nearest ball the cue ball would meet along cueAngle and writes the direction that
    * ball would travel into direction. It returns 0 when the line meets nothing.
    */
   private int findAimTarget(Vec3 direction) {
      int dirX = FixedMath.dirX(this.cueAngle);
      int dirY = FixedMath.dirY(this.cueAngle);
      int nearest = Integer.MAX_VALUE;
      int target = 0;
      int missSq = 0;
      // 93% of two radii, 1536 * 93 / 100 = 1428, is the miss distance still counted as a hit.
      int reach = 1536 * 93 / 100;
      int reachSq = reach * reach;

      for (int i = 16; i >= 1; --i) {
         if ((this.balls[i].flags & 2) == 0) {
            int dx = this.balls[i].pos.x - this.balls[0].pos.x;
            int dy = this.balls[i].pos.y - this.balls[0].pos.y;
            // Distance along the aim line, using a direction at scale 256; only balls ahead of the
            // cue ball and nearer than the best so far are considered.
            int along = dx * dirX + dy * dirY >> 8;
            if (along > 0 && along < nearest) {
               int offX = dx - (dirX * along >> 8);
               int offY = dy - (dirY * along >> 8);
               // The perpendicular offset must be under the reach in both components and in
               // squared length.
               if (offX < reach && offY < reach) {
                  int offSq = offX * offX + offY * offY;
                  if (offSq < reachSq && offSq >= 0) {
                     missSq = offSq;
                     nearest = along;
                     target = i;
                  }
               }
            }
         }
      }

      if (target != 0) {
         // The contact point is backed off from the closest approach along the line by a root of
         // reachSq - missSq.
         int contact = nearest - FixedMath.sqrt(reachSq - missSq >> 8);
         int hitX = this.balls[0].pos.x + (dirX * contact >> 8);
         int hitY = this.balls[0].pos.y + (dirY * contact >> 8);
         // The object ball travels from the cue ball's contact point through its own centre.
         direction.x = this.balls[target].pos.x - hitX;
         direction.y = this.balls[target].pos.y - hitY;
         direction.z = 0;
         direction.normalize();
      }

      return target;
   }

   /**
    * Painting happens in paint, called through the canvas repaint cycle.
    */
   private final void repaintAll() {
      this.repaint();
   }

   /**
    * Kind 0 is a banner with the player's name, or a blank name for -1. Other kinds load a
    * tutorial page, and only when tutorials are enabled. messageShown blocks aiming until the
    * message is dismissed.
    */
   private void showMessage(String text, int kind, int player, int extra) {
      this.messageText = text;
      messageKind = kind;
      this.messagePlayer = player;
      this.messageExtra = extra;
      if (messageKind != 0 && SaveManager.stateData.tutorialsEnabled) {
         tutorial = new TextPanel(ScreenManager.screenWidth, "/tutorialstrings.txt", messageKind);
      } else if (messageKind != 0 && !SaveManager.stateData.tutorialsEnabled) {
         this.messageShown = false;
         return;
      }

      this.messageShown = true;
   }

   /**
    * Closing a tutorial drops its panel, and tutorials are turned off once all five pages have
    * been seen.
    */
   private void dismissMessage() {
      if (messageKind != 0) {
         tutorial = null;
         if (this.tutorialFlags == 0) {
            SaveManager.stateData.tutorialsEnabled = false;
         }
      } else if (this.ballInHand && (this.mode == 0 || this.mode == 1)) {
         // Closing a banner while the cue ball is in hand returns to placement in modes 0 and 1.
         this.setPhase(5);
      }

      this.messageShown = false;
   }

   /**
    * Draws the HUD over the scene: name or score bar, the next-ball icon, phase indicators,
    * messages, soft-key labels and the optional frame-rate readout.
    */
   public final void paintHud(Graphics graphics) {
      boolean showHint = true;
      boolean showSkip = false;
      // The top bar and ball icon are hidden in challenges and while balls roll.
      if (this.mode != 2 && phase != 4) {
         int left = screenWidth / 10;
         int right = screenWidth - left;
         graphics.setColor(12466638);
         graphics.fillRect(left, this.hudY - 3, screenWidth - left * 2, BitmapFont.lineHeight + 6);
         // Anchor 33 is BOTTOM|HCENTER; the icon is centred (anchor 3) in the base bar.
         graphics.drawImage(this.images[9], screenWidth / 2, screenHeight, 33);
         graphics.drawImage(
            this.ballIcon,
            screenWidth / 2,
            screenHeight - this.images[9].getHeight() / 2,
            3
         );
         // Three shrinking bars point from the shooter's side towards their name.
         if (this.showName) {
            if (this.shooter == 0) {
               graphics.setColor(16776960);
               graphics.fillRect(left, this.hudY, 2, BitmapFont.lineHeight);
               graphics.fillRect(left + 3, this.hudY + 3, 2, BitmapFont.lineHeight - 6);
               graphics.fillRect(left + 6, this.hudY + 6, 2, BitmapFont.lineHeight - 12);
               BitmapFont.drawString(graphics, labelLeft, left + 13, this.hudY + 1, -1);
            } else {
               graphics.setColor(16776960);
               graphics.fillRect(right - 10, this.hudY + 6, 2, BitmapFont.lineHeight - 12);
               graphics.fillRect(right - 10 + 3, this.hudY + 3, 2, BitmapFont.lineHeight - 6);
               graphics.fillRect(right - 10 + 6, this.hudY, 2, BitmapFont.lineHeight);
               BitmapFont.drawString(
                  graphics,
                  labelRight,
                  right - 13 - BitmapFont.measure(labelRight),
                  this.hudY,
                  -1
               );
            }
         } else {
            BitmapFont.drawString(graphics, scoreLine, -1, this.hudY + 1, -1);
         }
      }

      int shortSide = screenWidth;
      if (shortSide > screenHeight) {
         shortSide = screenHeight;
      }

      int quarter = shortSide >> 2;
      int halfIcon = this.images[0].getWidth() >> 1;
      // The spin spot moves 2 pixels per step from the centre of the spin helper image drawn at
      // the top right.
      int spotX = screenWidth - halfIcon + (this.spinX << 1);
      int spotY = halfIcon - (this.spinY << 1);
      switch (phase) {
         case 0:
            if (this.ballInHand && this.mode != 2) {
               break;
            }

            showHint = false;
            break;
         case 1:
            graphics.drawImage(this.images[0], screenWidth, 0, 24);
            graphics.drawImage(this.images[2], spotX, spotY, 3);
            break;
         case 2: {
            // Five parallel guide lines, offset sideways by line * spread, are rotated by
            // aimOffset * 24.
            graphics.drawImage(this.images[0], screenWidth, halfIcon, 24);
            int sin = FixedMath.sin(this.aimOffset * 24);
            int cos = FixedMath.cos(this.aimOffset * 24);
            int originX = screenWidth - quarter / 2 + quarter / 4;
            int originY = quarter / 2 + quarter / 4;
            graphics.setColor(16760832);
            int spreadX = sin * 15;
            int spreadY = -cos * 15;

            for (int line = -2; line <= 2; ++line) {
               int x1 = originX - (cos * quarter * 5 + line * spreadX) / 4096;
               int y1 = originY - (sin * quarter * 5 + line * spreadY) / 4096;
               int x2 = originX - (cos * quarter * 12 + line * spreadX) / 4096;
               int y2 = originY - (sin * quarter * 12 + line * spreadY) / 4096;
               graphics.drawLine(x1, y1, x2, y2);
               graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
            }
            break;
         }
         case 3: {
            int barY = screenHeight / 5;
            int height = this.images[10].getHeight();
            // Power bar fill: height 60 at power 400 gives 30 rows, cropped from the bottom of the
            // inner image and drawn with its bottom aligned to the frame.
            int filled = height * this.shotPower / 800;
            this.images[11] = Image.createImage(
               this.images[10],
               0,
               height - filled,
               this.images[10].getWidth(),
               filled,
               0
            );
            graphics.drawImage(this.images[1], screenWidth - screenWidth / 16, barY, 17);
            graphics.drawImage(
               this.images[11],
               screenWidth - screenWidth / 16 - 1,
               barY + height - filled + 2,
               17
            );
            break;
         }
         case 4:
            if (this.shooter >= this.humanPlayers && !this.messageShown) {
               showSkip = true;
            }

            showHint = false;
            break;
         case 5: {
            int arrowColor;
            // The four placement arrows change colour when the cue ball overlaps another ball.
            if (this.cueClear) {
               arrowColor = 16777215;
            } else {
               arrowColor = 16711680;
            }

            graphics.setColor(arrowColor);
            int size = 7;
            int half = size / 2 + 1;
            int span = size * 2 + 1;
            int centreX = screenWidth - size;
            int centreY = size;

            for (int j = half; j > 0; --j) {
               graphics.drawLine(centreX - j, j, centreX + j, j);
               graphics.drawLine(screenWidth - j, centreY - j, screenWidth - j, centreY + j);
            }

            for (int j = half; j > 0; --j) {
               graphics.drawLine(centreX - j, span - j, centreX + j, span - j);
               graphics.drawLine(
                  screenWidth - (span - j),
                  centreY - j,
                  screenWidth - (span - j),
                  centreY + j
               );
            }

            showHint = false;
            break;
         }
         case 9:
            switch (this.debugOverlay) {
               case 1:
                  BitmapFont.drawString(graphics, "WIN/LOSE FRAME", 0, BitmapFont.lineHeight, -1);
                  BitmapFont.drawString(graphics, "PRESS 2 TO WIN", 0, BitmapFont.lineHeight * 2, -1);
                  BitmapFont.drawString(graphics, "PRESS 8 TO LOSE", 0, BitmapFont.lineHeight * 3, -1);
                  break;
               case 2:
                  BitmapFont.drawString(
                     graphics, "BALL PLACEMENT", 0, BitmapFont.lineHeight, -1
                  );
                  BitmapFont.drawString(
                     graphics,
                     new StringBuffer().append("Ball ").append(placementBall).toString(),
                     0,
                     BitmapFont.lineHeight * 2,
                     -1
                  );
                  BitmapFont.drawString(
                     graphics, "PRESS 2,4,6,8 TO MOVE BALL", 0, BitmapFont.lineHeight * 3, -1
                  );
                  BitmapFont.drawString(
                     graphics, "PRESS 5 TO CYCLE THROUGH BALLS", 0, BitmapFont.lineHeight * 4, -1
                  );
                  BitmapFont.drawString(
                     graphics,
                     new StringBuffer().append("X: ").append(this.balls[placementBall].pos.x).toString(),
                     0,
                     BitmapFont.lineHeight * 5,
                     -1
                  );
                  BitmapFont.drawString(
                     graphics,
                     new StringBuffer().append("Y: ").append(this.balls[placementBall].pos.y).toString(),
                     0,
                     BitmapFont.lineHeight * 6,
                     -1
                  );
                  break;
               case 3:
                  BitmapFont.drawString(graphics, "CHANGE SCORE", 0, BitmapFont.lineHeight, -1);
                  BitmapFont.drawString(
                     graphics, "PRESS 2 TO INCREASE", 0, BitmapFont.lineHeight * 2, -1
                  );
                  BitmapFont.drawString(
                     graphics, "PRESS 8 TO DECREASE", 0, BitmapFont.lineHeight * 3, -1
                  );
                  BitmapFont.drawString(
                     graphics,
                     new StringBuffer().append("Score = ").append(pointsWon[0]).toString(),
                     0,
                     BitmapFont.lineHeight * 4,
                     -1
                  );
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // Banners are boxed at the screen centre with the player's name above the text, the box
      // being the wider of the two plus one line height.
      if (this.messageShown && messageKind == 0) {
         String name;
         if (this.messagePlayer != -1) {
            name = BitmapFont.getString(
               playerIds[this.messagePlayer] * 2 + BitmapFont.glyphRange[1]
            );
         } else {
            name = " ";
         }

         int nameWidth = BitmapFont.measure(name);
         int textWidth = BitmapFont.measure(this.messageText);
         int widest;
         if (nameWidth > textWidth) {
            widest = nameWidth;
         } else {
            widest = textWidth;
         }

         int boxWidth = widest + BitmapFont.lineHeight;
         int boxHeight = BitmapFont.lineHeight * 3;
         int boxX = screenWidth / 2 - boxWidth / 2;
         int boxY = screenHeight / 2 - boxHeight / 2;
         graphics.setColor(16777215);
         graphics.fillRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
         graphics.setColor(4474026);
         graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
         BitmapFont.drawString(
            graphics, name, -1, screenHeight / 2 - BitmapFont.lineHeight, -1
         );
         BitmapFont.drawString(graphics, this.messageText, -1, screenHeight / 2, -1);
         hintIcon = 21;
         showHint = false;
      } else if (this.messageShown) {
         // Tutorial panels fill the screen width, centred vertically, with one line height per
         // text line.
         if (tutorial != null) {
            graphics.setColor(4474026);
            int panelWidth = screenWidth;
            int lines = tutorial.lineCount();
            int panelHeight = lines * BitmapFont.lineHeight;
            graphics.fillRect(0, (screenHeight >> 1) - (panelHeight >> 1), panelWidth, panelHeight);
            tutorial.paintLines(graphics, (screenHeight >> 1) - (panelHeight >> 1), 0, lines, -1);
            hintIcon = 21;
         }

         showHint = false;
      }

      // Soft-key labels at y 203: text 21 while a message shows, else 115 on the left; text 9 when
      // a hint applies, or 117 during the computer's roll, on the right.
      int leftLabel;
      if (this.messageShown) {
         leftLabel = 21;
      } else {
         leftLabel = 115;
      }

      BitmapFont.drawStringById(graphics, leftLabel, 0, 203, -1);
      int rightLabel = -1;
      if (showHint) {
         rightLabel = 9;
      } else if (showSkip) {
         rightLabel = 117;
      }

      if (rightLabel != -1) {
         BitmapFont.drawStringById(
            graphics,
            rightLabel,
            screenWidth - BitmapFont.measure(BitmapFont.getString(rightLabel)),
            203,
            -1
         );
      }

      graphics.setColor(16777215);
      // debugView 1 and 3 show FPS; 2 and 3 show milliseconds per frame.
      if (debugView == 1 || debugView == 3) {
         graphics.drawString(
            new StringBuffer().append("FPS = ").append(this.fps).toString(), 0, 10, 0
         );
      }

      if (debugView > 1) {
         graphics.drawString(
            new StringBuffer().append("MSPF= ").append(this.frameMs).toString(),
            0,
            10 + graphics.getFont().getHeight() * 2,
            0
         );
      }
   }

   /**
    * Fast-forward display: the first call after -7 draws text 114 and records player 1's score;
    * later calls draw a disc, with an outer ring when player 1's score has risen.
    */
   public final void drawScoreFlash(Graphics graphics) {
      if (this.scorePendingFlag) {
         this.lastScoreSeen = pointsWon[1];
         BitmapFont.drawStringById(graphics, 114, 1, BitmapFont.lineHeight, -1);
         this.scorePendingFlag = false;
         return;
      }

      if (this.lastScoreSeen == pointsWon[1]) {
         return;
      }

      int size = screenWidth / 5;
      // In modes 0 and 1, a rise is marked with a ring and the disc is coloured by
      // ballColors[gain], e.g. a gain of 1 uses entry 1.
      if (this.lastScoreSeen < pointsWon[1]) {
         switch (this.mode) {
            case 0:
            case 1:
               graphics.setColor(16777215);
               graphics.fillArc(screenWidth - (size + 1), size - 1, size / 2 + 2, size / 2 + 2, 0, 360);
               int gained = pointsWon[1] - this.lastScoreSeen;
               graphics.setColor(ballColors[gained]);
               this.lastScoreSeen = pointsWon[1];
               break;
            default:
               break;
         }
      }

      graphics.fillArc(screenWidth - size, size, size / 2, size / 2, 0, 360);
   }

   /**
    * Mirrors a point back across any cushion line it crossed: x = 13300 becomes 12300.
    */
   public final void clampPosition(Vec3 position) {
      if (position.x > 12800) {
         position.x = 12800 - (position.x - 12800);
      } else if (position.x < -12800) {
         position.x = -12800 - (position.x + 12800);
      }

      if (position.y > 25600) {
         position.y = 25600 - (position.y - 25600);
      } else if (position.y < -25600) {
         position.y = -25600 - (position.y + 25600);
      }
   }

   /**
    * True when the probe overlaps a radius-768 disc at any of the six pocket points; it stops the
    * guide markers at pockets.
    */
   public final boolean isBlocked(Puck probe) {
      Puck pocket = new Puck();
      pocket.setRadius(768);

      for (int i = 0; i < 6; ++i) {
         pocket.setPos(this.cushionPoints[i]);
         if (probe.overlaps(pocket) != 0) {
            return true;
         }
      }

      return false;
   }

   /**
    * Draws the crowd strip wrapped around the screen. Anchor 20 is TOP|LEFT; a negative offset
    * adds a copy to the right, and a positive one adds a copy whose right edge (anchor 24) is at
    * the offset.
    */
   public final void drawCrowd(Graphics g) {
      g.drawImage(this.images[13], crowdOffsetX, crowdOffsetY, 20);
      if (crowdOffsetX < 0) {
         g.drawImage(
            this.images[13], crowdOffsetX + this.images[13].getWidth(), crowdOffsetY, 20
         );
      } else if (crowdOffsetX > 0) {
         g.drawImage(this.images[13], crowdOffsetX, crowdOffsetY, 24);
      }
   }

   /**
    * Draws the loading bar, the menus or the 3D table. In play, the cached mesh image is redrawn
    * only when the camera moved; guide markers, balls and the HUD are then added on top.
    */
   public final void paint(Graphics graphics) {
      if (screenState == 2) {
         return;
      }

      try {
         // Bar geometry for 176x220: left 17, right 159 and top 209. At loadStep 5, progress is 5
         // * 140 / 10 = 70, and the white fill is 55 wide.
         if (loading) {
            int left = screenWidth / 10;
            int right = screenWidth - left;
            int top = screenHeight * 95 / 100;
            int bottom = top + screenHeight * 4 / 100;
            graphics.setColor(16711680);
            graphics.fillRect(left, top, right - left, bottom - top);
            int progress = loadStep * (right - left - 2) / 10;
            graphics.setColor(16777215);
            graphics.fillRect(left + 1, top + 1, progress - 15, bottom - (top + 2));
            return;
         }

         if (screenState == 1) {
            if (!this.assetsLoaded) {
               return;
            }

            // In fast forward, only the score flash is drawn, which saves rendering while the
            // computer's shot runs.
            if (this.fastForward) {
               this.drawScoreFlash(graphics);
               return;
            }

            int firstMesh = 0;
            int lastMesh = this.meshCount;
            boolean flat = false;
            this.camera.update();
            // The crowd strip rises and falls with the camera horizon.
            crowdOffsetY = (-this.camera.horizon >> 1) - (screenHeight >> 2);
            if (!this.camera.sameAs(this.cameraLast)) {
               Graphics buffer = this.backBuffer.getGraphics();
               buffer.setColor(3362414);
               buffer.fillRect(0, 0, screenWidth, screenHeight);
               if (!this.followCamera) {
                  this.drawCrowd(buffer);
               }

               // Meshes are drawn from last to first into the back buffer; shade varies with aim,
               // tilt and mesh index.
               for (int i = lastMesh - 1; i >= firstMesh; --i) {
                  int shade = this.cueAngle + this.cueTilt + i * 200;
                  this.meshes[i].draw(buffer, screenWidth, screenHeight, this.camera, this.cameraDistance, shade);
               }
            }

            graphics.drawImage(this.backBuffer, 0, 0, 0);
            Vec3 marker = new Vec3();
            Puck probe = new Puck();
            probe.setRadius(768);
            this.renderer.setCamera(screenWidth, screenHeight, this.camera);
            // The aim target is recomputed every paint, and the rolling camera in updateAim
            // follows it.
            this.cueTargetBall = this.findAimTarget(this.cueDirection);
            // Guide markers appear only while aiming: three markers from the cue ball in steps of
            // dirX/dirY << 3.
            if (phase == 0) {
               this.cueStart.x = this.balls[0].pos.x;
               this.cueStart.y = this.balls[0].pos.y;
               this.cueStart.z = this.balls[0].pos.z;
               int stepX = FixedMath.dirX(this.cueAngle) << 3;
               int stepY = FixedMath.dirY(this.cueAngle) << 3;

               for (int i = 2; i >= 0; --i) {
                  this.cueStart.x += stepX;
                  this.cueStart.y += stepY;
                  marker.x = this.cueStart.x;
                  marker.y = this.cueStart.y;
                  marker.z = this.cueStart.z;
                  probe.setPos(marker);
                  // The cue path stops at the target ball, or at a pocket when no ball is in line.
                  if (this.cueTargetBall != 0 ? probe.overlaps(this.balls[this.cueTargetBall]) != 0 : this.isBlocked(probe)) {
                     break;
                  }

                  this.clampPosition(marker);
                  int size;
                  // The marker matching blinkPhase is drawn at half size, making the path appear
                  // to blink along its length.
                  if (i == blinkPhase) {
                     size = 192;
                  } else {
                     size = 384;
                  }

                  this.renderer.addSprite(17 + i, marker, size, size, 12632319, this.cameraDistance, flat, this.landscape, this.perspective);
               }

               // A second set of three markers shows where the target ball will go, stopping at a
               // pocket.
               if (this.cueTargetBall != 0) {
                  int size = 384;
                  this.cueStart.x = this.balls[this.cueTargetBall].pos.x;
                  this.cueStart.y = this.balls[this.cueTargetBall].pos.y;
                  this.cueStart.z = this.balls[this.cueTargetBall].pos.z;
                  // cueDirection is scaled in place; findAimTarget rewrites it on the next paint
                  // whenever a target exists.
                  this.cueDirection.x <<= 3;
                  this.cueDirection.y <<= 3;

                  for (int i = 2; i >= 0; --i) {
                     this.cueStart.x += this.cueDirection.x;
                     this.cueStart.y += this.cueDirection.y;
                     marker.x = this.cueStart.x;
                     marker.y = this.cueStart.y;
                     marker.z = this.cueStart.z;
                     probe.setPos(marker);
                     if (this.isBlocked(probe)) {
                        break;
                     }

                     this.clampPosition(marker);
                     this.renderer.addSprite(20 + i, marker, size, size, 16776992, this.cameraDistance, flat, this.landscape, this.perspective);
                  }
               }
            }

            // Sprite ids 0..16 are the balls and 17..22 the markers; balls sunk to z 1024 or below
            // the table are left out.
            for (int i = 16; i >= 0; --i) {
               if (this.balls[i].pos.z < 1024) {
                  this.renderer.addSprite(
                     i,
                     this.balls[i].pos,
                     this.balls[i].radius,
                     this.balls[i].radius,
                     this.balls[i].color,
                     this.cameraDistance,
                     flat,
                     this.landscape,
                     this.perspective
                  );
               }
            }

            // Sprite light is the negated sine of the tilt.
            int light;
            if (flat) {
               light = 256;
            } else {
               light = -FixedMath.sin(this.cueTilt);
            }

            this.renderer.drawSprites(graphics, light, screenWidth, screenHeight);
            this.paintHud(graphics);
            // Recording the painted camera lets the next paint skip the mesh redraw if nothing
            // moved.
            this.cameraLast.copyFrom(this.camera);
         } else if (this.screens != null) {
            this.screens.paint(graphics);
         }
      } catch (Exception ex) {
      }

      graphics.setColor(0);
      graphics.fillRect(0, 299, 240, 305);
   }
}
