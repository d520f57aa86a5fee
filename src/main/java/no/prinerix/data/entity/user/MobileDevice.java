/*
 * Holds one device registration identifier, which Gson reads and writes under the JSON key
 * reg_identifier.
 */
package no.prinerix.data.entity.user;

import com.google.gson.annotations.SerializedName;

public class MobileDevice {
    public MobileDevice(String regIdentifier) {
        this.regIdentifier = regIdentifier;
    }

    @SerializedName("reg_identifier")
    private String regIdentifier;

    public String getRegIdentifier() {
        return regIdentifier;
    }

    public void setRegIdentifier(String regIdentifier) {
        this.regIdentifier = regIdentifier;
    }
}
