/*
 * Paints a bordered panel. When framed, it draws a black inner fill, edge strips tiled from one
 * image, and the corner pieces. It then draws either centred title and subtitle text or a row of
 * items across the width. Layout pieces come from the constructor, and placement comes from the
 * Sprite fields drawX, drawY, width and height. GameCanvas reuses one instance and changes its
 * size, anchor and title between paint calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame made of eight layout pieces, each {srcX, srcY, width, height}. 0, 2, 5 and 7 are the
 * corners; 1 and 6 are the top and bottom edges; 3 and 4 are the left and right edges.
 */
public final class MenuPanel
  extends Sprite
{
  public boolean framed = true;
  public Image image;
  public short[][] layout;
  public int border;
  public char[] title;
  public char[] subtitle;
  public int headerHeight;
  public char[][] items;
  public short[] itemFonts;
  public short[] itemOffsets;
  public short[] itemAnchors;
  public short[] itemPadX;
  public short[] itemPadY;
  
  public MenuPanel(Image image, short[][] layout)
  {
    this.image = image;
    this.layout = layout;
    setAnchor(3);
    // The border inset equals the top-left corner's width, and paint insets every side by it.
    border = layout[0][2];
  }
  
  public final void setItems(char[][] items, short[] fonts, short[] offsets, short[] anchors)
  {
    this.items = items;
    itemFonts = fonts;
    itemOffsets = offsets;
    itemAnchors = anchors;
  }
  
  private int getInnerY()
  {
    // Content starts below the header and the top-left corner's height.
    return drawY + headerHeight + layout[0][3];
  }
  
  private int getInnerHeight()
  {
    // Height minus a corner height at top and bottom and minus the header. Height 74 with corner 8
    // and no header gives 58.
    return height - (layout[0][3] << 1) - headerHeight;
  }
  
  public final void paint(Graphics g)
  {
    if (!visible) {
      return;
    }
    // Inner rectangle, inset by border on every side. Width 170 with border 8 gives 154.
    int innerWidth = width - (border << 1);
    int innerHeight = height - (border << 1);
    int innerX = drawX + border;
    int innerY = drawY + border;
    int bottomY = innerY + innerHeight;
    int rightX = innerX + innerWidth;
    short[] top = layout[1];
    short[] bottom = layout[6];
    // Edges tile in steps of the top piece's width, and the last tile is trimmed to what remains.
    // innerWidth 154 with tile 16 ends with a 10-pixel piece.
    short tileWidth = top[2];
    GameEngine.clipToScreen(g);
    if (framed)
    {
      g.setColor(0);
      // The header band is filled separately only when a header height is set.
      if (headerHeight > 0) {
        g.fillRect(innerX, innerY, innerWidth, headerHeight);
      }
      g.fillRect(innerX, innerY, innerWidth, innerHeight);
      // Top and bottom edges, tiled horizontally
      for (int x = 0; x < innerWidth; x += tileWidth)
      {
        int edgeWidth = innerWidth - x;
        if (edgeWidth > tileWidth) {
          edgeWidth = tileWidth;
        }
        Actor.drawRegion(image, g, top[0], top[1], edgeWidth, top[3], 0, innerX + x, drawY, 20);
        Actor.drawRegion(image, g, bottom[0], bottom[1], edgeWidth, bottom[3], 0, innerX + x, bottomY, 20);
      }
      short[] left = layout[3];
      short[] right = layout[4];
      short tileHeight = left[3];
      // Left and right edges, tiled vertically
      for (int y = 0; y < innerHeight; y += tileHeight)
      {
        int edgeHeight = innerHeight - y;
        if (edgeHeight > tileHeight) {
          edgeHeight = tileHeight;
        }
        Actor.drawRegion(image, g, left[0], left[1], left[2], edgeHeight, 0, drawX, innerY + y, 20);
        Actor.drawRegion(image, g, right[0], right[1], right[2], edgeHeight, 0, rightX, innerY + y, 20);
      }
      short[] corner = layout[0];
      Actor.drawRegion(image, g, corner[0], corner[1], corner[2], corner[3], 0, drawX, drawY, 20);
      corner = layout[5];
      Actor.drawRegion(image, g, corner[0], corner[1], corner[2], corner[3], 0, drawX, bottomY, 20);
      corner = layout[2];
      Actor.drawRegion(image, g, corner[0], corner[1], corner[2], corner[3], 0, rightX, drawY, 20);
      corner = layout[7];
      Actor.drawRegion(image, g, corner[0], corner[1], corner[2], corner[3], 0, rightX, bottomY, 20);
    }
    int contentY = getInnerY();
    // The vertical middle of the content area, shared by the title and every item.
    contentY += (getInnerHeight() >> 1);
    if (items == null)
    {
      int centerX = drawX + (width >> 1);
      if (title != null) {
        GameEngine.drawTextBlock(g, title, 0, drawY, height, centerX, contentY, 3, font, 18, 0);
      }
      if (subtitle != null) {
        GameEngine.drawText(font, g, subtitle, centerX, innerY + (headerHeight >> 1) - 1, 3, 0, 0);
      }
    }
    else
    {
      // Each item's x is innerX plus the inner width scaled by itemOffsets[i] through
      // multiplyFixed. Null items are skipped, and missing pad arrays mean zero padding.
      for (int i = 0; i < items.length; i++) {
        if (items[i] != null) {
          GameEngine.drawText(itemFonts[i], g, items[i], innerX + GameEngine.multiplyFixed(innerWidth, itemOffsets[i]), contentY, itemAnchors[i], itemPadX == null ? 0 : itemPadX[i], itemPadY == null ? 0 : itemPadY[i]);
        }
      }
    }
  }
}
