/*
 * Stand-in for the easygcm push library (GCM can't be had here): implemented by the Application,
 * which gets the registration id and the incoming messages.
 */
package eu.inloop.easygcm;

import android.content.Context;
import android.os.Bundle;

public interface GcmListener {
    /**
     * @param messageType the "message_type" extra of the message, "gcm" for a plain message
     * @param data        the message's extras, never null
     */
    void onMessage(Context context, String messageType, Bundle data);

    void onRegistrationId(String registrationId);
}
