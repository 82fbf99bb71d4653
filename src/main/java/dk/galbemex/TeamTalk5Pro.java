/*
 * Loads TeamTalk5Pro-jni at class initialization, then constructs its base with true.
 */
package dk.galbemex;

public class TeamTalk5Pro extends TeamTalkBase
{
    static
    {
        System.loadLibrary("TeamTalk5Pro-jni");
    }

    public TeamTalk5Pro()
    {
        super(true);
    }
}
