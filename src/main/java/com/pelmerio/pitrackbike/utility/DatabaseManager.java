/*
 * Stores GPS positions per device in one SQLite table keyed by device address and position id, and
 * reads them back as track dates, the latest id or timestamp, and per-day tracks. Batches are
 * written through addPositions, which hands the list to a background AsyncTask; the task inserts
 * row by row and reports percentage progress and then completion to the DatabaseListener given to
 * the constructor. Each position's date is stored split into year, month, day, hour, minute and
 * second columns taken from a Calendar, and each position reader rebuilds a Date from those
 * columns. getPositionsForDate also splits a day's rows into segments at large timestamp gaps and
 * then drops points with high hdop or jumps longer than their velocity allows.
 */
package com.pelmerio.pitrackbike.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Stores information for the user into a database.
 */
public class DatabaseManager {

    /**
     * Callbacks for addPositions. Progress is reported directly from doInBackground, so it runs on
     * the background thread. The finish call comes from onPostExecute, which AsyncTask runs on the
     * main thread.
     */
    public interface DatabaseListener {
        void databaseManagerDidChangeInsertPositionProgress(int progress);
        void databaseManagerDidFinishInsertPosition();
    }

    /**
     * May be null, because the constructor stores whatever delegate it is given; every callback
     * site checks it before calling.
     */
    DatabaseListener databaseListener;
    Context context;
    /**
     * Created once in the constructor; every query and insert in this class opens its database
     * through this one helper.
     */
    DbHelper dbHelper;

    private static final String TABLE_NAME = "position";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LONG = "long";
    private static final String COLUMN_VELOCITY = "velocity";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_HDOP = "hdop";
    private static final String COLUMN_IS_3D_FIX = "is3DFix";
    private static final String COLUMN_YEAR = "year";
    private static final String COLUMN_MONTH = "month";
    private static final String COLUMN_DAY = "day";
    private static final String COLUMN_HOUR = "hour";
    private static final String COLUMN_MINUTE = "minute";
    private static final String COLUMN_SECOND = "second";
    private static final String TABLE_NAME_DEBUG = "position";
    /**
     * The primary key is the pair of address and id, so the same id may be stored once for each
     * device address.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + COLUMN_ADDRESS + " int, "
            + COLUMN_ID + " int, "
            + COLUMN_LAT + " real, "
            + COLUMN_LONG + " real, "
            + COLUMN_HDOP + " real, "
            + COLUMN_VELOCITY + " real, "
            + COLUMN_TIMESTAMP + " int, "
            + COLUMN_IS_3D_FIX + " int, "
            + COLUMN_YEAR + " int, "
            + COLUMN_MONTH + " int, "
            + COLUMN_DAY + " int, "
            + COLUMN_HOUR + " int, "
            + COLUMN_MINUTE + " int, "
            + COLUMN_SECOND + " int, "
            + "primary key (" + COLUMN_ADDRESS + ", " + COLUMN_ID + "))";
    private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    /**
     * Names the same table as TABLE_NAME, and onCreate runs it after SQL_CREATE_TABLE, so IF NOT
     * EXISTS finds the table already there and this statement creates nothing.
     */
    private static final String SQL_CREATE_TABLE_DEBUG = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_DEBUG
            + " (" + COLUMN_ADDRESS + " int, "
            + COLUMN_ID + " int primary key, "
            + COLUMN_LAT + " real, "
            + COLUMN_LONG + " real, "
            + COLUMN_HDOP + " real, "
            + COLUMN_VELOCITY + " real, "
            + COLUMN_TIMESTAMP + " int, "
            + COLUMN_IS_3D_FIX + " int, "
            + COLUMN_YEAR + " int, "
            + COLUMN_MONTH + " int, "
            + COLUMN_DAY + " int, "
            + COLUMN_HOUR + " int, "
            + COLUMN_MINUTE + " int, "
            + COLUMN_SECOND + " int)";

    /**
     * The delegate may be null; the listener checks then simply skip the callbacks.
     */
    public DatabaseManager(Context context, DatabaseListener delegate) {
        this.context = context;
        this.databaseListener = delegate;
        dbHelper = new DbHelper(context);
    }

    private void deleteDatabase() {
        context.deleteDatabase(DbHelper.DATABASE_NAME);
    }

    /**
     * The selection "1" is true for every row, so this deletes the positions of all devices, not
     * just one; the argument array is empty because the selection has no placeholders.
     */
    public void removeAllPositions() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = "1";
        String[] selectionArgs = {};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Returns at once and the insert happens later on a background thread. The list is read there,
     * so changes the caller makes to it after this call can show up in what is inserted.
     */
    public void addPositions(ArrayList<Position> positions, Device device) {
        RequestItem requestItem = new RequestItem();
        requestItem.device = device;
        requestItem.positions = positions;
        InsertPositionTask insertPositionTask = new InsertPositionTask();
        insertPositionTask.execute(requestItem);
    }

    /**
     * Returns one Date per distinct day that has at least one row with hdop at or below 8, which
     * is the same threshold the filter in getPositionsForDate uses. A listed day can still give an
     * empty track if all its points fail the jump check.
     */
    public ArrayList<Date> getDatesForTracks(Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_DAY
        };
        String selection = COLUMN_ADDRESS + "=?" + " AND " + COLUMN_HDOP + " <= ?";
        String[] selectionArgs = { String.valueOf(device.getMacAddressLongValue()), "8" };
        // Grouping on the three date columns collapses each day to one row, and the ascending sort
        // lists days from oldest to newest.
        String groupBy = COLUMN_YEAR + "," + COLUMN_MONTH + "," + COLUMN_DAY;
        String sortOrder =
                COLUMN_YEAR + " ASC," +
                COLUMN_MONTH + " ASC," +
                COLUMN_DAY + " ASC";
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                sortOrder
        );
        ArrayList<Date> dates = new ArrayList<>(c.getCount());
        Calendar cal = Calendar.getInstance();

        while(c.moveToNext()) {
            int year = c.getShort(c.getColumnIndexOrThrow(COLUMN_YEAR));
            int month = c.getShort(c.getColumnIndexOrThrow(COLUMN_MONTH));
            int day = c.getShort(c.getColumnIndexOrThrow(COLUMN_DAY));
            // The month column holds Calendar's zero-based month and is passed straight back.
            // set(year, month, day) leaves the time fields from getInstance, so each Date carries
            // the clock time of this call; getPositionsForDate reads back only the day part.
            cal.set(year, month, day);
            dates.add(cal.getTime());
        }
        c.close();

        return dates;
    }

    /**
     * Returns the highest id stored for this device, or 0 if the cursor has no first row. The
     * alias makes the MAX column readable under the plain id name.
     */
    public long getLatestId(Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "MAX(id) AS " + COLUMN_ID
        };
        String selection = COLUMN_ADDRESS + "=?";
        String[] selectionArgs = { String.valueOf(device.getMacAddressLongValue()) };
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        long id = 0;
        if (c.moveToFirst()) {
            id = c.getLong(c.getColumnIndexOrThrow(COLUMN_ID));
        }
        c.close();

        return id;
    }

    /**
     * Works like getLatestId, but takes the maximum of the timestamp column for the device.
     */
    public long getLatestTimestamp(Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                "MAX(timestamp) AS " + COLUMN_TIMESTAMP
        };
        String selection = COLUMN_ADDRESS + "=?";
        String[] selectionArgs = { String.valueOf(device.getMacAddressLongValue()) };
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        long timestamp = 0;
        if (c.moveToFirst()) {
            timestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
        }
        c.close();

        return timestamp;
    }

    /**
     * Returns the device's positions for the calendar day of the given date as a list of segments.
     * Rows are first split into segments wherever consecutive timestamps are more than 600 apart.
     * Points are then removed if their hdop is above 8 or if they lie farther from a neighbour
     * than their velocity times the elapsed time plus 50 metres. Segments left empty are dropped.
     */
    public ArrayList<ArrayList<Position>> getPositionsForDate(Date date, Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COLUMN_LAT,
                COLUMN_LONG,
                COLUMN_HDOP,
                COLUMN_IS_3D_FIX,
                COLUMN_TIMESTAMP,
                COLUMN_VELOCITY,
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_DAY,
                COLUMN_HOUR,
                COLUMN_MINUTE,
                COLUMN_SECOND
        };
        // The month argument below is Calendar.MONTH, which is zero-based, matching what the
        // insert code writes into that column.
        String selection = COLUMN_ADDRESS + " = ?"
                + " AND " + COLUMN_YEAR + "=?"
                + " AND " + COLUMN_MONTH  + "=?"
                + " AND " + COLUMN_DAY  + "=?";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String[] selectionArgs = {
                String.valueOf(device.getMacAddressLongValue()),
                String.valueOf(cal.get(Calendar.YEAR)),
                String.valueOf(cal.get(Calendar.MONTH)),
                String.valueOf(cal.get(Calendar.DAY_OF_MONTH))
        };
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        // The cursor count is only a capacity hint; the outer list holds segments, not rows.
        ArrayList<ArrayList<Position>> positions = new ArrayList<>(c.getCount());
        ArrayList<Position> subPositions = new ArrayList<>();
        Position posCur;
        Position posPrev = null;
        int index = 0;

        while(c.moveToNext()) {
            double latitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LAT));
            double longitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LONG));

            int year = c.getShort(c.getColumnIndexOrThrow(COLUMN_YEAR));
            int month = c.getShort(c.getColumnIndexOrThrow(COLUMN_MONTH));
            int day = c.getShort(c.getColumnIndexOrThrow(COLUMN_DAY));
            int hour = c.getShort(c.getColumnIndexOrThrow(COLUMN_HOUR));
            int minute = c.getShort(c.getColumnIndexOrThrow(COLUMN_MINUTE));
            int second = c.getShort(c.getColumnIndexOrThrow(COLUMN_SECOND));
            // Reuses the Calendar that built the selection arguments; set overwrites the date and
            // time fields for this row before getTime is read.
            cal.set(year, month, day, hour, minute, second);

            long timestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
            float velocity = c.getFloat(c.getColumnIndexOrThrow(COLUMN_VELOCITY));
            float hdop = c.getFloat(c.getColumnIndexOrThrow(COLUMN_HDOP));
            boolean is3DFix = c.getShort(c.getColumnIndexOrThrow(COLUMN_IS_3D_FIX)) > 0;

            // The first row only seeds posPrev and the first segment, since there is no earlier
            // timestamp to compare with.
            if (index == 0) {
                posPrev = new Position(cal.getTime(), latitude, longitude, timestamp, velocity, is3DFix, hdop);
                subPositions.add(posPrev);
            } else {
                posCur = new Position(cal.getTime(), latitude, longitude, timestamp, velocity, is3DFix, hdop);

                // A gap of more than 600 timestamp units closes the current segment. For example,
                // timestamps 1000, 1300 and 2000 give the segments [1000, 1300] and [2000]. The
                // split follows the order in which the cursor returns rows, because the query sets
                // no sort order.
                if (posCur.getTimestamp() - posPrev.getTimestamp() > 600) {
                    positions.add(subPositions);
                    subPositions = new ArrayList<>();
                    subPositions.add(posCur);
                } else {
                    subPositions.add(posCur);
                }

                posPrev = posCur; //update the previous position
            }
            index++;
        }

        // The last segment is always added, and with no rows it is empty; the removal pass later
        // drops such empty segments, so no rows yields an empty result.
        positions.add(subPositions);
        // Indices are collected first and removed afterwards, so every neighbour check compares
        // against the unfiltered segment.
        ArrayList<ArrayList<Integer>> indexToRemove = new ArrayList<>();
        ArrayList<Integer> subIndexToRemove = new ArrayList<>();
        Position posNeighbour;
        //remove all positions whose distance to the neighbouring position is too large for the velocity
        for (Integer i = 0; i < positions.size(); i++) {
            subPositions = positions.get(i);

            for (Integer j = 0; j < subPositions.size(); j++) {
                posCur = subPositions.get(j);
                LatLng latLngCur = new LatLng(posCur.getLatitude(), posCur.getLongitude());

                //remove hdop > 8
                if (posCur.getHdop() > 8) {
                    subIndexToRemove.add(j);
                } else {
                    // The first point is compared with the next one and every other point with the
                    // previous one. A lone point is compared with itself, giving 0 real and 0
                    // allowed distance, so it is kept unless its hdop removed it.
                    if (j == 0) {
                        if (subPositions.size() > 1) {
                            posNeighbour = subPositions.get(j + 1);
                        } else {
                            posNeighbour = subPositions.get(j);
                        }
                    } else {
                        posNeighbour = subPositions.get(j - 1);
                    }
                    LatLng latLngNeighbour = new LatLng(posNeighbour.getLatitude(), posNeighbour.getLongitude());
                    // The difference is truncated to an int and then made positive, so neighbour
                    // order does not matter.
                    float timeDifference = (int) (posCur.getTimestamp() - posNeighbour.getTimestamp());
                    timeDifference = timeDifference >= 0 ? timeDifference : timeDifference * (-1);
                    // Expected distance is velocity times elapsed time. For example, velocity 5
                    // and a difference of 10 give 50, so with the tolerance the point is removed
                    // only if the measured distance exceeds 100 metres.
                    float calcDistance = posCur.getVelocity() * timeDifference;

                    float[] result = new float[1];
                    // distanceBetween writes the distance in metres into result[0].
                    Location.distanceBetween(latLngCur.latitude, latLngCur.longitude, latLngNeighbour.latitude, latLngNeighbour.longitude, result);
                    float realDistance = result[0];
                    int tolerance = 50;

                    if(realDistance > calcDistance + tolerance) {
                        subIndexToRemove.add(j);
                    }
                }
            }
            indexToRemove.add(subIndexToRemove);
            subIndexToRemove = new ArrayList<>();
        }

        // indexToRemove has one entry per segment in the same order, so i addresses both lists.
        // Walking both lists from the end means removing an element never shifts the indices still
        // to be visited.
        for (int i = indexToRemove.size() - 1; i >= 0; i--) {
            subIndexToRemove = indexToRemove.get(i);
            subPositions = positions.get(i);

            for (int j = subIndexToRemove.size() - 1; j >= 0; j--) {
                // intValue selects List.remove(int index); passing the Integer itself would call
                // remove(Object) and look for an equal element instead.
                subPositions.remove(subIndexToRemove.get(j).intValue());
            }
            if (subPositions.size() == 0) {
                positions.remove(i);
            }
        }
        c.close();

        return positions;
    }

    /**
     * Inserts one position synchronously on the caller's thread and sends no progress or finish
     * callback. Unlike the batch insert, it sets no id column.
     */
    public void addDebugPosition(Position position, Device device) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long deviceAddress = device.getMacAddressLongValue();
        ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, deviceAddress);
        values.put(COLUMN_LAT, position.getLatitude());
        values.put(COLUMN_LONG, position.getLongitude());
        values.put(COLUMN_VELOCITY, position.getVelocity());
        values.put(COLUMN_TIMESTAMP, position.getTimestamp());
        values.put(COLUMN_HDOP, position.getHdop());
        values.put(COLUMN_IS_3D_FIX, position.isIs3DFix() ? 1 : 0);
        Calendar c = Calendar.getInstance();
        c.setTime(position.getDate());
        values.put(COLUMN_YEAR, c.get(Calendar.YEAR));
        values.put(COLUMN_MONTH, c.get(Calendar.MONTH));
        values.put(COLUMN_DAY, c.get(Calendar.DAY_OF_MONTH));
        values.put(COLUMN_HOUR, c.get(Calendar.HOUR_OF_DAY));
        values.put(COLUMN_MINUTE, c.get(Calendar.MINUTE));
        values.put(COLUMN_SECOND, c.get(Calendar.SECOND));
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * Lists days like getDatesForTracks, but with stricter rules: only rows with a 3D fix and hdop
     * strictly below 6 count.
     */
    public ArrayList<Date> getDebugDatesForTracks(Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_DAY
        };
        String selection = COLUMN_ADDRESS + "=?" + " AND " + COLUMN_IS_3D_FIX + " = ? AND " + COLUMN_HDOP + " < ?";
        String[] selectionArgs = { String.valueOf(device.getMacAddressLongValue()), "1", "6" };
        String groupBy = COLUMN_YEAR + "," + COLUMN_MONTH + "," + COLUMN_DAY;
        String sortOrder =
                COLUMN_YEAR + " ASC," +
                        COLUMN_MONTH + " ASC," +
                        COLUMN_DAY + " ASC";
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                groupBy,
                null,
                sortOrder
        );
        ArrayList<Date> dates = new ArrayList<>(c.getCount());
        Calendar cal = Calendar.getInstance();

        while(c.moveToNext()) {
            int year = c.getShort(c.getColumnIndexOrThrow(COLUMN_YEAR));
            int month = c.getShort(c.getColumnIndexOrThrow(COLUMN_MONTH));
            int day = c.getShort(c.getColumnIndexOrThrow(COLUMN_DAY));
            cal.set(year, month, day);
            dates.add(cal.getTime());
        }
        c.close();

        return dates;
    }

    /**
     * Returns every stored position of the device without any splitting or filtering, in the order
     * the cursor returns the rows.
     */
    public ArrayList<Position> getDebugPositions(Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COLUMN_LAT,
                COLUMN_LONG,
                COLUMN_HDOP,
                COLUMN_IS_3D_FIX,
                COLUMN_TIMESTAMP,
                COLUMN_VELOCITY,
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_DAY,
                COLUMN_HOUR,
                COLUMN_MINUTE,
                COLUMN_SECOND
        };
        String selection = COLUMN_ADDRESS + " = ?";
        String[] selectionArgs = {
                String.valueOf(device.getMacAddressLongValue())
        };
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        Calendar cal = Calendar.getInstance();
        ArrayList<Position> positions = new ArrayList<>(c.getCount());

        while(c.moveToNext()) {
            double latitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LAT));
            double longitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LONG));

            int year = c.getShort(c.getColumnIndexOrThrow(COLUMN_YEAR));
            int month = c.getShort(c.getColumnIndexOrThrow(COLUMN_MONTH));
            int day = c.getShort(c.getColumnIndexOrThrow(COLUMN_DAY));
            int hour = c.getShort(c.getColumnIndexOrThrow(COLUMN_HOUR));
            int minute = c.getShort(c.getColumnIndexOrThrow(COLUMN_MINUTE));
            int second = c.getShort(c.getColumnIndexOrThrow(COLUMN_SECOND));
            cal.set(year, month, day, hour, minute, second);

            long timestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
            float velocity = c.getFloat(c.getColumnIndexOrThrow(COLUMN_VELOCITY));
            float hdop = c.getFloat(c.getColumnIndexOrThrow(COLUMN_HDOP));
            boolean is3DFix = c.getShort(c.getColumnIndexOrThrow(COLUMN_IS_3D_FIX)) > 0;

            Position position = new Position(cal.getTime(), latitude, longitude, timestamp, velocity, is3DFix, hdop);
            positions.add(position);
        }
        c.close();

        return positions;
    }

    /**
     * Uses the same day selection as getPositionsForDate but returns the rows as one flat list,
     * with no gap splitting and no hdop or jump filtering.
     */
    public ArrayList<Position> getDebugPositionsForDate(Date date, Device device) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] projection = {
                COLUMN_LAT,
                COLUMN_LONG,
                COLUMN_HDOP,
                COLUMN_IS_3D_FIX,
                COLUMN_TIMESTAMP,
                COLUMN_VELOCITY,
                COLUMN_YEAR,
                COLUMN_MONTH,
                COLUMN_DAY,
                COLUMN_HOUR,
                COLUMN_MINUTE,
                COLUMN_SECOND
        };
        String selection = COLUMN_ADDRESS + " = ?"
                + " AND " + COLUMN_YEAR + "=?"
                + " AND " + COLUMN_MONTH  + "=?"
                + " AND " + COLUMN_DAY  + "=?";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String[] selectionArgs = {
                String.valueOf(device.getMacAddressLongValue()),
                String.valueOf(cal.get(Calendar.YEAR)),
                String.valueOf(cal.get(Calendar.MONTH)),
                String.valueOf(cal.get(Calendar.DAY_OF_MONTH))
        };
        Cursor c = db.query(
                TABLE_NAME,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null
        );
        ArrayList<Position> positions = new ArrayList<>(c.getCount());

        while(c.moveToNext()) {
            double latitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LAT));
            double longitude = c.getDouble(c.getColumnIndexOrThrow(COLUMN_LONG));

            int year = c.getShort(c.getColumnIndexOrThrow(COLUMN_YEAR));
            int month = c.getShort(c.getColumnIndexOrThrow(COLUMN_MONTH));
            int day = c.getShort(c.getColumnIndexOrThrow(COLUMN_DAY));
            int hour = c.getShort(c.getColumnIndexOrThrow(COLUMN_HOUR));
            int minute = c.getShort(c.getColumnIndexOrThrow(COLUMN_MINUTE));
            int second = c.getShort(c.getColumnIndexOrThrow(COLUMN_SECOND));
            cal.set(year, month, day, hour, minute, second);

            long timestamp = c.getLong(c.getColumnIndexOrThrow(COLUMN_TIMESTAMP));
            float velocity = c.getFloat(c.getColumnIndexOrThrow(COLUMN_VELOCITY));
            float hdop = c.getFloat(c.getColumnIndexOrThrow(COLUMN_HDOP));
            boolean is3DFix = c.getShort(c.getColumnIndexOrThrow(COLUMN_IS_3D_FIX)) > 0;

            Position position = new Position(cal.getTime(), latitude, longitude, timestamp, velocity, is3DFix, hdop);
            positions.add(position);
        }
        c.close();

        return positions;
    }

    /**
     * Opens the database file; SQLiteOpenHelper calls onCreate the first time the file is opened,
     * and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION.
     */
    private class DbHelper extends SQLiteOpenHelper {
        /**
         * Changing this value in either direction causes the table to be dropped and recreated, so
         * every stored position is lost.
         */
        public static final int DATABASE_VERSION = 3;
        public static final String DATABASE_NAME = "pitrack.db";
        private Context context;

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE_TABLE);
            db.execSQL(SQL_CREATE_TABLE_DEBUG);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table before recreating it, so the new schema is applied but all existing
            // positions are lost.
            db.execSQL(SQL_DELETE_TABLE);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade is handled exactly like an upgrade, which also leaves an empty table.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Bundles the list and the device into the single parameter type that the AsyncTask accepts.
     */
    private class RequestItem {
        public ArrayList<Position> positions;
        public Device device;
    }

    /**
     * Inserts a batch of positions off the main thread and reports progress as whole percentages.
     */
    private class InsertPositionTask extends AsyncTask<RequestItem, Void, Void> {
        @Override
        protected Void doInBackground(RequestItem... params) {
            RequestItem requestItem = params[0];
            ArrayList<Position> positions = requestItem.positions;
            Device device = requestItem.device;
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long deviceAddress = device.getMacAddressLongValue();
            // With an empty list the loop never runs, so there is no division by zero, and only
            // the finish callback fires.
            int newPercentage = 0, percentage = 0, total = positions.size();
            Position p;

            for (int i = 0; i < total; i++) {
                p = positions.get(i);
                ContentValues values = new ContentValues();
                values.put(COLUMN_ADDRESS, deviceAddress);
                values.put(COLUMN_ID, p.getId());
                values.put(COLUMN_LAT, p.getLatitude());
                values.put(COLUMN_LONG, p.getLongitude());
                values.put(COLUMN_VELOCITY, p.getVelocity());
                values.put(COLUMN_TIMESTAMP, p.getTimestamp());
                values.put(COLUMN_HDOP, p.getHdop());
                values.put(COLUMN_IS_3D_FIX, p.isIs3DFix() ? 1 : 0);
                Calendar c = Calendar.getInstance();
                c.setTime(p.getDate());
                values.put(COLUMN_YEAR, c.get(Calendar.YEAR));
                values.put(COLUMN_MONTH, c.get(Calendar.MONTH));
                values.put(COLUMN_DAY, c.get(Calendar.DAY_OF_MONTH));
                values.put(COLUMN_HOUR, c.get(Calendar.HOUR_OF_DAY));
                values.put(COLUMN_MINUTE, c.get(Calendar.MINUTE));
                values.put(COLUMN_SECOND, c.get(Calendar.SECOND));
                // address and id are the primary key, so a position whose id is already stored
                // for this device is not inserted. insert returns -1 in that case rather than throwing.
                db.insert(TABLE_NAME, null, values);
                // Integer percentage of rows done before this one. With 200 positions, i = 2 gives
                // 1, and the last value reported is 99 because i stops at total minus 1; the
                // finish callback marks completion. A callback fires only when the percentage
                // changes.
                newPercentage = (i * 100) / total;
                if (newPercentage != percentage) {
                    percentage = newPercentage;
                    if (databaseListener != null) {
                        databaseListener.databaseManagerDidChangeInsertPositionProgress(percentage);
                    }
                }
            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground returns; it is the only signal that the
         * whole batch has been processed.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (databaseListener != null) {
                databaseListener.databaseManagerDidFinishInsertPosition();
            }
        }
    }
}
