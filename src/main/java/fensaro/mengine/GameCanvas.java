package fensaro.mengine;

import fensaro.TopTrumps;
import fensaro.mengine.multiplayer.MultiplayerConnection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Actions reach onAction only if they touch bits 0 to 16 or 21 to 24, so game keys A to D
     * (bits 17 to 20) are dropped unless mapKey moves them.
     */
    public int actionMask = 0x01E1FFFF;
    
    /** GameCanvas suspend indicator flags for the <CODE>suspended</CODE> property */
    private static final int SUSPENDED = 1 << 1;

    /** GameCanvas suspended by lcdui indicator flag for the <CODE>suspend</CODE> method */
    private static final int LCDUI_SUSPEND = 1 << 5;
    
    /** GameCanvas suspended by user indicator flag for the <CODE>suspend</CODE> method */
    private static final int USER_SUSPEND = 1 << 6;

    /** Direction hint indicating Up on the game pad of the device */
    private static final int UP = 1 << 0;

    /** Direction hint indicating Down on the game pad of the device */
    private static final int DOWN = 1 << 1;

    /** Direction hint indicating Left on the game pad of the device */
    private static final int LEFT = 1 << 2;

    /** Direction hint indicating Right on the game pad of the device */
    private static final int RIGHT = 1 << 3;

    /** Mask used for direction hints */
    private static final int DIRECTION_MASK = UP | DOWN | LEFT | RIGHT;

    /** The size of the key queue */
    private int queueCapacity = 30;

    /** The queue for passing stored key events to the main loop */
    private int[] keyQueue;
    
    /** The current size of the key queue */
    private int queueSize;
    
    /** Internal flag indicating if the game thread is still running */
    private boolean running = true;

    /**
     * These counters are static so other code can read frame timing without a canvas reference.
     */
    public static int idleFrames = 0;

    private GameScreen pendingScreen;
    private GameScreen currentScreen;
    private GameScreen activeScreen;
    private Image offscreenImage;
    private Graphics offscreenGraphics;

    // Bit mask of the actions that are currently held down
    private int heldKeys;

    // Current direction on each axis, updated in processKeys
    private int dirX;
    private int dirY;

    /**
     * 1 means active, 4 finished; while suspended it holds SUSPENDED plus the USER_SUSPEND and
     * LCDUI_SUSPEND reason bits.
     */
    private int state = 0;

    private static int screenWidth;
    private static int screenHeight;

    public static int frameDelta;
    public static long lastFrameTime;
    public static int frameCount;
    
    public GameCanvas()
    {
        init();
    }
    
    private void init()
    {
        state = 1; // Active
        allocateKeyQueue();

        // The screen size is fixed here rather than read from the canvas; the offscreen buffer and
        // clip use these values.
        screenWidth = 176;
        screenHeight = 220;
        
        TextRenderer.refreshScreenSize();
        lastFrameTime = System.currentTimeMillis();
        setFullScreenMode(true);
        if (!isDoubleBuffered())
        {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }
    
    protected final void showNotify()
    {
    }

   protected final void hideNotify()
    {
        if (currentScreen != null)
        {
            currentScreen.onHide();
        }
    }
    
    private void allocateKeyQueue()
    {
        keyQueue = new int[queueCapacity];
    }

    public final void setSuspended(boolean value, boolean user)
    {
        if (value )
        {
            if ((state & SUSPENDED) == 0)
            { 	// If was not suspended
                // The first suspend clears the active value, so state then carries only SUSPENDED
                // and its reasons.
                state = SUSPENDED; //reset all flags and suspend

                if (currentScreen != null)
                    currentScreen.onHide();
            }

            state |= user ? USER_SUSPEND : LCDUI_SUSPEND;
        }
        else
        {
            if ((state & SUSPENDED) != 0)
            { // If was suspended
                // Resume clears only its own reason; after an lcdui and a user suspend, the game
                // stays suspended until both have been lifted.
                state &= user ? ~USER_SUSPEND : ~LCDUI_SUSPEND;
                if ((state & (USER_SUSPEND | LCDUI_SUSPEND)) == 0)
                {
                    state = 1; // Active again

                    if (currentScreen != null)
                        currentScreen.onShow();
                }
            }
        }
    }
    
    protected final void keyPressed(int keyCode)
    {
         int gameActionCode = 0;
         int action;
         
         // Key code -10 is dropped on press only; releases are still queued.
         if (keyCode == -10) {
            return;
        }
         
         try
         {
             gameActionCode = getGameAction(keyCode);
         }
         catch (IllegalArgumentException e)
         {
             gameActionCode = 0;
         }

         action = keyToAction(gameActionCode, keyCode);

         // When the 30-entry queue is full the event is lost; a lost release leaves the key
         // counted as held.
         if (queueSize < queueCapacity)
         keyQueue[queueSize++] = action | (1 << (INT_SIZE - 1)); // Add to the queue with highest bit (31) of the Int set if was fired
        
    }
    
    /** Maps a key event to an action bit.
     * 
     * @param gameActionCode the code from getGameAction( keyCode )
     * @param keyCode the code from input event
     * @return the action bit, or 0 if the key is not mapped
     */
    private static int keyToAction(int gameActionCode, int keyCode)
    {
        int action = 0;
        
        // Number keys map to bits 4..13
         if (keyCode >= '0' && keyCode <= '9')
         {
            // The shift amount is (keyCode - 48) + 4, since + binds tighter than <<; key '5' (53)
            // gives 1 << 9.
            return 1 << (keyCode - 48) + 4;
         }
         
        if (keyCode == '*') return 0x00004000;
        if (keyCode == '#') return 0x00008000;
        
        // Soft keys
        switch(keyCode)
        {

            // Soft keys are tested by raw code before game actions, so they never map to a
            // direction.
            case -7:
            {
                return 1 << 22;
            }
             case -6:
            {
                return 1 << 21;
            }
        }

        switch (gameActionCode)
        {
            case Canvas.RIGHT:
            {
                return RIGHT;
            }
            case Canvas.LEFT:
            {
                return LEFT;
            }

            case Canvas.DOWN:
            {
                return DOWN;
            }
            case Canvas.UP:
            {
                return UP;
            }

            default:
            {
                 // FIRE (8) maps to bit 16 and GAME_D (12) maps to bit 20.
                 if (gameActionCode >= Canvas.FIRE && gameActionCode <= Canvas.GAME_D)
                 {
                    return 1 << (gameActionCode + 8); // Fire and game keys A-D use bits 16..20
                 }
                break;
            }
        } 

        // 0 means unmapped; processKeys skips it.
        return action;
    }
   
    protected final void keyReleased(int keyCode)
    {
        int gameActionCode = 0;
        int action;
         
         try
         {
             gameActionCode = getGameAction(keyCode);
         }
         catch (IllegalArgumentException e)
         {
             gameActionCode = 0;
         }
         
        action = keyToAction(gameActionCode, keyCode);

         if (queueSize < queueCapacity)
            keyQueue[queueSize++] = action; // Add to the queue with the highest bit cleared for a release
    }
    
    private int remapAction(int action)
    {
        if (currentScreen != null)
            return currentScreen.mapKey(action);
        else
            return action;
    }

    private static final int INT_SIZE = 32;

    private void processKeys()
    {
        for (int i = 0; i < queueSize; i++)
        {
            int action = keyQueue[i] & 0x7FFFFFFF; // Mask out the MSB to get the action in binary 
            
            boolean pressed = (keyQueue[i] & (1 << 31)) != 0; // Test if the MSB is set for key press
            
            if (action != 0)
            {
                // heldKeys and the direction logic below use the remapped value, not the raw key
                // bit.
                action = remapAction(action);

                if (pressed)
                {
                    heldKeys |= action;
                }
                else
                {
                    heldKeys &= ~action;
                }

                if ((action & DIRECTION_MASK) != 0) //0x0000000F
                {// Some directional output
                    if (pressed) // Just changed to pressed
                    {
                        // Only a single direction bit matches a case; a remapped action with
                        // several direction bits leaves dirX and dirY unchanged.
                        switch (action & DIRECTION_MASK)
                        {
                            case UP:
                        {
                                dirY = -1;
                                break;
                            }
                            case DOWN:
                        {
                                dirY = 1;
                                break;
                            }
                            case LEFT:
                        {
                                dirX = -1;
                                break;
                            }
                            case RIGHT:
                        {
                                dirX = 1;
                                break;
                            }
                        }
                    }
                    else //Just changed to released
                    {
                        switch (action & DIRECTION_MASK)
                        {
                            case UP:
                        {
                                // While the opposite key is still held, the axis keeps the last
                                // pressed direction; holding Down, pressing Up then releasing Down
                                // leaves dirY at -1.
                                if ((heldKeys & DOWN) == 0)
                                    dirY = 0;
                                break;
                            }
                            case DOWN:
                        {
                                if ((heldKeys & UP) == 0)
                                    dirY = 0;
                                break;
                            }
                            case LEFT:
                        {
                                if ((heldKeys & RIGHT) == 0)
                                    dirX = 0;
                                break;
                            }
                            case RIGHT:
                        {
                                if ((heldKeys & LEFT) == 0)
                                    dirX = 0;
                                break;
                            }
                        }
                    }
                    // Called on release as well, so the screen also learns when movement stops.
                    activeScreen.onDirection(dirX, dirY); //Execute direction event listener
                }
                else if ((action & actionMask) != 0)
                {
                    //action pressed that is not direction
                    activeScreen.onAction(action, pressed); //execute action event listener
                }
            }
        }
        // Every queued event is consumed each frame.
        queueSize = 0;
    }

    /**
     * The new screen takes over at the start of the next run, but becomes the multiplayer listener
     * at once.
     */
    public final void setScreen(GameScreen value)
    {
        pendingScreen = value;
        MultiplayerConnection.setListener(value);
    }

   /**
    * run is both the thread target and the callSerially target: paint schedules run, and run calls
    * repaint, which chains the frames.
    */
   public final void run()
   {
		if ((currentScreen != pendingScreen) && ((state & 0x00000010) == 0))
      {
			// Switch to the pending screen

            if (currentScreen != null) currentScreen = null; // Dispose of current screen
           
             // The old screen reference is dropped before collecting, so its memory can be
             // reclaimed before the new screen runs.
             System.gc();

             currentScreen = pendingScreen;
             activeScreen = currentScreen;
		}
        
        long prevFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        frameDelta = (int) (lastFrameTime - prevFrameTime);
        // Clamped so that a backwards clock step cannot produce a negative frame time.
        if (frameDelta < 0)
            frameDelta = 0;

        frameCount++;

        processKeys();

        SoundManager.stopExpired();

        // running holds the last render result, so the game ends on the frame after render returns
        // false.
        if (!running)
        {
            state = 4; // Finished
            
            TextRenderer.getMidlet().notifyDestroyed();
            // Clearing the static lets a later startApp build a fresh canvas.
            TopTrumps.canvas = null; // Dispose of current game

            return;
        }
        else
        {
            repaint();
        }
    }

    /**This is the double buffered support for draw functions.<BR>
	 * @param g draw buffer
	 */
    protected final synchronized void paint(Graphics g)
    {
        Graphics parent = null;
		try
       {
           if (offscreenGraphics != null)
           {
               parent = g;
               // Without platform double buffering, drawing goes to the offscreen image and is
               // copied to the screen in the finally block.
               g = offscreenGraphics;
           }

    			if (currentScreen == null)
            {
    				// Not initialized yet, postpone drawing until ready
    				Display.getDisplay(TextRenderer.getMidlet()).callSerially(this);
    				return;
    			}
    			else
            {
	    			// Reset the clip rect to the whole screen
	    			
                g.setClip(0, 0, screenWidth, screenHeight);
	    			running = currentScreen.render(g);
    			}
		}
		finally
      {
            if (offscreenGraphics != null)
            {
                parent.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

			// Schedule the next frame
			Display.getDisplay(TextRenderer.getMidlet()).callSerially(this);
		}
		// Sleep for a moment between frames
		try
      {
          // Sleeping inside synchronized paint caps the loop at about 20 frames per second, plus
          // render time.
          Thread.sleep(50);
		}
      catch (InterruptedException e)
      {
		}
    }
      


    //STATIC UTILITY FUNCTIONS
    public static int getScreenWidth()
    {
        return screenWidth;
    }
    
    public static int getScreenHeight()
    {
        return screenHeight;
    }
}
