/*
 * Draws a horizontal gauge as a Sprite: a header image above a frame built from atlas regions, a
 * fill whose width follows value between minValue and maxValue, and a right-aligned number. update
 * drains value while visible, and paint draws the current value with whatever digits writeNumber
 * last wrote.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HealthBar extends Sprite {
  // ── Defaults ─────────────────────────────────────────
  public int color    = 0;
  /**
   * paint divides by maxValue minus minValue, so maxValue must be greater than minValue.
   */
  public int maxValue = 30_000;
  public int minValue = 3_000;
  /**
   * Taken from value per unit of dt in update; with dt 50 a call lowers value by 400 before the
   * bounds apply.
   */
  public int step     = 8;

  // ── State ────────────────────────────────────────────
  public int value;

  // ── Layout ───────────────────────────────────────────
  public int barWidth;
  public int fillHeight;

  // ── Resources ────────────────────────────────────────
  public Image     capImage;
  public Image     atlas;
  public short[][] frames;

  // ── Regions (named aliases into the shared frame atlas) ──
  public short[] leftCap;    // frame[0] – left end cap
  public short[] centerFrame;// frame[2] – fill region
  public short[] rightCap;   // frame[4] – top/bottom border strip

  // ── Number formatting ────────────────────────────────
  public char[] digits = new char[20];

  public HealthBar() {}

  public HealthBar(Image debuffImage, Image atlas, short[][] hpbarFrames) {
    this.capImage   = debuffImage;
    this.atlas      = atlas;
    this.frames     = hpbarFrames;

    this.leftCap     = this.frames[0];
    this.centerFrame = this.frames[2];
    this.rightCap    = this.frames[4];

    // Division runs first, so a screenWidth of 240 gives 80 * 2 = 160, and 241 also gives 160.
    this.barWidth = (GameEngine.screenWidth / 3) * 2;
    // The 0 height has no effect, because setSize computes its own height.
    setSize(barWidth, 0);
  }

  // Writes n as zero-terminated decimal digits into digits.
  public final void writeNumber(int n) {
    // Negative n also lands here and writes a single '0'.
    if (n <= 0) {
      digits[0] = '0'; digits[1] = 0;
      return;
    }

    int i = 0;
    for (; n > 0; n /= 10)
      digits[i++] = (char)('0' + n % 10);

    // For 305 the loop stored '5','0','3' with i = 3; one swap gives '3','0','5', and digits[3]
    // then gets the terminator.
    for (int j = 0; j < i / 2; j++) {
      char tmp = digits[i-1-j];
      digits[i-1-j] = digits[j];
      digits[j] = tmp;
    }

    digits[i] = 0;
  }

  public final void setSize(int width, int height) {
    // Reads centerFrame, capImage and frames, so it only works once the three-argument constructor
    // has set them.
    fillHeight = centerFrame[3];
    // The height argument is ignored; the height is always the cap image's plus the left cap's.
    int barHeight = capImage.getHeight() + frames[0][3];
    super.setSize(width, barHeight);
  }

  public final void setValue(int v) {
    value = GameEngine.clamp(v, minValue, maxValue);
  }

  public final void update(int dt) {
    if (!visible) return;
    setValue(value - step * dt);
  }

  public final void paint(Graphics g) {
    if (!visible) return;

    int   px         = drawX;
    int   py         = drawY;
    int   capH       = capImage.getHeight();
    short leftW      = leftCap[2],
          leftH      = leftCap[3],
          rightH     = rightCap[3];
    int   midW       = width - leftW * 2;

    GameEngine.clipToScreen(g);

    g.drawImage(capImage, px + leftW, py, Graphics.TOP | Graphics.LEFT);
    // frames[0] is drawn at the left and frames[1] at the right edge, both just below the header
    // image.
    Actor.drawRegionRect(atlas, g, frames[0], 0, px,              py + capH, Graphics.TOP | Graphics.LEFT);

    Actor.drawRegionRect(atlas, g, frames[1], 0, px + width - leftW, py + capH, Graphics.TOP | Graphics.LEFT);

    GameEngine.tileRegion(g, atlas, px + leftW, py + capH,            midW, rightH,  rightCap[0], rightCap[1], rightCap[2], rightCap[3]);
    // The second strip starts leftH minus rightH lower, so its bottom lines up with the bottom of
    // the left cap.
    GameEngine.tileRegion(g, atlas, px + leftW, py + capH + (leftH - rightH), midW, rightH, rightCap[0], rightCap[1], rightCap[2], rightCap[3]);

    int barX = px + leftW;
    int barY = py + capH + rightH;

    // Fill ratio in 10-bit fixed point
    int fillW = (midW * (((value - minValue) << 10) / (maxValue - minValue))) >> 10;

    // frames[3] is tiled across the whole middle as the background, then frames[2] covers only the
    // filled part.
    GameEngine.tileRegion(g, atlas, barX, barY, midW, fillHeight, frames[3][0],frames[3][1],frames[3][2],frames[3][3]);
    GameEngine.tileRegion(g, atlas, barX,            barY, fillW,           fillHeight, frames[2][0],frames[2][1],frames[2][2],frames[2][3]);

    // paint never calls writeNumber, so the number shown is only current if writeNumber ran after
    // value last changed.
    GameEngine.drawText(1, g, digits,
        px + width - leftW, py + capH / 2,
        Graphics.VCENTER | Graphics.RIGHT, color, 0);
  }
}
