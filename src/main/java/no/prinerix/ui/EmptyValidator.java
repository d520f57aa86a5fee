package no.prinerix.ui;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Required-field check: fails for empty text and for text of whitespace only. Holds no state, so
 * one instance can be shared by several fields.
 */
public class EmptyValidator extends METValidator {

    public EmptyValidator(@NonNull String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        return !isEmpty && TextUtils.getTrimmedLength(text) > 0;
    }
}
