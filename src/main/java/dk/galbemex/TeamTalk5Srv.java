/*
 * Loads TeamTalk5Pro-jni at class initialization; the private constructor blocks instantiation
 * from other classes.
 */
package dk.galbemex;

public class TeamTalk5Srv extends TeamTalkSrv
{
    static
    {
        System.loadLibrary("TeamTalk5Pro-jni");
    }

    private TeamTalk5Srv()
    {
    }
}
