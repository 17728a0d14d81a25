package unnamed;

/*
Defines the level to play and stores wall based details
*/

public final class LevelLoader {

  
  /**
   * All fields except ballStarts and wallData are static, so a new instance resets state shared
   * with every other instance.
   */
  private static int mode;
  
  private static int wallCount;
  private Vec3 [] ballStarts;
  
  private static int [] colors;
  /**
   * Holds six ints per wall, as written by setWall: color, stops, x, y, degrees and association.
   * The association is -1 until a hit claims the wall.
   */
  private int [] wallData;
  
  // Number of balls in the level
  public static int ballCount;
  
  // Turn related stuff
  public static int turns;
  public static int turnsLeft;
  
  // Level to load
  public static int level;

  // Number of balls that hit a wall for scoring
  private static int wallHits;

  // Sets the initial mode
  public LevelLoader () {
    this(1);
  }
  
  // Sets the starting mode
  public LevelLoader(int startMode) {

    wallCount = 0;
    turnsLeft = 1;
    ballCount = 0;
    turns = 0;
    level = 0;

    // Set the game mode
    mode = startMode;
    wallHits = 0;
    
    // Stores colors & start positions
    colors = new int [15];
    // The 15 slots bound ballCount, and level 3 uses 12 of them.
    ballStarts = new Vec3 [15];
    
    // Stores wall details
    wallData = new int [16*6];
    
  }

  // Setup level and balls depending on the mode
  public final boolean startLevel (Ball [] inBall, int inLvl, int inMode) {
   
    // Set initial mode variables
    level = inLvl;
    mode = inMode;
    turns = 0;

    // Setup wall & flicker data
    switch(mode) {
      case 1:
        loadLevel(level);
        turnsLeft = 1;
        break;
      // Only mode 1 loads a level. Any other mode returns false and leaves the balls untouched.
      default:
    	return false;
    }
    
    // Setup / reset ball data
    for (int x = 0; x < ballCount; x++) {
      // ballStarts and colors are only refilled up to the loaded level's ballCount. Coordinates
      // are written as n*64.
      inBall[x].setPosition(ballStarts[x].x, ballStarts[x].y, ballStarts[x].z);
      inBall[x].setVelocity(0, 0, 0);
      inBall[x].setDirection(0, 0);
      // 768 is 12*64, the same magnitude as the starting z of -12*64.
      inBall[x].radius = 768;
      inBall[x].colorKey = colors[x];
      inBall[x].flags = 0;
    }
    return true;
  }
  
  // Resets the loaded level by reloading the ball data
  public final void reset(Ball [] inBall) {
    wallHits = 0;
    turns = 0;
    // startLevel reloads the walls and setWall clears each wall's association, so a reset starts
    // with no walls covered.
    startLevel(inBall, level, mode);
  }

  // Evaluates a board of balls: 2 = all walls covered, 1 = play on, 0 = failed
  public final int evaluate (int hitCount, int [] hits) {
    // wallHits restarts at 0 on every call, but associations made in earlier calls stay until the
    // level is reloaded.
    wallHits = 0; 
    int result = 2;

    // Calculate wall hits
    int ballIndex = 0;
    int ballHitColor;
    int ballHitX;
    int ballHitY;

    // Loop through all the hit events
    for (int x = 0; x < hitCount; x++) {
      ballIndex = x;

      // Store the hit details
      ballHitColor = hits[(ballIndex*3)+0];
      ballHitX     = hits[(ballIndex*3)+1];
      ballHitY     = hits[(ballIndex*3)+2];

      for(int y = 0; y < wallCount; y++) {

        // Check if we hit a wall for the first time
        if (matchWall(y, wallHits, ballHitColor, ballHitX, ballHitY)) {
          // The running hit count becomes the wall's association, so the n-th matched event marks
          // its wall with n-1. Each event claims at most one wall.
          wallHits++;
		  break;
        }
      }    
    }
        
    // Loop through and check all associated walls
    int currentWall = 0;
    int type = 0;
    int assocID = 0;
    int hitWall = 0;
    
    // Loop through and stop at the first wall that has not been covered
    for (int i = 0; i < wallCount; i++) {

      currentWall = i;
      type     = wallData[(currentWall*6)+4];
      assocID  = wallData[(currentWall*6)+5];
      
      // Not finished if a wall is not associated
      if (type != -1 && assocID == -1) {
        result = 1;
        break;
      }
    }
    
    // Loop through and fail if normal wall hits were exceeded
    for (int i = 0; i < wallCount-1; i++) {

      currentWall = i;
      hitWall     = wallData[(currentWall*6)+1];
      type     = wallData[(currentWall*6)+4];
      assocID  = wallData[(currentWall*6)+5]; 
      
      if (hitWall != -1) {
        // Fail has we are hitting normal to many times, or hitting the base touches
        if ((assocID >= wallData[(currentWall*6)+11] &&
             wallData[(currentWall*6)+11] != -1)            ||
             (type == -1 && assocID != -1)) {
          // A fail found here overrides the play-on result from the previous loop.
          result = 0;
        }
      } else if (type  == -1 && assocID != -1) {
        // Fail if we are hitting the base in the "just touch it" levels
        result = 0;
      }
    }

    // turns counts evaluations since the level started. With turnsLeft 1, the first unfinished
    // board already returns 0.
    turns++;
    if (result == 1) {

        // Fail when no turns are left, otherwise play on
        if ((turnsLeft - turns) < 1) {
          return 0;
        } else {
          return 1;
        }
    }

    return result;
  }
    
  // Tries to associate a ball hit with a wall
  private boolean matchWall (int index, int ballIndex, int color, int hitWallX, int hitWallY) {

    // Check we have enough data
    if (index >= 16) {
      return false;
    }
    
    // Check all the data except for the side if -1
    int wallEntry = index*6;
    
    // This wall data from this entry
    int wallColor = wallData[wallEntry+0];
    
    int wallX     = wallData[wallEntry+2];
    int wallY     = wallData[wallEntry+3];
    int assocID   = wallData[wallEntry+5];
    
    // If already associated, don't check for a match
    if (assocID != -1) {
      return false;
    }

    // Compare the ball and wall colors - an easy test first
    if (color != wallColor) {
      return false;
    }
    
    // If both normal ball touches & the x/y positions are the same
    if (hitWallX != wallX) {
      if (wallColor == 1) {
        if (hitWallX != wallY && wallY != -1) {
          return false;
        }
      } else {
        return false;
      }
    }

    // The x positions match at this point so check the y positions
    if (wallY != -1 && hitWallY != wallY) {
      // The hit y positions don't match - only type 1 may match them swapped
      if (color == 1) {
        if (hitWallY != wallX) {
          return false;
        }
      } else {
        return false;
      }
    }
    
    // We have (at this point) ensured that a ball at hitY and hitX would hit the wallPosition - associate
    wallData[wallEntry+5] = ballIndex;
    return true;
  }
  
  /**
   * Walls at index 16 or beyond are ignored, matching the 16*6 array.
   */
  private void setWall(int wall, int color, int degrees, int x, int y, int stops) {
	// Check we have enough data
	if (wall >= 16) {
	  return;
	}
	
	// Check all the data except for the side if -1
	int wallEntry = wall*6;
	
	// This wall data from this entry
	wallData[wallEntry+0] = color;
	wallData[wallEntry+1] = stops;
	wallData[wallEntry+2] = x;
	wallData[wallEntry+3] = y;
	wallData[wallEntry+4] = degrees;
	wallData[wallEntry+5] = -1;
  }
  
  // Loads the level based on the specified level and mode
  private final void loadLevel(int inLevel) {
    // An unknown level leaves the previous counts, walls and starts in place.
    switch(inLevel) {
    
    case 0:
    	ballCount = 4;
  	  	wallCount = 6;
	  	
	  	ballStarts[0]   = new Vec3(-100*64, 320*64, -12*64);
	  	ballStarts[1]   = new Vec3(188*64,  388*64, -12*64);
	  	ballStarts[2]   = new Vec3(128*64,  388*64, -12*64);
	  	ballStarts[3]   = new Vec3(128*64,  352*64, -12*64);
	  	
	  	setWall(0, 2, 0, 0, 0, 1);
	  	setWall(1, 1, 0, 0, 1, 1);
	  	
	  	setWall(2, 3, 0, 1, 5, 1);
	  	setWall(3, 3, -1, 0, -1, -1);
	  	
	  	// False walls
	  	setWall(4, 1, -1, 0, 2, -1);
	  	setWall(5, 1, -1, 0, 3, -1);

	  	// Set colors
	  	colors[0] = 16777184;
	  	colors[1] = 16711680;
	  	colors[2] = 41984;
	  	colors[3] = 4210943;
	  	break;
	  	
    case 1:
    	ballCount = 4;
    	wallCount = 10;
	  	
	  	ballStarts[0]   = new Vec3(  0,     0*64, -12*64);
	  	ballStarts[1]   = new Vec3(-188*64,  12*64, -12*64);
	  	ballStarts[2]   = new Vec3(164*64, -48*64, -12*64);
	  	ballStarts[3]   = new Vec3(100*64, -200*64, -12*64);
	  	
	  	setWall(0, 2, 0, 0, 1, 1);
	  	setWall(1, 2, 0, 0, 0, 1);
	  	
	  	setWall(2, 2, 0, 0, 5, 1);
	  	setWall(3, 2, 0, 0, 2, 1);
	  	setWall(4, 2, 0, 0, 3, 1);
	  	
	  	setWall(5, 1, 0, 0, 1, 1);
	  	setWall(6, 3, 0, 1, 1, 1);
	  	
	  	setWall(7, 3, -1, 0, -1, -1);
	  	
	  	// False walls
	  	setWall(8, 1, -1, 0, 2, -1);
	  	setWall(9, 1, -1, 0, 3, -1);

	  	// Set colors
	  	colors[0] = 16777184;
	  	colors[1] = 0;
	  	colors[2] = 16711680;
	  	colors[3] = 16711680;
	  	break;
	  	
    case 2:
    	ballCount = 4;
    	wallCount = 5;
	  	
	  	ballStarts[0]   = new Vec3(188*64, -17066, -12*64);
	  	ballStarts[1]   = new Vec3(188*64, -36*64,  -12*64);
	  	ballStarts[2]   = new Vec3(176*64,  0*64, -12*64);
	  	ballStarts[3]   = new Vec3(-176*64, 388*64, -12*64);
	  		  	
	  	setWall(0, 1, 0, 0, 1, 1);
	  	setWall(1, 1, 0, 1, 2, 1);
	  	
	  	setWall(2, 3, 0, 1, 4, 1);
	  	setWall(3, 3, 0, 3, 2, 1);	  	
	  	
	  	setWall(4, 3, -1, 0, -1, -1);

	  	// Set colors
	  	colors[0] = 16777184;
	  	colors[1] = 16711680;
	  	colors[2] = 41984;
	  	colors[3] = 16711680;
	  	break;
    	
    case 3:
    	ballCount = 3*4;
    	wallCount = 3;
	  	
	  	ballStarts[0]   = new Vec3(100*64, 200*64, -12*64);
	  	ballStarts[1]   = new Vec3(0*64, -200*64, -12*64);
	  	ballStarts[2]   = new Vec3(0*64,  -4266, -12*64);
	  	ballStarts[3]   = new Vec3(0*64, -8533, -12*64);
	  	
	  	ballStarts[4]   = new Vec3(0*64, 0*64, -12*64);
	  	ballStarts[5]   = new Vec3( 50*64,     0*64, -12*64);
	  	ballStarts[6]   = new Vec3(100*64,     0*64, -12*64);
	  	ballStarts[7]   = new Vec3(150*64,     0*64, -12*64);
	  	
	  	ballStarts[8]   = new Vec3(188*64,     0*64, -12*64);
	  	ballStarts[9]   = new Vec3(188*64,  -4266, -12*64);
	  	ballStarts[10]  = new Vec3(188*64, -8533, -12*64);
	  	ballStarts[11]  = new Vec3(188*64, -200*64, -12*64);
	  		  	
	  	setWall(0, 4, 0, 0, 3, 1);
	  	setWall(1, 1, -1, 0, -1, -1);
	  	setWall(2, 3, -1, 0, -1, -1);	  		  	

	  	// Set colors
	  	colors[0] = 16777184;
	  	colors[1] = 16711680;
	  	colors[2] = 16711680;
	  	colors[3] = 16711680;
	  		  	 
	  	colors[4] = 16711680;
	  	colors[5] = 16711680;
	  	colors[6] = 16711680;
	  	colors[7] = 16711680;
	  	
	  	colors[8] = 16711680;
	  	colors[9] = 16711680;
	  	colors[10] = 16711680;
	  	colors[11] = 16711680;
	  	break;
	  	
    case 4:
       	ballCount = 3;
    	wallCount = 5;
	  	
	  	ballStarts[0]   = new Vec3( 0*64, 388*64, -12*64);
    	ballStarts[1]   = new Vec3(188*64, 388*64, -12*64);
	  	ballStarts[2]   = new Vec3(-188*64, 388*64, -12*64);
	  	
	  	setWall(0, 1, 0, 0, 1, 1);
	  	setWall(1, 3, 0, 1, -1, 1);
	  	
	  	setWall(2, 1, 0, 0, 2, 1);
	  	setWall(3, 3, 0, 2, -1, 1);
	  	setWall(4, 3, -1, 0, -1, -1);

    	// Set colors
    	colors[0] = 16777184;
    	
    	colors[1] = 16711680;
    	colors[2] = 41984;
      	break;  	
    }
  }  
}
