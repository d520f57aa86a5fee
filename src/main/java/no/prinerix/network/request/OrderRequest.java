/*
 * Fetches a single order by id with the logged-in user's token, or returns null without any
 * network call when LoginManager reports no authorized user; nothing is stored locally.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.Order;
import no.prinerix.network.PrineRixApi;

public class OrderRequest extends RetrofitSpiceRequest<Order, PrineRixApi> {

  private long orderId;

  public OrderRequest(long orderId) {
    super(Order.class, PrineRixApi.class);
    this.orderId = orderId;
  }

  @Override
  public Order loadDataFromNetwork() throws Exception {
    return LoginManager.isAuthorized() ? getService().getOrder("Token token=" + LoginManager.getUser().getAuthToken(), orderId) : null;
  }
}
