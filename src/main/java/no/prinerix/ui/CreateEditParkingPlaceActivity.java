/*
 * Lets the signed-in user create a new parking place, or edit or delete an existing one, and picks
 * one of two layouts by whether a ParkingPlace is held. A place arrives in one of three ways: as a
 * parcelable extra, as a content URI whose id is fetched from the server before any layout is set,
 * or not at all, which means creation. Location text, current-location lookups and Places searches
 * all write the shared latitude and longitude fields, which also drive the average-price request
 * and must be nonzero before saving. A photo from the camera or gallery is kept as a local path,
 * shown behind a gradient in the toolbar, attached to the share intent and sent with the save
 * request.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.List;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.ParkingPlaceStatistics;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.data.entity.user.User;
import no.prinerix.data.location.LocationHelper;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.ProgressDialogFragmentErrorRequestListener;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.CreateOwnParkingPlaceRequest;
import no.prinerix.network.request.DeleteParkingPlaceRequest;
import no.prinerix.network.request.ParkingPlaceRequest;
import no.prinerix.network.request.PlacesStatisticsRequest;
import no.prinerix.network.request.UpdateOwnParkingPlaceRequest;
import no.prinerix.ui.base.BaseAppActivity;

import se.walkercrou.places.GooglePlaces;
import se.walkercrou.places.Place;
import se.walkercrou.places.exception.GooglePlacesException;

import solutions.rii.bootstrap.location.AddressHelper;
import solutions.rii.bootstrap.location.PlacesRequestHandler;
import solutions.rii.bootstrap.util.Animator;
import solutions.rii.bootstrap.util.Formatter;
import solutions.rii.bootstrap.util.Toaster;
import solutions.rii.bootstrap.widget.OnDrawableClickTouchListener;
import solutions.rii.bootstrap.widget.PlacesAutoCompleteAdapter;
import solutions.rii.bootstrap.widget.ViewCompat;

/**
 * Screen state lives in fields that several async callbacks update. These are the location
 * callback, the Places search task, network listeners and Glide targets. init can run again on the
 * same instance, after a successful create, and it then rebuilds the views.
 */
public class CreateEditParkingPlaceActivity extends BaseAppActivity implements Toolbar.OnMenuItemClickListener {

    /**
     * These keys serve both as intent extra names and as saved-state keys, so onCreate reads the
     * same names from either source.
     */
    private static final String ARG_PARKING_PLACE = "parking_place";
    private static final String ARG_LOCATION_LAT = "location_lat";
    private static final String ARG_LOCATION_LON = "location_lon";
    private static final String ARG_OPEN_TIMESLOTS = "open_timeslots";

    /**
     * Coordinates are stored only for a non-null location. Otherwise onCreate reads the default 0
     * for both, which createOrUpdatePlace treats as no position chosen.
     */
    public static void start(@NonNull Context context, Location location) {
        Intent i = new Intent(context, CreateEditParkingPlaceActivity.class);
        if (location != null) {
            i.putExtra(ARG_LOCATION_LAT, location.getLatitude());
            i.putExtra(ARG_LOCATION_LON, location.getLongitude());
        }
        context.startActivity(i);
    }

    public static void start(@NonNull Context context) {
        // The cast picks the Location overload, because a bare null would be ambiguous against
        // start(Context, ParkingPlace).
        start(context, (Location) null);
    }

    public static void start(@NonNull Context context, @Nullable ParkingPlace parkingPlace) {
        context.startActivity(getStartIntent(context, parkingPlace));
    }

    /**
     * Passing a full ParkingPlace opens edit mode at once, with no server fetch. A null place
     * gives a plain intent that opens create mode.
     */
    public static Intent getStartIntent(@NonNull Context context, @Nullable ParkingPlace parkingPlace) {
        Intent i = new Intent(context, CreateEditParkingPlaceActivity.class);
        if (parkingPlace != null) {
            i.putExtra(ARG_PARKING_PLACE, parkingPlace);
        }
        return i;
    }

    /**
     * The id travels as the intent data URI, and onCreate parses it back with ContentUris.parseId
     * and loads the place from the server. The time-slot flag is only added when an id is given,
     * since there is no place to open slots for otherwise.
     */
    public static Intent getStartIntent(@NonNull Context context, @Nullable Long parkingPlaceId, boolean openTimeslots) {
        Intent i = new Intent(context, CreateEditParkingPlaceActivity.class);
        if (parkingPlaceId != null) {
            final Uri data = PrineRixProvider.contentUri("parking_place", parkingPlaceId);
            i.setData(data);
            i.putExtra(ARG_OPEN_TIMESLOTS, openTimeslots);
        }
        return i;
    }

    private Toolbar mToolbar;
    private View mTimeSlotButton;
    private MaterialEditText ownerView;
    private MaterialAutoCompleteTextView locationView;
    private MaterialEditText placeWidthView;
    private MaterialEditText placeHeightView;
    private TextView avgPriceView;
    private GooglePlaces mGooglePlaces;
    /**
     * Latitude and longitude use 0 to mean unset. They are written by the place being edited, by a
     * current-location fix and by a Places search, and read by the stats request and the save.
     */
    private double longitude;
    private double latitude;
    private ParkingPlace mParkingPlace;
    /**
     * A value above 0 marks a place that exists on the server. Time slots, delete and the id sent
     * on update all depend on this.
     */
    private long mParkingPlaceId;
    private MaterialEditText descriptionView;
    private SwitchCompat hasChargerView;
    /**
     * Local file path of the photo chosen for upload. It is null until the camera or gallery
     * returns a result.
     */
    private String mImageUri;
    /**
     * Directory the camera is told to write into. It is kept across recreation so onActivityResult
     * can rebuild the same file path.
     */
    private String mPathToCache;
    private static final String IMAGE_URI = "image_uri";
    private static final String PATH_TO_CACHE = "path_to_cache";
    private ShareActionProvider shareActionProvider;
    private Intent shareIntent;
    /**
     * Path of the image file Glide downloaded, reused by setShare when the menu is rebuilt.
     */
    private String pathImage;
    /**
     * Remote URL of the place photo, passed to the Facebook share instead of a local file.
     */
    private String urlImage;
    private UiLifecycleHelper uiLifecycleHelper;
    private LocationHelper mLocationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGooglePlaces = new GooglePlaces(getString(R.string.google_maps_places_key), new PlacesRequestHandler());
        boolean openTimeslots = false;
        // Restoring from saved state never fetches or re-asks about time slots. mParkingPlaceId is
        // not saved, but loadParkingPlaceToViews copies it back from the restored place.
        if (savedInstanceState != null) {
            latitude = savedInstanceState.getDouble(ARG_LOCATION_LAT);
            longitude = savedInstanceState.getDouble(ARG_LOCATION_LON);
            mParkingPlace = savedInstanceState.getParcelable(ARG_PARKING_PLACE);
            mImageUri = savedInstanceState.getString(IMAGE_URI);
            mPathToCache = savedInstanceState.getString(PATH_TO_CACHE);
            init(false);
        } else {
            latitude = getIntent().getDoubleExtra(ARG_LOCATION_LAT, 0);
            longitude = getIntent().getDoubleExtra(ARG_LOCATION_LON, 0);
            mParkingPlace = getIntent().getParcelableExtra(ARG_PARKING_PLACE);
            final Uri data = getIntent().getData();
            if (data != null) {
                long id = ContentUris.parseId(data);
                openTimeslots = getIntent().getBooleanExtra(ARG_OPEN_TIMESLOTS, false);
                // The layout is only set once the place has been fetched. Until that request
                // succeeds the activity has no content view, and the fields that init fills stay
                // null.
                getPlaceAndInit(id, openTimeslots);
            } else {
                init(false);
            }
        }
        // This is created after the branch above, so it exists before the asynchronous fetch in
        // getPlaceAndInit can finish.
        uiLifecycleHelper = new UiLifecycleHelper(this, null);
        uiLifecycleHelper.onCreate(savedInstanceState);
    }

    /**
     * The order matters. Views must exist before validators attach to them. Loading the place
     * copies its coordinates into the fields before initPlaceStats reads them.
     */
    private void init(boolean openTimeSlots) {
        setContentView(mParkingPlace == null ? R.layout.activity_create_parking_place : R.layout.activity_edit_parking_place);

        initViews();
        initValidators();
        loadParkingPlaceToViews();
        initPlaceStats();

        // The time-slot button only exists in layouts that contain it, so the offer to edit slots
        // is skipped when it is absent.
        if (openTimeSlots && mTimeSlotButton != null) {
            new MaterialDialog.Builder(this)
                    .positiveText(R.string.action_edit)
                    .negativeText(R.string.action_cancel)
                    .content(R.string.checking_timeslots_edit_dialog)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            openTimeSlotsActivity();
                        }
                    }).show();
        }
    }

    private void getPlaceAndInit(long id, final boolean openTimeSlots) {
        mParkingPlaceId = id;
        getSpiceManager().execute(new ParkingPlaceRequest(id), new ProgressDialogFragmentErrorRequestListener<ParkingPlace>(this) {
            @Override
            public void onRequestSuccess(ParkingPlace parkingPlace) {
                super.onRequestSuccess(parkingPlace);
                // The fetched place is stored before init, so init chooses the edit layout and
                // menu.
                mParkingPlace = parkingPlace;
                init(openTimeSlots);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The image path and the camera directory are saved as well, so a photo pending from the
        // camera can still be found after the activity is recreated.
        outState.putDouble(ARG_LOCATION_LAT, latitude);
        outState.putDouble(ARG_LOCATION_LON, longitude);
        outState.putParcelable(ARG_PARKING_PLACE, mParkingPlace);
        outState.putString(IMAGE_URI, mImageUri);
        outState.putString(PATH_TO_CACHE, mPathToCache);
        uiLifecycleHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    /**
     * Asks for price statistics around the current coordinates. It runs at init and again after
     * each new location or successful search, so the label follows the chosen position. With unset
     * coordinates the query is sent with 0 and 0.
     */
    private void initPlaceStats() {
        SearchQueryMapBuilder query = new SearchQueryMapBuilder();
        query.setLatitude(latitude);
        query.setLongitude(longitude);
        getSpiceManager().execute(new PlacesStatisticsRequest(query), new BaseErrorRequestListener<ParkingPlaceStatistics>(this) {
            @Override
            public void onRequestSuccess(ParkingPlaceStatistics parkingPlaceStatistics) {
                String text;
                if (parkingPlaceStatistics != null) {
                    final User user = LoginManager.getUser();
                    // The average is formatted together with the logged-in user's currency code. A
                    // null statistics object gives the unknown text instead.
                    text = getString(R.string.avg_price_area, user.getCurrency().getCode(), parkingPlaceStatistics.getAverage());
                } else {
                    text = getString(R.string.avg_price_area_unknown);
                }
                avgPriceView.setText(text);
            }

            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                super.onRequestFailure(statusCode, errorResponse);
                // A failed request and a missing network both end in the same error text, so the
                // label never stays at its layout default.
                avgPriceView.setText(getString(R.string.avg_price_area_error));
            }

            @Override
            public void onNoNetwork() {
                super.onNoNetwork();
                avgPriceView.setText(getString(R.string.avg_price_area_error));
            }
        });
    }

    /**
     * The share item is hidden in create mode and shown in edit mode. In both modes the provider
     * gets a fresh text intent. When an image was already downloaded, its file is attached as the
     * stream.
     */
    private void setShare(Menu menu, boolean create) {
        final MenuItem item = menu.findItem(R.id.menu_item_share);
        if (create) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The share text joins the share_owner string and the app's store address, separated by
        // one space.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_owner) + " " + PlaceInfoActivity.getGooglePlayAddress(this));
        if (pathImage != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pathImage));
        }
        shareActionProvider.setShareIntent(shareIntent);
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                // For the Facebook app, PlaceInfoActivity.shareOnFacebook is called with the remote
                // photo URL (urlImage). Other targets get only the prepared intent.
                if (intent.getComponent().getPackageName().equalsIgnoreCase("com.facebook.katana")) {
                    PlaceInfoActivity.shareOnFacebook(CreateEditParkingPlaceActivity.this, getString(R.string.share_owner), urlImage);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Views are looked up with null checks because the create and edit layouts do not share every
     * widget. A missing view makes the later steps skip that field.
     */
    private void initViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The menu resource follows the mode. Its items reach onMenuItemClick through the listener
        // set below.
        mToolbar.inflateMenu(mParkingPlace == null ? R.menu.menu_create_parking_place : R.menu.menu_edit_parking_place);
        setShare(mToolbar.getMenu(), mParkingPlace == null);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setTitle(R.string.title_activity_create_parking_place);
        // A tap anywhere on the toolbar opens the camera-or-gallery chooser, since the toolbar
        // itself displays the photo.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImages();
            }
        });

        mTimeSlotButton = findViewById(R.id.time_slots);
        if (mTimeSlotButton != null) {
            mTimeSlotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTimeSlotsActivity();
                }
            });
        }

        ownerView = (MaterialEditText) findViewById(R.id.owner);
        if (ownerView != null) {
            // The owner field is filled from the logged-in user's toString and is not read back
            // when saving.
            ownerView.setText(LoginManager.getUser().toString());
        }

        locationView = (MaterialAutoCompleteTextView) findViewById(R.id.location);
        if (locationView != null) {
            locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The autocomplete adapter yields plain address strings. Picking one looks up
                    // its coordinates.
                    String address = (String) adapterView.getItemAtPosition(i);
                    searchAndShowWithGeocoder(address);
                }
            });
            locationView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        searchAndShowWithGeocoder(textView.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
            // A tap on the field's drawable fills it from the device's current location instead of
            // typed text.
            locationView.setOnTouchListener(new OnDrawableClickTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadCurrentLocationWithAddress((EditText) view);
                }
            }));
        }

        avgPriceView = (TextView) findViewById(R.id.avg_price);
        placeWidthView = (MaterialEditText) findViewById(R.id.place_width);
        placeHeightView = (MaterialEditText) findViewById(R.id.place_height);
        descriptionView = (MaterialEditText) findViewById(R.id.description);
        hasChargerView = (SwitchCompat) findViewById(R.id.place_electricity_charger);
    }

    /**
     * Time slots need a saved place. Before a create succeeds the id is 0 and only an error toast
     * is shown.
     */
    private void openTimeSlotsActivity() {
        if (mParkingPlaceId > 0) {
            TimeSlotListActivity.start(this, mParkingPlaceId);
        } else {
            Toaster.showError(this, R.string.error_time_slots_no_parking_place);
        }
    }

    /**
     * Coordinates are taken from the fix at once. The address text is filled later by a background
     * nearby search that takes the first result. The weak reference lets the task run without
     * holding the activity, and it returns null if the activity is gone.
     */
    private void loadCurrentLocationWithAddress(final EditText v) {
        final WeakReference<Context> contextRef = new WeakReference<Context>(this);
        mLocationHelper = new LocationHelper(new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                new AsyncTask<Location, Void, String>() {

                    @Override
                    protected String doInBackground(Location... params) {
                        String address = null;
                        Location l = params[0];
                        Context context = contextRef.get();
                        if (context != null) {
                            final String key = context.getString(R.string.google_maps_places_key);
                            final List<String> strings = AddressHelper.nearbySearch(key, l.getLatitude(), l.getLongitude());
                            if (strings != null && strings.size() > 0) {
                                address = strings.get(0);
                            }
                        }
                        return address;
                    }

                    @Override
                    protected void onPostExecute(String address) {
                        super.onPostExecute(address);
                        if (address != null) {
                            v.setText(address);
                        }
                    }
                }.execute(location);
                // These are set on the main thread right after starting the task. So the stats
                // request below uses the new position even before the address text arrives.
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                initPlaceStats();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        }, this);
        mLocationHelper.getCoordinates();
    }

    private void initValidators() {
        // non-negative decimal number
        RegexpValidator integerValidator = new RegexpValidator(getString(R.string.error_field_integer), "(?=.+)(?:[1-9]\\d*|0)?(?:\\.\\d+)?");
        // One validator instance is shared by every required field.
        EmptyValidator emptyValidator = new EmptyValidator(getString(R.string.error_field_required));
        if (ownerView != null) {
            ownerView.addValidator(emptyValidator);
        }
        if (locationView != null) {
            locationView.addValidator(emptyValidator);
        }
        if (placeWidthView != null) {
            // Width and height must be non-empty and pass the number pattern, which keeps
            // Float.parseFloat in prepareParkingPlace to input it can read.
            placeWidthView.addValidator(emptyValidator).addValidator(integerValidator);
        }
        if (placeHeightView != null) {
            placeHeightView.addValidator(emptyValidator).addValidator(integerValidator);

        }
    }

    /**
     * The && chain stops at the first failing field. For example, with owner and location filled
     * but width empty, validate returns false and height is never checked, so it shows no error
     * until the next attempt.
     */
    private boolean validate() {
        return (ownerView == null || ownerView.validate())
                && (locationView == null || locationView.validate())
                && (placeWidthView == null || placeWidthView.validate())
                && (placeHeightView == null || placeHeightView.validate());
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.action_save:
                createOrUpdatePlace();
                break;
            case R.id.action_delete:
                deletePlace();
                break;
        }
        // Returning false reports the click as unhandled to the toolbar, whichever action ran.
        return false;
    }

    /**
     * The delete request only runs after the user confirms in the dialog. On success the activity
     * finishes, with nothing further shown.
     */
    private void deletePlace() {
        final CreateEditParkingPlaceActivity activity = this;
        new MaterialDialog.Builder(this)
                .content(R.string.place_delete_alert)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        getSpiceManager().execute(new DeleteParkingPlaceRequest(activity, mParkingPlaceId),
                                new ProgressErrorRequestListener<Integer>(activity) {
                                    @Override
                                    public void onRequestSuccess(Integer o) {
                                        super.onRequestSuccess(o);
                                        activity.finish();
                                    }
                                });
                    }
                }).positiveText(R.string.action_delete)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Saving needs all validators to pass and both coordinates to be nonzero. A place whose
     * latitude or longitude is exactly 0 is treated as having no position and gets the coordinates
     * error.
     */
    private void createOrUpdatePlace() {
        if (validate()) {
            if (latitude != 0 && longitude != 0) {
                try {
                    ParkingPlace parkingPlace = prepareParkingPlace();
                    // With no photo chosen the request gets a null file.
                    File file = null;
                    if (!TextUtils.isEmpty(mImageUri)) {
                        file = new File(mImageUri);
                    }
                    // No held place means create. On success the new place and id are stored, and
                    // the user is offered time slots. init then rebuilds the screen with the edit
                    // layout and menu.
                    if (mParkingPlace == null) {
                        getSpiceManager().execute(new CreateOwnParkingPlaceRequest(this, parkingPlace, file), new ProgressErrorRequestListener<ParkingPlace>(this) {
                            @Override
                            public void onRequestSuccess(ParkingPlace parkingPlace) {
                                super.onRequestSuccess(parkingPlace);
                                mParkingPlaceId = parkingPlace.getId();
                                mParkingPlace = parkingPlace;
                                showAskTimeSlotsDialog();
                                Animator.animateReveal(mTimeSlotButton, true);
                                init(false);
                            }
                        });
                    } else {
                        // An existing place is updated with the same built object and optional
                        // file. On success a toast is shown and the screen closes.
                        getSpiceManager().execute(new UpdateOwnParkingPlaceRequest(this, parkingPlace, file), new ProgressErrorRequestListener<ParkingPlace>(this) {
                            @Override
                            public void onRequestSuccess(ParkingPlace parkingPlace) {
                                super.onRequestSuccess(parkingPlace);
                                Toaster.showLong(CreateEditParkingPlaceActivity.this, R.string.success_updating_place);
                                finish();
                            }
                        });
                    }
                } catch (ParseException e) {
                    // Both size fields are flagged, because prepareParkingPlace reads both and the
                    // exception does not say which one failed.
                    placeHeightView.setError(getString(R.string.error_field_integer));
                    placeWidthView.setError(getString(R.string.error_field_integer));
                }
            } else {
                Toaster.showError(this, R.string.error_creating_place_coords);
            }
        }
    }

    /**
     * Offers to go straight to the time-slot list for the place just created. Cancel simply leaves
     * the user on the edit screen.
     */
    private void showAskTimeSlotsDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.success_creating_place)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        TimeSlotListActivity.start(CreateEditParkingPlaceActivity.this, mParkingPlaceId);
                    }
                }).positiveText(R.string.action_add)
                .negativeText(R.string.cancel)
                .show();
    }


    private ParkingPlace prepareParkingPlace() throws ParseException {
        ParkingPlace parkingPlace = new ParkingPlace();
        // The id is only set for a place already saved, so a create request carries none.
        if (mParkingPlaceId > 0) {
            parkingPlace.setId(mParkingPlaceId);
        }
        if (placeHeightView != null) {
            // The field called height holds the length. For example, typing 12.5 gives
            // setLengthInM(12.5f).
            parkingPlace.setLengthInM(Float.parseFloat(placeHeightView.getText().toString()));
        }
        if (placeWidthView != null) {
            parkingPlace.setWidthInM(Float.parseFloat(placeWidthView.getText().toString()));
        }
        if (locationView != null) {
            parkingPlace.setAddress(locationView.getText().toString());
        }
        // Latitude and longitude are copied only when set (0 means unset, see createOrUpdatePlace).
        if (latitude != 0) {
            parkingPlace.setLatitude(latitude);
        }
        if (longitude != 0) {
            parkingPlace.setLongitude(longitude);
        }
        if (descriptionView != null) {
            parkingPlace.setDetails(descriptionView.getText().toString());
        }
        if (hasChargerView != null) {
            parkingPlace.setHasElectricityCharger(hasChargerView.isChecked());
        }
        return parkingPlace;
    }

    /**
     * In edit mode the place is copied into the fields first, so coordinates and id are known
     * before stats or saving. Only then are the views filled. The Places autocomplete adapter is
     * attached in both modes.
     */
    private void loadParkingPlaceToViews() {

        if (mParkingPlace != null) {
            longitude = mParkingPlace.getLongitude();
            latitude = mParkingPlace.getLatitude();
            mParkingPlaceId = mParkingPlace.getId();

            if (placeHeightView != null) {
                // Sizes are shown through the price formatter, and the result must still pass the
                // number pattern on the next save.
                placeHeightView.setText(Formatter.formatPrice(mParkingPlace.getLengthInM()));
            }
            if (placeWidthView != null) {
                placeWidthView.setText(Formatter.formatPrice(mParkingPlace.getWidthInM()));
            }
            mToolbar.setTitle(mParkingPlace.getAddress());
            // The photo URL is kept for Facebook sharing. Loading it also downloads a local copy
            // for the share intent and the toolbar background.
            urlImage = mParkingPlace.getPhoto().getOriginal();

            loadImageToToolbar(urlImage);
            String address = mParkingPlace.getAddress();
            mToolbar.setTitle(address);
            if (locationView != null) {
                locationView.setText(address);
            }
            if (descriptionView != null) {
                descriptionView.setText(mParkingPlace.getDetails());
            }
            if (hasChargerView != null) {
                hasChargerView.setChecked(mParkingPlace.getHasElectricityCharger());
            }
            loadImageToToolbar(mParkingPlace.getPhoto().getOriginal());
        }

        if (locationView != null) {
            locationView.setAdapter(new PlacesAutoCompleteAdapter(this));
        }
    }

    /**
     * Runs a Places text search limited to one result, off the main thread, and takes its
     * coordinates. When nothing is found, or the activity is gone, both coordinates are reset to
     * 0. That blocks saving until a later search or location fix succeeds.
     */
    private void searchAndShowWithGeocoder(String text) {
        final WeakReference<Context> contextRef = new WeakReference<Context>(this);
        new AsyncTask<String, Void, Place>() {

            @Override
            protected Place doInBackground(String... params) {
                String text = params[0];
                Place address = null;
                Context context = contextRef.get();
                if (context != null) {
                    try {
                        // The limit of 1 asks the service for a single match, and only the first
                        // entry is used.
                        final List<Place> addressList = mGooglePlaces.getPlacesByQuery(text, 1);
                        if (addressList.size() > 0) {
                            address = addressList.get(0);
                        }
                    } catch (GooglePlacesException e) {
                        // The library throws instead of giving an empty list, for an unknown
                        // address (status ZERO_RESULTS) as for a failed request.
                    }
                }
                return address;
            }

            @Override
            protected void onPostExecute(Place address) {
                super.onPostExecute(address);
                if (address != null) {
                    latitude = address.getLatitude();
                    longitude = address.getLongitude();
                    // Stats are refreshed only when coordinates changed to a found place.
                    initPlaceStats();
                } else {
                    // Clearing the position means a typed address that could not be found can
                    // never be saved with stale coordinates from an earlier search.
                    latitude = longitude = 0;
                }
            }
        }.execute(text);
    }

    /**
     * These request codes tell the gallery and camera results apart in onActivityResult. Other
     * codes pass through to the location and Facebook helpers.
     */
    private static final int REQUEST_IMAGES_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;

    private void getImages() {
        final Activity activity = this;
        new MaterialDialog.Builder(this)
                .negativeText(R.string.cancel)
                .items(getString(R.string.issues_place_take_a_picture), getString(R.string.issues_place_image_options_choose_from_gallery))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        // The item index is matched against another class's enum ordinals. So the
                        // order of the two items above must match the declared order of photo and
                        // gallery in that enum.
                        if (i == PlaceIssueActivity.PlaceIssueFragment.IssuesPhotoEnum.photo.ordinal()) {
                            boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                            if (isExternalStorageMounted) {
                                // mPathToCache is set before the camera starts and is saved in
                                // onSaveInstanceState, so the target path survives if this
                                // activity is recreated while the camera is open. mImageUri keeps
                                // the earlier choice until a photo is taken.
                                mPathToCache = String.valueOf(activity.getExternalCacheDir());
                            } else {
                                mPathToCache = String.valueOf(activity.getCacheDir());
                            }
                            // File joins the leading slash in TEMP_JPG as a child name. For
                            // example, a cache directory /x/cache gives /x/cache/temp.jpg.
                            File file = new File(mPathToCache, TEMP_JPG); // the File to save the image
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                            startActivityForResult(takePictureIntent, REQUEST_CAMERA);

                        } else if (i == PlaceIssueActivity.PlaceIssueFragment.IssuesPhotoEnum.gallery.ordinal()) {
                            // The gallery result is a content URI, which onActivityResult turns
                            // into a file path.
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, REQUEST_IMAGES_GALLERY);
                        }
                    }
                }).show();

    }


    /**
     * Name of the camera output file inside mPathToCache. The same name is used when the result
     * comes back.
     */
    public static final String TEMP_JPG = "/temp.jpg";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results change the image. The location helper and the Facebook helper
        // below still receive every result, including cancelled ones.
        if (resultCode == Activity.RESULT_OK) {
            Cursor cursor = null;
            try {
                switch (requestCode) {
                    case REQUEST_IMAGES_GALLERY: {
                        // when we choose a photo from the gallery
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // The DATA column of the picked item gives a file path that can be sent as
                        // a File. If the cursor is empty, mImageUri keeps its earlier value.
                        cursor = getContentResolver().query(selectedImage,
                                filePathColumn, null, null, null);

                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                            mImageUri = cursor.getString(columnIndex);
                        }
                        break;
                    }
                    case REQUEST_CAMERA: {
                        // when we take a photo
                        mImageUri = new File(mPathToCache, TEMP_JPG).getAbsolutePath();
                        // The captured file is first recorded as mImageUri and then inserted into
                        // the device's media store. Its DATA path replaces mImageUri only if the
                        // lookup succeeds. If anything in this block throws, the catch below keeps
                        // the temporary file path.
                        String path = MediaStore.Images.Media.insertImage(
                                getContentResolver(),
                                mImageUri,
                                "Title",
                                null);

                        cursor = getContentResolver().query(Uri.parse(path),
                                null, null, null, null);

                        if (cursor.moveToFirst()) {
                            mImageUri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The preview is refreshed from whatever path mImageUri holds after the branches
            // above, even when a step failed.
            loadImageToToolbar(mImageUri);
        }

        // The GPS settings screen answers here; the location helper then asks for a fix again.
        if (mLocationHelper != null) {
            mLocationHelper.onActivityResult(requestCode);
        }
        // Lets the Facebook helper finish a share dialog that returned here. Both outcomes are
        // only logged.
        uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e(PlaceIssueActivity.class.getCanonicalName(), String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i(PlaceIssueActivity.class.getCanonicalName(), "Success!");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Facebook helper is forwarded each lifecycle step. It also receives the saved state
        // in onCreate and onSaveInstanceState.
        uiLifecycleHelper.onResume();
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

    /**
     * Glide first downloads the URL or local path to a file. That file updates the share intent
     * and is then decoded as a bitmap for the toolbar background, so sharing and display use the
     * same copy.
     */
    private void loadImageToToolbar(final String imageUri) {
        Glide
                .with(this)
                .load(imageUri)
                .downloadOnly(new SimpleTarget<File>() {
                    @Override
                    public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                        prepareShareIntent(resource);
                        Glide
                                .with(CreateEditParkingPlaceActivity.this)
                                .load(resource)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // The toolbar background becomes a layer of the photo
                                        // under the gradient drawable, which keeps the title
                                        // readable over the image.
                                        ViewCompat.setBackgroundCompat(mToolbar, prepareGradientDrawable(resource));
                                    }

                                    @Nullable
                                    private Drawable prepareGradientDrawable(Bitmap resource) {
                                        LayerDrawable layerDrawable = null;
                                        if (resource != null) {
                                            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), resource);
                                            // The photo stretches across the full width and is
                                            // centred vertically.
                                            bitmapDrawable.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                            // The cast requires R.drawable.actionbar_gradient to
                                            // be a gradient drawable.
                                            GradientDrawable gradientDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.actionbar_gradient);
                                            layerDrawable = new LayerDrawable(new Drawable[]{
                                                    bitmapDrawable, gradientDrawable});
                                        }
                                        return layerDrawable;
                                    }

                                });

                    }

                    // The old stream extra is removed before adding the new file, and the provider
                    // is given the intent again. pathImage is remembered so a later setShare,
                    // after init rebuilds the menu, attaches the same file.
                    private void prepareShareIntent(File resource) {
                        if (resource != null) {
                            pathImage = resource.getAbsolutePath();
                            shareIntent.removeExtra(Intent.EXTRA_STREAM);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(resource));
                            shareActionProvider.setShareIntent(shareIntent);

                        }
                    }
                });
    }
}
