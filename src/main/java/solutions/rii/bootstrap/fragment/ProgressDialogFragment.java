package solutions.rii.bootstrap.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Blocking, not cancelable, indeterminate progress dialog. The code that shows it must dismiss it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String TAG = "ProgressDialogFragment";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogFragment show(FragmentActivity activity, int messageRes) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // A recreated dialog has nobody left to dismiss it, so it removes itself instead of
            // blocking the screen.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity())
                .content(getArguments().getInt(ARG_MESSAGE))
                .progress(true, 0)
                .build();
    }
}
