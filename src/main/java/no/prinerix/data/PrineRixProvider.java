/*
 * Exposes the app's SQLite tables through content URIs under one authority and routes each query,
 * insert, bulk insert, update and delete to a table by matching the URI. The matcher's integer
 * codes do double duty: their low four bits say whether a URI names a whole table or one row,
 * which is how getType answers without a table list. Options such as a row limit, a GROUP BY,
 * insert conflict handling and notification suppression travel inside the URI itself, written by
 * the nested UriBuilder and read back by its static getters inside the provider methods. Writes
 * notify observers of the URI after they finish, unless the URI carries the no-notify fragment,
 * and query registers its cursor on the same URI so those notifications reach it. The database
 * helper is created in onCreate and shared by every operation, which is also what lets applyBatch
 * wrap many operations in one transaction.
 */
package no.prinerix.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Database ContentProvider. Which handle requests from UI, update database.
 * If Database changes this ContentProvider registered for listening this changes to. Notify all
 * registered listeners about this.
 * ContentResolver - registering us in android system. It computes matching by URI.
 * (if the path, by which he selected the database is the same, it goes further.In other case,
 * it ignores us).
 */
public class PrineRixProvider extends ContentProvider {

	/**
	 * Log tag, used when an insert conflict mode in a URI cannot be parsed.
	 */
	public static final String TAG = PrineRixProvider.class.getSimpleName();

	//Authority of Provider
	public static final String AUTHORITY = "no.prinerix.provider";

	//MIME for access Database
	public static final String SUBTYPE_DIR = ".dir";
	/**
	 * Suffixes appended to the MIME subtypes below, so the directory and item types differ even in
	 * their last part.
	 */
	public static final String SUBTYPE_ITEM = ".item";

	//MIME Type
	private static final String DIR_TYPE = "vnd.android.cursor.dir/vnd.no.prinerix.provider" + SUBTYPE_DIR;
	/**
	 * getType returns ITEM_TYPE for single-row URIs (table/#) and DIR_TYPE for whole-table URIs,
	 * chosen from the low bits of the match code.
	 */
	private static final String ITEM_TYPE = "vnd.android.cursor.item/vnd.no.prinerix.provider" + SUBTYPE_ITEM;

	/**
	 * Same values as the constants in UriBuilder, kept at this level for older callers; the
	 * provider reads only the UriBuilder ones.
	 */
	@Deprecated
	public static final String FRAGMENT_NO_NOTIFY = "no-notify";
	@Deprecated
	public static final String QUERY_LIMIT = "limit";
	@Deprecated
	public static final String QUERY_GROUP_BY = "groupBy";
	//Base address of Provider
	public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);
	/**
	 * Set once in onCreate and used by every operation, so all reads and writes go through the
	 * same SQLiteDatabase instance.
	 */
	protected SQLiteOpenHelper dbHelper;
	/**
	 * Cached in onCreate and used for change notifications after writes.
	 */
	protected ContentResolver contentResolver;

	//create a matcher for URI
	protected static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

	//some masks for work UriMatcher
	protected static final int MATCH_TYPE_MASK = 0xf;
	/**
	 * MATCH_TYPE_MASK keeps the lowest hex digit of a match code, and these three values are what
	 * that digit may be: 1 for one row, 2 for a table or view, 3 for a type looked up in
	 * customTypes.
	 */
	protected static final int MATCH_TYPE_ITEM = 1;
	protected static final int MATCH_TYPE_DIR = 2;
	protected static final int MATCH_TYPE_CUSTOM = 3;
	/**
	 * Each code puts its kind in the lowest hex digit and a distinct number above it: 4098 is
	 * 0x1002 (kind 2, table) and 4113 is 0x1011 (kind 1, row). A new code must keep this layout or
	 * getType will misreport it.
	 */
	protected static final int MATCH_COUNTRYTABLE_CONTENT_URI = 4098;
	protected static final int MATCH_COUNTRYTABLE_CONTENT_URI_ITEM = 4113;
	protected static final int MATCH_CURRENCYTABLE_CONTENT_URI = 4130;
	protected static final int MATCH_CURRENCYTABLE_CONTENT_URI_ITEM = 4145;
	protected static final int MATCH_USERTABLE_CONTENT_URI = 4162;
	protected static final int MATCH_USERTABLE_CONTENT_URI_ITEM = 4177;
	protected static final int MATCH_AUTHENTICATIONTABLE_CONTENT_URI = 4194;
	protected static final int MATCH_AUTHENTICATIONTABLE_CONTENT_URI_ITEM = 4209;
	protected static final int MATCH_PARKINGPLACETABLE_CONTENT_URI = 4226;
	protected static final int MATCH_PARKINGPLACETABLE_CONTENT_URI_ITEM = 4241;
	protected static final int MATCH_ORDERTABLE_CONTENT_URI = 4258;
	protected static final int MATCH_ORDERTABLE_CONTENT_URI_ITEM = 4273;
	protected static final int MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI = 4290;
	protected static final int MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI_ITEM = 4305;
	protected static final int MATCH_TIMESLOTTABLE_CONTENT_URI = 4322;
	protected static final int MATCH_TIMESLOTTABLE_CONTENT_URI_ITEM = 4337;
	protected static final int MATCH_ORDERPLACEVIEW_CONTENT_URI = 4354;

	//list with custom types
	protected static final SparseArray<String> customTypes = new SparseArray<String>();
	//needs for work UriMatcher
	static {
		// Each table is registered twice: the bare path for the whole table and path/# for one
		// row, where # matches only digits. The view order_place_view has just the bare path.
		matcher.addURI(AUTHORITY, "countries", MATCH_COUNTRYTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "countries/#", MATCH_COUNTRYTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "currency", MATCH_CURRENCYTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "currency/#", MATCH_CURRENCYTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "user", MATCH_USERTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "user/#", MATCH_USERTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "authentication", MATCH_AUTHENTICATIONTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "authentication/#", MATCH_AUTHENTICATIONTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "parking_place", MATCH_PARKINGPLACETABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "parking_place/#", MATCH_PARKINGPLACETABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "orders", MATCH_ORDERTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "orders/#", MATCH_ORDERTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "proof_of_payment", MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "proof_of_payment/#", MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "time_slots", MATCH_TIMESLOTTABLE_CONTENT_URI);
		matcher.addURI(AUTHORITY, "time_slots/#", MATCH_TIMESLOTTABLE_CONTENT_URI_ITEM);
		matcher.addURI(AUTHORITY, "order_place_view", MATCH_ORDERPLACEVIEW_CONTENT_URI);
	}

	/**
	 * When created, we set up the database helper.
	 *
	 * @return always true
	 */
	@Override
	public boolean onCreate() {
		// getContext is not null by the time the system calls onCreate, so the helper and resolver
		// can be built here.
		Context context = getContext();
		// Building the helper does not open the database; the file is opened, and created or
		// upgraded through AnnotationSql, on the first getReadableDatabase or getWritableDatabase
		// call.
		dbHelper = new AnnotationSql(context);
		contentResolver = context.getContentResolver();
		return true;
	}

	/**
	 * Determines the content provider type. If the uri points to a directory -
	 * we are transmitting the type DIR_TYPE, if to a single item - ITEM_TYPE.
	 *
	 * @return MIME type of the uri
	 */
	@Override
	public String getType(Uri uri) {
		// An unknown URI yields UriMatcher.NO_MATCH (-1), and -1 & 0xf is 15, which falls to the
		// default branch and throws.
		int match = matcher.match(uri);
		String contentType;
		// Only the lowest hex digit decides the type: 4145 (0x1031) masks to 1 and gets ITEM_TYPE,
		// 4354 (0x1102) masks to 2 and gets DIR_TYPE.
		switch (match & MATCH_TYPE_MASK) {
		case MATCH_TYPE_ITEM:
			contentType = ITEM_TYPE;
			break;
		case MATCH_TYPE_DIR:
			contentType = DIR_TYPE;
			break;
		case MATCH_TYPE_CUSTOM:
			// Reads the MIME type stored in customTypes under the full match code, not the masked
			// value.
			contentType = customTypes.get(match);
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		return contentType;
	}

	/**
	 * Request to our contentProvider. matcher.match checks the URI.
	 * Query to the database - cursor it represents the found result.
	 * setNotificationUri - registers the cursor for change notifications on the uri.
	 *
	 * @param uri - query addresses
	 * @param projection - columns to return
	 * @return - Cursor
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		// A fresh builder per call; only its table is set from the URI, and the filter, grouping
		// and limit are passed at query time below.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (matcher.match(uri)) {
		case MATCH_COUNTRYTABLE_CONTENT_URI:
			qb.setTables("countries");
			break;
		case MATCH_COUNTRYTABLE_CONTENT_URI_ITEM:
			qb.setTables("countries");
			// The caller's selection comes first and the id test is added after it, e.g. "status =
			// ?" becomes "(status = ?) AND (_id = ?)".
			selection = concatenateWhere(selection, "_id = ?");
			// Because the id placeholder comes last in the WHERE text, its argument must be
			// appended after the caller's arguments so positions line up, e.g. {"open"} becomes
			// {"open", "7"} for orders/7.
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI:
			qb.setTables("currency");
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI_ITEM:
			qb.setTables("currency");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_USERTABLE_CONTENT_URI:
			qb.setTables("user");
			break;
		case MATCH_USERTABLE_CONTENT_URI_ITEM:
			qb.setTables("user");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI:
			qb.setTables("authentication");
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI_ITEM:
			qb.setTables("authentication");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI:
			qb.setTables("parking_place");
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI_ITEM:
			qb.setTables("parking_place");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_ORDERTABLE_CONTENT_URI:
			qb.setTables("orders");
			break;
		case MATCH_ORDERTABLE_CONTENT_URI_ITEM:
			qb.setTables("orders");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI:
			qb.setTables("proof_of_payment");
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI_ITEM:
			qb.setTables("proof_of_payment");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI:
			qb.setTables("time_slots");
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI_ITEM:
			qb.setTables("time_slots");
			selection = concatenateWhere(selection, "_id = ?");
			selectionArgs = appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
			break;
		case MATCH_ORDERPLACEVIEW_CONTENT_URI:
			qb.setTables("order_place_view");
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		// GROUP BY and LIMIT come from the URI's groupBy and limit query parameters; each is null
		// when absent, which means no grouping or no limit. HAVING is always null.
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs,
				UriBuilder.getGroupBy(uri), null, sortOrder, UriBuilder.getLimit(uri));
		// Registering the cursor on the request URI lets notifyUri calls after writes reach it;
		// the cursor listens to descendants too, so a list over orders also hears a change
		// announced on orders/7.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Executes a batch of operations in one transaction.
	 *
	 * @param operations the operations to execute.
	 *
	 * @return - results of running every operation from the batch.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// super.applyBatch runs each operation by calling this provider's insert, update or
		// delete, which take the same database from dbHelper, so all of them join the transaction
		// opened here.
		SQLiteDatabase sql = dbHelper.getWritableDatabase();
		sql.beginTransaction();
		try {
			ContentProviderResult[] res = super.applyBatch(operations);
			// Reached only when every operation returned without throwing; otherwise
			// endTransaction in finally rolls back all of them. Notifications sent by the
			// individual operations go out as each one finishes, before this commit.
			sql.setTransactionSuccessful();
			return res;
		} finally {
			sql.endTransaction();
		}
	}

	/**
	 * Inserts few items into the database in one transaction. Afterwards, unless the uri
	 * asks otherwise, we send a notification to those who listen to it.
	 *
	 * @param uri - query addresses
	 * @param itemsAr - array of ContentValues containing data for insert.
	 * @return number of succeed insertion
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] itemsAr) {
		final String table;
		switch (matcher.match(uri)) {
		case MATCH_COUNTRYTABLE_CONTENT_URI:
			table = "countries";
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI:
			table = "currency";
			break;
		case MATCH_USERTABLE_CONTENT_URI:
			table = "user";
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI:
			table = "authentication";
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI:
			table = "parking_place";
			break;
		case MATCH_ORDERTABLE_CONTENT_URI:
			table = "orders";
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI:
			table = "proof_of_payment";
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI:
			table = "time_slots";
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		int succeedCount = 0;
		// Read from the biMode query parameter, falling back to REPLACE; a value that is not an
		// enum name makes valueOf throw before any row is written.
		BulkInsertConflictMode conflictMode = UriBuilder.getBulkInsertConflictMode(uri, defaultBulkInsertConflictMode);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// InsertHelper compiles one insert statement for the table and reuses it for every row
			// in the loop.
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, table);
			for (ContentValues values : itemsAr) {
				long resId;
				// REPLACE deletes a row that conflicts on a unique key and inserts the new one;
				// plain insert leaves the old row and returns -1 for the new one.
				if (conflictMode == BulkInsertConflictMode.REPLACE) {
					resId = ih.replace(values);
				} else {
					resId = ih.insert(values);
				}
				// Rows that failed are skipped, not fatal, so the count can be lower than the
				// array length; an empty array gives 0 and still commits.
				if (resId != -1) {
					succeedCount++;
				}
			}
			// Only commits once every row has been tried; an exception in the loop skips this, and
			// endTransaction then rolls back the rows already written.
			ih.close();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The notification is sent once for the whole batch, after the transaction has ended.
		if (!UriBuilder.isIgnoreNotify(uri)) {
			notifyUri(contentResolver, uri);
		}
		return succeedCount;
	}

	/**
	 * Inserts the item into the database. Afterwards, unless the uri
	 * asks otherwise, we send a notification to those who listen to it.
	 *
	 * @param url - query addresses
	 * @param values - column values of the new row
	 * @return - Uri of the new row
	 */
	@Override
	public Uri insert(Uri url, ContentValues values) {
		final String table;
		switch (matcher.match(url)) {
		case MATCH_COUNTRYTABLE_CONTENT_URI:
			table = "countries";
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI:
			table = "currency";
			break;
		case MATCH_USERTABLE_CONTENT_URI:
			table = "user";
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI:
			table = "authentication";
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI:
			table = "parking_place";
			break;
		case MATCH_ORDERTABLE_CONTENT_URI:
			table = "orders";
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI:
			table = "proof_of_payment";
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI:
			table = "time_slots";
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + url);
		}
		long rowId;
		// Read from the icMode query parameter as an SQLiteDatabase conflict constant; a missing
		// value, or one that is not a number, leaves the default CONFLICT_REPLACE.
		int conflictMode = UriBuilder.getInsertConflictMode(url, defaultInsertConflictMode);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the new rowid, or -1 when the row was not inserted, for example under
		// CONFLICT_IGNORE.
		rowId = db.insertWithOnConflict(table, null, values, conflictMode);
		if (!UriBuilder.isIgnoreNotify(url)) {
			notifyUri(contentResolver, url);
		}
		// Builds the row URI by adding the rowid to the request URI, e.g. orders becomes
		// orders/12; a failed insert gives a URI ending in /-1.
		return Uri.withAppendedPath(url, String.valueOf(rowId));
	}

	/**
	 * Updates rows in the database. Afterwards, unless the uri
	 * asks otherwise, a notification is sent.
	 *
	 * @param uri - query addresses
	 * @param values - new column values
	 * @return int - number of updated rows
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// For whole-table URIs the caller's selection is used unchanged; row URIs replace it with
		// an id test.
		String pk = selection;
		final String table;
		switch (matcher.match(uri)) {
		case MATCH_COUNTRYTABLE_CONTENT_URI:
			table = "countries";
			break;
		case MATCH_COUNTRYTABLE_CONTENT_URI_ITEM:
			table = "countries";
			// Here the id is written straight into the WHERE text instead of as a placeholder, so
			// selectionArgs below need no extra value. The # pattern guarantees it is all digits.
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI:
			table = "currency";
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI_ITEM:
			table = "currency";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_USERTABLE_CONTENT_URI:
			table = "user";
			break;
		case MATCH_USERTABLE_CONTENT_URI_ITEM:
			table = "user";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI:
			table = "authentication";
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI_ITEM:
			table = "authentication";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI:
			table = "parking_place";
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI_ITEM:
			table = "parking_place";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_ORDERTABLE_CONTENT_URI:
			table = "orders";
			break;
		case MATCH_ORDERTABLE_CONTENT_URI_ITEM:
			table = "orders";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI:
			table = "proof_of_payment";
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI_ITEM:
			table = "proof_of_payment";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI:
			table = "time_slots";
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI_ITEM:
			table = "time_slots";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null WHERE clause updates every row of the table.
		int count = db.update(table, values, pk, selectionArgs);
		if (!UriBuilder.isIgnoreNotify(uri)) {
			notifyUri(contentResolver, uri);
		}
		return count;
	}

	/**
	 * Removes rows from the database. Afterwards, unless the uri
	 * asks otherwise, we send a notification to those who listen to it.
	 *
	 * @param uri - query addresses
	 * @return int - number of deleted rows
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// For whole-table URIs the caller's selection is used unchanged; row URIs replace it with
		// an id test written into the text.
		String pk = selection;
		final String table;
		switch (matcher.match(uri)) {
		case MATCH_COUNTRYTABLE_CONTENT_URI:
			table = "countries";
			break;
		case MATCH_COUNTRYTABLE_CONTENT_URI_ITEM:
			table = "countries";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI:
			table = "currency";
			break;
		case MATCH_CURRENCYTABLE_CONTENT_URI_ITEM:
			table = "currency";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_USERTABLE_CONTENT_URI:
			table = "user";
			break;
		case MATCH_USERTABLE_CONTENT_URI_ITEM:
			table = "user";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI:
			table = "authentication";
			break;
		case MATCH_AUTHENTICATIONTABLE_CONTENT_URI_ITEM:
			table = "authentication";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI:
			table = "parking_place";
			break;
		case MATCH_PARKINGPLACETABLE_CONTENT_URI_ITEM:
			table = "parking_place";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_ORDERTABLE_CONTENT_URI:
			table = "orders";
			break;
		case MATCH_ORDERTABLE_CONTENT_URI_ITEM:
			table = "orders";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI:
			table = "proof_of_payment";
			break;
		case MATCH_PROOFOFPAYMENTTABLE_CONTENT_URI_ITEM:
			table = "proof_of_payment";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI:
			table = "time_slots";
			break;
		case MATCH_TIMESLOTTABLE_CONTENT_URI_ITEM:
			table = "time_slots";
			pk = composeIdSelection(selection, uri.getLastPathSegment(), "_id");
			break;
		default:
			throw new IllegalArgumentException("Unsupported uri " + uri);
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null WHERE clause deletes every row of the table.
		int count = db.delete(table, pk, selectionArgs);
		if (!UriBuilder.isIgnoreNotify(uri)) {
			notifyUri(contentResolver, uri);
		}
		return count;
	}

	/**
	 * A null observer means every registered observer is told, including the caller's own. The
	 * call to matcher.match discards its result.
	 */
	public static void notifyUri(ContentResolver cr, Uri uri) {
		cr.notifyChange(uri, null);
		matcher.match(uri);
	}

	@Deprecated
	protected static boolean ignoreNotify(Uri uri) {
		return UriBuilder.isIgnoreNotify(uri);
	}

	@Deprecated
	public static Uri getContentUri(String tableName) {
		return getUriBuilder().append(tableName).build();
	}

	public static Uri contentUri(String tableName) {
		return getUriBuilder().append(tableName).build();
	}

	@Deprecated
	public static Uri getContentUri(String tableName, long id) {
		return getUriBuilder().append(tableName).append(id).build();
	}

	public static Uri contentUri(String tableName, long id) {
		return getUriBuilder().append(tableName).append(id).build();
	}

	@Deprecated
	public static Uri getContentUri(String tableName, String id) {
		return getUriBuilder().append(tableName).append(id).build();
	}

	public static Uri contentUri(String tableName, String id) {
		return getUriBuilder().append(tableName).append(id).build();
	}

	@Deprecated
	public static Uri getNoNotifyContentUri(String tableName) {
		return getUriBuilder().append(tableName).noNotify().build();
	}

	/**
	 * The fragment added by noNotify is ignored by the matcher, so these URIs reach the same
	 * tables and only suppress the notification after a write.
	 */
	public static Uri contentUriNoNotify(String tableName) {
		return getUriBuilder().append(tableName).noNotify().build();
	}

	@Deprecated
	public static Uri getNoNotifyContentUri(String tableName, long id) {
		return getUriBuilder().append(tableName).append(id).noNotify().build();
	}

	public static Uri contentUriNoNotify(String tableName, long id) {
		return getUriBuilder().append(tableName).append(id).noNotify().build();
	}

	public static Uri contentUriNoNotify(String tableName, String id) {
		return getUriBuilder().append(tableName).append(id).noNotify().build();
	}

	@Deprecated
	public static Uri getContentUriGroupBy(String tableName, String groupBy) {
		return getUriBuilder().append(tableName).groupBy(groupBy).build();
	}

	public static Uri contentUriGroupBy(String tableName, String groupBy) {
		return getUriBuilder().append(tableName).groupBy(groupBy).build();
	}

	@Deprecated
	public static Uri getContentWithLimitUri(String tableName, int limit) {
		return getUriBuilder().append(tableName).limit(limit).build();
	}

	public static Uri contentUriWithLimit(String tableName, int limit) {
		return getUriBuilder().append(tableName).limit(limit).build();
	}

	/**
	 * The conflic resolution value should be one of the SQLiteDatabase CONFLICT_ constants, since
	 * insert passes it to insertWithOnConflict as is.
	 */
	public static Uri contentUriInsertNoNotify(String tableName, int conflicResolution) {
		return getUriBuilder().append(tableName).noNotify().insertConflictMode(conflicResolution).build();
	}

	public static Uri contentUriInsert(String tableName, int conflicResolution) {
		return getUriBuilder().append(tableName).insertConflictMode(conflicResolution).build();
	}

	public static Uri contentUriBulkInsertNoNotify(String tableName, BulkInsertConflictMode conflict) {
		return getUriBuilder().append(tableName).noNotify().bulkInsertMode(conflict).build();
	}

	public static Uri contentUriBulkInsert(String tableName, BulkInsertConflictMode conflict) {
		return getUriBuilder().append(tableName).bulkInsertMode(conflict).build();
	}

	/**
	 * Returns a new builder each time because UriBuilder wraps a mutable Uri.Builder that each
	 * append changes.
	 */
	public static UriBuilder getUriBuilder() {
		return new UriBuilder(PrineRixProvider.BASE_URI);
	}

	/**
	 * Puts the id directly into the text and keeps any caller filter in parentheses, e.g. ("status
	 * = ?", "7", "_id") gives "_id=7 AND (status = ?)"; an empty or null selection gives just
	 * "_id=7".
	 */
	public static String composeIdSelection(String originSelection, String id, String idColumn) {
		StringBuffer sb = new StringBuffer();
		sb.append(idColumn).append('=').append(id);
		if (!TextUtils.isEmpty(originSelection)) {
			sb.append(" AND (").append(originSelection).append(')');
		}
		return sb.toString();
	}

	/**
	 * When a is empty, b is returned as is, even if also empty; when only b is empty, a is
	 * returned; otherwise both are wrapped and joined with AND, a first.
	 */
	public static String concatenateWhere(String a, String b) {
		String where = b;
		if (!TextUtils.isEmpty(a)) {
			if (TextUtils.isEmpty(b)) {
				where = a;
			} else {
				where = "(" + a + ") AND (" + b + ")";
			}
		}
		return where;
	}

	/**
	 * When one side is null or empty, the other array is returned itself rather than copied; only
	 * when both have entries is a new array built, original values first, e.g. {"a"} and {"7"}
	 * give {"a", "7"}.
	 */
	public static String[] appendSelectionArgs(String[] originalValues, String[] newValues) {
		String[] result = originalValues;
		if (originalValues == null || originalValues.length == 0) {
			result = newValues;
		} else if (newValues != null && newValues.length != 0) {
			result = new String[originalValues.length + newValues.length];
			System.arraycopy(originalValues, 0, result, 0, originalValues.length);
			System.arraycopy(newValues, 0, result, originalValues.length, newValues.length);
		}
		return result;
	}

	/**
	 * Internal class for formatting Uri with additional parameters.
	 */
	public static class UriBuilder {

		/**
		 * Every chained method changes this builder in place and returns the same UriBuilder.
		 */
		private Uri.Builder uri;

		public static final String FRAGMENT_NO_NOTIFY = "no-notify";

		public static final String QUERY_LIMIT = "limit";

		public static final String QUERY_INSERT_CONFLICT_MODE = "icMode";

		public static final String QUERY_BULK_INSERT_CONFLICT_MODE = "biMode";

		public static final String QUERY_GROUP_BY = "groupBy";

		public UriBuilder(Uri uri) {
			// buildUpon copies the base URI into a new Uri.Builder, so later appends do not touch
			// the original.
			this.uri = uri.buildUpon();
		}

		public UriBuilder(String uri) {
			super();
			this.uri = Uri.parse(uri).buildUpon();
		}

		/**
		 * Empty or null segments are skipped, so contentUri(baseUri, "") gives back the base URI
		 * unchanged.
		 */
		public UriBuilder append(String path) {
			if (! TextUtils.isEmpty(path)) {
				uri.appendPath(path);
			}
			return this;
		}

		/**
		 * The number becomes the last path segment, which the provider reads back with
		 * getLastPathSegment for row URIs.
		 */
		public UriBuilder append(long id) {
			uri.appendPath(String.valueOf(id));
			return this;
		}

		/**
		 * A fragment is not part of the path, so it does not affect matching; calling this twice
		 * just sets the same fragment again.
		 */
		public UriBuilder noNotify() {
			uri.fragment(FRAGMENT_NO_NOTIFY);
			return this;
		}

		/**
		 * Read by query as the LIMIT clause; the provider's write methods ignore it.
		 */
		public UriBuilder limit(int limit) {
			uri.appendQueryParameter(QUERY_LIMIT, String.valueOf(limit));
			return this;
		}

		public UriBuilder insertConflictMode(int conflictMode) {
			uri.appendQueryParameter(QUERY_INSERT_CONFLICT_MODE, String.valueOf(conflictMode));
			return this;
		}

		public UriBuilder bulkInsertMode(BulkInsertConflictMode conflict) {
			// The enum's name is stored, e.g. "REPLACE", so getBulkInsertConflictMode can turn it
			// back with valueOf.
			uri.appendQueryParameter(QUERY_BULK_INSERT_CONFLICT_MODE, conflict.name());
			return this;
		}

		/**
		 * Read by query as the GROUP BY clause; the text goes into the SQL as written.
		 */
		public UriBuilder groupBy(String groupBy) {
			uri.appendQueryParameter(QUERY_GROUP_BY, groupBy);
			return this;
		}

		/**
		 * Returns a snapshot; the builder stays usable, and later changes do not alter the Uri
		 * already returned.
		 */
		public Uri build() {
			return uri.build();
		}

		/**
		 * Gives out the inner builder itself, so changes made through it show up in later build
		 * calls.
		 */
		public Uri.Builder raw() {
			return uri;
		}

		/**
		 * True only when the fragment is exactly "no-notify"; the provider's write methods check
		 * this before calling notifyUri.
		 */
		public static boolean isIgnoreNotify(Uri uri) {
			return FRAGMENT_NO_NOTIFY.equals(uri.getFragment());
		}

		/**
		 * Missing or empty means the default; any other text must equal an enum name exactly,
		 * including case, or valueOf throws IllegalArgumentException.
		 */
		public static BulkInsertConflictMode getBulkInsertConflictMode(Uri uri, BulkInsertConflictMode def) {
			String strMode = uri.getQueryParameter(QUERY_BULK_INSERT_CONFLICT_MODE);
			return TextUtils.isEmpty(strMode) ? def : BulkInsertConflictMode.valueOf(strMode);
		}

		/**
		 * A non-numeric value is logged and the default is kept, e.g. icMode=abc falls back to def
		 * while icMode=4 returns 4.
		 */
		public static int getInsertConflictMode(Uri uri, int def) {
			String strMode = uri.getQueryParameter(QUERY_INSERT_CONFLICT_MODE);
			int mode = def;
			if (! TextUtils.isEmpty(strMode)) {
				try {
					mode = Integer.parseInt(strMode);
				} catch (NumberFormatException e) {
					Log.e(TAG, "getInsertConflict parse mode error", e);
				}
			}
			return mode;
		}

		/**
		 * Returns the raw text or null when absent; query hands it to SQLiteQueryBuilder without
		 * parsing.
		 */
		public static String getLimit(Uri uri) {
			return uri.getQueryParameter(QUERY_LIMIT);
		}

		/**
		 * Returns null when absent, which query passes on as no grouping.
		 */
		public static String getGroupBy(Uri uri) {
			return uri.getQueryParameter(QUERY_GROUP_BY);
		}

		/**
		 * These static helpers start from any base URI instead of BASE_URI, so options can be
		 * added to a URI that already names a table.
		 */
		public static Uri contentUri(Uri baseUri, long id) {
			return new UriBuilder(baseUri).append(id).build();
		}

		public static Uri contentUri(Uri baseUri, String id) {
			return new UriBuilder(baseUri).append(id).build();
		}

		public static Uri contentUriNoNotify(Uri baseUri) {
			return new UriBuilder(baseUri).noNotify().build();
		}

		public static Uri contentUriNoNotify(Uri baseUri, long id) {
			return new UriBuilder(baseUri).append(id).noNotify().build();
		}

		public static Uri contentUriNoNotify(Uri baseUri, String id) {
			return new UriBuilder(baseUri).append(id).noNotify().build();
		}

		public static Uri contentUriWithLimit(Uri baseUri, int limit) {
			return new UriBuilder(baseUri).limit(limit).build();
		}

		public static Uri contentUriGroupBy(Uri baseUri, String groupBy) {
			return new UriBuilder(baseUri).groupBy(groupBy).build();
		}

		public static Uri contentUriInsertNoNotify(Uri baseUri, int conflicResolution) {
			return new UriBuilder(baseUri).noNotify().insertConflictMode(conflicResolution).build();
		}

		public static Uri contentUriInsert(Uri baseUri, int conflicResolution) {
			return new UriBuilder(baseUri).insertConflictMode(conflicResolution).build();
		}

		public static Uri contentUriBulkInsertNoNotify(Uri baseUri, BulkInsertConflictMode conflict) {
			return new UriBuilder(baseUri).noNotify().bulkInsertMode(conflict).build();
		}

		public static Uri contentUriBulkInsert(Uri baseUri, BulkInsertConflictMode conflict) {
			return new UriBuilder(baseUri).bulkInsertMode(conflict).build();
		}
	}

	/**
	 * Chooses how bulkInsert handles rows that clash on a unique key: INSERT skips them and counts
	 * them as failed, REPLACE overwrites the old row.
	 */
	public static enum BulkInsertConflictMode {
		INSERT, REPLACE;
	}

	/**
	 * Used when a bulk insert URI has no biMode parameter; protected, so a subclass can change it.
	 */
	protected BulkInsertConflictMode defaultBulkInsertConflictMode = BulkInsertConflictMode.REPLACE;

	/**
	 * Used when an insert URI has no icMode parameter or one that is not a number.
	 */
	protected int defaultInsertConflictMode = SQLiteDatabase.CONFLICT_REPLACE;

	//Inner class creates database from the schema
	protected class AnnotationSql extends SQLiteOpenHelper {

		/**
		 * The version number from the schema class drives onUpgrade: opening a file with a lower
		 * stored version triggers it.
		 */
		public AnnotationSql(Context context) {
			super(context, PrineRixSchema.DB_NAME, null, PrineRixSchema.DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Called only when the database file does not yet exist, inside the helper's own
			// transaction.
			PrineRixSchema.onCreate(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrades call the schema's onDrop and then rebuild through onCreate rather than
			// migrating step by step, so onCreate's table set is what exists after any version
			// change.
			PrineRixSchema.onDrop(db);
			onCreate(db);
		}
	}
}
