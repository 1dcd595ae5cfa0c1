import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int worldY;
    public int worldX;
    public int frame;
    public int drawY;
    public int drawX;
    public boolean visible = true;
    public int direction = 0;
    public int anchorX;
    public int anchorY;

    /**
     * Draw position is the world position minus an alignment derived from anchor and frame.
     */
    public final void setPosition(int x, int y) {
        this.worldX = x;
        this.worldY = y;
        this.drawX = this.worldX - GameEngine.alignX(this.anchorX, this.frame);
        this.drawY = this.worldY - GameEngine.alignY(this.anchorY, this.frame);
    }

    public final void setFrame(int id) {
        this.frame = id;
        this.setPosition(this.worldX, this.worldY);
    }

    /**
     * Takes effect only at the next setPosition or setFrame.
     */
    public void setOffset(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    public void update(int dt) {
    }

    public abstract void paint(Graphics g);
}
