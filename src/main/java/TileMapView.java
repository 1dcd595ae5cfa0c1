/*
 * Holds a tile map made of 32-pixel tiles, plus overlay layers, placed actors and widgets, and
 * draws them through a viewport that follows a moving point. load reads the tile sheet and
 * matrices, sizes the map, and centres the viewport when the screen is larger than the map. follow
 * moves a fixed-point camera position that setCamera clamps into the map. paint draws tiles, then
 * layers, then sprites, then widgets, and repeats the map horizontally when zoom is above 1.
 * reset, the add methods and both finish methods must run before paint, which reads the sprites
 * and widgets arrays.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Manages and renders a tile map with scrolling viewport. */
public final class TileMapView {
  //── View / camera ──────────────────────────────────────────────────────────
  public int viewX;
  public int viewY;
  public int viewWidth;
  public int viewHeight;

  /**
   * This is the camera position times GameEngine.fixedScale; it keeps the sub-pixel part that
   * cameraX drops.
   */
  public long scaledX;
  public long scaledY;
  public int cameraX;
  public int cameraY;

  public int targetX;
  public int targetY;

  public int zoom;
  public boolean firstUpdate = true;
  public int lastX;
  public int lastY;

  //── Tile map data ──────────────────────────────────────────────────────────
  public short[][] tiles;
  public int  tileCols;
  public int  tileRows;
  public int  mapWidth;
  public int  mapHeight;
  public int  tileWidthPx;
  public int  tileHeightPx;

  public Image    tileSheet;
  public int      tilesPerRow;

  //── Sprites & widgets ──────────────────────────────────────────────────────
  public Vector pendingSprites;
  public Actor[] sprites;

  public Vector pendingWidgets;
  public Sprite[] widgets;

  /**
   * placeSprite takes x from column 1 and y from column 2 of a row.
   */
  public short[][] objectPositions;

  //── Overlay layers ─────────────────────────────────────────────────────────
  public short[][] layerPositions;
  public Image[]   layerImages;
  public short[][][] layerData;

  /* Load the tilemap of section `levelIndex` */
  public static TileMapView load(int levelIndex, int zoom) throws Exception {
    TileMapView tm = new TileMapView();
    // zoom must be set before setTiles, because mapWidth is multiplied by it.
    tm.zoom = zoom;

    tm.setTileSheet(GameEngine.reader.getSectionImage(levelIndex));
    tm.setTiles(GameEngine.reader.readShortMatrix(1));

    tm.layerPositions = GameEngine.reader.readShortMatrix(2);
    tm.objectPositions = GameEngine.reader.readShortMatrix(2);
    GameEngine.reader.readShortMatrix(2); // read and discarded

    tm.allocateLayers(10);
    // Runs after setTiles, because it compares the screen size with mapWidth and mapHeight.
    tm.setViewport(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);

    return tm;
  }

  //── Viewport ───────────────────────────────────────────────────────────────
  private void setViewport(int x, int y, int width, int height) {
    viewX = x; viewY = y; viewWidth = width; viewHeight = height;
    // A 240-wide screen over a 160-wide map gives viewX 40 and viewWidth 160, which centres the
    // map.
    if (viewWidth > mapWidth) { viewX = (viewWidth - mapWidth) / 2; viewWidth = mapWidth; }
    if (viewHeight > mapHeight) { viewY = (viewHeight - mapHeight) / 2; viewHeight = mapHeight; }
  }

  //── Camera ─────────────────────────────────────────────────────────────────
  private void setTarget(int tx, int ty) { targetX = tx; targetY = ty; }
  public final void setCamera(int x, int y) {
    // Keeps the view inside the map; setCamera writes the clamped whole-pixel position back into
    // the scaled fields.
    cameraX = GameEngine.clamp(x, 0, mapWidth - viewWidth);
    cameraY = GameEngine.clamp(y, 0, mapHeight - viewHeight);
    scaledX = cameraX * GameEngine.fixedScale;
    scaledY = cameraY * GameEngine.fixedScale;
  }
  private void moveCamera(int dx, int dy) { setCamera(cameraX + dx, cameraY + dy); }
  private void scrollBy(int scaledDx, int scaledDy) {
    long newScaledX = scaledX + scaledDx, newScaledY = scaledY + scaledDy;
    setCamera((int) (newScaledX / GameEngine.fixedScale), (int) (newScaledY / GameEngine.fixedScale));
    // The scaled fields keep the unclamped sum instead of the value setCamera wrote back. This
    // lets fractional movement build up across calls.
    scaledX = newScaledX;
    scaledY = newScaledY;

    // Keep the fixed-point position non-negative
    if (scaledX < 0) scaledX = 0;
    if (scaledY < 0) scaledY = 0;
  }
  private boolean followTarget(int maxStep) {
    int targetCamX = targetX, targetCamY = targetY;
    long targetScaledX = targetCamX * GameEngine.fixedScale;
    long targetScaledY = targetCamY * GameEngine.fixedScale;
    // Each axis moves at most maxStep scaled units per call, which eases the camera toward the
    // target.
    int scaledDx = GameEngine.clamp((int) (targetScaledX - scaledX), -maxStep, maxStep);
    int scaledDy = GameEngine.clamp((int) (targetScaledY - scaledY), -maxStep, maxStep);
    scrollBy(scaledDx, scaledDy);
    return cameraX != targetCamX && cameraY != targetCamY;
  }
  public final void follow(int playerX, int playerY,
                                int offsetX, int offsetY, int scrollStep) {
    setTarget(playerX - offsetX, playerY - offsetY);
    // On the first call the camera jumps straight to the target. Later calls first scroll by the
    // player's movement since the previous call, then ease the rest of the way.
    if (firstUpdate) { setCamera(playerX - offsetX, playerY - offsetY); firstUpdate = false; }
    else scrollBy((int)((playerX - lastX) * GameEngine.fixedScale), (int)((playerY - lastY) * GameEngine.fixedScale));
    followTarget(scrollStep);
    // Stored after scrolling, so the next call measures movement from this position.
    lastX = playerX; lastY = playerY;
  }

  //── Tiles ──────────────────────────────────────────────────────────────────
  private void setTiles(short[][] t) {
    tiles = t; tileRows = tiles.length; tileCols = tiles[0].length;
    // With 20 columns tileWidthPx is 640; zoom 3 makes mapWidth 1920, while mapHeight is never
    // scaled.
    tileWidthPx = tileCols * 32; tileHeightPx = tileRows * 32;
    mapWidth = tileWidthPx * zoom; mapHeight = tileHeightPx;
    moveCamera(0, 0);
  }
  private void setTileSheet(Image sheet) {
    tileSheet = sheet;
    tilesPerRow = tileSheet.getWidth() / 32;
  }

  //── Sprite management ──────────────────────────────────────────────────────
  public final void reset() {
    // Both arrays stay null until the matching finish call, and paint reads both of them.
    pendingSprites = new Vector(); sprites = null;
    pendingWidgets = new Vector(); widgets = null;
  }
  public final void addWidget(Sprite widget) { pendingWidgets.addElement(widget); }
  public final void finishWidgets() {
    // Freezes the widgets added so far; widgets added afterwards stay in pendingWidgets until
    // finishWidgets runs again.
    widgets = new Sprite[pendingWidgets.size()]; pendingWidgets.copyInto(widgets);
  }
  public final void addSprite(Actor sprite) { pendingSprites.addElement(sprite); }
  private void placeSprite(Actor sprite, int index) {
    sprite.setPosition(objectPositions[index][1], objectPositions[index][2]);
  }
  public final void addSpriteAt(Actor sprite, int index) { placeSprite(sprite, index); addSprite(sprite); }
  public final void finishSprites() {
    sprites = new Actor[pendingSprites.size()]; pendingSprites.copyInto(sprites);
  }
  private void paintSprites(Graphics g) {
    for (int i = 0; i < sprites.length; i++)
      if (sprites[i].animIndex >= 0)
        sprites[i].draw(g, viewX, viewY, viewWidth, viewHeight, cameraX, cameraY, false);
  }
  private void paintWidgets(Graphics g) {
    for (int i = 0; i < widgets.length; i++) {
      widgets[i].paint(g);
    }
  }

  //── Layers ─────────────────────────────────────────────────────────────────
  private void allocateLayers(int count) { layerImages = new Image[count]; layerData = new short[count][][]; }
  public final void setLayer(Image img, short[][] data, int slot) { layerImages[slot] = img; layerData[slot] = data; }
  private void paintLayer(Graphics g, Image[] images, short[][] positions,
                                 short[][][] frames, int camX, int camY, int vw, int vh) {
    if (positions == null) return;
    int drawOffX = viewX - camX, drawOffY = viewY - camY;
    // clipX works out to viewX, so the clip becomes the view rectangle cut down to vw by vh.
    int clipX = drawOffX + camX, clipY = drawOffY + camY;
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    g.clipRect(clipX, clipY, vw, vh);
    if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) return;
    int rightEdge = camX + viewWidth, bottomEdge = camY + viewHeight;
    for (int i = 0; i < positions.length; i++) {
      // An entry holds an image index, a frame index, x, y, and an optional transform; a negative
      // frame index hides the entry.
      short[] entry = positions[i]; if (entry[1] < 0) continue;
      if (entry[2] >= rightEdge || entry[3] >= bottomEdge) continue;
      if (entry[0] < 0 || images[entry[0]] == null) continue;
      short[] region = frames[entry[0]][entry[1]];
      // Skips regions that end at or before the camera's left or top edge.
      if (entry[2] + region[2] <= camX || entry[3] + region[3] <= camY) continue;
      int baseDrawX = entry[2] + drawOffX, baseDrawY = entry[3] + drawOffY;
      int transform = (entry.length > 4) ? entry[4] : 0;
      g.drawRegion(images[entry[0]], region[0], region[1], region[2], region[3],
          transform, baseDrawX, baseDrawY, Graphics.TOP | Graphics.LEFT);
    }
  }
  private void paintTiles(Graphics g, int camX, int camY, int vw, int vh) {
    int drawOffX = viewX - camX, drawOffY = viewY - camY;
    int tileX = camX / 32, tileY = camY / 32;
    int baseDrawX = drawOffX + tileX * 32, baseDrawY = drawOffY + tileY * 32;
    g.setClip(viewX, viewY, viewWidth, viewHeight);
    g.clipRect(drawOffX + camX, drawOffY + camY, vw, vh);
    if (g.getClipWidth() <= 0 || g.getClipHeight() <= 0) return;
    int maxCol = (camX + vw) / 32, maxRow = (camY + vh) / 32;
    // Rounds up to cover a partly visible tile: camX 40 with vw 100 gives 140 / 32 = 4, then 5, so
    // columns 1 to 4 are drawn.
    if ((camX + vw) % 32 != 0) ++maxCol;
    if (maxCol > tileCols) maxCol = tileCols;
    if ((camY + vh) % 32 != 0) ++maxRow;
    if (maxRow > tileRows) maxRow = tileRows;
    int tileBaseX = baseDrawX;
    if (tileY < 0) tileY = 0; if (tileX < 0) tileX = 0;
    for (int row = tileY; row < maxRow; ++row, baseDrawY += 32) {
      for (int col = tileX, drawX = tileBaseX; col < maxCol;
           ++col, drawX += 32) {
        short tile = tiles[row][col];
        if (tile >= 0) {
          // A negative tile is left blank. With 8 tiles per row, tile 19 comes from (96, 64) on
          // the sheet.
          int srcX = (tile % tilesPerRow) * 32, srcY = (tile / tilesPerRow) * 32;
          g.drawRegion(tileSheet, srcX, srcY, 32, 32,
              0, drawX, baseDrawY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  //── Main paint ─────────────────────────────────────────────────────────────
  public final void paint(Graphics g) {
    int effectiveCamX = cameraX;
    if (zoom > 1) {
      // The map repeats every tileWidthPx. With a band 640 wide and cameraX 1500, the effective
      // camera is 220 and remaining is 420, so a viewWidth of 480 shows the band's start drawn 420
      // pixels in.
      effectiveCamX %= tileWidthPx;
      int remaining = tileWidthPx - effectiveCamX;
      if (remaining < viewWidth) {
        // viewX is shifted only for the wrapped pass and put back afterwards, because paintTiles
        // and paintLayer clip and offset by viewX.
        int origViewX = viewX; viewX += remaining;
        paintTiles(g, 0, cameraY, viewWidth, viewHeight);
        paintLayer(g, layerImages, layerPositions, layerData, 0, cameraY, viewWidth, viewHeight);
        viewX = origViewX;
      }
    }
    // paintTiles caps columns at tileCols, so this pass ends at the band's edge and leaves the
    // wrapped part visible.
    paintTiles(g, effectiveCamX, cameraY, viewWidth, viewHeight);

    paintLayer(g, layerImages, layerPositions, layerData, effectiveCamX, cameraY, viewWidth, viewHeight);

    // Sprites are drawn with the unwrapped cameraX, not effectiveCamX.
    paintSprites(g);
    paintWidgets(g);
  }
}
