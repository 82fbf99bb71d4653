/*
 * Loads TeamTalk5-jni at class initialization; its two constructors pass true or false upward.
 */
package dk.galbemex;

/**
 * The client library.
 */
public class TeamTalk5 extends TeamTalkBase
{
    static
    {
        System.loadLibrary("TeamTalk5-jni");
    }

    public TeamTalk5()
    {
        super(true);
    }
    
    public TeamTalk5(int stub)
    {
        super(false);
    }
}
