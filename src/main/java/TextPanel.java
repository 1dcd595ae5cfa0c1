import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Sprite {

	public char[] text;
	public int fixedWidth;
	public int spacing;

	public TextPanel() {
		text = new char[1024];
		fixedWidth = 0;
		spacing = 0;
	}

	public final void truncateAt(int position) {
		text[GameEngine.formatNumber(text, position, 0, 0, false)] = '\u0000';
	}

	@Override
	public final void paint(Graphics graphics) {
		GameEngine.drawText(font, graphics, text, drawX, drawY, anchor, fixedWidth, spacing);
	}
}
