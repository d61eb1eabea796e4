package ms.RTM_N20;

/**
 * A key (Tonart): the accidental of each of the seven stem notes c, d, e, f, g, a, h;
 * 1 = sharp, -1 = flat, 0 = none.
 */
public class Tonart
{
    public int [] vorzeichen;

    public Tonart( int c, int d, int e, int f, int g, int a, int h)
    {
        vorzeichen = new int[] { c, d, e, f, g, a, h};
    }
}
