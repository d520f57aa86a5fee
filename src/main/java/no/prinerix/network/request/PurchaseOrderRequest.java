/*
 * Completes payment for an order by sending the server the order id, the payment provider's
 * purchase id and the provider name. The order returned by the server is then written over its
 * local row. Without a logged-in user it returns null and does nothing.
 */
package no.prinerix.network.request;

import android.content.ContentResolver;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class PurchaseOrderRequest extends RetrofitSpiceRequest<Order, PrineRixApi> {

  /**
   * The constant names are sent as they are through name(), so their lowercase spelling is the
   * exact value the server receives.
   */
  public enum Provider {
    paypal,
    dibs
  }

  private final long mId;
  private final Provider mProvider;
  private final String mPurchaseId;
  private final Context mContext;

  public PurchaseOrderRequest(final Context context, long id, Provider provider, String purchaseId) {
    super(Order.class, PrineRixApi.class);

    mContext = context;
    mId = id;
    mProvider = provider;
    mPurchaseId = purchaseId;
  }

  @Override
  public Order loadDataFromNetwork() throws Exception {
    final User user = LoginManager.getUser();
    Order order = null;
    if (user != null) {
      final String token = user.getAuthToken();
      order = getService().purchaseOrder(mId, mPurchaseId, mProvider.name(), "Token token=" + token);

      ContentResolver contentResolver = mContext.getContentResolver();
      // Updates the order's own row URI with no selection, through the no-notify variant, so
      // observers are not told of this change.
      contentResolver.update(PrineRixProvider.contentUriNoNotify("orders", order.getId()), order.toValues(), null, null);
    }
    return order;
  }
}
