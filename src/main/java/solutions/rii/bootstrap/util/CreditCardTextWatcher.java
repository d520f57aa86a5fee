package solutions.rii.bootstrap.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a card number in groups of four digits separated by spaces, e.g. "4111 1111 1111 1111",
 * while the user types. Anything but digits is dropped.
 */
public class CreditCardTextWatcher implements TextWatcher {

    private static final int GROUP_SIZE = 4;

    /**
     * True while this watcher rewrites the text, so its own change is not formatted again.
     */
    private boolean mSelfChange;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mSelfChange) {
            return;
        }
        StringBuilder formatted = new StringBuilder();
        int digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                if (digits > 0 && digits % GROUP_SIZE == 0) {
                    formatted.append(' ');
                }
                formatted.append(c);
                digits++;
            }
        }
        if (!formatted.toString().equals(s.toString())) {
            mSelfChange = true;
            s.replace(0, s.length(), formatted);
            mSelfChange = false;
        }
    }
}
