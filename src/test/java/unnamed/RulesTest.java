/*
 * Checks the game's rules by calling private methods, above all tick, directly on a second canvas
 * made by loaded, so each step happens exactly when the test asks rather than on the game's timer.
 * The MIDlet is still started first because the canvas is built on it. level starts a given level
 * on that canvas, settle ticks it to phase 1, and clear makes one move on a prepared board.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on, stepped one tick at a time on a canvas that is never shown. */
public class RulesTest extends GameHarness
{

  GameCanvas canvas;

  void level(int level)
  {
    start();
    canvas = loaded();
    call(canvas, "startLevel", level);
  }

  int move(int chain)
  {
    return (Integer) call(canvas, "recordMove", chain);
  }

  @Test
  public void inBattleDialogFollowsTheLastFourChains()
  {
    level(0);
    // A constant step; then the history starts again
    assertArrayEquals(new int[] {-1, -1, -1, 4, -1}, new int[] {move(3), move(4), move(5), move(6), move(3)});
    // Four distinct sizes
    assertArrayEquals(new int[] {-1, -1, 3}, new int[] {move(5), move(4), move(8)});
    // Four equal sizes
    assertArrayEquals(new int[] {-1, -1, -1, 2}, new int[] {move(3), move(3), move(3), move(3)});
    // A newest chain of nine or more, alone or after a repeat
    assertEquals(1, move(9));
    // A chain of 9 or more gives 1 even with fewer than four chains stored.
    assertArrayEquals(new int[] {-1, -1, -1, 1}, new int[] {move(3), move(3), move(4), move(9)});
    // No pattern
    assertArrayEquals(new int[] {-1, -1, -1, -1}, new int[] {move(3), move(3), move(4), move(5)});
    // Priority: a constant step over distinct sizes over a big chain
    call(canvas, "clearHistory");
    // 8, 7, 6, 5 is both a constant step and four distinct sizes, and 4 wins; 3, 5, 4, 10 has
    // distinct sizes and a chain over 9, and 3 wins.
    assertArrayEquals(new int[] {-1, -1, -1, 4}, new int[] {move(8), move(7), move(6), move(5)});
    assertArrayEquals(new int[] {-1, -1, -1, 3}, new int[] {move(3), move(5), move(4), move(10)});

    int[] chains = {3, 4, 5, 6, 7, 9, 10, 12, 13, 15, 16, 40};
    // comboLevel is reset before each move so a chain too short for a banner reads -1, not the
    // last banner; 5 to 6 give banner 0, 7 to 9 banner 1, 10 to 12 banner 2, 13 to 15 banner 3, 16
    // and up banner 4.
    int[] banners = {-1, -1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
    for (int k = 0; k < chains.length; ++k)
    {
      set(canvas, "comboLevel", -1);
      move(chains[k]);
      assertEquals("chain " + chains[k], banners[k], geti(canvas, "comboLevel"));
    }
  }

  @Test
  public void levelIsCompleteOnlyWithEveryTargetMet()
  {
    level(3);
    int[] combos = {0, 12, 12, 12, 12, 0};
    set(canvas, "bestCombo", combos);
    set(canvas, "score", 200000);
    set(canvas, "goal", 7);
    // Level 3 asks for a best combo of 12 in each of kinds 1 to 4, a score of 200000 and goal 7;
    // missing any one by a step fails.
    assertTrue((Boolean) call(canvas, "isLevelComplete"));
    for (int kind = 1; kind <= 4; ++kind)
    {
      // set stored this same array, so writing combos changes the canvas's bestCombo directly.
      combos[kind] = 11;
      assertFalse((Boolean) call(canvas, "isLevelComplete"));
      combos[kind] = 12;
    }
    set(canvas, "score", 199999);
    assertFalse((Boolean) call(canvas, "isLevelComplete"));
    set(canvas, "score", 200000);
    set(canvas, "goal", 6);
    assertFalse((Boolean) call(canvas, "isLevelComplete"));
    set(canvas, "goal", 7);
    set(canvas, "level", 7);
    // With every target met, a level field of 7 still fails the check.
    assertFalse((Boolean) call(canvas, "isLevelComplete"));
  }

  void settle()
  {
    for (int k = 0; k < 500 && geti(canvas, "phase") != 1; ++k)
      call(canvas, "tick");
    assertEquals(1, geti(canvas, "phase"));
  }

  /** Clears a row of chain candies from the top left corner. */
  void clear(int chain)
  {
    settle();
    Candy[][] board = (Candy[][]) get(canvas, "board");
    checker(board);
    for (int col = 0; col < chain; ++col)
      board[0][col].kind = 3;
    set(canvas, "cursorX", 0);
    set(canvas, "cursorY", 0);
    // The next tick takes both flags as a FIRE on the cursor at (0, 0).
    canvas.fireHeld = canvas.firePressed = true;
    call(canvas, "tick");
  }

  @Test
  public void goalRisesEveryThirtyClearsAndAChainAtTheGoalRefillsTheTimer()
  {
    level(0);
    canvas.scenario = 3;
    set(canvas, "clearCount", 29);
    set(canvas, "timeLeft", 5);
    // The thirtieth clear raises the goal to 4 and the cap to 20 and leaves timeLeft at 30; a
    // chain of 3 below the new goal then refills nothing, and one of 4 refills to the cap.
    clear(3);
    assertEquals(4, geti(canvas, "goal"));
    assertEquals(30, geti(canvas, "timeLeft"));
    assertEquals(20, geti(canvas, "timeCap"));
    set(canvas, "timeLeft", 5);
    clear(3);
    assertTrue(geti(canvas, "timeLeft") <= 5);
    clear(4);
    assertEquals(20, geti(canvas, "timeLeft"));
  }

  void save(int score, String name)
  {
    HighScoreForm form = midlet.scoreScreen;
    game.showScores();
    waitUntil(form::isShown);
    form.setScore(score);
    ((TextField) get(form, "nameField")).setString(name);
    form.commandAction((Command) get(form, "okCommand"), form);
    waitUntil(game::isShown);
  }

  @Test
  public void topFiveTableKeepsOrderAndOneRecord() throws Exception
  {
    startAtTitle();
    HighScoreForm form = midlet.scoreScreen;
    save(50, "a");
    save(40, "b");
    save(30, "c");
    save(20, "d");
    save(10, "e");
    save(35, "f");
    // Six saves into five places: 10, the lowest, drops out and 35 takes its place in order.
    assertArrayEquals(new int[] {50, 40, 35, 30, 20}, form.scores);
    save(40, "g");
    // A tie goes below the score it equals, so g's 40 follows b's.
    assertArrayEquals(new String[] {"a", "b", "g", "f", "c"}, form.names);
    assertEquals(1, RecordStore.openRecordStore(form.storeName, false).getNumRecords());
    // A score qualifies only when it beats the lowest kept, 30.
    assertFalse(form.qualifiesForHighScore(30));
    assertTrue(form.qualifiesForHighScore(31));
    save(30, "h");
    form.loadScores();
    assertArrayEquals(new int[] {50, 40, 40, 35, 30}, form.scores);
  }

  @Test
  public void candiesLandInTheRightCellAndFlyingPiecesStop()
  {
    level(0);
    for (int row = 0; row < 11; ++row)
      for (int col = 0; col < 11; ++col)
        canvas.setTile(row, col, null);
    Candy floor = new Candy(1, 0, 10, canvas);
    Candy upper = new Candy(2, 0, 2, canvas);
    Candy lone = new Candy(3, 1, 3, canvas);
    for (Candy candy : new Candy[] {floor, upper, lone})
    {
      candy.setState(1);
      // Candy's position is in pixels, so dividing by the 16-pixel cell gives its row and column.
      canvas.setTile(candy.y / 16, candy.x / 16, candy);
    }
    canvas.scenario = 3;
    set(canvas, "phase", 2);
    for (int k = 0; k < 100 && geti(canvas, "phase") == 2; ++k)
      call(canvas, "tick");
    Candy[][] board = (Candy[][]) get(canvas, "board");
    // Phase 2 stacks candies: upper lands on floor at row 9 (y 144), lone drops to row 10 (y 160),
    // and their old cells empty.
    assertEquals(144, upper.y);
    assertSame(upper, board[9][0]);
    assertNull(board[2][0]);
    assertEquals(160, lone.y);
    assertSame(lone, board[10][1]);
    assertNull(board[3][1]);
    assertSame(floor, board[10][0]);

    FlyingPiece piece = new FlyingPiece(1, 170, 100, 2, canvas);
    piece.update();
    // A piece first rises; by state 3 it is past x 176, the width of 11 cells of 16, and it stops
    // moving.
    assertTrue(piece.y < 100);
    int k = 0;
    while (piece.state != 3 && ++k < 100)
      piece.update();
    assertTrue(piece.x > 176);
    int x = piece.x;
    piece.update();
    assertEquals(x, piece.x);

    FlyingPiece live = new FlyingPiece(2, 50, 50, 1, canvas);
    canvas.addEffect(piece);
    canvas.addEffect(live);
    call(canvas, "compactEffects");
    // compactEffects drops pieces in state 3 and keeps live ones at the front; with none live the
    // slot left is null.
    assertArrayEquals(new FlyingPiece[] {live}, (FlyingPiece[]) get(canvas, "effects"));
    live.state = 3;
    call(canvas, "compactEffects");
    assertArrayEquals(new FlyingPiece[] {null}, (FlyingPiece[]) get(canvas, "effects"));
  }

  @Test
  public void imagesReadFromOneStreamMatchImagesReadAlone()
  {
    start();
    canvas = new GameCanvas(midlet);
    int n = BaseCanvas.imageOffsets.length;
    Image[] streamed = new Image[n];
    // Images are read in ascending index order between openDataStream and closeDataStream; each
    // read alone must match in size.
    canvas.openDataStream();
    for (int i = 0; i < n; ++i)
      streamed[i] = canvas.loadImage(i, true);
    canvas.closeDataStream();
    for (int i = 0; i < n; ++i)
    {
      Image alone = canvas.loadImage(i, false);
      assertNotNull("image " + i, streamed[i]);
      assertEquals("image " + i, alone.getWidth(), streamed[i].getWidth());
      assertEquals("image " + i, alone.getHeight(), streamed[i].getHeight());
    }
  }
}
