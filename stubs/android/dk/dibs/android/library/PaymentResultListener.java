/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): told
 * what happens in the payment window. The maps hold the fields the payment service answered with.
 */
package dk.dibs.android.library;

import java.util.Map;

public interface PaymentResultListener {
    void paymentAccepted(Map<String, String> receivedData);

    void paymentCancelled(Map<String, String> receivedData);

    void paymentWindowLoaded();

    void cancelUrlLoaded();

    void failedLoadingPaymentWindow();

    /**
     * @param error holds "errNo" and "errMsg"
     */
    void errorOccurred(Map<String, String> error);
}
