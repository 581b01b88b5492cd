/*
 * Tracks the device location through the fused location provider, reports each fix to native code,
 * and offers a map screen where the user picks an area. register builds a high-accuracy request
 * and connects a GoogleApiClient; onConnected then subscribes, and onLocationChanged stores each
 * fix in a static field shared by all instances and forwards it through locationChanged. The query
 * methods read that last fix and return fixed defaults before the first one. openView starts
 * LocationActivity, whose OK button reports the chosen centre, radius and zoom through the static
 * native accepted, while Cancel and Back report rejected. register does nothing while a request
 * exists, so it must be paired with unregister before it can connect again.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.zenrovex.situations.SituationsCommon;
import com.zenrovex.situations2.R;

public class SituationsLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Does nothing when Play services is unavailable or a request already exists, so repeated
     * calls keep a single client.
     */
    public void register() {
        if ((GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) &&
        	(mLocationRequest == null)) {
	        try {
        		mLocationRequest = LocationRequest.create();
        		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        		// Asks for an update every 60 s but accepts updates as often as every 1 s when
        		// fixes are available sooner.
        		mLocationRequest.setInterval(60000);
        		mLocationRequest.setFastestInterval(1000);
        		mLocationClient = new GoogleApiClient.Builder(mContext)
        			.addApi(LocationServices.API)
        			.addConnectionCallbacks(this)
        			.addOnConnectionFailedListener(this)
        			.build();
	        	// connect is asynchronous, so updates are requested only in onConnected, once the
	        	// client is ready.
	        	mLocationClient.connect();
	        } catch (Throwable e) { e.printStackTrace(); }
        }
    }

    public void unregister() {
	    if (mLocationClient != null) {
	    	if (mLocationClient.isConnected()) {
	    		LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
	    	}
	    	// Disconnecting also stops a client still connecting, so it never connects with no owner.
	    	mLocationClient.disconnect();
	    }
        // Clearing the request is what lets a later register build a new client.
        mLocationClient  = null;
    	mLocationRequest = null;
    }
    
    /**
     * Before the first fix this returns a fixed fallback coordinate; isValid tells callers whether
     * the value is real.
     */
    public double latitude() {
        if (mLocation != null) return mLocation.getLatitude();
        return 60.1676;
    }

    public double longitude() {
        if (mLocation != null) return mLocation.getLongitude();
        return 24.9532;
    }

    /**
     * 0.0 before a fix; otherwise the fix's horizontal accuracy radius in metres.
     */
    public double accuracy() {
        if (mLocation != null) return mLocation.getAccuracy();
        return 0.0;
    }

    public boolean isValid() { return (mLocation != null); }
    
    /**
     * Returns metres, e.g. about 1.1 km for a target 0.01 degrees of latitude away. Copying
     * mLocation keeps its provider and other fields while only the coordinates change. It returns
     * 0.0 with no fix, and isValid tells that case apart.
     */
    public double distanceTo(double latitude, double longitude) {
        double distance = 0.0;
        if (mLocation != null) {
            Location location = new Location(mLocation);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            distance = mLocation.distanceTo(location);
        }
        return distance;
    }
    
    /**
     * Returns false without opening anything when Play services is unavailable; otherwise the
     * extras set the map's first camera unless an earlier map session left a stored position.
     */
    public boolean openView(double latitude, double longitude, double radius, double zoomLevel) {
        boolean result = false;
    	if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS) {
	        Intent intent = new Intent(mContext, LocationActivity.class);
	        intent.putExtra("latitude", latitude);
	        intent.putExtra("longitude", longitude);
	        intent.putExtra("radius", radius);
	        intent.putExtra("zoomLevel", zoomLevel);
	        // The stored context may be the service, which starts activities only in a new task.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(intent);
	        result = true;
        }
        return result;
    }
    
    @Override
    public void onConnected(Bundle dataBundle) {
        try { LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this); } catch (Throwable e) { e.printStackTrace(); }
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) { }

    @Override
    public void onConnectionSuspended(int cause) { }

    @Override
    public void onLocationChanged(Location location) {
    	// Stored in the static field, so every instance and every later query sees the newest fix.
    	mLocation = location;
    	try { locationChanged(location.getLatitude(), location.getLongitude(), location.getAccuracy()); } catch(Throwable e) { e.printStackTrace(); }
    }

    public static native void accepted(double latitude, double longitude, double radius, double zoomLevel);

    public static native void rejected();

    private native void locationChanged(double latitude, double longitude, double accuracy);

    /**
     * Full-screen map picker: OK reports the centre and zoom the user chose, plus a radius derived
     * from the map's scale.
     */
    public static class LocationActivity extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, View.OnLayoutChangeListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The window feature and flags are set before super.onCreate and setContentView,
            // because window features must be requested before content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window   window   = getWindow();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            	window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            	window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
            super.onCreate(savedInstanceState);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
														View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
														View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            // sPosition is static and outlives re-creation, e.g. on rotation, so the intent extras
            // seed it only when no session position exists; onCameraMove keeps it current.
            if (sPosition == null) {
	            Bundle bundle = getIntent().getExtras();
	            if (bundle != null) {
	                // Zoom arrives as a double in the intent and is narrowed to float for the
	                // camera.
	                sPosition = new CameraPosition.Builder().target(new LatLng(bundle.getDouble("latitude"), bundle.getDouble("longitude"))).zoom((float)bundle.getDouble("zoomLevel")).build();
	                sRadius   = bundle.getDouble("radius");
	            }
	        }
  	        // getMapAsync delivers the map later through onMapReady; until then mGoogleMap stays
  	        // null.
  	        try {
		        setContentView(R.layout.activity_location);
    	        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.location_map)).getMapAsync(this);
            } catch (Throwable e) { e.printStackTrace(); }
            mView  = findViewById(R.id.location_view);
            mFrame = findViewById(R.id.location_frame);
	        // Whenever the frame's layout changes, the map is padded again so the frame stays the
	        // visible map area.
	        mFrame.addOnLayoutChangeListener(this);
            ImageView ok     = findViewById(R.id.button_ok);
            ImageView cancel = findViewById(R.id.button_cancel);
            View.OnClickListener onClickOk = new View.OnClickListener() {
                public void onClick(View v) {
                	// Clearing the static position ends the session, so the next openView starts
                	// from its own extras.
                	sPosition = null;
                	sRadius   = 0.0;
                	// Native code is called only while SituationsCommon still provides a context.
                	if (SituationsCommon.context() != null) {
		                if (mGoogleMap != null) {
                            CameraPosition position = mGoogleMap.getCameraPosition();
                            Projection     projection = mGoogleMap.getProjection();
                            // The radius is the ground distance between the screen's top-left
                            // corner and the point 70 dp below it; at density 3.0 that is
                            // (int)(210.5) = 210 px.
                            float scale = getResources().getDisplayMetrics().density;
                            LatLng   pos  = projection.fromScreenLocation(new Point(0,0));
                            Location loc1 = new Location("A");
                            loc1.setLatitude(pos.latitude);
                            loc1.setLongitude(pos.longitude);
                            pos = projection.fromScreenLocation(new Point(0, (int)(70.f * scale + 0.5f)));
                            Location loc2 = new Location("B");
                            loc2.setLatitude(pos.latitude);
                            loc2.setLongitude(pos.longitude);
                            // Reports the centre, the radius in metres and the zoom; if the map
                            // never loaded, OK closes without reporting anything.
                            SituationsLocation.accepted(position.target.latitude, position.target.longitude, loc1.distanceTo(loc2), position.zoom);
                        }
                    }
		            finish();
                }
            };
            View.OnClickListener onClickCancel = new View.OnClickListener() {
                public void onClick(View v) {
                	sPosition = null;
                	sRadius   = 0;
                	if (SituationsCommon.context() != null) {
                    	SituationsLocation.rejected();
                	}
		            finish();
                }
            };
            ok.setOnClickListener(onClickOk);
            cancel.setOnClickListener(onClickCancel);
        }
        
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (hasFocus) 
            		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            				  											 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            				  											 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }
        
        @Override
        public void onBackPressed() {
            // Back reports a rejection just as Cancel does, after the default handling finishes
            // the activity.
            super.onBackPressed();
            sPosition = null;
            sRadius   = 0;
            if (SituationsCommon.context() != null) {
                SituationsLocation.rejected();
            }
        }
 
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mGoogleMap = googleMap;
            try {
                // Each side's padding is the gap between the outer view and the inner frame, e.g.
                // an outer left of 0 and a frame left of 40 give 40 px of left padding, so the
                // camera's centre falls inside the frame.
                mGoogleMap.setPadding(mFrame.getLeft()-mView.getLeft(), mFrame.getTop()-mView.getTop(), mView.getRight()-mFrame.getRight(), mView.getBottom()-mFrame.getBottom());
        		// Without a location permission the map only shows no location dot.
        		try { mGoogleMap.setMyLocationEnabled(true); } catch (SecurityException e) { e.printStackTrace(); }
        		mGoogleMap.getUiSettings().setTiltGesturesEnabled(false);
                // Applying the stored position lets a re-created activity resume where the camera
                // was.
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(sPosition));
                mGoogleMap.setOnCameraMoveListener(this);
    	    } catch (Throwable e) { e.printStackTrace(); }
        }

        @Override
        public void onCameraMove() {
        	// Records every camera move, so the position survives re-creation and re-layout.
        	sPosition = mGoogleMap.getCameraPosition();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (mGoogleMap != null) {
                // Same padding rule as in onMapReady but with the frame's new bounds; the camera
                // is then applied again so it stays on the stored target under the new padding.
                mGoogleMap.setPadding(left-mView.getLeft(), top-mView.getTop(), mView.getRight()-right, mView.getBottom()-bottom);
                mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(sPosition));
            }
        }
        
        private GoogleMap mGoogleMap = null;
        private View      mView      = null;
        private View      mFrame     = null;
        /**
         * Static, so it survives activity re-creation; OK, Cancel and Back clear it.
         */
        private static CameraPosition sPosition = null;
        private static double         sRadius   = 0.0;
    }
    
    private Context               mContext         = null;
    private GoogleApiClient       mLocationClient  = null;
    private LocationRequest       mLocationRequest = null;
    /**
     * Static and not cleared by unregister, so every instance keeps returning the last fix.
     */
    private static Location       mLocation        = null;
    
    public SituationsLocation() {
        mContext = SituationsCommon.context();
    }
}
