package fensaro.mengine;

/**
 * Anything that can be placed at an absolute x, y position.
 */
public interface Positionable
{
     public abstract void setPosition(int x, int y);

}
