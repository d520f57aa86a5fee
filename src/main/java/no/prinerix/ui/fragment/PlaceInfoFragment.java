/*
 * Shows one parking place, or one existing order, and carries it through booking, payment and
 * issue reporting. The arguments read in onCreate fill an OrderPlaceDelegate and two Calendar
 * objects that hold the chosen time window. The view callbacks then move through this chain: pick
 * a time window, create an order, choose a payment provider, get the provider's result in
 * onActivityResult, and confirm the purchase with the server. The proof of payment is saved in a
 * local content provider until the server confirms the purchase, and is then deleted. Network
 * calls run through the SpiceManager with progress and error listeners. UI updates happen in their
 * success callbacks.
 */
package no.prinerix.ui.fragment;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.LevelListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.github.pwittchen.kirai.library.Kirai;
import com.github.pwittchen.kirai.library.Piece;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.Photo;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.CreateOrderRequest;
import no.prinerix.network.request.FreeTimeslotListRequest;
import no.prinerix.network.request.OrderRequest;
import no.prinerix.network.request.ParkingPlaceRequest;
import no.prinerix.network.request.PurchaseOrderRequest;
import no.prinerix.ui.DateTimePicker;
import no.prinerix.ui.DibsPaymentActivity;
import no.prinerix.ui.PlaceIssueActivity;
import no.prinerix.ui.ShowIssuesActivity;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.base.BaseAppFragment;
import no.prinerix.util.DirectionsUtil;

import org.json.JSONException;

import solutions.rii.bootstrap.util.Animator;
import solutions.rii.bootstrap.util.Formatter;
import solutions.rii.bootstrap.util.Toaster;

/**
 * The host activity must implement ShareData, which onAttach enforces, and must be a
 * BaseAppActivity, which initFilterViews enforces. Clicks on both the route button and the book
 * button come in through this class's own onClick until a payment mode rewires the book button.
 */
public class PlaceInfoFragment extends BaseAppFragment implements View.OnClickListener {

    /**
     * ARG_ITEM_PARKING carries a ParkingPlace parcelable for a new booking and ARG_ITEM_ORDER
     * carries an Order parcelable for an existing order. ARG_TIME_START and ARG_TIME_END are epoch
     * milliseconds and are only read with ARG_ITEM_PARKING. ARG_ITEM_BOOKING is only read with
     * ARG_ITEM_ORDER.
     */
    public static final String ARG_ITEM_PARKING = "item";
    public static final String ARG_ITEM_ORDER = "order";
    public static final String ARG_ITEM_BOOKING = "booking";
    public static final String ARG_TIME_START = "time_start";
    public static final String ARG_TIME_END = "time_end";
    /**
     * These are the values setStatus accepts. BOOKED sets the badge background level to 1.
     * BOOKED_BEFORE shows the badge at level 0. UNBOOKED hides the badge.
     */
    public static final int STATUS_UNBOOKED = 0;
    public static final int STATUS_BOOKED = 1;
    public static final int STATUS_BOOKED_BEFORE = 2;
    /**
     * -1 marks "no order". setIssues and the send-issue button both check for it before using the
     * id. startTime and endTime hold the order's window in seconds, the unit Order.getStartAt
     * returns, because the issue button compares them with the current time divided by 1000.
     */
    private long orderId = -1;
    private long startTime = -1;
    private long endTime = -1;
    /**
     * Request codes that onActivityResult uses to tell the two payment activities' results apart.
     */
    private static final int REQUEST_PAY_PAYPAL = 1;
    private static final int REQUEST_PAY_DIBS = 2;
    /**
     * Created in onCreate before the arguments are read, so it exists even when no arguments are
     * given.
     */
    private OrderPlaceDelegate mItem;
    /**
     * isOrder becomes true only when the fragment is opened with ARG_ITEM_ORDER. booking decides
     * what payment-made mode shows: true shows the send-issue button, false hides the button and
     * the owner name.
     */
    private boolean isOrder = false;
    private boolean booking = true;
    private ImageView imageView;
    private ShareData shareData;
    /**
     * Set to the photo's original URL by updateViewsToCurrentPlaceItem and passed to ShareData. It
     * stays null while the place has no photo.
     */
    private String urlImagePlace;
    private View nameDivider;
    private TextView name;
    private TextView description;
    private Button placeBook;
    /**
     * Shown only while the free-timeslot request in checkAndCorrectFilterTime is running. It is
     * hidden again on success, on failure and when there is no network.
     */
    private TextView timeSlotsProgress;
    /**
     * Row id of the locally saved proof of payment. The SaveProofAsyncHandler callback sets it,
     * and the purchase-success callback reads it to delete that row.
     */
    @Nullable
    private Long mProofSavedId;
    private TextView mTimeStartView;
    private TextView mTimeEndView;
    private TextView mDateStartView;
    private TextView mDateEndView;
    /**
     * initFilterViews hands these exact Calendar instances to the DateTimePicker click listeners.
     * So after onCreate they are only changed in place with setTimeInMillis; replacing them would
     * leave the listeners editing the old objects.
     */
    private Calendar mTimeStart;
    private Calendar mTimeEnd;

    /**
     * If both item keys are present, the order branch runs second: it overwrites the time window,
     * and setOrder replaces the parking place with the order's own place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mItem = new OrderPlaceDelegate();

        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARG_ITEM_PARKING)) {
                // place order
                final ParkingPlace parkingPlace = arguments.getParcelable(ARG_ITEM_PARKING);
                mItem.setParkingPlace(parkingPlace);
                // With no explicit window the default applies, from 10 to 40 minutes after now.
                if (arguments.containsKey(ARG_TIME_START) &&
                        arguments.containsKey(ARG_TIME_END)) {
                    initFilterTimeTo(
                            arguments.getLong(ARG_TIME_START),
                            arguments.getLong(ARG_TIME_END));
                } else {
                    initFilterTimeToNow();
                }
            }
            if (arguments.containsKey(ARG_ITEM_ORDER)) {
                final Order order = arguments.getParcelable(ARG_ITEM_ORDER);
                // Order times are in seconds and Calendar needs milliseconds, for example 3600
                // becomes 3600000.
                initFilterTimeTo(
                        TimeUnit.SECONDS.toMillis(order.getStartAt()),
                        TimeUnit.SECONDS.toMillis(order.getEndAt())
                );
                //The Order id for posting the issue
                orderId = order.getId();

                // These stay in seconds here, unlike the Calendars, for the time check in the
                // send-issue button.
                startTime = order.getStartAt();
                endTime = order.getEndAt();
                mItem.setOrder(order);
                isOrder = true;
                // Bundle.getBoolean returns false when the key is missing, so an order passed
                // without ARG_ITEM_BOOKING is shown in the owner layout once it has been paid.
                booking = arguments.getBoolean(ARG_ITEM_BOOKING);
            }
            // The PayPal service is started here and stopped in onDestroy. startPaypalService
            // throws if the client id resource is empty.
            startPaypalService();
        }
    }

    /**
     * initViews and initFilterViews must both run before the mode switch, because
     * switchToPaymentMode disables fields created by each of them. An order goes straight into a
     * payment mode. A plain place instead has its time window checked against the server's free
     * slots.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_place_info, container, false);
        setHasOptionsMenu(true);
        initViews(view);
        initFilterViews(view);
        setIssues();
        if (mItem.isOrder()) {
            // A purchasedAt value of 0 means the order exists but has not been paid for.
            if (mItem.getPurchasedAt() == 0) {
                // waiting for payment
                switchToPaymentMode(false);
            } else {
                // payment is made
                switchToPaymentMadeMode(false);
            }
        } else {
            checkAndCorrectFilterTime();
        }
        return view;
    }

    /**
     * Runs only for an order with a known id. It fetches the order again from the server, so the
     * issue list shows the current server state rather than the state in the arguments.
     * onActivityResult calls it again after either issue screen returns.
     */
    private void setIssues() {
        if(isOrder && orderId!=-1){
            OrderRequest orderRequest = new OrderRequest(orderId);
            getSpiceManager().execute(orderRequest,new BaseErrorRequestListener<Order>(getActivity()) {

                @Override
                public void onRequestSuccess(Order order) {

                    // Clear all the existing views
                    linearLayoutIssuesRootView.removeAllViews();

                    // Get all the issues from the order
                    final ArrayList<IssuesResponse> issues = order.getIssues();

                    // An empty issue list hides the container completely instead of leaving an
                    // empty block.
                    if (issues.size() > 0) {
                        linearLayoutIssuesRootView.setVisibility(View.VISIBLE);

                        for (final IssuesResponse issue : issues) {
                            final LinearLayout linearLayoutIssue = (LinearLayout) getActivity()
                                    .getLayoutInflater().inflate(R.layout.fragment_place_info_issue_layout,
                                            linearLayoutIssuesRootView, false);

                            TextView numberIssue = (TextView) linearLayoutIssue.findViewById(R.id.numberIssue);
                            TextView statusIssue = (TextView) linearLayoutIssue.findViewById(R.id.statusIssue);

                            numberIssue.setText(getString(R.string.issues_place_issue_number,issue.getId()));
                            statusIssue.setText(issue.getState());
                            // Only the REJECTED and ACCEPTED states get a colour; any other state
                            // keeps the layout's default text colour.
                            if (issue.getState().equals(IssuesResponse.REJECTED)) {
                                statusIssue.setTextColor(getResources().getColor(R.color.red));
                            } else if (issue.getState().equals(IssuesResponse.ACCEPTED)) {
                                statusIssue.setTextColor(getResources().getColor(R.color.color_logo));
                            }

                            // Each row captures its own issue. The result code of
                            // ShowIssuesActivity brings control back to onActivityResult, which
                            // rebuilds this list.
                            linearLayoutIssue.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(getActivity(), ShowIssuesActivity.class);
                                    i.putExtra(ShowIssuesActivity.ISSUE_KEY, issue);
                                    i.putExtra(ShowIssuesActivity.ISSUE_BOOKING, booking);
                                    startActivityForResult(i, ShowIssuesActivity.REQUEST_CODE_SHOW_ISSUE);
                                }
                            });

                            linearLayoutIssuesRootView.addView(linearLayoutIssue);
                        }
                    } else {
                        linearLayoutIssuesRootView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Gives a 30-minute window that starts 10 minutes from now, for example 12:00 gives 12:10 to
     * 12:40.
     */
    private void initFilterTimeToNow() {
        mTimeStart = Calendar.getInstance();
        mTimeStart.add(Calendar.MINUTE, 10);
        mTimeEnd = Calendar.getInstance();
        mTimeEnd.add(Calendar.MINUTE, 40);
    }

    /**
     * Both values are epoch milliseconds.
     */
    private void initFilterTimeTo(long start, long end) {
        mTimeStart = Calendar.getInstance();
        mTimeStart.setTimeInMillis(start);
        mTimeEnd = Calendar.getInstance();
        mTimeEnd.setTimeInMillis(end);
    }

    /**
     * Asks the server for the place's free time slots. If one slot fully contains the current
     * window, the window is kept. Otherwise the window moves to the first slot that has room for
     * 30 minutes, and the user is told with a toast. It does nothing if the delegate has no
     * parking place.
     */
    private void checkAndCorrectFilterTime() {
        if(mItem.parkingPlace!=null) {
            timeSlotsProgress.setVisibility(View.VISIBLE);
            getSpiceManager().execute(new FreeTimeslotListRequest(mItem.parkingPlace.getId()), new ProgressErrorRequestListener<TimeSlot.TimeSlotList>(getActivity()) {
                // The value is 1800, in seconds, because the time-slot fields and the start, end
                // and now values below are all in seconds.
                private static final int MINUTES_30 = 30 * 60;

                @Override
                public void onNoNetwork() {
                    super.onNoNetwork();
                    timeSlotsProgress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                    super.onRequestFailure(statusCode, errorResponse);
                    timeSlotsProgress.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onRequestSuccess(TimeSlot.TimeSlotList timeSlots) {
                    super.onRequestSuccess(timeSlots);
                    timeSlotsProgress.setVisibility(View.INVISIBLE);

                    // The Calendars are converted to seconds to match TimeSlot.getStartAt and
                    // getEndAt.
                    long start = mTimeStart.getTimeInMillis() / 1000;
                    long end = mTimeEnd.getTimeInMillis() / 1000;
                    long now = System.currentTimeMillis() / 1000;

                    TimeSlot resultTimeSlot = null;
                    if (timeSlots != null) {
                        for (TimeSlot timeSlot : timeSlots) {
                            // The containment is strict on both ends, so a slot starting exactly
                            // at the window start does not match. A matching slot leaves the
                            // window and the views unchanged and shows no toast.
                            if (timeSlot.getStartAt() < start &&
                                    timeSlot.getEndAt() > end &&
                                    timeSlot.getEndAt() + MINUTES_30 > now) {
                                // bingo
                                resultTimeSlot = timeSlot;
                                break;
                            }
                        }
                        // This fallback runs only when no slot contains the window. It moves the
                        // window to the first slot in list order that passes the check, not to the
                        // nearest one.
                        if (resultTimeSlot == null && timeSlots.size() > 0) {
                            // select first timeSlot with enough space
                            for(TimeSlot timeSlot: timeSlots){
                                // The slot must end more than 1800 seconds after now and must last
                                // at least 1800 seconds. For example, a slot from 0 to 1800 passes
                                // the length check, but it also needs now to be below 0.
                                if(timeSlot.getEndAt() - MINUTES_30 > now && timeSlot.getEndAt()-timeSlot.getStartAt() >= MINUTES_30){
                                    // timeSlot has more than 30 minutes left time until end booking
                                    // and this timeSlot is longer than 30 minutes

                                    long placeStart = timeSlot.getStartAt() + 60 < now?now:timeSlot.getStartAt() + 60; // plus 1 minute
                                    mTimeStart.setTimeInMillis(placeStart*1000);
                                    mTimeEnd.setTimeInMillis((placeStart + MINUTES_30) * 1000);
                                    // Both Calendars go to DateTimePicker.roundToNextQuarter
                                    // before setFilterTimeViews shows them.
                                    DateTimePicker.roundToNextQuarter(mTimeStart, mTimeEnd);

                                    setFilterTimeViews();
                                    Toaster.showLong(getActivity(), R.string.checking_timeslots_autocomplete);
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Throws IllegalStateException unless the host is a BaseAppActivity, which the picker
     * listeners need. The start views pass true and the end views pass false, and all four views
     * share the same pair of Calendars.
     */
    private void initFilterViews(View rootView) {
        FragmentActivity fragmentActivity = getActivity();
        if (!(fragmentActivity instanceof BaseAppActivity)) {
            throw new IllegalStateException("Parent activity should be BaseAppActivity type");
        }
        BaseAppActivity activity = (BaseAppActivity) fragmentActivity;
        mTimeStartView = (TextView) rootView.findViewById(R.id.map_time_start);
        mTimeEndView = (TextView) rootView.findViewById(R.id.map_time_end);
        mDateStartView = (TextView) rootView.findViewById(R.id.map_date_start);
        mDateEndView = (TextView) rootView.findViewById(R.id.map_date_end);

        // Set up listeners
        DateTimePicker.OnDateTimeSetListener timeListener = new DateTimePicker.OnDateTimeSetListener() {

            // Asks for the place's data for the new window before the text is updated. The request
            // is asynchronous, so the labels change at once and the price follows when the
            // response arrives.
            @Override
            public void onDateTimeSet(String startStr, String endStr) {
                startGetPlaceInfoRequest();

                mTimeStartView.setText(startStr);
                mTimeEndView.setText(endStr);
            }

        };

        DateTimePicker.OnDateTimeSetListener dateListener = new DateTimePicker.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(String startDate, String endDate) {
                // Changing the date triggers the same place-info request as changing the time.
                startGetPlaceInfoRequest();

                mDateStartView.setText(startDate);
                mDateEndView.setText(endDate);
            }

        };

        mTimeStartView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(activity, mTimeStart, mTimeEnd, true, timeListener));
        mTimeEndView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(activity, mTimeStart, mTimeEnd, false, timeListener));
        mDateStartView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(activity, mTimeStart, mTimeEnd, true, dateListener));
        mDateEndView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(activity, mTimeStart, mTimeEnd, false, dateListener));

        // Fills the four labels from the Calendars as they are after onCreate.
        setFilterTimeViews();
    }

    /**
     * Uses the delegate id, which is the place id while no order exists, and the window in
     * seconds. On success the new place replaces the old one, the views are refreshed with a price
     * bounce, and the free slots are checked again, which may move the window once more.
     */
    private void startGetPlaceInfoRequest() {
        long id = mItem.getId();
        long start = mTimeStart.getTimeInMillis() / 1000;
        long end = mTimeEnd.getTimeInMillis() / 1000;
        getSpiceManager().execute(new ParkingPlaceRequest(id, start, end), new ProgressErrorRequestListener<ParkingPlace>(getActivity()) {
            @Override
            public void onRequestSuccess(ParkingPlace parkingPlace) {
                super.onRequestSuccess(parkingPlace);
                // update UI
                mItem.setParkingPlace(parkingPlace);
                updateViewsToCurrentPlaceItem(true);
                checkAndCorrectFilterTime();
            }
        });
    }


    /**
     * The licence plate and phone number are sent only while the book-another-person switch is on;
     * otherwise both are null. On success the returned order makes the delegate an order, and
     * payment mode starts with the provider dialog opened at once.
     */
    private void startBookingRequest() {
        long id = mItem.getId();
        long start = mTimeStart.getTimeInMillis() / 1000;
        long end = mTimeEnd.getTimeInMillis() / 1000;

        String plate = null;
        String phone = null;
        if (bookAnotherPerson.isChecked()) {
            plate = licencePlate.getText().toString();
            phone = phoneNumber.getText().toString();
        }
        final FragmentActivity activity = getActivity();
        getSpiceManager().execute(new CreateOrderRequest(activity, id, start, end, plate, phone),
                new ProgressErrorRequestListener<Order>(activity) {
                    @Override
                    public void onRequestSuccess(Order order) {
                        super.onRequestSuccess(order);
                        // update UI
                        mItem.setOrder(order);
                        switchToPaymentMode(true);
                    }
                });
    }

    /**
     * Locks the booking inputs and the window pickers. It then points the book button at
     * startPayment instead of the fragment's onClick, so a second tap pays rather than booking
     * again. animateAndAutoStart is true only right after a fresh booking.
     */
    private void switchToPaymentMode(boolean animateAndAutoStart) {
        licencePlate.setEnabled(false);
        phoneNumber.setEnabled(false);

        mTimeStartView.setEnabled(false);
        mDateStartView.setEnabled(false);
        mTimeEndView.setEnabled(false);
        mDateEndView.setEnabled(false);

        setStatus(STATUS_BOOKED);
        placeBook.setText(R.string.pay_now);
        placeBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPayment();
            }
        });
        if (animateAndAutoStart) {
            Animator.animateBounce(getActivity(), placeBook);
            startPayment();
        }
    }

    /**
     * Applies payment mode first and then overrides the button. Both callers pass false, so the
     * provider dialog is not opened again.
     */
    private void switchToPaymentMadeMode(boolean animateAndAutoStart) {
        switchToPaymentMode(animateAndAutoStart);
        bookAnotherPerson.setVisibility(View.GONE);

        if (booking) {
            placeBook.setBackgroundResource(R.drawable.btn_round_red);
            placeBook.setText(R.string.send_issue);
            placeBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
                    // The check is inclusive and in seconds. With startTime 1000 and endTime 2800,
                    // a time of 2800 opens the issue screen and 2801 shows the error toast. Inside
                    // the window nothing happens while orderId is still -1.
                    if (currentTime >= startTime && currentTime <= endTime) {
                        if (orderId != -1) {
                            Intent i = new Intent(getActivity(), PlaceIssueActivity.class);
                            i.putExtra(PlaceIssueActivity.ORDER_ID, orderId);
                            startActivityForResult(i, PlaceIssueActivity.REQUEST_CODE_ISSUE);
                        }
                    } else {
                        Toaster.showError(getActivity(), getString(R.string.issues_place_send_report_when_booked_time));
                    }
                }
            });
            shareData.setShare(getString(R.string.share_booking), urlImagePlace);
        } else {
            // In the owner layout the issue button, the owner name and its divider are all hidden.
            placeBook.setVisibility(View.GONE);
            name.setVisibility(View.GONE);
            nameDivider.setVisibility(View.GONE);
            shareData.setShare(getString(R.string.share_owner), urlImagePlace);
        }
    }

    /**
     * Does nothing unless an order exists. The dialog's item index is compared with the ordinals
     * of PurchaseOrderRequest.Provider, so the entries in R.array.payment_provider must follow the
     * enum's declaration order.
     */
    private void startPayment() {
        if (mItem.isOrder()) {
            new MaterialDialog.Builder(getActivity())
                    .negativeText(R.string.cancel)
                    .items(R.array.payment_provider)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                            if (i == PurchaseOrderRequest.Provider.paypal.ordinal()) {
                                // Paypal payments
                                startPaypalPayment();
                            } else if (i == PurchaseOrderRequest.Provider.dibs.ordinal()) {
                                // Dibs payments
                                startDibsPayment();
                            }
                        }
                    }).show();
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_PAY_DIBS, carrying either a proof or
     * an error string.
     */
    private void startDibsPayment() {
        DibsPaymentActivity.start(this, REQUEST_PAY_DIBS,
                mItem.getPaymentUid(),
                mItem.getCurrencyCode(),
                mItem.getPrice());
    }

    /**
     * Because an order exists here, getPrice returns the order amount. The place address is used
     * as the payment description, and the sale intent is used.
     */
    private void startPaypalPayment() {
        BigDecimal totalPrice = new BigDecimal(mItem.getPrice());

        PayPalPayment payment = new PayPalPayment(totalPrice, mItem.getCurrencyCode(), mItem.getAddress(), PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(getActivity(), PaymentActivity.class);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        startActivityForResult(intent, REQUEST_PAY_PAYPAL);
    }


    /**
     * Configures the PayPal service for the production environment, with card payments turned off
     * and the user remembered. It fails fast with IllegalArgumentException if the client id string
     * resource is missing or empty.
     */
    private void startPaypalService() {
        String paypalClientId = getString(R.string.paypal_client_id);
        if (TextUtils.isEmpty(paypalClientId)) {
            throw new IllegalArgumentException("No Paypal Client ID defined. Please do it in api.xml (paypal_client_id)");
        }
        final PayPalConfiguration paypalConfig = new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(paypalClientId)
                .acceptCreditCards(false)
                .rememberUser(true);
        Intent intent = new Intent(getActivity(), PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        getActivity().startService(intent);
    }

    /**
     * Stops the service started in onCreate; onDestroy calls it.
     */
    private void stopPaypalService() {
        final Intent intent = new Intent(getActivity(), PayPalService.class);
        getActivity().stopService(intent);
    }

    /**
     * Results from both issue screens refresh the issue list whatever their result code. Payment
     * results lead to confirmPayment only on success; every other outcome shows an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PlaceIssueActivity.REQUEST_CODE_ISSUE ||
                requestCode == ShowIssuesActivity.REQUEST_CODE_SHOW_ISSUE) {
            //update the linearIssuesRootView
            setIssues();
        } else if (requestCode == REQUEST_PAY_PAYPAL) {
            if (resultCode == Activity.RESULT_OK) {
                // A null confirmation with RESULT_OK does nothing and shows no message.
                PaymentConfirmation confirm = data.getParcelableExtra(
                        PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    // toString(4) can throw JSONException. Because the payment id is read after
                    // that call, such a failure also skips confirmPayment.
                    try {
                        Log.i("paymentExample", confirm.toJSONObject().toString(4));
                        // The PayPal payment id becomes the proof string that is sent to the
                        // server and saved locally.
                        String proof = confirm.getProofOfPayment().getPaymentId();

                        confirmPayment(proof, PurchaseOrderRequest.Provider.paypal);

                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.");
                showError(R.string.error_payment_canceled);
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Log.i("paymentExample", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
                showPaypalError();
            } else {
                showPaypalError();
            }
        } else if (requestCode == REQUEST_PAY_DIBS) {
            if (resultCode == Activity.RESULT_OK) {
                // The dibs activity returns its proof in the ARG_PROOF extra.
                confirmPayment(data.getStringExtra(DibsPaymentActivity.ARG_PROOF), PurchaseOrderRequest.Provider.dibs);
            } else {
                // The message falls back to a generic dibs error when there is no result intent or
                // its error extra is empty.
                String error = null;
                if (data != null) {
                    error = data.getStringExtra(DibsPaymentActivity.ARG_ERROR);
                }
                if (TextUtils.isEmpty(error)) {
                    error = getString(R.string.payment_dibs_error);
                }
                Toaster.showError(getActivity(), error);
            }
        }
    }

    /**
     * Any resource id of 0 or less is replaced by the generic payment error message;
     * showPaypalError relies on this by passing 0.
     */
    public void showError(int messageRes) {
        if (messageRes > 0) {
            Toaster.showError(getActivity(), messageRes);
        } else {
            messageRes = R.string.error_payment_error;
            Toaster.showError(getActivity(), messageRes);
        }
    }

    public void showPaypalError() {
        showError(0);
    }

    /**
     * Starts two asynchronous jobs at once: the server purchase request and a local insert of the
     * proof. The server's success callback deletes the saved row using mProofSavedId, which the
     * insert callback fills in.
     */
    private void confirmPayment(String proof, PurchaseOrderRequest.Provider provider) {
        final FragmentActivity activity = getActivity();
        // Because an order exists, mItem.getId() is the order id here.
        getSpiceManager().execute(new PurchaseOrderRequest(activity, mItem.getId(), provider, proof),
                new ProgressErrorRequestListener<Order>(activity) {
                    @Override
                    public void onRequestSuccess(Order order) {
                        super.onRequestSuccess(order);
                        // update UI
                        orderId = order.getId();
                        startTime = order.getStartAt();
                        endTime = order.getEndAt();
                        mItem.setOrder(order);

                        // order paid successfully - delete proof of payment until next time
                        final Activity currentActivity = getActivity();
                        // The activity may be gone by the time the response arrives. In that case
                        // the proof row is not deleted and the UI is not touched.
                        if (currentActivity != null) {
                            final ContentResolver contentResolver = currentActivity.getContentResolver();
                            new DeleteProofAfterConfirmAsyncHandler(contentResolver, mProofSavedId).start();
                            Toaster.showLong(currentActivity, R.string.payment_received);
                            switchToPaymentMadeMode(false);
                        }
                    }
                });

        final SaveProofAsyncHandler.SaveCompleteListener listener = new SaveProofAsyncHandler.SaveCompleteListener() {
            @Override
            public void onSaveComplete(long proofId) {
                mProofSavedId = proofId;
            }
        };
        // Uses the activity captured at the start of the method, not the one at callback time.
        new SaveProofAsyncHandler(activity.getContentResolver(), proof, mItem.getId(), provider, listener).start();
    }

    /**
     * Stops the PayPal service before the base class tears the fragment down.
     */
    @Override
    public void onDestroy() {
        stopPaypalService();
        super.onDestroy();
    }

    /**
     * The badge background must be a LevelListDrawable, or the cast fails. Any status not listed
     * leaves the badge visibility as it was and sets the level to 0.
     */
    private void setStatus(int status) {
        int level = 0;

        switch (status) {
            case STATUS_UNBOOKED:
                placeBookedStatus.setVisibility(View.GONE);
                break;
            case STATUS_BOOKED:
                placeBookedStatus.setText(R.string.booked);
                placeBookedStatus.setVisibility(View.VISIBLE);
                level = 1;
                break;
            case STATUS_BOOKED_BEFORE:
                placeBookedStatus.setText(R.string.booked_before);
                placeBookedStatus.setVisibility(View.VISIBLE);
                level = 0;
                break;
        }
        LevelListDrawable levelListDrawable = (LevelListDrawable) placeBookedStatus.getBackground();
        levelListDrawable.setLevel(level);
    }

    /**
     * Fills all four picker labels from the Calendars using the shared time and date formats.
     */
    private void setFilterTimeViews() {
        Date start = mTimeStart.getTime();
        Date end = mTimeEnd.getTime();
        mTimeStartView.setText(Formatter.TIME_FORMAT.format(start));
        mTimeEndView.setText(Formatter.TIME_FORMAT.format(end));
        mDateStartView.setText(Formatter.DATE_FORMAT.format(start));
        mDateEndView.setText(Formatter.DATE_FORMAT.format(end));
    }

    private ImageView stateHasCharger;
    private TextView address;
    private TextView placeHeight;
    private TextView placeWidth;
    private TextView placeDistance;
    private TextView placeBookedStatus;
    private TextView price;
    private SwitchCompat bookAnotherPerson;
    private MaterialEditText licencePlate;
    private MaterialEditText phoneNumber;

    /**
     * Container for the issue rows; setIssues clears and rebuilds it on every call.
     */
    private LinearLayout linearLayoutIssuesRootView;

    /**
     * The book button and the route button both start out on this fragment's onClick. Turning the
     * another-person switch off also clears the plate and phone fields, so old values do not stay
     * in the hidden inputs.
     */
    private void initViews(View view) {
        final FloatingActionButton route = (FloatingActionButton) view.findViewById(R.id.action_route);
        placeBook = (Button) view.findViewById(R.id.place_book);
        price = (TextView) view.findViewById(R.id.price);
        address = (TextView) view.findViewById(R.id.address);
        placeHeight = (TextView) view.findViewById(R.id.place_height);
        placeWidth = (TextView) view.findViewById(R.id.place_width);
        placeDistance = (TextView) view.findViewById(R.id.place_distance);
        placeBookedStatus = (TextView) view.findViewById(R.id.place_booked_status);
        bookAnotherPerson = (SwitchCompat) view.findViewById(R.id.place_book_another_person_switch);
        licencePlate = (MaterialEditText) view.findViewById(R.id.licence_plate);
        phoneNumber = (MaterialEditText) view.findViewById(R.id.phone_number);
        imageView = (ImageView) view.findViewById(R.id.image);
        timeSlotsProgress = (TextView) view.findViewById(R.id.timeslots_progress);

        linearLayoutIssuesRootView = (LinearLayout) view.findViewById(R.id.issues);
        stateHasCharger = (ImageView) view.findViewById(R.id.state_has_charger);
        nameDivider = view.findViewById(R.id.divider1);
        name = (TextView) view.findViewById(R.id.name);
        description = (TextView) view.findViewById(R.id.description);
        placeBook.setOnClickListener(this);
        bookAnotherPerson.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Animator.animateReveal(isChecked, licencePlate, phoneNumber);
                if (!isChecked) {
                    licencePlate.setText(null);
                    phoneNumber.setText(null);
                }
            }

        });
        route.setOnClickListener(this);
        // The first fill has no price bounce; later refreshes from startGetPlaceInfoRequest pass
        // true.
        updateViewsToCurrentPlaceItem(false);
    }

    /**
     * Fills every place field from the delegate, so it reflects either the order's place or the
     * plain place. It is called again whenever the place data is replaced.
     */
    private void updateViewsToCurrentPlaceItem(boolean animatePrice) {
        price.setText(Formatter.formatPrice(mItem.getCurrencyCode(), mItem.getPrice()));
        if (animatePrice) {
            Animator.animateBounce(getActivity(), price);
        }
        address.setText(mItem.getAddress());
        float length = mItem.getLength();
        // The length value is shown in the place_height view, with the same format string as the
        // width.
        placeHeight.setText(getString(R.string.width_height_format_cm, length));

        float width = mItem.getWidth();
        placeWidth.setText(getString(R.string.width_height_format_cm, width));

        final Location currentLocation = LoginManager.getUserLocation();
        if (currentLocation != null) {
            // calculate distance from parking place to current user location
            Location placeLocation = new Location(LocationManager.PASSIVE_PROVIDER);
            placeLocation.setLatitude(mItem.getLatitude());
            placeLocation.setLongitude(mItem.getLongitude());

            // distanceTo returns metres, and dividing by 1000 gives kilometres, so 2500 m is shown
            // as 2.5.
            float distance = currentLocation.distanceTo(placeLocation) / 1000;
            placeDistance.setText(getString(R.string.distance_format_km, distance));
        } else {
            //no current user location - hide the distance view
            placeDistance.setVisibility(View.GONE);
        }
        // Falls back to the unknown-user text when neither the order nor the place has a user.
        String userName;
        if (mItem.getUserName() == null) {
            userName = getString(R.string.error_user_unknown);
        } else {
            userName = mItem.getUserName();
        }
        // Builds styled text with the user name on one line in large black type and the owner
        // label on the next line.
        CharSequence text = Kirai.from("{user}<br/>{owner}")
                .put(Piece.put("user", userName).big().color("#000000"))
                .put(Piece.put("owner", getString(R.string.owner)))
                .format();
        name.setText(text);
        description.setText(mItem.getDetails());

        Photo image = mItem.getPhoto();
        if (image != null) {
            urlImagePlace = image.getOriginal();
            // Downloads the original photo to a file first. That file is then shown in the image
            // view and its path is given to ShareData.
            Glide.with(this).load(urlImagePlace).downloadOnly(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                    if (resource != null) {
                        Glide.with(PlaceInfoFragment.this).load(resource).into(imageView);
                        shareData.setPathImage(resource.getAbsolutePath());
                    }
                }
            });
        }
        // Runs before the download finishes, so it uses the URL already set or null. Payment-made
        // mode later replaces this share text.
        shareData.setShare(getString(R.string.share_no_booking), urlImagePlace);

        LevelListDrawable drawable = (LevelListDrawable) stateHasCharger.getDrawable();
        // Charger icon level 1 means the place has a charger and 0 means it does not.
        drawable.setLevel(mItem.hasCharger() ? 1 : 0);
    }

    /**
     * The book button reaches this only while no payment mode has replaced its listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_route:
                // The route is built from the place and the order, and either of them may be null.
                DirectionsUtil.launchDirectionsOrMapsActivity(getActivity(),
                        mItem.parkingPlace,
                        mItem.order);
                break;
            case R.id.place_book:
                startBookingRequest();
                break;
        }
    }

    /**
     * Throws ClassCastException when the host activity does not implement ShareData.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            shareData = (ShareData) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the detached activity.
        shareData = null;
    }

    /**
     * setShare receives a description text and the image URL, which may be null. setPathImage
     * receives the local file path of the downloaded photo.
     */
    public interface ShareData {
        void setShare(String description, String linkImage);

        void setPathImage(String path);
    }

    /**
     * Asynchronous proof of payment removal from database when it's not needed anymore
     * (new payment has been successfully sent to PrineRix server and confirmed)
     */
    public static class DeleteProofAfterConfirmAsyncHandler extends AsyncQueryHandler {
        /**
         * The local row id returned when the proof was inserted.
         */
        private long proofId;

        public DeleteProofAfterConfirmAsyncHandler(ContentResolver cr, long proofId) {
            super(cr);
            this.proofId = proofId;
        }

        /**
         * Deletes the proof_of_payment row whose _id equals proofId. Token 0 and a null cookie are
         * used because no completion callback is handled.
         */
        public void start() {
            String selection = "_id = ?";
            String[] args = new String[]{String.valueOf(proofId)};
            startDelete(0, null,
                    PrineRixProvider.contentUri("proof_of_payment"),
                    selection,
                    args);
        }
    }

    /**
     * Asynchronous proof of payment save to database then it's not confirmed yet.
     */
    private static class SaveProofAsyncHandler extends AsyncQueryHandler {
        private String proof;
        private long orderId;
        /**
         * userId is read from LoginManager when the handler is created and may be null, since it
         * is a boxed Long.
         */
        private Long userId;
        private final PurchaseOrderRequest.Provider provider;
        /**
         * The listener is held weakly, so the handler does not keep the fragment's anonymous
         * listener alive. If the listener has been collected, the saved id is dropped.
         */
        private final WeakReference<SaveCompleteListener> listenerRef;

        public SaveProofAsyncHandler(ContentResolver cr, String proof, long orderId, PurchaseOrderRequest.Provider provider, SaveCompleteListener listener) {
            super(cr);
            this.proof = proof;
            this.orderId = orderId;
            this.provider = provider;
            this.listenerRef = new WeakReference<>(listener);
            userId = LoginManager.getUserId();
        }

        /**
         * Notified with the id of the saved proof of payment.
         */
        public interface SaveCompleteListener {
            void onSaveComplete(long proofId);
        }

        /**
         * Stores the proof with its order, the provider's enum ordinal and the user, so a proof
         * can be matched with its order later.
         */
        void start() {
            ContentValues values = new ContentValues(1);
            values.put("proof_of_payment", proof);
            values.put("order_id", orderId);
            values.put("provider_id", provider.ordinal());
            values.put("user_id", userId);

            startInsert(0, null, PrineRixProvider.contentUri("proof_of_payment"), values);
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            super.onInsertComplete(token, cookie, uri);
            // ContentUris.parseId reads the last path segment of the returned URI as the new row
            // id.
            long proofId = ContentUris.parseId(uri);
            SaveCompleteListener listener = listenerRef.get();
            if (listener != null) {
                listener.onSaveComplete(proofId);
            }
        }
    }

    /**
     * Merges an order and a parking place behind one set of getters. Setting an order also
     * replaces the place with the order's place, so the place-based getters still work once an
     * order exists.
     */
    private static class OrderPlaceDelegate {
        private Order order;
        private ParkingPlace parkingPlace;

        public boolean isOrder() {
            return order != null;
        }

        public void setOrder(Order order) {
            this.order = order;
            this.parkingPlace = order.getParkingPlace();
        }

        public void setParkingPlace(ParkingPlace parkingPlace) {
            this.parkingPlace = parkingPlace;
        }

        public long getId() {
            // Returns the order id once an order is set and the place id before that. Booking and
            // place-info requests use the place id, and purchase requests use the order id.
            return order == null ? parkingPlace.getId() : order.getId();
        }

        public String getCurrencyCode() {
            return parkingPlace.getCurrencyCode();
        }

        /**
         * Returns the order amount when an order exists. Otherwise it returns the place price, or
         * the daily price when the price is 0; for example, price 0 and daily price 150 give 150.
         */
        public float getPrice() {
            return order != null ? order.getAmount() : (
                    parkingPlace.getPrice().floatValue() != 0 ?
                            parkingPlace.getPrice() :
                            parkingPlace.getDailyPrice()).floatValue();
        }

        public String getAddress() {
            return parkingPlace.getAddress();
        }

        public Float getLength() {
            return parkingPlace.getLengthInM();
        }

        public Float getWidth() {
            return parkingPlace.getWidthInM();
        }

        public double getLatitude() {
            return parkingPlace.getLatitude();
        }

        public double getLongitude() {
            return parkingPlace.getLongitude();
        }

        /**
         * Reads the user from the order when one exists, otherwise from the place, and returns
         * null when that user is missing.
         */
        public String getUserName() {
            String userName = null;
            if (order != null) {
                if (order.getUser() != null) {
                    userName = order.getUser().toString();
                }
            } else {
                if (parkingPlace.getUser() != null) {
                    userName = parkingPlace.getUser().toString();
                }
            }
            return userName;
        }

        public String getDetails() {
            return parkingPlace.getDetails();
        }

        public Photo getPhoto() {
            return parkingPlace.getPhoto();
        }

        /**
         * Only valid once an order is set; onCreateView calls it only after isOrder returns true.
         */
        public long getPurchasedAt() {
            return order.getPurchasedAt();
        }

        /**
         * Needs an order; startDibsPayment is reached only from startPayment, which checks
         * isOrder.
         */
        public String getPaymentUid() {
            return order.getPaymentUid();
        }

        public boolean hasCharger() {
            return parkingPlace.getHasElectricityCharger();
        }
    }
}
