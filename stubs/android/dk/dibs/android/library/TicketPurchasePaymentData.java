/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): a
 * charge of a stored card (the ticket).
 */
package dk.dibs.android.library;

public class TicketPurchasePaymentData extends PaymentData {
    private final String mTicket;
    private final long mAmount;
    private boolean mUseUniqueOrderIdCheck;

    /**
     * @param amount in minor units (cents)
     */
    public TicketPurchasePaymentData(String merchantId, String currencyCode, String orderId,
                                     String ticket, long amount) {
        super(merchantId, currencyCode, orderId);
        mTicket = ticket;
        mAmount = amount;
    }

    public void setUseUniqueOrderIdCheck(boolean useUniqueOrderIdCheck) {
        mUseUniqueOrderIdCheck = useUniqueOrderIdCheck;
    }

    @Override
    String describe() {
        return String.format("Pay %d.%02d %s with the stored card %s", mAmount / 100, mAmount % 100,
                mCurrencyCode, mTicket);
    }
}
