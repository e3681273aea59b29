/*
 * Base screen of the game: it keeps the current scenario number and routes timer ticks, key events
 * and paints to abstract per-scenario methods that a subclass implements. A Timer started in
 * showNotify hands each tick to the event thread, where tick runs the scenario's update and then a
 * full-screen repaint. The busy flag, set by key handlers, paint and scenario changes, makes a
 * tick that finds it set do nothing. The held and pressed key flags are only cleared here, on each
 * scenario change, and are left to subclasses to set. Images come from one resource file whose PNG
 * bodies are stored back to back and are rebuilt into a shared buffer by loadImage.
 */
package unnamed;

import candy.CandyMidlet;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends FullCanvas
{

	/**
	 * Byte offset of each stored image body in the resource file. Every entry equals the previous
	 * offset plus the previous size (3593 + 3996 = 7589), so the bodies lie back to back with no
	 * gaps, which the relative skip in loadImage depends on.
	 */
	public static final int imageOffsets[] = {
			0, 3593, 7589, 11572, 15567, 19568, 23565, 27544, 31532, 35543, 
			39531, 43532, 47528, 51547, 55549, 59567, 63572, 67585, 71587, 75274, 
			78976, 84048, 89892, 91030, 92225, 94346, 98109, 101701, 105297, 108893, 
			112490, 116089, 119684, 123279, 126873, 130464, 134061, 134155, 134253, 134358, 
			134458, 134565, 134668, 134766, 134862, 134954, 135054, 138650, 138750, 142341, 
			142428, 142553, 142672, 142797, 142918, 175162, 178870, 179464, 180067, 180612, 
			181160, 181643, 182139, 182624, 183128, 183566, 184013, 184628, 185247, 189559, 
			194021, 198504, 198950, 199427, 199888, 200358, 200831, 201715
			};
	/**
	 * Body length of each image, parallel to imageOffsets; the largest, 32244, plus the 28 header
	 * and trailer bytes added around it, fits the 45000-byte buffer.
	 */
	public static final int imageSizes[] = {
			3593, 3996, 3983, 3995, 4001, 3997, 3979, 3988, 4011, 3988, 
			4001, 3996, 4019, 4002, 4018, 4005, 4013, 4002, 3687, 3702, 
			5072, 5844, 1138, 1195, 2121, 3763, 3592, 3596, 3596, 3597, 
			3599, 3595, 3595, 3594, 3591, 3597, 94, 98, 105, 100, 
			107, 103, 98, 96, 92, 100, 3596, 100, 3591, 87, 
			125, 119, 125, 121, 32244, 3708, 594, 603, 545, 548, 
			483, 496, 485, 504, 438, 447, 615, 619, 4312, 4462, 
			4483, 446, 477, 461, 470, 473, 884, 889
			};

    public BaseCanvas(CandyMidlet candyApp)
    {
        leftSoftHeld = false;
        leftSoftPressed = false;
        rightSoftHeld = false;
        upHeld = false;
        upPressed = false;
        leftHeld = false;
        leftPressed = false;
        rightHeld = false;
        rightPressed = false;
        downHeld = false;
        downPressed = false;
        fireHeld = false;
        firePressed = false;
        upRepeatTicks = 0;
        downRepeatTicks = 0;
        savedOption = false;
        refreshRects = new int[4][1];
        dataStream = null;
        midlet = candyApp;
        busy = false;
    }

    /**
     * Queues a dirty rectangle given as left, top, right, bottom on the 176 by 208 screen.
     * Inverted bounds are rejected before any clamping, then off-screen edges are clipped: (-5,
     * 10, 200, 50) is stored as 0, 10, 176, 50. A request for exactly the whole screen first
     * empties the queue, so it can follow another rectangle in the same tick without overflowing.
     */
    public final void setRefreshRect(int i, int j, int k, int l)
    {
        if(k < i || l < j)
        {
            System.out.println("error param at setRefreshRect()");
            return;
        }
        if(i == 0 && j == 0 && k == 176 && l == 208)
            refreshCount = 0;
        if(i < 0)
            i = 0;
        if(j < 0)
            j = 0;
        if(k > 176)
            k = 176;
        if(l > 208)
            l = 208;
        addRefreshRect(i, j, k, l);
    }

    /**
     * The table has room for a single rectangle, so a second one added before refreshCount is
     * reset by tick, a scenario change or a full-screen request throws.
     */
    private void addRefreshRect(int i, int j, int k, int l)
    {
        if(refreshCount == 1)
        {
            System.out.println("error: reach max refresh rect count,change ths max value");
            throw new ArrayIndexOutOfBoundsException("reach max refresh rect count,change ths max value");
        }
        refreshRects[0][refreshCount] = i;
        refreshRects[1][refreshCount] = k;
        refreshRects[2][refreshCount] = j;
        refreshRects[3][refreshCount] = l;
        refreshCount++;
    }

    /**
     * Sets busy so that a timer tick arriving meanwhile is skipped. Every held and pressed key
     * flag is cleared so that a key still down from the old scenario does not act in the new one;
     * the repeat counters and savedOption keep their values. Only a real change repaints, and
     * serviceRepaints draws the new scenario before the method returns.
     */
    public final void gotoScenario(int i)
    {
        busy = true;
        System.out.println("gotoScenario method gc now");
        System.gc();
        leftSoftHeld = false;
        leftSoftPressed = false;
        rightSoftHeld = false;
        upHeld = false;
        upPressed = false;
        leftHeld = false;
        leftPressed = false;
        rightHeld = false;
        rightPressed = false;
        downHeld = false;
        downPressed = false;
        fireHeld = false;
        firePressed = false;
        if(i != scenario)
        {
            scenario = i;
            refreshCount = 0;
            repaint(0, 0, 176, 208);
            serviceRepaints();
        }
        busy = false;
    }

    // Prepares the PNG signature and the start of the IHDR chunk
    private void initBuffer()
    {
        buffer = new byte[45000];
        buffer[0] = -119;
        buffer[1] = 80;
        buffer[2] = 78;
        buffer[3] = 71;
        buffer[4] = 13;
        buffer[5] = 10;
        buffer[6] = 26;
        buffer[7] = 10;
        buffer[8] = 0;
        buffer[9] = 0;
        buffer[10] = 0;
        buffer[11] = 13;
        buffer[12] = 73;
        buffer[13] = 72;
        buffer[14] = 68;
        buffer[15] = 82;
        lastImageIndex = -1;
    }

    /**
     * Opens the resource for a series of loadImage calls with flag set; resetting lastImageIndex
     * makes the first call skip from the start of the file by the absolute offset.
     */
    public final void openDataStream()
    {
        try
        {
            if(dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
            lastImageIndex = -1;
            dataStream = new DataInputStream(getClass().getResourceAsStream("/Candy.boq"));
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Also drops the image buffer, so the next loadImage allocates and prefixes a new one.
     */
    public final void closeDataStream()
    {
        clearBuffer();
        try
        {
            if(dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
        }
        catch(IOException ioexception) { }
    }

    // Reads one stored image body and completes it into a PNG with an IEND chunk.
    // With flag set, the open stream is read onwards from the last loaded image.
    public final Image loadImage(int i, boolean flag)
    {
        Image image = null;
        try
        {
            if(!flag)
                dataStream = new DataInputStream(getClass().getResourceAsStream("/Candy.boq"));
            if(buffer == null)
                initBuffer();
            int j;
            // In a series the stream sits just past the last image read, so only the gap to the
            // requested one is skipped: after image 0 (offset 0, size 3593), asking for image 2
            // skips 7589 - 0 - 3593 = 3996 bytes, the body of image 1. Images in one series must
            // therefore be requested in ascending index order.
            if(lastImageIndex < 0)
                j = imageOffsets[i];
            else
                j = imageOffsets[i] - imageOffsets[lastImageIndex] - imageSizes[lastImageIndex];
            // skipBytes may skip fewer bytes than asked, so it is repeated until the whole
            // distance is consumed.
            for(; j != 0; j -= dataStream.skipBytes(j));
            int size = imageSizes[i];
            // The body goes after the 16 prefix bytes set by initBuffer, and the 12 bytes written
            // after it end the image, which therefore spans size + 28 bytes.
            dataStream.readFully(buffer, 16, size);
            buffer[16 + size] = 0;
            buffer[17 + size] = 0;
            buffer[18 + size] = 0;
            buffer[19 + size] = 0;
            buffer[20 + size] = 73;
            buffer[21 + size] = 69;
            buffer[22 + size] = 78;
            buffer[23 + size] = 68;
            buffer[24 + size] = -82;
            buffer[25 + size] = 66;
            buffer[26 + size] = 96;
            buffer[27 + size] = -126;
            image = Image.createImage(buffer, 0, size + 28);
            // A one-off load closes its own stream, while in a series the stream stays open and
            // the index is kept for the next skip. On any failure the exception is printed and
            // null is returned.
            if(!flag)
            {
                dataStream.close();
                dataStream = null;
            } else
            {
                lastImageIndex = i;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return image;
    }

    public final void clearBuffer()
    {
        buffer = null;
    }

	/**
	 * The timer is cancelled and dropped so that showNotify creates a fresh one, and a running
	 * game in scenario 3 is moved to scenario 5, which tick routes to updatePause.
	 */
	public final void hideNotify() 
    {
        timer.cancel();
        timer = null;
        System.out.println("gameScreen hideNotify");
        if(scenario == 3)
            gotoScenario(5);
    }

    public final void showNotify() {
        // The null check keeps a second showNotify, without a hideNotify in between, from starting
        // another timer.
        if(timer == null)
        {
            timer = new Timer();
            // First tick after 100 ms, then every 60 ms, about 16 a second. The task hands the tick
            // to the event thread, which runs the key handlers too, so that no key changes the
            // state in the middle of an update.
            timer.schedule(new TimerTask() {

                private final Display display = Display.getDisplay(midlet);
                private final Runnable tickTask = new Runnable() {

                    public final void run() {
                    	tick();
                    }
                };

                public final void run() {
                	display.callSerially(tickTask);
                }
            }, 100L, 60L);
        }
        System.out.println("gameScreen showNotify");
    }

    private void tick() {
        // Skips the whole tick while a key handler, paint or scenario change holds the flag. Ticks
        // run on the event thread, after the key events queued before them.
        if(busy)
            return;
        busy = true;
        // The frame counter wraps to 0 on reaching 99,999,999; at one tick per 60 ms that takes
        // roughly 69 days.
        if(++frameCounter == 0x5f5e0ff)
            frameCounter = 0;
        // Scenarios 4, 12, 13 and 19 have no update step and change only through their key
        // handlers; scenario 7 just ends the application.
        switch(scenario)
        {
        case 1:
            updateTitle();
            break;

        case 2:
            updateHelp();
            break;

        case 3:
            updateGame();
            break;

        case 7:
            midlet.exitGame();
            break;

        case 8:
            updateSplash();
            break;

        case 9:
            updateLoading();
            break;

        case 10:
            updateAbout();
            break;

        case 15:
            updateSettings();
            break;

        case 11:
            updateGameOver();
            break;

        case 18:
            updateConfirm();
            break;

        case 16:
            updateStory();
            break;

        case 17:
            updateOpponentSelect();
            break;

        case 5:
        	updatePause();
        	break;

        default:
            break;
        }
        // The whole screen is repainted synchronously on every tick, and the refresh table is
        // emptied afterwards so the next tick starts with room for a rectangle.
        repaint(0, 0, 176, 208);
        serviceRepaints();
        refreshCount = 0;
        busy = false;
    }
    
    /**
     * Dispatches a press to the current scenario's handler with busy set, so no tick runs in
     * between. The handlers for scenarios 8, 11, 12 and 19 take no key code, so any key acts alike
     * there; scenario 13 opens the pause menu on any key, and scenarios without a case, such as 9,
     * ignore keys.
     */
    public final void keyPressed(int i)
    {
        busy = true;
        switch(scenario)
        {
        case 1:
            onTitleKeyPressed(i);
            break;

        case 2:
            onHelpKeyPressed(i);
            break;

        case 4:
            onHighScoresKeyPressed(i);
            break;

        case 19:
            onTrialOverKeyPressed();
            break;

        case 3:
            onGameKeyPressed(i);
            break;

        case 16:
            onStoryKeyPressed(i);
            break;

        case 17:
            onOpponentSelectKeyPressed(i);
            break;

        case 13:
            openPauseMenu();
            break;

        case 18:
            onConfirmKeyPressed(i);
            break;

        case 12:
            onRetryKeyPressed();
            break;

        case 5:
            onPauseKeyPressed(i);
            break;

        case 15:
            onSettingsKeyPressed(i);
            break;

        case 10:
            onAboutKeyPressed(i);
            break;

        case 8:
            onSplashKeyPressed();
            break;

        case 11:
            onGameOverKeyPressed();
            break;
        }
        busy = false;
    }

    /**
     * Releases reach only the scenarios listed here; scenarios 4, 8, 11, 12, 13 and 19 have press
     * handlers but no release handler.
     */
    public final void keyReleased(int i)
    {
        busy = true;
        switch(scenario)
        {
        case 1:
            onTitleKeyReleased(i);
            break;

        case 2:
            onHelpKeyReleased(i);
            break;

        case 3:
            onGameKeyReleased(i);
            break;

        case 16:
            onStoryKeyReleased(i);
            break;

        case 17:
            onOpponentSelectKeyReleased(i);
            break;

        case 18:
            onConfirmKeyReleased(i);
            break;

        case 5:
            onPauseKeyReleased(i);
            break;

        case 10:
            onAboutKeyReleased(i);
            break;

        case 15:
            onSettingsKeyReleased(i);
            break;

        }
        busy = false;
    }

    /**
     * Scenarios without a case here, including 11 and 12, draw nothing in this call.
     */
    public final void paint(Graphics graphics)
    {
        busy = true;
        switch(scenario)
        {
        case 4:
            paintHighScores(graphics);
            break;
            
        case 19:
            paintTrialOver(graphics);
            break;

        case 3:
            paintGame(graphics);
            break;

        case 16:
            paintStory(graphics);
            break;

        case 13:
            paintStatus(graphics);
            break;

        case 9:
            paintLoading(graphics);
            break;

        case 5:
            paintPause(graphics);
            break;

        case 17:
            paintOpponentSelect(graphics);
            break;

        case 15:
            paintSettings(graphics);
            break;

        case 2:
            paintHelp(graphics);
            break;

        case 10:
            paintAbout(graphics);
            break;

        case 18:
        	paintConfirm(graphics);
            break;

        case 1:
            paintTitle(graphics);
            break;

        case 8:
            paintSplash(graphics);
            break;
        }
        busy = false;
    }

    public abstract void paintTitle(Graphics graphics);

    public abstract void paintGame(Graphics graphics);

    public abstract void paintAbout(Graphics graphics);

    public abstract void paintTrialOver(Graphics graphics);

    public abstract void paintPause(Graphics graphics);

    public abstract void paintHelp(Graphics graphics);

    public abstract void paintConfirm(Graphics graphics);

    public abstract void paintStory(Graphics graphics);

    public abstract void paintSplash(Graphics graphics);

    public abstract void paintOpponentSelect(Graphics graphics);

    public abstract void paintStatus(Graphics graphics);

    public abstract void paintLoading(Graphics graphics);

    public abstract void paintSettings(Graphics graphics);

    public abstract void paintHighScores(Graphics graphics);

    public abstract void updateTitle();

    public abstract void updateGame();

    public abstract void updateAbout();

    public abstract void updateLoading();

    public abstract void updateHelp();

    public abstract void updateStory();

    public abstract void updateSplash();

    public abstract void updateGameOver();

    public abstract void updateOpponentSelect();

    public abstract void updateSettings();

    public abstract void updateConfirm();

    public abstract void updatePause();

    public abstract void onTitleKeyPressed(int i);

    public abstract void onGameKeyPressed(int i);

    public abstract void onGameOverKeyPressed();

    public abstract void onOpponentSelectKeyPressed(int i);

    public abstract void onHelpKeyPressed(int i);

    public abstract void onAboutKeyPressed(int i);

    public abstract void onRetryKeyPressed();

    public abstract void onPauseKeyPressed(int i);

    public abstract void onSettingsKeyPressed(int i);

    public abstract void onTrialOverKeyPressed();

    public abstract void openPauseMenu();

    public abstract void onStoryKeyPressed(int i);

    public abstract void onSplashKeyPressed();

    public abstract void onHighScoresKeyPressed(int i);

    public abstract void onConfirmKeyPressed(int i);

    public abstract void onTitleKeyReleased(int i);

    public abstract void onPauseKeyReleased(int i);

    public abstract void onOpponentSelectKeyReleased(int i);

    public abstract void onGameKeyReleased(int i);

    public abstract void onHelpKeyReleased(int i);

    public abstract void onAboutKeyReleased(int i);

    public abstract void onStoryKeyReleased(int i);

    public abstract void onSettingsKeyReleased(int i);

    public abstract void onConfirmKeyReleased(int i);

    public final void showScores()
    {
        midlet.showScoreScreen();
    }

    /**
     * The DirectGraphics wrapper is fetched on each call because the Graphics passed in can differ
     * between paints; k and l become the anchor and manipulation arguments of the Nokia drawImage
     * call.
     */
    public final void drawImageDirect(Image image, int i, int j, int k, int l, Graphics graphics)
    {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.drawImage(image, i, j, k, l);
    }

    public boolean leftSoftHeld;
    public boolean leftSoftPressed;
    public boolean rightSoftHeld;
    public boolean upHeld;
    public boolean upPressed;
    public boolean leftHeld;
    public boolean leftPressed;
    public boolean rightHeld;
    public boolean rightPressed;
    public boolean downHeld;
    public boolean downPressed;
    public boolean fireHeld;
    public boolean firePressed;
    public int upRepeatTicks;
    public int downRepeatTicks;
    public boolean savedOption;
    /**
     * One column per rectangle, rows holding left, right, top and bottom in that order.
     */
    private int refreshRects[][];
    public int refreshCount;
    /**
     * Number of the current scenario, on which tick, keyPressed, keyReleased and paint each
     * switch.
     */
    public int scenario;
    private Timer timer;
    private DataInputStream dataStream;
    private byte buffer[];
    /**
     * Index of the image the open stream was last read past, or -1 when the next read skips from
     * the start of the file.
     */
    private int lastImageIndex;
    private boolean busy;
    public int frameCounter;
    protected CandyMidlet midlet;
    public DirectGraphics directGraphics;
    
}
