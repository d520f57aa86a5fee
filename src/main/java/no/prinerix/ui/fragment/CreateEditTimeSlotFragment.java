/*
 * Runs a dialog in which the host creates, edits or deletes time slots for one place; for new
 * slots it can instead send a series of create requests that repeat daily, on chosen weekdays, or
 * monthly. The factory arguments decide the mode: a time slot ID starts a cursor loader whose row
 * fills the shared start and end calendars and the price field. The toolbar's save item reads
 * those calendars and the validated price, builds TimeSlot objects in epoch seconds, and runs
 * update or create requests through the spice manager; delete goes the same way. Successful
 * requests report to the host activity, which onAttach requires to implement
 * OnTimeSlotSaveListener, and then dismiss the dialog; a repeat save does so only after its last
 * create request succeeds.
 */
package no.prinerix.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.network.FragmentProgressErrorRequestListener;
import no.prinerix.network.request.CreateTimeslotRequest;
import no.prinerix.network.request.DeleteTimeslotRequest;
import no.prinerix.network.request.UpdateTimeslotRequest;
import no.prinerix.ui.DateTimePicker;
import no.prinerix.ui.EmptyValidator;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.base.BaseAppDialogFragment;

import solutions.rii.bootstrap.util.Formatter;

/**
 * Fragment to create or edit the time slots.
 */
public class CreateEditTimeSlotFragment extends BaseAppDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Argument keys. onCreate treats the mere presence of the time slot key as edit mode, so the
     * choice of newInstance overload selects the mode.
     */
    private static final String ARG_TIMESLOT_ID = "timeslot_id";
    private static final String ARG_PLACE_ID = "place_id";

    // Views.
    private TextView mTimeStartView;
    private TextView mDateStartView;
    private TextView mTimeEndView;
    private TextView mDateEndView;
    /**
     * Shows the last date of a repeat series; it is editable only while the repeat checkbox is
     * checked.
     */
    private TextView mRepeatDateView;
    // View Label Repeat
    private TextView lRepeat;
    private TextView lRepeatDate;
    // View Spinner
    private Spinner mRepeatModeSpinner;


    /**
     * Weekday toggles read only by the weekly repeat. They are enabled only while spinner position
     * 1 is selected, and they are unchecked whenever the checkbox or another spinner position
     * disables them.
     */
    private ToggleButton Mon, Tue, Wed, Thu, Fri, Sat, Sun;


    private MaterialEditText mPriceView;

    // Data.
    private long mPlaceId;
    /**
     * Read only in edit mode, where it feeds the loader URI, the update request and the delete
     * request.
     */
    private long mTimeSlotId;
    /**
     * Start and end of the slot. These Calendar objects are created once in initFilterTimeToNow
     * and handed to the pickers. Later code therefore mutates them in place rather than replacing
     * them, which keeps the pickers and this fragment on the same objects.
     */
    private Calendar mTimeStart;
    private Calendar mTimeEnd;
    /**
     * Set to the loaded end time in edit mode.
     */
    private Calendar mRepeatTill;
    /**
     * The host activity, cast in onAttach and cleared in onDetach; every success callback calls it
     * before dismissing.
     */
    private OnTimeSlotSaveListener mListener;
    /**
     * True when the arguments carry a time slot ID. It selects the toolbar menu and makes save
     * send an update, ignoring any repeat settings.
     */
    private boolean mEditMode = false;
    /**
     * Mirrors the repeat checkbox. Save checks it only in create mode, and the date listener uses
     * it to decide where a picked end date is shown.
     */
    private boolean mRepeatEnabled;

    CheckBox mRepeatCheckBox;

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @param timeSlotId Time slot ID.
     * @param placeId    Place ID.
     * @return A new instance of fragment CreateEditTimeSlotFragment.
     */
    public static CreateEditTimeSlotFragment newInstance(long timeSlotId, long placeId) {
        // Edit mode: both IDs go into the arguments, so onCreate finds the time slot key and
        // starts the loader.
        CreateEditTimeSlotFragment fragment = new CreateEditTimeSlotFragment();
        Bundle args = new Bundle(2);
        args.putLong(ARG_TIMESLOT_ID, timeSlotId);
        args.putLong(ARG_PLACE_ID, placeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this factory method to create a new instance of this fragment
     * using the provided parameters.
     *
     * @param placeId Place ID.
     * @return A new instance of fragment CreateEditTimeSlotFragment.
     */
    public static CreateEditTimeSlotFragment newInstance(long placeId) {
        // Create mode: without the time slot key, mTimeSlotId stays 0 and no loader starts.
        CreateEditTimeSlotFragment fragment = new CreateEditTimeSlotFragment();
        Bundle args = new Bundle(1);
        args.putLong(ARG_PLACE_ID, placeId);
        fragment.setArguments(args);
        return fragment;
    }

    //region Lifecycle management.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No dialog title; the layout's toolbar provides the navigation and menu instead.
        setStyle(STYLE_NO_TITLE, 0);

        if (getArguments() != null) {
            mPlaceId = getArguments().getLong(ARG_PLACE_ID);
            mEditMode = getArguments().containsKey(ARG_TIMESLOT_ID);
            if (mEditMode) {
                mTimeSlotId = getArguments().getLong(ARG_TIMESLOT_ID);
                // Loader 0 queries the time slot row. Its result arrives in onLoadFinished, which
                // writes into the calendars and views set up in onCreateView.
                getLoaderManager().initLoader(0, Bundle.EMPTY, this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (false), because the dialog fragment adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_create_edit_time_slot, container, false);

        // Initiate views.

        mTimeStartView = (TextView) view.findViewById(R.id.map_time_start);
        mDateStartView = (TextView) view.findViewById(R.id.map_date_start);
        mTimeEndView = (TextView) view.findViewById(R.id.map_time_end);
        mDateEndView = (TextView) view.findViewById(R.id.map_date_end);

        mRepeatDateView =  (TextView) view.findViewById(R.id.repeat_date_end);

        lRepeat = (TextView) view.findViewById(R.id.repeat_label);
        lRepeatDate = (TextView) view.findViewById(R.id.repeat_enddate_label);

        mRepeatModeSpinner = (Spinner) view.findViewById(R.id.spinner);
        mPriceView = (MaterialEditText) view.findViewById(R.id.price);
        Sun = (ToggleButton) view.findViewById(R.id.toogleSu);
        Mon = (ToggleButton) view.findViewById(R.id.toogleM);
        Tue = (ToggleButton) view.findViewById(R.id.toogleTu);
        Wed = (ToggleButton) view.findViewById(R.id.toogleW);
        Thu = (ToggleButton) view.findViewById(R.id.toogleTh);
        Fri = (ToggleButton) view.findViewById(R.id.toogleF);
        Sat = (ToggleButton) view.findViewById(R.id.toogleSa);


        // Add validators.
        EmptyValidator emptyValidator = new EmptyValidator(getString(R.string.error_field_required));
        // The price must not be empty. saveTimeSlot calls validate() before parsing, and a parse
        // failure shows a separate error.
        mPriceView.addValidator(emptyValidator);

        // Load currency.
        TextView currency = (TextView) view.findViewById(R.id.currency);
        // The currency label comes from the logged-in user's currency code.
        currency.setText(LoginManager.getUser().getCurrency().getCode());


        // Repeat controls start disabled and mRepeatEnabled starts false, matching an unchecked
        // repeat checkbox.
        mRepeatModeSpinner.setEnabled(false);
        mRepeatEnabled =  false;
        mRepeatDateView.setEnabled(false); // disable till repeat is checked

        Sun.setEnabled(false);
        Mon.setEnabled(false);
        Tue.setEnabled(false);
        Wed.setEnabled(false);
        Thu.setEnabled(false);
        Fri.setEnabled(false);
        Sat.setEnabled(false);


        mRepeatCheckBox = (CheckBox) view.findViewById(R.id.checkBox);

        // Checking repeat switches the end date over to the repeat end date view, since every
        // occurrence ends on its own start day. Unchecking restores the single end date and clears
        // and disables the weekday toggles.
        mRepeatCheckBox.setOnCheckedChangeListener( new  CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {

                // enable View when checked
                if (isChecked) {
                    mRepeatModeSpinner.setEnabled(true);
                    mRepeatDateView.setEnabled(true);
                    mDateEndView.setEnabled(false);
                    // The mode resets to daily (position 0) each time repeat is checked.
                    mRepeatModeSpinner.setSelection(0);
                    mRepeatEnabled = true;
                }
                else { // when unchecked disable views
                    mRepeatModeSpinner.setEnabled(false);
                    mRepeatDateView.setEnabled(false);
                    mDateEndView.setEnabled(true);
                    mRepeatEnabled = false;

                    Sun.setEnabled(false);
                    Mon.setEnabled(false);
                    Tue.setEnabled(false);
                    Wed.setEnabled(false);
                    Thu.setEnabled(false);
                    Fri.setEnabled(false);
                    Sat.setEnabled(false);

                    Sun.setChecked(false);
                    Mon.setChecked(false);
                    Tue.setChecked(false);
                    Wed.setChecked(false);
                    Thu.setChecked(false);
                    Fri.setChecked(false);
                    Sat.setChecked(false);

                }


                // Click Event for Spinner
                mRepeatModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Installed again on every checkbox change, replacing the previous spinner
                    // listener.
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        // Position 1 is the weekly mode, the only one that uses the weekday
                        // toggles. Daily (0) and monthly (2) disable and clear them, so stale
                        // checks cannot affect a later weekly save.
                        if (position == 1) {

                            Sun.setEnabled(true);
                            Mon.setEnabled(true);
                            Tue.setEnabled(true);
                            Wed.setEnabled(true);
                            Thu.setEnabled(true);
                            Fri.setEnabled(true);
                            Sat.setEnabled(true);

                        }
                        else { // other repeat modes disable and clear the day toggles

                            Sun.setEnabled(false);
                            Mon.setEnabled(false);
                            Tue.setEnabled(false);
                            Wed.setEnabled(false);
                            Thu.setEnabled(false);
                            Fri.setEnabled(false);
                            Sat.setEnabled(false);

                            Sun.setChecked(false);
                            Mon.setChecked(false);
                            Tue.setChecked(false);
                            Wed.setChecked(false);
                            Thu.setChecked(false);
                            Fri.setChecked(false);
                            Sat.setChecked(false);

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });
            }
        });





        // Setup menu.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // One toolbar, two menus: edit mode inflates the edit menu and create mode the create
        // menu. The click handler below handles the save and delete IDs whichever menu was
        // inflated.
        toolbar.inflateMenu(mEditMode ? R.menu.menu_edit_time_slot : R.menu.menu_create_time_slot);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handled = true;
                //noinspection SimplifiableIfStatement
                int id = menuItem.getItemId();
                if (id == R.id.action_save) {
                    saveTimeSlot();
                } else if (id == R.id.action_delete) {
                    deleteTimeSlot();
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        // The navigation icon closes the dialog without saving.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Initiate filter.
        initFilterViews();
        // initFilterViews has just created the calendars and shown them, so the view is returned
        // already filled with the initial times.
        return view;
    }




    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Delegates unchanged; the title is already suppressed by setStyle in onCreate.
        return super.onCreateDialog(savedInstanceState);

    }

    /**
     * Delete time slot.
     */
    private void deleteTimeSlot() {
        // Deletes the slot identified by mPlaceId and mTimeSlotId. Only the edit flow sets
        // mTimeSlotId; in create mode it is 0.
        DeleteTimeslotRequest request = new DeleteTimeslotRequest(getActivity(), mPlaceId, mTimeSlotId);
        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<Integer>(this) {
            @Override
            public void onRequestSuccess(Integer integer) {
                super.onRequestSuccess(integer);
                // On success the host is told first, and only then does the dialog close; this is
                // the only place the delete path dismisses.
                mListener.onTimeSlotDeleted();
                dismiss();
            }
        });
    }

    /**
     * Counts down the create requests of a repeat save. The last success notifies the listener and
     * closes the dialog.
     */
    private void onRepeatedSlotSaved(int[] pending) {
        // pending is a one-element array so that the anonymous listeners and this method share and
        // change the same count. For example, three create requests raise it to 3, and the third
        // success brings it to 0. If a request fails, the count never reaches 0.
        if (--pending[0] == 0) {
            mListener.onTimeSlotSaved();
            dismiss();
        }
    }

    /**
     * Save time slot.
     */
    private void saveTimeSlot() {
        // Reset errors.
        mPriceView.setError(null);

        // validate() runs the empty validator. When it fails, the try block returns without
        // sending anything and without setting the integer error, so the validator's own message
        // stays.
        boolean priceValid = mPriceView.validate();

        try {
            if (priceValid) {
                // Parsing can throw NumberFormatException or ParseException. Both fall through to
                // the catch blocks and the error below, and because parsing comes before any
                // request, nothing is sent.
                float parsedPrice = Formatter.parsePrice(mPriceView.getText().toString());

                TimeSlot timeSlot = new TimeSlot();

                // TimeSlot times are whole epoch seconds, so the calendars' milliseconds are
                // truncated.
                timeSlot.setStartAt(mTimeStart.getTimeInMillis() / 1000);
                timeSlot.setEndAt(mTimeEnd.getTimeInMillis() / 1000);
                timeSlot.setPrice(parsedPrice);

                // Edit mode is checked before repeat, so an edit always sends exactly one update,
                // whatever the repeat controls show.
                if (mEditMode) {
                    timeSlot.setId(mTimeSlotId);
                    UpdateTimeslotRequest request = new UpdateTimeslotRequest(getActivity(), mPlaceId, mTimeSlotId, timeSlot);
                    getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<Integer>(this) {
                        @Override
                        public void onRequestSuccess(Integer o) {
                            super.onRequestSuccess(o);
                            mListener.onTimeSlotSaved();
                            dismiss();
                        }
                    });
                } else if (mRepeatEnabled) {
                    // The occurrences advance mTimeStart; it is set back to the picked start after
                    // them, so a save that failed can be sent again from the same start.
                    final long pickedStart = mTimeStart.getTimeInMillis();
                    // Create requests not yet succeeded. The last success closes the dialog, so a
                    // failure keeps it open, and a weekly repeat with no day checked saves nothing.
                    final int[] pending = {0};

                    /**
                     * Repeat Daily cases ...
                     */
                    if (mRepeatModeSpinner.getSelectedItemPosition() == 0) {
                        Calendar occurrenceEnd = Calendar.getInstance();

                        // Whole days between the picked start and end, truncated: a range of 2
                        // days 23 hours gives 2, and the loop below then sends 3 requests.
                        long diff = mTimeEnd.getTimeInMillis() - mTimeStart.getTimeInMillis();
                        long days = diff / DateUtils.DAY_IN_MILLIS;

                        // The cap bounds the series to 31 requests (days 30 down to 0). For
                        // example, a 45-day range sends 31 daily slots and shows the toast.
                        if (days >30){
                            days = 30;
                            Toast.makeText(getActivity().getApplicationContext(), "Recurrences are not exceed more than 30",
                                    Toast.LENGTH_LONG).show();
                        }

                        // One create request per day; the dialog closes once all of them succeeded.
                        for (long remaining = days; remaining>=0;remaining--) {

                            final TimeSlot occurrence = new TimeSlot();

                            // occurrenceEnd takes the date of the current occurrence and the hour
                            // and minute of mTimeEnd, so every occurrence ends on the day it
                            // starts. For example, a start of 08:00 on the 1st and an end of 17:30
                            // on the 4th give four slots, 08:00 to 17:30, on the 1st to the 4th.
                            // Seconds and milliseconds stay as they were when occurrenceEnd was
                            // created.
                            occurrenceEnd.set( Calendar.YEAR,mTimeStart.get(Calendar.YEAR));
                            occurrenceEnd.set( Calendar.MONTH,mTimeStart.get(Calendar.MONTH));
                            occurrenceEnd.set( Calendar.DATE,mTimeStart.get(Calendar.DATE));

                            occurrenceEnd.set(Calendar.HOUR_OF_DAY,mTimeEnd.get(Calendar.HOUR_OF_DAY));
                            occurrenceEnd.set(Calendar.MINUTE,mTimeEnd.get(Calendar.MINUTE));

                            // The start keeps the full picked time of day, while the end takes
                            // only the hour and minute from mTimeEnd.
                            occurrence.setStartAt(mTimeStart.getTimeInMillis()/1000);
                            occurrence.setEndAt(occurrenceEnd.getTimeInMillis()/1000);
                            occurrence.setPrice(parsedPrice);

                            // mTimeStart itself is advanced one day per occurrence, and set back to
                            // the picked start after the repeat save.
                            mTimeStart.add(Calendar.DATE,1);

                            // occurrence is a fresh object on each pass, so each request carries
                            // its own start and end even though occurrenceEnd and mTimeStart are
                            // reused.
                            CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                            // Counted before execute, so the counter always equals the number of
                            // requests sent and not yet succeeded.
                            pending[0]++;
                            getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                @Override
                                public void onRequestSuccess(TimeSlot o) {
                                    super.onRequestSuccess(o);
                                    onRepeatedSlotSaved(pending);



                                }
                            });

                        }
                    }


                    /**
                     * Repeat week cases ...
                     */

                    if (mRepeatModeSpinner.getSelectedItemPosition() == 1) {

                        // Weekly mode walks the same day range as daily mode, with the same 30-day
                        // cap, but sends a slot only for days whose weekday toggle is checked.
                        Calendar occurrenceEnd = Calendar.getInstance();

                        long diff = mTimeEnd.getTimeInMillis() - mTimeStart.getTimeInMillis();
                        long days = diff / DateUtils.DAY_IN_MILLIS;

                        if (days >30){
                            days = 30;
                            Toast.makeText(getActivity().getApplicationContext(), "Recurrences are not exceed more than 30",
                                    Toast.LENGTH_LONG).show();
                        }

                        // One pass per calendar day from the start, days + 1 passes in all.
                        for (long remaining = days; remaining>=0;remaining--) {



                            final TimeSlot occurrence = new TimeSlot();

                            occurrenceEnd.set( Calendar.YEAR,mTimeStart.get(Calendar.YEAR));
                            occurrenceEnd.set( Calendar.MONTH,mTimeStart.get(Calendar.MONTH));
                            occurrenceEnd.set( Calendar.DATE,mTimeStart.get(Calendar.DATE));

                            occurrenceEnd.set(Calendar.HOUR_OF_DAY,mTimeEnd.get(Calendar.HOUR_OF_DAY));
                            occurrenceEnd.set(Calendar.MINUTE,mTimeEnd.get(Calendar.MINUTE));

                            occurrence.setStartAt(mTimeStart.getTimeInMillis()/1000);
                            occurrence.setEndAt(occurrenceEnd.getTimeInMillis()/1000);
                            occurrence.setPrice(parsedPrice);

                            // DAY_OF_WEEK of the current occurrence picks the toggle to consult.
                            // For example, a start on a Wednesday with a 10-day range looks at 11
                            // days, from that Wednesday through the Saturday of the following
                            // week.
                            int dayOfWeek = mTimeStart.get(Calendar.DAY_OF_WEEK);
                            switch(dayOfWeek) {
                                case Calendar.SUNDAY:
                                    if(Sun.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.MONDAY:

                                    if(Mon.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.TUESDAY:
                                    if(Tue.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.WEDNESDAY:
                                    if(Wed.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.THURSDAY:
                                    if(Thu.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.FRIDAY:
                                    if(Fri.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                case Calendar.SATURDAY:
                                    if(Sat.isChecked()){

                                        CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                                        pending[0]++;
                                        getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                            @Override
                                            public void onRequestSuccess(TimeSlot o) {
                                                super.onRequestSuccess(o);
                                                onRepeatedSlotSaved(pending);



                                            }
                                        });
                                    }


                                    break;
                                // Calendar.DAY_OF_WEEK yields only SUNDAY to SATURDAY, so this
                                // branch is not reached.
                                default:




                                    break;
                            }


                            // Advances on every day, checked or not, so each weekday stays in step
                            // with its date.
                            mTimeStart.add(Calendar.DATE,1);

                        }



                    }


                    /**
                     * Repeat month cases ...
                     */

                    if (mRepeatModeSpinner.getSelectedItemPosition() == 2) {

                        Calendar occurrenceEnd = Calendar.getInstance();

                        long diff = mTimeEnd.getTimeInMillis() - mTimeStart.getTimeInMillis();
                        // Truncating division: a 75-day range gives days = 75, so the loop sends 3
                        // slots, at the start and one and two calendar months later.
                        long days = diff / DateUtils.DAY_IN_MILLIS;
                        // Number of months, counted as 30-day blocks.
                        long months = days/30;

                        // Capped at 30, so at most 31 monthly slots. The cap is reached only by a
                        // range of at least 930 days, since 31 × 30 = 930.
                        if (months>30){
                            months = 30;
                            Toast.makeText(getActivity().getApplicationContext(), "Recurrences are not exceed more than 30",
                                    Toast.LENGTH_LONG).show();
                        }

                        // months + 1 passes: one for the start and one for each counted month.
                        for (long remaining = months; remaining>=0;remaining--) {

                            final TimeSlot occurrence = new TimeSlot();

                            occurrenceEnd.set( Calendar.YEAR,mTimeStart.get(Calendar.YEAR));
                            occurrenceEnd.set( Calendar.MONTH,mTimeStart.get(Calendar.MONTH));
                            occurrenceEnd.set( Calendar.DATE,mTimeStart.get(Calendar.DATE));

                            occurrenceEnd.set(Calendar.HOUR_OF_DAY,mTimeEnd.get(Calendar.HOUR_OF_DAY));
                            occurrenceEnd.set(Calendar.MINUTE,mTimeEnd.get(Calendar.MINUTE));

                            occurrence.setStartAt(mTimeStart.getTimeInMillis()/1000);
                            occurrence.setEndAt(occurrenceEnd.getTimeInMillis()/1000);
                            occurrence.setPrice(parsedPrice);

                            // Each month is counted from the picked start, so a clamped day is not
                            // carried on. For example, Jan 31 becomes Feb 28 (or 29), then Mar 31.
                            mTimeStart.setTimeInMillis(pickedStart);
                            // months - remaining + 1 counts up from 1. With months = 2 the offsets
                            // are 1, 2 and 3; the last is applied after the final slot was built
                            // and is undone at the end of the repeat save.
                            mTimeStart.add(Calendar.MONTH, (int) (months - remaining + 1));

                            CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, occurrence);

                            pending[0]++;
                            // Each monthly request counts toward the same pending total as in the
                            // other modes.
                            getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                                @Override
                                public void onRequestSuccess(TimeSlot o) {
                                    super.onRequestSuccess(o);
                                    onRepeatedSlotSaved(pending);



                                }
                            });

                        }
                    }

                    // Runs for every repeat mode, including a weekly repeat that sent no request.
                    mTimeStart.setTimeInMillis(pickedStart);


                } else {

                    // Plain create: one slot from the picked start to the picked end, without
                    // splitting it across days.
                    CreateTimeslotRequest request = new CreateTimeslotRequest(getActivity(), mPlaceId, timeSlot);
                    getSpiceManager().execute(request, new FragmentProgressErrorRequestListener<TimeSlot>(this) {

                        @Override
                        public void onRequestSuccess(TimeSlot o) {
                            super.onRequestSuccess(o);
                            mListener.onTimeSlotSaved();
                            dismiss();
                        }
                    });
                }
            }
            // Reached after a request was sent or after validation failed; only the exception
            // paths skip it and set the error below.
            return;
        } catch (NumberFormatException ignored) {
        } catch (ParseException ignored) {
        }

        // Reached only when parsing the price threw. The other fields keep their values, so the
        // user can correct the price and save again.
        mPriceView.setError(getText(R.string.error_field_integer));
    }
    //endregion

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnTimeSlotSaveListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTimeSlotSaveListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer refers to the detached activity.
        mListener = null;
    }

    //region Database handling
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Create new loader.
        return new CursorLoader(
                getActivity(),
                PrineRixProvider.contentUri("time_slots", mTimeSlotId),
                Projections.TimeSlotTableQuery.All.PROJECTION,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The URI names the single time slot row. An empty cursor leaves the fields at their
        // initial times and the price empty.
        if (data.moveToFirst()) {
            float price = data.getFloat(Projections.TimeSlotTableQuery.All.INDEX_PRICE);
            // Stored times are epoch seconds, the reverse of the division by 1000 in saveTimeSlot.
            long timeStart = data.getLong(Projections.TimeSlotTableQuery.All.INDEX_START_AT) * 1000;
            long timeEnd = data.getLong(Projections.TimeSlotTableQuery.All.INDEX_END_AT) * 1000;

            mTimeStart.setTimeInMillis(timeStart);
            mTimeEnd.setTimeInMillis(timeEnd);
            // The repeat end starts at the loaded end.
            mRepeatTill.setTimeInMillis(timeEnd);

            // Shown in the simple price format, so the next save parses this text back with
            // Formatter.parsePrice.
            mPriceView.setText(String.format(Formatter.SIMPLE_PRICE_FORMAT, price));
            // Refreshes all date and time labels from the calendars just set.
            setFilterTimeViews();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    //endregion

    /**
     * Initiate time to now.
     */
    private void initFilterTimeToNow() {
        // Three separate instances, each set to the current time.
        mTimeStart = Calendar.getInstance();
        mTimeEnd = Calendar.getInstance();
        mRepeatTill = Calendar.getInstance();
        // Both start and end are handed to DateTimePicker.roundToNextQuarter before any view
        // displays them.
        DateTimePicker.roundToNextQuarter(mTimeStart, mTimeEnd);
    }

    /**
     * Update view with current date-times.
     */
    private void setFilterTimeViews() {
        // Rewrites all five labels from the calendars. The repeat end date label takes the end
        // date, the same as the single end date label.
        Date start = mTimeStart.getTime();
        Date end = mTimeEnd.getTime();
        mTimeStartView.setText(Formatter.TIME_FORMAT.format(start));
        mTimeEndView.setText(Formatter.TIME_FORMAT.format(end));
        mDateStartView.setText(Formatter.DATE_FORMAT.format(start));
        mDateEndView.setText(Formatter.DATE_FORMAT.format(end));
        mRepeatDateView.setText(Formatter.DATE_FORMAT.format(end));



    }

    /**
     * Initiate views for filter.
     */
    private void initFilterViews() {


        // Initiate views.
        initFilterTimeToNow();




        // Set up time/date picker.
        DateTimePicker.OnDateTimeSetListener listenerTime = new DateTimePicker.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(String start, String end) {
                // Pickers report preformatted strings, so these listeners only update labels. Save
                // reads the mTimeStart and mTimeEnd calendars handed to the pickers below, not
                // this text.
                mTimeStartView.setText(start);
                mTimeEndView.setText(end);



            }
        };

        DateTimePicker.OnDateTimeSetListener listenerDate = new DateTimePicker.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(String start, String end) {
                mDateStartView.setText(start);

                // With repeat on, the picked end date goes to the repeat end label, and the end
                // date label shows the start date, since each occurrence ends on its own start
                // day.
                if(mRepeatEnabled){
                    mRepeatDateView.setText(end);
                    mDateEndView.setText(start);

                }
                else{
                    mDateEndView.setText(end);
                }


            }
        };

        // The hosting activity must be a BaseAppActivity, or this cast throws.
        BaseAppActivity activity = (BaseAppActivity) getActivity();
        mTimeStartView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(
                activity, mTimeStart, mTimeEnd, true, listenerTime));
        mTimeEndView.setOnClickListener(new DateTimePicker.OnFilterTimeClickListener(
                activity, mTimeStart, mTimeEnd, false, listenerTime));
        // Start and end pickers share both calendars; the boolean is true for the start views and
        // false for the end views.
        mDateStartView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(
                activity, mTimeStart, mTimeEnd, true, listenerDate));
        mDateEndView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(
                activity, mTimeStart, mTimeEnd, false, listenerDate));
        // Built exactly like the end date picker, on the same calendars and with false. The range
        // that saveTimeSlot counts for a repeat therefore also comes from mTimeEnd.
        mRepeatDateView.setOnClickListener(new DateTimePicker.OnFilterDateClickListener(
                activity, mTimeStart, mTimeEnd, false, listenerDate));


        // Fills the labels from the calendars just initialised; in edit mode onLoadFinished fills
        // them again after loading.
        setFilterTimeViews();

    }

    /**
     * Implemented by the host activity. onTimeSlotSaved follows successful create and update
     * saves, and onTimeSlotDeleted follows a successful delete.
     */
    public interface OnTimeSlotSaveListener {
        /**
         * Called when the data set of the time slot is changed.
         */
        void onTimeSlotSaved();

        /**
         * Called when the data set of the time slot is changed because it is deleted.
         */
        void onTimeSlotDeleted();
    }
}
