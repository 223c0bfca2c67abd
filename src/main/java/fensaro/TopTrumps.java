/*
 * MIDlet entry point: the first start builds the shared GameCanvas, queues the screen from
 * GameScreen2.getInstance() on it, shows it and starts its thread; later starts and pauses resume
 * or suspend that same canvas.
 */
package fensaro;

import fensaro.mengine.GameCanvas;
import fensaro.mengine.TextRenderer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class TopTrumps extends MIDlet
{
    public static GameCanvas canvas;

    public TopTrumps()
    {
        // GameCanvas reaches the display and notifyDestroyed through TextRenderer.getMidlet(), so
        // this must run before any canvas exists.
        TextRenderer.setMidlet(this);
    }

    
    protected final void startApp()
    {
        if (canvas == null)
        {
          canvas = new GameCanvas();
            
            TopTrumpsCanvas.menuScreen = GameScreen2.getInstance();
            canvas.setScreen(TopTrumpsCanvas.menuScreen);
            
          Display.getDisplay(this).setCurrent(canvas);
          new Thread(canvas).start();
        }
        else
        {
          canvas.setSuspended(false, true);
        }
    }

    protected final void pauseApp()
    {
        canvas.setSuspended(true, true);
    }

    protected final void destroyApp(boolean unconditional)
    {
    }
}
