/*
 * Shows a dialog asking for the old password, a new one and its confirmation, and reports both
 * passwords to a listener once all three fields pass their validators. onCreateDialog builds the
 * dialog and wires the validators in initViews, and the positive button runs onInfoChanged.
 * onAttach picks the listener from the host activity or, failing that, the target fragment.
 * Because autoDismiss is off, the dialog closes only through the explicit dismiss calls.
 */
package no.prinerix.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import no.prinerix.R;
import no.prinerix.ui.EmptyValidator;

public class ChangePasswordFragment extends DialogFragment{

    private OnPasswordChangeListener mListener;

    private MaterialEditText mOldPasswordView;
    private MaterialEditText mNewPasswordView;
    private MaterialEditText mConfirmPasswordView;

    private MaterialDialog.ButtonCallback mButtonCallback = new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            onInfoChanged();
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            // Needed because autoDismiss(false) keeps the buttons from closing the dialog.
            ChangePasswordFragment.this.dismiss();
        }
    };

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ChangePasswordFragment.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        // An empty bundle with zero initial capacity; the dialog takes no arguments.
        Bundle args = new Bundle(0);
        fragment.setArguments(args);
        return fragment;
    }

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.action_change)
                .negativeText(R.string.action_cancel)
                .callback(mButtonCallback)
                .autoDismiss(false)
                .customView(R.layout.fragment_change_password, false)
                .title(R.string.change_password_title)
                .build();
        // Views are wired right after build, so the fields exist before any button can be pressed.
        initViews(dialog.getCustomView());
        return dialog;
    }

    public void onInfoChanged() {
        // && short-circuits, so a later field is validated, and shows its error, only once the
        // earlier fields pass.
        boolean isCorrect = mOldPasswordView.validate()&&mNewPasswordView.validate()
                &&mConfirmPasswordView.validate();

        if(isCorrect) {
            String passOld = mOldPasswordView.getText().toString();
            String passNew = mNewPasswordView.getText().toString();
            if (mListener != null) {
                // With no listener, as after onDetach, the passwords are dropped but the dialog
                // still closes.
                mListener.onPasswordChanged(passOld, passNew);
            }

            dismiss();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment frag = getTargetFragment();
        // The activity is checked first, so an implementing activity wins over an implementing
        // target fragment.
        if (activity instanceof OnPasswordChangeListener) {
            mListener = (OnPasswordChangeListener) activity;
        } else if (frag instanceof OnPasswordChangeListener) {
            mListener = (OnPasswordChangeListener) frag;
        } else {
            throw new ClassCastException(
                    "target fragment or parent activity (" + frag.toString() +
                            ") must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a host the fragment has left.
        mListener = null;
    }

    private void initViews(View view) {
        // The same empty and minimum-length validator instances are added to all three fields.
        EmptyValidator emptyValidator = new EmptyValidator(getString(R.string.error_field_required));
        // The error text is formatted with the count 6, the length a password must exceed.
        CharacterMinCountValidator minCharValidator = new CharacterMinCountValidator(getString(R.string.error_field_more_letters,
                CharacterMinCountValidator.CHARACTERS_COUNT_TO_EXCEED));

        mOldPasswordView = (MaterialEditText) view.findViewById(R.id.password_old);
        mNewPasswordView = (MaterialEditText) view.findViewById(R.id.password_new);
        mConfirmPasswordView = (MaterialEditText) view.findViewById(R.id.password_confirm);

        mOldPasswordView.addValidator(emptyValidator);
        mOldPasswordView.addValidator(minCharValidator);

        mNewPasswordView.addValidator(emptyValidator);
        mNewPasswordView.addValidator(minCharValidator);

        mConfirmPasswordView.addValidator(emptyValidator);
        mConfirmPasswordView.addValidator(minCharValidator);
        // The confirmation is compared with the new password's text as it stands at validation
        // time.
        mConfirmPasswordView.addValidator(new PasswordsMatchValidator(
                getString(R.string.error_field_passwords_should_match),
                mNewPasswordView));
    }

    /**
     * This interface must be implemented by the parent activity or the target
     * fragment to receive the changed password.
     */
    public interface OnPasswordChangeListener {
        public void onPasswordChanged(String oldPassword, String newPassword);
    }

    /**
     * Passes only non-empty text longer than six characters, so "abcdef" fails and "abcdefg"
     * passes.
     */
    static class CharacterMinCountValidator extends METValidator {

        private static final int CHARACTERS_COUNT_TO_EXCEED = 6;

        public CharacterMinCountValidator(@NonNull String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(@NonNull CharSequence charSequence, boolean isEmpty) {
            return !TextUtils.isEmpty(charSequence) && charSequence.length() > CHARACTERS_COUNT_TO_EXCEED;
        }
    }

    static class PasswordsMatchValidator extends METValidator {

        private final MaterialEditText anotherView;

        public PasswordsMatchValidator(@NonNull String errorMessage, MaterialEditText anotherView) {
            super(errorMessage);
            this.anotherView = anotherView;
        }

        @Override
        public boolean isValid(@NonNull CharSequence charSequence, boolean isEmpty) {
            // Reads the other field on every call and compares contents with TextUtils.equals; for
            // example, "secret12" against "secret12" passes, while "secret12" against "Secret12"
            // fails.
            CharSequence anotherText = anotherView.getText();
            return TextUtils.equals(charSequence, anotherText);
        }
    }
}
