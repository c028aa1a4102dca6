/*
 * Holds a contact's name and telephone number, checking each through Validator as it is set. A
 * number is first rewritten into a plain international form and then checked; a rejected number
 * throws and leaves the earlier number in place.
 */
package prinolio.model;

import prinolio.CBFException;
import prinolio.Validator;

public class Contact {

    private String name;
    private String number;

    public Contact() {
    }

    public Contact(String name, String number) throws CBFException {
        setName(name);
        setNumber(number);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws CBFException {
        Validator.checkContactName(name);
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws CBFException {
        // The old value is kept because convertNumber rewrites the field itself, so the new number
        // has to be stored before it can be checked.
        String previous = this.number;
        this.number = number;
        convertNumber();
        //check number validity after converting usable format out of it; an invalid one leaves the previous number
        try {
            Validator.checkContactNumber(this.number);
        } catch (CBFException ex) {
            this.number = previous;
            throw ex;
        }

    }

    //<editor-fold defaultstate="collapsed" desc="Private Methods">
    private void convertNumber() {
        if (number != null) {
            // The "00" case must come before the single-zero case: "0049..." loses only its "00",
            // "+4917..." becomes "4917...", and "0171..." becomes Options.defaultCountry followed
            // by "171...".
            if (number.startsWith("00")) {
                number = number.substring(2);
            } else if (number.startsWith("+")) {
                number = number.substring(1);
            } else if (number.startsWith("0")) {
                number = Options.defaultCountry + number.substring(1);

            }
        }
    }
    //</editor-fold>
}
