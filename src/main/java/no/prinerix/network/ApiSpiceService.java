/*
 * Runs PrineRixApi calls through RoboSpice's Retrofit service, with Gson turning JSON into
 * objects. Each request carries an Accept-Language header built from the locale read when the
 * service is created. The server URL comes from a system property or falls back to a built-in
 * default.
 */
package no.prinerix.network;

import com.google.gson.GsonBuilder;
import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import java.util.Locale;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;

/**
 * Background service that runs PrineRixApi calls through Retrofit.
 */
public class ApiSpiceService  extends RetrofitGsonSpiceService {

    private Locale mCurrentLocale;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Registers the API interface so requests run by this service can call it.
        addRetrofitInterface(PrineRixApi.class);

        // Read once here, so a later change of device locale shows up only after the service is
        // created again.
        mCurrentLocale = getResources().getConfiguration().locale;
    }

    @Override
    public int getThreadCount() {
        // Allows up to three requests to run at the same time.
        return 3;
    }

    @Override
    protected Converter createConverter() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        return new GsonConverter(gsonBuilder.create());
    }

    @Override
    protected RestAdapter.Builder createRestAdapterBuilder()
    {
        RestAdapter.Builder adapterBuilder = super.createRestAdapterBuilder();

        adapterBuilder.setRequestInterceptor(new RequestInterceptor()
        {

            @Override
            public void intercept(RequestFacade request)
            {
                // Turns a locale such as en_US into the tag en-US. A null locale sends an empty
                // header value.
                request.addHeader("Accept-Language", mCurrentLocale != null ? mCurrentLocale.toString().replace("_", "-") : "");
            }

        });

        // Turns off Retrofit's request and response logging.
        adapterBuilder.setLogLevel(RestAdapter.LogLevel.NONE);

        return adapterBuilder;
    }

    /**
     * The system property "prinerix.api.url" points the app at another server, such as the backend
     * stand-in on this machine.
     */
    @Override
    protected String getServerUrl() {
        return System.getProperty("prinerix.api.url", "https://api.backend.example/");
    }


}
