import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int worldY;
    public int worldX;
    public int anchor;
    public int drawY;
    public int drawX;
    public boolean visible = true;
    public int font = 0;
    public int width;
    public int height;

    /**
     * Draw position is the world position minus an alignment derived from size and anchor.
     */
    public final void setPosition(int x, int y) {
        this.worldX = x;
        this.worldY = y;
        this.drawX = this.worldX - GameEngine.alignX(this.width, this.anchor);
        this.drawY = this.worldY - GameEngine.alignY(this.height, this.anchor);
    }

    public final void setAnchor(int anchor) {
        this.anchor = anchor;
        this.setPosition(this.worldX, this.worldY);
    }

    /**
     * Takes effect only at the next setPosition or setAnchor.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void update(int dt) {
    }

    public abstract void paint(Graphics g);
}
