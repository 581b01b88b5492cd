/*
 * Tracks the device location through the Google Play services fused location provider, stores each
 * fix in a static field and forwards it to native code. It also opens a full-screen map activity
 * in which the user places a camera target and zoom, reported to native code as accepted or
 * rejected. The call order is register(), which builds the request and starts connecting, then
 * onConnected(), which asks for updates, then unregister(), which stops them. The last fix stays
 * in the static field after unregister(), so latitude(), longitude() and isValid() go on answering
 * from it.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.zenrovex.situations.SituationsCommon;
import com.zenrovex.situations2.R;

public class SituationsDaylight implements
    com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
    com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
    com.google.android.gms.location.LocationListener
{
  private Context mContext = null;
  private com.google.android.gms.common.api.GoogleApiClient mLocationClient = null;
  private com.google.android.gms.location.LocationRequest mLocationRequest = null;
  /**
   * Update interval in minutes, turned into milliseconds in register(); 0 until setInterval() is
   * called.
   */
  private int mInterval = 0;
  /**
   * Static, so every instance shares the latest fix and it outlives unregister() and later
   * register() calls.
   */
  static private Location mLocation;

  public SituationsDaylight()
  {
    mContext = SituationsCommon.context();
  }

  public void register()
  {
    // If Play services is not usable, register() does nothing and no location is ever delivered.
    if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == com.google.android.gms.common.ConnectionResult.SUCCESS)
    {
      // A non-null request marks an existing registration, so a second register() does not build a
      // second client; setInterval() tests the same field.
      if (mLocationRequest == null)
      {
        try
        {
          mLocationRequest = com.google.android.gms.location.LocationRequest.create();
          mLocationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          // Minutes to milliseconds: setInterval(5) gives 60000 * 5 = 300000 ms; the default 0
          // gives 0 ms, so the 10-second fastest interval below sets the real rate.
          mLocationRequest.setInterval(60000 * mInterval);
          // Fixes are never delivered more often than once every 10 seconds, even when other apps
          // ask for faster updates.
          mLocationRequest.setFastestInterval(10000);

          // The client calls back into this object, so onConnected() finds mLocationClient and
          // mLocationRequest already set by this point.
          mLocationClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(mContext).
              addApi(com.google.android.gms.location.LocationServices.API).
              addConnectionCallbacks(this).
              addOnConnectionFailedListener(this).
              build();
          mLocationClient.connect();
        }
        catch(Throwable e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Clearing both fields afterwards lets register() build a fresh request and client.
   */
  public void unregister()
  {
    if (mLocationClient != null)
    {
      if (mLocationClient.isConnected())
      {
        com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
      }
      // Disconnecting also stops a client still connecting, so it never connects with no owner.
      mLocationClient.disconnect();
    }

    mLocationClient = null;
    mLocationRequest = null;
  }

  /**
   * Re-registers only when a request exists, so the new interval applies now; before the first
   * register() it is only stored.
   */
  public void setInterval(int interval)
  {
    mInterval = interval;

    if (mLocationRequest != null)
    {
      unregister();
      register();
    }
  }

  public double latitude()
  {
    if (mLocation != null)
    {
      return mLocation.getLatitude();
    }
    else
    {
      return 60.1676; // Default when no location is known
    }
  }

  public double longitude()
  {
    if (mLocation != null)
    {
      return mLocation.getLongitude();
    }
    else
    {
      return 24.9532; // Default when no location is known
    }
  }

  /**
   * False until the first fix arrives; until then latitude() and longitude() return their
   * defaults.
   */
  public boolean isValid()
  {
    return mLocation != null;
  }

  /**
   * Returns false without starting anything when Play services is unavailable; otherwise the
   * activity reads the three extras to place its camera.
   */
  public boolean openView(double latitude, double longitude, double zoomLevel)
  {
    boolean result = false;

    if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == com.google.android.gms.common.ConnectionResult.SUCCESS)
    {
      Intent intent = new Intent(mContext, DaylightActivity.class);
      intent.putExtra("latitude", latitude);
      intent.putExtra("longitude", longitude);
      intent.putExtra("zoomLevel", zoomLevel);
      // The stored context may be the service, which starts activities only in a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mContext.startActivity(intent);
      result = true;
    }

    return result;
  }

  /**
   * Updates are requested only once the client is connected, using the request built in
   * register().
   */
  @Override public void onConnected(Bundle dataBundle)
  {
    try
    {
      com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  @Override public void onConnectionSuspended(int i)
  {
  }

  @Override public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult)
  {
  }

  /**
   * The fix is stored before the native call, so latitude() already returns it even if that call
   * throws.
   */
  @Override public void onLocationChanged(Location location)
  {
    mLocation = location;

    try
    {
      locationChanged(location.getLatitude(), location.getLongitude());
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The picker activity calls accepted() from its OK button and rejected() from Cancel or Back.
   */
  static public native void accepted(double latitude, double longitude, double zoomLevel);
  static public native void rejected();
  private native void locationChanged(double latitude, double longitude);

  /**
   * Map picker: the map is padded to the bounds of the frame view, so the camera target sits in
   * the frame's centre, and the confirmed target and zoom are passed to accepted().
   */
  static public class DaylightActivity extends FragmentActivity implements
      com.google.android.gms.maps.OnMapReadyCallback,
      com.google.android.gms.maps.GoogleMap.OnCameraMoveListener,
      android.view.View.OnLayoutChangeListener
  {
    private com.google.android.gms.maps.GoogleMap mGoogleMap = null;
    private View mView = null;
    private View mFrame = null;
    /**
     * Static, so the last camera position survives recreation of the activity, for example on
     * rotation. It is reset to null on OK, Cancel or Back.
     */
    static private com.google.android.gms.maps.model.CameraPosition sPosition;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
      // Must run before setContentView(), because window features cannot be requested once content
      // is set.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      final Window window = getWindow();
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
      {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      }

      // On API 21 and later the translucent flags from the KitKat branch are swapped for bars that
      // the app draws in a transparent colour.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
      {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
      }

      super.onCreate(savedInstanceState);
      // These flags lay the content out behind the status and navigation bars.
      window.getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

      // The intent extras are read only when no earlier position exists, so a recreated activity
      // keeps the view the user had moved to.
      if (sPosition == null)
      {
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
          sPosition = new com.google.android.gms.maps.model.CameraPosition.Builder().
              target(new com.google.android.gms.maps.model.LatLng(extras.getDouble("latitude"), extras.getDouble("longitude"))).
              zoom((float)extras.getDouble("zoomLevel")).
              build();
        }
      }

      try
      {
        setContentView(R.layout.activity_daylight);
        ((com.google.android.gms.maps.SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.daylight_map)).getMapAsync(this);
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }

      mView = findViewById(R.id.daylight_view);
      mFrame = findViewById(R.id.daylight_frame);
      mFrame.addOnLayoutChangeListener(this);

      ImageView buttonOk = findViewById(R.id.button_ok);
      ImageView buttonCancel = findViewById(R.id.button_cancel);

      View.OnClickListener clickListenerOk = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          // Clearing it first means the next openView() starts from its own extras.
          sPosition = null;

          // Without the common context or a ready map, the activity closes without calling
          // accepted() or rejected().
          if (SituationsCommon.context() != null && mGoogleMap != null)
          {
            com.google.android.gms.maps.model.CameraPosition position = mGoogleMap.getCameraPosition();
            com.google.android.gms.maps.Projection projection = mGoogleMap.getProjection();

            float scale = getResources().getConfiguration().densityDpi;
            com.google.android.gms.maps.model.LatLng latLngA = projection.fromScreenLocation(new android.graphics.Point(0, 0));
            android.location.Location locA = new Location("A"); locA.setLatitude(latLngA.latitude); locA.setLongitude(latLngA.longitude);
            com.google.android.gms.maps.model.LatLng latLngB = projection.fromScreenLocation(new android.graphics.Point(0, (int)(70 * scale + 0.5f)));
            android.location.Location locB = new Location("B"); locB.setLatitude(latLngB.latitude); locB.setLongitude(latLngB.longitude);
            SituationsDaylight.accepted(position.target.latitude, position.target.longitude, position.zoom);
          }

          finish();
        }
      };

      View.OnClickListener clickListenerCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
          sPosition = null;

          if (SituationsCommon.context() != null)
          {
            SituationsDaylight.rejected();
          }

          finish();
        }
      };

      buttonOk.setOnClickListener(clickListenerOk);
      buttonCancel.setOnClickListener(clickListenerCancel);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
      super.onWindowFocusChanged(hasFocus);
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && hasFocus) {
        getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
      }
    }

    @Override public void onBackPressed()
    {
      // The superclass call finishes the activity before rejected() is reported.
      super.onBackPressed();

      sPosition = null;

      if (SituationsCommon.context() != null)
      {
        SituationsDaylight.rejected();
      }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap map)
    {
      mGoogleMap = map;

      try
      {
        // Each padding value is how far the frame is inset from the view; with the view at 0..1080
        // and the frame at 40..1040, left and right padding are both 40.
        map.setPadding(mFrame.getLeft() - mView.getLeft(), mFrame.getTop() - mView.getTop(), mView.getRight() - mFrame.getRight(), mView.getBottom() - mFrame.getBottom());
        // Without a location permission the map only shows no location dot.
        try
        {
          map.setMyLocationEnabled(true);
        }
        catch(SecurityException e)
        {
          e.printStackTrace();
        }
        map.getUiSettings().setTiltGesturesEnabled(false);
        // Applied after the padding, so the stored target lands in the centre of the padded area.
        mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(sPosition));
        map.setOnCameraMoveListener(this);
      }
      catch(Throwable e)
      {
        e.printStackTrace();
      }

    }

    @Override
    public void onCameraMove()
    {
      // Keeps the static position current, so relayout and recreation restore what the user last
      // saw.
      sPosition = mGoogleMap.getCameraPosition();
    }

    @Override
    public void onLayoutChange(android.view.View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
      if (mGoogleMap != null)
      {
        // Uses the new frame bounds from the callback; changing the padding moves the map's
        // centre, so the camera is moved back to the stored position next.
        mGoogleMap.setPadding(left - mView.getLeft(), top - mView.getTop(), mView.getRight() - right, mView.getBottom() - bottom);
        mGoogleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(sPosition));
      }
    }
  }

}
