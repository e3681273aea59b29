/*
 * Entry point that creates the game canvas and the score form once, on the first startApp, and
 * then switches the display between them on request; the canvas begins in scenario 8.
 */
package candy;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.GameCanvas;
import unnamed.HighScoreForm;

public class CandyMidlet extends MIDlet
{

    public CandyMidlet()
    {
        started = false;
    }

    public final void startApp()
    {
        // The MIDP runtime calls startApp again when resuming from pause, so the screens and the
        // Display are built only the first time; later calls just show the canvas again.
        if(!started)
        {
            gameScreen = new GameCanvas(this);
            scoreScreen = new HighScoreForm("\u586B\u5199\u4FE1\u606F", this);
            display = Display.getDisplay(this);
            started = true;
            gameScreen.scenario = 8;
        }
        display.setCurrent(gameScreen);
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean flag1)
    {
        gameScreen = null;
        System.gc();
        notifyDestroyed();
    }

    public final void exitGame()
    {
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }

    public final void showScoreScreen()
    {
        display.setCurrent(scoreScreen);
    }

    public final void showGameScreen()
    {
        display.setCurrent(gameScreen);
    }

    private static Display display;
    public BaseCanvas gameScreen;
    public HighScoreForm scoreScreen;
    public boolean started;
}
