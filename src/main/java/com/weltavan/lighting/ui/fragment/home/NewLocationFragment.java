/*
 * Creates a new location. initViews sets up the fused location request and prefills the title and
 * a default name. When Play Services is present, it also shows a progress dialog and starts the
 * map, whose readiness leads through the permission check to one device fix; that fix centres the
 * map and fills address and postcode by reverse geocoding. Save validates name, address and
 * postcode, then either snapshots and crops the map for UploadVenueTask or, without Play Services,
 * uploads with no image. The task reports to onVenueUploaded or onError, and both close the dialog
 * that save opened.
 */
package com.weltavan.lighting.ui.fragment.home;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import android.support.v4.content.ContextCompat;

import com.weltavan.lighting.R;
import com.weltavan.lighting.model.Location2;
import com.weltavan.lighting.task.UploadVenueTask;
import com.weltavan.lighting.ui.base.BaseFragment;
import com.weltavan.lighting.ui.common.ProgressDialogManager;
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

import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.Locale;

/**
 * Implements UploadVenueCallback so the upload started by saveLocation reports back to
 * onVenueUploaded or onError.
 */
public class NewLocationFragment extends BaseFragment implements OnMapReadyCallback,
	UploadVenueTask.UploadVenueCallback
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
	
	private ProgressDialogManager progressDialog;
	private Bundle savedState;
	private GoogleMap googleMap;
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	private Location currentLocation;
	private String nameValue;
	private String addressValue;
	private String houseNumberValue;
	private String postcodeValue;
	
	/**
	 * Asynchronous: the upload starts inside the snapshot callback, using the values that
	 * validateFields captured before this call.
	 */
	private void fetchMapSnapshot(final UploadVenueTask.UploadVenueCallback callback)
	{
		GoogleMap.SnapshotReadyCallback snapshotReadyCallback =
			new GoogleMap.SnapshotReadyCallback()
		{
			@Override
			public void onSnapshotReady(Bitmap snapshot)
			{
				// Crop a horizontally centred strip whose width is 5/8 of the height
				int width = snapshot.getWidth();
				int height = snapshot.getHeight();
				// For example, a 1600×800 snapshot gives newHeight 500 and startX 550, so columns
				// 550 to 1049 are kept at full height. startX is non-negative only while width is
				// at least 5/8 of height.
				int newHeight = (height * 5) / 8;
				int startX = (width - newHeight) / 2;
				snapshot = Bitmap.createBitmap(snapshot, startX, 0, newHeight, height);
				new UploadVenueTask(getContext(), snapshot,
					currentLocation, callback).execute(nameValue,
						addressValue, houseNumberValue, postcodeValue);
			}
		};
		
		googleMap.snapshot(snapshotReadyCallback);
	}
	
	/**
	 * Shows the same message whatever the exception.
	 */
	private void showSaveError(Exception e)
	{
		AppUtils.showToastResource(getContext(), R.string.err_add_location);
	}
	
	/**
	 * Registers a callback that acts on the first delivered result only. It closes the dialog that
	 * initViews showed, unregisters itself, keeps the first fix for the upload, centres the map at
	 * zoom 18 and fills address and postcode from a reverse geocode.
	 */
	private void requestLocationUpdate()
	{
		try
		{
			locationCallback = new LocationCallback()
			{
				@Override
				public void onLocationResult(LocationResult locationResult)
				{
					progressDialog.dismiss();
					locationClient.removeLocationUpdates(this);
					
					if (locationResult.getLocations().size() > 0)
					{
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
						// An empty geocoder list or no address lines throws inside this try; the
						// catch only logs it, and the fields keep their text.
						Address fetchedAddress = addresses.get(0);
						
						for (int i=0; i <= fetchedAddress.getMaxAddressLineIndex(); i++)
						{
							address += fetchedAddress.getAddressLine(i) + " ";
						}
						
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
			// A failure to register, such as a SecurityException without permission, closes the
			// dialog and shows the no-GPS toast.
			try
			{
				progressDialog.dismiss();
				Toast.makeText(getContext(), R.string.info_no_gps, Toast.LENGTH_LONG).show();
			}
			catch (SecurityException se)
			{
				Logger.e(se, "Exception: %s");
			}
		}
	}
	
	public static NewLocationFragment newInstance()
	{
		NewLocationFragment fragment = new NewLocationFragment();
		return fragment;
	}
	
	private void checkLocationPermission()
	{
		if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			enableMyLocation();
		}
		else
		{
			// Request code 10 matches the check in onRequestPermissionsResult.
			requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		}
	}
	
	/**
	 * Unlike the edit screen, this always asks for a device fix. The progress dialog is already
	 * shown by initViews.
	 */
	private void enableMyLocation()
	{
		try
		{
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		}
		catch (SecurityException e)
		{
			Logger.e(e, "Exception: %s");
		}
		
		requestLocationUpdate();
	}
	
	/**
	 * Name, address and postcode are required, and house number may be blank. Every field is
	 * checked, so all errors show at once.
	 */
	private boolean validateFields()
	{
		nameValue = nameText.getText().toString().trim();
		addressValue = addressText.getText().toString().trim();
		houseNumberValue = houseNumberText.getText().toString().trim();
		postcodeValue = postcodeText.getText().toString().trim();
		
		boolean valid = true;
		
		if (nameValue.isEmpty())
		{
			nameText.setError(getString(R.string.name_required));
			
			valid = false;
		}
		else
		{
			nameText.setError(null);
		}
		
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
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		savedState = savedInstanceState;
	}
	
	@Override
	public void onMapReady(GoogleMap map)
	{
		// googleMap is set only here, so enableMyLocation and fetchMapSnapshot need this to have
		// run.
		googleMap = map;
		
		checkLocationPermission();
	}
	
	@Override
	public void onDestroy()
	{
		// Unregisters a callback whose first fix may not have arrived yet.
		if (locationClient != null && locationCallback != null)
		{
			locationClient.removeLocationUpdates(locationCallback);
		}
		
		if (locationMap != null)
		{
			locationMap.onDestroy();
		}
		
		super.onDestroy();
	}
	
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
	 * enableMyLocation runs whatever the answer; after a denial, the SecurityException catches
	 * there and in requestLocationUpdate handle the failed calls.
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
	
	/**
	 * Upload failure: closes the dialog opened in saveLocation and shows the fixed error toast.
	 */
	@Override
	public void onError(Exception e)
	{
		progressDialog.dismiss();
		showSaveError(e);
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
	
	@Override
	protected void initViews()
	{
		// Set up here rather than in loadData, so the client and request exist before onMapReady
		// can lead to requestLocationUpdate.
		locationClient = LocationServices.getFusedLocationProviderClient(getContext());
		locationRequest = new LocationRequest();
		locationRequest.setInterval(10000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		titleText.setText(R.string.new_location);
		// Default name, so validation passes unless the user clears it.
		nameText.setText("My Place");
		
		progressDialog = ProgressDialogManager.getInstance();
		
		if (AppUtils.isPlayServicesAvailable(getContext()))
		{
			locationMap.setVisibility(View.VISIBLE);
			locationMap.onCreate(savedState);
			locationMap.getMapAsync(this);
			
			// This dialog is closed by the first fix or by a failure to register for updates.
			progressDialog.show(getContext());
		}
		else
		{
			// Without Play Services there is no dialog and no fix, so saveLocation uploads with
			// currentLocation still null.
			locationMap.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initArguments()
	{
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.fragment_new_location;
	}
	
	@OnClick
	void saveLocation()
	{
		// The dialog opened here is closed by onError or onVenueUploaded.
		if (validateFields())
		{
			progressDialog.show(getContext());
			
			// The same availability check decides whether a map exists to snapshot.
			if (AppUtils.isPlayServicesAvailable(getContext()))
			{
				fetchMapSnapshot(this);
			}
			else
			{
				new UploadVenueTask(getContext(), null,
					currentLocation,
					this).execute(nameValue,
					addressValue, houseNumberValue,
					postcodeValue);
			}
		}
	}
	
	@Override
	public void onVenueUploaded(Location2 location)
	{
		progressDialog.dismiss();
		// Returns an empty OK bundle; the created record passed in is not forwarded.
		setFragmentResult(Activity.RESULT_OK, new Bundle());
		
		pop();
	}
}
