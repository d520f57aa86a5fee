/*
 * Refreshes the local country and currency tables. Both lists are fetched in parallel on two extra
 * threads, which are joined before the results are used. Each table is replaced only if its fetch
 * returned data. It always returns null, so callers learn only of completion or an exception.
 */
package no.prinerix.network.request;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Country;
import no.prinerix.data.entity.Currency;
import no.prinerix.network.PrineRixApi;

import retrofit.RetrofitError;

public class StaticDataRequest extends RetrofitSpiceRequest<Void, PrineRixApi> {

  /**
   * Filled by the worker threads; a value still null after join means that fetch failed.
   */
  private Country[] countries;
  private Currency[] currencies;
  private ContentResolver contentResolver;

  public StaticDataRequest(final ContentResolver contentResolver) {
    super(Void.class, PrineRixApi.class);
    this.contentResolver = contentResolver;
  }

  @Override
  public Void loadDataFromNetwork() throws Exception {

    final PrineRixApi api = getService();

    Thread countryThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          countries = api.countries();
        } catch (RetrofitError e) {
          // on failure the stored countries are left untouched
        }
      }
    });

    Thread currencyThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          currencies = api.currencies();
        } catch (RetrofitError e) {
          // on failure the stored currencies are left untouched
        }
      }
    });

    countryThread.start();
    currencyThread.start();

    // join() makes the workers' writes to both fields visible here; reading before it could see
    // null for a fetch still running.
    countryThread.join();
    currencyThread.join();

    // counter fills the values array in response order and is reset to 0 before the currencies are
    // read.
    int counter = 0;
    if (countries != null) {
      ContentValues[] valuesCountries = new ContentValues[countries.length];
      for (Country country : countries) {
        valuesCountries[counter++] = country.toValues();
      }

      // Deleting through the no-notify URI and inserting through the notifying one gives observers
      // a single change per table.
      contentResolver.delete(PrineRixProvider.contentUriNoNotify("countries"), null, null);
      contentResolver.bulkInsert(PrineRixProvider.contentUri("countries"), valuesCountries);
    }

    counter = 0;
    if (currencies != null) {
      ContentValues[] valuesCurrencies = new ContentValues[currencies.length];
      for (Currency currency : currencies) {
        valuesCurrencies[counter++] = currency.toValues();
      }

      contentResolver.delete(PrineRixProvider.contentUriNoNotify("currency"), null, null);
      contentResolver.bulkInsert(PrineRixProvider.contentUri("currency"), valuesCurrencies);
    }

    return null;
  }
}
