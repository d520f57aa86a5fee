package no.prinerix.ui;

import android.support.annotation.NonNull;

import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Phone number length check. Only digits count, so "+47 912 34 567" has 10.
 */
public class LengthValidator extends METValidator {

    // 8 is a Norwegian number without country code (the app's home market); 15 is the
    // longest number E.164 allows, country code included.
    private static final int MIN_DIGITS = 8;
    private static final int MAX_DIGITS = 15;

    public LengthValidator(@NonNull String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits++;
            }
        }
        return digits >= MIN_DIGITS && digits <= MAX_DIGITS;
    }
}
