/*
 * Holds a native server handle, starting at 0, which finalize passes to the native close method.
 */
package dk.galbemex;

public abstract class TeamTalkSrv
{
    public native void closeTeamTalk(long ttsInst);

    @Override
    public final void finalize()
    {
        closeTeamTalk(ttsInst);
    }
    
    ServerCallback serverCallback;
    ServerLogger serverLogger;
    
    long ttsInst = 0;
}
