package fensaro.mengine;

public abstract class Sprite 
{
    /** Width of the decompressed sprite */
    public int width;

    /** Height of the decompressed sprite */
    public int height;
    
    /** Position X on the screen */
    public int x;
    
    /** Position Y on the screen */
    public int y;
        
    /** Flag to indicate that setSize has been called at least once */
    boolean sized;

    /** Sets the size of the sprite to image size
     * @param w The width to be set as current
     * @param h The height to be set as current
     */
    public void setSize(int w, int h)
    {
        width = w;
        height = h;
        // AnimatedSprite.draw draws nothing until this flag has been set.
        sized = true;
    }
    
    /**
     * final, so every sprite keeps its position in the public x and y fields that draw code reads.
     */
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
