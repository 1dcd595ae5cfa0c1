/*
 * Drives the program from one run thread: it loads resources, plays an intro, then loops over a
 * main menu, game levels, credits and a score splash until the menu chooses to exit. Each blocking
 * step sets view and the shared fields image, text, panel and scrollPos, then calls repaintNow so
 * paint draws the matching branch. Most steps null the image, text or panel they set once they
 * finish. GameEngine.state is set before each step, and paint uses it to choose the soft key
 * labels. Scenes run through runScreen, which gives them this canvas as input and returns their
 * loop result.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
  extends InputCanvas
  implements Runnable
{
  public GameScene screen;
  public MIDlet midlet;
  
  /**
   * Selects the paint branch: 4 scene, 5 intro frame, 10 score splash, 11 credits, 14 choice
   * prompt, 15 scrolling text. Other values, such as 20, draw only the overlays.
   */
  public int view = 0;
  public Image image;
  public char[] text;
  /**
   * Meaning depends on view: a row index for view 15, a pixel offset for view 11, and a packed RGB
   * background colour for view 5.
   */
  public int scrollPos;
  public MenuPanel panel;
  public boolean newHighScore;
  public int imageX;
  public int imageY;
  /**
   * Top of the 150-pixel credits window, set so the window is centred vertically.
   */
  public int topY;
  
  /**
   * Advances one row per pass, repainting and then waiting each time, until findRowStart finds no
   * row at scrollPos. Only text is cleared afterwards, and view stays 15.
   */
  private void scrollText(int textId)
  {
    view = 15;
    text = GameEngine.textTable[textId];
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
   * Shows the score panel over the background for at most 5000 ms, or less if a skip key is
   * pressed first.
   */
  private void showSplash()
    throws Exception
  {
    view = 10;
    image = GameEngine.reader.getSectionImage(24);
    // Puts the saved progress value in place of the #1 marker in the score text.
    text = GameEngine.replaceText(GameEngine.textTable[3], "#1", GameEngine.savedProgress + "");
    
    panel = GameEngine.createPanel();
    panel.setSize(170, 74);
    panel.setPosition(GameEngine.centerX, GameEngine.centerY);
    panel.title = GameEngine.textTable[26];
    GameEngine.setSkipKeys(96);
    
    GameEngine.resetTimer();
    GameEngine.state = 2;
    // Polls every 2 ms so a skip key can end the splash before the 5000 ms timer runs out.
    while (GameEngine.getElapsedMillis() < 5000)
    {
      repaintNow();
      if (GameEngine.isSkipPressed()) {
        break;
      }
      GameEngine.sleep(2L);
    }
    panel = null;
    image = null;
  }
  
  private void paintCredits(Graphics g)
  {
    // Rows more than 150 pixels above scrollPos have left the window, so drawing starts at the
    // first row still visible. With scrollPos 400, firstRow is (400-150)/18 = 13.
    int firstRow = Math.max((scrollPos - 150) / 18, 0);
    int bottom = topY + 150;
    // Rows rise as scrollPos grows. When scrollPos is 0, row 0 sits at the window bottom.
    int rowZeroY = bottom - scrollPos;
    int pos = GameEngine.findRowStart(text, 0, firstRow);
    GameEngine.drawScrolling(g, image, 80, 0, topY, GameEngine.screenWidth, 150);
    // y of row firstRow: the window bottom minus scrollPos, plus 18 pixels per skipped row.
    int y = rowZeroY + firstRow * 18;
    // drawGlyphs returns the end of the drawn row; step past it to the next row
    for (; (pos >= 0) && (pos < text.length); pos++)
    {
      pos = GameEngine.drawGlyphs(0, g, text, pos, 0, 100, GameEngine.centerX, y, 17, 0, -1);
      y += 18;
      // Stops once the next row would start at or below the window bottom.
      if (y >= bottom) {
        break;
      }
    }
    // Fills the bands above and below the window to hide rows drawn outside it. The lower band is
    // also topY high because the window is centred.
    GameEngine.clipToScreen(g);
    g.fillRect(0, 0, GameEngine.screenWidth, topY);
    g.fillRect(0, bottom, GameEngine.screenWidth, topY);
  }
  
  private void showCredits()
    throws Exception
  {
    view = 11;
    text = GameEngine.textTable[34];
    // Total text height at 18 pixels per line. Scrolling runs until scrollPos passes height + 150,
    // so the last line clears the 150-pixel window.
    int height = 18 * GameEngine.countLines(text, 0);
    // Halves the spare height: with screenHeight 320, topY is 85.
    topY = (GameEngine.screenHeight - 150 >> 1);
    image = GameEngine.reader.getSectionImage(24);
    
    scrollPos = 0;
    GameEngine.resetTimer();
    GameEngine.setSkipKeys(96);
    GameEngine.state = 2;
    GameEngine.playSound(1);
    while (scrollPos < height + 150)
    {
      // Position comes from elapsed time, not from the loop count, so the scroll moves one pixel
      // per 50 ms. After 3000 ms, scrollPos is 60.
      scrollPos = GameEngine.getElapsedMillis() / 50;
      repaintNow();
      if (GameEngine.isSkipPressed()) {
        break;
      }
      GameEngine.sleep(2L);
    }
    image = null;
    text = null;
  }
  
  private int promptChoice(int textId)
    throws Exception
  {
    view = 14;
    GameEngine.state = 0;
    text = GameEngine.textTable[textId];
    image = GameEngine.reader.getSectionImage(24);
    panel = GameEngine.createPanel();
    setMask(32504);
    int keys = 0;
    // Repaints and polls every 5 ms until pollKeys reports a key.
    while (keys == 0)
    {
      repaintNow();
      keys = pollKeys();
      GameEngine.sleep(5L);
    }
    text = null;
    image = null;
    panel = null;
    // A key in the 0x54B0 group answers 1 and any other key answers 0. run treats 1 as sound on.
    if ((keys & 0x54B0) != 0) {
      return 1;
    }
    return 0;
  }
  
  public final void paint(Graphics g)
  {
    GameEngine.prepareDirectGraphics(g);
    // Only one view branch draws per frame. The overlay and soft keys below are drawn on top in
    // every state.
    if (view == 4)
    {
      screen.drawScene(g);
    }
    else
    {
      if (view == 14)
      {
        GameEngine.drawScrolling(g, image, 80, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        
        panel.setAnchor(3);
        panel.setSize(GameEngine.screenWidth + 10, GameEngine.multiplyFixed(GameEngine.screenHeight, 400));
        int panelY = GameEngine.multiplyFixed(GameEngine.screenHeight, 450);
        panel.setPosition(GameEngine.centerX, panelY);
        panel.title = text;
        panel.paint(g);
        
        // The same panel object is resized and painted a second time as an untitled bar along the
        // bottom edge.
        panel.setAnchor(33);
        panel.setSize(GameEngine.screenWidth + 14, 34);
        panel.setPosition(GameEngine.centerX, GameEngine.screenHeight + 4);
        panel.title = null;
        panel.paint(g);
        
        // Row starts from findRowStart supply the two labels drawn at the left and right ends of
        // the bottom bar, 13 pixels above the screen bottom.
        int pos = GameEngine.findRowStart(text, 1, 0);
        int y = GameEngine.screenHeight - 13;
        
        GameEngine.drawGlyphs(0, g, text, pos, pos, 100, 3, y, 6, 0, 0);
        
        pos = GameEngine.findRowStart(text, 1, 1);
        GameEngine.drawGlyphs(0, g, text, pos, pos, 100, GameEngine.screenWidth - 3, y, 10, 0, 0);
      }
      if (view == 10)
      {
        GameEngine.drawScrolling(g, image, 80, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        
        panel.paint(g);
        GameEngine.drawTextBlock(g, text, 0, 0, GameEngine.screenHeight, GameEngine.centerX, GameEngine.screenHeight - 10, 33, 0, 18, 0);
        // run sets this when the finished level's score matched or beat the stored slot.
        if (newHighScore) {
          GameEngine.drawText(0, g, GameEngine.textTable[2], GameEngine.centerX, 10, 17, 0, 0);
        }
      }
      if (view == 15)
      {
        GameEngine.clipToScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        int pos = GameEngine.findRowStart(text, scrollPos, 0);
        GameEngine.drawTextBlock(g, text, pos, 0, GameEngine.screenHeight, GameEngine.centerX, GameEngine.centerY, 3, 0, 18, 0);
      }
      if (view == 11) {
        paintCredits(g);
      }
      if (view == 5)
      {
        GameEngine.clipToScreen(g);
        
        // scrollPos holds the packed RGB value set by run or playFrames.
        g.setColor(scrollPos);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        // Anchor 20 is TOP|LEFT, so half the image size is subtracted to centre the image.
        imageX = (GameEngine.centerX - image.getWidth() / 2);
        imageY = (GameEngine.centerY - image.getHeight() / 2);
        g.drawImage(image, imageX, imageY, 20);
      }
    }
    // run raises ready for the single repaint before each level starts, which puts this panel over
    // view 20's otherwise empty frame.
    if (ready)
    {
      MenuPanel overlay = GameEngine.createPanel();
      overlay.setSize(170, 74);
      overlay.setAnchor(3);
      overlay.setPosition(GameEngine.centerX, GameEngine.centerY);
      overlay.title = GameEngine.textTable[25];
      overlay.paint(g);
    }
    // Bit 1 of state picks the bottom-left label. States 4 and above add a bottom-right label.
    if (GameEngine.state > 0)
    {
      GameEngine.drawText(0, g, (GameEngine.state & 0x2) == 0 ? GameEngine.rightBraceChars : GameEngine.leftBraceChars, 2, GameEngine.screenHeight - 2, 36, 0, 0);
      if (GameEngine.state >= 4) {
        GameEngine.drawText(0, g, GameEngine.rightBraceChars, GameEngine.screenWidth - 2, GameEngine.screenHeight - 2, 40, 0, 0);
      }
    }
  }
  
  private int runScreen(GameScene scene)
  {
    int result = -1;
    screen = scene;
    scene.input = this;
    view = 4;
    // An exception from the scene loop is swallowed and leaves the result at -1.
    try
    {
      result = scene.runLoop(GameEngine.extraData);
    }
    catch (Exception e) {}
    return result;
  }
  
  /**
   * Drops the scene reference before collecting, so nothing here keeps the finished scene alive.
   */
  private void releaseScreen()
  {
    screen = null;
    GameEngine.collectGarbage();
  }
  
  /**
   * Only code 10 builds a scene. Any other code yields null.
   */
  private static GameScene createScreen(int code)
  {
    return code == 10 ? new GameLevel() : null;
  }
  
  /**
   * Waits out the remainder of frameTime since the last timer reset. It then shows frames 1
   * onward, each with image section firstSection+i and colour row i. Row 0 is shown by run. Always
   * returns 0.
   */
  private int playFrames(short[][] colours, int frameTime, int firstSection)
    throws Exception
  {
    int i;
    // If less than frameTime has passed since run reset the timer, waits the difference so row 0
    // stays up a full frame. With 1500 ms elapsed and frameTime 2000, it waits 500.
    if ((i = GameEngine.getElapsedMillis()) < frameTime) {
      waitFor(frameTime - i, 480);
    }
    for (i = 1; i < colours.length; i++)
    {
      image = GameEngine.reader.getSectionImage(firstSection + i);
      // Background colour packed from an RGB triple
      scrollPos = (colours[i][0] << 16 | colours[i][1] << 8 | colours[i][2]);
      
      repaintNow();
      waitFor(frameTime, 480);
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
      // Colour rows that playFrames packs into background colours. Row 0 is used right away.
      short[][] colours = GameEngine.reader.readShortMatrix(2);
      image = GameEngine.reader.getSectionImage(6);
      
      view = 5;
      // The first intro frame is painted before the sine table, sprites and sounds load.
      // playFrames later waits out the rest of its frame time.
      scrollPos = (colours[0][0] << 16 | colours[0][1] << 8 | colours[0][2]);
      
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
      
      // The loaded save, which runScreen passes to each scene's runLoop.
      GameEngine.extraData = GameEngine.loadGame();
      playFrames(colours, 2000, 6);
      // Switches from the intro resource to the main one.
      GameEngine.reader.reset();
      image = null;
      GameEngine.reader.loadResource("bb", 38032);
      
      scrollText(4);
      GameEngine.soundOn = (promptChoice(27) == 1);
      boolean quit = false;
      GameScreen menu;
      for (;;)
      {
        menu = new GameScreen(0);
        runScreen(menu);
        int level = menu.selection;
        
        // The menu's state chooses the next step: 4 runs screen 1, 5 shows the credits, 6 exits,
        // and 0 or 1 starts a level.
        int action = menu.state;
        releaseScreen();
        if (action == 4)
        {
          GameEngine.stopSound();
          menu = new GameScreen(1);
          runScreen(menu);
          releaseScreen();
        }
        if (action == 5)
        {
          GameEngine.stopSound();
          showCredits();
        }
        if (action != 6)
        {
          // A new game, or a resume without saved scene data, records the chosen level, drops
          // extraData and continues as action 1.
          if ((action == 0) || ((action == 1) && (!GameEngine.hasExtraData)))
          {
            GameEngine.setSavedLevel(level);
            GameEngine.extraData = null;
            action = 1;
          }
          playLoop:
          if (action == 1)
          {
            int result;
            // Result 0 stores the score and shows the splash, 3 returns to the menu, and 4 ends
            // run. Any other result, including 5 set when the level throws, runs the level again.
            do
            {
              GameEngine.stopSound();
              boolean won = false;
              ready = true;
              view = 20;
              repaintNow();
              ready = false;
              GameScene scene = createScreen(10);
              scene.cursor = level;
              try
              {
                // Set before the level runs, and cleared only on result 0. Until then, menu action
                // 1 skips the reset above and resumes with extraData.
                GameEngine.hasExtraData = true;
                runScreen(scene);
                won = scene.success;
                GameEngine.savedProgress = scene.getKeyState();
                result = scene.result;
              }
              catch (Exception e)
              {
                result = 5;
              }
              catch (Error e)
              {
                result = 5;
              }
              releaseScreen();
              if (result == 0)
              {
                GameEngine.hasExtraData = false;
                newHighScore = false;
                level = GameEngine.savedLevel;
                // Using <= lets an equal score also overwrite the slot and count as a new high
                // score.
                if (GameEngine.saveSlots[level] <= GameEngine.savedProgress)
                {
                  GameEngine.saveSlots[level] = GameEngine.savedProgress;
                  
                  newHighScore = true;
                }
                GameEngine.saveGame(null);
                if (won) {
                  showCredits();
                }
                showSplash();
                break playLoop;
              }
              if (result == 3) {
                break playLoop;
              }
            } while (result != 4);
            quit = true;
          }
          // Every action except 6 returns to the menu, unless result 4 set quit.
          if (!quit) {
            continue;
          }
        }
        GameEngine.reader.reset();
        break;
      }
    }
    catch (Exception e) {}catch (Error e) {}
    // Reached after an exit from the menu or after any exception or error escapes, and ends the
    // MIDlet.
    midlet.notifyDestroyed();
  }
}
