/*
 * Hosts a Qt application in an Android activity and connects it to platform services. Public
 * methods called from Qt open export and import document pickers, load bitmaps, check or request
 * special access settings, and start in-app purchases; results go back to Qt through the native
 * methods at the end. An export keeps its bytes in mExportData from reqExportData until
 * onActivityResult writes them to the chosen document. The billing client created in onCreate is
 * shared by purchase and the purchase listener, which reports every purchase update to native code
 * as JSON and acknowledges newly purchased items. Window flags are set before super.onCreate, and
 * the layout flags are applied again each time the window regains focus.
 */
package com.zenrovex.situations;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class SituationsActivity extends QtActivity
{
	// Constants
	private final static int EXPORT_REQUEST_CODE = 0x10e1;
	private final static int IMPORT_REQUEST_CODE = 0x10e2;
	/**
	 * Keys accepted by both checkExtra and requestExtra, each naming one special access setting; a
	 * key not listed here falls to the default case in both methods.
	 */
	private final static String EXTRA_NOTIFICATION_LISTENER = "notification_listener";
	private final static String EXTRA_NOTIFICATION_POLICY_ACCESS = "notification_policy_access";
	private final static String EXTRA_SCHEDULE_EXACT_ALARMS = "schedule_exact_alarms";
	private final static String EXTRA_ACTIVE_ASSISTANT = "active_assistant";
	private final static String EXTRA_CAN_DRAW_OVERLAY = "can_draw_overlay";
	private final static String EXTRA_IGNORING_BATTERY_OPTIMIZATION = "ignoring_battery_optimization";
	private final static String EXTRA_SYSTEM_SETTINGS_WRITE = "system_settings_write";
	private final static String EXTRA_AUTO_REVOKE_WHITELISTED = "auto_revoke_whitelisted";

	// Member variables
	private BillingClient mBillingClient = null;
	/**
	 * Holds the export bytes between reqExportData and the picker result; it is cleared only after
	 * a successful write, so a cancelled export keeps the bytes until the next request replaces
	 * them.
	 */
	private byte[] mExportData = null;

	// Inherited methods
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// requestWindowFeature must come before any content is added to the window, so it and the
		// window flags are applied ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// On Lollipop and later the translucent flags set just above are cleared again and
		// replaced by transparent bars drawn by the app, so only API 19 and 20 keep the
		// translucent flags.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
			w.setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}
		super.onCreate(savedInstanceState);
		// These flags let the content extend under the status and navigation bars while keeping
		// the layout insets stable.
		w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		SituationsCommon.setContext(this);

		// Check for intent handler
		Intent intent = getIntent();
		if(intent != null)
		{
			// A launch intent may name a class in its "handler" extra; that class is loaded by
			// name and its static handleIntent(Intent) is called with the whole intent. Any
			// failure, such as an unknown class, a missing method or an exception inside the
			// handler, is printed and startup continues.
			String handler = intent.getStringExtra("handler");
			if(handler != null)
			{
				try
				{
					Class<?> clazz = Class.forName(handler);
					if(clazz != null)
					{
						clazz.getMethod("handleIntent", Intent.class).invoke(null, intent);
					}
				}
				catch(Throwable tr)
				{
					tr.printStackTrace();
				}
			}
		}

		// Create the billing client
		mBillingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener()
		{
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
			{
				if(purchases != null)
				{
					for(final Purchase purchase : purchases)
					{
						handlePurchaseUpdate(purchase);

						switch(purchase.getPurchaseState())
						{
							case Purchase.PurchaseState.PURCHASED:
							{
								if(purchase.isAcknowledged())
								{
									break;
								}
								AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
								mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
								{
									public void onAcknowledgePurchaseResponse(BillingResult billingResult)
									{
										handlePurchaseUpdate(purchase);
									}
								});
								break;
							}
							case Purchase.PurchaseState.PENDING:
							case Purchase.PurchaseState.UNSPECIFIED_STATE:
							{
								break;
							}
						}
					}
				}
			}
		}).enablePendingPurchases().build();
		// Both connection callbacks are empty, so nothing in this class reacts to setup finishing
		// or to a disconnect.
		mBillingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
			}

			@Override
			public void onBillingServiceDisconnected()
			{
			}
		});
	}

	@Override
	public void onDestroy()
	{
		// The billing connection is closed first, then System.exit(0) ends the whole process.
		mBillingClient.endConnection();
		System.exit(0);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplies the layout flags from onCreate each time focus returns; losing focus changes
		// nothing.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			if(hasFocus)
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		boolean success;
		// Only the two picker request codes are handled here; every result, handled or not, is
		// still passed to super afterwards.
		switch(requestCode)
		{
			case EXPORT_REQUEST_CODE:
			{
				success = false;
				// A cancelled picker or missing data leaves success false; indExportData is called
				// on every path, so Qt always gets exactly one answer per export.
				if(resultCode == RESULT_OK && data != null)
				{
					success = true;
					Uri resultUri = data.getData();
					// A null stream from the resolver or any exception while opening or writing
					// turns the result into a failure.
					try(OutputStream os = getContentResolver().openOutputStream(resultUri))
					{
						if(os != null)
						{
							os.write(mExportData);
							mExportData = null;
						}
						else
						{
							success = false;
						}
					}
					catch(Throwable tr)
					{
						success = false;
						tr.printStackTrace();
					}
				}
				indExportData(success);
				break;
			}
			case IMPORT_REQUEST_CODE:
			{
				// The buffer is passed on even after a failure, so indImportData can receive an
				// empty array or the bytes read before an error, together with false.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				success = false;
				if(resultCode == RESULT_OK && data != null)
				{
					success = true;
					Uri resultUri = data.getData();
					try(InputStream is = getContentResolver().openInputStream(resultUri))
					{
						if(is != null)
						{
							byte[] buffer = new byte[4096];
							int n;
							// Each read returns up to 4096 bytes; a 10,000-byte file needs at
							// least three reads, for example 4096, 4096 and 1808 bytes.
							while((n = is.read(buffer)) != -1)
							{
								os.write(buffer, 0, n);
							}
						}
						else
						{
							success = false;
						}
					}
					catch(Throwable tr)
					{
						success = false;
						tr.printStackTrace();
					}
				}
				indImportData(os.toByteArray(), success);
				break;
			}
			default:
			{
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Public methods that can be invoked from Qt
	public void reqExportData(byte[] json)
	{
		// The bytes are stored before the picker opens because the write happens later in
		// onActivityResult; the picker suggests a JSON file named situations.json.
		mExportData = json;
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/json");
		intent.putExtra(Intent.EXTRA_TITLE, "situations.json");
		startActivityForResult(intent, EXPORT_REQUEST_CODE);
	}

	public void reqImportData()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/*");
		intent.putExtra(Intent.EXTRA_TITLE, "situations.json");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json"});
		if(intent.resolveActivity(getPackageManager()) != null)
		{
			startActivityForResult(Intent.createChooser(intent, SituationsPlatform.translate("import")), IMPORT_REQUEST_CODE);
		}
		else
		{
			SituationsPlatform.trace("Unable to resolve Intent.ACTION_OPEN_DOCUMENT");
		}
	}

	public Bitmap getResourceBitmap(String name)
	{
		// The resource is looked up by name at runtime in the mipmap folder of this package;
		// getIdentifier returns 0 when no such name exists.
		int identifier = getResources().getIdentifier(name, "mipmap", getPackageName());
		return BitmapFactory.decodeResource(getResources(), identifier);
	}

	public Bitmap getWallpaperBitmap()
	{
		Bitmap bitmap = null;
		try
		{
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
			Drawable drawable = wallpaperManager.getDrawable();
			// Only a wallpaper backed by a bitmap gives a result; any other drawable type, or any
			// exception, returns null.
			if(drawable instanceof BitmapDrawable)
			{
				bitmap = ((BitmapDrawable)drawable).getBitmap();
			}
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
		}
		return bitmap;
	}

	public Bitmap getThumbnail(String path, int width, int height)
	{
		Bitmap bitmap = null;
		try
		{
			ContentResolver resolver = getContentResolver();
			Uri uri = Uri.parse(path);
			// From Q the resolver scales the thumbnail directly to width by height. Earlier
			// versions read the image ID from the media store row and ask for a MINI_KIND
			// thumbnail, falling back to decoding the full image and center-cropping it to width
			// by height.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				bitmap = resolver.loadThumbnail(uri, new Size(width, height), null);
			}
			else
			{
				String[] proj = { MediaStore.Images.Media._ID };
				CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
				long imageId;
				try(Cursor cursor = loader.loadInBackground())
				{
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
					// With an empty or null cursor the following calls throw; the outer catch
					// prints this and null is returned.
					cursor.moveToFirst();
					imageId = cursor.getLong(column_index);
				}
				bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if(bitmap == null)
				{
					bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
					if(bitmap != null)
					{
						bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
					}
				}
			}
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
		}
		return bitmap;
	}

	public boolean checkExtra(String extra)
	{
		// Starts as true, so unknown keys and platform levels that lack a given access setting
		// report it as granted.
		boolean result = true;
		switch(extra)
		{
			case EXTRA_NOTIFICATION_LISTENER:
			{
				// From O_MR1 the notification manager answers for this listener component
				// directly; earlier versions parse the secure setting instead.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
				{
					NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					ComponentName cn = new ComponentName(this, SituationsNotificationListenerService.class);
					result = manager.isNotificationListenerAccessGranted(cn);
				}
				else
				{
					result = isNotificationListenerEnabled();
				}
				break;
			}
			case EXTRA_NOTIFICATION_POLICY_ACCESS:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					NotificationManager n = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					result = n.isNotificationPolicyAccessGranted();
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_SCHEDULE_EXACT_ALARMS:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
					result = manager.canScheduleExactAlarms();
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_ACTIVE_ASSISTANT:
			{
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					result = SituationsCommon.isActiveAssistant();
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_CAN_DRAW_OVERLAY:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					result = Settings.canDrawOverlays(this);
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_IGNORING_BATTERY_OPTIMIZATION:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					PowerManager manager = (PowerManager)getSystemService(POWER_SERVICE);
					result = manager.isIgnoringBatteryOptimizations(getPackageName());
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_SYSTEM_SETTINGS_WRITE:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					result = Settings.System.canWrite(this);
				}
				else
				{
					result = true;
				}
				break;
			}
			case EXTRA_AUTO_REVOKE_WHITELISTED:
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					result = getPackageManager().isAutoRevokeWhitelisted();
				}
				else
				{
					result = true;
				}
				break;
			}
			default:
			{
				break;
			}
		}
		return result;
	}

	public void requestExtra(String extra)
	{
		try
		{
			// Each key maps to a settings screen; several carry a "package:" URI so the screen
			// opens for this app. Any exception from startActivity is printed and ignored.
			Intent intent = null;
			switch(extra)
			{
				case EXTRA_NOTIFICATION_LISTENER:
				{
					// From R a detail screen for this listener component is opened; earlier
					// versions open the general listener list.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					{
						ComponentName cn = new ComponentName(this, SituationsNotificationListenerService.class);
						intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS);
						intent.putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME, cn.flattenToString());
					}
					else
					{
						intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
					}
					break;
				}
				case EXTRA_NOTIFICATION_POLICY_ACCESS:
				{
					intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
					break;
				}
				case EXTRA_SCHEDULE_EXACT_ALARMS:
				{
					intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
					intent.setData(Uri.parse("package:" + getPackageName()));
					break;
				}
				case EXTRA_ACTIVE_ASSISTANT:
				{
					intent = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
					break;
				}
				case EXTRA_CAN_DRAW_OVERLAY:
				{
					intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					break;
				}
				case EXTRA_IGNORING_BATTERY_OPTIMIZATION:
				{
					intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					break;
				}
				case EXTRA_SYSTEM_SETTINGS_WRITE:
				{
					intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					break;
				}
				case EXTRA_AUTO_REVOKE_WHITELISTED:
				{
					intent = new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					break;
				}
				default:
				{
					break;
				}
			}
			startActivity(intent);
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	public void purchase(final String id)
	{
		// Details are queried for a single in-app id and the billing flow starts with the first
		// match. If nothing is returned, nothing happens and Qt gets no callback; the outcome of a
		// launched flow arrives later through onPurchasesUpdated.
		List<String> skuList = new ArrayList<>();
		skuList.add(id);
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(skuList).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
			{
				if(skuDetailsList != null && skuDetailsList.size() > 0)
				{
					SkuDetails skuDetails = skuDetailsList.get(0);
					mBillingClient.launchBillingFlow(SituationsActivity.this, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
				}
			}
		});
	}

	public void openUpdateLink()
	{
		try
		{
			// The store app's URI is tried first; if starting it throws, the web store page for
			// the same package is opened.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		}
		catch(Throwable tr)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
		}
	}

	// Internal methods
	private void handlePurchaseUpdate(Purchase purchase)
	{
		try
		{
			// One JSON message is sent per product id, each carrying the same token and signature;
			// a purchase with two ids gives two updatePurchase calls. purchaseState is the numeric
			// state from the billing library, and the token is sent as "receipt".
			for(String id : purchase.getSkus())
			{
				JSONObject json = new JSONObject();
				json.put("id", id);
				json.put("purchaseState", purchase.getPurchaseState());
				json.put("receipt", purchase.getPurchaseToken());
				json.put("signature", purchase.getSignature());
				updatePurchase(json.toString());
			}
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
		}
	}

	private boolean isNotificationListenerEnabled()
	{
		boolean result = false;
		String packageName = getPackageName();
		// The setting holds flattened component names separated by colons. The match is on package
		// name only, so any listener of this package counts; a null or empty setting gives false,
		// and entries that cannot be unflattened are skipped.
		final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
		if(!TextUtils.isEmpty(flat))
		{
			final String[] names = flat.split(":");
			for(int i = 0; i < names.length; i++)
			{
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if(cn != null)
				{
					if(TextUtils.equals(packageName, cn.getPackageName()))
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	// Native methods
	private native void indExportData(boolean success);

	private native void indImportData(byte[] data, boolean success);

	/**
	 * Receives the JSON built in handlePurchaseUpdate, once per product id of each purchase
	 * update.
	 */
	private native void updatePurchase(String json);
}
