/*
 * Runs a candy puzzle on an 11 by 11 grid of 16-pixel cells, along with its splash, loading, menu,
 * help, about, settings, story, opponent-select, pause, confirm and score screens. Each screen has
 * a paint method, an update method and key handlers. The handlers only set flags through pressKey
 * and releaseKey, and the update methods read those flags and then reset the one-shot ones with
 * clearKeyState. In play, updateGame moves the cursor, flood-fills same-kind candies on fire,
 * scores the chain and steps a phase value through settling, refilling, dialog, win and loss.
 * Still tiles are cached in backBuffer, while the columns flagged in columnDirty are drawn live
 * each frame.
 */
package unnamed;

import candy.CandyMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The class keeps all game and screen state in instance fields, so every screen shares this one
 * canvas, and moving between screens is done with gotoScenario and a number.
 */
public final class GameCanvas extends BaseCanvas
{
  public GameCanvas(CandyMidlet midlet)
  {
    super(midlet);
    // Metrics must be ready before any paint, because every text layout below divides by charWidth
    // and steps by lineHeight.
    initMetrics();
    
    
    // Only the three splash images are loaded here. The rest wait for loadResources, which runs
    // from updateLoading.
    openDataStream();
    introImages[2] = loadImage(22, true);
    introImages[0] = loadImage(23, true);
    introImages[1] = loadImage(24, true);
    closeDataStream();
    
    
  }
  
  /**
   * Play phase. 1 waits for input, 2 updates candies after a clear until all are in state 1, 3
   * refills empty cells and waits the same way, 4 shows the loss image, 5 shows an opponent dialog
   * and 6 shows the win image.
   */
  private int phase;
  private int score = 0;
  /**
   * Points from the last move, negative for a penalty. drawHud shows it as the floating number
   * near the touched cell while effectTimer is positive.
   */
  private int gain = 1;
  /**
   * Digit count of gain plus one, used by drawHud to keep the floating number from running off the
   * left edge.
   */
  private int gainDigits;
  private int effectX;
  private int effectY;
  /**
   * Frames left for the floating number. It is set to 10 on each fire and counted down in
   * updateGame, which also lifts effectY by 2 pixels a frame.
   */
  private int effectTimer;
  /**
   * -1 for no combo image, otherwise an index 0..4 into comboImages, chosen in recordMove from the
   * chain size.
   */
  private int comboLevel = -1;
  /**
   * Fixed position for the combo image, copied from the effect position only on a successful
   * clear, so the image does not rise with the number.
   */
  private int popX;
  private int popY;
  /**
   * Value that timeLeft is refilled to when a chain reaches goal.
   */
  private int timeCap = 30;
  private int timeLeft = 30;
  /**
   * Frame counter shared by updateGame, which resets it every 15 frames for the timer and uses it
   * for the cursor animation, and updateSplash, which counts it to 60.
   */
  private int tick;
  /**
   * Smallest chain that refills the timer. It is also compared with challengeTargets[level][0] in
   * isLevelComplete.
   */
  private int goal = 3;
  /**
   * Successful clears (chains of three or more) in this level; goal is derived from it.
   */
  private int clearCount;
  /**
   * Indexed board[row][col] with row 0 at the top, and null while a cell is empty. Cells are 16
   * pixels, so the 11 columns span the full 176-pixel width.
   */
  private Candy[][] board = new Candy[11][11];
  /**
   * Flying pieces drawn over the board. The array always has at least one slot, which may be null,
   * because compactEffects never shrinks it to zero.
   */
  private FlyingPiece[] effects = new FlyingPiece[1];
  private int cursorX;
  private int cursorY;
  private Random random = new Random();
  /**
   * Number of cells marked by the last markConnected run; reset to 0 after each fire.
   */
  private int chainCount;
  /**
   * Kind of the last touched candy, saved before the clear so that bestCombo can be indexed by it.
   */
  private int lastKind;
  private Font font;
  private int charWidth;
  private int lineHeight;
  /**
   * Characters per story and dialog line, from a 150-pixel text width.
   */
  private int charsPerLine;
  /**
   * Bottom edge of the second text line on the bottom panel; the first line sits lineHeight + 2
   * above it.
   */
  private int textY = 198;
  /**
   * Total wrapped line counts of the three help tabs, compared with the visibleLines values to
   * bound helpScroll.
   */
  private int sectionLines0;
  private int sectionLines1;
  private int sectionLines2;
  private int visibleLines0;
  private int visibleLines1;
  private int visibleLines2;
  private int aboutLines0;
  private int aboutVisible0;
  private int aboutLines1;
  private int aboutVisible1;
  /**
   * Opened and closed again inside each settings method, so no store stays open between calls.
   */
  public RecordStore recordStore = null;
  public String recordName = "guoguanRecord";
  private int mainMenuIndex;
  private static final String[] mainMenuItems = {
    "\u5267\u60c5\u6a21\u5f0f", // 剧情模式
    "\u7ee7\u7eed\u5267\u60c5", // 继续剧情
    "\u751f\u5b58\u6a21\u5f0f", // 生存模式
    "\u8bbe\u7f6e", // 设置  
    "\u5e2e\u52a9", // 帮助
    "\u5173\u4e8e", // 关于
    "\u9ad8\u5206\u699c", // 高分榜 
    "\u9000\u51fa" // 退出
  };
  private int pauseMenuIndex;
  private static final String[] pauseMenuItems = {
    "\u8fd4\u56de\u6e38\u620f", // 返回游戏
    "\u56de\u4e3b\u83dc\u5355", // 回主菜单
    "\u5e2e\u52a9", // 帮助
    "\u8bbe\u7f6e", // 设置
    "\u67e5\u770b\u72b6\u6001", // 查看状态
    "\u9000\u51fa" // 退出 
  };
  private int introStage;
  /**
   * Where the help, about and settings screens return. 1 goes to scenario 1 and is set from the
   * main menu; 2 goes to scenario 5 and is set from the pause menu.
   */
  private int backTarget;
  /**
   * Picks where the score screen leads on fire: 2 goes to scenario 17, 3 to scenario 16, and any
   * other value to scenario 1.
   */
  private int selectMode;
  private int helpScroll;
  private int helpTab;
  private int aboutScroll;
  private int aboutTab;
  /**
   * Width in pixels of the filled part of the loading bar, out of its 100-pixel frame.
   */
  private int loadProgress;
  /**
   * The last four chain sizes, oldest first. A -1 marks a slot emptied by clearHistory.
   */
  private int[] moveHistory = new int[4];
  /**
   * True for each column that has an empty cell or a candy not in state 1. Such columns are drawn
   * live, and the rest come from backBuffer.
   */
  private boolean[] columnDirty = new boolean[11];
  /**
   * Timing for phase 5. strikeTick counts to 2 and then strikeCount rises; after 10 such steps, 20
   * frames in all, the dialog closes.
   */
  private int strikeTick;
  private int strikeStage;
  private int strikeCount;
  /**
   * Frames spent in phase 4, and winTicks in phase 6; at 30 the game moves to scenario 19.
   */
  private int loseTicks;
  private int winTicks;
  /**
   * Texts of the story being shown, taken from the dialog tables by loadStoryText.
   */
  private String[] storyTexts;
  private int[] storyOpponents;
  private int storyIndex;
  private int storyOffset;
  private int afterStory;
  /**
   * Index of the opponent being played. It selects timeLimits, challengeTargets, dialogs and
   * portraits, and level 7 skips both the win check and the dialogs.
   */
  private int level;
  /**
   * Largest chain per candy kind, indexed by kind 1..4; slots 0 and 5 stay 0.
   */
  private int[] bestCombo = new int[6];
  /**
   * Highest opponent index that may be chosen. Opponents above it are drawn as locked and cannot
   * be started.
   */
  private int unlockedCount = 0;
  /**
   * Selected opponent, 0..5, shown in carousel slot 0.
   */
  private int opponent = 0;
  private boolean movingLeft;
  private boolean movingRight;
  /**
   * Frames left in a carousel step. While it is positive, paintOpponentSelect uses the transition
   * coordinate tables.
   */
  private int moveTicks = 0;
  /**
   * Row that holds the settings arrow. Up and down both set it to 1, the dialog choice row.
   */
  private int settingIndex = 1;
  /**
   * settingValues[1] holds the dialog choice: 0 for the left option and 1 for the right.
   */
  private int[] settingValues = new int[2];
  /**
   * Read by recordMove. It is set from settingValues[1] when loading and when the settings are
   * confirmed.
   */
  private boolean dialogsOn = true;
  /**
   * Chooses what confirming does: 1 goes to scenario 1 and 2 calls midlet.exitGame. paintConfirm
   * draws the paused game underneath only for these two values.
   */
  private int confirmType = 0;
  /**
   * 0 for the left option and 1 for the right; reset to 0 each time the dialog opens.
   */
  private int confirmChoice = 0;
  
  // Images
  public Image arrowImage;
  public Image buttonImage;
  public Image backgroundImage;
  public Image headerImage;
  public Image loseImage;
  public Image winImage;
  /**
   * Indexed [kind - 1][animation frame 0..3]. Frame 0 is the still tile that is also cached in
   * backBuffer.
   */
  public Image[][] tileImages = new Image[4][4];
  public Image[] effectImages = new Image[4];
  public Image footerImage;
  public Image[] cursorImages = new Image[2];
  /**
   * [digit][0] is the normal digit set and [digit][1] a second set, drawn instead while
   * effectTimer is between 1 and 4.
   */
  public Image[][] digitImages = new Image[10][2];
  public Image[] iconImages = new Image[2];
  public Image[] minusImages = new Image[2];
  public Image[] comboImages = new Image[5];
  public Image[] introImages = new Image[3];
  public Image[][] portraitImages = new Image[6][2];
  public Image[] faceImages = new Image[3];
  public Image bottomPanel;
  public Image strengthIcon;
  /**
   * Screen-sized image that holds the still tiles of clean columns; rebuilt by drawBoardBuffer.
   */
  public Image backBuffer;
  public Graphics backGraphics;
  
  /**
   * Measures one wide glyph to get a fixed character width, then counts wrapped lines the same way
   * drawWrappedText lays them out, with each text taking length / perLine + 1 lines. For example,
   * with charWidth 12 a help line holds 150 / 12 = 12 characters, so a 30-character text takes 30
   * / 12 + 1 = 3 lines. The about texts use the full 176-pixel width instead.
   */
  private void initMetrics()
  {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    charWidth = font.stringWidth("\u85cf");
    // The fallback keeps charWidth non-zero as long as the font measures a Latin letter, and every
    // division below depends on that.
    if (charWidth == 0) charWidth = 2 * font.stringWidth("w");
    lineHeight = font.getHeight();
    charsPerLine = 150 / charWidth;
    sectionLines0 = 0;
    sectionLines1 = 0;
    sectionLines2 = 0;
    
    for (int idx = 0; idx < GameConstants.introTexts.length; ++idx)
      sectionLines0 += GameConstants.introTexts[idx].length() / (150 / charWidth) + 1;
    
    // The text window is 130 pixels tall (y 50 to 180 in drawWrappedText), so with lineHeight 12
    // it holds 130 / 14 = 9 lines.
    visibleLines0 = 130 / (lineHeight + 2);
    
    for (int idx = 0; idx < GameConstants.ruleTexts.length; ++idx)
      sectionLines1 += GameConstants.ruleTexts[idx].length() / (150 / charWidth) + 1;
    
    visibleLines1 = 130 / (lineHeight + 2);
    
    for (int idx = 0; idx < GameConstants.operationHints.length; ++idx)
      sectionLines2 += GameConstants.operationHints[idx].length() / (150 / charWidth) + 1;
    
    visibleLines2 = 130 / (lineHeight + 2);
    aboutLines0 = 0;
    
    for (int idx = 0; idx < GameConstants.companyInfo.length; ++idx)
      aboutLines0 += GameConstants.companyInfo[idx].length() / (176 / charWidth) + 1;
    
    aboutVisible0 = 130 / (lineHeight + 2);
    aboutLines1 = 0;
    
    for (int idx = 0; idx < GameConstants.creditsTexts.length; ++idx)
      aboutLines1 += GameConstants.creditsTexts[idx].length() / (176 / charWidth) + 1;
    
    aboutVisible1 = 130 / (lineHeight + 2);
  }
  
  
  /**
   * Frees the splash images, loads every other image by index from the open data stream, builds
   * the back buffer, then makes sure the record store is set up before reading the dialog setting.
   * Progress is pushed after groups of images; the 19 calls of 5 add 95 pixels to the bar.
   */
  private void loadResources()
  {
    for (int idx = 0; idx < introImages.length; ++idx)
      introImages[idx] = null;
    
    // Dropping the splash images before the bulk load lowers peak memory, and gc asks the VM to
    // reclaim them now.
    System.gc();
    addLoadProgress(5);
    openDataStream();
    addLoadProgress(5);
    arrowImage = loadImage(0, true);
    buttonImage = loadImage(1, true);
    tileImages[2][0] = loadImage(2, true);
    tileImages[2][1] = loadImage(3, true);
    tileImages[2][2] = loadImage(4, true);
    tileImages[2][3] = loadImage(5, true);
    tileImages[3][0] = loadImage(6, true);
    tileImages[3][1] = loadImage(7, true);
    tileImages[3][2] = loadImage(8, true);
    tileImages[3][3] = loadImage(9, true);
    tileImages[0][0] = loadImage(10, true);
    tileImages[0][1] = loadImage(11, true);
    tileImages[0][2] = loadImage(12, true);
    tileImages[0][3] = loadImage(13, true);
    tileImages[1][0] = loadImage(14, true);
    tileImages[1][1] = loadImage(15, true);
    tileImages[1][2] = loadImage(16, true);
    tileImages[1][3] = loadImage(17, true);
    addLoadProgress(5);
    cursorImages[0] = loadImage(18, true);
    cursorImages[1] = loadImage(19, true);
    addLoadProgress(5);
    bottomPanel = loadImage(20, true);
    addLoadProgress(5);
    addLoadProgress(5);
    addLoadProgress(5);
    footerImage = loadImage(21, true);
    addLoadProgress(5);
    strengthIcon = loadImage(25, true);
    addLoadProgress(5);
    digitImages[0][0] = loadImage(26, true);
    digitImages[1][0] = loadImage(27, true);
    digitImages[2][0] = loadImage(28, true);
    digitImages[3][0] = loadImage(29, true);
    digitImages[4][0] = loadImage(30, true);
    digitImages[5][0] = loadImage(31, true);
    digitImages[6][0] = loadImage(32, true);
    digitImages[7][0] = loadImage(33, true);
    digitImages[8][0] = loadImage(34, true);
    digitImages[9][0] = loadImage(35, true);
    addLoadProgress(5);
    digitImages[0][1] = loadImage(36, true);
    digitImages[1][1] = loadImage(37, true);
    digitImages[2][1] = loadImage(38, true);
    digitImages[3][1] = loadImage(39, true);
    digitImages[4][1] = loadImage(40, true);
    digitImages[5][1] = loadImage(41, true);
    digitImages[6][1] = loadImage(42, true);
    digitImages[7][1] = loadImage(43, true);
    digitImages[8][1] = loadImage(44, true);
    digitImages[9][1] = loadImage(45, true);
    addLoadProgress(5);
    iconImages[0] = loadImage(46, true);
    iconImages[1] = loadImage(47, true);
    minusImages[0] = loadImage(48, true);
    minusImages[1] = loadImage(49, true);
    addLoadProgress(5);
    effectImages[2] = loadImage(50, true);
    effectImages[3] = loadImage(51, true);
    effectImages[0] = loadImage(52, true);
    effectImages[1] = loadImage(53, true);
    addLoadProgress(5);
    backgroundImage = loadImage(54, true);
    headerImage = loadImage(55, true);
    addLoadProgress(5);
    portraitImages[0][0] = loadImage(56, true);
    portraitImages[0][1] = loadImage(57, true);
    portraitImages[1][0] = loadImage(58, true);
    portraitImages[1][1] = loadImage(59, true);
    portraitImages[2][0] = loadImage(60, true);
    portraitImages[2][1] = loadImage(61, true);
    portraitImages[3][0] = loadImage(62, true);
    portraitImages[3][1] = loadImage(63, true);
    portraitImages[4][0] = loadImage(64, true);
    portraitImages[4][1] = loadImage(65, true);
    portraitImages[5][0] = loadImage(66, true);
    portraitImages[5][1] = loadImage(67, true);
    addLoadProgress(5);
    faceImages[0] = loadImage(68, true);
    faceImages[1] = loadImage(69, true);
    faceImages[2] = loadImage(70, true);
    addLoadProgress(5);
    comboImages[0] = loadImage(71, true);
    comboImages[1] = loadImage(72, true);
    comboImages[2] = loadImage(73, true);
    comboImages[3] = loadImage(74, true);
    comboImages[4] = loadImage(75, true);
    addLoadProgress(5);
    loseImage = loadImage(76, true);
    winImage = loadImage(77, true);
    closeDataStream();
    // The buffer matches the 176 by 208 screen and must exist before drawBoardBuffer runs in
    // startLevel.
    backBuffer = Image.createImage(176, 208);
    backGraphics = backBuffer.getGraphics();
    addLoadProgress(5);
    // initSaveData must come first so that readSettings finds the second record even when the
    // store was empty.
    initSaveData();
    addLoadProgress(5);
    readSettings();
    // Stored true maps to 0, the left choice, which turns the in-battle dialogs on.
    settingValues[1] = super.savedOption ? 0 : 1;
    dialogsOn = super.savedOption;
  }
  
  private void addLoadProgress(int amount)
  {
    loadProgress += amount;
    // The load runs in a tick on the event thread, so the bar is painted at once.
    repaint();
    serviceRepaints();
  }
  
  /**
   * Shows the selected main menu entry in a red box centred at x 88, with blinking arrows on
   * either side. The arrows appear when frameCounter % 20 is 11..19, nine frames of every twenty.
   */
  public final void paintTitle(Graphics graphics)
  {
    graphics.drawImage(backgroundImage, 0, 0, 20);
    graphics.setColor(164, 0, 0);
    graphics.fillRect(48, 178 - lineHeight, 80, lineHeight + 8);
    graphics.setColor(255, 63, 63);
    graphics.drawRect(48, 178 - lineHeight, 80, lineHeight + 8);
    graphics.setColor(255, 203, 3);
    graphics.setFont(font);
    graphics.drawString(mainMenuItems[mainMenuIndex], 88, 181, 33);
    
    if (super.frameCounter % 20 > 10)
    {
      drawImageDirect(arrowImage, 48, 178 - lineHeight / 2, 20, 270, graphics);
      drawImageDirect(arrowImage, 128, 178 - lineHeight / 2, 24, 90, graphics);
    }
  }
  
  /**
   * Tiles the header across the top, then draws the current help tab through drawWrappedText
   * inside x 10..160 and y 50..180. A down arrow shows while lines remain below, using the same
   * bound as updateHelp, and an up arrow shows whenever helpScroll is above 0.
   */
  public final void paintHelp(Graphics graphics)
  {
    // Header copies repeat until they cover the 176-pixel width, so the last copy may run past the
    // edge.
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 30, 176, 30);
    graphics.setFont(font);
    graphics.drawString("\u5e2e\u52a9", 88, 24, 33);
    graphics.drawString("\u786e\u5b9a", 20, 184, 20);
    graphics.drawString("\u8fd4\u56de", 156, 184, 24);
    drawImageDirect(arrowImage, 58, 24, 40, 270, graphics);
    drawImageDirect(arrowImage, 118, 24, 36, 90, graphics);
    graphics.setFont(font);
    
    
    switch (helpTab)
    {
      case 0:
        drawWrappedText(GameConstants.introTexts, GameConstants.introColors, helpScroll, 10, 50, 160, 180, 10, 36, graphics);
        if (helpScroll < sectionLines0 - visibleLines0)
        {
          graphics.drawImage(arrowImage, 88, 182, 20);
        }
        break;
      case 1:
        drawWrappedText(GameConstants.ruleTexts, GameConstants.ruleColors, helpScroll, 10, 50, 160, 180, 10, 36, graphics);
        if (helpScroll < sectionLines1 - visibleLines1)
        {
          graphics.drawImage(arrowImage, 88, 182, 20);
        }
        break;
      case 2:
        drawWrappedText(GameConstants.operationHints, GameConstants.operationHintColors, helpScroll, 10, 50, 160, 180, 10, 36, graphics);
        if (helpScroll < sectionLines2 - visibleLines2)
        {
          graphics.drawImage(arrowImage, 88, 182, 20);
        }
    }
    



    if (helpScroll != 0)
    {
      drawImageDirect(arrowImage, 88, 182, 24, 180, graphics);
    }
  }
  
  /**
   * Order matters: the HUD is drawn over the dialog popup, which is drawn over the board.
   */
  public final void paintGame(Graphics graphics)
  {
    drawBoard(graphics);
    drawPopup(graphics);
    drawHud(graphics);
  }
  
  /**
   * introStage counts 0, 1, 2 through introImages. Anchor 3 centres each image on the screen, and
   * a stage past the end leaves the screen white.
   */
  public final void paintSplash(Graphics graphics)
  {
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 176, 208);
    
    if (introStage < introImages.length)
    {
      graphics.drawImage(introImages[introStage], 88, 104, 3);
    }
  }
  
  public final void paintLoading(Graphics graphics)
  {
    // Above 100 the method returns without drawing, so whatever was painted last stays on screen.
    if (loadProgress > 100)
    {
      return;
    }
    graphics.setColor(255, 255, 255);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(200, 0, 0);
    graphics.drawRect(38, 100, 100, 10);
    graphics.fillRect(38, 100, loadProgress, 10);
    graphics.setFont(font);
    graphics.drawString("\u8f7d\u5165\u4e2d", 88, 95, 33);
  }
  
  /**
   * Lists five entries 28 pixels apart from y 40: the rank at the left, the name at x 20 and the
   * score right-aligned at the screen edge with anchor 24. midlet.scoreScreen must hold at least
   * five names and scores.
   */
  public final void paintHighScores(Graphics graphics)
  {
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
    {
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    }
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 30, 176, 30);
    graphics.setFont(font);
    graphics.drawString("\u9ad8\u5206\u699c", 88, 24, 33);
    graphics.drawString("\u786e\u5b9a", 20, 184, 20);
    graphics.drawString("\u8fd4\u56de", 156, 184, 24);
    
    for (int row = 0; row < 5; ++row)
    {
      graphics.setColor(255, 255, 255);
      graphics.drawString(new StringBuffer(" ").append(row + 1).toString(), 0, 40 + 28 * row, 20);
      graphics.setColor(0, 200, 200);
      graphics.drawString(midlet.scoreScreen.names[row], 20, 40 + 28 * row, 20);
      graphics.setColor(255, 255, 255);
      graphics.drawString(new StringBuffer(String.valueOf(midlet.scoreScreen.scores[row])).append("\u5206").toString(), 176, 40 + 28 * row, 24);
    }
  }
  
  public final void paintPause(Graphics graphics)
  {
    // The game is drawn first so the menu overlays the frozen board. The box height fits six lines
    // of lineHeight + 2 plus a 10-pixel margin.
    paintGame(graphics);
    int menuHeight = (lineHeight + 2) * 6 + 10;
    graphics.setColor(142, 193, 250);
    graphics.fillRect(38, 30, 100, menuHeight);
    graphics.setColor(16, 54, 96);
    graphics.drawRect(38, 30, 100, menuHeight);
    
    for (int item = 0; item <= 5; ++item)
    {
      if (item == pauseMenuIndex)
      {
        graphics.setColor(29, 99, 176);
      }
      else
      {
        graphics.setColor(255, 255, 255);
      }
      // Item i ends at y 32 + (i + 1) * (lineHeight + 2), bottom-anchored; with lineHeight 12 the
      // first item ends at y 46.
      graphics.drawString(pauseMenuItems[item], 88, 32 + (item + 1) * (lineHeight + 2), 33);
    }
  }
  
  /**
   * Draws the opponent carousel behind, then up to two lines of the current story text starting at
   * line storyOffset. Each line holds charsPerLine characters, and when fewer remain only the rest
   * is drawn. For example, with charsPerLine 12 a 30-character text at offset 2 starts at
   * character 24 and shows 6 characters on one line.
   */
  public final void paintStory(Graphics graphics)
  {
    paintOpponentSelect(graphics);
    graphics.drawImage(bottomPanel, 0, 208, 36);
    graphics.setColor(16, 54, 96);
    graphics.setFont(font);
    
    if (storyTexts[storyIndex].length() - storyOffset * charsPerLine < charsPerLine)
    {
      graphics.drawSubstring(storyTexts[storyIndex], storyOffset * charsPerLine, storyTexts[storyIndex].length() - storyOffset * charsPerLine, 20, textY - 2 - lineHeight, 36);
    }
    else
    {
      graphics.drawSubstring(storyTexts[storyIndex], storyOffset * charsPerLine, charsPerLine, 20, textY - 2 - lineHeight, 36);
      
      if (storyTexts[storyIndex].length() - (storyOffset + 1) * charsPerLine < charsPerLine)
      {
        graphics.drawSubstring(storyTexts[storyIndex], (storyOffset + 1) * charsPerLine, storyTexts[storyIndex].length() - (storyOffset + 1) * charsPerLine, 20, textY, 36);
      }
      else
      {
        graphics.drawSubstring(storyTexts[storyIndex], (storyOffset + 1) * charsPerLine, charsPerLine, 20, textY, 36);
      }
    }
    
    if (super.frameCounter % 20 > 10)
    {
      graphics.drawImage(arrowImage, 88, 208, 33);
    }
  }
  
  /**
   * Draws six carousel slots. Slot k shows opponent (opponent + k) % 6, so slot 0 is always the
   * current choice and uses faceImages[1] with portrait variant 1. Opponents above unlockedCount
   * get faceImages[2] in place of a portrait. The bottom panel then names the opponent and draws
   * the strength icons.
   */
  public final void paintOpponentSelect(Graphics graphics)
  {
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
    {
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    }
    // The title and the two side buttons are drawn only when super.scenario is 17.
    if (super.scenario == 17)
    {
      graphics.setColor(0, 255, 255);
      graphics.setFont(font);
      graphics.drawString("\u9009\u62e9\u5bf9\u624b", 0, 0, 20);
      // The light and dark edges of each bevel swap while the matching direction key is held.
      drawBevel(8, 206 - bottomPanel.getHeight() - 10 - buttonImage.getHeight(), 12 + buttonImage.getWidth(), 210 - bottomPanel.getHeight() - 10, super.leftHeld, graphics);
      drawBevel(164 - buttonImage.getWidth(), 206 - bottomPanel.getHeight() - 10 - buttonImage.getHeight(), 168, 210 - bottomPanel.getHeight() - 10, super.rightHeld, graphics);
      graphics.drawImage(buttonImage, 10, 208 - bottomPanel.getHeight() - 10, 36);
      drawImageDirect(buttonImage, 166, 208 - bottomPanel.getHeight() - 10, 40, 8192, graphics);
    }
    
    // While moveTicks is positive, the slots are drawn at the shifted positions of the step in
    // progress, chosen by movingLeft or movingRight.
    for (int k = 0; k < 6; ++k)
    {
      if (moveTicks == 0)
      {
        if (k == 0)
        {
          graphics.drawImage(faceImages[1], GameConstants.slotCoords[k][0], GameConstants.slotCoords[k][1], 20);
          
          if ((opponent + k) % 6 <= unlockedCount)
            graphics.drawImage(portraitImages[(opponent + k) % 6][1], GameConstants.slotCoords[k][0] + GameConstants.portraitOffsets[(opponent + k) % 6][0], GameConstants.slotCoords[k][1] + GameConstants.portraitOffsets[(opponent + k) % 6][1], 20);
          else
            graphics.drawImage(faceImages[2], GameConstants.slotCoords[k][0], GameConstants.slotCoords[k][1], 20);
          
        }
        else
        {
          graphics.drawImage(faceImages[0], GameConstants.slotCoords[k][0], GameConstants.slotCoords[k][1], 20);
          
          if ((opponent + k) % 6 <= unlockedCount)
            graphics.drawImage(portraitImages[(opponent + k) % 6][0], GameConstants.slotCoords[k][0] + GameConstants.portraitOffsets[(opponent + k) % 6][0], GameConstants.slotCoords[k][1] + GameConstants.portraitOffsets[(opponent + k) % 6][1], 20);
          else
            graphics.drawImage(faceImages[2], GameConstants.slotCoords[k][0], GameConstants.slotCoords[k][1], 20);
          
        }
      }
      else if (movingLeft)
      {
        graphics.drawImage(faceImages[0], GameConstants.slotCoordsToNext[k][0], GameConstants.slotCoordsToNext[k][1], 20);
        
        if ((opponent + k) % 6 <= unlockedCount)
          graphics.drawImage(portraitImages[(opponent + k) % 6][0], GameConstants.slotCoordsToNext[k][0] + GameConstants.portraitOffsets[(opponent + k) % 6][0], GameConstants.slotCoordsToNext[k][1] + GameConstants.portraitOffsets[(opponent + k) % 6][1], 20);
        else
          graphics.drawImage(faceImages[2], GameConstants.slotCoordsToNext[k][0], GameConstants.slotCoordsToNext[k][1], 20);
        
      }
      else if (movingRight)
      {
        graphics.drawImage(faceImages[0], GameConstants.slotCoordsToPrevious[k][0], GameConstants.slotCoordsToPrevious[k][1], 20);
        
        if ((opponent + k) % 6 <= unlockedCount)
          graphics.drawImage(portraitImages[(opponent + k) % 6][0], GameConstants.slotCoordsToPrevious[k][0] + GameConstants.portraitOffsets[(opponent + k) % 6][0], GameConstants.slotCoordsToPrevious[k][1] + GameConstants.portraitOffsets[(opponent + k) % 6][1], 20);
        else
          graphics.drawImage(faceImages[2], GameConstants.slotCoordsToPrevious[k][0], GameConstants.slotCoordsToPrevious[k][1], 20);
        
      }
    }
    
    graphics.drawImage(bottomPanel, 0, 208, 36);
    graphics.setColor(16, 54, 96);
    graphics.setFont(font);
    
    if (opponent <= unlockedCount)
    {
      graphics.drawString(new StringBuffer("\u5bf9\u624b:").append(GameConstants.opponentNames[opponent]).toString(), 20, textY - 2 - lineHeight, 36);
    }
    else
    {
      graphics.drawString("\u5bf9\u624b:\u672a\u77e5", 20, textY - 2 - lineHeight, 36);
    }
    
    graphics.drawString("\u5b9e\u529b:", 20, textY, 36);
    
    // Draws opponent + 1 icons, so opponent 0 shows one and opponent 5 shows six.
    for (int k = 0; k < opponent + 1; ++k)
    {
      graphics.drawImage(strengthIcon, 50 + k * strengthIcon.getWidth(), textY, 36);
    }
  }
  
  /**
   * Uses the same layout as paintHelp, but with two tabs drawn across the full 176-pixel width and
   * centred at x 85 with anchor 33.
   */
  public final void paintAbout(Graphics graphics)
  {
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 30, 176, 30);
    graphics.setFont(font);
    graphics.drawString("\u5173\u4e8e", 88, 24, 33);
    graphics.drawString("\u786e\u5b9a", 20, 184, 20);
    graphics.drawString("\u8fd4\u56de", 156, 184, 24);
    drawImageDirect(arrowImage, 58, 24, 40, 270, graphics);
    drawImageDirect(arrowImage, 118, 24, 36, 90, graphics);
    graphics.setFont(font);
    
    if (aboutTab == 0)
    {
      drawWrappedText(GameConstants.companyInfo, GameConstants.companyInfoColors, aboutScroll, 0, 50, 176, 180, 85, 33, graphics);
      
      if (aboutScroll < aboutLines0 - aboutVisible0)
      {
        graphics.drawImage(arrowImage, 88, 182, 20);
      }
      
      if (aboutScroll != 0)
      {
        drawImageDirect(arrowImage, 88, 182, 24, 180, graphics);
        // The early return only skips the end of the method, so both tabs end up with the same
        // arrows.
        return;
      }
    }
    else if (aboutTab == 1)
    {
      drawWrappedText(GameConstants.creditsTexts, GameConstants.creditsColors, aboutScroll, 0, 50, 176, 180, 85, 33, graphics);
      
      if (aboutScroll < aboutLines1 - aboutVisible1)
      {
        graphics.drawImage(arrowImage, 88, 182, 20);
      }
      
      if (aboutScroll != 0)
      {
        drawImageDirect(arrowImage, 88, 182, 24, 180, graphics);
      }
    }
  }
  
  /**
   * Shows one option row with left and right choices placed two character widths on either side of
   * x 88, and a rectangle boxes the choice held in settingValues[1]. The arrow sits on row 1 for
   * settingIndex 0 and on row 3, the choice row, for settingIndex 1.
   */
  public final void paintSettings(Graphics graphics)
  {
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    
    graphics.setColor(255, 255, 255);
    graphics.drawLine(0, 30, 176, 30);
    graphics.setFont(font);
    graphics.drawString("\u8bbe\u7f6e", 88, 24, 33);
    graphics.drawString("\u786e\u5b9a", 20, 184, 20);
    graphics.drawString("\u8fd4\u56de", 156, 184, 24);
    graphics.drawString("\u6218\u6597\u4e2d\u5bf9\u8bdd", 88, 50 + (lineHeight + 2) * 2, 33);
    graphics.drawString("\u5f00", 88 - charWidth * 2, 50 + (lineHeight + 2) * 3, 33);
    graphics.drawString("\u5173", 88 + charWidth * 2, 50 + (lineHeight + 2) * 3, 33);
    
    
    if (settingIndex == 0)
    {
      drawImageDirect(arrowImage, 48, 50 + (lineHeight + 2), 40, 90, graphics);
    }
    else if (settingIndex == 1)
    {
      drawImageDirect(arrowImage, 48, 50 + (lineHeight + 2) * 3, 40, 90, graphics);
    }
    
    if (settingValues[1] == 0)
    {
      // Each box is two characters wide and centred on its one-character label. For example, with
      // charWidth 12 the left box runs from x 52 to 76 around a label centred at 64.
      graphics.drawRect(88 - charWidth * 2 - charWidth, 50 + (lineHeight + 2) * 3 + 2 - lineHeight, charWidth * 2, lineHeight);
    }
    else
    {
      graphics.drawRect(88 + charWidth, 50 + (lineHeight + 2) * 3 + 2 - lineHeight, charWidth * 2, lineHeight);
    }
  }
  
  /**
   * Shows two columns: the level's targets from challengeTargets (index 0 beside goal, index 2
   * beside each of the four per-kind chains, index 1 for the total), and the current goal and
   * bestCombo[1..4]. Level 7 has no targets, so its target column stays empty.
   */
  public final void paintStatus(Graphics graphics)
  {
    for (int col = 0; col * headerImage.getWidth() < 176; ++col)
    {
      graphics.drawImage(headerImage, col * headerImage.getWidth(), 0, 20);
    }
    graphics.setColor(255, 255, 255);
    graphics.setFont(font);
    graphics.drawString("\u8981\u6c42", 90, 20, 36);
    graphics.drawString("\u76ee\u524d", 130, 20, 36);
    graphics.drawString("\u65b9\u5757\u4e0b\u9650", 10, 40, 36);
    graphics.drawString("\u7ea2\u8272\u4e00\u6b21\u8fde\u6d88", 10, 60, 36);
    graphics.drawString("\u9ec4\u8272\u4e00\u6b21\u8fde\u6d88", 10, 80, 36);
    graphics.drawString("\u84dd\u8272\u4e00\u6b21\u8fde\u6d88", 10, 100, 36);
    graphics.drawString("\u7eff\u8272\u4e00\u6b21\u8fde\u6d88", 10, 120, 36);
    graphics.drawString("\u603b\u5206\u8981\u6c42", 10, 140, 36);
    graphics.setColor(200, 200, 0);
    
    if (level != 7)
    {
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][0]).toString(), 90, 40, 36);
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][2]).toString(), 90, 60, 36);
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][2]).toString(), 90, 80, 36);
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][2]).toString(), 90, 100, 36);
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][2]).toString(), 90, 120, 36);
      graphics.drawString(new StringBuffer(" ").append(GameConstants.challengeTargets[level][1]).toString(), 90, 140, 36);
    }
    
    graphics.drawString(new StringBuffer(" ").append(goal).toString(), 130, 40, 36);
    graphics.drawString(new StringBuffer(" ").append(bestCombo[1]).toString(), 130, 60, 36);
    graphics.drawString(new StringBuffer(" ").append(bestCombo[2]).toString(), 130, 80, 36);
    graphics.drawString(new StringBuffer(" ").append(bestCombo[3]).toString(), 130, 100, 36);
    graphics.drawString(new StringBuffer(" ").append(bestCombo[4]).toString(), 130, 120, 36);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u786e\u5b9a", 20, 184, 20);
    graphics.drawString("\u8fd4\u56de", 156, 184, 24);
  }
  
  /**
   * For types 1 and 2 the paused game and menu are drawn underneath. Then comes a 120 by 60 box
   * with the message and the two options at its lower corners.
   */
  public final void paintConfirm(Graphics graphics)
  {
    String message = "";
    
    switch (confirmType)
    {
      case 1:
        paintPause(graphics);
        message = "\u786e\u5b9a\u8981\u56de\u4e3b\u83dc\u5355\uff1f";
        break;
      case 2:
        paintPause(graphics);
        message = "\u786e\u5b9a\u8981\u9000\u51fa\uff1f";
    }
    
    graphics.setColor(142, 193, 250);
    graphics.fillRect(28, 74, 120, 60);
    graphics.setColor(16, 54, 96);
    graphics.drawRect(28, 74, 120, 60);
    graphics.setColor(255, 255, 255);
    graphics.setFont(font);
    graphics.drawString(message, 88, 101, 33);
    graphics.drawString("\u5426", 38, 131, 36);
    graphics.drawString("\u662f", 138, 131, 40);
    
    // Choice 0 boxes the left option and 1 the right. updateConfirm treats 0 as going back to the
    // pause menu.
    if (confirmChoice == 0)
    {
      // Each box is charWidth + 4 wide with a 2-pixel margin around its option: the left one
      // starts at x 36 and the right one ends at x 140.
      graphics.drawRect(36, 131 - lineHeight - 2, charWidth + 4, lineHeight + 4);
    }
    else
    {
      graphics.drawRect(148 - charWidth - 10 - 2, 131 - lineHeight - 2, charWidth + 4, lineHeight + 4);
    }
  }
  
  /**
   * The left soft key selects at once. Left and right cycle mainMenuIndex through 0..7 with wrap.
   * An up press that frame blocks left, right and fire, and a down press blocks right and fire.
   */
  public final void updateTitle()
  {
    if (super.leftSoftHeld)
    {
      selectMainMenuItem();
    }
    if (!super.upHeld || !super.upPressed)
    {
      if (super.leftHeld && super.leftPressed)
      {
        --mainMenuIndex;
        if (mainMenuIndex < 0)
        {
          mainMenuIndex = 7;
        }
      }
      else if (!super.downHeld || !super.downPressed)
      {
        if (super.rightHeld && super.rightPressed)
        {
          ++mainMenuIndex;
          if (mainMenuIndex > 7)
          {
            mainMenuIndex = 0;
          }
        }
        else if (super.fireHeld && super.firePressed)
        {
          selectMainMenuItem();
        }
      }
    }
    // Runs after every branch so that each press acts on one frame only.
    clearKeyState();
  }
  
  /**
   * Up and down scroll the current tab one line per press, between 0 and its line count minus the
   * visible lines. Left and right cycle tabs 0..2 with wrap and reset the scroll. The soft keys
   * and fire leave according to backTarget.
   */
  public final void updateHelp()
  {
    int activate = 0;
    
    if (super.leftSoftHeld)
    {
      activate = 1;
    }
    else if (super.rightSoftHeld)
    {
      activate = 1;
    }
    
    if (super.upHeld && super.upPressed)
    {
      if (helpScroll > 0)
        --helpScroll;
    }
    else if (super.leftHeld && super.leftPressed)
    {
      helpTab = helpTab <= 0 ? 2 : helpTab - 1;
      helpScroll = 0;
    }
    else if (super.downHeld && super.downPressed)
    {
      switch (helpTab)
      {
        case 0:
          if (helpScroll < sectionLines0 - visibleLines0)
          {
            ++helpScroll;
          }
          break;
        case 1:
          if (helpScroll < sectionLines1 - visibleLines1)
          {
            ++helpScroll;
          }
          break;
        case 2:
          if (helpScroll < sectionLines2 - visibleLines2)
          {
            ++helpScroll;
          }
      }
    }
    else if (super.rightHeld && super.rightPressed)
    {
      helpTab = helpTab >= 2 ? 0 : helpTab + 1;
      helpScroll = 0;
    }
    else if (super.fireHeld && super.firePressed)
    {
      activate = 1;
    }
    
    if (activate != 0)
    {
      if (backTarget == 1)
      {
        gotoScenario(1);
      }
      else if (backTarget == 2)
      {
        gotoScenario(5);
      }
    }
    


    // Press flags are cleared before the hold handling, so the repeat below depends only on the
    // held flags and the repeat counters that releaseKey resets.
    clearKeyState();
    
    // Holding a direction key scrolls continuously after a short delay
    if (super.downHeld)
    {
      if (super.downRepeatTicks < 99999999)
      {
        // The counter stops at 99999999, so holding a key for a long time cannot overflow it.
        ++super.downRepeatTicks;
      }
      // Repeat starts on the seventh held frame and then moves one line every frame.
      if (super.downRepeatTicks > 6)
      {
        switch (helpTab)
        {
          case 0:
            if (helpScroll < sectionLines0 - visibleLines0)
            {
              ++helpScroll;
            }
            break;
          case 1:
            if (helpScroll < sectionLines1 - visibleLines1)
            {
              ++helpScroll;
            }
            break;
          case 2:
            if (helpScroll < sectionLines2 - visibleLines2)
            {
              ++helpScroll;
            }
        }
        return;
      }
    }
    else if (super.upHeld)
    {
      if (super.upRepeatTicks < 99999999)
      {
        ++super.upRepeatTicks;
      }
      if (super.upRepeatTicks > 6 && helpScroll > 0)
      {
        --helpScroll;
      }
    }
  }
  
  /**
   * Each frame, the method runs the timer, checks for a win, ages the floating number, handles one
   * key, then updates effects and candies and advances the phase. An early return on a phase
   * change skips the rest of that frame, key handling included.
   */
  public final void updateGame()
  {
    ++tick;
    // timeLeft is the countdown timer. It loses one unit every 15 frames, and when it reaches 0
    // the game goes to phase 4, which draws loseImage, unless the level is already won (phase 6).
    if (tick >= 15)
    {
      tick = 0;
      // A loss begins on the 15-frame step after timeLeft reaches 0, so the 0 stays on screen for
      // one step. For example, from timeLeft 1 the next step shows 0 and the one after that enters
      // phase 4.
      if (timeLeft > 0 && phase != 4)
      {
        --timeLeft;
      }
      else if (phase != 4 && phase != 6)
      {
        loseTicks = 0;
        phase = 4;
        return;
      }
    }
    
    // The win is checked every frame outside phases 5 and 6, even while candies are still moving.
    if (phase != 6 && phase != 5 && isLevelComplete())
    {
      winTicks = 0;
      phase = 6;
      return;
    }
    
    if (effectTimer >= 0 && phase != 5)
    {
      --effectTimer;
      effectY -= 2;
    }
    
    // The left soft key pauses through scenario 5 and skips the rest of the frame, so candies and
    // effects hold still until play resumes.
    if (super.leftSoftHeld)
    {
      gotoScenario(5);
      return;
    }
    
    // The cursor moves one cell per press and wraps around all four edges of the grid.
    if (super.upHeld && super.upPressed)
    {
      --cursorY;
      if (cursorY < 0)
      {
        cursorY = 10;
      }
    }
    else if (super.leftHeld && super.leftPressed)
    {
      --cursorX;
      if (cursorX < 0)
      {
        cursorX = 10;
      }
    }
    else if (super.downHeld && super.downPressed)
    {
      ++cursorY;
      if (cursorY >= 11)
      {
        cursorY = 0;
      }
    }
    else if (super.rightHeld && super.rightPressed)
    {
      ++cursorX;
      if (cursorX >= 11)
      {
        cursorX = 0;
      }
    }
    else if (super.fireHeld && super.firePressed && phase == 1 && board[cursorY][cursorX] != null)
    {
      // Fire acts only while waiting for input (phase 1) on a filled cell. markConnected marks the
      // touched group with state 3 and counts it in chainCount.
      markConnected(cursorY, cursorX, board[cursorY][cursorX].kind);
      lastKind = board[cursorY][cursorX].kind;
      comboLevel = -1;
      
      // Groups smaller than three are unmarked again and cost a tenth of the score, rounded toward
      // zero. For example, score 250 gives gain -25 and gainDigits countDigits(25) + 1 = 3, room
      // for the minus sign and two digits; score 0 costs nothing.
      if (chainCount < 3)
      {
        clearMarked();
        gain = -score / 10;
        gainDigits = countDigits(-gain) + 1;
        effectY = cursorY * 16;
        effectX = cursorX * 16;
        effectTimer = 10;
        score += gain;
        if (score < 0)
        {
          score = 0;
        }
      }
      else
      {
        // recordMove also sets comboLevel. With -1 there is no dialog, so the mask and cache are
        // rebuilt for the marked cells and phase 2 starts at once. Any other value opens the phase
        // 5 dialog, which rebuilds them when it ends.
        strikeStage = recordMove(chainCount);
        
        if (strikeStage == -1)
        {
          updateColumnMask();
          drawBoardBuffer();
          phase = 2;
        }
        else
        {
          phase = 5;
        }
        

        // The reward doubles with each cell up to 16 cells and is then multiplied by 10: a 5-cell
        // chain gives 32 * 10 = 320 points, and any chain over 16 gives 655360.
        if (chainCount <= 16)
        {
          gain = 1 << chainCount;
        }
        else
        {
          gain = 65536;
        }
        
        gain *= 10;
        // For 320, countDigits gives 3, so gainDigits is 4.
        gainDigits = countDigits(gain) + 1;
        effectY = cursorY * 16;
        effectX = cursorX * 16;
        effectTimer = 10;
        popX = effectX;
        popY = effectY;
        score += gain;
        
        // The cap keeps the score within the eight digits that drawHud shows.
        if (score > 99999999)
        {
          score = 99999999;
        }
        
        if (chainCount > bestCombo[lastKind])
        {
          bestCombo[lastKind] = chainCount;
        }
        
        // Reaching the current goal refills the timer to its cap.
        if (chainCount >= goal)
        {
          timeLeft = timeCap;
        }
        
        ++clearCount;
        // The goal grows by one every 30 successful clears: 3 at first, 4 after 30, 5 after 60.
        // From goal 4 on, the refill cap switches to the level's second time limit.
        goal = 3 + clearCount / 30;
        
        if (goal >= 4)
        {
          timeCap = GameConstants.timeLimits[level][1];
        }
      }
      chainCount = 0;
    }
    
    clearKeyState();
    // Effects that reached state 3 are dropped before the update loop, so they are neither updated
    // nor drawn again.
    compactEffects();
    
    for (int k = 0; k < effects.length; ++k)
    {
      if (effects[k] != null)
      {
        effects[k].update();
      }
    }
    
    // Candies hold still during input and during dialogs, so the board does not move under the
    // cursor or the popup.
    if (phase != 1 && phase != 5)
    {
      // Candies are updated bottom-up. canFall stops a candy against the y of the candy below it,
      // and that candy has already moved this frame. Updating top-down would leave a one-frame gap
      // or overlap.
      for (int row = 10; row >= 0; --row)
      {
        for (int col = 10; col >= 0; --col)
        {
          if (board[row][col] != null)
          {
            board[row][col].update();
          }
        }
      }
    }
    
    switch (phase)
    {
      case 1:
        return;
      // After a clear, the game waits until every remaining candy is back in state 1 before
      // refilling.
      case 2:
        if (isBoardClear())
        {
          phase = 3;
          return;
        }
        break;
      case 3:
        // The refill runs every frame of phase 3, putting a new random candy in each empty cell.
        // Once all candies are in state 1, the cache is rebuilt and input resumes.
        fillBoard();
        if (isBoardClear())
        {
          updateColumnMask();
          drawBoardBuffer();
          phase = 1;
          return;
        }
        break;
      case 4:
        ++loseTicks;
        if (loseTicks == 30)
        {
          gotoScenario(19);
        }
        break;
      case 5:
        ++strikeTick;
        if (strikeTick == 2)
        {
          strikeTick = 0;
          ++strikeCount;
          if (strikeCount >= 10)
          {
            strikeTick = 0;
            strikeStage = -1;
            strikeCount = 0;
            updateColumnMask();
            drawBoardBuffer();
            phase = 2;
            return;
          }
        }
        break;
      case 6:
        ++winTicks;
        if (winTicks == 30)
        {
          gotoScenario(19);
          return;
        }
    }
  }
  
  /**
   * Up and down move through the six items with wrap. The right soft key resumes play through
   * scenario 3, and the left soft key and fire choose the item. A left press blocks down and fire
   * that frame, and a right press blocks fire.
   */
  public final void updatePause()
  {
    if (super.leftSoftHeld)
    {
      selectPauseMenuItem();
    }
    else if (super.rightSoftHeld)
    {
      gotoScenario(3);
    }
    
    if (super.upHeld && super.upPressed)
    {
      --pauseMenuIndex;
      if (pauseMenuIndex < 0)
      {
        pauseMenuIndex = 5;
      }
    }
    else if (!super.leftHeld || !super.leftPressed)
    {
      if (super.downHeld && super.downPressed)
      {
        ++pauseMenuIndex;
        if (pauseMenuIndex > 5)
        {
          pauseMenuIndex = 0;
        }
      }
      else if (!super.rightHeld || !super.rightPressed)
      {
        if (super.fireHeld && super.firePressed)
        {
          selectPauseMenuItem();
        }
      }
    }
    
    clearKeyState();
  }
  
  public final void updateSplash()
  {
    ++tick;
    
    // The splash advances at frame 15 and frame 40, then leaves for scenario 9 at frame 60. A key
    // press in onSplashKeyPressed skips ahead.
    if (tick == 15 && introStage < 1)
    {
      introStage = 1;
      return;
    }
    
    if (tick == 40 && introStage < 2)
    {
      introStage = 2;
      return;
    }
    
    if (tick == 60)
    {
      tick = 0;
      gotoScenario(9);
    }
  }
  
  /**
   * Everything loads in a single update, because addLoadProgress forces repaints from inside; the
   * game then moves to scenario 1.
   */
  public final void updateLoading()
  {
    loadResources();
    gotoScenario(1);
  }
  
  /**
   * Up, down and fire move through the text two lines at a time, matching the two lines paintStory
   * draws, and up stops at 0. A left press blocks down and fire, and a right press blocks fire.
   */
  public final void updateStory()
  {
    if (super.upHeld && super.upPressed)
    {
      storyOffset -= 2;
      if (storyOffset < 0)
      {
        storyOffset = 0;
      }
    }
    else if (!super.leftHeld || !super.leftPressed)
    {
      if (super.downHeld && super.downPressed)
      {
        storyOffset += 2;
      }
      else if (!super.rightHeld || !super.rightPressed)
      {
        if (super.fireHeld && super.firePressed)
        {
          storyOffset += 2;
        }
      }
    }
    
    // When the offset passes the end of the text, the next text starts. The end is decided by
    // storyOpponents.length, so it must not exceed storyTexts.length.
    if (storyOffset * charsPerLine >= storyTexts[storyIndex].length())
    {
      storyOffset = 0;
      ++storyIndex;
      
      // After the last text, afterStory 3 continues to scenario 3, and any other value returns to
      // scenario 17.
      if (storyIndex >= storyOpponents.length)
      {
        if (afterStory == 3)
        {
          gotoScenario(3);
        }
        else
        {
          gotoScenario(17);
        }
      }
    }
    
    clearKeyState();
  }
  
  /**
   * A carousel step is set up by one key press and completed when moveTicks drops to 0. By the
   * code, the left key sets movingRight, which raises opponent by one and wraps 5 to 0, while the
   * right key sets movingLeft, which lowers it and wraps 0 to 5. Down does nothing.
   */
  public final void updateOpponentSelect()
  {
    if (moveTicks > 0)
    {
      --moveTicks;
      
      // Only steps longer than one frame return here; with moveTicks set to 1, the step completes
      // on the next call.
      if (moveTicks != 0)
      {
        return;
      }
      
      if (movingLeft)
      {
        opponent = opponent > 0 ? opponent - 1 : 5;
        movingLeft = false;
      }
      else if (movingRight)
      {
        opponent = opponent < 5 ? opponent + 1 : 0;
        movingRight = false;
      }
    }
    
    // Locked opponents (index above unlockedCount) cannot be started. afterStory 3 makes the
    // story screen continue into scenario 3 when it ends.
    if (super.leftSoftHeld && super.leftSoftPressed && opponent <= unlockedCount)
    {
      // startLevel resets the board, timer and scores for the chosen opponent before its story
      // text is loaded and scenario 16 begins.
      level = opponent;
      startLevel(level);
      loadStoryText(level);
      afterStory = 3;
      gotoScenario(16);
    }
    else if (super.rightSoftHeld)
    {
      gotoScenario(1);
    }
    
    if (!super.upHeld || !super.upPressed)
    {
      if (super.leftHeld && super.leftPressed)
      {
        moveTicks = 1;
        movingRight = true;
      }
      else if (super.downHeld && super.downPressed)
      {
      }
      else if (super.rightHeld && super.rightPressed)
      {
        moveTicks = 1;
        movingLeft = true;
      }
      else if (super.fireHeld && super.firePressed && opponent <= unlockedCount)
      {
        level = opponent;
        startLevel(level);
        loadStoryText(level);
        afterStory = 3;
        gotoScenario(16);
      }
    }
    
    clearKeyState();
  }
  
  /**
   * Works like updateHelp but with two tabs: left and right both flip aboutTab between 0 and 1 and
   * reset the scroll, and there is no hold-to-scroll.
   */
  public final void updateAbout()
  {
    int activate = 0;
    if (super.leftSoftHeld)
      activate = 1;
    else if (super.rightSoftHeld)
      activate = 1;
    
    if (super.upHeld && super.upPressed)
    {
      if (aboutScroll > 0)
        --aboutScroll;
    }
    else if (super.leftHeld && super.leftPressed)
    {
      aboutScroll = 0;
      aboutTab = 1 - aboutTab;
    }
    else if (super.downHeld && super.downPressed)
    {
      switch (aboutTab)
      {
        case 0:
          if (aboutScroll < aboutLines0 - aboutVisible0)
          {
            ++aboutScroll;
          }
          break;
        case 1:
          if (aboutScroll < aboutLines1 - aboutVisible1)
          {
            ++aboutScroll;
          }
      }
    }
    else if (super.rightHeld && super.rightPressed)
    {
      aboutScroll = 0;
      aboutTab = 1 - aboutTab;
    }
    else if (super.fireHeld && super.firePressed)
    {
      activate = 1;
    }
    if (activate != 0)
    {
      if (backTarget == 1)
      {
        gotoScenario(1);
      }
      else if (backTarget == 2)
      {
        gotoScenario(5);
      }
    }
    
    clearKeyState();
  }
  
  public final void updateGameOver()
  {
    // Only marks the full screen for redraw; input on this screen arrives through
    // onGameOverKeyPressed.
    setRefreshRect(0, 0, 176, 208);
  }
  
  /**
   * Left and right flip the selected value between 0 and 1. The left soft key and fire store the
   * choice, update dialogsOn and leave according to backTarget, while the right soft key leaves
   * without saving or changing dialogsOn.
   */
  public final void updateSettings()
  {
    int activate = 0;
    
    if (super.leftSoftHeld)
    {
      // dialogsOn is true when the left choice (settingValues[1] == 0) is selected. recordMove
      // reads it to allow in-battle dialogs.
      dialogsOn = settingValues[1] == 0;
      
      if (settingValues[1] == 0)
        saveSettings(true);
      else
        saveSettings(false);
      activate = 1;
    }
    else if (super.rightSoftHeld)
    {
      activate = 1;
    }
    if (super.upHeld && super.upPressed)
    {
      settingIndex = 1;
    }
    else if (super.leftHeld && super.leftPressed)
    {
      settingValues[settingIndex] = 1 - settingValues[settingIndex];
    }
    else if (super.downHeld && super.downPressed)
    {
      settingIndex = 1;
    }
    else if (super.rightHeld && super.rightPressed)
    {
      settingValues[settingIndex] = 1 - settingValues[settingIndex];
    }
    else if (super.fireHeld && super.firePressed)
    {
      dialogsOn = settingValues[1] == 0;
      if (settingValues[1] == 0)
        saveSettings(true);
      else
        saveSettings(false);
      activate = 1;
    }
    if (activate != 0)
    {
      if (backTarget == 1)
      {
        gotoScenario(1);
      }
      else if (backTarget == 2)
      {
        gotoScenario(5);
      }
    }
    
    clearKeyState();
  }
  
  /**
   * The left soft key or fire on choice 1 carries out confirmType. Choice 0, or the right soft key
   * at any time, returns to the pause scenario 5. Left and right flip the choice.
   */
  public final void updateConfirm()
  {
    int activate = 0;
    if (super.leftSoftHeld)
    {
      if (confirmChoice == 0)
        activate = 1;
      else
      {
        activate = 0;
        switch (confirmType)
        {
          case 1:
            gotoScenario(1);
            break;
          case 2:
            midlet.exitGame();
        }
      }
    }
    else if (super.rightSoftHeld)
    {
      activate = 1;
    }
    if (!super.upHeld || !super.upPressed)
    {
      if (super.leftHeld && super.leftPressed)
      {
        confirmChoice = 1 - confirmChoice;
      }
      else if (!super.downHeld || !super.downPressed)
      {
        if (super.rightHeld && super.rightPressed)
        {
          confirmChoice = 1 - confirmChoice;
        }
        else if (super.fireHeld && super.firePressed)
        {
          if (confirmChoice == 0)
            activate = 1;
          else
          {
            activate = 0;
            switch (confirmType)
            {
              case 1:
                gotoScenario(1);
                break;
              case 2:
                midlet.exitGame();
            }
          }
        }
      }
    }
    if (activate != 0)
    {
      switch (confirmType)
      {
        case 1:
          gotoScenario(5);
          break;
        case 2:
          gotoScenario(5);
      }
    }
    
    clearKeyState();
  }
  
  public final void onTitleKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  /**
   * A score that makes the table is stored and the score screen is shown; otherwise the key
   * returns to scenario 1.
   */
  public final void onGameOverKeyPressed()
  {
    if (midlet.scoreScreen.qualifiesForHighScore(score))
    {
      midlet.scoreScreen.setScore(score);
      showScores();
    }
    else
    {
      gotoScenario(1);
    }
  }
  
  public final void onPauseKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  /**
   * Item 0 resets unlockedCount to 0, so only the first opponent can be started. Help, about and
   * settings set backTarget to 1 so their exits return to scenario 1, and help and about also
   * start scrolled to the top.
   */
  private void selectMainMenuItem()
  {
    switch (mainMenuIndex)
    {
      case 0:
        unlockedCount = 0;
        gotoScenario(17);
        return;
      case 1:
        return;
      case 2:
        return;
      case 3:
        backTarget = 1;
        gotoScenario(15);
        return;
      case 4:
        helpScroll = 0;
        backTarget = 1;
        gotoScenario(2);
        return;
      case 5:
        aboutScroll = 0;
        backTarget = 1;
        gotoScenario(10);
        return;
      case 6:
        // selectMode 1 makes the score screen go back to scenario 1 on fire.
        selectMode = 1;
        midlet.scoreScreen.loadScores();
        gotoScenario(4);
        return;
      case 7:
        midlet.exitGame();
    }
  }
  
  /**
   * Help and settings set backTarget to 2 so they return to the pause scenario 5. Both
   * confirmations open with choice 0 selected.
   */
  private void selectPauseMenuItem()
  {
    switch (pauseMenuIndex)
    {
      case 0:
        gotoScenario(3);
        return;
      case 1:
        confirmType = 1;
        confirmChoice = 0;
        gotoScenario(18);
        return;
      case 2:
        helpScroll = 0;
        backTarget = 2;
        gotoScenario(2);
        return;
      case 3:
        backTarget = 2;
        gotoScenario(15);
        return;
      case 4:
        gotoScenario(13);
        return;
      case 5:
        confirmType = 2;
        confirmChoice = 0;
        gotoScenario(18);
    }
  }
  
  public final void onGameKeyPressed(int keyCode)
  {
    pressKey(keyCode);
    
  }
  
  public final void onSplashKeyPressed()
  {
    // A key skips to the next splash image. From the last image it leaves at once for scenario 9
    // and resets tick, which updateSplash counts from 0.
    if (introStage < 2)
    {
      ++introStage;
    }
    else
    {
      tick = 0;
      gotoScenario(9);
    }
  }
  

  public final void onHighScoresKeyPressed(int keyCode)
  {
    int gameAction;
    // Both soft keys act like fire here
    if (keyCode != -6 && keyCode != -7)
    {
      gameAction = getGameAction(keyCode);
    }
    else
    {
      gameAction = FIRE;
    }

    if (gameAction == FIRE)
    {
      if (selectMode == 2)
      {
        gotoScenario(17);
        return;
      }

      if (selectMode == 3)
      {
        gotoScenario(16);
        return;
      }

      gotoScenario(1);
    }
  }

  public final void onHelpKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void onSettingsKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void onRetryKeyPressed()
  {
    gotoScenario(3);
  }

  public final void onAboutKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void onStoryKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void onOpponentSelectKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void openPauseMenu()
  {
    gotoScenario(5);
  }
  
  public final void onConfirmKeyPressed(int keyCode)
  {
    pressKey(keyCode);
  }
  
  public final void onTitleKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onPauseKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onGameKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  

  public final void onHelpKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }

  public final void onAboutKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onSettingsKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onStoryKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onOpponentSelectKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onConfirmKeyReleased(int keyCode)
  {
    releaseKey(keyCode);
  }
  
  public final void onTrialOverKeyPressed()
  {
    gotoScenario(7);
  }
  
  /**
   * Draws fixed notice lines centred at x 88 on black, 20 pixels apart from y 64.
   */
  public final void paintTrialOver(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.setColor(255, 255, 255);
    graphics.setFont(font);
    graphics.drawString("\u611f\u8c22\u60a8\u5bf9\u300a\u5927\u957f\u4eca\u4e4b\u667a\u6597", 88, 64, 33);
    graphics.drawString("\u5bab\u5ef7\u300b\u6e38\u620f\u7684\u652f\u6301\uff0c\u60a8\u7684", 88, 84, 33);
    graphics.drawString("\u8bd5\u73a9\u65f6\u95f4\u5df2\u7ed3\u675f\uff0c\u6b22\u8fce\u8d2d", 88, 104, 33);
    graphics.drawString("\u4e70\u6b63\u5f0f\u7248\u672c\u3002", 88, 124, 33);
    graphics.drawString("www.studio.example", 88, 144, 33);
  }
  
  /**
   * Raw codes -6 and -7 set the left and right soft key flags before any game action is looked up.
   * Every other key goes through getGameAction to a held flag and a pressed flag that
   * clearKeyState drops after the frame. The right soft key has only a held flag, so update
   * methods test it without a press check.
   */
  private void pressKey(int keyCode)
  {
    if (keyCode == -6)
    {
      super.leftSoftHeld = true;
      super.leftSoftPressed = true;
      return;
    }

    if (keyCode == -7)
    {
      super.rightSoftHeld = true;
      return;
    }
    switch (getGameAction(keyCode))
    {
      case UP:
        super.upHeld = true;
        super.upPressed = true;
        return;
      case LEFT:
        super.leftHeld = true;
        super.leftPressed = true;
        return;
      case RIGHT:
        super.rightHeld = true;
        super.rightPressed = true;
        return;
      case DOWN:
        super.downHeld = true;
        super.downPressed = true;
        return;
      case FIRE:
        super.fireHeld = true;
        super.firePressed = true;
      default:
    }
  }

  /**
   * Clears both flags, and for up and down also the repeat counters that updateHelp uses, so a new
   * hold waits for the repeat delay again.
   */
  private void releaseKey(int keyCode)
  {
    if (keyCode == -6)
    {
      super.leftSoftHeld = false;
      super.leftSoftPressed = false;
      return;
    }

    if (keyCode == -7)
    {
      super.rightSoftHeld = false;
      return;
    }
    switch (getGameAction(keyCode))
    {
      case UP:
        super.upHeld = false;
        super.upPressed = false;
        super.upRepeatTicks = 0;
        return;
      case LEFT:
        super.leftHeld = false;
        super.leftPressed = false;
        return;
      case RIGHT:
        super.rightHeld = false;
        super.rightPressed = false;
        return;
      case DOWN:
        super.downHeld = false;
        super.downPressed = false;
        super.downRepeatTicks = 0;
        return;
      case FIRE:
        super.fireHeld = false;
        super.firePressed = false;
      default:
    }
  }
  
  // Clears the one-shot press flags after each frame
  private void clearKeyState()
  {
    super.leftSoftPressed = false;
    super.upPressed = false;
    super.leftPressed = false;
    super.downPressed = false;
    super.rightPressed = false;
    super.firePressed = false;
  }

  /**
   * Blits backBuffer for the clean columns, then draws each candy of a dirty column at its pixel
   * position. State 3 animates with delayTicks % 4, state 4 with pauseTicks % 4, and other states
   * use the still frame. Effects, the highlight of the candy under the cursor during input and the
   * cursor frame are drawn last.
   */
  private void drawBoard(Graphics graphics)
  {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 176, 208);
    graphics.drawImage(backBuffer, 0, 0, 20);
    
    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (columnDirty[col])
        {
          if (board[row][col] != null)
          {
            if (board[row][col].state == 3)
            {
              graphics.drawImage(tileImages[board[row][col].kind - 1][board[row][col].delayTicks % 4], board[row][col].x, board[row][col].y, 20);
            }
            else if (board[row][col].state == 4)
            {
              graphics.drawImage(tileImages[board[row][col].kind - 1][board[row][col].pauseTicks % 4], board[row][col].x, board[row][col].y, 20);
            }
            else
            {
              graphics.drawImage(tileImages[board[row][col].kind - 1][0], board[row][col].x, board[row][col].y, 20);
            }
          }
        }
      }
    }
    
    for (int k = 0; k < effects.length; ++k)
    {
      if (effects[k] != null)
      {
        graphics.drawImage(effectImages[effects[k].kind - 1], effects[k].x, effects[k].y, 20);
      }
    }
    
    if (phase == 1 && board[cursorY][cursorX] != null)
    {
      // The highlight frame changes every 3 ticks and the cursor image every 4. The cursor is
      // drawn 3 pixels up and to the left so it frames the 16-pixel cell.
      graphics.drawImage(tileImages[board[cursorY][cursorX].kind - 1][tick / 3 % 4], cursorX * 16, cursorY * 16, 20);
    }
    
    graphics.drawImage(cursorImages[tick / 4 % 2], cursorX * 16 - 3, cursorY * 16 - 3, 20);
  }

  private void drawPopup(Graphics graphics)
  {
    // In phase 5, draws the panel at y 80 with the level's dialog for strikeStage, and the
    // opponent portrait centred at x 88 with its bottom edge on y 80 (anchor 33). Text longer than
    // charsPerLine is split into two lines at that length.
    if (phase == 5)
    {
      String text = GameConstants.opponentResultDialogs[level][strikeStage - 1];
      graphics.drawImage(bottomPanel, 0, 80, 20);
      graphics.setFont(font);
      graphics.setColor(0, 0, 0);
      
      if (text.length() <= charsPerLine)
      {
        graphics.drawString(text, 20, 80 + bottomPanel.getHeight() / 2, 36);
      }
      else
      {
        graphics.drawSubstring(text, 0, charsPerLine, 20, 80 + bottomPanel.getHeight() / 2 - 3, 36);
        graphics.drawSubstring(text, charsPerLine, text.length() - charsPerLine, 20, 80 + bottomPanel.getHeight() - 10, 36);
      }
      
      graphics.drawImage(portraitImages[level][1], 88, 80, 33);
    }
  }

  /**
   * Draws the footer, the eight-digit score, two digits each of timeLeft and goal, then the
   * floating gain and combo image, and last the win or loss image.
   */
  private void drawHud(Graphics graphics)
  {
    graphics.drawImage(footerImage, 0, 208, 36);
    int digitIndex = 0;
    int offsetDigits = 0;
    // For effectTimer 1..4 the score uses the second digit set, shifted right by half the eight
    // digits' extra width so the number grows about its centre.
    if (effectTimer > 0 && effectTimer < 5 && phase != 5)
    {
      digitIndex = 1;
      offsetDigits = 4 * (digitImages[0][1].getWidth() - digitImages[0][0].getWidth());
    }

    for (int place = 0; place < 8; ++place)
    {
      int unit = 1;
      for (int p = 0; p < place; ++p)
        unit *= 10;
      // The digit at place p is (score % 10^(p+1) - score % 10^p) / 10^p; for score 320 at place 1
      // that is (20 - 0) / 10 = 2. Leading zeros are drawn, and each place steps one digit width
      // left of x 64.
      int digit = (score % (unit * 10) - score % unit) / unit;
      graphics.drawImage(digitImages[digit][digitIndex], 64 - place * digitImages[digit][digitIndex].getWidth() + offsetDigits, 205 - 2, 36);
    }
    
    // timeLeft and goal each show only their last two digits.
    graphics.drawImage(digitImages[timeLeft % 10][0], 106, 205 - 2, 36);
    // For example, timeLeft 27 draws 7 at x 106 and (27 - 7) / 10 = 2 one digit width to its left.
    graphics.drawImage(digitImages[(timeLeft % 100 - timeLeft % 10) / 10][0], 106 - digitImages[timeLeft % 10][0].getWidth(), 205 - 2, 36);
    graphics.drawImage(digitImages[goal % 10][0], 150, 205 - 2, 36);
    graphics.drawImage(digitImages[(goal % 100 - goal % 10) / 10][0], 150 - digitImages[goal % 10][0].getWidth(), 205 - 2, 36);
    graphics.setColor(255, 255, 255);
    graphics.setFont(font);
    
    if (effectTimer > 0 && phase != 5)
    {
      int gainIndex = 0;
      
      if (effectTimer < 5)
      {
        gainIndex = 1;
      }
      
      int gainX = 16;
      
      // Anchor 24 draws right-aligned, so near the left edge gainX pushes the number right by its
      // full width. For example, with four digits 8 pixels wide, a cell at x 0 gets gainX 32.
      if (effectX < gainDigits * digitImages[0][0].getWidth())
      {
        gainX = gainDigits * digitImages[0][0].getWidth();
      }
      
      if (gainIndex == 1)
      {
        // The second digit set is wider, so half the digits' extra width is added to keep the
        // number in place.
        gainX += (gainDigits / 2) * (digitImages[0][1].getWidth() - digitImages[0][0].getWidth());
      }

      if (gain >= 0)
      {
        int scale = 10;
        int place = 0;
        // Draws the digits right to left and stops after the highest non-zero place. For 320 it
        // draws 0, 2 and 3, then stops because 320 < 1000; at most seven places are drawn.
        while (scale <= 10000000)
        {
          graphics.drawImage(digitImages[(gain % scale - gain % (scale / 10)) / (scale / 10)][gainIndex],
              effectX - place * digitImages[(gain % scale - gain % (scale / 10)) / (scale / 10)][gainIndex].getWidth() + gainX,
              effectY, 24);

          if (gain < scale)
            break;
          scale *= 10;
          ++place;
        }
      }
      else
      {
        // A penalty is negated so its digits can be drawn, with the minus image one place left of
        // the top digit. gain is then restored, because later frames read it again.
        gain = -gain;
        int scale = 10;
        int place = 0;
        while (scale <= 10000000)
        {
          graphics.drawImage(digitImages[(gain % scale - gain % (scale / 10)) / (scale / 10)][gainIndex],
              effectX - place * digitImages[(gain % scale - gain % (scale / 10)) / (scale / 10)][gainIndex].getWidth() + gainX,
              effectY, 24);
          if (gain < scale)
          {
            graphics.drawImage(minusImages[gainIndex],
                effectX - (place + 1) * digitImages[(gain % scale - gain % (scale / 10)) / (scale / 10)][gainIndex].getWidth() + gainX,
                effectY, 24);
            break;
          }
          scale *= 10;
          ++place;
        }
        gain = -gain;
      }

      // The combo image stays at the cell of the last clear (popX, popY) and lasts as long as
      // effectTimer.
      if (comboLevel >= 0)
      {
        graphics.drawImage(comboImages[comboLevel], popX, popY, 17);
      }
    }

    if (phase == 4)
    {
      graphics.drawImage(loseImage, 88, 104, 3);
    }
    else if (phase == 6)
    {
      graphics.drawImage(winImage, 88, 104, 3);
    }
  }
  
  /**
   * Replaces the cell's content. Null empties the cell, which marks its column dirty at the next
   * updateColumnMask.
   */
  public final void setTile(int row, int col, Candy tile)
  {
    board[row][col] = tile;
  }

  /**
   * Tells whether the candy at row, col may move down by its velocity this frame. A candy stops on
   * the floor at y 160 or 16 pixels above the nearest candy below it, and its y is snapped there.
   * For example, with the candy below at y 96, a candy at y 76 moving 6 pixels would reach 82 >=
   * 80, so it is set to 80 and false is returned. Row 10 never falls.
   */
  public final boolean canFall(int row, int col)
  {
    if (row == 10)
    {
      return false;
    }
    else
    {
      int below = -1;

      for (int r = row + 1; r <= 10; ++r)
      {
        if (board[r][col] != null)
        {
          below = r;
          break;
        }
      }

      if (below == -1)
      {
        if (board[row][col].y + board[row][col].velocity >= 160)
        {
          board[row][col].y = 160;
          return false;
        }
        else
        {
          return true;
        }
      }
      else if (board[row][col].y + board[row][col].velocity >= board[below][col].y - 16)
      {
        board[row][col].y = board[below][col].y - 16;
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Grows the array by one slot for each new effect; compactEffects in updateGame shrinks it again
   * every frame.
   */
  public final void addEffect(FlyingPiece effect)
  {
    FlyingPiece[] grown = new FlyingPiece[effects.length + 1];

    for (int k = 0; k < effects.length; ++k)
      grown[k] = effects[k];

    grown[grown.length - 1] = effect;
    effects = null;
    effects = grown;
  }

  /**
   * Keeps the non-null effects that are not in state 3, in their order, in a new array of exactly
   * that size. The array never goes below one slot, so when nothing is left a single null slot
   * remains.
   */
  private void compactEffects()
  {
    int count = 0;

    for (int k = 0; k < effects.length; ++k)
    {
      if (effects[k] != null && effects[k].state != 3)
        ++count;
    }

    if (count == 0)
      count = 1;

    FlyingPiece[] kept = new FlyingPiece[count];
    int n = 0;

    for (int k = 0; n < kept.length && k < effects.length; ++k)
    {
      if (effects[k] != null && effects[k].state != 3)
      {
        kept[n] = effects[k];
        ++n;
      }

      effects[k] = null;
    }

    effects = null;
    effects = kept;
  }

  /**
   * True when every present candy is in state 1; empty cells do not count against it.
   */
  private boolean isBoardClear()
  {
    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (board[row][col] != null && board[row][col].state != 1)
        {
          return false;
        }
      }
    }

    return true;
  }
  
  private void fillBoard()
  {
    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (board[row][col] == null)
        {
          // Kinds are 1..4; the abs before % keeps the remainder in 0..3 for every int the
          // generator returns.
          board[row][col] = new Candy(Math.abs(random.nextInt()) % 4 + 1, col, row, this);
        }
      }
    }
  }

  /**
   * Depth-first flood fill over the four neighbours in the order left, up, right, down. Marking
   * each candy with state 3 before recursing is what keeps cells from being counted twice; a group
   * of all 121 cells recurses that deep.
   */
  private void markConnected(int row, int col, int kind)
  {
    if (row >= 0 && row < 11)
    {
      if (col >= 0 && col < 11)
      {
        if (board[row][col] == null)
        {
          return;
        }
        else if (board[row][col].state == 3)
        {
          return;
        }
        else if (board[row][col].kind != kind)
        {
          return;
        }
        else
        {
          board[row][col].setState(3);
          ++chainCount;
          markConnected(row, col - 1, kind);
          markConnected(row - 1, col, kind);
          markConnected(row, col + 1, kind);
          markConnected(row + 1, col, kind);
        }
      }
    }
  }

  /**
   * Returns every marked candy to state 1, undoing markConnected for a group too small to clear.
   */
  private void clearMarked()
  {
    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (board[row][col] != null && board[row][col].state == 3)
        {
          board[row][col].setState(1);
        }
      }
    }
  }

  /**
   * Starts with every column clean, then flags any column that has an empty cell or a candy
   * outside state 1. For example, if only candies in columns 2 and 3 are marked, those two columns
   * become dirty and the other nine are drawn from the cache.
   */
  private void updateColumnMask()
  {
    for (int k = 0; k < columnDirty.length; ++k)
    {
      columnDirty[k] = false;
    }

    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (board[row][col] != null)
        {
          if (board[row][col].state != 1)
          {
            columnDirty[col] = true;
          }
        }
        else
        {
          columnDirty[col] = true;
        }
      }
    }
  }

  /**
   * Repaints the cache with still tiles of clean columns only, at their pixel positions. It must
   * follow updateColumnMask, since the two together decide which candies drawBoard paints live.
   */
  private void drawBoardBuffer()
  {
    backGraphics.setColor(0, 0, 0);
    backGraphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        if (!columnDirty[col] && board[row][col] != null)
        {
          backGraphics.drawImage(tileImages[board[row][col].kind - 1][0],
              board[row][col].x, board[row][col].y, 20);
        }
      }
    }
  }

  /**
   * Receives the chain size just cleared and keeps the last four chain sizes in
   * a sliding window. It returns the dialog stage 1..4 to show, or -1 for none. drawPopup reads
   * dialog entry stage - 1, so a stage of 0 must never be returned.
   */
  private int recordMove(int chain)
  {
    for (int k = 0; k < moveHistory.length - 1; ++k)
    {
      moveHistory[k] = moveHistory[k + 1];
    }

    moveHistory[moveHistory.length - 1] = chain;

    // Combo image by chain size: 5-6 gives 0, 7-9 gives 1, 10-12 gives 2, 13-15 gives 3, and 16 or
    // more gives 4. Chains of 3 or 4 leave the -1 set by updateGame.
    if (moveHistory[moveHistory.length - 1] >= 5 && moveHistory[moveHistory.length - 1] <= 6)
    {
      comboLevel = 0;
    }
    else if (moveHistory[moveHistory.length - 1] >= 7 && moveHistory[moveHistory.length - 1] <= 9)
    {
      comboLevel = 1;
    }
    else if (moveHistory[moveHistory.length - 1] >= 10 && moveHistory[moveHistory.length - 1] <= 12)
    {
      comboLevel = 2;
    }
    else if (moveHistory[moveHistory.length - 1] >= 13 && moveHistory[moveHistory.length - 1] <= 15)
    {
      comboLevel = 3;
    }
    else if (moveHistory[moveHistory.length - 1] >= 16)
    {
      comboLevel = 4;
    }

    // Dialogs are never raised on level 7, or when the in-battle dialog setting is off
    // (dialogsOn false).
    if (level != 7 && dialogsOn)
    {
      int lineBonus = 0;

      // A chain of 9 or more earns stage 1 even before four moves are recorded. Otherwise, a
      // window still holding -1 in its oldest slot yields no dialog.
      if (moveHistory[moveHistory.length - 1] >= 9)
      {
        lineBonus = 1;
      }
      else if (moveHistory[0] < 0)
      {
        return -1;
      }

      int allSame = 1;

      for (int r = 0; r < moveHistory.length - 1; ++r)
      {
        if (moveHistory[r] != moveHistory[r + 1])
        {
          allSame = 0;
          break;
        }
      }

      int noRepeat = 1;

      // noRepeat stays 1 only when all four sizes differ, for example 3, 5, 4, 9.
      search:
      for (int outer = 0; outer < moveHistory.length - 1; ++outer)
      {
        for (int inner = outer + 1; inner < moveHistory.length; ++inner)
        {
          if (moveHistory[outer] == moveHistory[inner])
          {
            noRepeat = 0;
            break search;
          }
        }
      }
      
      // Checks for a constant, non-zero step between consecutive chains. For example, 3,4,5,6 or
      // 8,6,4,2 both qualify. Four equal sizes are left to the all-equal check.
      int arithmetic = moveHistory[0] != moveHistory[1] ? 1 : 0;
      for (int k = 0; k < moveHistory.length - 2; ++k)
      {
        if (moveHistory[k] - moveHistory[k + 1] != moveHistory[k + 1] - moveHistory[k + 2])
        {
          arithmetic = 0;
          break;
        }
      }
      
      // Precedence runs arithmetic, all-different, all-equal, then the large-chain bonus. Each hit
      // empties the window, so the next dialog needs four fresh moves unless a chain of 9 or more
      // comes first. For example, after a reset the history -1, -1, -1, 9 fails the first three
      // tests and returns 1.
      if (arithmetic != 0)
      {
        clearHistory();
        return 4;
      }
      else if (noRepeat != 0)
      {
        clearHistory();
        return 3;
      }
      else if (allSame != 0)
      {
        clearHistory();
        return 2;
      }
      else if (lineBonus != 0)
      {
        clearHistory();
        return 1;
      }
      else
      {
        return -1;
      }
    }
    else
    {
      return -1;
    }
  }

  private void clearHistory()
  {
    // -1 can never equal a real chain size, because recordMove only receives chains of three or
    // more.
    for (int k = 0; k < moveHistory.length; ++k)
    {
      moveHistory[k] = -1;
    }
  }

  /**
   * Fills the whole grid with new random candies, drops all effects, and resets score, combos,
   * timer, goal and cursor. Phase 3 then updates the candies until all are in state 1 before input
   * is accepted.
   */
  private void startLevel(int newLevel)
  {
    level = newLevel;

    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        board[row][col] = null;
      }
    }

    for (int k = 0; k < effects.length; ++k)
    {
      effects[k] = null;
    }

    effects = null;
    // The old effects array is released before the new one is made, and gc gives the VM a chance
    // to reclaim it.
    System.gc();
    effects = new FlyingPiece[1];

    for (int row = 0; row < 11; ++row)
    {
      for (int col = 0; col < 11; ++col)
      {
        int kind = Math.abs(random.nextInt()) % 4 + 1;
        board[row][col] = new Candy(kind, col, row, this);
      }
    }

    gain = 1;
    effectY = 0;
    effectX = 0;
    effectTimer = 0;
    comboLevel = -1;
    score = 0;

    for (int k = 0; k < bestCombo.length; ++k)
    {
      bestCombo[k] = 0;
    }

    // Both the timer and its cap start from the level's first time limit.
    timeCap = GameConstants.timeLimits[level][0];
    timeLeft = GameConstants.timeLimits[level][0];
    tick = 0;
    goal = 3;
    clearCount = 0;
    cursorX = 0;
    cursorY = 0;
    chainCount = 0;
    clearHistory();
    updateColumnMask();
    drawBoardBuffer();
    phase = 3;
  }
  
  /**
   * Lays texts out at (right - left) / charWidth characters per line, each text taking length /
   * cols + 1 lines. It finds the text that holds line scroll, then draws from that line on, each
   * text in its own colour, moving down lineHeight + 2 per line until y passes bottom. It returns
   * -1 when scroll is past the last line and 1 otherwise; for the help layout cols is 150 /
   * charWidth, the same figure initMetrics counts with.
   */
  private int drawWrappedText(String[] texts, int[] colors, int scroll, int left, int top, int right, int bottom, int x, int anchor, Graphics graphics)
  {
    int cols = (right - left) / charWidth;
    int startIndex = -1;
    int startOffset = 0;
    int drawX = x;
    int drawY = top;
    int lineStart = 0;

    for (int t = 0; t < texts.length; ++t)
    {
      if (lineStart <= scroll && texts[t].length() / cols + 1 + lineStart > scroll)
      {
        startIndex = t;
        startOffset = lineStart;
        break;
      }

      lineStart += texts[t].length() / cols + 1;
    }

    if (startIndex == -1)
    {
      return -1;
    }
    else
    {
      for (int t = startIndex; t < texts.length; ++t)
      {
        graphics.setColor(colors[t]);
        int pos;
        if (t == startIndex)
        {
          for (pos = (scroll - startOffset) * cols; pos <= texts[t].length(); pos += cols)
          {
            if (texts[t].length() - pos >= cols)
            {
              graphics.drawSubstring(texts[t], pos, cols, drawX, drawY, anchor);
            }
            else if (texts[t].length() - pos > 0)
            {
              graphics.drawSubstring(texts[t], pos, texts[t].length() - pos, drawX, drawY, anchor);
            }

            drawY += lineHeight + 2;

            if (drawY > bottom)
            {
              return 1;
            }
          }
        }
        else
        {
          // pos may equal the length when a text fills whole lines exactly. That line draws
          // nothing but still takes a line step, which matches the + 1 in the line count.
          for (pos = 0; pos <= texts[t].length(); pos += cols)
          {
            if (texts[t].length() - pos >= cols)
            {
              graphics.drawSubstring(texts[t], pos, cols, drawX, drawY, anchor);
            }
            else if (texts[t].length() - pos > 0)
            {
              graphics.drawSubstring(texts[t], pos, texts[t].length() - pos, drawX, drawY, anchor);
            }

            drawY += lineHeight + 2;

            if (drawY > bottom)
            {
              return 1;
            }
          }
        }
      }

      return 1;
    }
  }
  
  /**
   * Counts the powers of ten below value: 25 gives 2 (1 and 10), 320 gives 3, and 0 and 1 give 0.
   */
  private static int countDigits(int value)
  {
    int count = 0;
    for (int p = 1; p < value; p *= 10)
      ++count;
    return count;
  }

  /**
   * A level is won when each of kinds 1..4 has a best chain of at least
   * challengeTargets[level][2], the score reaches [level][1] and goal reaches [level][0]. Level 7
   * never completes.
   */
  private boolean isLevelComplete()
  {
    if (level == 7)
      return false;
    if (bestCombo[1] >= GameConstants.challengeTargets[level][2]
        && bestCombo[2] >= GameConstants.challengeTargets[level][2]
        && bestCombo[3] >= GameConstants.challengeTargets[level][2]
        && bestCombo[4] >= GameConstants.challengeTargets[level][2])
    {
      if (score < GameConstants.challengeTargets[level][1])
        return false;
      if (goal < GameConstants.challengeTargets[level][0])
        return false;
      return true;
    }
    return false;
  }

  /**
   * Starts at the first text and its first line; storyOpponents serves only as the story length in
   * updateStory.
   */
  private void loadStoryText(int storyLevel)
  {
    storyTexts = GameConstants.opponentIntroDialogs[storyLevel];
    storyOpponents = GameConstants.opponentTierIndexes[storyLevel];
    storyIndex = 0;
    storyOffset = 0;
  }

  /**
   * Reads the dialog setting from record 2 when the store holds more than one record, and
   * otherwise takes true. Any exception is caught, and savedOption keeps its prior value.
   */
  private void readSettings()
  {
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() > 1)
      {
        byte[] record = recordStore.getRecord(2);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
        super.savedOption = stream.readBoolean();
      }
      else
      {
        super.savedOption = true;
      }
      recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Writes the boolean as a single byte. With two or more records it overwrites record 2;
   * otherwise it appends a new record, which takes the next free ID.
   */
  private void saveSettings(boolean value)
  {
    try
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream stream = new DataOutputStream(buffer);
      stream.writeBoolean(value);
      stream.close();
      byte[] data = buffer.toByteArray();
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() > 1)
      {
        recordStore.setRecord(2, data, 0, data.length);
      }
      else
      {
        recordStore.addRecord(data, 0, data.length);
      }
      recordStore.closeRecordStore();
    }
    catch (Exception ex)
    {
    }
  }
  
  /**
   * Outlines a box with the top and left edges in one colour and the bottom and right edges in the
   * other. With raised true, the top-left is black and the bottom-right white.
   */
  private static void drawBevel(int left, int top, int right, int bottom, boolean raised, Graphics graphics)
  {
    if (raised)
      graphics.setColor(0, 0, 0);
    else
      graphics.setColor(255, 255, 255);
    graphics.drawLine(left, top, left, bottom);
    graphics.drawLine(left, top, right, top);
    if (raised)
      graphics.setColor(255, 255, 255);
    else
      graphics.setColor(0, 0, 0);
    graphics.drawLine(left, bottom, right, bottom);
    graphics.drawLine(right, top, right, bottom);
  }

  /**
   * Makes sure the store holds two records. An empty store gets an int 0 first and a boolean true
   * second, a store with one record gets only the boolean, and a store with two or more is left
   * alone. Record IDs in a new store start at 1, so in that case the boolean lands at ID 2, which
   * readSettings and saveSettings use.
   */
  private void initSaveData()
  {
    try
    {
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() > 1)
      {
        recordStore.closeRecordStore();
        return;
      }
      else if (recordStore.getNumRecords() > 0 && recordStore.getNumRecords() <= 1)
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        stream.writeBoolean(true);
        stream.close();
        byte[] data = buffer.toByteArray();
        recordStore.addRecord(data, 0, data.length);
      }
      else if (recordStore.getNumRecords() <= 0)
      {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        stream.writeInt(0);
        stream.close();
        byte[] data = buffer.toByteArray();
        recordStore.addRecord(data, 0, data.length);
        buffer = new ByteArrayOutputStream();
        stream = new DataOutputStream(buffer);
        stream.writeBoolean(true);
        stream.close();
        data = buffer.toByteArray();
        recordStore.addRecord(data, 0, data.length);
      }
      recordStore.closeRecordStore();
      
      System.out.println("initialSaveData");
    }
    catch (Exception ex)
    {
    }
  }
}
