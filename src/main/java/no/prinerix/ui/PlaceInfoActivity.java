/*
 * Shows one parking place or one order in a PlaceInfoFragment and lets the user share it from the
 * action bar. The fragment's arguments come from one of two sources. The start methods put them in
 * the extras directly. The two intent builders put a content URI in the intent instead; that URI
 * is read back and loaded over the network before the fragment is added. The fragment reports its
 * share text, remote image URL and local image path through setShare and setPathImage. Those
 * values land in fields that onCreateOptionsMenu reads, and they also update the share intent once
 * the menu exists. Picking the Facebook app as the share target opens a feed dialog, and every
 * lifecycle callback is forwarded to the UiLifecycleHelper.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.util.Calendar;

import no.prinerix.R;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.network.ProgressDialogFragmentErrorRequestListener;
import no.prinerix.network.request.OrderRequest;
import no.prinerix.network.request.ParkingPlaceRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.PlaceInfoFragment;

import solutions.rii.bootstrap.util.Toaster;

public class PlaceInfoActivity extends BaseAppActivity implements
        PlaceInfoFragment.ShareData {

    /**
     * Prefix of the store link. getGooglePlayAddress appends the package name, so for package
     * "a.b" the link ends in "id=a.b".
     */
    public final static String SHARE_ADDRESS = "https://play.google.com/store/apps/details?id=";
    /**
     * Compared case-insensitively with the package of the chosen share target, to send that target
     * to shareOnFacebook instead of the plain share intent.
     */
    public final static String COM_FACEBOOK_KATANA = "com.facebook.katana";
    private String pathImage;
    /**
     * Created in onCreate after the fragment setup; every later lifecycle override and
     * onActivityResult call into it.
     */
    private UiLifecycleHelper uiLifecycleHelper;
    /**
     * This and the intent field stay null until onCreateOptionsMenu runs; before that, setShare
     * and setPathImage only store their values for the menu to pick up.
     */
    private ShareActionProvider shareActionProvider;
    private Intent intent;
    /**
     * Share text set by setShare; the share intent uses it as text and the Facebook dialog uses it
     * as the post name.
     */
    private String message;
    /**
     * Remote image URL set by setShare, used only as the Facebook post picture.
     */
    private String urlImage;

    /**
     * Opens the screen for a place with no time range: the fragment gets only ARG_ITEM_PARKING.
     */
    public static void start(Context context, ParkingPlace place) {
        Intent intent = new Intent(context, PlaceInfoActivity.class);
        intent.putExtra(PlaceInfoFragment.ARG_ITEM_PARKING, place);
        context.startActivity(intent);
    }

    /**
     * Opens a place for a chosen window; the start and end times travel as longs under
     * ARG_TIME_START and ARG_TIME_END.
     */
    public static void start(Context context, ParkingPlace place, long timeStart, long timeEnd) {
        Intent intent = new Intent(context, PlaceInfoActivity.class);
        intent.putExtra(PlaceInfoFragment.ARG_ITEM_PARKING, place);
        intent.putExtra(PlaceInfoFragment.ARG_TIME_START, timeStart);
        intent.putExtra(PlaceInfoFragment.ARG_TIME_END, timeEnd);
        context.startActivity(intent);
    }

    /**
     * Opens an order; isBooking is handed to the fragment unchanged under ARG_ITEM_BOOKING.
     */
    public static void start(Context context, Order order, boolean isBooking) {
        Intent intent = new Intent(context, PlaceInfoActivity.class);
        intent.putExtra(PlaceInfoFragment.ARG_ITEM_ORDER, order);
        intent.putExtra(PlaceInfoFragment.ARG_ITEM_BOOKING, isBooking);
        context.startActivity(intent);
    }

    /**
     * Builds an intent without starting it. onCreate later reads the id and the type back out of
     * the parking_place URI. With a null id no data is set, and onCreate then uses the intent's
     * extras, which this method leaves empty.
     */
    public static Intent getProlongRentStartIntent(Context context, Long parkingPlaceId) {
        Intent intent = new Intent(context, PlaceInfoActivity.class);
        if (parkingPlaceId != null) {
            intent.setData(PrineRixProvider.contentUri("parking_place", parkingPlaceId));
        }
        return intent;
    }

    /**
     * Same as getProlongRentStartIntent, but the "orders" path segment makes onCreate load an
     * order instead of a place.
     */
    public static Intent getNewOrderStartIntent(Context context, Long orderId) {
        Intent intent = new Intent(context, PlaceInfoActivity.class);
        if (orderId != null) {
            intent.setData(PrineRixProvider.contentUri("orders", orderId));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_info);
        // Only while the container is empty. After recreation the fragment manager restores an
        // existing fragment, and adding another would stack a duplicate in the container; a
        // recreation while the place or order was loading has none, so it loads again.
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            // The URI exists only for intents built by the two intent builders; the start methods
            // use extras instead.
            final Uri data = getIntent().getData();
            if (data != null) {
                // parseId takes the last path segment as the id, and the segment before it names
                // the type. For example, a URI ending in /orders/42 gives id 42 and type "orders";
                // any other type, such as parking_place, loads a place.
                final long id = ContentUris.parseId(data);
                final String dataType = data.getPathSegments().get(data.getPathSegments().size() - 2);
                if ("orders".equals(dataType)) {
                    getOrderAndInit(id);
                } else {
                    getPlaceAndInit(id);
                }
            } else {
                // The extras put by a start method become the fragment arguments as they are.
                initFragment(getIntent().getExtras());
            }
        }
        uiLifecycleHelper = new UiLifecycleHelper(this, null);
        uiLifecycleHelper.onCreate(savedInstanceState);
    }

    /**
     * Loads the place by id and opens it with a default window. The window starts 30 minutes and
     * ends 60 minutes from now, and both ends go through DateTimePicker.roundToNextQuarter before
     * they are read. For example, at 10:05 the window is 10:35 to 11:05 before rounding.
     */
    private void getPlaceAndInit(long parkingPlaceId) {
        final ParkingPlaceRequest parkingPlaceRequest = new ParkingPlaceRequest(parkingPlaceId);
        getSpiceManager().execute(parkingPlaceRequest, new ProgressDialogFragmentErrorRequestListener<ParkingPlace>(this) {
            @Override
            public void onRequestSuccess(final ParkingPlace parkingPlace) {
                super.onRequestSuccess(parkingPlace);
                // Capacity matches the three arguments put below.
                final Bundle bundle = new Bundle(3);
                final Calendar nowPlus30MinsCalendar = Calendar.getInstance();
                nowPlus30MinsCalendar.add(Calendar.MINUTE, 30);
                final Calendar nowPlus60MinsCalendar = Calendar.getInstance();
                nowPlus60MinsCalendar.add(Calendar.MINUTE, 60);
                DateTimePicker.roundToNextQuarter(nowPlus30MinsCalendar, nowPlus60MinsCalendar);
                final long nowPlus30Millis = nowPlus30MinsCalendar.getTimeInMillis();
                final long nowPlus60Millis = nowPlus60MinsCalendar.getTimeInMillis();

                bundle.putParcelable(PlaceInfoFragment.ARG_ITEM_PARKING, parkingPlace);
                bundle.putLong(PlaceInfoFragment.ARG_TIME_START, nowPlus30Millis);
                bundle.putLong(PlaceInfoFragment.ARG_TIME_END, nowPlus60Millis);
                initFragment(bundle);
            }
        });
    }

    /**
     * Loads the order by id and opens it as a non-booking view, with the booking flag set to
     * false.
     */
    private void getOrderAndInit(long orderId) {
        final OrderRequest orderRequest = new OrderRequest(orderId);
        getSpiceManager().execute(orderRequest, new ProgressDialogFragmentErrorRequestListener<Order>(this) {
            @Override
            public void onRequestSuccess(final Order order) {
                super.onRequestSuccess(order);
                final Bundle bundle = new Bundle(2);
                bundle.putParcelable(PlaceInfoFragment.ARG_ITEM_ORDER, order);
                bundle.putBoolean(PlaceInfoFragment.ARG_ITEM_BOOKING, false);
                initFragment(bundle);
            }
        });
    }


    /**
     * Each call adds a fresh fragment. onCreate's empty-container check is what keeps this to one
     * fragment, including when the call arrives later from a request callback.
     */
    private void initFragment(Bundle bundle) {
        // Create the fragment and pass it the given arguments
        final PlaceInfoFragment placeInfoFragment = new PlaceInfoFragment();
        placeInfoFragment.setArguments(bundle);
        // Add the fragment to the container
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, placeInfoFragment).commit();
    }

    /**
     * Home/up simply finishes this activity rather than building a parent intent; every other item
     * goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_info_share, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        shareActionProvider = (ShareActionProvider) MenuItemCompat
                .getActionProvider(item);

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        if (message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message + " "
                    + getGooglePlayAddress(this));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, getGooglePlayAddress(this));
        }

        // The image is attached only when a local path was already reported; setPathImage attaches
        // it later otherwise.
        if (pathImage != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
                    + pathImage));
        }

        // The provider keeps this intent; setShare and setPathImage edit the same object and set
        // it again.
        shareActionProvider.setShareIntent(intent);
        shareActionProvider
                .setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

                    @Override
                    public boolean onShareTargetSelected(
                            ShareActionProvider source, Intent intent) {
                        boolean isSelected = false;

                        // Picking the Facebook app opens the feed dialog through shareOnFacebook, using
                        // the message and remote image URL. Every other target reports false.
                        ComponentName component = intent.getComponent();
                        if (component.getPackageName().equalsIgnoreCase(COM_FACEBOOK_KATANA)) {
                            PlaceInfoActivity.shareOnFacebook(PlaceInfoActivity.this, message, urlImage);
                            isSelected = true;
                        }

                        return isSelected;
                    }
                });

        // Returning true makes the inflated share menu visible.
        return true;
    }


    /**
     * Also used as the post link in shareOnFacebook, so the text share and the Facebook post point
     * at the same store page.
     */
    public static String getGooglePlayAddress(Context context) {
        return SHARE_ADDRESS + context.getPackageName();
    }

    /**
     * Called by the fragment, possibly before or after the menu exists. Only EXTRA_TEXT is
     * replaced, so an attached image stays. Setting the intent again hands the changed intent to
     * the provider.
     */
    @Override
    public void setShare(String message, String urlImage) {
        this.message = message;
        this.urlImage = urlImage;
        if (shareActionProvider != null && intent != null) {
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT,
                    message + " " + getGooglePlayAddress(this));
            shareActionProvider.setShareIntent(intent);
        }
    }

    /**
     * Mirrors setShare for the image: only EXTRA_STREAM is swapped, and the text is left as it is.
     */
    @Override
    public void setPathImage(String pathImage) {
        this.pathImage = pathImage;
        if (shareActionProvider != null && intent != null) {
            intent.removeExtra(Intent.EXTRA_STREAM);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathImage));
            shareActionProvider.setShareIntent(intent);
        }
    }

    /**
     * Opens the active session with the login UI allowed. Each time the session reports itself
     * open, a feed dialog is built with the store link; the name and the picture are added only
     * when message and urlImage are not null.
     */
    public static void shareOnFacebook(final Activity context,
                          final String message, final String urlImage) {
        Session.openActiveSession(context, true, new Session.StatusCallback() {
            // callback when session changes state
            @Override
            public void call(final Session session, SessionState state,
                             Exception exception) {
                // The callback also fires for states other than open; those states show nothing.
                if (session.isOpened()) {
                    Bundle postParams = new Bundle();
                    if (message != null) {
                        postParams.putString("name", message);
                    }
                    postParams.putString("link",
                            getGooglePlayAddress(context));
                    if (urlImage != null) {
                        postParams.putString("picture", urlImage);
                    }

                    WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
                            context, Session.getActiveSession(), postParams))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values,
                                                       FacebookException error) {
                                    // A completion with no error but no post_id, such as a dialog
                                    // closed without posting, is reported as cancelled, the same
                                    // as a cancel exception.
                                    if (error == null) {
                                        final String postId = values
                                                .getString("post_id");
                                        if (postId != null) {
                                            Toaster.showShort(context,
                                                    "Posted");
                                        } else {
                                            Toaster.showShort(context,
                                                    "Publish cancelled");
                                        }
                                    } else if (error instanceof FacebookOperationCanceledException) {
                                        Toaster.showShort(context,
                                                "Publish cancelled");
                                    } else {
                                        Toaster.showShort(context,
                                                "Error posting story");
                                    }
                                    // Runs after every outcome, so each share goes through
                                    // openActiveSession again with a new session.
                                    session.closeAndClearTokenInformation();
                                }

                            }).build();
                    feedDialog.show();
                }
            }
        });
    }

    /**
     * Results go to the base class first and then to the helper; the callback only logs success or
     * the error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e(PlaceIssueActivity.class.getCanonicalName(),
                        String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i(PlaceIssueActivity.class.getCanonicalName(),
                        "Success!");
            }
        });
    }

    /**
     * This and the three overrides below forward each lifecycle step to the helper after calling
     * super.
     */
    @Override
    protected void onResume() {
        super.onResume();
        uiLifecycleHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiLifecycleHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiLifecycleHelper.onDestroy();
    }

}
