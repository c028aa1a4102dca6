package TALTATIX;

/**
 * Thrown by SendSMS when a message cannot be sent; the message tells why.
 */
public class SMSClientException extends Exception
{
    public SMSClientException(String message)
    {
        super(message);
    }
}
