/*
 * A checked exception that pairs a message with an ECODE category. Constructors without a code set
 * UNKNOWN, and getError returns the same text as getMessage.
 */
package prinolio;

/**
 * CBFException, extends java.lang.Exception
 */
public class CBFException extends Exception {

    /**
     * Main compares against ALREADY_RUNNING to tell an existing lock file apart from other
     * start-up failures.
     */
    public enum ECODE {
        UNKNOWN, NULL, INVALID_VALUE, INVALID_CHARS,
        DUPLICATE_VALUE, INTERNAL_ERROR, CONNECTION_BROKEN,
        UNAUTHORISED, XML_ERROR, FILE_IO_ERROR, 
        SERVER_ERROR, TIMEOUT, ALREADY_RUNNING;
    }

    
    ECODE _errcode;

    public CBFException() {
        super();
        _errcode = ECODE.UNKNOWN;
    }

    public CBFException(String err) {
        super(err);
        _errcode = ECODE.UNKNOWN;
    }

    public CBFException(String err, ECODE code) {
        super(err);
        _errcode = code;
    }

    public String getError() {
        return super.getMessage();
    }

    public ECODE getErrorCode() {
        return this._errcode;
    }
}
