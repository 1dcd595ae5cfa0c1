import javax.microedition.lcdui.Graphics;

public final class TextPanel extends Sprite {

	public char[] text;
	public int offsetX;
	public int offsetY;

	public TextPanel() {
		text = new char[1024];
		offsetX = 0;
		offsetY = 0;
	}

	public final void truncateAt(int position) {
		text[GameEngine.formatNumber(text, position, 0, 0, false)] = '\u0000';
	}

	@Override
	public final void paint(Graphics graphics) {
		GameEngine.drawText(direction, graphics, text, drawX, drawY, frame, offsetX, offsetY);
	}
}
