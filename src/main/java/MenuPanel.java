import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame made of eight layout pieces, each {srcX, srcY, width, height}. 0, 2, 5 and 7 are the
 * corners; 1 and 6 are the top and bottom edges; 3 and 4 are the left and right edges. anchorX and
 * anchorY serve as the panel's width and height.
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
  
  public MenuPanel(Image paramImage, short[][] paramArrayOfShort)
  {
    image = paramImage;
    layout = paramArrayOfShort;
    setFrame(3);
    // Border inset comes from the top-left corner width.
    border = layout[0][2];
  }
  
  public final void setItems(char[][] paramArrayOfChar, short[] paramArrayOfShort1, short[] paramArrayOfShort2, short[] paramArrayOfShort3)
  {
    items = paramArrayOfChar;
    itemFonts = paramArrayOfShort1;
    itemOffsets = paramArrayOfShort2;
    itemAnchors = paramArrayOfShort3;
  }
  
  private int getInnerY()
  {
    // Top of the content area: below the header and a margin equal to the corner height.
    return drawY + headerHeight + layout[0][3];
  }
  
  private int getInnerHeight()
  {
    // Panel height minus the top and bottom margins and the header.
    return anchorY - (layout[0][3] << 1) - headerHeight;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    if (!visible) {
      return;
    }
    // Inner rectangle, inset by border on every side. Width 170 with border 8 gives m = 154.
    int m = anchorX - (border << 1);
    int n = anchorY - (border << 1);
    int i1 = drawX + border;
    int i2 = drawY + border;
    int i3 = i2 + n;
    int i4 = i1 + m;
    short[] arrayOfShort1 = layout[1];
    short[] arrayOfShort2 = layout[6];
    short s1 = arrayOfShort1[2];
    GameEngine.clipToScreen(paramGraphics);
    if (framed)
    {
      paramGraphics.setColor(0);
      if (headerHeight > 0) {
        paramGraphics.fillRect(i1, i2, m, headerHeight);
      }
      paramGraphics.fillRect(i1, i2, m, n);
      // Top and bottom edges, tiled horizontally
      for (int i5 = 0; i5 < m; i5 += s1)
      {
        int j = m - i5;
        if (j > s1) {
          j = s1;
        }
        Actor.drawRegion(image, paramGraphics, arrayOfShort1[0], arrayOfShort1[1], j, arrayOfShort1[3], 0, i1 + i5, drawY, 20);
        Actor.drawRegion(image, paramGraphics, arrayOfShort2[0], arrayOfShort2[1], j, arrayOfShort2[3], 0, i1 + i5, i3, 20);
      }
      short[] arrayOfShort3 = layout[3];
      short[] arrayOfShort4 = layout[4];
      short s2 = arrayOfShort3[3];
      // Left and right edges, tiled vertically
      for (int k = 0; k < n; k += s2)
      {
        int i = n - k;
        if (i > s2) {
          i = s2;
        }
        Actor.drawRegion(image, paramGraphics, arrayOfShort3[0], arrayOfShort3[1], arrayOfShort3[2], i, 0, drawX, i2 + k, 20);
        Actor.drawRegion(image, paramGraphics, arrayOfShort4[0], arrayOfShort4[1], arrayOfShort4[2], i, 0, i4, i2 + k, 20);
      }
      // Corners are drawn last so they cover the ends of the tiled edges.
      short[] arrayOfShort5 = layout[0];
      Actor.drawRegion(image, paramGraphics, arrayOfShort5[0], arrayOfShort5[1], arrayOfShort5[2], arrayOfShort5[3], 0, drawX, drawY, 20);
      arrayOfShort5 = layout[5];
      Actor.drawRegion(image, paramGraphics, arrayOfShort5[0], arrayOfShort5[1], arrayOfShort5[2], arrayOfShort5[3], 0, drawX, i3, 20);
      arrayOfShort5 = layout[2];
      Actor.drawRegion(image, paramGraphics, arrayOfShort5[0], arrayOfShort5[1], arrayOfShort5[2], arrayOfShort5[3], 0, i4, drawY, 20);
      arrayOfShort5 = layout[7];
      Actor.drawRegion(image, paramGraphics, arrayOfShort5[0], arrayOfShort5[1], arrayOfShort5[2], arrayOfShort5[3], 0, i4, i3, 20);
    }
    int i6 = getInnerY();
    i6 += (getInnerHeight() >> 1);
    if (items == null)
    {
      // Without items, the title is centred in the content area and the subtitle in the header
      // band.
      int i7 = drawX + (anchorX >> 1);
      if (title != null) {
        GameEngine.drawTextBlock(paramGraphics, title, 0, drawY, anchorY, i7, i6, 3, direction, 18, 0);
      }
      if (subtitle != null) {
        GameEngine.drawText(direction, paramGraphics, subtitle, i7, i2 + (headerHeight >> 1) - 1, 3, 0, 0);
      }
    }
    else
    {
      // Every item array must be at least as long as items. The pad arrays are optional and
      // default to 0.
      for (int i8 = 0; i8 < items.length; i8++) {
        if (items[i8] != null) {
          GameEngine.drawText(itemFonts[i8], paramGraphics, items[i8], i1 + GameEngine.multiplyFixed(m, itemOffsets[i8]), i6, itemAnchors[i8], itemPadX == null ? 0 : itemPadX[i8], itemPadY == null ? 0 : itemPadY[i8]);
        }
      }
    }
  }
}
