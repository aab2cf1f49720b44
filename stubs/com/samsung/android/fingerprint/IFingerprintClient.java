// Stand-in for the fingerprint client binder interface. Clients and the service share one process
// here, so the Stub is a local Binder and nothing is marshalled.
package com.samsung.android.fingerprint;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFingerprintClient extends IInterface {
    void onFingerprintEvent(FingerprintEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IFingerprintClient {
        private static final String DESCRIPTOR = "com.samsung.android.fingerprint.IFingerprintClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFingerprintClient asInterface(IBinder obj) {
            // Null for a remote binder, unlike AIDL Stubs, which return a Proxy.
            return obj == null ? null : (IFingerprintClient) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
