/*
 * Stand-in for the DIBS payment library (billing can't be had here; it is in no registry): what a
 * payment window is loaded with.
 */
package dk.dibs.android.library;

public abstract class PaymentData {
    final String mMerchantId;
    final String mCurrencyCode;
    final String mOrderId;
    boolean mTest;
    String mLanguage;
    Theme mTheme;

    PaymentData(String merchantId, String currencyCode, String orderId) {
        mMerchantId = merchantId;
        mCurrencyCode = currencyCode;
        mOrderId = orderId;
    }

    public void setTest(boolean test) {
        mTest = test;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public void setTheme(Theme theme) {
        mTheme = theme;
    }

    /**
     * The line the window shows for this payment.
     */
    abstract String describe();
}
