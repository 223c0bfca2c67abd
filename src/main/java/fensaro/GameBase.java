/*
 * An empty class whose only constructor takes no arguments and does nothing.
 */
package fensaro;

public class GameBase
{
    public GameBase()
    {
    }
}
