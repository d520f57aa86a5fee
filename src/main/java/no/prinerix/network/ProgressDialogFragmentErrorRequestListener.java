/*
 * Shows a blocking ProgressDialogFragment while a request runs, with the waiting_for_data message
 * unless another string resource is given. The dialog opens in the constructor and is dismissed on
 * success, failure or no network. Subclasses overriding onRequestSuccess must call super so the
 * dialog closes.
 */
package no.prinerix.network;

import android.support.v4.app.FragmentActivity;

import no.prinerix.R;
import no.prinerix.data.entity.ErrorResponse;

import solutions.rii.bootstrap.fragment.ProgressDialogFragment;

public abstract class ProgressDialogFragmentErrorRequestListener<T> extends BaseErrorRequestListener<T> {

    private final ProgressDialogFragment mDialog;

    public ProgressDialogFragmentErrorRequestListener(FragmentActivity activity) {
        this(activity, R.string.waiting_for_data);
    }

    public ProgressDialogFragmentErrorRequestListener(FragmentActivity activity, int messageRes) {
        super(activity);
        mDialog = ProgressDialogFragment.show(activity, messageRes);
    }

    @Override
    public void onRequestFailure(int code, ErrorResponse errorResponse) {
        super.onRequestFailure(code, errorResponse);
        // Dismisses only after the base class has shown its toast.
        mDialog.dismiss();
    }

    @Override
    public void onNoNetwork() {
        super.onNoNetwork();
        mDialog.dismiss();
    }

    @Override
    public void onRequestSuccess(T result) {
        mDialog.dismiss();
    }
}
