/*
 * Binds a cursor of orders into a sectioned list: rows are grouped by their purchase status value,
 * each group gets a heading row, and each order gets a row showing name, cost, booking date,
 * address and duration. getTimePeriod turns seconds into hours with a decimal comma, and getHeader
 * builds a summary view by walking the whole cursor to total amounts and durations for the chosen
 * period.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.sectioncursoradapter.SectionCursorAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.prinerix.R;
import static no.prinerix.data.Projections.OrderPlaceViewQuery.All.*;

public class OrderAdapter extends SectionCursorAdapter {
    /**
     * Formats booking dates as abbreviated month, two-digit day and four-digit year in the default
     * locale; one instance serves every bind.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    public OrderAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    @Override
    protected Object getSectionFromCursor(Cursor cursor) {
        // The status column value becomes the section key that bindSectionView receives as item.
        return cursor.getString(INDEX_ORDERS_STATUS_FOR_PURCHASED);
    }

    @Override
    protected View newSectionView(Context context, Object item, ViewGroup parent) {
        final LayoutInflater inflater = getLayoutInflater();
        return inflater.inflate(R.layout.fragment_order_list_section, parent, false);
    }

    @Override
    protected void bindSectionView(View view, Context context, int position, Object item) {
        // Status 0 is labelled waiting for payments and 1 purchased; any other value leaves the
        // view's text unchanged.
        switch ((String) item) {
            case "0":
                ((TextView) view).setText(context.getString(R.string.booking_waiting_for_payments));
                break;
            case "1":
                ((TextView) view).setText(context.getString(R.string.booking_purchased));
                break;
        }
    }

    @Override
    protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = getLayoutInflater();
        final View v = inflater.inflate(R.layout.fragment_order_list_item, parent, false);
        // The holder is built once per inflated row so rebinding skips repeated findViewById
        // calls.
        v.setTag(new ViewHolder(v));
        return v;
    }

    @Override
    protected void bindItemView(View view, Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) view.getTag();

        holder.textViewName.setText(cursor.getString(INDEX_ORDERS_FIRST_NAME) + " " + cursor.getString(INDEX_ORDERS_LAST_NAME));
        // Two decimals in the default locale followed by the currency code, e.g. 12.5 becomes
        // 12.50 and then the code.
        holder.textViewCost.setText(String.format("%.2f", cursor.getDouble(INDEX_ORDERS_AMOUNT)) + " " + cursor.getString(INDEX_ORDERS_CURRENCY_CODE));
        // booked_at is in seconds; the long read times 1000 gives the milliseconds Date expects
        // without int overflow.
        holder.textViewDate.setText(dateFormat.format(new Date(cursor.getLong(INDEX_ORDERS_BOOKED_AT) * 1000)));
        holder.textViewPlace.setText(cursor.getString(INDEX_ORDERS_ADDRESS));

        // Duration in seconds as end minus start, e.g. start 3600 and end 9000 give 5400, shown as
        // 1,5.
        final int totalTime = cursor.getInt(INDEX_ORDERS_END_AT) - cursor.getInt(INDEX_ORDERS_START_AT);
        holder.textViewPeriod.setText(getTimePeriod(totalTime));
    }

    public static String getTimePeriod(int time) {
        // Whole hours by integer division; with no remainder no comma is added, so 7200 gives 2.
        String hours = String.valueOf(time / 3600);
        // Example: 3660 gives 1 hour and remainder 60, 60 / 36 = 1, formatted as ,01 and kept
        // because it does not end in zero, giving 1,01.
        if (time % 3600 != 0){
            // Hundredths of an hour without a trailing zero: 30 min is ",5" and 15 min ",25".
            hours += String.format(",%02d", time % 3600 / 36).replaceFirst("0$", "");
        }
        return hours;
    }

    public static View getHeader(Cursor cursor, ListView listView, Context context, int period) {
        // The context must be an Activity for this cast.
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(R.layout.fragment_order_list_header, listView, false);

        String periodName = null;
        // 0, 1 and 2 select the week, month and total labels for the heading; other values leave
        // periodName null.
        switch (period) {
            case 0:
                periodName = context.getString(R.string.period_tabs_week);
                break;
            case 1:
                periodName = context.getString(R.string.period_tabs_month);
                break;
            case 2:
                periodName = context.getString(R.string.period_tabs_total);
                break;
        }

        ((TextView) view.findViewById(R.id.text_view_period)).setText(context.getString(R.string.period_total_amount, periodName));

        // An empty cursor skips the totals and leaves the amount and time views as the layout
        // defines them; the currency comes from the first row only, and the loop leaves the cursor
        // past its last row.
        if (cursor.moveToFirst()) {
            double totalAmount = 0;
            String currency = cursor.getString(INDEX_ORDERS_CURRENCY_CODE);
            int totalTime = 0;
            do {
                totalAmount += cursor.getDouble(INDEX_ORDERS_AMOUNT);
                totalTime += cursor.getInt(INDEX_ORDERS_END_AT) - cursor.getInt(INDEX_ORDERS_START_AT);

            } while (cursor.moveToNext());

            ((TextView) view.findViewById(R.id.text_view_amount)).setText(String.format("%.2f", totalAmount) + " " + currency);
            ((TextView) view.findViewById(R.id.text_view_time)).setText(getTimePeriod(totalTime));
        }

        return view;
    }

    /**
     * Caches the row's five text views, built in newItemView and read in bindItemView.
     */
    private class ViewHolder {
        TextView textViewName;
        TextView textViewCost;
        TextView textViewDate;
        TextView textViewPlace;
        TextView textViewPeriod;

        private ViewHolder(View view) {
            textViewName = (TextView) view.findViewById(R.id.name);
            textViewCost = (TextView) view.findViewById(R.id.cost);
            textViewDate = (TextView) view.findViewById(R.id.date);
            textViewPlace = (TextView) view.findViewById(R.id.place);
            textViewPeriod = (TextView) view.findViewById(R.id.period);
        }
    }
}
