package com.google.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for the store's licensing service interface (not the real library): in-process only. */
public interface ILicensingService extends IInterface {
    void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ILicensingService {
        /** Returns the service that the binder carries in this process, or null. */
        public static ILicensingService asInterface(IBinder binder) {
            return binder instanceof ILicensingService ? (ILicensingService) binder : null;
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
