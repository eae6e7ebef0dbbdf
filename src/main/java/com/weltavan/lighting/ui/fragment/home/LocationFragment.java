/*
 * Shows and edits the current user's location record. initViews reads the record from the current
 * Parse user, starts the map and decides which controls are editable, and loadData fills the text
 * fields. When the map is ready, a permission check leads to enableMyLocation, which either
 * centres the map on the stored GPS point or asks the fused provider for one fix and
 * reverse-geocodes it into the address and postcode fields. Save, rename and delete each report
 * back through setFragmentResult, using one shared bundle that carries "updated" or "deleted"
 * flags. The MapView is kept alive by forwarding each fragment lifecycle event to it.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import android.support.v4.content.ContextCompat;

import com.weltavan.lighting.R;
import com.weltavan.lighting.data.LightingQueries;
import com.weltavan.lighting.callback.LoadListener;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.CreateVenueTask;
import com.weltavan.lighting.task.SaveLocationTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
import com.weltavan.lighting.ui.common.RenameObjectFragment;
import com.weltavan.lighting.util.AppUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so getMapAsync in initViews calls onMapReady with the map, and
 * CreateVenueCallback so CreateVenueTask reports a successful save to onVenueCreated.
 */
public class LocationFragment extends BaseFragment implements OnMapReadyCallback,
	CreateVenueTask.CreateVenueCallback
{
	@BindView(R.id.title_txt)
	TextView titleText;
	@BindView(R.id.txt_name)
	TextView nameText;
	@BindView(R.id.txt_address)
	TextView addressText;
	@BindView(R.id.txt_house_number)
	TextView houseNumberText;
	@BindView(R.id.txt_postcode)
	TextView postcodeText;
	@BindView(R.id.map_location)
	MapView locationMap;
	@BindView(R.id.layout_share)
	LinearLayout shareLayout;
	@BindView(R.id.txt_save)
	TextView saveButton;
	
	private ProgressDialogManager progressDialog;
	private Bundle savedState;
	/**
	 * Created once in initViews and reused by every setFragmentResult call, so flags add up: a
	 * rename followed by a delete returns both "updated" and "deleted" as true.
	 */
	private Bundle resultBundle;
	private GoogleMap googleMap;
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	/**
	 * Device fix from the provider. It stays null when the stored location already has a GPS
	 * point, because no fix is then requested, and saveLocation passes it to CreateVenueTask
	 * either way.
	 */
	private Location currentLocation;
	/**
	 * The record shown on this screen, taken from the current user in initViews.
	 */
	private Location2 location;
	/**
	 * Trimmed field texts, written by validateFields and read by saveLocation.
	 */
	private String addressValue;
	private String houseNumberValue;
	private String postcodeValue;
	
	/**
	 * Registers a callback that acts on the first delivered result only. It closes the dialog that
	 * enableMyLocation showed, unregisters itself, keeps the first fix, moves the camera there at
	 * zoom 18 and fills address and postcode from a reverse geocode.
	 */
	private void requestCurrentLocation()
	{
		try
		{
			locationCallback = new LocationCallback()
			{
				@Override
				public void onLocationResult(LocationResult locationResult)
				{
					progressDialog.dismiss();
					// Removing the callback here means only one fix is used, even though the
					// request asks for updates every ten seconds.
					locationClient.removeLocationUpdates(this);
					
					if (locationResult.getLocations().size() > 0)
					{
						// With an empty result list the previous value is kept; if that is null,
						// the camera call below throws and the catch only logs it.
						currentLocation = locationResult.getLocations().get(0);
					}
					
					try
					{
						googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(currentLocation.getLatitude(),
								currentLocation.getLongitude()), 18.0f));
						
						Geocoder gcd = new Geocoder(getContext(),
							Locale.getDefault());
						List<Address> addresses =
							gcd.getFromLocation(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(), 1);
						
						String address = "";
						// An empty geocoder list throws here, and the catch leaves the address and
						// postcode fields with their earlier text.
						Address fetchedAddress = addresses.get(0);
						
						// Joins every address line with a trailing space. For example, lines "1
						// Main St" and "Town" give "1 Main St Town ", and the substring below cuts
						// the final space.
						for (int i=0; i <= fetchedAddress.getMaxAddressLineIndex(); i++)
						{
							address += fetchedAddress.getAddressLine(i) + " ";
						}
						
						// With no address lines the string is empty, substring(0, -1) throws, and
						// the catch logs it.
						address = address.substring(0, address.length()-1);
						
						addressText.setText(address);
						postcodeText.setText(fetchedAddress.getPostalCode());
					}
					catch (Exception e)
					{
						Logger.e(e, "Failed to get address");
					}
				}
			};
			
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}
		catch (Exception e)
		{
			// A failure to register, such as a SecurityException when permission is missing,
			// closes the dialog and shows the no-GPS toast.
			try
			{
				progressDialog.dismiss();
				Toast.makeText(getContext(), R.string.info_no_gps, Toast.LENGTH_LONG).show();
			}
			catch (SecurityException se)
			{
				Logger.e("Exception: %s", se.getMessage());
			}
		}
	}
	
	/**
	 * Takes no arguments; initArguments is empty and the record comes from the current user.
	 */
	public static LocationFragment newInstance()
	{
		LocationFragment fragment = new LocationFragment();
		return fragment;
	}
	
	/**
	 * Request code 10 must match the check in onRequestPermissionsResult.
	 */
	private void checkLocationPermission()
	{
		// When permission is already granted this goes straight to enableMyLocation; otherwise the
		// answer arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			enableMyLocation();
		}
		else
		{
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		}
	}
	
	/**
	 * Runs only after onMapReady, because it uses googleMap, and after initViews, because it uses
	 * location and progressDialog.
	 */
	private void enableMyLocation()
	{
		// Without permission these calls throw SecurityException, which is logged so the camera
		// step below still runs.
		try
		{
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		}
		catch (SecurityException e)
		{
			Logger.e(e, "Exception: ");
		}
		
		// location is assigned in initViews, so this needs initViews to have run.
		ParseGeoPoint geoPoint = location.getGps();
		
		if (geoPoint != null)
		{
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(geoPoint.getLatitude(),
					geoPoint.getLongitude()), 18.0f));
		}
		else
		{
			progressDialog.show(getContext());
			requestCurrentLocation();
		}
	}
	
	/**
	 * Trims all three fields into the value fields; address and postcode must be non-empty, while
	 * house number may be blank. Each field's error is set or cleared separately, so both errors
	 * can show at once.
	 */
	private boolean validateFields()
	{
		addressValue = addressText.getText().toString().trim();
		houseNumberValue = houseNumberText.getText().toString().trim();
		postcodeValue = postcodeText.getText().toString().trim();
		
		boolean valid = true;
		
		if (addressValue.isEmpty())
		{
			addressText.setError(getString(R.string.address_required));
			
			valid = false;
		}
		else
		{
			addressText.setError(null);
		}
		
		if (postcodeValue.isEmpty())
		{
			postcodeText.setError(getString(R.string.post_code_required));
		
			valid = false;
		}
		else
		{
			postcodeText.setError(null);
		}
		
		return valid;
	}
	
	/**
	 * Handles the result from rename (request code 13). The name shown is re-read from location,
	 * not from data, and the shared bundle is returned with "updated" set.
	 */
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Bundle data)
	{
		super.onFragmentResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 13:
				{
					titleText.setText(location.getName());
					nameText.setText(location.getName());
					
					resultBundle.putBoolean("updated", true);
					setFragmentResult(Activity.RESULT_OK, resultBundle);
					
					break;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Kept for the map view, which receives this bundle in initViews.
		savedState = savedInstanceState;
	}
	
	/**
	 * Only here is googleMap assigned, so the permission check and every camera move come after
	 * this call.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
		googleMap = map;
		
		checkLocationPermission();
	}
	
	@Override
	public void onDestroy()
	{
		if (locationMap != null)
		{
			locationMap.onDestroy();
		}
		
		// Unregisters a callback whose first fix may not have arrived yet.
		if (locationClient != null && locationCallback != null)
		{
			locationClient.removeLocationUpdates(locationCallback);
		}
		
		super.onDestroy();
	}
	
	/**
	 * Marks the shared result as updated and leaves the screen.
	 */
	@Override
	public void onVenueCreated(Location2 location)
	{
		resultBundle.putBoolean("updated", true);
		setFragmentResult(Activity.RESULT_OK, resultBundle);
		
		pop();
	}
	
	/**
	 * The null checks in the forwarding methods skip the MapView once the binding has cleared the
	 * field.
	 */
	@Override
	public void onPause()
	{
		if (locationMap != null)
		{
			locationMap.onPause();
		}
		
		super.onPause();
	}
	
	/**
	 * AppUtils.showOkDialog takes a LoadListener; the deletion work runs in onLoadStarted, and
	 * onLoadFinished does nothing.
	 */
	@OnClick
	void deleteLocation()
	{
		AppUtils.showOkDialog(getContext(), R.string.cfm_delete_location,
			R.string.msg_delete_location, new LoadListener()
		{
			@Override
			public void onLoadFinished()
			{
			}
			
			@Override
			public void onLoadStarted()
			{
				// Because && binds tighter than ||, the control count is checked only for an
				// unshared location, while scenes of either kind block deletion in every case.
				if (location.getShare() == null && LightingQueries.countControls() > 0 || LightingQueries.countScenes(true) > 0 ||
					LightingQueries.countScenes(false) > 0)
				{
					AppUtils.showToastResource(getContext(), R.string.err_not_empty_location);
				}
				else if (LightingQueries.getLocations().size() == 1)
				{
					AppUtils.showToastResource(getContext(), R.string.err_only_one_location);
				}
				else
				{
					progressDialog.show(getContext());
					// SaveLocationTask is given the record; both of its callbacks close the dialog
					// opened just above.
					new SaveLocationTask(getContext(), location,
						new SaveLocationTask.SaveLocationCallback()
					{
						@Override
						public void onError(Exception e)
						{
							progressDialog.dismiss();
							AppUtils.showToastResource(getContext(), R.string.err_delete_location);
						}
						
						@Override
						public void onSaved()
						{
							progressDialog.dismiss();
							AppUtils.showToastResource(getContext(), R.string.info_delete_location_successful);
							// Added to the same bundle, so an earlier "updated" flag from a rename
							// is still returned.
							resultBundle.putBoolean("deleted", true);
							setFragmentResult(Activity.RESULT_OK, resultBundle);
							pop();
						}
					}).execute();
				}
			}
		});
	}
	
	/**
	 * enableMyLocation runs whatever the answer; after a denial, its SecurityException catch and
	 * requestCurrentLocation's catch handle the failed calls.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 10 && grantResults.length > 0)
		{
			int permission = grantResults[0];
		}
		
		enableMyLocation();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (locationMap != null)
		{
			locationMap.onResume();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (locationMap != null)
		{
			locationMap.onStart();
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (locationMap != null)
		{
			locationMap.onStop();
		}
	}
	
	@Override
	protected void loadData()
	{
		// Reads location, which is assigned in initViews, so this must run after initViews.
		locationClient = LocationServices.getFusedLocationProviderClient(getContext());
		// Ten-second interval, five-second fastest interval and high accuracy; only the first
		// result is used, because the callback unregisters itself.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		// Title and name both show the record's name; the other fields start from the stored
		// values, and a later device fix may overwrite address and postcode.
		titleText.setText(location.getName());
		nameText.setText(location.getName());
		addressText.setText(location.getAddress());
		houseNumberText.setText(location.getHouse());
		postcodeText.setText(location.getPostcode());
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		if (locationMap != null)
		{
			locationMap.onLowMemory();
		}
	}
	
	/**
	 * The map receives the bundle saved in onCreate, and getMapAsync leads to onMapReady. Without
	 * Play Services the map is hidden and no location flow starts.
	 */
	@Override
	protected void initViews()
	{
		if (AppUtils.isPlayServicesAvailable(getContext()))
		{
			locationMap.setVisibility(View.VISIBLE);
			locationMap.onCreate(savedState);
			locationMap.getMapAsync(this);
		}
		else
		{
			locationMap.setVisibility(View.GONE);
		}
		
		progressDialog = ProgressDialogManager.getInstance();
		resultBundle = new Bundle();
		
		// The user's own current location: for a shared one, the copy holding the share (getCurrentLocation
		// gives its source).
		location = (Location2) ParseUser.getCurrentUser().get("currentLocation");
		
		// A shared record shows the share controls only at access level 0 and locks address, house
		// number, postcode and save; an own record is fully editable.
		if (location.has("share"))
		{
			if (location.getShare().getAccessLevel() == 0)
			{
				shareLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				shareLayout.setVisibility(View.GONE);
			}
			
			addressText.setEnabled(false);
			houseNumberText.setEnabled(false);
			postcodeText.setEnabled(false);
			
			saveButton.setVisibility(View.GONE);
		}
		else
		{
			addressText.setEnabled(true);
			houseNumberText.setEnabled(true);
			postcodeText.setEnabled(true);
			
			saveButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void initArguments()
	{
	}
	
	@OnClick
	void rename()
	{
		// Request code 13 matches the case in onFragmentResult.
		startForResult(RenameObjectFragment.newInstance(location, true),
			13);
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_location;
	}
	
	/**
	 * Hides the keyboard for the focused view, then passes the validated values and
	 * currentLocation to CreateVenueTask. No dialog is shown here; onVenueCreated leaves the
	 * screen on success.
	 */
	@OnClick
	void saveLocation()
	{
		View view = getActivity().getCurrentFocus();
		
		if (view != null)
		{
			InputMethodManager mgr = (InputMethodManager)getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
		
		if (validateFields())
		{
			new CreateVenueTask(getContext(), currentLocation, this).execute(addressValue, houseNumberValue, postcodeValue);
		}
	}
	
	@OnClick
	void shareLocation()
	{
		// Opens the share screen with no arguments.
		start(ShareManagementFragment.newInstance());
	}
}
