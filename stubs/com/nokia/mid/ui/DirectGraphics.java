// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the members
// that this game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{

    /** Turns the image: 90, 180 and 270 are counter-clockwise rotations, 8192 a horizontal flip. */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
