package dk.galbemex;

/**
 * Paths default to empty strings, not null; by default the peer is not verified, a client is
 * checked once and verify depth is 0.
 */
public class EncryptionContext
{
    /**
     * Path to the certificate file.
     */
    public String szCertificateFile = "";

    /**
     * The key that belongs to the certificate.
     */
    public String szPrivateKeyFile = "";

    /**
     * Path to x509 certificate authority file.
	 */
    public String szCAFile = "";

    /**
     * Path to a directory containing CA.
     */
    public String szCADir = "";

    /**
     * Whether to require the peer to provide a valid
     * certificate.
     */
    public boolean bVerifyPeer = false;

    /**
     * Whether to verify the client certificate only once per
	 * client.
     */
    public boolean bVerifyClientOnce = true;

    /**
     * Sets the maximum depth for the certificate chain 
	 * verification. 
     */
    public int nVerifyDepth = 0;
}
