/*
 * Holds one immutable string key with its string value, and either may be null.
 */
package app.download;

public final class KeyValuePair
{
    public final String value;
    public final String key;

    public KeyValuePair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }        
}
