/**
 * Screen height in pixels; it sizes the offscreen buffer and the background fill.
 */
public final class Screen
{
	public static int height = 320;
}
