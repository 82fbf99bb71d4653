/*
 * Empty class; TeamTalkSrv keeps a package-private field of this type.
 */
package dk.galbemex;

public class ServerCallback
{
}
