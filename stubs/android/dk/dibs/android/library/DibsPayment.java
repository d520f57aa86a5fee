/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): the
 * payment window. It shows the payment and a pay button, and answers every payment unpaid: a press
 * on the button reports paymentCancelled. It never accepts a payment.
 */
package dk.dibs.android.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class DibsPayment extends FrameLayout {
    private PaymentResultListener mListener;

    public DibsPayment(Context context) {
        super(context);
    }

    public DibsPayment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaymentResultListener(PaymentResultListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the window's content with this payment; paymentWindowLoaded follows once it shows.
     */
    public void loadPaymentWindow(final PaymentData paymentData) {
        removeAllViews();
        LinearLayout window = new LinearLayout(getContext());
        window.setOrientation(LinearLayout.VERTICAL);
        TextView description = new TextView(getContext());
        description.setText(paymentData.describe() + "\nOrder " + paymentData.mOrderId);
        window.addView(description);
        Button pay = new Button(getContext());
        pay.setText("Pay");
        pay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment service can't be reached from here, so the payment stays unpaid.
                if (mListener != null) {
                    Map<String, String> receivedData = new HashMap<>();
                    receivedData.put("orderid", paymentData.mOrderId);
                    mListener.paymentCancelled(receivedData);
                }
            }
        });
        window.addView(pay);
        addView(window);
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.paymentWindowLoaded();
                }
            }
        });
    }
}
