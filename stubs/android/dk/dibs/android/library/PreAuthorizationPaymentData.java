/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): a card
 * preauthorization: no amount is charged, the card is kept for later ticket purchases.
 */
package dk.dibs.android.library;

import java.util.List;

public class PreAuthorizationPaymentData extends PaymentData {
    private final List<String> mPayTypes;

    public PreAuthorizationPaymentData(String merchantId, String currencyCode, String orderId,
                                       List<String> payTypes) {
        super(merchantId, currencyCode, orderId);
        mPayTypes = payTypes;
    }

    @Override
    String describe() {
        return "Register a card (" + mPayTypes + ")";
    }
}
