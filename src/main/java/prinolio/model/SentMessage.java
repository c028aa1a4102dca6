/*
 * Extends Message with the destination number and name of one send, whether a delivery receipt was
 * asked for, and the delivery status. Each setter stores its value as given with no check, and
 * drRequest starts false.
 */
package prinolio.model;

import prinolio.CBFException;

/**
 * A message sent to one destination, as History keeps it.
 */
public class SentMessage extends Message {

    private String destinationNum;
    private String destinationName;
    private boolean drRequest;
    /**
     * The delivery status; "UNKNOWN" until a receipt says otherwise.
     */
    private String drStatus = "UNKNOWN";

    public String getDestinationNum() {
        return destinationNum;
    }

    public void setDestinationNum(String destinationNum) throws CBFException {
        this.destinationNum = destinationNum;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) throws CBFException {
        this.destinationName = destinationName;
    }

    public boolean isDrRequest() {
        return drRequest;
    }

    public void setDrRequest(boolean drRequest) throws CBFException {
        this.drRequest = drRequest;
    }

    public String getDrStatus() {
        return drStatus;
    }

    /**
     * Any string is taken, so a receipt may replace "UNKNOWN" with any status text.
     */
    public void setDrStatus(String drStatus) throws CBFException {
        this.drStatus = drStatus;
    }
}
