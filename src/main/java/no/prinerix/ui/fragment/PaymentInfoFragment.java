/*
 * Shows a dialog for editing a PayPal e-mail and a card number, prefilled from the factory
 * arguments, and reports both values to a listener. onCreate reads the arguments, and
 * onCreateDialog builds the dialog and calls initViews to fill and validate the fields. The
 * positive button runs onInfoChanged. The listener comes from the host activity, or else the
 * target fragment, in onAttach and is cleared in onDetach.
 */
package no.prinerix.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.RegexpValidator;

import no.prinerix.R;

import solutions.rii.bootstrap.util.CreditCardTextWatcher;

public class PaymentInfoFragment extends DialogFragment {

    private static final String ARG_PAYPAL = "paypal";
    private static final String ARG_CARD_NUM = "card_num";
    private String mPaypalEmail;
    private String mCardNumber;

    private OnPaymentInfoUpdateListener mListener;

    private MaterialDialog.ButtonCallback mButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            onInfoChanged();
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            PaymentInfoFragment.this.dismiss();
        }
    };

    private MaterialEditText mPaypalEmailView;
    private MaterialEditText mCardNumberView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param paypal PayPal e-mail, may be null.
     * @param cardNum Card number, may be null.
     * @return A new instance of fragment PaymentInfoFragment.
     */
    public static PaymentInfoFragment newInstance(@Nullable String paypal, @Nullable String cardNum) {
        PaymentInfoFragment fragment = new PaymentInfoFragment();
        // Either value may be null; it is stored as is and later shown as an empty field.
        Bundle args = new Bundle(2);
        args.putString(ARG_PAYPAL, paypal);
        args.putString(ARG_CARD_NUM, cardNum);
        fragment.setArguments(args);
        return fragment;
    }
    public PaymentInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPaypalEmail = getArguments().getString(ARG_PAYPAL);
            mCardNumber = getArguments().getString(ARG_CARD_NUM);
        }
    }

    /**
     * Must run after the custom view is built, since it looks up both fields by id in that view.
     */
    public void initViews(View view) {
        mPaypalEmailView = (MaterialEditText) view.findViewById(R.id.paypal);
        mCardNumberView = (MaterialEditText) view.findViewById(R.id.card_number);

        mPaypalEmailView.setText(mPaypalEmail);
        mCardNumberView.setText(mCardNumber);

        // The watcher is added after the prefilled text is set, so it only sees later edits.
        mCardNumberView.addTextChangedListener(new CreditCardTextWatcher());

        // The e-mail field uses the platform's Patterns.EMAIL_ADDRESS expression.
        mPaypalEmailView.addValidator(new RegexpValidator(getString(R.string.error_invalid_email),
                                                      Patterns.EMAIL_ADDRESS.pattern()));
        // The card pattern admits only letters, digits, spaces and hyphens, one or more of them.
        mCardNumberView.addValidator(new RegexpValidator(getString(R.string.error_invalid_card_num),
                "[A-Za-z 0-9-]+"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // autoDismiss(false) leaves the dialog open after a failed validation; only the explicit
        // dismiss calls close it.
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.dialog_save)
                .negativeText(R.string.action_cancel)
                .callback(mButtonCallback)
                .autoDismiss(false)
                .customView(R.layout.fragment_payment_info, false)
                .title(R.string.payment_info_title)
                .build();
        initViews(dialog.getCustomView());
        return dialog;
    }

    public void onInfoChanged() {
        // Each field is optional: an empty field skips its validator. Both fields empty passes and
        // sends two empty strings, while a filled e-mail must still match its pattern.
        boolean isCorrect = (TextUtils.isEmpty(mPaypalEmailView.getText()) || mPaypalEmailView.validate())
                &&(TextUtils.isEmpty(mCardNumberView.getText()) || mCardNumberView.validate());

        if(isCorrect ) {
            String paypal = mPaypalEmailView.getText().toString();
            String creditCard = mCardNumberView.getText().toString();
            if (mListener != null) {
                mListener.onPaymentInfoUpdated(paypal, creditCard);
                // Dismissal happens only after the listener is told, so with no listener the
                // dialog stays open.
                dismiss();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment frag = getTargetFragment();
        // The activity is checked before the target fragment; if neither implements the interface,
        // attaching throws ClassCastException.
        if (activity instanceof OnPaymentInfoUpdateListener) {
            mListener = (OnPaymentInfoUpdateListener) activity;
        } else if (frag instanceof OnPaymentInfoUpdateListener) {
            mListener = (OnPaymentInfoUpdateListener) frag;
        } else {
            throw new ClassCastException(
                    "target fragment or parent activity (" + frag +
                            ") must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no update reaches a host the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by the parent activity or the target
     * fragment to receive the updated payment info.
     */
    public interface OnPaymentInfoUpdateListener {
        public void onPaymentInfoUpdated(String paypal, String card);
    }
}
