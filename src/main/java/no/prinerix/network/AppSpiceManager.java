/*
 * Lets callers pass an ErrorRequestListener in place of RoboSpice's RequestListener. Each execute
 * overload wraps the listener in a ProxyRequestListener before handing the request to
 * SpiceManager. The proxy sorts each failure into three cases: no network, an HTTP or Retrofit
 * error with an ErrorResponse body, or a generic failure with code 0. It then calls the matching
 * callback. Success results pass through unchanged.
 */
package no.prinerix.network;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import no.prinerix.data.entity.ErrorResponse;

import retrofit.RetrofitError;

public class AppSpiceManager extends SpiceManager {

    /**
     * onRequestFailure always receives a non-null ErrorResponse. Code 0 means no HTTP status was
     * available.
     */
    public static interface ErrorRequestListener<T> {
        void onRequestFailure(int code, ErrorResponse errorResponse);
        void onRequestSuccess(T result);
        void onNoNetwork();
    }

    private static class ProxyRequestListener<T> implements RequestListener<T> {

        private ErrorRequestListener<T> mListener;

        private ProxyRequestListener(ErrorRequestListener<T> listener) {
            mListener = listener;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            ErrorRequestListener<T> listener = mListener;
            try {
                if (listener != null) {
                    if (spiceException instanceof NoNetworkException)
                        mListener.onNoNetwork();
                    else if (spiceException.getCause() instanceof RetrofitError) {
                        RetrofitError realError = (RetrofitError)spiceException.getCause();
                        ErrorResponse errorResponse = null;
                        try {
                            // The body may not parse as ErrorResponse, for example an HTML error
                            // page. The exception is printed and the fallbacks below take over.
                            errorResponse = (ErrorResponse) realError.getBodyAs(ErrorResponse.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Without a parsable body, the HTTP reason phrase and status are used. For
                        // example, a 500 reply gives an error of "Internal Server Error" with
                        // status 500. With no HTTP response at all, the Retrofit message is used.
                        if (errorResponse == null && realError.getResponse() != null) {
                            errorResponse = new ErrorResponse(realError.getResponse().getReason());
                            errorResponse.status = realError.getResponse().getStatus();
                        } else if (errorResponse == null) {
                            errorResponse = new ErrorResponse(realError.getLocalizedMessage());
                        }
                        // Guarantees the error text is set even when the parsed body had no error
                        // field.
                        if (errorResponse.error == null) {
                            errorResponse.error = realError.getLocalizedMessage();
                        }
                        // For a RetrofitError without an HTTP response, getResponse() is null and
                        // this line throws. The catch below then reports code 0 with the spice
                        // exception's message.
                        mListener.onRequestFailure(realError.getResponse().getStatus(), errorResponse);
                    }
                    else {
                        mListener.onRequestFailure(0, new ErrorResponse(spiceException.getLocalizedMessage()));
                    }
                }
            }
            catch (NullPointerException e) {
                mListener.onRequestFailure(0, new ErrorResponse(spiceException.getLocalizedMessage()));
            }
        }

        @Override
        public void onRequestSuccess(T result) {
            if (mListener != null) {
                mListener.onRequestSuccess(result);
            }
        }

    }

    /**
     * All three overloads behave the same way: they wrap the listener and defer to the matching
     * SpiceManager method.
     */
    public <T> void execute(SpiceRequest<T> request,
            ErrorRequestListener<T> requestListener) {
        super.execute(request, new ProxyRequestListener<T>(requestListener));
    }

    public <T> void execute(SpiceRequest<T> request,
            Object requestCacheKey, long cacheExpiryDuration,
            ErrorRequestListener<T> requestListener) {
        super.execute(request, requestCacheKey, cacheExpiryDuration, new ProxyRequestListener<T>(requestListener));
    }

    public <T> void execute(CachedSpiceRequest<T> cachedSpiceRequest,
            ErrorRequestListener<T> requestListener) {
        super.execute(cachedSpiceRequest, new ProxyRequestListener<T>(requestListener));
    }


    public AppSpiceManager(
            Class<? extends SpiceService> spiceServiceClass) {
        super(spiceServiceClass);
    }



}
