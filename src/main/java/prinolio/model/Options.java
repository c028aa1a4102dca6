package prinolio.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * The user's settings, saved to cbfsender.bin by OptionsHandler.
 */
public class Options implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The country code in force, put before a number that starts with a single 0. It follows the
     * code last set or loaded, and is 44 before any options exist.
     */
    public static int defaultCountry = 44;

    private String username;
    private String password;
    private String cbfHome;
    private String supportUrl;
    private int countrycode = 44;
    private String mobilenumber;
    private String code;
    /**
     * The display name; a new Options holds one that passes Validator.checkName.
     */
    private String name = "CBFSender";
    private boolean delreceipts;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCbfHome() {
        return cbfHome;
    }

    public void setCbfHome(String cbfHome) {
        this.cbfHome = cbfHome;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public void setSupportUrl(String supportUrl) {
        this.supportUrl = supportUrl;
    }

    public int getCountrycode() {
        return countrycode;
    }

    public void setCountrycode(int countrycode) {
        this.countrycode = countrycode;
        defaultCountry = countrycode;
    }

    public String getMobilenumber() {
        return mobilenumber;
    }

    public void setMobilenumber(String mobilenumber) {
        this.mobilenumber = mobilenumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDelreceipts() {
        return delreceipts;
    }

    public void setDelreceipts(boolean delreceipts) {
        this.delreceipts = delreceipts;
    }

    /**
     * Loaded options put their country code in force.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        defaultCountry = countrycode;
    }
}
