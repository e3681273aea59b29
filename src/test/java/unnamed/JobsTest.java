/*
 * Runs each player-facing job of the game end to end: a test boots the game, walks screens with
 * key presses timed on frame ticks, and checks scenario numbers, private fields read by reflection
 * and the text a paint draws. The scenarios met are 8 splash, 9 loading, 1 title, 2 help, 10
 * about, 15 settings, 4 high scores, 17 opponent choice, 16 dialog, 3 play, 5 pause, 13 status, 18
 * confirm, 19 the closing screen and 11 name entry. A test that ends the MIDlet itself waits for
 * ended before starting again, so the new start can't race the launcher.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of the game, each in a freshly started emulator. */
public class JobsTest extends GameHarness
{

  @Test
  public void startShowsSplashThenLoadingThenTitleWithEveryImage() throws Exception
  {
    start();
    assertEquals(8, game.scenario);
    assertTrue(paint(game).images.contains(game.introImages[0]));
    waitUntil(() -> geti(game, "introStage") == 1);
    waitUntil(() -> game.scenario == 1);
    // Left alone, the splash lasts at least 60 ticks; the skipped run below must reach the title
    // in fewer.
    assertTrue(game.frameCounter >= 60);
    // getFields lists public fields, inherited ones included; every Image, Image array and Image
    // matrix must be loaded by the time the title shows, introImages excepted.
    for (Field f : GameCanvas.class.getFields())
    {
      Object value = f.get(game);
      if (f.getType() == Image.class)
        assertNotNull(f.getName(), value);
      else if (value instanceof Image[][])
        for (Image[] row : (Image[][]) value)
          for (Image image : row)
            assertNotNull(f.getName(), image);
      else if (value instanceof Image[] && !f.getName().equals("introImages"))
        for (Image image : (Image[]) value)
          assertNotNull(f.getName(), image);
    }
    assertTrue(paint(game).has("\u5267\u60c5\u6a21\u5f0f"));

    // A fresh canvas set to scenario 9 paints the loading text before any tick.
    GameCanvas loading = new GameCanvas(midlet);
    loading.scenario = 9;
    assertTrue(paint(loading).has("\u8f7d\u5165\u4e2d"));

    // A key on the splash skips ahead
    stop();
    start();
    game.keyPressed(FIRE);
    assertEquals(1, geti(game, "introStage"));
    game.keyPressed(FIRE);
    game.keyPressed(FIRE);
    waitUntil(() -> game.scenario == 1);
    assertTrue(game.frameCounter < 60);
  }

  @Test
  public void titleMenuCyclesOpensItemsAndExits()
  {
    startAtTitle();
    key(LEFT);
    // Eight title items, 0 to 7, that wrap: LEFT from 0 gives 7.
    assertEquals(7, geti(game, "mainMenuIndex"));
    assertTrue(paint(game).has("\u9000\u51fa"));
    key(RIGHT);
    assertEquals(0, geti(game, "mainMenuIndex"));
    keys(RIGHT, 4);
    key(FIRE);
    assertEquals(2, game.scenario);
    key(SOFT2);
    assertEquals(1, game.scenario);
    key(SOFT1);
    assertEquals(2, game.scenario);
    key(SOFT2);
    // Back on the title the index is still 4, so three steps right reach 7, the exit item; FIRE is
    // a bare keyPressed there, and the test waits for the launcher instead of for ticks.
    keys(RIGHT, 3);
    game.keyPressed(FIRE);
    waitUntil(this::ended);
  }

  @Test
  public void helpSwitchesTabsScrollsAndReturnsWhereItWasOpened()
  {
    startAtTitle();
    open(4);
    assertEquals(2, game.scenario);
    assertTrue(paint(game).has("\u5e2e\u52a9"));
    // Three tabs that wrap both ways: RIGHT 0 to 1, LEFT twice 1 to 0 to 2, RIGHT twice 2 to 0 to
    // 1.
    key(RIGHT);
    assertEquals(1, geti(game, "helpTab"));
    key(LEFT);
    key(LEFT);
    assertEquals(2, geti(game, "helpTab"));
    key(RIGHT);
    key(RIGHT);
    assertEquals(1, geti(game, "helpTab"));
    // The rules are longer than a page with any font; how much longer, the game measures
    key(DOWN);
    assertEquals(1, geti(game, "helpScroll"));
    key(UP);
    assertEquals(0, geti(game, "helpScroll"));
    // The lowest scroll is the tab's line count minus the lines that fit; a hold 12 ticks longer,
    // or a further press, must stop there.
    int limit = geti(game, "sectionLines1") - geti(game, "visibleLines1");
    hold(DOWN, limit + 12);
    assertEquals(limit, geti(game, "helpScroll"));
    key(DOWN);
    assertEquals(limit, geti(game, "helpScroll"));
    hold(UP, limit + 12);
    assertEquals(0, geti(game, "helpScroll"));
    // FIRE leaves help for where it was opened: the title here, the pause menu below.
    key(FIRE);
    assertEquals(1, game.scenario);

    enterGame();
    key(SOFT1);
    keys(DOWN, 2);
    key(FIRE);
    assertEquals(2, game.scenario);
    key(FIRE);
    assertEquals(5, game.scenario);
  }

  @Test
  public void aboutSwitchesTabsScrollsAndReturns()
  {
    startAtTitle();
    open(5);
    assertEquals(10, game.scenario);
    assertTrue(paint(game).has("\u793a\u4f8b\u8f6f\u4ef6"));
    key(RIGHT);
    assertEquals(1, geti(game, "aboutTab"));
    assertTrue(paint(game).has("\u5236\u4f5c\u7fa4"));
    key(DOWN);
    assertEquals(1, geti(game, "aboutScroll"));
    key(LEFT);
    assertEquals(0, geti(game, "aboutTab"));
    assertEquals(0, geti(game, "aboutScroll"));
    key(SOFT2);
    assertEquals(1, game.scenario);
  }

  @Test
  public void settingsTurnDialogsOffAndStoreTheOption() throws Exception
  {
    startAtTitle();
    open(3);
    assertEquals(15, game.scenario);
    assertTrue(paint(game).has("\u6218\u6597\u4e2d\u5bf9\u8bdd"));
    // With dialogs on, a chain of 9 gets dialog 1; once they are turned off the same call gives
    // -1.
    assertEquals(1, call(game, "recordMove", 9));
    key(LEFT);
    key(FIRE);
    assertEquals(1, game.scenario);
    assertEquals(-1, call(game, "recordMove", 9));
    // Record 2 of the store begins with the option as a boolean, now false, and a canvas loaded
    // afresh reads it back.
    byte[] record = RecordStore.openRecordStore("guoguanRecord", false).getRecord(2);
    assertFalse(new DataInputStream(new ByteArrayInputStream(record)).readBoolean());
    GameCanvas reloaded = loaded();
    assertFalse(reloaded.savedOption);
    assertEquals(1, ((int[]) get(reloaded, "settingValues"))[1]);

    // The right soft key leaves without applying
    open(3);
    // RIGHT changes the choice, but the right soft key discards it, so dialogs stay off from the
    // first visit.
    key(RIGHT);
    key(SOFT2);
    assertEquals(1, game.scenario);
    assertFalse((Boolean) get(game, "dialogsOn"));
  }

  @Test
  public void highScoreTableShowsFiveEntriesAndReturns()
  {
    startAtTitle();
    open(6);
    assertEquals(4, game.scenario);
    Screen screen = paint(game);
    // Counts occurrences: split with limit -1 keeps trailing empty parts, so two occurrences in
    // xAyA give three parts.
    assertEquals(5, screen.text.toString().split("\u73a9\u5bb6", -1).length - 1);
    assertTrue(screen.has(" 5\n\u73a9\u5bb6\n0\u5206"));
    key(LEFT);
    assertEquals(4, game.scenario);
    key(FIRE);
    assertEquals(1, game.scenario);
  }

  @Test
  public void storyModeRotatesOpponentsAndStartsAnUnlockedOne()
  {
    startAtTitle();
    open(0);
    assertEquals(17, game.scenario);
    assertTrue(paint(game).has("\u5bf9\u624b:\u95f5\u6b63\u6d69"));
    // LEFT steps the opponent up and RIGHT steps it down over six opponents that wrap: 0 to 1,
    // then 1 to 0 to 5.
    key(LEFT);
    assertEquals(1, geti(game, "opponent"));
    key(RIGHT);
    key(RIGHT);
    assertEquals(5, geti(game, "opponent"));
    assertTrue(paint(game).has("\u5bf9\u624b:\u672a\u77e5"));
    key(FIRE);
    assertEquals(17, game.scenario);
    key(LEFT);
    key(FIRE);
    assertEquals(16, game.scenario);
    String story = GameConstants.opponentIntroDialogs[0][0];
    int perLine = geti(game, "charsPerLine");
    assertTrue(paint(game).has(story.substring(0, perLine)));
    int pages = 0;
    while (game.scenario == 16)
    {
      key(DOWN);
      ++pages;
    }
    assertEquals(3, game.scenario);
    // A page holds two lines of charsPerLine characters and the last DOWN leaves the dialog, so
    // pages is the length over 2 × perLine rounded up: 50 characters at 10 a line give (50 + 19) /
    // 20 = 3.
    assertEquals((story.length() + 2 * perLine - 1) / (2 * perLine), pages);
  }

  @Test
  public void playMovesTheCursorClearsChainsAndRunsTheTimer()
  {
    startAtTitle();
    enterGame();
    key(LEFT);
    key(UP);
    assertArrayEquals(new int[] {10, 10}, new int[] {geti(game, "cursorX"), geti(game, "cursorY")});
    key(RIGHT);
    key(DOWN);
    assertArrayEquals(new int[] {0, 0}, new int[] {geti(game, "cursorX"), geti(game, "cursorY")});

    Candy[][] board = (Candy[][]) get(game, "board");
    checker(board);
    board[0][0].kind = board[0][1].kind = board[0][2].kind = 3;
    key(FIRE);
    assertEquals(80, geti(game, "score"));
    waitUntil(() -> geti(game, "phase") == 1);
    for (int row = 0; row < 11; ++row)
      for (int col = 0; col < 11; ++col)
      {
        assertEquals(1, board[row][col].state);
        // After the clear and refill every candy is back in state 1 on its row's 16-pixel line, so
        // row 3 sits at y 48.
        assertEquals(row * 16, board[row][col].y);
      }

    checker(board);
    key(FIRE);
    // A fire with no chain under the cursor brings the score down from 80 to 72 and leaves the
    // phase at 1.
    assertEquals(72, geti(game, "score"));
    assertEquals(1, geti(game, "phase"));

    int timeLeft = geti(game, "timeLeft");
    ticks(16);
    assertTrue(geti(game, "timeLeft") < timeLeft);
    set(game, "timeLeft", 1);
    waitUntil(() -> geti(game, "phase") == 4);
  }

  @Test
  public void pauseMenuItemsEachDoTheirPart()
  {
    startAtTitle();
    enterGame();
    key(SOFT1);
    assertEquals(5, game.scenario);
    assertTrue(paint(game).has("\u8fd4\u56de\u6e38\u620f"));
    key(FIRE);
    assertEquals(3, game.scenario);
    midlet.showScoreScreen();
    waitUntil(() -> game.scenario == 5);
    midlet.showGameScreen();
    ticks(1);
    key(SOFT2);
    assertEquals(3, game.scenario);

    key(SOFT1);
    // The pause menu keeps its index between visits: 2 help, 3 settings, 4 status, then UP three
    // times to 1, the confirm of type 1, and DOWN four times to 5, the confirm of type 2.
    keys(DOWN, 2);
    key(FIRE);
    assertEquals(2, game.scenario);
    key(SOFT2);
    key(DOWN);
    key(FIRE);
    assertEquals(15, game.scenario);
    key(SOFT2);
    key(DOWN);
    key(FIRE);
    assertEquals(13, game.scenario);
    key(FIRE);
    assertEquals(5, game.scenario);
    keys(UP, 3);
    key(FIRE);
    assertEquals(18, game.scenario);
    assertEquals(1, geti(game, "confirmType"));
    key(SOFT2);
    keys(DOWN, 4);
    key(FIRE);
    assertEquals(18, game.scenario);
    assertEquals(2, geti(game, "confirmType"));
  }

  @Test
  public void confirmDialogChoosesBetweenNoAndYes()
  {
    startAtTitle();
    enterGame();
    key(SOFT1);
    key(DOWN);
    key(FIRE);
    assertTrue(paint(game).has("\u786e\u5b9a\u8981\u56de\u4e3b\u83dc\u5355\uff1f"));
    key(LEFT);
    // Choice 1 confirms: RIGHT back to the other choice and FIRE returns to the pause menu, then
    // LEFT and FIRE go to the title.
    assertEquals(1, geti(game, "confirmChoice"));
    key(RIGHT);
    key(FIRE);
    assertEquals(5, game.scenario);
    key(FIRE);
    key(LEFT);
    key(FIRE);
    assertEquals(1, game.scenario);

    enterGame();
    key(SOFT1);
    // The pause index is still 1 from the first confirm, so four steps down reach 5, the quit
    // confirm.
    keys(DOWN, 4);
    key(FIRE);
    assertTrue(paint(game).has("\u786e\u5b9a\u8981\u9000\u51fa\uff1f"));
    key(LEFT);
    game.keyPressed(FIRE);
    waitUntil(this::ended);
  }

  @Test
  public void statusViewShowsTargetsAgainstCurrentValues()
  {
    startAtTitle();
    enterGame();
    key(SOFT1);
    keys(DOWN, 4);
    key(FIRE);
    assertEquals(13, game.scenario);
    set(game, "bestCombo", new int[] {0, 5, 6, 7, 8, 0});
    // The painted strings follow one another in this order, with bestCombo entries 1 to 4 as the
    // last four numbers.
    assertTrue(paint(game).has(" 4\n 0\n 0\n 0\n 0\n 100000\n 3\n 5\n 6\n 7\n 8\n"));
    key(LEFT);
    assertEquals(5, game.scenario);
  }

  @Test
  public void winningOrLosingLeadsToTheTrialOverScreen()
  {
    startAtTitle();
    enterGame();
    // The timer runs out during the win banner
    set(game, "timeLeft", 1);
    set(game, "score", 100000);
    set(game, "goal", 4);
    // Phase 6 follows a complete level, and scenario 19 comes after it as after the loss below;
    // any key there ends the MIDlet.
    waitUntil(() -> geti(game, "phase") == 6);
    waitUntil(() -> game.scenario == 19);
    assertTrue(paint(game).has("www.studio.example"));
    game.keyPressed(LEFT);
    waitUntil(this::ended);

    startAtTitle();
    enterGame();
    set(game, "timeLeft", 0);
    waitUntil(() -> geti(game, "phase") == 4);
    waitUntil(() -> game.scenario == 19);
    game.keyPressed(FIRE);
    waitUntil(this::ended);
  }

  @Test
  public void nameEntryStoresAQualifyingScore()
  {
    startAtTitle();
    HighScoreForm form = midlet.scoreScreen;
    set(game, "score", 500);
    game.scenario = 11;
    game.keyPressed(FIRE);
    waitUntil(form::isShown);
    ((TextField) get(form, "nameField")).setString("abc");
    form.commandAction((Command) get(form, "okCommand"), form);
    waitUntil(game::isShown);
    assertEquals(4, game.scenario);
    assertEquals("abc", form.names[0]);
    assertTrue(paint(game).has("abc\n500\u5206"));

    set(game, "score", 0);
    game.scenario = 11;
    game.keyPressed(FIRE);
    // A score of 0 does not beat the empty table's zeros, so FIRE returns straight to the title.
    assertEquals(1, game.scenario);
  }
}
