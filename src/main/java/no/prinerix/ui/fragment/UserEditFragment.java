/*
 * Shows a form for creating or editing a user account. It fills the form from a User taken from
 * the arguments or from the logged-in user, and turns the fields back into a User when the host
 * calls validateAndGetUser. Two cursor loaders fill the country and currency spinners after the
 * form is bound, and each spinner's selection is matched to the user's stored internal id. Payment
 * details and password changes are entered in dialog fragments, which report back through listener
 * callbacks because this fragment is set as their target. The account-type spinner decides whether
 * the corporate number is shown, validated and saved.
 */
package no.prinerix.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.ChangePasswordRequest;
import no.prinerix.ui.EmptyValidator;
import no.prinerix.ui.LengthValidator;
import no.prinerix.ui.base.BaseAppFragment;

import solutions.rii.bootstrap.util.AdapterUtils;
import solutions.rii.bootstrap.util.Animator;
import solutions.rii.bootstrap.util.Toaster;

public class UserEditFragment extends BaseAppFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        PaymentInfoFragment.OnPaymentInfoUpdateListener, ChangePasswordFragment.OnPasswordChangeListener {
    /**
     * Bundle keys written by newInstance and read in onCreate and getUser.
     */
    private static final String ARG_USER = "user";
    private static final String ARG_IS_EDIT = "is_edit";

    /**
     * Loader ids used to tell the two loaders apart in onCreateLoader and onLoadFinished, so they
     * must differ.
     */
    private static final int LOADER_COUNTRY = 1;
    private static final int LOADER_CURRENCY = 2;

    /**
     * Request codes passed to setTargetFragment for the payment and change-password dialogs.
     */
    private static final int REQUEST_PAYMENT = 1;
    private static final int REQUEST_CHANGE_PASSWORD = 2;

    private MaterialEditText mNameView;
    private MaterialEditText mLastNameView;
    private Spinner mCountryView;
    private Spinner mCurrencyView;
    private Spinner mAccountTypeView;
    private MaterialEditText mCorporateAccountNumberView;
    private MaterialAutoCompleteTextView mEmailView;
    private MaterialEditText mPhoneNumberView;
    private MaterialEditText mLicencePlateView;
    private MaterialEditText mPasswordView;

    /**
     * Payment values live here rather than in views. loadUserToViews sets them from the user,
     * onPaymentInfoUpdated replaces them, and prepareUserFromFields copies them into the result.
     */
    private String mPaypalEmail;
    private String mCardNumber;

    /**
     * Starts true to match spinner position 0, the corporate account type. It is then kept in step
     * by mOnAccountTypeSelectedListener.
     */
    private boolean corporateShow = true;
    /**
     * Cached user, filled lazily by getUser or directly in onCreate.
     */
    private User mUser;
    private boolean mIsEdit;

    /**
     * A null user gives an empty form, and prepareUserFromFields then builds a new User instead of
     * updating one.
     */
    public static UserEditFragment newInstance(User user, boolean isEdit) {
        UserEditFragment fragment = new UserEditFragment();
        Bundle args = new Bundle(1);
        args.putParcelable(ARG_USER, user);
        args.putBoolean(ARG_IS_EDIT, isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    public UserEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the logged-in user is edited. mUser is set here so that getUser never
        // has to read the arguments.
        if (getArguments() == null) {
            mUser = LoginManager.getUser();
            mIsEdit = true;
        } else {
            mIsEdit = getArguments().getBoolean(ARG_IS_EDIT);
        }
        // Edit mode needs an authorized session, otherwise the host activity is closed.
        if (!LoginManager.isAuthorized() && mIsEdit) {
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_user_edit, container, false);
        mNameView = (MaterialEditText) root.findViewById(R.id.name);
        mLastNameView = (MaterialEditText) root.findViewById(R.id.last_name);
        mCountryView = (Spinner) root.findViewById(R.id.country);
        mCurrencyView = (Spinner) root.findViewById(R.id.currency);
        mAccountTypeView = (Spinner) root.findViewById(R.id.account_type);
        // Registered before loadUserToViews sets the selection, so the corporate field and
        // corporateShow follow the user's stored account type.
        mAccountTypeView.setOnItemSelectedListener(mOnAccountTypeSelectedListener);

        mCorporateAccountNumberView = (MaterialEditText) root.findViewById(R.id.corporate_number);

        mEmailView = (MaterialAutoCompleteTextView) root.findViewById(R.id.email);
        mPhoneNumberView = (MaterialEditText) root.findViewById(R.id.phone_number);
        mLicencePlateView = (MaterialEditText) root.findViewById(R.id.licence_plate);
        mPasswordView = (MaterialEditText) root.findViewById(R.id.password);
        final TextView paymentInfoView = (TextView) root.findViewById(R.id.payment_info);
        // A single empty-field validator instance is shared by every required field.
        EmptyValidator validator = new EmptyValidator(getString(R.string.error_field_required));
        LengthValidator lengthValidator = new LengthValidator(getString(R.string.error_invalid_phone_length));
        mNameView.addValidator(validator);
        mLastNameView.addValidator(validator);
        mEmailView.addValidator(new RegexpValidator(getString(R.string.error_invalid_email),
                Patterns.EMAIL_ADDRESS.pattern()))
                .addValidator(validator);
        mPhoneNumberView.addValidator(new RegexpValidator(getString(R.string.error_invalid_phone),
                Patterns.PHONE.pattern())).addValidator(lengthValidator).addValidator(validator);
        mLicencePlateView.addValidator(validator);
        mPasswordView.addValidator(validator);
        mCorporateAccountNumberView.addValidator(validator);
        // The dialog receives the current payment values and returns new ones through
        // onPaymentInfoUpdated. The activity check skips clicks that arrive after the fragment is
        // detached.
        paymentInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    PaymentInfoFragment paymentInfoFragment = PaymentInfoFragment.newInstance(mPaypalEmail,
                            mCardNumber);
                    paymentInfoFragment.setTargetFragment(UserEditFragment.this, REQUEST_PAYMENT);
                    paymentInfoFragment.show(activity.getSupportFragmentManager(), "PaymentInfo");
                }
            }
        });

        // When editing, the password field is hidden and left out of validate. Password changes go
        // through ChangePasswordFragment, which answers in onPasswordChanged.
        if (mIsEdit) {
            mPasswordView.setVisibility(View.GONE);
            final TextView changePassword = (TextView) root.findViewById(R.id.change_password);
            changePassword.setVisibility(View.VISIBLE);

            changePassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ChangePasswordFragment changePasswordFragment = ChangePasswordFragment.newInstance();
                    changePasswordFragment.setTargetFragment(UserEditFragment.this, REQUEST_CHANGE_PASSWORD);
                    changePasswordFragment.show(getFragmentManager(), "ChangePassword");
                }
            });
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The user is bound before the loaders start because the spinners have no adapters yet.
        // Their selection is restored later, in onLoadFinished.
        loadUserToViews();
        // The Bundle.EMPTY arguments are ignored by onCreateLoader. initLoader reuses an existing
        // loader with the same id instead of querying again.
        getLoaderManager().initLoader(LOADER_COUNTRY, Bundle.EMPTY, this);
        getLoaderManager().initLoader(LOADER_CURRENCY, Bundle.EMPTY, this);
    }

    private void loadUserToViews() {
        User user = getUser();
        if (user != null) {
            mEmailView.setText(user.getEmail());
            mNameView.setText(user.getFirstName());
            mLastNameView.setText(user.getLastName());
            final String companyNumber = user.getCompanyNumber();
            mCorporateAccountNumberView.setText(companyNumber);
            mLicencePlateView.setText(user.getLicensePlate());
            mPhoneNumberView.setText(user.getPhone());
            // Position 0 is corporate and 1 is private. For example, a null or empty company
            // number selects position 1, which hides the corporate field.
            mAccountTypeView.setSelection(TextUtils.isEmpty(companyNumber) ? 1 : 0);
            mPaypalEmail = user.getPaypalEmail();
            mCardNumber = user.getCreditCardNumber();
        }
    }

    /**
     * Reads the argument user only once and caches it, so later calls and prepareUserFromFields
     * all work on the same object. The result may be null.
     */
    private User getUser() {
        User user;
        if (mUser == null) {
            user = getArguments().getParcelable(ARG_USER);
            mUser = user;
        } else {
            user = mUser;
        }

        return user;
    }

    /**
     * Reads one column of the cursor row behind the current selection. It returns an empty string
     * when nothing is selected, for example when the loader found no rows and no adapter was set.
     * A ClassCastException is rethrown with a message if the adapter's items are not cursors.
     */
    private String getSelectedColumnValueFromSpinner(Spinner spinner, int columnIndex) {
        String value = "";
        try {
            Cursor selectedItem = (Cursor) spinner.getSelectedItem();

            if (selectedItem == null)
                return value;
            value = selectedItem.getString(columnIndex);
        } catch (ClassCastException exc) {
            throw new ClassCastException("Spinner should have adapter, that extends CursorAdapter");
        }
        return value;
    }

    /**
     * The && chain stops at the first invalid field, so only that field shows its error. The
     * password is checked only when creating an account.
     */
    private boolean validate() {
        return mNameView.validate() && mLastNameView.validate() && validateCorporate() &&
                mEmailView.validate() && mPhoneNumberView.validate() &&
                mLicencePlateView.validate() && (mIsEdit || mPasswordView.validate());
    }

    /**
     * Private accounts skip the corporate number check entirely.
     */
    private boolean validateCorporate() {
        return corporateShow ? mCorporateAccountNumberView.validate() : true;
    }

    /**
     * Writes the form into the cached user when one exists, so mUser itself is changed in place.
     * Otherwise it fills a fresh User.
     */
    private User prepareUserFromFields() {
        User user = getUser();
        if (user == null) {
            user = new User();
        }
        user.setEmail(mEmailView.getText().toString());
        user.setFirstName(mNameView.getText().toString());
        user.setLastName(mLastNameView.getText().toString());
        user.setOutPassword(mPasswordView.getText().toString());
        user.setPhone(mPhoneNumberView.getText().toString());
        user.setLicensePlate(mLicencePlateView.getText().toString());
        // Empty, not null, for a private account: a null is not sent, and the old number would stay.
        user.setCompanyNumber(corporateShow ? mCorporateAccountNumberView.getText().toString() : "");
        // Column 2 of each projection supplies the outgoing country id and currency code. The row
        // id becomes the internal id that onLoadFinished uses to restore the selection. With no
        // selection these give an empty string and AdapterView.INVALID_ROW_ID.
        user.setOutCountryId(getSelectedColumnValueFromSpinner(mCountryView, 2));
        user.setOutCurrencyCode(getSelectedColumnValueFromSpinner(mCurrencyView, 2));
        user.setInternalCountryId(mCountryView.getSelectedItemId());
        user.setInternalCurrencyId(mCurrencyView.getSelectedItemId());
        user.setPaypalEmail(mPaypalEmail);
        user.setCreditCardNumber(mCardNumber);
        return user;
    }

    private AdapterView.OnItemSelectedListener mOnAccountTypeSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 reveals the corporate number field and any other position hides
                    // it. corporateShow then decides whether that field is validated and saved.
                    Animator.animateReveal(mCorporateAccountNumberView, position == 0);
                    corporateShow = position == 0;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * Countries are sorted by the name column, while currencies come in the provider's default
     * order. An unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        CursorLoader loader = null;
        switch (id) {
            case LOADER_COUNTRY:
                loader = new CursorLoader(context,
                        Projections.CountryTableQuery.CONTENT_URI,
                        Projections.CountryTableQuery.All.PROJECTION, null, null, "name");
                break;
            case LOADER_CURRENCY:
                loader = new CursorLoader(context,
                        Projections.CurrencyTableQuery.CONTENT_URI,
                        Projections.CurrencyTableQuery.All.PROJECTION, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Activity activity = getActivity();
        // An empty cursor fails moveToFirst, so that spinner gets no adapter and stays empty. A
        // null activity means the fragment is no longer attached.
        if (activity != null && data.moveToFirst()) {
            User user = getUser();
            String[] from;
            SimpleCursorAdapter adapter;
            // Both spinners show the name column in the platform's text1 view.
            int[] to = new int[]{android.R.id.text1};
            switch (loader.getId()) {
                case LOADER_COUNTRY:
                    from = new String[]{"name"};
                    adapter = new SimpleCursorAdapter(activity,
                            android.R.layout.simple_spinner_dropdown_item, data,
                            from, to, 0);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mCountryView.setAdapter(adapter);

                    if (user != null) {
                        // AdapterUtils maps the stored internal country id to a position in the
                        // new adapter, so the user's country is preselected.
                        mCountryView.setSelection(AdapterUtils.getPositionById(adapter, user.getInternalCountryId()));
                    }
                    break;
                case LOADER_CURRENCY:
                    from = new String[]{"name"};
                    adapter = new SimpleCursorAdapter(activity,
                            android.R.layout.simple_spinner_dropdown_item, data,
                            from, to, 0);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mCurrencyView.setAdapter(adapter);
                    if (user != null) {
                        mCurrencyView.setSelection(AdapterUtils.getPositionById(adapter, user.getInternalCurrencyId()));
                    }
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * The values are only stored here, and reach the user at the next validateAndGetUser call.
     */
    @Override
    public void onPaymentInfoUpdated(String paypalEmail, String cardNumber) {
        mPaypalEmail = paypalEmail;
        mCardNumber = cardNumber;
    }

    /**
     * Entry point for the host: returns null when any checked field fails validation, and
     * otherwise returns the user built from the form.
     */
    public User validateAndGetUser() {
        if (validate()) {
            return prepareUserFromFields();
        }
        return null;
    }

    /**
     * Sends the change request through the base fragment's spice manager. The activity is captured
     * when the request is sent, and on success the listener's own handling runs before the short
     * confirmation toast.
     */
    @Override
    public void onPasswordChanged(String passOld, String passNew) {
        final Activity activity = getActivity();
        getSpiceManager().execute(new ChangePasswordRequest(activity, passOld, passNew),
                new ProgressErrorRequestListener<Void>(activity) {
                    @Override
                    public void onRequestSuccess(Void aVoid) {
                        super.onRequestSuccess(aVoid);
                        Toaster.showShort(activity, R.string.password_changed);
                    }
                });
    }
}
