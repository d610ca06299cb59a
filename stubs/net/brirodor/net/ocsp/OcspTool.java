// Stand-in for the maker's net.brirodor.net.ocsp library, written from its callers.
package net.brirodor.net.ocsp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;

/**
 * Sends OCSP requests to one responder by HTTP POST.
 */
public class OcspTool
{
    private final URI location;

    public OcspTool(URI pLocation)
    {
        location = pLocation;
    }

    /** POSTs the request as application/ocsp-request and parses the answer. */
    public OcspResponse checkStatus(OcspRequest pRequest) throws OcspException
    {
        byte[] lAnswer;
        try
        {
            URLConnection lConnection = location.toURL().openConnection();
            if (!(lConnection instanceof HttpURLConnection))
            {
                throw new OcspException("not an HTTP location: " + location);
            }
            HttpURLConnection lHttp = (HttpURLConnection)lConnection;
            byte[] lRequest = pRequest.getEncoded();
            lHttp.setRequestMethod("POST");
            lHttp.setDoOutput(true);
            lHttp.setRequestProperty("Content-Type", "application/ocsp-request");
            lHttp.setRequestProperty("Accept", "application/ocsp-response");
            lHttp.setFixedLengthStreamingMode(lRequest.length);
            try (OutputStream lOut = lHttp.getOutputStream())
            {
                lOut.write(lRequest);
            }
            int lCode = lHttp.getResponseCode();
            if (lCode != HttpURLConnection.HTTP_OK)
            {
                throw new OcspException("OCSP responder " + location + " answered HTTP " + lCode);
            }
            try (InputStream lIn = lHttp.getInputStream())
            {
                lAnswer = lIn.readAllBytes();
            }
        }
        catch (OcspException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new OcspException("cannot reach OCSP responder " + location, e);
        }
        return new OcspResponse(lAnswer);
    }
}
