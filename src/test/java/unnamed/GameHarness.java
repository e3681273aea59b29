/*
 * Boots CandyMidlet in MicroEmulator's headless host, keeps the running MIDlet and its game
 * canvas, and drives the canvas by calling its key handlers and then waiting on its frame counter,
 * so key timing follows the game's ticks rather than wall time. The reflection helpers reach
 * private fields and methods by climbing the class chain. Screen is a Graphics that keeps only the
 * strings and images a paint draws, so a test can read a screen as text. start must run before
 * anything touches midlet or game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import candy.CandyMidlet;

/**
 * Starts the game in MicroEmulator's headless host and drives it with keys held across timer
 * ticks, as a player would.
 */
public abstract class GameHarness
{
  // The default device's key codes
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

  CandyMidlet midlet;
  GameCanvas game;

  void start()
  {
    // Record stores are kept in memory, and the MIDlet is loaded by the system class loader, so
    // CandyMidlet and GameCanvas here are the same classes the emulator runs, which the casts on
    // the next two lines need.
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "candy.CandyMidlet"});
    midlet = (CandyMidlet) MIDletBridge.getCurrentMIDlet();
    game = (GameCanvas) midlet.gameScreen;
  }

  /** Starts, skips the splash with three keys and waits for the title. */
  void startAtTitle()
  {
    start();
    for (int k = 0; k < 3; ++k)
      game.keyPressed(FIRE);
    waitUntil(() -> game.scenario == 1);
  }

  @After
  public void stop()
  {
    // Once a test has ended the game itself, the launcher is current instead, and exiting again is
    // skipped.
    if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
      midlet.exitGame();
  }

  /**
   * The MIDlet has left and the emulator's launcher, started in its place on the thread that
   * ended it, has finished starting, so that a new start can't race with it.
   */
  boolean ended()
  {
    try
    {
      Object current = field(MIDletBridge.class, "currentMIDlet").get(null);
      // The launcher is a MIDlet too; it counts as started once its own getCurrentMIDlet gives
      // back itself.
      return current instanceof Launcher && ((Launcher) current).getCurrentMIDlet() == current;
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  static void waitUntil(BooleanSupplier condition)
  {
    // The condition is tested before the deadline, so one already true returns at once; otherwise
    // it is polled every 5 ms and the test fails with timed out after 20 seconds.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean())
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  void ticks(int n)
  {
    // Counts from the frame seen now: from 40 with n = 3 it returns once frameCounter reaches 43
    // or more, and polling can overshoot.
    int from = game.frameCounter;
    waitUntil(() -> game.frameCounter >= from + n);
  }

  /** Holds the key until the tick after the one that saw it has ended too. */
  void key(int code)
  {
    hold(code, 3);
  }

  void hold(int code, int n)
  {
    // Longer holds act as a held key; the help test holds DOWN for more ticks than there are lines
    // to scroll.
    game.keyPressed(code);
    ticks(n);
    game.keyReleased(code);
  }

  void keys(int code, int times)
  {
    for (int k = 0; k < times; ++k)
      key(code);
  }

  /** Moves right along the title menu to the item, then fires. */
  void open(int item)
  {
    while (geti(game, "mainMenuIndex") != item)
      key(RIGHT);
    key(FIRE);
  }

  /** Story mode against the first opponent, paged through its dialog to a settled board. */
  void enterGame()
  {
    open(0);
    key(FIRE);
    // Each FIRE pages the opponent's story until the game leaves scenario 16, and the board is
    // then left to reach phase 1, the phase in which RulesTest makes its moves.
    while (game.scenario == 16)
      key(FIRE);
    assertEquals(3, game.scenario);
    waitUntil(() -> geti(game, "phase") == 1);
  }

  /** Every candy kind 1 or 2 like a chessboard, so that no two neighbours match. */
  static void checker(Candy[][] board)
  {
    // The board is taken to be 11 by 11; cell (0, 0) gets kind 1, while (0, 1) and (1, 0) get kind
    // 2.
    for (int row = 0; row < 11; ++row)
      for (int col = 0; col < 11; ++col)
        board[row][col].kind = (row + col) % 2 + 1;
  }

  /** A second canvas of the running MIDlet, never shown, loaded by one tick of scenario 9. */
  GameCanvas loaded()
  {
    // Scenario 9 is the loading screen JobsTest paints; one tick called here, on the test thread
    // and outside the game's timer, runs its load.
    GameCanvas canvas = new GameCanvas(midlet);
    canvas.scenario = 9;
    call(canvas, "tick");
    return canvas;
  }

  static Field field(Class<?> type, String name)
  {
    // getDeclaredField sees only one class's own fields, so the search climbs superclasses; the
    // first match from the subclass up wins, and a name found nowhere throws
    // IllegalArgumentException.
    for (Class<?> c = type; c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      }
      catch (NoSuchFieldException e)
      {
      }
    }
    throw new IllegalArgumentException(name);
  }

  static Object get(Object target, String name)
  {
    try
    {
      return field(target.getClass(), name).get(target);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  static int geti(Object target, String name)
  {
    return (Integer) get(target, name);
  }

  static void set(Object target, String name, Object value)
  {
    try
    {
      field(target.getClass(), name).set(target, value);
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }

  static Object call(Object target, String name, Object... args)
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
      {
        // Methods match on name and argument count only, and the first found is called; overloads
        // with the same count in one class come in getDeclaredMethods order, which Java leaves
        // unspecified. An exception thrown inside the method comes back as the cause of the
        // RuntimeException.
        if (m.getName().equals(name) && m.getParameterCount() == args.length)
        {
          m.setAccessible(true);
          try
          {
            return m.invoke(target, args);
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }
      }
    throw new IllegalArgumentException(name);
  }

  /** What one paint of the canvas draws: its strings, one a line, and its images. */
  static Screen paint(BaseCanvas canvas)
  {
    Screen screen = new Screen();
    canvas.paint(screen);
    return screen;
  }

  /**
   * The color, font, rectangle and line calls do nothing, so a paint runs with no real surface;
   * any Graphics method not overridden here keeps its own behaviour.
   */
  static final class Screen extends Graphics
  {
    final StringBuilder text = new StringBuilder();
    final List<Image> images = new ArrayList<>();

    public void drawString(String s, int x, int y, int anchor)
    {
      // One string per line, so has with a newline between two strings checks that they were drawn
      // one straight after the other.
      text.append(s).append('\n');
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
      images.add(image);
    }

    public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
      // The whole image is recorded, not the region cut from it.
      images.add(image);
    }

    public void setColor(int rgb)
    {
    }

    public void setFont(Font font)
    {
    }

    public void fillRect(int x, int y, int w, int h)
    {
    }

    public void drawRect(int x, int y, int w, int h)
    {
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
    }

    boolean has(String s)
    {
      return text.indexOf(s) >= 0;
    }
  }
}
