/*
 * Asks the server to start a password reset for an email address. The JSON body is built once in
 * the constructor, with the email escaped, and loadDataFromNetwork sends it unchanged, with no
 * token.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.UnsupportedEncodingException;

import no.prinerix.network.PrineRixApi;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class ForgotPassword extends RetrofitSpiceRequest<Void, PrineRixApi> {

    private TypedInput emailJson;

    public ForgotPassword(String email) {
        super(Void.class, PrineRixApi.class);
        try {
            // Escaping the email keeps the body valid JSON even when the address contains quotes,
            // backslashes or control characters.
            emailJson = new TypedByteArray("application/json", ("{ \"user\" : { \"email\" : \"" + escapeJson(email) + "\" }}").getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                builder.append('\\').append(ch);
            } else if (ch < 0x20) {
                builder.append(String.format("\\u%04x", (int) ch));
            } else {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {

        // The result is Void, so success means no exception was thrown.
        return getService().forgotPassword(emailJson);
    }

}
