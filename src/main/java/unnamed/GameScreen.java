/*
 * Runs the table-driven menu screens: the constructor sets the screen id and first selection,
 * onKey moves the selection or acts on the chosen entry, and paint draws the title, the items and
 * a selection bar. Each screen's entries come from ScreenTable.table[level], and each entry is
 * split by getLowBits into a target screen id and by getMidBits into an action or message id.
 * Choosing an entry writes GameController.screenId, prevScreenId, result and flags, plus
 * SaveManager state, for other code to read. On screen 31 paint counts ten seconds down, tick
 * raises timeUp at the end, and wantsBack reports it once.
 */
package unnamed;

import com.ixtatec.WSC2007.BIGPoolMIDP1;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen
{
    /**
     * Set by tick once screen 31's countdown ends, and cleared again by wantsBack.
     */
    public boolean  timeUp        = false;
    /**
     * Sum of PoolGameCanvas.frameDelta over the frames painted on screen 31, where 1000 units make
     * one displayed second.
     */
    private int     elapsed;
    /**
     * Makes the first paint set elapsed to 0, so the countdown starts at the first drawn frame and
     * not at construction.
     */
    private boolean firstFrame    = true;
    /**
     * Static, so one setting affects every instance; nothing in this file resets it, and while it
     * is true the bar is drawn at y 64 whatever the selection.
     */
    public static boolean showHighlight = false;
    /**
     * Like showHighlight, but the bar is drawn at y 80; showHighlight wins when both are set.
     */
    public static boolean showDimmed   = false;

    public GameScreen()
    {
        level = 0;
        param = 0;
    }

    public GameScreen(int screenId)
    {
        // level is the static Screen.level, which MenuList reads as Screen.level, so building any
        // screen changes it for every instance.
        level = screenId;
        if(level == 31)
        {
            // Screen 31 skips findNext and preselects entry 1 when sound is on and entry 2 when it
            // is off.
            param = SaveManager.stateData.soundEnabled ? 1 : 2;
            return;
        }
        if(level == 0)
        {
            if(BIGPoolMIDP1.catalogUrl != null)
            {
                ScreenTable.setFlag(0, 6, false);
                ScreenTable.bitFlag = 0;
            }
            GameController.menuMusic = true;
        }
        else if(level == 14 || level == 25 || level == 30)
        {
            GameController.menuMusic = false;
        }
        // The first selection is whatever findNext yields from index 0.
        param = findNext(level, 0);
    }

    public int onKey(int keyCode)
    {
        int nextParam;
        switch(keyCode)
        {
        // Codes 50, 53 and 56 are the keypad '2', '5' and '8' keys, so each move and select action
        // has a keypad key as well as a negative key code.
        case -2: 
        case 56: 
            nextParam = findNext(level, param);
            param = nextParam;
            break;

        case -1: 
        case 50: 
            nextParam = findPrev(level, param);
            param = nextParam;
            break;

        case 8: 
        case 53: 
        case -6: 
            // An entry sits at param + 2 in the screen's row; its low bits name the screen to open
            // and its middle bits the action.
            int nextScreen  = ScreenTable.getLowBits(ScreenTable.table[level][param + 2]);
            int actionCode  = ScreenTable.getMidBits(ScreenTable.table[level][param + 2]);
            // Unless a branch below changes it, a select returns 1 and leaves param at 1.
            nextParam = 1;
            // On screens 33 and 11, action 133 confirms a choice, and the outcome depends on where
            // the player came from. Arriving from screen 9 resets all saves and returns 3 at once,
            // skipping all the later steps.
            if((level == 33 || level == 11) && actionCode == 133)
            {
                PoolGameCanvas.inputLocked = false;
                if(GameController.prevScreenId == 9)
                {
                    SaveManager.resetAll();
                    GameController.screenId = 9;
                    return 3;
                }
                if(GameController.screenId == 11)
                {
                    GameController.result = 2;
                    // Returning -1 here also leaves param at -1 for this object.
                    nextParam = -1;
                }
                else if(GameController.prevScreenId == 1)
                {
                    GameController.flags |= ScreenTable.shiftBits(Inventory.levelIds[PoolGameCanvas.levelIndex], 15);
                    GameController.flags |= ScreenTable.shiftBits(0, 25);
                    SaveManager.stateData.gameInProgress = false;
                    SaveManager.statsData.reset();
                    SaveManager.levelData.reset();
                    nextScreen = 3;
                }
                else if(GameController.prevScreenId == 14 || GameController.prevScreenId == 30)
                {
                    SaveManager.writeSave();
                }
            }
            else if((level == 33 || level == 11) && (actionCode == 9 || actionCode == 134))
            {
                // Actions 9 and 134 go back to the previous screen and return 1 before
                // prevScreenId is overwritten, so going back does not record this screen.
                GameController.screenId = GameController.prevScreenId;
                return 1;
            }
            if(level == 31)
            {
                // On screen 31 the chosen entry sets the sound state directly, and it is not saved
                // here.
                if(actionCode == 16)
                    SaveManager.stateData.soundEnabled = true;
                else
                    SaveManager.stateData.soundEnabled = false;
            }
            else if(actionCode == 17 || actionCode == 16)
            {
                // Anywhere else the sound entry flips the setting and saves it at once. nextParam
                // stays at param, so the cursor stays on the entry, whose label paint redraws from
                // the new setting.
                SaveManager.stateData.soundEnabled = !SaveManager.stateData.soundEnabled;
                SaveManager.writeSave();
                nextParam = param;
            }
            if(level == 38)
            {
                if(actionCode == 0)
                {
                    // On screen 38, action 0 continues a game in progress on screen 1 and
                    // otherwise opens screen 36.
                    if(SaveManager.stateData.gameInProgress)
                        nextScreen = 1;
                    else
                        nextScreen = 36;
                }
            }
            else if(level == 1)
            {
                GameController.stateCode = 0;
                GameController.flags |= ScreenTable.shiftBits(1, 12);
                if(actionCode == 67)
                {
                    // Action 67 restores the scores and player ids of the stored match for the
                    // current level index.
                    MatchRecord settings = SaveManager.levelData.entryAt(PoolGameCanvas.levelIndex, 0);
                    PoolGameCanvas.playerScores[0]  = settings.framesWon[0];
                    PoolGameCanvas.playerScores[1]  = settings.framesWon[1];
                    // Scores are clamped at 0, and shotsTaken sums the clamped scores.
                    if(PoolGameCanvas.playerScores[0] < 0) PoolGameCanvas.playerScores[0] = 0;
                    if(PoolGameCanvas.playerScores[1] < 0) PoolGameCanvas.playerScores[1] = 0;
                    PoolGameCanvas.shotsTaken = PoolGameCanvas.playerScores[0] + PoolGameCanvas.playerScores[1];
                    GameController.flags |= ScreenTable.shiftBits(Inventory.levelIds[PoolGameCanvas.levelIndex], 15);
                    GameController.flags |= ScreenTable.shiftBits(settings.playerIds[0], 2);
                    GameController.flags |= ScreenTable.shiftBits(settings.playerIds[1], 7);
                    GameController.flags |= ScreenTable.shiftBits(1, 25);
                    GameController.result = 7;
                }
                else if(actionCode == 68)
                {
                    if(SaveManager.stateData.gameInProgress)
                    {
                        // With a game already in progress, action 68 goes to screen 33 instead of
                        // the requested screen, so the player must confirm before progress is
                        // reset.
                        nextScreen = 33;
                    }
                    else
                    {
                        GameController.flags |= ScreenTable.shiftBits(Inventory.levelIds[PoolGameCanvas.levelIndex], 15);
                        GameController.flags |= ScreenTable.shiftBits(0, 25);
                        SaveManager.statsData.reset();
                        SaveManager.levelData.reset();
                    }
                }
            }
            else if(level == 36)
            {
                GameController.stateCode = 0;
                GameController.flags |= ScreenTable.shiftBits(1, 12);
                GameController.flags |= ScreenTable.shiftBits(Inventory.levelIds[PoolGameCanvas.levelIndex], 15);
                GameController.flags |= ScreenTable.shiftBits(0, 25);
            }
            else if(level == 28)
            {
                GameController.stateCode = 2;
                GameController.flags |= ScreenTable.shiftBits(2, 17);
            }
            if(actionCode == 1)
            {
                GameController.stateCode = 1;
                GameController.flags |= ScreenTable.shiftBits(1, 12);
                GameController.flags |= ScreenTable.shiftBits(1, 15);
                // pick two different random values
                Random rnd = new Random();
                int p1 = rnd.nextInt() % 19;
                int p2;
                // Each value passes through MathUtil.wrap, and p2 is drawn again until it differs
                // from p1.
                for(p1 = MathUtil.wrap(p1); p1 == (p2 = MathUtil.wrap(rnd.nextInt() % 19)); )
                    ;
                GameController.flags |= ScreenTable.shiftBits(p1, 2);
                GameController.flags |= ScreenTable.shiftBits(p2, 7);
            }
            else if(actionCode == 20)
            {
                GameController.stateCode = 1;
                GameController.flags |= ScreenTable.shiftBits(2, 12);
            }
            // prevScreenId must be taken before screenId is overwritten, because the later checks
            // and the back and confirm branches read it.
            GameController.prevScreenId = GameController.screenId;
            GameController.screenId   = nextScreen;
            // Entering screen 12 sets GameController.result to 7 from screens 14, 30 and 25, and
            // to 1 from any other screen.
            if(GameController.screenId == 12)
            {
                int result = 1;
                if(level == 14 || level == 30)
                {
                    if(actionCode == 118)
                    {
                        showDimmed = true;
                        GameController.flags |= ScreenTable.shiftBits(1, 24);
                    }
                    else if(level == 30 && actionCode == 125)
                    {
                        GameController.flags |= ScreenTable.shiftBits(1, 25);
                    }
                    GameController.flags |= ScreenTable.shiftBits(0, 17);
                    result = 7;
                }
                else if(level == 25)
                {
                    if(actionCode == 22)
                    {
                        showHighlight = true;
                        // Both ball scores are zeroed in one chained assignment.
                        PoolGameCanvas.ballScores[0] = PoolGameCanvas.ballScores[1] = 0;
                        GameController.flags |= ScreenTable.shiftBits(1, 14);
                    }
                    result = 7;
                }
                GameController.result = result;
            }
            param = nextParam;
            break;

        default:
            break;
        }
        return param;
    }

    public void tick()
    {
        // Only screen 31 keeps time. With 10000 units the timer fires at about ten displayed
        // seconds.
        if(level != 31) return;
        if(elapsed >= 10000) timeUp = true;
    }

    public final boolean wantsBack()
    {
        // Reading the flag clears it, so one timeout gives exactly one true.
        if(timeUp) { timeUp = false; return true; }
        return false;
    }

    public int paint(Graphics g, int width, int height)
    {
        if(level == 31)
        {
            // Example: if elapsed is 3500, sec = 10 - 3 = 7, and integer division holds each
            // number for a full 1000 units.
            elapsed = firstFrame ? 0 : elapsed + PoolGameCanvas.frameDelta;
            firstFrame = false;
            int sec = 10 - elapsed / 1000;
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            String timerStr = new String(Integer.toString(sec) + TextFont.getString(140));
            TextFont.drawString(g, 139, -1, height - TextFont.lineHeight * 3);
            TextFont.drawText(g, timerStr, -1, height - TextFont.lineHeight * 2);
        }
        else if(GameController.background != null)
        {
            g.drawImage(GameController.background, width / 2, height / 2, 3);
        }
        // A title id of 132 is replaced by message 143 when the player came from screen 9 and by
        // 144 when they came from screen 1.
        if(ScreenTable.getMidBits(ScreenTable.table[level][2]) == 132)
        {
            if(GameController.prevScreenId == 9)
                TextFont.drawString(g, 143, -1, GameController.listTop);
            else if(GameController.prevScreenId == 1)
                TextFont.drawString(g, 144, -1, GameController.listTop);
            else
                TextFont.drawString(g,
                        ScreenTable.getMidBits(ScreenTable.table[level][2]),
                        -1, GameController.listTop);
        }
        else
        {
            TextFont.drawString(g,
                    ScreenTable.getMidBits(ScreenTable.table[level][2]),
                    -1, GameController.listTop);
        }
        int inx = 0;
        // item is the y of the next row, starting at listBottom and moving down one lineHeight per
        // visible entry.
        int item = GameController.listBottom;
        for(; inx < ScreenTable.getCount(level); ++inx)
        {
            // A hidden entry takes lineHeight off item, and the lineHeight added after the branch
            // gives it back, so it uses no row. Example: with entries 0 and 2 visible and 1
            // hidden, entry 2 is drawn one row below entry 0.
            if(ScreenTable.hasFlag(ScreenTable.bitFlag, level, inx) || ScreenTable.hasFlag(2, level, inx))
            {
                item -= TextFont.lineHeight;
            }
            else
            {
                if(inx == param)
                {
                    if(showHighlight)
                    {
                        g.setColor(12466638);
                        g.fillRect(0, 64, width, TextFont.lineHeight);
                    }
                    else if(showDimmed)
                    {
                        g.setColor(12466638);
                        g.fillRect(0, 80, width, TextFont.lineHeight);
                    }
                    else
                    {
                        g.setColor(12466638);
                        g.fillRect(0, item, width, TextFont.lineHeight);
                    }
                }
                int itemMsgId = ScreenTable.getMidBits(ScreenTable.table[level][inx + 1 + 1]);
                // Entries with ids 16 or 17 show the label that matches the current sound setting,
                // except on screen 31, where each shows its own label.
                if(itemMsgId == 16 || itemMsgId == 17)
                {
                    if(SaveManager.stateData.soundEnabled && level != 31)
                        TextFont.drawString(g, 16, -1, item);
                    else if(level != 31)
                        TextFont.drawString(g, 17, -1, item);
                    else
                        TextFont.drawString(g, itemMsgId, -1, item);
                }
                else if(itemMsgId == 128 || itemMsgId == 129)
                {
                    // Entries with ids 128 or 129 likewise show the label that matches the
                    // tutorials setting.
                    if(SaveManager.stateData.tutorialsEnabled)
                        TextFont.drawString(g, 128, -1, item);
                    else
                        TextFont.drawString(g, 129, -1, item);
                }
                else
                {
                    TextFont.drawString(g, itemMsgId, -1, item);
                }
                if(ScreenTable.hasFlag(2, level, inx))
                    item += TextFont.lineHeight;
            }
            item += TextFont.lineHeight;
        }
        // The result depends only on the screen id: 1, 2 or 4 for the listed screens and 0 for all
        // others.
        switch(level)
        {
        case 1: 
        case 9: 
        case 10: 
        case 13: 
        case 18: 
        case 36: 
        case 38: 
            return 1;

        case 0: 
        case 11: 
        case 14: 
        case 25: 
        case 30: 
        case 31: 
        case 33: 
            return 2;

        case 26: 
            return 4;

        default:
            return 0;
        }
    }
}
