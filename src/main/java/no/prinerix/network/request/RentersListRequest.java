/*
 * Fetches the orders that renters placed and mirrors them locally in one batch. These rows are
 * stored without a user_id, which keeps them apart from the user's own orders. The batch first
 * deletes orders whose user_id is null and places tagged user_id 0. It then inserts each order's
 * place followed by the order, linked back to that place. With no logged-in user it returns null
 * and touches no local data.
 */
package no.prinerix.network.request;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.ArrayList;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * Order list request
 */
public class RentersListRequest extends RetrofitSpiceRequest<Order.OrderList, PrineRixApi> {

  public static final int COUNT_IN_PAGE = 1000;

  private Context context;

  public RentersListRequest(Context context) {
    super(Order.OrderList.class, PrineRixApi.class);

    this.context = context;
  }

  @Override
  public Order.OrderList loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    Order.OrderList ordersList = null;
    if (user != null) {
      ordersList = getService().getRentersList(COUNT_IN_PAGE, "true", "Token token=" + user.getAuthToken());

      ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(ordersList.size() * 2 + 1);
      int operationCounter = 0;

      // ISNULL takes no arguments, so the selection args are null.
      operations.add(ContentProviderOperation.newDelete(Projections.OrderTableQuery.CONTENT_URI)
          .withSelection("user_id ISNULL", null)
          .build());
      operationCounter++;

      // Places tagged user_id 0 are also written by the own-orders list, so running either request
      // clears the place rows the other stored.
      operations.add(ContentProviderOperation.newDelete(Projections.ParkingPlaceTableQuery.CONTENT_URI)
          .withSelection("user_id = ?", new String[] { "0" })
          .build());
      operationCounter++;

      for (Order order : ordersList) {

        ContentProviderOperation operation = ContentProviderOperation.newInsert(Projections.ParkingPlaceTableQuery.CONTENT_URI)
            .withValues(order.getParkingPlace().toValues())
            .withValue("user_id", 0)
            .build();
        operations.add(operation);
        operationCounter++;

        // No user_id is set, which is what the ISNULL delete above matches next time. The back
        // reference points at the place insert just added: for the first order, op 2, while the
        // order itself is op 3.
        operation = ContentProviderOperation.newInsert(Projections.OrderTableQuery.CONTENT_URI)
            .withValues(order.toValues())
            .withValueBackReference("parking_place_id", operationCounter - 1)
            .build();
        operations.add(operation);
        operationCounter++;
      }

      context.getContentResolver().applyBatch(PrineRixProvider.AUTHORITY, operations);
      context.getContentResolver().notifyChange(Projections.OrderPlaceViewQuery.CONTENT_URI, null);
    }
    return ordersList;
  }
}
