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

import a.b.h.a.a_2;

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

import c.f.a.f_2;

import java.util.List;
import java.util.Locale;

/**
 * Screen for creating a location. It prefills a name, fetches the device position and uploads the
 * venue, with a map snapshot when the map is available.
 */
public class NewLocationFragment extends BaseFragment implements OnMapReadyCallback,
	UploadVenueTask.UploadVenueCallback
{
	@BindView
	TextView titleText;
	@BindView
	TextView nameText;
	@BindView
	TextView addressText;
	@BindView
	TextView houseNumberText;
	@BindView
	TextView postcodeText;
	@BindView
	MapView locationMap;
	
	private ProgressDialogManager progressDialog;
	private Bundle savedState;
	private GoogleMap googleMap;
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private Location currentLocation;
	private String nameValue;
	private String addressValue;
	private String houseNumberValue;
	private String postcodeValue;
	
	/**
	 * The upload starts inside the snapshot callback, so it always runs after the bitmap exists.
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
				// For a 1600x800 snapshot, newHeight is 500 and startX is 550, giving a 500x800
				// strip. The width must be at least newHeight, or startX goes negative.
				int newHeight = (height * 5) / 8;
				int startX = (width - newHeight) / 2;
				snapshot = Bitmap.createBitmap(snapshot, startX, 0, newHeight, height);
				new UploadVenueTask(S0(), snapshot,
					currentLocation, callback).execute(nameValue,
						addressValue, houseNumberValue, postcodeValue);
			}
		};
		
		googleMap.snapshot(snapshotReadyCallback);
	}
	
	private void showSaveError(Exception e)
	{
		AppUtils.showToastResource(S0(), R.string.err_add_location);
	}
	
	/**
	 * One-shot fix, the same as the edit screen: the callback unregisters itself, centres the map
	 * and fills the address and postcode from the first geocoder match.
	 */
	private void requestLocationUpdate()
	{
		try
		{
			LocationCallback locationCallback = new LocationCallback()
			{
				@Override
				public void onLocationResult(LocationResult locationResult)
				{
					progressDialog.dismiss();
					locationClient.removeLocationUpdates(this);
					
					if (locationResult.b().size() > 0)
					{
						currentLocation = locationResult.b().get(0);
					}
					
					try
					{
						googleMap.b(CameraUpdateFactory.newLatLngZoom(
							new LatLng(currentLocation.getLatitude(),
								currentLocation.getLongitude()), 18.0f));
						
						Geocoder gcd = new Geocoder(S0(),
							Locale.getDefault());
						List<Address> addresses =
							gcd.getFromLocation(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(), 1);
						
						String address = "";
						Address fetchedAddress = addresses.get(0);
						
						for (int i=0; i <= fetchedAddress.getMaxAddressLineIndex(); i++)
						{
							address += fetchedAddress.getAddressLine(i) + " ";
						}
						
						// Cuts the trailing space left by the join. With no address lines this
						// throws into the catch.
						address = address.substring(0, address.length()-1);
						
						addressText.setText(address);
						postcodeText.setText(fetchedAddress.getPostalCode());
					}
					catch (Exception e)
					{
						f_2.d(e, "Failed to get address");
					}
				}
			};
			
			locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
		}
		catch (Exception e)
		{
			try
			{
				progressDialog.dismiss();
				Toast.makeText(S0(), R.string.info_no_gps, Toast.LENGTH_LONG).show();
			}
			catch (SecurityException se)
			{
				f_2.d(se, "Exception: %s");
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
		if (a_2.a(S0(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		{
			enableMyLocation();
		}
		else
		{
			I2(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 10);
		}
	}
	
	/**
	 * Unlike the edit screen, this always asks for a device fix. The progress dialog is already
	 * shown by p3.
	 */
	private void enableMyLocation()
	{
		try
		{
			googleMap.c(true);
			googleMap.a().a(true);
		}
		catch (SecurityException e)
		{
			f_2.d(e, "Exception: %s");
		}
		
		requestLocationUpdate();
	}
	
	/**
	 * The name is required here too; the house number stays optional.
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
			nameText.setError(k1(R.string.name_required));
			
			valid = false;
		}
		else
		{
			nameText.setError(null);
		}
		
		if (addressValue.isEmpty())
		{
			addressText.setError(k1(R.string.address_required));
			
			valid = false;
		}
		else
		{
			addressText.setError(null);
		}
		
		if (postcodeValue.isEmpty())
		{
			postcodeText.setError(k1(R.string.post_code_required));
		
			valid = false;
		}
		else
		{
			postcodeText.setError(null);
		}
		
		return valid;
	}
	
	@Override
	public void L1(Bundle savedInstanceState)
	{
		super.L1(savedInstanceState);
		
		savedState = savedInstanceState;
	}
	
	@Override
	public void onMapReady(GoogleMap map)
	{
		googleMap = map;
		
		checkLocationPermission();
	}
	
	@Override
	public void Q1()
	{
		if (locationMap != null)
		{
			locationMap.c();
		}
		
		super.Q1();
	}
	
	@Override
	public void b2()
	{
		if (locationMap != null)
		{
			locationMap.e();
		}
		
		super.b2();
	}
	
	@Override
	public void e2(int requestCode, String[] permissions, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 10 && grantResults.length > 0)
		{
			int permission = grantResults[0];
		}
		
		enableMyLocation();
	}
	
	@Override
	public void f2()
	{
		super.f2();
		
		if (locationMap != null)
		{
			locationMap.f();
		}
	}
	
	@Override
	public void onUploadFailed(Exception e)
	{
		progressDialog.dismiss();
		showSaveError(e);
	}
	
	@Override
	public void h2()
	{
		super.h2();
		
		if (locationMap != null)
		{
			locationMap.g();
		}
	}
	
	@Override
	public void i2()
	{
		super.i2();
		
		if (locationMap != null)
		{
			locationMap.h();
		}
	}
	
	@Override
	protected void o3()
	{
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		
		if (locationMap != null)
		{
			locationMap.d();
		}
	}
	
	@Override
	protected void p3()
	{
		// The location request is ready before getMapAsync, so onMapReady can use it.
		locationClient = LocationServices.a(S0());
		locationRequest = new LocationRequest();
		locationRequest.d(10000);
		locationRequest.c(5000);
		locationRequest.e(LocationRequest.PRIORITY_HIGH_ACCURACY);
		
		titleText.setText(R.string.new_location);
		nameText.setText("My Place");
		
		progressDialog = ProgressDialogManager.getInstance();
		
		if (AppUtils.isPlayServicesAvailable(S0()))
		{
			locationMap.setVisibility(View.VISIBLE);
			locationMap.b(savedState);
			locationMap.getMapAsync(this);
			
			// The dialog stays up until the location callback or its failure path dismisses it.
			progressDialog.show(S0());
		}
		else
		{
			locationMap.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void q3()
	{
	}
	
	@Override
	protected int s3()
	{
		return R.layout.fragment_new_location;
	}
	
	@OnClick
	void saveLocation()
	{
		// The dialog opened here is closed by onUploadFailed or onVenueUploaded.
		if (validateFields())
		{
			progressDialog.show(S0());
			
			if (AppUtils.isPlayServicesAvailable(S0()))
			{
				fetchMapSnapshot(this);
			}
			else
			{
				// Without Play services the map is never set up, so no fix is fetched and
				// currentLocation stays null.
				new UploadVenueTask(S0(), null,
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
		// The result bundle is empty; no "updated" or "deleted" key is set.
		i3(Activity.RESULT_OK, new Bundle());
		
		g3();
	}
}
