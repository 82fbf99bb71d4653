/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

/** One client event: its code, its source (a command or user id) and the object it carries. */
public class TTMessage {
    public int nClientEvent;
    public int nSource;
    /** The type of the object carried: 0 none, 17 a User. */
    public int ttType;
    public ClientErrorMsg clienterrormsg;
    public UserAccount useraccount;
    public User user;
    public TextMessage textmessage;
    public Channel channel;
    public ServerProperties serverproperties;
    public RemoteFile remotefile;
    public BannedUser banneduser;
    public DesktopInput desktopinput;
    public MediaFileInfo mediafileinfo;
}
