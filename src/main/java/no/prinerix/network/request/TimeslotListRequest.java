/*
 * Fetches the time slots of one parking place and replaces that place's stored slots in a single
 * batch. The batch is one delete by parking_place_id, then one insert per slot tagged with the
 * same id. With no logged-in user it returns null and changes nothing.
 */
package no.prinerix.network.request;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.ArrayList;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * Timeslot list request
 */
public class TimeslotListRequest extends RetrofitSpiceRequest<TimeSlot.TimeSlotList, PrineRixApi> {

  private Context context;
  /**
   * id is the parking place whose slots are loaded; it is sent to the server and used as
   * parking_place_id locally.
   */
  private long id;

  public TimeslotListRequest(final Context context, long id) {
    super(TimeSlot.TimeSlotList.class, PrineRixApi.class);

    this.context = context;
    this.id = id;
  }

  @Override
  public TimeSlot.TimeSlotList loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    TimeSlot.TimeSlotList timeslotsList = null;
    if (user != null) {
      timeslotsList = getService().getTimeSlots("Token token=" + user.getAuthToken(), id);

      // Capacity is one insert per slot plus the leading delete.
      ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(timeslotsList.size() + 1);

      operations.add(ContentProviderOperation.newDelete(Projections.TimeSlotTableQuery.CONTENT_URI)
          .withSelection("parking_place_id = ?", new String[] { String.valueOf(id) })
          .build());

      for (TimeSlot timeslot : timeslotsList) {
        ContentProviderOperation operation = ContentProviderOperation.newInsert(Projections.TimeSlotTableQuery.CONTENT_URI)
            .withValues(timeslot.toValues())
            .withValue("parking_place_id", id)
            .build();
        operations.add(operation);
      }

      // The delete runs before the inserts, so afterwards the stored slots for this place match
      // the server's list.
      context.getContentResolver().applyBatch(PrineRixProvider.AUTHORITY, operations);
    }
    return timeslotsList;
  }
}
