/*
 * Mutable box around a single int, defaulting to 0.
 */
package dk.galbemex;

public class IntPtr
{
    public int value;

    public IntPtr()
	{
		value = 0;
	}

    public IntPtr(int v)
    {
        value = v;
    }
}
