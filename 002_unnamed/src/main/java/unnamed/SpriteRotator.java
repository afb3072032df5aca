/*
 * Paints the screen with a mirror or rotation by having appSettings draw into an offscreen image,
 * then drawing that image as a transformed Sprite at the top-left of target. The direction selects
 * both the image size and the transform, and quarter-turn directions need swapped dimensions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRotator {

        // Instead of transforming all of the points on the screen,
        // the screen is painted into an image which is then drawn
        // as a transformed sprite.

        public final void paintTransformed(Graphics target, int direction, AppSettings appSettings) {
          // The default is the swapped size, so a direction outside 1 to 7 gets a height-by-width
          // image drawn with transform 0, which is no transform.
          int targetWidth = appSettings.getHeight();
          int targetHeight = appSettings.getWidth();
          switch(direction) {
              case 1:
              case 2:
              case 5: targetWidth = appSettings.getWidth();
                      targetHeight = appSettings.getHeight();
                      break;
              case 3:
              case 4:
              case 6:
              // A 90 or 270 degree turn swaps the image's axes, so it must be painted
              // height-by-width to come out width-by-height.
              case 7: targetWidth = appSettings.getHeight();
                      targetHeight = appSettings.getWidth();
                      break;
            }
          Image toolkit = Image.createImage(targetWidth, targetHeight);
            Graphics g = toolkit.getGraphics();
            appSettings.paintScreen(g, targetWidth, targetHeight);
            Sprite s = new Sprite(toolkit);
            int transform = 0;
        switch(direction)
        {
                case 1: transform = Sprite.TRANS_MIRROR;
                        break;
                case 2: transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                case 3: transform = Sprite.TRANS_MIRROR_ROT270;
                        break;
                case 4: transform = Sprite.TRANS_MIRROR_ROT90;
                        break;
                case 5: transform = Sprite.TRANS_ROT180;
                        break;
                case 6: transform = Sprite.TRANS_ROT270;
                        break;
                case 7: transform = Sprite.TRANS_ROT90;
                        break;
        }
            s.setTransform(transform);
            // This comes after setTransform, which shifts the position, so the transformed image's
            // top-left corner lands at the origin.
            s.setPosition(0,0);
            s.paint(target);
        }
}
