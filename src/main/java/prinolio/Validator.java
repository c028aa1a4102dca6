/*
 * Static input checks that throw CBFException with a message for the user and an ECODE, and return
 * normally only when every check passes. The checks run in order, so the first one that fails
 * decides the message.
 */
package prinolio;

public class Validator {

    public static void checkContactName(String pName) throws CBFException {

        if (pName == null || pName.trim().equals("")) {
            throw new CBFException("Contact name must be entered.",
                    CBFException.ECODE.NULL);
        }
        // Only the emptiness test trims, so a leading space counts as the first character: " Bob"
        // passes, while "+Bob" and "7Bob" fail.
        if (pName.substring(0, 1).matches("[0-9+]")) {
            throw new CBFException("Contact name cannot start with a number or a +.",
                    CBFException.ECODE.INVALID_CHARS);
        }
        // This regex holds no special characters, so it matches only the exact text <unknown>.
        if (pName.matches("<unknown>")) {
            throw new CBFException("Contact name cannot be <unknown>.",
                    CBFException.ECODE.INVALID_VALUE);
        }
        if (pName.contains(",")) {
            throw new CBFException("Contact name cannot contain a comma.",
                    CBFException.ECODE.INVALID_CHARS);
        }
        if (pName.contains("/")) {
            throw new CBFException("Contact name cannot contain a forward slash (/).",
                    CBFException.ECODE.INVALID_CHARS);
        }
    }

    public static void checkContactNumber(String pNumber) throws CBFException {

        if (pNumber == null || pNumber.trim().equals("")) {
            throw new CBFException("Please enter a mobile number.",
                    CBFException.ECODE.NULL);
        }
        // The whole string must be 8 to 16 digits, so "12345678" passes while "+12345678" or "1234
        // 5678" fails.
        if (!pNumber.matches("\\d{8,16}")) {
            throw new CBFException("Invalid mobile number.",
                    CBFException.ECODE.INVALID_VALUE);
        }

    }

    public static void checkName(String pName) throws CBFException {

        if (pName == null || pName.trim().equals("")) {
            throw new CBFException("Display name must be entered.",
                    CBFException.ECODE.NULL);
        }

        // The text is trimmed before this test, so " 123 " counts as only numbers.
        if (pName.trim().matches("\\d{1,}")) {
            throw new CBFException("Display name cannot be only numbers.",
                    CBFException.ECODE.INVALID_VALUE);
        }

        // This runs on the untrimmed text, and \w allows letters, digits and _, so "Shop_1"
        // passes, while a name with spaces or 12 characters fails.
        if (!pName.matches("\\w{1,11}")) {
            throw new CBFException("Display name must be 1 to 11 chars long, " + "alphanumeric and _ only.",
                    CBFException.ECODE.INVALID_CHARS);

        }

    }
}
