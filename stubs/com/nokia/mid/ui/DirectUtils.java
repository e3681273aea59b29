// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the members
// that this game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{

    private DirectUtils()
    {
    }

    /** Wraps a Graphics; MIDP 2.0's drawRegion with a Sprite transform does the turning. */
    public static DirectGraphics getDirectGraphics(final Graphics graphics)
    {
        return new DirectGraphics() {

            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                int transform;
                switch(manipulation)
                {
                case 90: // counter-clockwise, so Sprite's clockwise 270
                    transform = Sprite.TRANS_ROT270;
                    break;

                case 180:
                    transform = Sprite.TRANS_ROT180;
                    break;

                case 270:
                    transform = Sprite.TRANS_ROT90;
                    break;

                case 8192: // FLIP_HORIZONTAL
                    transform = Sprite.TRANS_MIRROR;
                    break;

                // Any other value, such as a vertical flip or a flip combined with a turn, draws
                // unturned here, whereas Nokia's API applies such combinations.
                default:
                    transform = Sprite.TRANS_NONE;
                    break;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
