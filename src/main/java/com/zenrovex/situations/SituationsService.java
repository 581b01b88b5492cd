/*
 * Runs a Qt-backed Android service that keeps a foreground notification, owns a Play Billing
 * client and sends billing results to native code as JSON text. onCreate stores this service as
 * the shared context and connects the billing client. onStartCommand records the reset flag and,
 * by reflection, hands each start intent to a static handleIntent method of a class in this
 * package, as SituationsTimer requests. Product and purchase queries run asynchronously and report
 * through detailsReceived and purchasesReceived, while purchases made later arrive one at a time
 * through updatePurchase. verify checks an RSA signature with a key assembled from this class and
 * the native side.
 */
package com.zenrovex.situations;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Method;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtService;

public class SituationsService extends QtService {

    @Override
    public void onCreate() {
        // The context is stored before anything else, so helpers built afterwards get this service
        // from SituationsCommon.context(), and stopService can later cast it to a Service.
        SituationsCommon.setContext(this);

        /* Show foreground notification before any action */
        SituationsNotification.showForeground(this);

        super.onCreate();

        // The update listener ignores billingResult, so an update with a null list reports
        // nothing. enablePendingPurchases lets pending purchases arrive, but acknowledgePurchase
        // leaves them alone until their state is PURCHASED.
        mBillingClient = BillingClient.newBuilder(this).setListener(
                new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                        handlePurchasesUpdate(purchases);
                    }
                }
                ).enablePendingPurchases().build();

        // Both callbacks are empty, so nothing waits for setup to finish and a disconnect does not
        // start a new connection here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {}
            @Override
            public void onBillingServiceDisconnected() {}
        });
   }

    @Override
    public void onDestroy() {
        // The connection is ended in any state, so one still being set up is not left bound.
        mBillingClient.endConnection();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /* Show foreground notification before any action */
        SituationsNotification.showForeground(this);

        super.onStartCommand(intent, flags, startId);

        // The intent is null when the system restarts this sticky service, and then mReset keeps
        // its previous value.
        if (intent != null) {
            // Every non-null start overwrites the flag, so a start without the extra sets it back
            // to false.
            mReset = intent.getBooleanExtra("reset", false);

            /* Pass the intent to the handler class named in the intent */
            String handler = intent.getStringExtra("handler");
            // The package-prefix check runs before Class.forName, so only class names under this
            // service's package are loaded. For example "com.zenrovex.situations.SituationsTimer"
            // passes.
            if (handler != null && isHandlerClassName(handler)) {
                try {
                    Class handlerClass = Class.forName(handler);
                    if (handlerClass != null) {
                        /* Invoke static handleIntent function of the handler class */
                        Method method = handlerClass.getMethod("handleIntent", Intent.class);
                        if (method != null) {
                            method.invoke(null, intent);
                        }
                    }
                } catch (Throwable t) {
                    // A missing class, a missing method or an exception thrown inside the handler
                    // is only printed, and the service still returns START_STICKY.
                    t.printStackTrace();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and it then
        // passes a null intent.
        return START_STICKY;
    }

    /* Handler classes belong to this application's own package hierarchy */
    private static boolean isHandlerClassName(String name) {
        String own = SituationsService.class.getName();
        // For example, "com.zenrovex.situations.SituationsService" gives
        // "com.zenrovex.situations.". The trailing dot keeps a sibling such as
        // "com.zenrovex.situationsX" from matching.
        String base = own.substring(0, own.lastIndexOf('.') + 1);
        return name.startsWith(base);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so callers use start intents only.
        return null;
    }

    /**
     * It works on whatever context was stored and does nothing when none was. It removes the
     * notification and stops the service, then System.exit ends the whole process, native code
     * included.
     */
    public static void stopService() {
        Service service = (Service)SituationsCommon.context();
        if (service != null) {
            service.stopForeground(true);
            service.stopSelf();
            System.exit(0);
        }
    }

    /**
     * products is JSON array text, for example ["a","b"], which gives the list [a, b]. Malformed
     * text is caught by the outer handler, and then detailsReceived is never called.
     */
    public void requestDetails(final String products) {
        try {
            JSONArray plist = new JSONArray(products);
            List<String> productList = new ArrayList<String>();
            for (int i = 0; i < plist.length(); i++) {
                productList.add(plist.get(i).toString());
            }

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(productList)
                    .build();
            
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList){

                    // A failed or empty query sends "[]", and only a JSON failure sends the empty
                    // string, so native code is called once per response either way.
                    String detailsStr = "";

                    try {
                        JSONArray dlist = new JSONArray();

                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails details : skuDetailsList) {
                                JSONObject params = new JSONObject();
                                params.put("id", details.getSku());
                                params.put("price", details.getPrice());
                                dlist.put(params);
                            }
                        }

                        detailsStr = dlist.toString();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    detailsReceived(detailsStr);
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * It lists owned in-app purchases. An OK response goes to handlePurchases, which also
     * acknowledges them, and any other code sends "".
     */
    public void requestPurchases(final String items) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(purchases);
                } else {
                    purchasesReceived("");
                }
            }
        });
    }
    
    /**
     * It decodes the whole Base64 key, builds an X.509 RSA public key and checks a SHA1withRSA
     * signature over data. Any exception, such as bad Base64, a bad key or a bad signature length,
     * leaves the result false.
     */
    public boolean verify(String data, String signature, String nativePart) {
        boolean result = false;

        try {
            /* Public key is split between this class and the native side */
            String encodedKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjb1uoiK4a5eDbgj1CtvlByodlk33sIEglwgdiAcKkP2jOx4b3CyDywvm+e7BjDEkx7PqeM3gySUtwtHx8XQPaCN20aGTOgAazKNK0nIAW/PaBGDuVgenV6HjNH/6/S/rrVDxXucTTFlGLXgwCvG1MoVC" + nativePart;
            byte[] publicKeyBytes = Base64.decode(encodedKey, Base64.DEFAULT);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            PublicKey publicKey = keyFactory.generatePublic(keySpec);

            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so the signed data must match those
            // bytes.
            sig.update(data.getBytes());
            result = sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return result;
    }

    public boolean isReset() {
        return mReset;
    }

    /**
     * It builds one entry per product id, so a purchase with two ids gives two entries with the
     * same receipt and signature. Each acknowledgment is started before the list is sent, and its
     * callback later reports that purchase again through updatePurchase. A null list reports
     * nothing.
     */
    private void handlePurchases(List<Purchase> purchases) {
        if (purchases != null) {
            try {
                JSONArray plist = new JSONArray();

                for (Purchase purchase : purchases) {
                    for (String pid : purchase.getSkus()) {
                        JSONObject params = new JSONObject();
                        params.put("id", pid);
                        params.put("purchaseState", purchase.getPurchaseState());
                        params.put("receipt", purchase.getPurchaseToken());
                        params.put("signature", purchase.getSignature());
                        plist.put(params);
                    }

                    acknowledgePurchase(purchase);
                }

                purchasesReceived(plist.toString());
            } catch (Throwable t) {
                t.printStackTrace();
                // Native code gets "" here, the same as for a failed query.
                purchasesReceived("");
            }
        }
    }

    /* Callback for subsequent purchases */
    private void handlePurchasesUpdate(List<Purchase> purchases) {
        if (purchases != null) {
            // Each purchase is reported first and then acknowledged, so one that needed
            // acknowledging reaches native code twice with the same fields.
            for (Purchase purchase : purchases) {
                handlePurchaseUpdate(purchase);
                acknowledgePurchase(purchase);
            }
        }
    }

    /**
     * Only PURCHASED purchases that are not yet acknowledged are sent. The callback reports the
     * purchase again whatever response code it gets.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        handlePurchaseUpdate(purchase);
                    }
                });
            }
        }
    }

    /**
     * It calls updatePurchase once per product id with the same fields as handlePurchases. An
     * exception stops the ids that remain.
     */
    private void handlePurchaseUpdate(Purchase purchase) {
        try {
            for (String pid : purchase.getSkus()) {
                JSONObject params = new JSONObject();
                params.put("id", pid);
                params.put("purchaseState", purchase.getPurchaseState());
                params.put("receipt", purchase.getPurchaseToken());
                params.put("signature", purchase.getSignature());
                updatePurchase(params.toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * detailsReceived and purchasesReceived get a JSON array or "", and updatePurchase gets one
     * JSON object.
     */
    private native void detailsReceived(String details);
    private native void purchasesReceived(String purchases);
    private native void updatePurchase(String purchase);

    /**
     * It is built in onCreate, so the billing methods need onCreate to have run, and onDestroy
     * ends its connection.
     */
    private BillingClient mBillingClient = null;
    private boolean mReset = false;
}
