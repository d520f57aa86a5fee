/*
 * Fetches the signed-in user's orders from the server and mirrors them into the local provider in
 * one batch. The batch first deletes the user's earlier orders and the parking places stored with
 * user_id 0. It then inserts, for each order, the order's place followed by the order itself,
 * linked to that place by a back reference. When no user is logged in, it returns null and leaves
 * local data untouched.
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
public class OrderListRequest extends RetrofitSpiceRequest<Order.OrderList, PrineRixApi> {

  /**
   * Sent as the page size, so one call asks for up to 1000 orders and no further pages are
   * requested.
   */
  public static final int COUNT_IN_PAGE = 1000;

  private Context context;

  public OrderListRequest(final Context context) {
    super(Order.OrderList.class, PrineRixApi.class);

    this.context = context;
  }

  @Override
  public Order.OrderList loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    Order.OrderList ordersList = null;
    if (user != null) {
      ordersList = getService().getOrdersList(COUNT_IN_PAGE, "true", "Token token=" + user.getAuthToken());

      ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(ordersList.size() * 2 + 1);
      // Holds the index the next operation will get in the list, so each order insert can point
      // back at the place insert just before it.
      int operationCounter = 0;

      operations.add(ContentProviderOperation.newDelete(Projections.OrderTableQuery.CONTENT_URI)
          .withSelection("user_id = ?", new String[] { user.getId().toString() })
          .build());
      operationCounter++;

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

        // operationCounter - 1 is the index of the place insert just added. For the first order
        // the two deletes are ops 0 and 1, the place is op 2 and the order op 3, so
        // parking_place_id receives the row id produced by op 2.
        operation = ContentProviderOperation.newInsert(Projections.OrderTableQuery.CONTENT_URI)
            .withValues(order.toValues())
            .withValue("user_id", user.getId())
            .withValueBackReference("parking_place_id", operationCounter - 1)
            .build();
        operations.add(operation);
        operationCounter++;
      }

      // applyBatch runs the operations in list order, deletes before inserts. The combined
      // order-and-place view URI is then notified so its observers requery.
      context.getContentResolver().applyBatch(PrineRixProvider.AUTHORITY, operations);
      context.getContentResolver().notifyChange(Projections.OrderPlaceViewQuery.CONTENT_URI, null);
    }
    return ordersList;
  }
}
