package fensaro;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game screen: GameScreen2 hands the canvas to it on screen 36.
 */
public final class GameScreen implements fensaro.mengine.GameScreen {
    public static boolean started = false;
    private static GameScreen instance = null;

    public static GameScreen getInstance() {
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

    public final void onDirection(int dx, int dy) {
    }

    public final void onAction(int key, boolean pressed) {
    }

    public final int mapKey(int key) {
        return key;
    }

    public final boolean render(Graphics g) {
        return true;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final void setPosition(int key, int option) {
    }
}
