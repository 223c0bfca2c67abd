/*
 * Screen callbacks from GameCanvas: mapKey remaps each queued action before onDirection or
 * onAction get it, and render draws a frame and returns false to quit.
 */
package fensaro.mengine;

import javax.microedition.lcdui.Graphics;

public interface GameScreen extends Positionable
{
    public abstract void onDirection(int dx, int dy);
    
    public abstract void onAction(int action, boolean pressed);
    
    public abstract int mapKey(int key);
    
    public abstract boolean render(Graphics g);
    
    public abstract void onHide();
    
    public abstract void onShow();
    
    public abstract void setPosition(int x, int y);
}
