/*
 * Runs a payment through the DIBS payment window in two stages. With no stored card ticket it
 * loads a pre-authorization under a random order id. When that is accepted with preauth "on", the
 * returned transact value is kept as the ticket in this activity's private preferences, and the
 * window reloads as a ticket purchase for the real order id and amount. An accepted purchase
 * returns RESULT_OK with transact as proof, while cancels and errors return RESULT_CANCELED with a
 * message. The clear-card button deletes the ticket and restarts from pre-authorization.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import dk.dibs.android.library.DibsPayment;
import dk.dibs.android.library.PaymentData;
import dk.dibs.android.library.PaymentResultListener;
import dk.dibs.android.library.PreAuthorizationPaymentData;
import dk.dibs.android.library.Theme;
import dk.dibs.android.library.TicketPurchasePaymentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.prinerix.R;

import solutions.rii.bootstrap.util.TagLog;
import solutions.rii.bootstrap.util.Toaster;

public class DibsPaymentActivity extends ActionBarActivity
        implements PaymentResultListener {

    /**
     * Result extra keys read by the caller: ARG_PROOF is set only on success and ARG_ERROR only on
     * failure.
     */
    public static final String ARG_ERROR = "error_message";
    public static final String ARG_PROOF = "proof_of_payment";
    private static final String ARG_ORDER_ID = "order_id";
    private static final String ARG_PRICE = "price";
    private static final String ARG_CURRENCY = "currency";
    private static final String PREFS_TICKET = "ticket";

    private SharedPreferences mPreferences;

    /**
     * Started from a fragment, so the result returns to that fragment's onActivityResult under
     * requestCode. The price is in major currency units and is converted to minor units when the
     * payment data is built.
     */
    public static void start(Fragment fragment, int requestCode, String orderId, String currency, double price) {
        Intent i = new Intent(fragment.getActivity(), DibsPaymentActivity.class);
        i.putExtra(ARG_ORDER_ID, orderId);
        i.putExtra(ARG_CURRENCY, currency);
        i.putExtra(ARG_PRICE, price);
        fragment.startActivityForResult(i, requestCode);
    }

    private String mTicket;
    private DibsPayment mPaymentWindow;
    private View mClearCardView;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dibs_payment);
        mPreferences = getPreferences(Context.MODE_PRIVATE);
        // A null value means no card ticket is stored yet, which selects pre-authorization.
        mTicket = mPreferences.getString(PREFS_TICKET, null);
        mPaymentWindow = (DibsPayment) findViewById(R.id.DibsPayment);
        mClearCardView = findViewById(R.id.clear_card);
        mProgress = findViewById(android.R.id.progress);
        mClearCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(DibsPaymentActivity.this)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                super.onPositive(dialog);
                                // Both the stored value and the field are cleared, because
                                // constructPaymentData checks only the field and the next onCreate
                                // reads only preferences.
                                mPreferences.edit().remove(PREFS_TICKET).apply();
                                mTicket = null;
                                mClearCardView.setEnabled(false);
                                mPaymentWindow.loadPaymentWindow(constructPaymentData());
                            }
                        })
                        .positiveText(R.string.action_delete)
                        .negativeText(R.string.cancel)
                        .content(R.string.payment_dibs_clear_card_message)
                        .show();
            }
        });
        // The clear-card button is usable only while a ticket exists, and saveTicket enables it
        // once one is stored.
        mClearCardView.setEnabled(mTicket != null);
        mPaymentWindow.setPaymentResultListener(this);
        // The spinner stays visible until paymentWindowLoaded or failedLoadingPaymentWindow hides
        // it.
        mProgress.setVisibility(View.VISIBLE);
        mPaymentWindow.loadPaymentWindow(constructPaymentData());
    }

    private PaymentData constructPaymentData() {
        Intent i = getIntent();
        String merchantId = getString(R.string.dibs_merchant_id);
        String currencyCode = i.getStringExtra(ARG_CURRENCY);
        String orderId = i.getStringExtra(ARG_ORDER_ID);
        // Converts to the smallest currency unit: 12.5 becomes 1250, 19.999 rounds to 2000, and a
        // missing price gives 0.
        long amount = Math.round(i.getDoubleExtra(ARG_PRICE, 0) * 100);
        List<String> payTypes = new ArrayList<>();
        payTypes.add("DK");
        payTypes.add("VISA");
        payTypes.add("V-DK");
        payTypes.add("MC");
        PaymentData paymentData;
        // The field rather than the preferences decides the mode, so a ticket saved or cleared on
        // this screen takes effect on the next reload.
        if (mTicket != null) {
            TicketPurchasePaymentData ticketPurchasePaymentData =
                    new TicketPurchasePaymentData(merchantId, currencyCode, orderId, mTicket, amount);
            ticketPurchasePaymentData.setUseUniqueOrderIdCheck(true);
            paymentData = ticketPurchasePaymentData;
        } else {
            // Pre-authorization uses a fresh random order id and the listed card types, so it is
            // not tied to the order being paid and carries no amount.
            paymentData = new PreAuthorizationPaymentData(merchantId, currencyCode, UUID.randomUUID().toString(), payTypes);
        }
        paymentData.setTest(false);
        paymentData.setLanguage("en_UK");
        paymentData.setTheme(Theme.ANDROID_NATIVE);
        return paymentData;
    }

    @Override
    public void paymentAccepted(Map<String, String> receivedData) {
        String transact = receivedData.get("transact");
        String isPreauth = receivedData.get("preauth");
        // A "preauth" value of "on" marks the first stage; any other value, including a missing
        // key, is treated as the final purchase.
        if ("on".equals(isPreauth)) {
            saveTicket(transact);
            // Reloading here starts the second stage as a ticket purchase, because saveTicket has
            // set mTicket.
            mPaymentWindow.loadPaymentWindow(constructPaymentData());
        } else {
            runResultActionInMainThread(false, true, transact, null);
        }
    }

    /**
     * An already stored ticket is never replaced, and with no ticket at all the views stay as they
     * are. Views are touched only through runOnUiThread, so this may be called from any thread.
     */
    private void saveTicket(String transact) {
        if (mTicket == null) {
            mPreferences.edit().putString(PREFS_TICKET, transact).apply();
            mTicket = transact;
        }
        if (mTicket == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mClearCardView.setEnabled(true);
                Toaster.showLong(DibsPaymentActivity.this, R.string.payment_dibs_enter_cvv_again);
            }
        });
    }

    @Override
    public void paymentCancelled(Map<String, String> receivedData) {
        // Any ticket in the result map is kept, so the next time this screen is built it starts in
        // ticket-purchase mode. The screen then closes with an error result.
        TagLog.d(this, "paymentCancelled: " + receivedData.keySet());
        saveTicket(receivedData.get("ticket"));
        runResultActionInMainThread(true, true, null, getString(R.string.payment_canceled));
    }

    @Override
    public void paymentWindowLoaded() {
        TagLog.d(this, "paymentWindowLoaded");
        hideDibsLoadingProgress();
    }

    @Override
    public void cancelUrlLoaded() {
        TagLog.d(this, "cancelUrlLoaded");
    }

    @Override
    public void failedLoadingPaymentWindow() {
        TagLog.d(this, "failedLoadingPaymentWindow");
        hideDibsLoadingProgress();
        // A loading failure sets an error result but leaves the screen open, so leaving via Home
        // delivers that result.
        runResultActionInMainThread(true, false, null, "Failed loading payment window");
    }

    private void hideDibsLoadingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void errorOccurred(Map<String, String> error) {
        TagLog.d(this, "errorDidOccur: " + error);
        // parseInt throws NumberFormatException if errNo is missing or not numeric. Codes up to 50
        // close the screen with the error, while higher codes set the error result and keep the
        // window open.
        int errNo = Integer.parseInt(error.get("errNo"));
        String errMsg = error.get("errMsg");
        if (errNo <= 50) {
            runResultActionInMainThread(true, true, null, errMsg);
        } else {
            runResultActionInMainThread(true, false, null, errMsg);
        }
    }

    /**
     * Posts to the UI thread, so any payment callback can call it. The launching intent is reused
     * as the result data, so the order id, currency and price extras also go back to the caller.
     * When closeActivity is false the result is only recorded, and it is delivered whenever the
     * activity later finishes.
     */
    private void runResultActionInMainThread(final boolean isError, final boolean closeActivity,
                                             final String proof, final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent data = getIntent();
                if (!isError) {
                    data.putExtra(ARG_PROOF, proof);
                } else {
                    data.putExtra(ARG_ERROR, errorMessage);
                }
                setResult(isError ? RESULT_CANCELED : RESULT_OK, data);
                if (closeActivity) {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes with whatever result was last set, or RESULT_CANCELED if none was
                // set.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
