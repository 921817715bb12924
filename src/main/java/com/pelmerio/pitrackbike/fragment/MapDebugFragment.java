/*
 * Shows one device's stored debug GPS track for a chosen day on a map, with a calendar grid over
 * the map for picking the day and an export of all stored debug positions to a CSV file.
 * onCreateView stacks the map and a hidden grid in one layout, reads the device from the arguments
 * and requests the map. onMapReady then creates the database manager and the calendar adapter and
 * loads the newest day. Debug positions from Bluetooth are appended to the shared positions list,
 * redrawn and stored, and database insert callbacks decide whether to reload the day list, redraw
 * the current day or load the newest day. The fields positions, dates and currentDate are shared
 * by the map drawing, the calendar clicks and these callbacks, and most methods need onMapReady to
 * have run first.
 */
package com.pelmerio.pitrackbike.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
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
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.DateManager;
import com.pelmerio.pitrackbike.utility.ServerManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MapDebugFragment extends com.google.android.gms.maps.MapFragment implements BluetoothLeService.BluetoothDebugListener, DatabaseManager.DatabaseListener, GoogleMap.OnCameraChangeListener, OnMapReadyCallback {

	private static final String TAG = MapFragment.class.getSimpleName();

	// Key to identify the device on initializing this fragment
	public static final String KEY_DEVICE = "key_device";

	/* DISPLAY FOR CALENDAR. */
	private GridView gvCalendar;

	/* PROPERTIES. */

	// Arguments.
	private Device device;

	// Fragment components.
	private FragmentListener fragmentListener;

	/* Tracks and the currently selected date. */
	private Date currentDate;
	/**
	 * Kept in step with the grid's visibility by showCalendar and read through
	 * isCalendarVisible().
	 */
	private boolean isCalendarVisible;

	// Populate the calendar.
	private CalendarAdapter calendarAdapter;

	// The database to store and retrieve the track.
	private DatabaseManager databaseManager;

	// The server manager.
	private ServerManager serverManager;

	// Map components.
	private GoogleMap map;
	/**
	 * Points of the track currently drawn. showTrackForDate replaces the list, the Bluetooth
	 * callback appends to it, and addMapOverlay draws from it. It is null until the first track is
	 * loaded or the first debug position arrives.
	 */
	private ArrayList<Position> positions;
	/**
	 * Days that have stored debug tracks. The code treats the last element as the newest day. It
	 * stays null until showLatestTrack runs, and the insert callback compares its size to detect
	 * new days.
	 */
	private ArrayList<Date> dates;
	/**
	 * Getters.
	 */

	public Date getCurrentDate() {
		return currentDate;
	}

	public boolean isCalendarVisible() {
		return isCalendarVisible;
	}

	private static final int GPS_UPDATE_TIME = 5000;

	// Whether all tracks are shown, and whether the no-tracks alert was already shown.
	private boolean isAllTracks;
	/**
	 * Reset in onCreateView, so the no-tracks alert appears at most once per created view.
	 */
	private boolean isNoTracksDialogShown;

	/**
	 * Create this fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Setup the main view.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
		// The map view is wrapped in a RelativeLayout so that the calendar grid can be laid over
		// it.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout layout = new RelativeLayout(getActivity());
		layout.setLayoutParams(rlp);
		layout.addView(mapView);

		// Define value/display of calendar.
		final int pixel10 = (int) (getResources().getDimension(R.dimen.dp10) + 0.5);
		// getDimension returns pixels as a float, and adding 0.5 before the int cast rounds to the
		// nearest pixel, so 52.6 becomes 53 rather than 52.
		final int pixel15 = (int) (getResources().getDimension(R.dimen.dp15) + 0.5);
		final int pixel35 = (int) (getResources().getDimension(R.dimen.dp35) + 0.5);
		final int pixel40 = (int) (getResources().getDimension(R.dimen.dp40) + 0.5);
		final int pixel50 = (int) (getResources().getDimension(R.dimen.dp50) + 0.5);

		this.gvCalendar = new GridView(getActivity());
		AbsListView.LayoutParams lpGvCalendar = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
		this.gvCalendar.setLayoutParams(lpGvCalendar);
		this.gvCalendar.setBackgroundColor(Color.WHITE);
		// AUTO_FIT with a 50dp column width and STRETCH_COLUMN_WIDTH fits as many columns as the
		// width allows and widens them to fill the row.
		this.gvCalendar.setNumColumns(GridView.AUTO_FIT);
		this.gvCalendar.setColumnWidth(pixel50);
		this.gvCalendar.setVerticalSpacing(0);
		this.gvCalendar.setHorizontalSpacing(0);
		this.gvCalendar.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		this.gvCalendar.setVisibility(View.GONE);
		// The grid is added after the map, so it draws on top of it. It starts GONE and is shown
		// only through showCalendar.
		layout.addView(this.gvCalendar);

		// Init the booleans.
		this.isNoTracksDialogShown = false;
		this.isCalendarVisible = false;

		// Retrieve the device.
		this.device = (Device) this.getArguments().getSerializable(KEY_DEVICE);

		// Show important notification.
		final LocationManager locManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// A disabled GPS provider only produces a toast. The map is still requested and the stored
		// tracks still load.
		if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(getActivity(), R.string.map_enable_gps, Toast.LENGTH_LONG).show();
		}

		// The rest of the setup (database manager, adapter, first track) happens in onMapReady
		// once the map is delivered.
		getMapAsync(this);

		return layout; // return the final view.
	}

	/**
	 * On resume, we need to update map.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Set listener.
		this.fragmentListener.setBluetoothDebugListener(this);

		// Each request calls onMapReady again, which recreates the database manager and the
		// calendar adapter and reloads the newest day. On first display this follows the request
		// made in onCreateView.
		this.getMapAsync(this);
	}

	/**
	 * The hosting activity needs to implement the fragment listener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement FragmentListener, or this cast throws
		// ClassCastException. onResume, onPause and the alerts all rely on this reference.
		this.fragmentListener = (FragmentListener) activity;
	}

	/**
	 * On pausing this fragment, we also need to remove the listener.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume.
		this.fragmentListener.setBluetoothDebugListener(null);
	}

	/**
	 * Export the tracks to CSV.
	 */
	public void exportData() {

		// Define directory and file path.
		File folder = new File(Environment.getExternalStorageDirectory() + "/Ridelog");
		// if the directory does not exist, create it
		if (!folder.exists()) {
		    folder.mkdir();
		}
        // The CSV goes to a fixed name in the Ridelog folder, so each export overwrites the
        // previous one.
        final String filename = folder.toString() + "/Positions.csv";

        // Save everything via thread.
        new Thread() {
        	public void run() {
	        	// Any exception while writing, including I/O errors, ends in the error toast
	        	// instead of the success toast.
	        	try {

		    		//Create FileOutputWriter for CSV file.
		            FileWriter fw = new FileWriter(filename);

		            // Write the header.
			    	fw.append("Ridelog Date");
			    	// The header has seven semicolon-separated columns and ends with a trailing
			    	// semicolon, the same layout as each data row below.
			    	fw.append(';');
			    	fw.append("Android Date");
			    	fw.append(';');
			    	fw.append("Latitude");
			    	fw.append(';');
			    	fw.append("Longitude");
			    	fw.append(';');
			    	fw.append("HDOP");
			    	fw.append(';');
			    	fw.append("3DFix");
			    	fw.append(';');
			    	fw.append("Velocity");
			        fw.append(';');
			    	fw.append('\n');

					// Format to store each position.
					// DateManager holds one shared format, and setDates switches it to "MMM\nyy".
					// Every user therefore sets the format it needs right before formatting.
					DateManager.setFormat("yyyy-MM-dd HH:mm:ss");

			    	// Store all positions by iteration.
			    	ArrayList<Position> positions = databaseManager.getDebugPositions(device);
			    	// The export covers every stored debug position of the device, not only the
			    	// day shown on the map.
			    	for (int i=0; i < positions.size(); i++) {
			    		Position p = positions.get(i);

				    	fw.append("" + DateManager.dateToString(p.getDate()));
				    	fw.append(';');
				    	// The timestamp is multiplied by 1000L because Date takes milliseconds.
				    	// With the long literal the product is computed as a long, so 100 seconds
				    	// becomes 100000 ms.
				    	fw.append("" + DateManager.dateToString(new Date(p.getTimestamp() * 1000L)));
				    	fw.append(';');
				    	// The dot is replaced by a comma so that numbers use a decimal comma in
				    	// the semicolon-separated file. For example, 54.087521 is formatted to
				    	// "54.08752" and written as "54,08752".
				    	String lat = String.format("%.5f", p.getLatitude()).replace(".", ",");
				    	fw.append(lat);
				    	fw.append(';');
				    	String longi = String.format("%.5f", p.getLongitude()).replace(".", ",");
				    	fw.append(longi);
				    	fw.append(';');
				    	String hdop = String.format("%.2f", p.getHdop()).replace(".", ",");
				    	fw.append(hdop);
				    	fw.append(';');
				    	// Written as the literal text true or false.
				    	fw.append(String.valueOf(p.isIs3DFix()));
				    	fw.append(";");
				    	String velo = String.format("%.2f", p.getVelocity()).replace(".", ",");
				    	fw.append(velo);
				    	fw.append(';');
				    	fw.append('\n');
					}

		            fw.close();

					// Toasts must be shown on the UI thread, so the export thread posts them
					// there.
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "CSV-Datei erfolgreich in den Ordner /Ridelog exportiert.", Toast.LENGTH_LONG).show();
						}
					});
	            } catch (Exception e) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getActivity(), "Fehler beim Exportieren der CSV-Datei!", Toast.LENGTH_LONG).show();
						}
					});
	            }
        	}
        }.start(); // Run the thread.
	}

	/**
	 * Add routes to the map.
	 */
	private void addMapOverlay(boolean adaptZoom) {
		// Calculate the bounds for the map.
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

		// Create a new overlay.
		PolylineOptions polylineOptions = new PolylineOptions();
		// The color is ARGB: 0xCC alpha makes the red line about 80 percent opaque.
		polylineOptions.color(0xCCff0000);
		polylineOptions.width(5);

		// Add all positions individually as overlays.
		for (int i = 0; i < this.positions.size(); i++) {
			// With a single position, isFirst and isLast are both true. It gets the green marker,
			// because that branch is checked first, and it also gets the circle.
			boolean isFirst = i == 0;
			boolean isLast = i == this.positions.size() - 1;
			Position p = this.positions.get(i);
			LatLng latLong = new LatLng(p.getLatitude(), p.getLongitude());

			boundsBuilder.include(latLong);

			polylineOptions.add(latLong);

			// Add to the normal map view as markers.
			MarkerOptions markerOptions = new MarkerOptions().alpha(1.0f).position(latLong).title("" + p.getDateComplete());

			if (isFirst) {

				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
			} else if (isLast) {
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
			}
			else {
				// Hue 60 gives yellow markers for the points between the first and the last.
				markerOptions.icon(BitmapDescriptorFactory.defaultMarker(60.0f));
			}
			
			this.map.addMarker(markerOptions);
			
			
			// Add the current position
			if (isLast) {
				// A circle with a 50 m radius marks the last, most recent point of the track.
				CircleOptions circleOptions = new CircleOptions();
				circleOptions.center(latLong);
				circleOptions.radius(50.0d);
				circleOptions.strokeColor(0x50aa0000);
				circleOptions.fillColor(0x50aa0000);
				circleOptions.strokeWidth(2.0f);
				this.map.addCircle(circleOptions);
			}
		}
		this.map.addPolyline(polylineOptions);

		// Move the map around. Post the on map with success.
		final int padding = (int) (getResources().getDimension(R.dimen.dp50) + 0.5);
		// Zooming needs at least one position, since LatLngBounds.Builder.build() throws
		// IllegalStateException when no point was included.
		if (adaptZoom) {
			 LatLngBounds bounds = boundsBuilder.build();

			// Enforces a minimum latitude span so that a single point or a very short track is not
			// zoomed in to the maximum. For a single point at 54.08752 the span is 0, so the
			// bounds become 54.08502 to 54.09002 with the longitudes unchanged.
			double minLatitudeDegrees = 0.005f;
			LatLng sw = bounds.southwest;
			LatLng ne = bounds.northeast;

			double visibleLatitudeDegrees = Math.abs(sw.latitude - ne.latitude);

			if (visibleLatitudeDegrees < minLatitudeDegrees) {
				LatLng center = bounds.getCenter();
				sw = new LatLng(center.latitude-minLatitudeDegrees/2, sw.longitude);
				ne = new LatLng(center.latitude+minLatitudeDegrees/2, ne.longitude);
				bounds = new LatLngBounds(sw, ne);
			}

			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
			// The 1500 ms animation runs with the padding in pixels applied inside the view.
			this.map.animateCamera(cameraUpdate, 1500, null);
		}
	}

	/**
	 * Used when no tracks exist. It jumps to 52N 10.5E at once and then animates to zoom level 6
	 * over one second.
	 */
	private void showGermany() {
		CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(52, 10.5));
		CameraUpdate zoom = CameraUpdateFactory.zoomTo(6);

		this.map.moveCamera(center);
		this.map.animateCamera(zoom, 1000, null);
	}

	/**
	 * Toggle calendar.
	 */

	public void toggleCalendar() {
		// Only GONE and VISIBLE are handled. This class never sets the grid to INVISIBLE.
		switch (this.gvCalendar.getVisibility()) {
			case GridView.GONE:
				showCalendar(true);
				break;
			case GridView.VISIBLE:
				showCalendar(false);
				break;
		}
	}

	private void showCalendar(boolean isShow) {
		this.isCalendarVisible = isShow;
		final Animation animationIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		final Animation animationOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

		if (isShow) {
			this.gvCalendar.setAnimation(animationIn);
			this.gvCalendar.setVisibility(GridView.VISIBLE);
			// The my-location layer is turned off while the grid covers the map and turned back on
			// when it hides. Both calls need the location permission, or the map throws
			// SecurityException.
			this.map.setMyLocationEnabled(false);

		} else {

			this.gvCalendar.setAnimation(animationOut);
			this.gvCalendar.setVisibility(GridView.GONE);
			this.map.setMyLocationEnabled(true);
		}
	}

	/**
	 * Acts only when a track with points is loaded, then flips the flag and redraws the current
	 * day with zoom.
	 */
	private void btToggleTracksButtonPressed() {
		if (positions != null
				&& positions.size() != 0) {
			this.isAllTracks = !this.isAllTracks;
			showTrackForDate(this.currentDate, true);
		}
	}

	// SHOW LATEST TRACK.
	private void showLatestTrack() {
		this.dates = this.databaseManager.getDebugDatesForTracks(this.device);
		// setDates ignores an empty list, so with no tracks the grid keeps whatever it showed
		// before.
		this.calendarAdapter.setDates(this.dates);
		// Show alert. If no tracks. Default to Germany view.
		if (dates.size() == 0) {
			if (!this.isNoTracksDialogShown){
				this.isNoTracksDialogShown = true;
				showGermany();

				// The showAlert call sits inside the flag check, so later reloads with still no
				// tracks stay silent.
				this.fragmentListener.showAlert(R.string.dialog_t_info, R.string.map_no_tracks);
			}
		}
		// Show latest track.
		else {
			// The last day is chosen, which matches the adapter's own selection of its last date
			// in setDates.
			this.currentDate = dates.get(dates.size() - 1);
			// Asks the activity to rebuild its options menu after the current day changes.
			getActivity().invalidateOptionsMenu();
			this.showTrackForDate(this.currentDate, true);
		}
	}

	/**
	 * Replaces the positions with those stored for the day, then clears every map overlay,
	 * including the old circle and markers, before drawing the new track.
	 */
	private void showTrackForDate(Date date, boolean adaptZoom) {
		positions = this.databaseManager.getDebugPositionsForDate(date, this.device);
		this.map.clear();
		this.addMapOverlay(adaptZoom);
	}

	private void setDummyData() {
		this.dates = new ArrayList<Date>(2);
		Calendar cal = Calendar.getInstance();
		for (int i=0; i < 2; i++) {
			// Calendar.set with year, month and day keeps the current time of day, so both entries
			// carry the time at which this runs.
			cal.set(2015, Calendar.MARCH, i == 0 ? 14 : 17);
			this.dates.add(cal.getTime());
		}
		this.calendarAdapter.setDates(this.dates);

		// Set current track.
		this.currentDate = dates.get(dates.size() - 1);
		getActivity().invalidateOptionsMenu();
		this.showTrackForDate(this.currentDate, true);
	}

	/**
	 * Get some positions.
	 */

	private ArrayList<ArrayList<Position>> getDummyPositionsForDate(Date date) {
		// Returns a list that always holds exactly one inner list. The day of the month picks one
		// of two fixed point sets, and any other day leaves the inner list empty.
		ArrayList<ArrayList<Position>> positions = new ArrayList<ArrayList<Position>>();
		ArrayList<Position> subPositions = new ArrayList<Position>();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// The shared DateManager format is set here because stringToDate below parses with it.
		DateManager.setFormat("yyyy-MM-dd HH:mm:ss");
		switch (day) {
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


	/**
	 * On finish inserting into the database, we usually want to update the UI thread to see the new results.
	 */

	@Override
	public void databaseManagerDidChangeInsertPositionProgress(int percentage) {

	}

	@Override
	public void databaseManagerDidFinishInsertPosition() {
		// Any pending progress dialog is dismissed first, whatever else this callback then
		// redraws.
		this.fragmentListener.dismissProgressDialog();
		// Check if we need to show latest track at all.
		if (this.dates != null) {
			// We got a new track! Show the latest track.
			ArrayList<Date> newDates = this.databaseManager.getDebugDatesForTracks(this.device);
			// Only the number of days is compared. A change triggers a full reload, which moves to
			// the newest day.
			if (newDates.size() != this.dates.size()) {
				showLatestTrack();
				return;
			}
		}

		// Check, if the new call also updated the current track.
		boolean shouldRefresh = false;
		if (this.currentDate != null) {
			ArrayList<Position> newPositions = this.databaseManager.getDebugPositionsForDate(this.currentDate, this.device);
			// positions is not null here, because currentDate is only ever assigned right before
			// showTrackForDate fills the list.
			if (newPositions.size() != this.positions.size()) {
				shouldRefresh = true;
			}
		}
		if (shouldRefresh) {
			// No zoom is applied, so the camera stays where the user left it while the day's new
			// points are drawn.
			showTrackForDate(this.currentDate, false);
		} else {
			// Otherwise, we have no tracks and should redraw the latest track.
			if (this.positions == null
					|| this.positions.size() <= 0) {
				// This covers a first insert after an empty start, when no day was loaded and no
				// points were drawn.
				showLatestTrack();
			}
		}
	}

	/**
	 * Logs the zoom level when the camera changes.
	 */

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		Log.d("CAMERA CHANGE", "" + cameraPosition.zoom);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// onMapReady can run more than once (see onResume), and each run replaces the stored map
		// reference.
		this.map = googleMap;

		// Set camera options.
		this.map.getUiSettings().setCompassEnabled(false);

		// Enable that.
		this.map.setMyLocationEnabled(true);

		// Init the required components.
		this.databaseManager = new DatabaseManager(getActivity(), this);
		// Both the database manager and the adapter are created anew on each run, and this
		// fragment becomes the database manager's listener.
		this.calendarAdapter = new CalendarAdapter(getActivity());

		// Set the adapters.
		this.gvCalendar.setAdapter(calendarAdapter);

		// Show the latest track on startup.
		this.showLatestTrack();
	}

	/**
	 * When the service is updated, let's update the views.
	 */
	@Override
	public void bluetoothLeServiceDidGetDebugPositions(final Device device) {
		// Positions that are missing, or that have a zero latitude or a zero longitude, are
		// dropped before anything is stored.
		if (device.getDebugPosition() == null) {
			return;
		}
		if (device.getDebugPosition().getLatitude() == 0.0
				|| device.getDebugPosition().getLongitude() == 0.0) {
			Log.d("DEBUG", "no valid position");
			return;
		}

		if (this.positions == null) {
			this.positions = new ArrayList<Position>();
		}

		// Map calls must run on the UI thread, so drawing and storing are posted there.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Until onMapReady there is neither a map nor a database manager, so a position
				// that arrives before it is dropped.
				if (MapDebugFragment.this.map == null) {
					return;
				}
				// Only positions from the device this fragment was created for are drawn, but
				// positions from any device are stored below.
				if (MapDebugFragment.this.device.equals(device)) {
					MapDebugFragment.this.positions.add(device.getDebugPosition());
					MapDebugFragment.this.map.clear();
					// The overlay is redrawn without zoom, so the camera does not jump with each
					// new point.
					MapDebugFragment.this.addMapOverlay(false);
				}
				MapDebugFragment.this.databaseManager.addDebugPosition(device.getDebugPosition(), device);
			}
		});
	}

	/**
	 * DateAdapter for the calendar.
	 */
	public class CalendarAdapter extends BaseAdapter {

		private static final int TYPE_DATE = 0;
		private static final int TYPE_HEADER = 1;

		private Context context;
		private ArrayList<Date> dates;
		/**
		 * Index into dates, not a grid position. It marks the highlighted day button and starts at
		 * the last date after setDates.
		 */
		private int selectedDateIndex;

		// Default calendar.
		private Calendar calendar = Calendar.getInstance();

		// Headers and indices.
		private ArrayList<String> headers;
		/**
		 * For each grid cell, holds an index into headers or into dates, depending on the cell's
		 * entry in types. types and indices stay null until the first non-empty setDates call.
		 */
		private ArrayList<Integer> indices;
		private ArrayList<Integer> types;

		public void setDates(ArrayList<Date> dates) {
			// An empty list is ignored and the previous contents stay.
			if (dates.size() == 0) {
				return;
			}
			// Header labels use the month abbreviation and the two-digit year on two lines.
			DateManager.setFormat("MMM\nyy");
			headers = new ArrayList<String>();
			indices = new ArrayList<Integer>();
			types = new ArrayList<Integer>();

			int indexHeader = 0;
			int indexDate = 0;

			Date firstDate = dates.get(0);
			this.calendar.setTime(firstDate);
			int currentYear = this.calendar.get(Calendar.YEAR);
			int currentMonth = this.calendar.get(Calendar.MONTH);
			headers.add(DateManager.dateToString(firstDate));
			types.add(TYPE_HEADER);
			indices.add(indexHeader++);
			// A header is added before the first date and before each date whose month or year
			// differs from the previous date. For days A and B in one month and C in the next,
			// types are H,D,D,H,D, indices are 0,0,1,1,2 and the count is 3 + 2 = 5. A month that
			// appears again later in the list gets another header.
			for (int i=0; i<dates.size(); i++) {
				Date date = dates.get(i);
				this.calendar.setTime(date);
				int year = this.calendar.get(Calendar.YEAR);
				int month = this.calendar.get(Calendar.MONTH);

				// Check, if we got a different month or year.
				if (year != currentYear || month != currentMonth) {
					currentYear = year;
					currentMonth = month;
					headers.add(DateManager.dateToString(date));
					types.add(TYPE_HEADER);
					indices.add(indexHeader++);
				}

				// Normal date.
				types.add(TYPE_DATE);
				indices.add(indexDate++);
			}
			this.dates = dates;
			// The last date is preselected, matching the currentDate chosen by showLatestTrack.
			this.selectedDateIndex = this.dates.size() - 1;
			this.notifyDataSetChanged();
		}

		/**
		 * With empty dates and headers lists, getCount is 0 until setDates runs, so getView never
		 * reads the still-null types or indices.
		 */
		public CalendarAdapter(Context c) {
			this.context = c;
			this.dates = new ArrayList<Date>();
			this.headers = new ArrayList<String>();
		}

		public int getCount() {
			// The count always equals types.size(), because setDates adds one type for each header
			// and for each date.
			return this.dates.size() + this.headers.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// Create a button for each item referenced by the Adapter
		public View getView(final int index, View convertView, ViewGroup parent) {
			// The grid position selects both the cell type and its index into headers or dates.
			final int type = this.types.get(index);
			final int itemIndex = this.indices.get(index);
			Button button;
			if (convertView == null) {
				// if it's not recycled, initialize some attributes
				button = new Button(context, null, android.R.attr.borderlessButtonStyle);
				// Each new button is a 50dp square, the same width as the grid's column width.
				final int pixel50 = (int) (getResources().getDimension(R.dimen.dp50) + 0.5);

				AbsListView.LayoutParams lpButton = new AbsListView.LayoutParams(pixel50, pixel50);
				button.setLayoutParams(lpButton);
			} else {
				button = (Button) convertView;
			}

			// Click listener; recycled buttons need one bound to the current item.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Header buttons also get this listener, but they are disabled and so never
					// receive clicks.
					if (itemIndex != selectedDateIndex) {
						selectedDateIndex = itemIndex;
						notifyDataSetChanged();
						// dates here is the adapter's list, which hides the fragment's field of
						// the same name. currentDate, showTrackForDate and showCalendar belong to
						// the fragment.
						Date date = dates.get(itemIndex);
						currentDate = date;
						showTrackForDate(date, true);
						showCalendar(false);
						getActivity().invalidateOptionsMenu();
					}
				}
			});

			switch (type) {
				case TYPE_HEADER:
					final String buttonText = headers.get(itemIndex);
					button.setBackgroundColor(Color.WHITE);
					button.setText(buttonText);
					button.setTextColor(Color.parseColor("#882222"));
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
					// Disabling the header button keeps it from being clicked as if it were a day.
					button.setEnabled(false);
					break;
				case TYPE_DATE:
					Date date = dates.get(itemIndex);
					this.calendar.setTime(date);
					// The selected day is drawn with the dark red fill and white text, and the
					// other days use the bt_calendar background.
					if (this.selectedDateIndex == itemIndex) {
						button.setBackgroundColor(Color.parseColor("#882222"));
						button.setTextColor(Color.WHITE);
					} else {
						button.setBackgroundResource(R.drawable.bt_calendar);
						button.setTextColor(Color.BLACK);
					}
					button.setEnabled(true);
					// Only the day of the month is shown, because the header above the days gives
					// the month and year.
					button.setText(String.valueOf(this.calendar.get(Calendar.DAY_OF_MONTH)));
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					break;
			}
			return button;
		}
	}
}
