/*
 * Shows the GPS tracks that one device has recorded on a Google map, with a calendar grid of the
 * days that have tracks laid over it. Each resume asks for the map again. onMapReady then creates
 * the server and database managers, sets the calendar adapter, opens a progress dialog and starts
 * a timer that keeps asking the server for positions newer than the newest stored one. Results are
 * saved through DatabaseManager, and databaseManagerDidFinishInsertPosition decides whether to
 * jump to the newest day, redraw the current day or leave the map alone. The state shared between
 * these paths is positions (the track segments of currentDate), dates and the isAllTracks display
 * mode.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelmerio.pitrackbike.R;
import com.pelmerio.pitrackbike.bluetooth.BluetoothLeService;
import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;
import com.pelmerio.pitrackbike.utility.AccountManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DateManager;
import com.pelmerio.pitrackbike.utility.PermissionManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends com.google.android.gms.maps.MapFragment implements BluetoothLeService.BluetoothListener, DatabaseManager.DatabaseListener, ServerManager.GetPositionsListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {
    /**
     * Argument key for the Device this map shows. onCreateView reads it from getArguments() and
     * casts it back to Device.
     */
    public static final String KEY_DEVICE = "key_device";

    private static final int GPS_UPDATE_TIME = 5000;
    private static final String TAG = MapFragment.class.getSimpleName();

    private CalendarAdapter calendarAdapter;
    private FragmentListener fragmentListener;
    private DatabaseManager databaseManager;
    private ServerManager serverManager;
    private GridView gvCalendar;
    private Button btToggleTracks;
    private GoogleMap map;
    private Timer updateTimer;
    private TextView tvProgress;
    private Device device;
    private Date currentDate;
    /**
     * Segments of currentDate in the order the database returns them; the last inner list is
     * treated as the latest track. It stays null until the first showTrackForDate call.
     */
    private ArrayList<ArrayList<Position>> positions;
    /**
     * Days that have tracks, with the last element taken as the most recent.
     * databaseManagerDidFinishInsertPosition compares only its size to spot newly added days.
     */
    private ArrayList<Date> dates;

    /**
     * Alarm time from the last server response, compared with the newest stored position time in
     * updateProgressTextView.
     */
    private long alarmTimestamp;
    /**
     * When false, addMapOverlay draws only the last segment of the day; when true it draws every
     * segment.
     */
    private boolean isAllTracks;
    private boolean isCalendarVisible;
    private boolean isAlarmTriggered;
    /**
     * Keeps the no-tracks alert to one showing; only onCreateView resets it.
     */
    private boolean isNoTracksDialogShown;

    public Date getCurrentDate() {
        return currentDate;
    }

    public boolean isCalendarVisible() {
        return isCalendarVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout.LayoutParams rlp;
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setLayoutParams(rlp);
        layout.addView(mapView);

        // Dimensions are pixel floats, and adding 0.5 before the int cast rounds to the nearest
        // pixel, e.g. 26.25 becomes 26 and 26.6 becomes 27.
        int pixel10 = (int)(getResources().getDimension(R.dimen.dp10) + 0.5);
        int pixel15 = (int)(getResources().getDimension(R.dimen.dp15) + 0.5);
        int pixel35 = (int)(getResources().getDimension(R.dimen.dp35) + 0.5);
        int pixel40 = (int)(getResources().getDimension(R.dimen.dp40) + 0.5);
        int pixel50 = (int)(getResources().getDimension(R.dimen.dp50) + 0.5);

        // set up grid view calendar
        gvCalendar = new GridView(getActivity());
        gvCalendar.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
        gvCalendar.setBackgroundColor(Color.WHITE);
        gvCalendar.setNumColumns(GridView.AUTO_FIT);
        gvCalendar.setColumnWidth(pixel50);
        gvCalendar.setVerticalSpacing(0);
        gvCalendar.setHorizontalSpacing(0);
        gvCalendar.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // The calendar is added after the map view, so it draws on top of the map when visible; it
        // starts hidden.
        gvCalendar.setVisibility(GridView.GONE);
        layout.addView(gvCalendar);

        // set up toggle track button
        RelativeLayout.LayoutParams lpBt;
        lpBt = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pixel40);
        lpBt.setMargins(pixel10, pixel10, 0, 0);
        btToggleTracks = new Button(getActivity());
        // A generated id lets the progress text be placed RIGHT_OF this button.
        btToggleTracks.setId(View.generateViewId());
        btToggleTracks.setLayoutParams(lpBt);
        btToggleTracks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btToggleTracksButtonPressed();
            }
        });
        btToggleTracks.setText(R.string.map_show_all_tracks);
        btToggleTracks.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        layout.addView(btToggleTracks);

        // set up progress text view
        tvProgress = new TextView(getActivity());
        tvProgress.setId(View.generateViewId());
        RelativeLayout.LayoutParams lpTvProgress;
        lpTvProgress = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpTvProgress.setMargins(0, 0, pixel10, pixel10);
        lpTvProgress.addRule(RelativeLayout.RIGHT_OF, btToggleTracks.getId());
        lpTvProgress.setMargins(pixel10, pixel10+pixel10, 0, 0);
        tvProgress.setLayoutParams(lpTvProgress);
        tvProgress.setText(R.string.map_waiting_for_positions);
        tvProgress.setVisibility(TextView.GONE);
        layout.addView(tvProgress);

        // set up progress bar
        ProgressBar pb = new ProgressBar(getActivity());
        pb.setId(View.generateViewId());
        RelativeLayout.LayoutParams lpPb;
        lpPb = new RelativeLayout.LayoutParams(pixel35, pixel35);
        lpPb.addRule(RelativeLayout.RIGHT_OF, tvProgress.getId());
        lpPb.setMargins(pixel10, pixel15, 0, 0);
        pb.setLayoutParams(lpPb);

        // Resetting the flags here means a recreated view starts with the calendar hidden and only
        // the latest segment shown.
        isAllTracks = false;
        isCalendarVisible = false;
        isNoTracksDialogShown = false;

        Bundle args = getArguments();
        device = (Device)args.getSerializable(KEY_DEVICE);

        LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // This only warns the user; the map and the server updates still run with GPS switched
        // off.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getActivity(), R.string.map_enable_gps, Toast.LENGTH_LONG).show();
        }

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Bluetooth listener is registered only while the fragment is resumed, and onPause
        // clears it again.
        fragmentListener.setBluetoothListener(this);
        // The map is requested on every resume, so onMapReady runs again each time and restarts
        // the timer that onPause cancelled.
        getMapAsync(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentListener.setBluetoothListener(null);
        stopUpdateTimer();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement FragmentListener, or this cast throws
        // ClassCastException.
        fragmentListener = (FragmentListener)activity;
    }

    public void toggleCalendar() {
        // The class only ever sets VISIBLE or GONE on the grid, so the default branch is reached
        // only if other code sets INVISIBLE.
        switch (gvCalendar.getVisibility()) {
            case GridView.VISIBLE:
                showCalendar(false);
                break;
            case GridView.GONE:
                showCalendar(true);
                break;
            default: break;
        }
    }

    private void startUpdateTimer() {
        // The null check keeps at most one timer running; stopUpdateTimer nulls the field, so a
        // later call can start a new timer.
        if (updateTimer == null) {
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                public void run() {
                    // This runs on the Timer's background thread. Passing the latest stored id
                    // asks only for newer positions, and the answer arrives through
                    // onGetPositionsSuccess or onGetPositionsFailed.
                    AccountManager am = new AccountManager(getActivity());
                    Account account = am.getAccount();
                    long latestId = databaseManager.getLatestId(device);
                    serverManager.getPositions(account, device, latestId);
                }
            }, 0, 30 * 1000);
            updateTimer = t;
        }
    }

    private void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    /**
     * The caller must clear the map first, as showTrackForDate does, because this method only adds
     * polylines, markers and a circle. Each drawn point is also fed into boundsBuilder for the
     * optional zoom.
     */
    private void addMapOverlay(boolean zoom) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        int includeCounter = 0;

        for (int i = 0; i < positions.size(); i++) {
            boolean isILast = (i == positions.size() - 1);
            // With isAllTracks false and three segments, only i == 2 passes this test.
            if (isAllTracks || isILast) {
                ArrayList<Position> subPositions = positions.get(i);
                PolylineOptions polylineOptions = new PolylineOptions();
                // The latest segment gets a different colour and marker alpha than older segments,
                // so it stands out when all tracks are shown.
                polylineOptions.color(isILast ? 0xCCFF0000 : 0xAA0000FF);
                polylineOptions.width(5);
                for (int j = 0; j < subPositions.size(); j++) {
                    boolean isJFirst = (j == 0);
                    boolean isJLast = (j == subPositions.size()-1);
                    Position p = subPositions.get(j);
                    LatLng latLong = new LatLng(p.getLatitude(), p.getLongitude());
                    boundsBuilder.include(latLong);
                    includeCounter++;

                    polylineOptions.add(latLong);

                    // Only the first and last points get markers. In a one-point segment, j == 0
                    // is both, so one marker is added and it gets the green icon because isJFirst
                    // is tested first.
                    if (j <= 0 || j >= subPositions.size()-1) {
                        MarkerOptions markerOptions = new MarkerOptions()
                                .alpha(isILast ? 1.0f : 0.5f)
                                .position(latLong)
                                .title(p.getDateComplete() + "");
                        if (isJFirst) {
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                        } else if (isJLast) {
                            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        }

                        map.addMarker(markerOptions);

                        // This is true for just one point, the last point of the last segment,
                        // which is the newest position drawn.
                        if (i == positions.size()-1 && j == subPositions.size()-1) {
                            // draw circle around latest position
                            CircleOptions circleOptions = new CircleOptions();
                            circleOptions.center(latLong);
                            circleOptions.radius(50);
                            circleOptions.strokeColor(0x50AA0000);
                            circleOptions.fillColor(0x50AA0000);
                            circleOptions.strokeWidth(2);
                            map.addCircle(circleOptions);
                        }
                    }
                }

                map.addPolyline(polylineOptions);
            }
        }

        // Callbacks can arrive after the fragment has been detached, and getResources() throws
        // IllegalStateException when it is not attached.
        if (isAdded()) {
            int pixel50 = (int)(getResources().getDimension(R.dimen.dp50) + 0.5);
            // LatLngBounds.Builder.build() throws IllegalStateException when no point was
            // included, so an empty day skips the zoom.
            if (zoom && includeCounter > 0) {
                LatLngBounds bounds = boundsBuilder.build();

                // keep a minimum latitude span so that close points don't zoom in too far
                double minLatitudeDegrees = 0.005f;
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                // Example: all points at latitude 54.0875 give a span of 0, so the bounds become
                // about 54.085 to 54.090 around the centre, with longitudes unchanged.
                if (Math.abs(sw.latitude - ne.latitude) < minLatitudeDegrees) {
                    LatLng center = bounds.getCenter();
                    sw = new LatLng(center.latitude - minLatitudeDegrees / 2, sw.longitude);
                    ne = new LatLng(center.latitude + minLatitudeDegrees / 2, ne.longitude);
                    bounds = new LatLngBounds(sw, ne);
                }
                // The bounds are padded by 50dp in pixels, and the camera moves over 1500 ms.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, pixel50), 1500, null);
            }
        }
    }

    private void showGermany() {
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(52, 10.5));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(6);
        // moveCamera jumps to the centre at once, and then the zoom to level 6 animates over 1000
        // ms.
        map.moveCamera(center);
        map.animateCamera(zoom, 1000, null);
    }

    private void showCalendar(boolean visible) {
        // The activity reads this flag through isCalendarVisible().
        isCalendarVisible = visible;

        Animation animationIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        Animation animationOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        if (visible) {
            // While the calendar is open, the toggle button and progress text are hidden. On
            // close, only the button is restored here, and the progress text comes back at the
            // next updateProgressTextView.
            btToggleTracks.setVisibility(Button.GONE);
            tvProgress.setVisibility(TextView.GONE);
            gvCalendar.setAnimation(animationIn);
            gvCalendar.setVisibility(GridView.VISIBLE);

            // setMyLocationEnabled throws SecurityException without the location permission, so
            // the permission is checked before each call.
            if (fragmentListener.isPermissionAvailable(PermissionManager.PERMISSION_GPS_FINE)) {
                map.setMyLocationEnabled(false);
            }
        } else {
            // As in updateToggleTracksButton, the button returns only when the day has more than
            // one segment.
            if (positions != null && positions.size() > 1) {
                btToggleTracks.setAnimation(animationIn);
                btToggleTracks.setVisibility(Button.VISIBLE);
            }

            gvCalendar.setAnimation(animationOut);
            gvCalendar.setVisibility(GridView.GONE);

            if (fragmentListener.isPermissionAvailable(PermissionManager.PERMISSION_GPS_FINE)) {
                map.setMyLocationEnabled(true);
            }
        }
    }

    private void btToggleTracksButtonPressed() {
        if (positions == null || positions.size() == 0) {
            return;
        }

        // The flipped mode takes effect through a full redraw of the current day with zoom.
        isAllTracks = !isAllTracks;

        showTrackForDate(currentDate, true);
    }

    private void updateProgressTextView() {
        if (isAlarmTriggered) {
            long latestPositionTimestamp = databaseManager.getLatestTimestamp(device);
            // The text is shown only when an alarm is active and no stored position is newer than
            // the alarm. Example: alarm 1000 with latest stored 900 shows it; latest 1100 hides
            // it. A value of 0 means nothing is stored, which hides it.
            if (latestPositionTimestamp > 0 && alarmTimestamp > latestPositionTimestamp) {
                tvProgress.setVisibility(TextView.VISIBLE);
            } else {
                tvProgress.setVisibility(TextView.GONE);
            }
        } else {
            tvProgress.setVisibility(TextView.GONE);
        }
    }

    private void updateToggleTracksButton() {
        if (isAllTracks) {
            btToggleTracks.setText(R.string.map_show_latest_track);
        } else {
            btToggleTracks.setText(R.string.map_show_all_tracks);
        }

        // With one segment or none, both modes draw the same thing, so the button is hidden.
        if (positions == null || positions.size() <= 1) {
            btToggleTracks.setVisibility(Button.GONE);
        } else {
            btToggleTracks.setVisibility(Button.VISIBLE);
        }
    }

    private void showLatestTrack() {
        // The calendar is refilled on every call. setDates ignores an empty list, so the grid
        // keeps its previous days when nothing is stored.
        dates = databaseManager.getDatesForTracks(device);
        calendarAdapter.setDates(dates);
        if (dates.size() == 0) {
            // After the first alert, later calls with no tracks do nothing and the map is left as
            // it is.
            if (!isNoTracksDialogShown) {
                isNoTracksDialogShown = true;
                showGermany();
                updateToggleTracksButton();
                fragmentListener.showAlert(R.string.dialog_t_info, R.string.map_no_tracks);
            }
        } else {
            currentDate = dates.get(dates.size() - 1);
            // The options menu is rebuilt whenever currentDate changes here or on a calendar
            // click.
            getActivity().invalidateOptionsMenu();
            showTrackForDate(currentDate, true);
        }
    }

    private void showTrackForDate(Date date, boolean zoom) {
        // The positions are reloaded from the database, not taken from the server response, so the
        // map always shows what has been stored.
        positions = databaseManager.getPositionsForDate(date, device);

        updateProgressTextView();
        updateToggleTracksButton();

        // Clearing first stops overlays of the previous day or mode from piling up under the new
        // ones.
        map.clear();
        addMapOverlay(zoom);
    }

    private void setDummyData() {
        dates = new ArrayList<>(2);
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 2; i++) {
            cal.set(Calendar.YEAR, 2015);
            cal.set(Calendar.MONTH, Calendar.MARCH);
            cal.set(Calendar.DAY_OF_MONTH, (i == 0 ? 14 : 17));
            dates.add(cal.getTime());
        }

        calendarAdapter.setDates(dates);

        currentDate = dates.get(dates.size() - 1);
        getActivity().invalidateOptionsMenu();
        showTrackForDate(currentDate, true);
    }
    private ArrayList<ArrayList<Position>> getDummyPositionsForDate(Date date) {
        ArrayList<ArrayList<Position>> positions = new ArrayList<>();
        ArrayList<Position> subPositions = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        DateManager.setFormat("yyyy-MM-dd HH:mm:ss");
        switch (cal.get(Calendar.DAY_OF_MONTH)) {
            case 14:
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:37:00"), 54.08752, 12.13674));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:37:54"), 54.08649, 12.13715));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:39:03"), 54.08639, 12.13607));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:40:14"), 54.08544, 12.13635));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:40:58"), 54.08585, 12.14082));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:41:37"), 54.08708, 12.14073));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-14 13:43:45"), 54.08894, 12.14013));
                break;
            case 17:
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:37:00"), 54.08751, 12.13680));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:38:24"), 54.08841, 12.13598));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:40:05"), 54.08844, 12.13249));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:42:56"), 54.08961, 12.12836));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:44:17"), 54.08929, 12.12601));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:45:59"), 54.08825, 12.12427));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:47:13"), 54.09032, 12.11776));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:48:39"), 54.09304, 12.10850));
                subPositions.add(new Position(DateManager.stringToDate("2015-03-17 13:49:41"), 54.09281, 12.09951));
                break;
        }
        positions.add(subPositions);
        return positions;
    }

    public void enableGpsFeatures() {
        // If the permission is missing, the request goes through the listener and the my-location
        // layer stays off.
        if (fragmentListener.isPermissionAvailable(PermissionManager.PERMISSION_GPS_FINE)) {
            map.setMyLocationEnabled(true);
        } else {
            fragmentListener.checkPermission(PermissionManager.PERMISSION_GPS_FINE);
        }
    }

    @Override
    public void onInit() {

    }

    @Override
    public void onGetDevices(ArrayList<Device> devices) {

    }

    @Override
    public void onNeededDevice(Device dev) {

    }

    @Override
    public void onAuthorizationSuccess() {

    }

    @Override
    public void onAuthorizationFailed(int errorId) {

    }

    @Override
    public void onFindDeviceWithWrongPassword(Device dev) {

    }

    @Override
    public void onDidChangePassword(boolean success, int errorId) {

    }

    @Override
    public void onUpdateDevice(Device dev) {
        // Updates for other devices are ignored, and a match is decided by Device.equals.
        if (dev != null && dev.equals(device)) {
            Log.d(TAG, "UPDATE " + dev.getName() + " Alarm ausgelöst: " + dev.isAlarmTriggered());
        }
    }



    @Override
    public void onGetPositionsFailed(int messageId) {
        fragmentListener.dismissProgressDialog();
        // getString throws if messageId is not a valid resource or the fragment is detached, and
        // the catch keeps that from stopping the fallback below.
        try {
            Log.d(TAG, "Position FAILED " + getString(messageId));
        } catch (Exception e) {}

        // On failure, the user still sees whatever tracks are already stored.
        showLatestTrack();
    }

    @Override
    public void onGetPositionsSuccess(ArrayList<Position> positions, long timestamp, boolean isAlarmTriggered) {
        // The alarm state is saved before the insert, so updateProgressTextView sees it during the
        // redraw that follows.
        alarmTimestamp = timestamp;
        this.isAlarmTriggered = isAlarmTriggered;

        // An empty response calls the finish callback directly, so both cases run through the same
        // redraw decision.
        if (positions.size() > 0) {
             databaseManager.addPositions(positions, device);
        } else {
            databaseManagerDidFinishInsertPosition();
        }
    }

    @Override
    public void databaseManagerDidChangeInsertPositionProgress(final int percentage) {
        // The progress callback is wrapped in runOnUiThread because the dialog text must be
        // updated on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentListener.setProgressMessage(getString(R.string.map_save_position_progress, percentage));
            }
        });
    }

    @Override
    public void databaseManagerDidFinishInsertPosition() {
        // The checks run in order. First, a changed day count jumps to the newest day. Next, any
        // change in the current day's segments redraws without zoom, so the user's camera stays
        // where it is. Last, showLatestTrack runs if nothing is shown yet. On the first load,
        // dates and currentDate are null, so only the last check applies.
        fragmentListener.dismissProgressDialog();

        if (dates != null) {
            ArrayList<Date> newDates = databaseManager.getDatesForTracks(device);
            if (newDates.size() != dates.size()) {
                showLatestTrack();
                return;
            }
        }

        if (currentDate != null) {
            // currentDate is set only just before a showTrackForDate call, so positions is already
            // filled when this block runs.
            ArrayList<ArrayList<Position>> newPositions = databaseManager.getPositionsForDate(currentDate, device);
            boolean isNew = newPositions.size() != positions.size();

            if (!isNew) {
                for (int i = 0; i < newPositions.size(); i++) {
                    ArrayList<Position> newSubPositions = newPositions.get(i);
                    ArrayList<Position> subPositions = positions.get(i);

                    // Only counts are compared. Example: old segments of 10 and 4 points against
                    // new ones of 10 and 5 set isNew at i == 1.
                    if (newSubPositions.size() != subPositions.size()) {
                        isNew = true;
                        break;
                    }
                }
            }

            if (isNew) {
                showTrackForDate(currentDate, false);
                return;
            }
        }

        if (positions == null || positions.size() <= 0) {
            showLatestTrack();
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.d("CAMERA CHANGE", "" + cameraPosition.zoom);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setCompassEnabled(false);

        // Both managers are recreated on every map-ready call, so callbacks go to the new
        // instances.
        serverManager = new ServerManager(this);
        databaseManager = new DatabaseManager(getActivity(), this);

        enableGpsFeatures();

        // The adapter is kept across resumes: it is filled only when the number of dates changes.
        if (calendarAdapter == null) {
            calendarAdapter = new CalendarAdapter(getActivity());
        }
        gvCalendar.setAdapter(calendarAdapter);

        // The dialog is closed in onGetPositionsFailed or databaseManagerDidFinishInsertPosition,
        // after the timer's first fetch.
        fragmentListener.showProgressDialog(R.string.dialog_t_please_wait, R.string.server_loading);

        startUpdateTimer();
    }

    /**
     * Flattens the dates into grid cells, with one header cell per month followed by that month's
     * day cells. types and indices run in parallel: types[k] says whether cell k is a header or a
     * day, and indices[k] is its index into headers or dates.
     */
    public class CalendarAdapter extends BaseAdapter {
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_DATE = 0;

        private Context context;
        private ArrayList<String> headers;
        private ArrayList<Integer> indices;
        private ArrayList<Date> dates;
        private ArrayList<Integer> types;
        private int selectedDateIndex;
        private Calendar calendar = Calendar.getInstance();

        /**
         * Example: Mar 14, Mar 17 and Apr 2 give types H,D,D,H,D, indices 0,0,1,1,2, two headers,
         * and a count of 5.
         */
        public void setDates(ArrayList<Date> dates) {
            if (dates.size() == 0) {
                return;
            }

            // The format is set on the DateManager class right before the header dateToString
            // calls, which depend on it.
            DateManager.setFormat("MMM\nyy");

            headers = new ArrayList<String>();
            indices = new ArrayList<Integer>();
            types = new ArrayList<Integer>();

            int indexHeader = 0;
            int indexDate = 0;

            Date firstDate = dates.get(0);
            calendar.setTime(firstDate);
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH);

            // The first month's header is added before the loop, and the loop adds no second one
            // because currentYear and currentMonth already match the first date.
            headers.add(DateManager.dateToString(firstDate));
            types.add(TYPE_HEADER);
            indices.add(indexHeader++);

            for (int i = 0; i < dates.size(); i++) {
                Date date = dates.get(i);
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                if (year != currentYear || month != currentMonth) {
                    currentYear = year;
                    currentMonth = month;

                    headers.add(DateManager.dateToString(date));
                    types.add(TYPE_HEADER);
                    indices.add(indexHeader++);
                }

                types.add(TYPE_DATE);
                indices.add(indexDate++);
            }

            // The adapter keeps the caller's list itself, and click handlers index into it.
            this.dates = dates;
            // The newest date starts selected, matching the day showLatestTrack displays.
            selectedDateIndex = this.dates.size() - 1;
            notifyDataSetChanged();
        }

        /**
         * types and indices stay null until setDates, but getCount is 0 with the empty lists, so
         * getView is not called before then.
         */
        public CalendarAdapter(Context c) {
            context = c;
            dates = new ArrayList<Date>();
            headers = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return dates.size() + headers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            // index is the grid position, and the two parallel lists turn it into a cell kind and
            // an item index.
            final int type = types.get(index);
            final int itemIndex = indices.get(index);

            Button button;
            if (convertView == null) {
                button = new Button(context, null, android.R.attr.borderlessButtonStyle);
                int size = (int)(getResources().getDimension(R.dimen.dp50) + 0.5);
                button.setLayoutParams(new GridView.LayoutParams(size, size));
            } else {
                button = (Button) convertView;
            }
            // recycled buttons need a listener bound to the current item
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header buttons are disabled, so clicks come only from day cells, and
                    // clicking the already selected day does nothing.
                    if (itemIndex != selectedDateIndex) {
                        selectedDateIndex = itemIndex;
                        notifyDataSetChanged();

                        Date date = dates.get(itemIndex);
                        // Choosing a day always returns to latest-segment-only mode before the
                        // redraw.
                        isAllTracks = false;
                        currentDate = date;
                        showTrackForDate(date, true);
                        updateToggleTracksButton();
                        showCalendar(false);

                        getActivity().invalidateOptionsMenu();
                    }
                }
            });

            if (type == TYPE_HEADER) {
                String buttonText = headers.get(itemIndex);
                button.setBackgroundColor(Color.WHITE);
                button.setText(buttonText);
                button.setTextColor(Color.parseColor("#882222"));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
                button.setEnabled(false);
            } else if (type == TYPE_DATE) {
                Date date = dates.get(itemIndex);
                calendar.setTime(date);
                // The selected day is drawn with reversed colours, and recycled buttons are reset
                // in the else branch.
                if (selectedDateIndex == itemIndex) {
                    button.setBackgroundColor(Color.parseColor("#882222"));
                    button.setTextColor(Color.WHITE);
                } else {
                    button.setBackgroundResource(R.drawable.bt_calendar);
                    button.setTextColor(Color.BLACK);
                }
                button.setEnabled(true);
                button.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
            }

            return button;
        }
    }
}
