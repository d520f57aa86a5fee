package no.prinerix.data.entity.user;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of login, register and user update. Null parts are left out of the JSON.
 */
public class AuthUserWrapper {

    @Expose
    private User user;

    @Expose
    private Authentication authentication;

    @Expose
    @SerializedName("gcm_device")
    private MobileDevice gcmDevice;

    /**
     * Either argument may be null: login sends a user with e-mail and password or an
     * authentication.
     */
    public AuthUserWrapper(User user, Authentication authentication) {
        this.user = user;
        this.authentication = authentication;
    }

    public void setGcmDevice(MobileDevice gcmDevice) {
        this.gcmDevice = gcmDevice;
    }
}
