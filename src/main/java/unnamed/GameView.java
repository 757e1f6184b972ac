/*
 * Full-screen canvas that runs the game loop on its own thread. Each pass updates the scene,
 * repaints it synchronously, then sleeps so the loop runs at about ten passes per second. Key and
 * hide events go straight to the scene. Setting stopped ends the loop and exits the application.
 */
package unnamed;

import cat.platform.j2me.MainLet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameView extends Canvas implements Repaintable, Runnable {
    /**
     * Must be set before the thread starts or any event arrives, because every handler
     * dereferences it.
     */
    public GameScene scene;
    public static long fps;
    public static long instantFps;
    public static long elapsedTime = 0;
    public static boolean stopped;

    public GameView() {
        setFullScreenMode(true);
    }

    protected void hideNotify() {
        super.hideNotify();
        scene.onHide();
    }

    protected void showNotify() {
        super.showNotify();
    }

    public void paint(Graphics g) {
        scene.render(g);
        g.setColor(0xffffff);
        g.drawString("fps " + fps, 0, GameConfig.screenWidth, Graphics.TOP | Graphics.RIGHT);
    }

    public void setScene(GameScene scene) {
        this.scene = scene;
    }

    protected void keyPressed(int keyCode) {
        scene.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        scene.onKeyReleased(keyCode);
    }

    public void run() {

        // Starting one millisecond early keeps both frame-rate divisions below from dividing by
        // zero.
        long loopStartTime = System.currentTimeMillis() - 1;
        while (!stopped) {
            elapsedTime += 1000;
            long fpsCounterStart = System.currentTimeMillis() - 1;
            scene.update();
            repaint();
            serviceRepaints();
            long deltaTime = System.currentTimeMillis() - fpsCounterStart;
            // Pads each pass to 100 ms. For example, a pass that takes 30 ms then sleeps 70 ms.
            // Slower passes only yield.
            if (deltaTime < 1000 / 10)
                try {
                    Thread.sleep(100 - deltaTime);
                } catch (InterruptedException ex) {

                }
            else
                Thread.yield();
            // elapsedTime grows by 1000 each pass, so this is the average passes per second since
            // the loop began. For example, 50 passes over 5000 ms give 10.
            fps = elapsedTime / (System.currentTimeMillis() - loopStartTime);
            instantFps = 1000 / (System.currentTimeMillis() - fpsCounterStart);
        }

        MainLet.exit();
    }
}
