/*
 * Holds the fields of one outgoing SMS and turns them into a URL-encoded query string of short
 * named parameters. Setters store values without checks. toString reads every field, gives ""
 * while destination, source or message is missing, and leaves out any other field that is null.
 * The retry flag is the only value read back, through retry().
 */
package TALTATIX;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One SMS to send through SendSMS. toString gives the query part of the gateway request.
 */
public class SMS
{
    private String[] destination;
    private String sourceAddr;
    private String sourceAddrTON;
    private String scode;
    private String message;
    private String userDataHeader;
    private String dr;
    private String dc;
    private String validityPeriod;
    private String userReference;
    private boolean retry = true;

    /**
     * Every field stays null and retry stays true, so toString gives "" until destination, source
     * and message are set.
     */
    public SMS()
    {

    }

    /**
     * The last seven values are optional gateway fields that SendSMS leaves null.
     */
    public SMS(String[] destination, String source, String userDataHeader, String message,
            String dcsScript, String dcsReserved, String callback, String billing,
            String status, String email, String url)
    {
        // The array is kept, not copied, so later changes to it show up in toString.
        this.destination = destination;
        this.sourceAddr = source;
        this.userDataHeader = userDataHeader;
        this.message = message;
    }

    public void setDestination(String[] destination)
    {
        this.destination = destination;
    }

    public void setSourceAddr(String sourceAddr)
    {
        this.sourceAddr = sourceAddr;
    }

    public void setSourceAddrTON(String sourceAddrTON)
    {
        this.sourceAddrTON = sourceAddrTON;
    }

    public void setScode(String scode)
    {
        this.scode = scode;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setDR(String dr)
    {
        this.dr = dr;
    }

    public void setDC(String dc)
    {
        this.dc = dc;
    }

    public void setValidityPeriod(String validityPeriod)
    {
        this.validityPeriod = validityPeriod;
    }

    public void setUserReference(String userReference)
    {
        this.userReference = userReference;
    }

    /**
     * True until SendSMS has retried this message once.
     */
    public boolean retry()
    {
        return retry;
    }

    public void setRetry(boolean retry)
    {
        this.retry = retry;
    }

    /**
     * The query part of the request, or "" when destinations, source or message are missing.
     */
    @Override
    public String toString()
    {
        // An empty destination array counts as missing, but an array of empty strings does not:
        // {""} still yields "DA=" at the start.
        if (destination == null || destination.length == 0 || sourceAddr == null || message == null)
            return "";
        StringBuilder query = new StringBuilder();
        // The comma joining destinations is encoded too, so {"A", "B"} becomes "DA=A%2CB".
        append(query, "DA", String.join(",", destination));
        append(query, "SA", sourceAddr);
        append(query, "M", message);
        // Pairs always come in this fixed order, with DA first whenever the query is not empty.
        append(query, "ST", sourceAddrTON);
        append(query, "SC", scode);
        append(query, "DR", dr);
        append(query, "DC", dc);
        append(query, "V", validityPeriod);
        append(query, "UR", userReference);
        append(query, "UD", userDataHeader);
        return query.toString();
    }

    private static void append(StringBuilder query, String name, String value)
    {
        // Null leaves the pair out entirely, while "" gives a name followed by a bare "=".
        if (value == null)
            return;
        // Only the first pair goes without a leading "&". Values are percent-encoded as UTF-8 with
        // spaces as "+", so "a & b" becomes "a+%26+b".
        query.append(query.length() == 0 ? "" : "&").append(name).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }
}
