// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

/**
 * An OCSP request could not be built, sent or answered.
 */
public class OcspException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OcspException(String pMessage)
    {
        super(pMessage);
    }

    public OcspException(String pMessage, Throwable pCause)
    {
        super(pMessage, pCause);
    }
}
