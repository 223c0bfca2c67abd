package fensaro.mengine;

/**
 * What MultiplayerConnection reports its session events to, as setPosition(event, option).
 */
public interface Positionable
{
     public abstract void setPosition(int x, int y);

}
