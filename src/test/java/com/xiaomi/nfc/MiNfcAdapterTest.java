/*
 * Checks how the mi_nfc service is reached. Constructing MiNfcAdapter fails when the service is
 * unavailable. IMiNfcAdapter.Stub.asInterface gives null for null, the same object for a local
 * stub, and a proxy for a binder with no local interface. Calls on that proxy travel through
 * transact to the service.
 */
package com.xiaomi.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class MiNfcAdapterTest {

    @Test(expected = UnsupportedOperationException.class)
    public void constructorThrowsWithoutService() {
        ShadowServiceManager.setServiceAvailability("mi_nfc", false);
        new MiNfcAdapter(RuntimeEnvironment.getApplication());
    }

    @Test
    public void asInterfaceGivesLocalObjectOrProxy() throws RemoteException {
        final MiNfcService service = new MiNfcService();
        assertNull(IMiNfcAdapter.Stub.asInterface(null));
        assertSame(service, IMiNfcAdapter.Stub.asInterface(service));

        // A binder with no local interface, as another process's binder is seen.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwarding onTransact to service.transact sends the proxy's marshalled call
                // through the stub's unmarshalling, so the whole round trip runs in one process.
                return service.transact(code, data, reply, flags);
            }
        };
        IMiNfcAdapter proxy = IMiNfcAdapter.Stub.asInterface(remote);
        assertTrue(proxy instanceof IMiNfcAdapterProxy);
        // The 0 is the stub service's answer, carried back through the reply parcel.
        assertEquals(0, proxy.setConfig("CloudControl"));
        assertEquals("CloudControl", service.loadedConfigs.get(0));
    }
}
