// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. Only the members
// that this game calls are here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen. In full-screen mode the host sends the soft keys to
 * keyPressed as -6 (left) and -7 (right).
 */
public abstract class FullCanvas extends Canvas
{

    /**
     * Commands can be added here; Nokia's FullCanvas throws IllegalStateException from addCommand.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
