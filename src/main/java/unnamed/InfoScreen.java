/*
 * Shows the background, a title taken from the GameData.table row at Menu.selectedIndex, and two
 * values decoded from GameState.stateBits as text entries. On key codes -6, 8 or 53 it switches
 * GameState.screenId to the screen named in that row. All coordination goes through static state
 * in Menu and GameState.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends Screen
{
   public InfoScreen()
   {
      Menu.selectedIndex = 0;
   }
   
   public InfoScreen(final int selectedIndex)
   {
      Menu.selectedIndex = selectedIndex;
   }
   
   public final int handleKey(final int keyCode)
   {
      switch(keyCode)
      {
         case -6:
         case 8:
         case 53:
         {
            // Column 3 of the selected row gives the next screen. Screen 12 also sets the
            // bitMask(1, 14) bits in stateBits and sets result to 1.
            GameState.screenId = GameData.toScreenId(GameData.table[Menu.selectedIndex][3]);
            if(GameState.screenId == 12)
            {
               GameState.stateBits |= GameData.bitMask(1, 14);
               GameState.result = 1;
            }
            Menu.scrollOffset = 0;
            break;
         }
      }
      return -1;
   }
   
   public final void update()
   {
   }
   
   public final int paint(final Graphics graphics, final int width, final int height)
   {
      // Anchor 3 is HCENTER | VCENTER, so the image is centred on the given point.
      graphics.drawImage(GameState.background, width / 2, height / 2, 3);
      final int thirdHeight = height / 3;
      final int twoThirdsHeight = thirdHeight * 2;
      TextRenderer.drawText(graphics, GameData.toTextId(GameData.table[Menu.selectedIndex][2]), -1, GameState.rowHeight, -1);
      final int first = GameData.decodeFirst(GameState.stateBits);
      final int second = GameData.decodeSecond(GameState.stateBits);
      // Each decoded value n picks text textBase[1] + 2n, placed at one third of the height and
      // one line above two thirds.
      TextRenderer.drawText(graphics, TextRenderer.textBase[1] + first * 2, -1, thirdHeight, -1);
      TextRenderer.drawText(graphics, 12, -1, -1, -1);
      TextRenderer.drawText(graphics, TextRenderer.textBase[1] + second * 2, -1, twoThirdsHeight - TextRenderer.lineHeight, -1);
      // The return value depends only on the previous screen: 4 after screens 7, 19 or 20,
      // otherwise 5.
      if(GameState.prevScreenId == 7 || GameState.prevScreenId == 19 || GameState.prevScreenId == 20)
      {
         return 4;
      }
      return 5;
   }
}
