/*
 * Starts the game by building one GameCanvas on the first startApp, giving it a back-reference to
 * this MIDlet, showing it and running it on its own thread. Later startApp calls only show the
 * same canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BRiver extends MIDlet {

    public GameCanvas gameLoop = null;

    public void startApp() {
        if (this.gameLoop == null) {
            try {
                this.gameLoop = new GameCanvas();
                this.gameLoop.midlet = this;
                Display.getDisplay(this).setCurrent(this.gameLoop);
                new Thread(this.gameLoop).start();
            } catch (Exception e) {
                this.destroyApp(false);
                this.notifyDestroyed();
            } catch (Error e) {
                this.destroyApp(false);
                this.notifyDestroyed();
            }
        } else {
            Display.getDisplay(this).setCurrent(this.gameLoop);
        }

    }

    public void pauseApp() {
        this.gameLoop.markSoftKey();
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

}
