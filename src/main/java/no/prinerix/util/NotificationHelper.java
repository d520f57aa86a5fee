/*
 * Turns a push message's data bundle into a tappable system notification. notification() reads the
 * message text and parses three optional ids from string extras. preparePendingIntent then uses
 * the bundle's event type to pick the screen a tap opens. The notification dismisses itself when
 * tapped and is posted under one id that a static field keeps for the life of the process.
 */
package no.prinerix.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Random;

import no.prinerix.R;
import no.prinerix.ui.CreateEditParkingPlaceActivity;
import no.prinerix.ui.PlaceInfoActivity;
import no.prinerix.ui.ShowIssuesActivity;

public class NotificationHelper {

    private static final String TYPE_PARKING_PLACE_PURCHASE = "PARKING_PLACE_PURCHASE";
    private static final String TYPE_RENTER_PROLONG_RENT = "RENTER_PROLONG_RENT";
    private static final String TYPE_OWNER_PROLONG_RENT = "OWNER_PROLONG_RENT";

    private static final String TYPE_ISSUE_ACCEPTED = "ISSUE_ACCEPTED";
    private static final String TYPE_ISSUE_REJECTED = "ISSUE_REJECTED";
    private static final String TYPE_ISSUE_RESOLVED = "ISSUE_RESOLVED";
    private static final String TYPE_ORDER_ISSUE_REFUND = "ORDER_ISSUE_REFUND";

    private static final String DATA_EVENT = "event";
    private static final String DATA_ISSUE_ID = "issue_id";
    private static final String DATA_ORDER_ID = "order_id";
    private static final String DATA_PARKING_PLACE_ID = "parking_place_id";
    private static final String DATA_MESSAGE = "message";

    /**
     * Stays zero until the first post, then holds a random int that is reused, so each new
     * notification replaces the one before instead of stacking.
     */
    private static int notificationId;

    /**
     * messageType is not read; the event entry inside data alone decides where a tap leads.
     */
    public static void notification(Context c,
                                    @SuppressWarnings("UnusedParameters") String messageType,
                                    Bundle data) {
        Log.d("NotificationHelper", "data: " + data.toString());

        String message = data.getString(DATA_MESSAGE);

        // Each id becomes null when its key is absent or its value is not a valid long. For
        // example, "42" gives 42L, while "abc" or a null value throws NumberFormatException and
        // gives null.
        Long orderId;
        try {
            orderId = data.containsKey(DATA_ORDER_ID) ? Long.parseLong(data.getString(DATA_ORDER_ID)) : null;
        } catch (NumberFormatException ignored) {
            orderId = null;
        }

        Long parkingPlaceId;
        try {
            parkingPlaceId = data.containsKey(DATA_PARKING_PLACE_ID)
                    ? Long.parseLong(data.getString(DATA_PARKING_PLACE_ID))
                    : null;
        } catch (NumberFormatException ignored) {
            parkingPlaceId = null;
        }

        Long issueId;
        try {
            issueId = data.containsKey(DATA_ISSUE_ID)
                    ? Long.parseLong(data.getString(DATA_ISSUE_ID))
                    : null;
        } catch (NumberFormatException ignored) {
            issueId = null;
        }

        Log.d("NotificationHelper", "orderId: " + orderId + ", ppId: " + parkingPlaceId
                + ", issueId: " + issueId);

        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        // The tap target is built from the same bundle, and auto-cancel removes the notification
        // once it is tapped.
        Notification notification = new NotificationCompat.Builder(c)
                .setContentIntent(preparePendingIntent(c, data.getString(DATA_EVENT),
                        parkingPlaceId, orderId, issueId))
                .setSmallIcon(R.drawable.ic_prinerix_notification)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentTitle(c.getText(R.string.prinerix_notification))
                .build();

        // If the draw happens to be zero, the field stays zero and the next call draws again.
        if (notificationId == 0) notificationId = new Random().nextInt();
        nm.notify(notificationId, notification);
    }

    /**
     * type must be non-null, because a switch on a null String throws NullPointerException.
     */
    private static PendingIntent preparePendingIntent(Context c, String type,
                                                      Long parkingPlaceId, Long orderId, Long
                                                              issueId) {
        Intent i;
        switch (type) {
            // Any event type not listed falls through to the renter's prolong-rent screen, because
            // default shares that case.
            default:
            case TYPE_RENTER_PROLONG_RENT:
                i = PlaceInfoActivity.getProlongRentStartIntent(c, parkingPlaceId);
                break;

            case TYPE_OWNER_PROLONG_RENT:
                i = CreateEditParkingPlaceActivity.getStartIntent(c, parkingPlaceId, true);
                break;

            // All four issue events open the issues screen with both ids, and either id may be
            // null.
            case TYPE_ISSUE_REJECTED:
            case TYPE_ISSUE_ACCEPTED:
            case TYPE_ISSUE_RESOLVED:
            case TYPE_ORDER_ISSUE_REFUND:
                i = ShowIssuesActivity.getStartIntent(c, issueId, orderId);
                break;

            case TYPE_PARKING_PLACE_PURCHASE:
                i = PlaceInfoActivity.getNewOrderStartIntent(c, orderId);
                break;
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent that matches this
        // intent is reused and its extras are replaced by the new ones.
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
