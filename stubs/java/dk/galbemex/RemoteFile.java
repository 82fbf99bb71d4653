/* Stand-in for the voice-chat client library (the native SDK cannot be had here). */
package dk.galbemex;

public class RemoteFile {
}
