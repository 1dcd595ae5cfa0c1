import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends InputCanvas
  implements Runnable
{
  public GameScene screen;
  public MIDlet midlet;
  
  public int view = 0;
  public Image image;
  public char[] text;
  public int scrollPos;
  public MenuPanel panel;
  public boolean newHighScore;
  public int imageX;
  public int imageY;
  public int topY;
  
  public GameCanvas()
  {
    // Single-character arrays that are built and thrown away
    (new char[1])[0] = '<';
    (new char[1])[0] = '>';
  }
  
  /**
   * Shows the text one row further per pass, pausing between rows, until findRowStart finds no row
   * at scrollPos. The text is then dropped.
   */
  private void scrollText(int paramInt)
  {
    view = 15;
    text = GameEngine.textTable[paramInt];
    scrollPos = 0;
    GameEngine.state = 5;
    while (GameEngine.findRowStart(text, scrollPos, 0) != -1)
    {
      repaintNow();
      waitFor(15000, 65535);
      scrollPos += 1;
    }
    text = null;
  }
  
  /**
   * Shows the score panel over the background for at most 5000 ms, or less if the timer reports
   * ready first.
   */
  private void showSplash()
    throws Exception
  {
    view = 10;
    image = GameEngine.reader.getSectionImage(24);
    text = GameEngine.replaceText(GameEngine.textTable[3], "#1", GameEngine.savedProgress + "");
    
    panel = GameEngine.createTileMap();
    panel.setOffset(170, 74);
    panel.setPosition(GameEngine.centerX, GameEngine.centerY);
    panel.title = GameEngine.textTable[26];
    GameEngine.setTimerMask(96);
    
    GameEngine.resetTimer();
    GameEngine.state = 2;
    while (GameEngine.getElapsedMillis() < 5000)
    {
      repaintNow();
      if (GameEngine.isTimerReady()) {
        break;
      }
      GameEngine.sleep(2L);
    }
    panel = null;
    image = null;
  }
  
  /**
   * Draws a 150-pixel-high window starting at topY. Rows rise as scrollPos grows, so row 0 starts
   * at the window bottom.
   */
  private void paintCredits(Graphics paramGraphics)
  {
    // Skips rows already scrolled past the top. For example, scrollPos 330 gives (330-150)/18 =
    // 10, so drawing starts at row 10.
    int j = Math.max((scrollPos - 150) / 18, 0);
    int k = topY + 150;
    int i = k - scrollPos;
    int m = GameEngine.findRowStart(text, 0, j);
    GameEngine.drawScrolling(paramGraphics, image, 80, 0, topY, GameEngine.screenWidth, 150);
    // y of row j: the window bottom minus scrollPos, plus 18 pixels per skipped row.
    int n = i + j * 18;
    // drawGlyphs returns the end of the drawn row; step past it to the next row
    for (; (m >= 0) && (m < text.length); m++)
    {
      m = GameEngine.drawGlyphs(0, paramGraphics, text, m, 0, 100, GameEngine.centerX, n, 17, 0, -1);
      n += 18;
      if (n >= k) {
        break;
      }
    }
    // Covers the bands above and below the window so rows that spill out of it stay hidden.
    GameEngine.clipToScreen(paramGraphics);
    paramGraphics.fillRect(0, 0, GameEngine.screenWidth, topY);
    paramGraphics.fillRect(0, k, GameEngine.screenWidth, topY);
  }
  
  private void showCredits()
    throws Exception
  {
    view = 11;
    text = GameEngine.textTable[34];
    // Total text height at 18 pixels per line break.
    int j = 18 * GameEngine.countLines(text, 0);
    topY = (GameEngine.screenHeight - 150 >> 1);
    image = GameEngine.reader.getSectionImage(24);
    
    scrollPos = 0;
    GameEngine.resetTimer();
    GameEngine.setTimerMask(96);
    GameEngine.state = 2;
    GameEngine.playSound(1);
    // Runs until the last line has crossed the whole 150-pixel window. At 50 ms per pixel, 10 line
    // breaks take (180+150)*50 = 16500 ms.
    while (scrollPos < j + 150)
    {
      int k = GameEngine.getElapsedMillis();
      scrollPos = (k / 50);
      repaintNow();
      if (GameEngine.isTimerReady()) {
        break;
      }
      GameEngine.sleep(2L);
    }
    image = null;
    text = null;
  }
  
  /**
   * Blocks until a key arrives. Returns 1 if the key bits meet mask 0x54B0, otherwise 0.
   */
  private int promptChoice(int paramInt)
    throws Exception
  {
    view = 14;
    GameEngine.state = 0;
    text = GameEngine.textTable[paramInt];
    image = GameEngine.reader.getSectionImage(24);
    panel = GameEngine.createTileMap();
    setMask(32504);
    int i = 0;
    while (i == 0)
    {
      repaintNow();
      i = pollKeys();
      GameEngine.sleep(5L);
    }
    text = null;
    image = null;
    panel = null;
    if ((i & 0x54B0) != 0) {
      return 1;
    }
    return 0;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    GameEngine.prepareDirectGraphics(paramGraphics);
    // Only one view branch draws per frame. The overlay and soft keys below are drawn on top in
    // every state.
    if (view == 4)
    {
      screen.drawScene(paramGraphics);
    }
    else
    {
      if (view == 14)
      {
        GameEngine.drawScrolling(paramGraphics, image, 80, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        
        panel.setFrame(3);
        panel.setOffset(GameEngine.screenWidth + 10, GameEngine.multiplyFixed(GameEngine.screenHeight, 400));
        int i = GameEngine.multiplyFixed(GameEngine.screenHeight, 450);
        panel.setPosition(GameEngine.centerX, i);
        panel.title = text;
        panel.paint(paramGraphics);
        
        panel.setFrame(33);
        panel.setOffset(GameEngine.screenWidth + 14, 34);
        panel.setPosition(GameEngine.centerX, GameEngine.screenHeight + 4);
        panel.title = null;
        panel.paint(paramGraphics);
        
        int j = GameEngine.findRowStart(text, 1, 0);
        int k = GameEngine.screenHeight - 13;
        
        GameEngine.drawGlyphs(0, paramGraphics, text, j, j, 100, 3, k, 6, 0, 0);
        
        j = GameEngine.findRowStart(text, 1, 1);
        GameEngine.drawGlyphs(0, paramGraphics, text, j, j, 100, GameEngine.screenWidth - 3, k, 10, 0, 0);
      }
      if (view == 10)
      {
        GameEngine.drawScrolling(paramGraphics, image, 80, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        
        panel.paint(paramGraphics);
        GameEngine.drawTextBlock(paramGraphics, text, 0, 0, GameEngine.screenHeight, GameEngine.centerX, GameEngine.screenHeight - 10, 33, 0, 18, 0);
        if (newHighScore) {
          GameEngine.drawText(0, paramGraphics, GameEngine.textTable[2], GameEngine.centerX, 10, 17, 0, 0);
        }
      }
      if (view == 15)
      {
        GameEngine.clipToScreen(paramGraphics);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int m = GameEngine.findRowStart(text, scrollPos, 0);
        GameEngine.drawTextBlock(paramGraphics, text, m, 0, GameEngine.screenHeight, GameEngine.centerX, GameEngine.centerY, 3, 0, 18, 0);
      }
      if (view == 11) {
        paintCredits(paramGraphics);
      }
      if (view == 5)
      {
        GameEngine.clipToScreen(paramGraphics);
        
        // In this state scrollPos holds a packed RGB background colour, not a scroll offset.
        paramGraphics.setColor(scrollPos);
        paramGraphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        imageX = (GameEngine.centerX - image.getWidth() / 2);
        imageY = (GameEngine.centerY - image.getHeight() / 2);
        paramGraphics.drawImage(image, imageX, imageY, 20);
      }
    }
    // ready is only true around the single repaint before a level starts, so this overlay shows
    // only then.
    if (ready)
    {
      MenuPanel localMenuPanel = GameEngine.createTileMap();
      localMenuPanel.setOffset(170, 74);
      localMenuPanel.setFrame(3);
      localMenuPanel.setPosition(GameEngine.centerX, GameEngine.centerY);
      localMenuPanel.title = GameEngine.textTable[25];
      localMenuPanel.paint(paramGraphics);
    }
    // Bit 2 of the state picks the alternate left label. States 4 and up also draw a right label.
    if (GameEngine.state > 0)
    {
      GameEngine.drawText(0, paramGraphics, (GameEngine.state & 0x2) == 0 ? GameEngine.rightBraceChars : GameEngine.leftBraceChars, 2, GameEngine.screenHeight - 2, 36, 0, 0);
      if (GameEngine.state >= 4) {
        GameEngine.drawText(0, paramGraphics, GameEngine.rightBraceChars, GameEngine.screenWidth - 2, GameEngine.screenHeight - 2, 40, 0, 0);
      }
    }
  }
  
  /**
   * Returns -1 if the scene loop throws. The exception is swallowed.
   */
  private int runScreen(GameScene paramGameScene)
  {
    int i = -1;
    screen = paramGameScene;
    paramGameScene.input = this;
    view = 4;
    try
    {
      i = paramGameScene.runLoop(GameEngine.extraData);
    }
    catch (Exception localException) {}
    return i;
  }
  
  private void releaseScreen()
  {
    screen = null;
    GameEngine.collectGarbage();
  }
  
  private static GameScene createScreen(int paramInt)
  {
    // Only code 10 yields a scene. Any other code gives null.
    return paramInt == 10 ? new GameLevel() : null;
  }
  
  /**
   * Waits out the remainder of paramInt1 since the last timer reset. It then shows frames 1
   * onward, each with image section paramInt2+i and colour row i. Row 0 is shown by run. Always
   * returns 0.
   */
  private int playFrames(short[][] paramArrayOfShort, int paramInt1, int paramInt2)
    throws Exception
  {
    int i;
    if ((i = GameEngine.getElapsedMillis()) < paramInt1) {
      waitFor(paramInt1 - i, 480);
    }
    for (i = 1; i < paramArrayOfShort.length; i++)
    {
      image = GameEngine.reader.getSectionImage(paramInt2 + i);
      // Background colour packed from an RGB triple
      scrollPos = (paramArrayOfShort[i][0] << 16 | paramArrayOfShort[i][1] << 8 | paramArrayOfShort[i][2]);
      
      repaintNow();
      waitFor(paramInt1, 480);
    }
    return 0;
  }
  
  public final void run()
  {
    try
    {
      GameEngine.init(this);
      
      GameEngine.reader.loadResource("bbfijo", 29061);
      GameEngine.reader.seek(5);
      short[][] arrayOfShort = GameEngine.reader.readShortMatrix(2);
      image = GameEngine.reader.getSectionImage(6);
      
      // The first frame goes up before tables, sprites and sounds load, so the screen is not blank
      // during loading.
      view = 5;
      scrollPos = (arrayOfShort[0][0] << 16 | arrayOfShort[0][1] << 8 | arrayOfShort[0][2]);
      
      repaintNow();
      GameEngine.resetTimer();
      GameEngine.loadSineTable(GameEngine.reader);
      GameEngine.allocateImages(2);
      GameEngine.loadSprite(11, 0);
      GameEngine.loadSprite(15, 1);
      
      GameEngine.sound.store(GameEngine.reader.getSection(19), 0, 0);
      GameEngine.sound.store(GameEngine.reader.getSection(20), 0, 1);
      GameEngine.sound.store(GameEngine.reader.getSection(21), 1, 2);
      GameEngine.sound.store(GameEngine.reader.getSection(22), 1, 3);
      GameEngine.loadResources();
      
      GameEngine.extraData = GameEngine.loadGame();
      playFrames(arrayOfShort, 2000, 6);
      // The first resource is only needed for the intro frames. It is swapped out before the menus
      // start.
      GameEngine.reader.reset();
      image = null;
      GameEngine.reader.loadResource("bb", 38032);
      
      scrollText(4);
      GameEngine.soundOn = (promptChoice(27) == 1);
      boolean bool = false;
      GameScreen localGameScreen;
      for (;;)
      {
        localGameScreen = new GameScreen(0);
        runScreen(localGameScreen);
        int i = localGameScreen.selection;
        
        int k = localGameScreen.state;
        releaseScreen();
        // 4 and 5 show a screen, then fall back to the menu. 6 leaves the loop at once.
        if (k == 4)
        {
          GameEngine.stopSound();
          localGameScreen = new GameScreen(1);
          runScreen(localGameScreen);
          releaseScreen();
        }
        if (k == 5)
        {
          GameEngine.stopSound();
          showCredits();
        }
        if (k != 6)
        {
          // Starts a new game at the selected level. This happens on 0, or on 1 when there is no
          // game to resume.
          if ((k == 0) || ((k == 1) && (!GameEngine.hasExtraData)))
          {
            GameEngine.setSavedLevel(i);
            GameEngine.extraData = null;
            k = 1;
          }
          playLoop:
          if (k == 1)
          {
            int j;
            do
            {
              GameEngine.stopSound();
              boolean bool2 = false;
              ready = true;
              view = 20;
              repaintNow();
              ready = false;
              GameScene localGameScene = createScreen(10);
              localGameScene.cursor = i;
              try
              {
                // Marked as resumable before play. It stays set unless the level finishes with
                // result 0.
                GameEngine.hasExtraData = true;
                runScreen(localGameScene);
                bool2 = localGameScene.success;
                GameEngine.savedProgress = localGameScene.getKeyState();
                j = localGameScene.result;
              }
              catch (Exception localException)
              {
                // A crash inside the level is treated as result 5, which restarts the level.
                j = 5;
              }
              catch (Error localError)
              {
                j = 5;
              }
              releaseScreen();
              if (j == 0)
              {
                GameEngine.hasExtraData = false;
                newHighScore = false;
                i = GameEngine.savedLevel;
                // Uses <=, so equalling the stored score also counts as a new high score.
                if (GameEngine.saveSlots[i] <= GameEngine.savedProgress)
                {
                  GameEngine.saveSlots[i] = GameEngine.savedProgress;
                  
                  newHighScore = true;
                }
                GameEngine.saveGame(null);
                if (bool2) {
                  showCredits();
                }
                showSplash();
                break playLoop;
              }
              if (j == 3) {
                break playLoop;
              }
            } while (j != 4);
            bool = true;
          }
          if (!bool) {
            continue;
          }
        }
        GameEngine.reader.reset();
        break;
      }
    }
    catch (Exception localException1) {}catch (Error localError1) {}
    // Reached on every exit path, including after a swallowed exception or error.
    midlet.notifyDestroyed();
  }
}
