/*
 * Shows parking places as markers on a Google map, with a settings menu on a second tab that a
 * radio panel switches to through a ViewSwitcher. onCreate sends unauthorised users away, then
 * builds the tab switch, time filter and search bar before setUpMapIfNeeded gets the map. Once the
 * map is obtained, startNewMapQuery fetches places for the filter window or an intent-supplied
 * query, and initAndAddMapPoints redraws the markers when the result arrives. Marker taps and map
 * taps share the selection fields (marker, place, coordinates), which flip the search bar to a
 * detail panel and back and are kept across recreation by the save and restore callbacks. Each
 * resume also looks for stored payment proofs of the user and offers to send them again.
 */
package no.prinerix.ui;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.Session;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.hockeyapp.android.UpdateManager;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.request.ParkingPlacesRequest;
import no.prinerix.network.request.PurchaseOrderRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.PlaceInfoFragment;
import no.prinerix.util.MapUtils;

import se.walkercrou.places.GooglePlaces;
import se.walkercrou.places.Place;
import se.walkercrou.places.exception.GooglePlacesException;

import solutions.rii.bootstrap.location.PlacesRequestHandler;
import solutions.rii.bootstrap.util.Formatter;
import solutions.rii.bootstrap.util.KeyboardUtil;
import solutions.rii.bootstrap.util.Toaster;
import solutions.rii.bootstrap.widget.FlipAnimation;
import solutions.rii.bootstrap.widget.PlacesAutoCompleteAdapter;

/**
 * Main app UI. Entry point after login.
 */
public class MapsActivity extends BaseAppActivity {
    /**
     * Keys for the saved-instance Bundle, paired between onSaveInstanceState and
     * onRestoreInstanceState; PARAM_SEARCH_QUERY is instead an intent extra that startNewMapQuery
     * reads.
     */
    private static final String PARAM_PARKING_PLACES = "parking_places";
    private static final String STATE_SELECTED_POSITION_LAT = "selected_position_lat";
    private static final String STATE_SELECTED_POSITION_LON = "selected_position_lon";
    private static final String STATE_SELECTED_PLACE = "selected_place";
    private static final String STATE_CAMERA_POSITION = "camera_position";
    private static final String PARAM_SEARCH_QUERY = "search_query";
    /**
     * Used both as a saved-state key and as an intent extra by other screens; STATE_MAP and
     * STATE_MENU are the child indexes of the ViewSwitcher, map first and menu second.
     */
    public static final String STATE_SWITCHER_SELECTED = "state_switcher_selected";
    public static final int STATE_MAP = 0;
    public static final int STATE_MENU = 1;
    /**
     * Static, but set from a string resource in onCreate before checkForUpdates hands it to
     * UpdateManager.
     */
    private static String HOCKEY_APP_ID;

    /**
     * setUpMapIfNeeded treats null as "not set up yet"; once a map is stored it is not reassigned,
     * so the first query and map setup run once per instance.
     */
    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    private Animation mInAnimation;
    private Animation mOutAnimation;
    /**
     * Holds the state last asked of showSearch, set at once rather than when the animation ends,
     * so the search button toggles against the requested state.
     */
    private boolean mSearchVisible;
    /**
     * The filter window; initTime replaces both with new Calendar objects, and the pickers bound
     * by setFilterTimeViews get the pair current at that moment.
     */
    private Calendar mTimeStart;
    private Calendar mTimeEnd;
    private ViewSwitcher mSwitcher;
    private GooglePlaces mGooglePlaces;
    /**
     * Camera to go back to after recreation; when it is null the map load callback fits all
     * markers instead.
     */
    private CameraPosition mCamera;
    private SettingsMenu mSettingsMenu;

    /**
     * NEW_TASK together with CLEAR_TASK removes every other activity of the task, so this screen
     * is left as the only one and Back leaves the app.
     */
    public static void start(Context from) {
        Intent intent = new Intent(from, MapsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
    }

    /**
     * The builder travels as a Serializable extra; because startNewMapQuery reads it from
     * getIntent on every call, it replaces the time filter for all later queries of this instance.
     */
    public static void start(Context from, SearchQueryMapBuilder builder) {
        Intent intent = new Intent(from, MapsActivity.class);
        intent.putExtra(PARAM_SEARCH_QUERY, builder);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() during onCreate makes the system skip onStart and onResume, so the fields left
        // unset in this branch, such as mSettingsMenu, are never read.
        if (!LoginManager.isAuthorized()) {
            LandingActivity.start(this);
            finish();
        } else {
            HOCKEY_APP_ID = getString(R.string.hockeyapp_api_id);
            mGooglePlaces = new GooglePlaces(getString(R.string.google_maps_places_key), new PlacesRequestHandler());

            setContentView(R.layout.activity_maps);

            // A saved tab wins over the intent extra, and the intent falls back to the map tab.
            if (savedInstanceState != null) {
                int displayedChild = savedInstanceState.getInt(STATE_SWITCHER_SELECTED);
                initSwitcher(displayedChild);
            } else {
                int displayedChild = getIntent().getIntExtra(STATE_SWITCHER_SELECTED, STATE_MAP);
                initSwitcher(displayedChild);
            }
            mSettingsMenu = new SettingsMenu(this, (ListView) findViewById(R.id.settings_list));
            // Must come before setUpMapIfNeeded: the first query reads mTimeStart and mTimeEnd,
            // which initTime sets here.
            initFilterViews();

            // Also before the map setup, because drawing markers and building the marker listener
            // use the detail panel, flip animation and route views found here.
            initSearchViews();

            setUpMapIfNeeded();

            findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the location of the map's my-location layer to the create screen.
                    CreateEditParkingPlaceActivity.start(MapsActivity.this, mMap.getMyLocation());
                }
            });

            checkForUpdates();
        }
    }

    private BitmapDescriptor mMarkerDefaultIcon;
    private BitmapDescriptor mMarkerSelectedIcon;
    private BitmapDescriptor mMarkerElectroIcon;
    private ParkingPlace mSelectedParkingPlace;
    private double mSelectedPositionLat;
    private double mSelectedPositionLon;
    private Marker mSelectedMarker;
    private View mPlaceContainer;
    private View mSearchContainer;
    private FlipAnimation mFlipAnimation;
    private TextView mPlaceText;
    private View mPlaceRoute;

    @Override
    protected void onDestroy() {
        // Unregisters the update check that onCreate registered, before the activity is torn down.
        unregisterCheckForUpdates();
        super.onDestroy();
    }

    /**
     * The Up intents of the menu's screens reach an existing instance here and select the menu tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The default is the tab already shown, so an intent without the extra keeps the current
        // tab while the radio panel is brought back in line with it.
        initSwitcher(intent.getIntExtra(STATE_SWITCHER_SELECTED, mSwitcher.getDisplayedChild()));
    }

    /**
     * Hands the result of Facebook's login screen to the session the menu's social entry opened.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No active session means Facebook login was not started from here, and the result only
        // reaches super.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    /**
     * Called from onCreate and on every onNewIntent; it shows the given child without animation
     * and then rebinds the radio panel, loading the four animations again on each call.
     */
    private void initSwitcher(int state) {
        mSwitcher = (ViewSwitcher) findViewById(R.id.map_switch);
        mSwitcher.setDisplayedChild(state);

        final RadioGroup switcherPanel = (RadioGroup) findViewById(R.id.map_switch_panel);

        // The listener is removed before check() so that selecting the button from code does not
        // run the animated switch and reset the filter time; it is put back right after.
        switcherPanel.setOnCheckedChangeListener(null);
        switcherPanel.check(state == STATE_MENU ? R.id.map_switch_settings : R.id.map_switch_map);

        final Animation fadeFromForward = AnimationUtils.loadAnimation(this,
                R.anim.fade_from_forward);
        final Animation fadeToForward = AnimationUtils.loadAnimation(this,
                R.anim.fade_to_forward);
        final Animation slideFromLeft = AnimationUtils.loadAnimation(this,
                R.anim.slide_from_left);
        final Animation slideToLeft = AnimationUtils.loadAnimation(this,
                R.anim.slide_to_left);

        switcherPanel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.map_switch_map:
                        mSwitcher.setInAnimation(slideFromLeft);
                        mSwitcher.setOutAnimation(fadeToForward);
                        mSwitcher.setDisplayedChild(STATE_MAP);
                        // Coming back to the map tab resets the filter window to now and rebinds
                        // the pickers.
                        initTime();
                        break;
                    case R.id.map_switch_settings:
                        mSwitcher.setInAnimation(fadeFromForward);
                        mSwitcher.setOutAnimation(slideToLeft);
                        mSwitcher.setDisplayedChild(STATE_MENU);
                        break;
                }
            }
        });
    }

    /**
     * Both calendars start at the current time and DateTimePicker.roundToNextQuarter sets the pair
     * from there.
     */
    private void initFilterTimeToNow() {
        mTimeStart = Calendar.getInstance();
        mTimeEnd = Calendar.getInstance();

        DateTimePicker.roundToNextQuarter(mTimeStart, mTimeEnd);
    }

    private TextView mTimeStartView;
    private TextView mTimeEndView;
    private TextView mDateStartView;
    private TextView mDateEndView;

    private void initFilterViews() {
        mTimeStartView = (TextView) findViewById(R.id.map_time_start);
        mDateStartView = (TextView) findViewById(R.id.map_date_start);
        mTimeEndView = (TextView) findViewById(R.id.map_time_end);
        mDateEndView = (TextView) findViewById(R.id.map_date_end);

        initTime();
    }

    /**
     * Runs from initFilterViews, onResume and the map tab; the null checks let the calendars be
     * reset even if the labels have not been looked up yet.
     */
    private void initTime() {
        initFilterTimeToNow();

        if (mTimeStartView != null
                && mDateStartView != null
                && mTimeEndView != null
                && mDateEndView != null) {
            setFilterTimeViews();
        }
    }

    private MaterialAutoCompleteTextView mSearchView;
    private View mSearchCardView;
    private View mSearchBarRoot;

    /**
     * FlipAnimation swaps the search bar for the parking detail panel; it is started on
     * mSearchBarRoot, the panel that holds both.
     */
    private void initSearchViews() {
        mSearchContainer = findViewById(R.id.search_bar);
        mPlaceContainer = findViewById(R.id.parkingplace_detail_container);

        mFlipAnimation = new FlipAnimation(mSearchContainer, mPlaceContainer);

        mPlaceText = (TextView) findViewById(R.id.parkingplace_detail);
        mPlaceRoute = findViewById(R.id.action_route);

        mSearchBarRoot = findViewById(R.id.search_route_panel);

        mSearchView = (MaterialAutoCompleteTextView) findViewById(R.id.search_view);
        mSearchView.setAdapter(new PlacesAutoCompleteAdapter(this));

        mInAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce_from_top);
        mOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bounce_to_top);

        View searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button opens and closes the search card, based on mSearchVisible.
                showSearch(!mSearchVisible);
            }
        });
        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items of the places adapter are address strings, so the picked item is geocoded
                // directly.
                String address = (String) parent.getItemAtPosition(position);
                searchAndShowWithGeocoder(address);
            }
        });
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the default handling of the text view
                // still applies to them.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchAndShowWithGeocoder(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
    }


    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private void checkForUpdates() {
        UpdateManager.register(this, HOCKEY_APP_ID);
    }

    private void unregisterCheckForUpdates() {
        UpdateManager.unregister();
    }

    /**
     * Each listener starts a new query first and then writes the labels it receives; the query
     * reads mTimeStart and mTimeEnd, the same objects passed to the pickers below.
     */
    private void setFilterTimeViews() {
        DateTimePicker.OnDateTimeSetListener timeListener =
                new DateTimePicker.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(String start, String end) {
                        startNewMapQuery();
                        mTimeStartView.setText(start);
                        mTimeEndView.setText(end);
                    }
                };
        DateTimePicker.OnDateTimeSetListener dateListener =
                new DateTimePicker.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(String start, String end) {
                        startNewMapQuery();
                        mDateStartView.setText(start);
                        mDateEndView.setText(end);
                    }
                };
        // true is passed for the start views and false for the end views; time labels use the time
        // listener and date labels the date listener.
        mTimeStartView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(this,
                mTimeStart, mTimeEnd, true, timeListener));
        mTimeEndView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(this,
                mTimeStart, mTimeEnd, false, timeListener));
        mDateStartView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(this,
                mTimeStart, mTimeEnd, true, dateListener));
        mDateEndView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(this,
                mTimeStart, mTimeEnd, false, dateListener));

        // Initial label text comes straight from the calendars, using the shared time and date
        // formats.
        Date start = mTimeStart.getTime();
        Date end = mTimeEnd.getTime();

        mTimeStartView.setText(Formatter.TIME_FORMAT.format(start));
        mTimeEndView.setText(Formatter.TIME_FORMAT.format(end));
        mDateStartView.setText(Formatter.DATE_FORMAT.format(start));
        mDateEndView.setText(Formatter.DATE_FORMAT.format(end));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The array may be null when no result has arrived yet; that is stored as it is.
        outState.putParcelableArray(PARAM_PARKING_PLACES, mParkingPlaces);
        outState.putInt(STATE_SWITCHER_SELECTED, mSwitcher.getDisplayedChild());
        outState.putDouble(STATE_SELECTED_POSITION_LAT, mSelectedPositionLat);
        outState.putDouble(STATE_SELECTED_POSITION_LON, mSelectedPositionLon);
        outState.putParcelable(STATE_SELECTED_PLACE, mSelectedParkingPlace);
        if (mMap != null) {
            // Stores the live camera and also keeps it in mCamera, so the map load callback can
            // reuse it.
            outState.putParcelable(STATE_CAMERA_POSITION, mCamera = mMap.getCameraPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Runs after onCreate, whose map setup drew nothing because mParkingPlaces was still
            // null. When the Bundle was rebuilt from a parcel, the array comes back as a
            // Parcelable[], the cast throws, and the places are fetched again instead.
            if(mParkingPlaces == null) {
                mParkingPlaces = (ParkingPlace[]) savedInstanceState.getParcelableArray(PARAM_PARKING_PLACES);
            }
        } catch (ClassCastException e) {
            startNewMapQuery();
        }
        
        // getDouble gives 0 for a missing key, and 0,0 is also what a map tap stores to mean
        // "nothing selected"; these values are used when markers are next drawn, for example when
        // the query from onCreate returns.
        mSelectedPositionLat = savedInstanceState.getDouble(STATE_SELECTED_POSITION_LAT);
        mSelectedPositionLon = savedInstanceState.getDouble(STATE_SELECTED_POSITION_LON);
        mSelectedParkingPlace = savedInstanceState.getParcelable(STATE_SELECTED_PLACE);
        mCamera = savedInstanceState.getParcelable(STATE_CAMERA_POSITION);
    }

    private void startNewMapQuery() {
        // An intent query wins over the time filter; without one, a new builder carries the window
        // in milliseconds, e.g. 10:00 to 12:00 becomes two epoch-millisecond values.
        SearchQueryMapBuilder paramsFilter =
                (SearchQueryMapBuilder) getIntent().getSerializableExtra(PARAM_SEARCH_QUERY);
        if(paramsFilter == null) {
            paramsFilter = new SearchQueryMapBuilder();
            paramsFilter.setStartAt(mTimeStart.getTimeInMillis());
            paramsFilter.setEndAt(mTimeEnd.getTimeInMillis());
        }
        // Only success is handled here, by redrawing the markers; errors go to
        // BaseErrorRequestListener.
        getSpiceManager().execute(new ParkingPlacesRequest(this, paramsFilter),
                new BaseErrorRequestListener<ParkingPlace[]>(this) {
                    @Override
                    public void onRequestSuccess(ParkingPlace[] parkingPlaces) {
                        initAndAddMapPoints(parkingPlaces);
                    }
                });
    }

    /**
     * Called with the cached array during map setup and with each query result. The map listeners
     * are set on every call, while a null array leaves the existing markers and camera as they
     * are.
     */
    private void initAndAddMapPoints(ParkingPlace[] parkingPlaces) {
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map closes the search card and flips the detail panel back to the
                // search bar.
                if (mSearchVisible) {
                    showSearch(false);
                }
                if (mPlaceContainer.getVisibility() == View.VISIBLE) {
                    mFlipAnimation.reverse();
                    mSearchBarRoot.startAnimation(mFlipAnimation);
                }
                restorePreviousMarkerDefaultState();
                // The dismissed selection is cleared, so a recreation does not bring it back.
                mSelectedMarker = null;
                mSelectedParkingPlace = null;
                mSelectedPositionLat = mSelectedPositionLon = 0;
            }
        });
        // Left padding by the size of the round button keeps the map's own controls and fitted
        // markers clear of it.
        int padding = getResources().getDimensionPixelSize(R.dimen.button_circle_radius);
        mMap.setPadding(padding, 0, 0, 0);
        mMap.getUiSettings().setMapToolbarEnabled(false);

        if (parkingPlaces != null) {
            HashMap<LatLng, ParkingPlace> positionToParking =
                    new HashMap<LatLng, ParkingPlace>(parkingPlaces.length);
            // clear() removes every marker, so the old selected marker reference is dropped as
            // well.
            mMap.clear();
            mSelectedMarker = null;

            mMarkerDefaultIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker);
            mMarkerSelectedIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_marker_selected);
            mMarkerElectroIcon = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_maker_electro);

            // Collected for zooming so that all markers fit once the map has loaded.
            final LatLng[] locations = new LatLng[parkingPlaces.length];
            for (int i = 0; i < parkingPlaces.length; i++) {
                ParkingPlace place = parkingPlaces[i];
                Double lat = place.getLatitude();
                Double lon = place.getLongitude();
                LatLng position = new LatLng(lat, lon);
                positionToParking.put(position, place);
                // lat is a Double, but == against a double unboxes it, so this is a numeric test;
                // a place at exactly the saved coordinates, e.g. 59.91 and 10.75, is drawn as the
                // selected one.
                boolean selected = lat == mSelectedPositionLat && lon == mSelectedPositionLon;
                BitmapDescriptor icon;
                // Places with a charger get the charger icon whether selected or not; only the
                // other places switch between default and selected icons.
                if(place.getHasElectricityCharger()) {
                    if(selected) {
                        icon = mMarkerElectroIcon;
                    } else {
                        icon = mMarkerElectroIcon;
                    }
                } else {
                    if (selected) {
                        icon = mMarkerSelectedIcon;
                    } else {
                        icon = mMarkerDefaultIcon;
                    }
                }

                // Anchor .5, .75 puts the horizontal centre, three quarters down the icon, on the
                // place's position.
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(place.getAddress())
                        .icon(icon)
                        .anchor(.5f, .75f));

                // Brings back a selection from before recreation: the marker reference is restored
                // and the detail panel is shown at once, without flipping.
                if(selected) {
                    mSelectedMarker = marker;
                    initSelectedAfterRestoreInstance(place);
                }

                locations[i] = position;
            }
            // A new listener for each drawn set, holding this set's position lookup and the
            // current selection.
            mMap.setOnMarkerClickListener(new ParkingMarkerClickListener(this, positionToParking, mSelectedParkingPlace));
            // Camera changes wait for the map to load; a saved camera is restored, otherwise
            // MapUtils fits every location with a padding argument of 36.
            mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if(mCamera == null) {
                        MapUtils.zoomToFitAllMarkers(mMap, 36, locations);
                    } else {
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCamera));
                    }
                }
            });
            // Only non-null results are cached; this is the array saved with the instance state.
            mParkingPlaces = parkingPlaces;
        }

        // Each my-location update is stored in LoginManager.
        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                LoginManager.setUserLocation(location);
            }
        });
    }

    /**
     * Relies on mSelectedParkingPlace still describing mSelectedMarker, so callers run it before
     * either field is replaced or cleared.
     */
    private void restorePreviousMarkerDefaultState() {
        if (mSelectedMarker != null) {
            BitmapDescriptor icon;
            if (mSelectedParkingPlace != null
                    && mSelectedParkingPlace.getHasElectricityCharger()) {
                icon = mMarkerElectroIcon;
            } else {
                icon = mMarkerDefaultIcon;
            }
            mSelectedMarker.setIcon(icon);
        }
    }

    /**
     * Sets the panels' visibility directly instead of running the flip, since this runs while
     * markers are being drawn.
     */
    private void initSelectedAfterRestoreInstance(ParkingPlace place) {
        mSearchContainer.setVisibility(View.GONE);
        mPlaceContainer.setVisibility(View.VISIBLE);
        mPlaceText.setText(place.getAddress());
    }

    /**
     * Redraws from the cached array, which is null on the first setup of an instance.
     */
    private void initAndAddMapPoints() {
        initAndAddMapPoints(mParkingPlaces);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search card and only leaves the screen when none is shown.
        if (mSearchVisible) {
            showSearch(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on the first resume after onCreate, where it does nothing if the map already
        // exists. Every resume looks for stored payment proofs again, resets the filter window to
        // now, and refreshes the menu.
        setUpMapIfNeeded();
        new UnprocessedPaymentsHandler(this).start();
        initTime();
        mSettingsMenu.refresh();
    }

    /**
     * Sets up the map if it is possible to do so (i.e., the Google Play services APK is correctly
     * installed) and the map has not already been instantiated. This will ensure that the parking
     * places query and map setup only run once, when {@link #mMap} is first obtained.
     * <p>
     * Called from {@link #onCreate(Bundle)} and {@link #onResume()} so that the map gets set up
     * once it becomes available.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                startNewMapQuery();
                initAndAddMapPoints();
            }
        }
    }

    /**
     * The search card is looked up on first use. It becomes visible when the show animation starts
     * and is hidden, emptied, unfocused and its keyboard closed when the hide animation ends.
     */
    public void showSearch(final boolean show) {
        if (mSearchCardView == null) {
            mSearchCardView = findViewById(R.id.search_card);
        }
        final View view = mSearchCardView;

        // The two animations are shared objects, so the listener set here replaces the one from
        // the previous call and only the latest request's edges apply.
        Animation animation = show ? mInAnimation : mOutAnimation;
        if (view != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (show) {
                        view.setVisibility(View.VISIBLE);
                        mSearchView.requestFocus();
                        KeyboardUtil.showKeyboard(mSearchView);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!show) {
                        view.setVisibility(View.GONE);
                        mSearchView.setText(null);
                        mSearchView.clearFocus();
                        KeyboardUtil.hideKeyboard(mSearchView);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(animation);
        }
        mSearchVisible = show;
    }

    /**
     * The lookup runs on a background thread and the camera move runs on the UI thread in
     * onPostExecute.
     */
    private void searchAndShowWithGeocoder(String text) {
        new AsyncTask<String, Void, Place>() {
            @Override
            protected Place doInBackground(String... params) {
                String name = params[0];
                List<Place> list;
                try {
                    // The second argument limits the result to one place.
                    list = mGooglePlaces.getPlacesByQuery(
                            name,
                            1);
                } catch (GooglePlacesException e) {
                    // The library throws instead of giving an empty list, for an unknown address
                    // (status ZERO_RESULTS) as for a failed request.
                    return null;
                }
                // An empty list gives null, handled the same way as a failure.
                return list.size() > 0 ? list.get(0) : null;
            }

            @Override
            protected void onPostExecute(Place address) {
                super.onPostExecute(address);
                // Without a place, or without a map, nothing moves and the search card stays open
                // so the text can be edited; otherwise the camera animates to zoom level 10 on the
                // place and the card closes.
                if (mMap != null && address != null) {
                    mMap.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(address.getLatitude(), address.getLongitude()), 10));
                    showSearch(false);
                }
            }
        }.execute(text);
    }

    /**
     * One instance serves both the route button and the detail text. It is static, so place and
     * times are pushed in by ParkingMarkerClickListener rather than read from the activity.
     */
    private static class PlaceOnClickListener implements View.OnClickListener {
        private Context mContext;
        private long start;
        private long end;
        ParkingPlace place;

        private PlaceOnClickListener(Context context) {
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            // Any view other than the detail text, which in practice is the route button, opens
            // the route screen; the detail text opens the place info screen with the filter
            // window.
            if (v.getId() != R.id.parkingplace_detail) {
                RouteActivity.start(mContext, place.getLongitude(), place.getLatitude());
            } else {
                PlaceInfoActivity.start(mContext, place, start, end);
            }
        }

        void setPlace(ParkingPlace p) {
            place = p;
        }

        void setStartAndEndTime(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }

    private ParkingPlace[] mParkingPlaces;

    /**
     * Inner class so it can reach the selection fields and views of the activity. Its constructor
     * rebinds the route button, detail text and flip listener, so the newest set of markers owns
     * them.
     */
    private class ParkingMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        private final HashMap<LatLng, ParkingPlace> mPositionToParking;
        private final Context mContext;
        private PlaceOnClickListener mOnClickListener;
        private final OnChangeTextListener mOnTextChangeListener;

        public ParkingMarkerClickListener(Context context,
                                          HashMap<LatLng, ParkingPlace> positionToParking,
                                          ParkingPlace selectedParkingPlace) {
            mContext = context;
            mPositionToParking = positionToParking;
            mOnClickListener = new PlaceOnClickListener(mContext);
            // This is preset to the restored selection and the shown window so that taps on a
            // restored detail panel work before any marker is clicked.
            mOnClickListener.setPlace(selectedParkingPlace);
            // Times are copied as milliseconds, so later changes to the calendars do not reach
            // this listener until the next marker tap copies them again.
            mOnClickListener.setStartAndEndTime(mTimeStart.getTimeInMillis(), mTimeEnd.getTimeInMillis());
            mOnTextChangeListener = new OnChangeTextListener();

            mPlaceRoute.setOnClickListener(mOnClickListener);
            mPlaceText.setOnClickListener(mOnClickListener);
            mFlipAnimation.setListener(mOnTextChangeListener);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // The lookup works because LatLng compares by value, and the marker's position equals
            // the key built for it in initAndAddMapPoints.
            ParkingPlace place = mPositionToParking.get(marker.getPosition());
            // This must run before mSelectedMarker and mSelectedParkingPlace are overwritten
            // below. Both still refer to the previous selection, so the old marker gets back the
            // icon that matches its own place. It runs before the new icon is set, so a tap on the
            // selected marker keeps it selected.
            restorePreviousMarkerDefaultState();
            if (!place.getHasElectricityCharger()) {
                marker.setIcon(mMarkerSelectedIcon);
            } else {
                marker.setIcon(mMarkerElectroIcon);
            }

            // Stored so that a recreation can pick out the same marker again by coordinates.
            mSelectedPositionLat = marker.getPosition().latitude;
            mSelectedPositionLon = marker.getPosition().longitude;

            // Times are read at tap time, so the info screen gets the filter window as it stands
            // now.
            mOnClickListener.setPlace(place);
            mOnClickListener.setStartAndEndTime(mTimeStart.getTimeInMillis(),
                    mTimeEnd.getTimeInMillis());

            // resetViews sets the flip back to its forward start, then the flip runs from the
            // search bar to the detail panel.
            mFlipAnimation.resetViews();
            mSearchBarRoot.startAnimation(mFlipAnimation);

            // The address is set at the flip's edge, not here, so the panel text changes while it
            // is turning.
            mOnTextChangeListener.setPlace(place);
            mSelectedMarker = marker;
            mSelectedParkingPlace = place;
            return true;
        }

        /**
         * FlipAnimation calls this with the views it flips between; a null place, as on a map tap
         * after a restored selection, leaves the text unchanged.
         */
        private class OnChangeTextListener implements FlipAnimation.OnAnimationEdgeListener {
            ParkingPlace place;

            @Override
            public void onAnimationEdge(View from, View to) {
                if (place != null) {
                    mPlaceText.setText(place.getAddress());
                }
            }

            void setPlace(ParkingPlace p) {
                place = p;
            }
        }
    }

    /**
     * Looks up stored payment proofs of the current user and, for the first one, asks whether to
     * send it again. A WeakReference keeps the pending query and dialog from holding on to a
     * finished activity.
     */
    private static class UnprocessedPaymentsHandler extends AsyncQueryHandler {
        private final WeakReference<BaseAppActivity> mActivityRef;

        public UnprocessedPaymentsHandler(BaseAppActivity activity) {
            super(activity.getContentResolver());
            this.mActivityRef = new WeakReference<BaseAppActivity>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor data) {
            super.onQueryComplete(token, cookie, data);
            // Only the first row is handled, and rows with an empty proof are skipped; provider_id
            // is used as an index into Provider.values(), so 0 gives the first constant.
            if (data.moveToFirst()) {
                String proof = data.getString(data.getColumnIndex("proof_of_payment"));
                int providerId = data.getInt(data.getColumnIndex("provider_id"));
                long orderId = data.getLong(data.getColumnIndex("order_id"));
                final long proofId = data.getLong(data.getColumnIndex("_id"));
                final PurchaseOrderRequest.Provider provider = PurchaseOrderRequest.Provider.values()[providerId];
                if (!TextUtils.isEmpty(proof)) {
                    askUserContinuePaymentAndOpenFinish(proof, provider, orderId, proofId);
                }
            }
            // The cursor is closed here whether or not a row was found.
            data.close();
        }

        /**
         * Three choices: forget deletes the proof row, continue sends it again, later does
         * nothing, so the same proof is offered again on the next resume.
         */
        private void askUserContinuePaymentAndOpenFinish(final String proof, final PurchaseOrderRequest.Provider provider, final long orderId, final long proofId) {
            BaseAppActivity activity = mActivityRef.get();
            if (activity != null) {
                new MaterialDialog.Builder(activity)
                        .content(R.string.payment_continue)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                // Forgetting removes the row at once, so it is not offered again.
                                super.onNeutral(dialog);
                                BaseAppActivity activity = mActivityRef.get();
                                if (activity != null) {
                                    new PlaceInfoFragment.DeleteProofAfterConfirmAsyncHandler(activity.getContentResolver(), proofId).start();
                                }
                            }

                            @Override
                            public void onPositive(MaterialDialog materialDialog) {
                                BaseAppActivity activity = mActivityRef.get();
                                if (activity != null) {
                                    // Indeterminate and not cancelable, so the user waits until
                                    // one of the callbacks below dismisses it.
                                    final ProgressDialog progressDialog = ProgressDialog.show(activity,
                                            null, activity.getText(R.string.payment_confirming), true, false);
                                    // On failure or no network the dialog closes and the row stays
                                    // for a later retry; only success deletes the row and shows
                                    // the confirmation.
                                    activity.getSpiceManager().execute(new PurchaseOrderRequest(activity, orderId, provider, proof),
                                            new BaseErrorRequestListener<Order>(activity) {
                                                @Override
                                                public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                                                    super.onRequestFailure(statusCode, errorResponse);
                                                    BaseAppActivity activity = mActivityRef.get();
                                                    if (activity != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onNoNetwork() {
                                                    super.onNoNetwork();
                                                    BaseAppActivity activity = mActivityRef.get();
                                                    if (activity != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                }

                                                @Override
                                                public void onRequestSuccess(Order order) {
                                                    BaseAppActivity activity = mActivityRef.get();
                                                    if (activity != null) {
                                                        progressDialog.dismiss();
                                                        Toaster.showLong(activity, R.string.payment_confirmed);
                                                        new PlaceInfoFragment.DeleteProofAfterConfirmAsyncHandler(activity.getContentResolver(), proofId).start();
                                                    }
                                                }
                                            });
                                }
                                // Closes the question once the purchase request has been queued.
                                materialDialog.dismiss();
                            }
                        })
                        .positiveText(R.string.payment_continue_btn)
                        .negativeText(R.string.payment_later_btn)
                        .neutralText(R.string.payment_forget_btn)
                        .show();
            }
        }

        /**
         * Token 0 and a null cookie, since only one query kind exists; a null projection returns
         * all columns of the proof_of_payment table, filtered by the logged-in user's id.
         */
        public void start() {
            String where = "user_id = ?";
            String selectionArgs[] = new String[] {
                    String.valueOf(LoginManager.getUserId())
            };
            startQuery(0, null, PrineRixProvider.contentUri("proof_of_payment"),
                    null, where, selectionArgs, null);
        }
    }
}
