/*
 * Covers the cell plugin in two ways: cells() turns the telephony cell list into JSON, and
 * registered listeners push cellsChanged() and permissionChanged() reports to the native side. The
 * second test also follows a wake-up path. A network location fix fires a PendingIntent that
 * starts SituationsService with a handler extra naming SituationsCell, and that command is then
 * delivered through the service controller.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

import java.util.Arrays;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsCellTest {
    @Test
    public void cellsListsTheRegisteredCells() {
        SituationsService service = NativeLog.startService();
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        SituationsCell cell = new SituationsCell();
        shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>emptyList());
        // An empty cell list gives an empty JSON array.
        assertEquals("[]", cell.cells());

        CellInfo gsm = CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(1234).setLac(56).setMcc("244").setMnc("05").build()).build();
        CellInfo neighbour = CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(99).setLac(1).setMcc("244").setMnc("05").build()).build();
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(777).setMcc("244").setMnc("91").build()).build();
        // Ci is Integer.MAX_VALUE, the value Android uses as CellInfo.UNAVAILABLE, and there is no
        // MCC or MNC.
        CellInfo unavailable = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(Integer.MAX_VALUE).build()).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(gsm, neighbour, lte, unavailable));
        // Of the four cells, only the registered GSM cell and the registered LTE cell with a real
        // identity appear. GSM entries carry lac and LTE entries do not, and the LTE Ci is
        // reported under cid.
        assertEquals("[{\"type\":\"gsm\",\"cid\":1234,\"lac\":56,\"mcc\":\"244\",\"mnc\":\"05\"},{\"type\":\"lte\",\"cid\":777,\"mcc\":\"244\",\"mnc\":\"91\"}]", cell.cells());

        // Asking for the permission opens the location source settings, started from the service's
        // context.
        cell.setPermission(true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(service).getNextStartedActivity().getAction());
    }

    @Test
    public void wakeUpsAndChangesReachTheNativeSide() {
        // The controller, not just the service, is needed so that the wake-up intent can be
        // delivered through startCommand.
        ServiceController<SituationsService> controller = NativeLog.serviceController();
        SituationsService service = controller.get();
        // Location mode off makes isPermission() false at the start.
        Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        SituationsCell cell = new SituationsCell();
        assertFalse(cell.isPermission());
        cell.register();
        shadowOf(getMainLooper()).idle();
        NativeLog.clear(); // the listener's first callbacks, as Android sends them on listen()

        // A network fix fires the PendingIntent: the service runs SituationsCell's handler.
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
        shadowOf(getMainLooper()).idle();
        // The fix reaches the service as a started-service intent whose handler extra names the
        // plugin class; delivering it through onStartCommand gives exactly one cellsChanged().
        Intent wakeUp = shadowOf(service).getNextStartedService();
        assertEquals(SituationsCell.class.getName(), wakeUp.getStringExtra("handler"));
        controller.withIntent(wakeUp).startCommand(0, 2);
        assertEquals("[SituationsCell.cellsChanged()]", NativeLog.calls().toString());

        NativeLog.clear();
        service.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
        shadowOf(getMainLooper()).idle();
        shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Collections.<CellInfo>emptyList());
        // Switching location mode to high accuracy is what turns isPermission() true.
        Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(getMainLooper()).idle();
        assertTrue(cell.isPermission());
        // The phone-state broadcast, the new cell list and the mode switch together must yield
        // exactly two cellsChanged() reports, then one permissionChanged(true).
        assertEquals("[SituationsCell.cellsChanged(), SituationsCell.cellsChanged(), SituationsCell.permissionChanged(true)]", NativeLog.calls().toString());
        cell.unregister();
    }
}
