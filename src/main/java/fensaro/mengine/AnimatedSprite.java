package fensaro.mengine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends Sprite
{
    private int columns = 0;
    
    protected static int[] clipBounds = new int[4];
    
    /** GRAPHICS ANIMATION sets */
    private int sheetIndex;
    /**
     * Flat list of pairs, an end time then a frame number; frameIndex always points at an end
     * time.
     */
    private int[] frameDurations;
    private int animFlags;
    private int frameTime;
    private int frameIndex;
    private boolean animating;

    protected Image[] frames;
    protected int frameCount;
        
    protected int currentFrame;
    
    private int drawX;
    private int drawY;
    private int frameWidth;
    private int frameHeight;

    

    public AnimatedSprite(int index)
    {
        loadSheet(index);
    }
    
    public final void setSize(int width, int height)
    {
        // Also resets to frame 0 and animFlags to 1, which clears the repeat bit 2.
        super.setSize(width, height);
        // turn off animation and set the first frame
        setFrame(0);
        animFlags = 1;
    }
    
    /** Loads sprite resource from the GraphicsPack file
     * @param index Index of the sprite to be loaded
     */
    private void loadSheet(int index)
    {
        int width;
        int height;
        Image[] frames;
        int address;
      
        frames = TextRenderer.getImageSet(index);
        address = TextRenderer.getIndexedAddress(0, index);
        // The sheet's frame width and height are read as unsigned bytes at offsets 5 and 6 of its
        // entry.
        width = TextRenderer.getUnsignedByte(address + 5);
        height = TextRenderer.getUnsignedByte(address + 6);
        
        // Sheets 8 and 9 cover the whole screen
        if (index == 8)
        {
            // 176 by 220 matches the fixed screen size set in GameCanvas.
            width  = 176;
            height = 220;
        }
        else if (index == 9)
        {
            width  = 176;
          height = 220;
      }
        
        
        // Must come before setFrames, which divides the image width by this width to count
        // columns.
        super.setSize(width, height);
        
        if (frames != null)
        {
            sheetIndex = index;
           setFrames(frames);
        }
        else sheetIndex = -1;
       
        // turn off animation and set the first frame
        setFrame(0);
        animFlags = 1;
        
    }
    
    //GETTERS/SETTERS
    
    public final int getFrameWidth()
    {
        return frameWidth;
    }

    public final int getFrameHeight()
    {
        return frameHeight;
    }

    public final int getCenterY()
    {
        return y + (frameHeight / 2);
    }
    
    //BUSINESS LOGIC
    // Sets the current frame of animation
    public final void setFrame(int index)
    {
        currentFrame = index;
        updateDrawPosition();
    }
    
    // Sets image of the sprite based on the current frame
    private void updateDrawPosition()
    {
        int anim;
        int frame;
        int address;

        // get to the animation descriptior
        address = TextRenderer.getIndexedAddress(0, sheetIndex);
        // Lookup chain: sheet entry, then animation entry, then the frame entry for currentFrame.
        address = TextRenderer.getIndexedAddress(120 / 3, TextRenderer.getShort(address));
        anim = TextRenderer.getShort(address);

        // Look up the frame definition for the current frame
        frame = TextRenderer.getIndexedAddress(240 / 3, anim + currentFrame);
        
        // Sheets 19 and 16 lay their frames out as a grid
        if (sheetIndex == 19 || sheetIndex == 16)
        {
            if (columns == 0)
            {
                drawX = 0;
                drawY = 0;
            }
            else
            {
                // Grid layout: a 96-pixel-wide image with 32-pixel frames has 3 columns, so frame
                // 4 starts at drawX 32 and drawY one frame height.
                drawX = (currentFrame % columns)* width;
                drawY = (currentFrame / columns) * height;
            }

        } 
        else 
        {
            //Normal method look for the coordinates in the GraphicPack for current frame
            drawX = TextRenderer.getUnsignedByte(frame + 0);
            drawY = TextRenderer.getUnsignedByte(frame + 1);
        }
        
        frameWidth = width;
        frameHeight = height;
    }
    
    private void resetAnimation()
    {
        frameTime = 0;
        frameIndex = 0;
    }
    
    // Moves the animation to the next frame
    private void advanceAnimation(int delta)
    {
        // Are we at the end of the current frame?
        if (frameTime >= frameDurations[frameIndex])
        {
            // At the last pair, bit 2 of animFlags restarts the animation; otherwise the last
            // frame is held.
            if ((frameDurations.length - frameIndex) == 2)
            {
                // Reset if animation needs to be repeated
                if ((animFlags & 2) != 0)
                    resetAnimation();

                return;
            }
            else
            {
                frameIndex = frameIndex + 2;
            }
        }

        // add to the frame timer
        frameTime = frameTime + delta;
    }
    
    private void setFrames(Image[] frames)
    {
        this.frames = frames;
        
        int address = TextRenderer.getIndexedAddress(0, sheetIndex); //offset
        frameCount = TextRenderer.getUnsignedShort(address + 3); //count
        
        //Get how many columns in this frame
        if (frames[0] != null) columns = width == 0 ? 0 : frames[0].getWidth() / width;

    }
    
    
    public final void draw(Graphics g)
    {
        if (!sized)
            return; 
        
        int cx = TextRenderer.getClipX(g);
        int cy = TextRenderer.getClipY(g);
        int cw = TextRenderer.getClipWidth();
        int ch = TextRenderer.getClipHeight();

        // If we can skip this entire sprite do it.
        if ((x + width < cx) || (y + height < cy) || (x >= cx + cw) || (y >= cy + ch)) return;
        
        // Save the old clip rect
        TextRenderer.saveClip(g, clipBounds);
        
        if (frames != null)
        { // If graphics are set
            if (frameDurations != null && animating)
            { // If animation is set
                // The frame is set before time is advanced, so a frame change shows on the
                // following draw.
                setFrame(frameDurations[frameIndex + 1]);
                advanceAnimation(GameCanvas.frameDelta);
            }

            g.translate(cx, cy);
            
            TextRenderer.setClipRect(g, x - cx, y - cy, frameWidth, frameHeight);
            
            TextRenderer.intersectClip(g, 0, 0, cw, ch);
            
            g.translate(-cx, -cy);
            
            // Clipping to the frame rectangle inside the previous clip means only one cell of the
            // sheet appears.
            TextRenderer.setClipRect(g, x, y, frameWidth, frameHeight);
            TextRenderer.intersectClip(g, cx, cy, cw, ch);
            
            // The whole sheet is offset by drawX and drawY, so a cell starting at x = 32 lands at
            // the sprite position.
            g.drawImage(frames[0], x - drawX, y - drawY, Graphics.TOP | Graphics.LEFT);
        }

        // Restore the old clip rect
        TextRenderer.restoreClip(g, clipBounds);
    }
}
