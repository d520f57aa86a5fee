package no.prinerix;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import eu.inloop.easygcm.GcmListener;

import no.prinerix.data.LoginManager;
import no.prinerix.util.NotificationHelper;

/**
 * Loads the saved user at start and receives GCM callbacks: the registration id is kept in
 * LoginManager for login and registration, and each push message becomes a notification.
 */
public class PrineRixApplication extends Application implements GcmListener {

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before the first screen, which reads LoginManager.isAuthorized() in onCreate.
        LoginManager.loadUserFromDb(getContentResolver());
    }

    @Override
    public void onMessage(Context context, String messageType, Bundle data) {
        NotificationHelper.notification(context, messageType, data);
    }

    @Override
    public void onRegistrationId(String registrationId) {
        LoginManager.setGCMRegId(registrationId);
    }
}
