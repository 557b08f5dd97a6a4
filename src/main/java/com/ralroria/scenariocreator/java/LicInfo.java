/*
 * Asks the licensing service in the com.android.vending package for a signed license response and
 * passes the result or a numeric failure code to a LicInfoResult listener. requestSignature stores
 * the listener and binds only while no service is held. The connection callback then calls
 * checkLicense with a random nonce and a LicCheckResultListener, whose verifyLicense delivers the
 * outcome. mRespListener and mService are shared by callers and callbacks; the two connection
 * callbacks are synchronized but requestSignature is not.
 */
package com.ralroria.scenariocreator.java;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

import java.security.SecureRandom;

public class LicInfo implements ServiceConnection
{
    /**
     * One generator shared by every instance, created in the static block; each checkLicense call
     * draws a fresh int nonce from it.
     */
    private static final SecureRandom RANDOM;
    private Context mContext;
    private LicInfoResult mRespListener;
    private ILicensingService mService;

    LicInfo(Context context)
    {
        this.mContext = context;
    }

    public synchronized void onServiceConnected(ComponentName name, IBinder binder)
    {
        this.mService = ILicensingService.Stub.asInterface(binder);
        try
        {
            this.mService.checkLicense(RANDOM.nextInt(), this.mContext.getPackageName(), new LicCheckResultListener());
            return;
        }
        catch (RemoteException e)
        {
            // A failed remote call is reported as 4625 and no retry is made; the binding stays
            // open.
            if (this.mRespListener != null) {
                this.mRespListener.signatureFailedToReceive(4625);
            }
        }
    }

    public synchronized void onServiceDisconnected(ComponentName name)
    {
        // Clearing the service lets a later requestSignature bind again, since binding only
        // happens while mService is null.
        this.mService = null;
        if (this.mRespListener != null) {
            this.mRespListener.signatureFailedToReceive(4626);
        }
    }

    public void requestSignature(LicInfoResult respListener)
    {
        this.mRespListener = respListener;
        // When already connected, only the listener is replaced and no new check starts, so the
        // new listener gets only the result of a check already in flight.
        if (this.mService == null) {
            try
            {
                // The action name is Base64-decoded at runtime, and a decode failure is reported
                // as 4624.
                String action = new String(Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U="));
                Intent intent = new Intent(action);
                // setPackage limits the intent to that package; a false return, meaning nothing
                // could be bound, becomes 4616, and a SecurityException becomes 4617.
                boolean bound = this.mContext.bindService(intent.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
                if (!bound)
                {
                    if (this.mRespListener != null) {
                        this.mRespListener.signatureFailedToReceive(4616);
                    }
                }
            }
            catch (SecurityException e)
            {
                if (this.mRespListener != null) {
                    this.mRespListener.signatureFailedToReceive(4617);
                }
            }
            catch (Base64DecoderException e)
            {
                if (this.mRespListener != null) {
                    this.mRespListener.signatureFailedToReceive(4624);
                }
            }
        }
    }

    static
    {
        RANDOM = new SecureRandom();
    }

    private class LicCheckResultListener
            extends ILicenseResultListener.Stub
    {
        private static final int ERROR_CONTACTING_SERVER = 257;
        private static final int ERROR_INVALID_PACKAGE_NAME = 258;
        private static final int ERROR_NON_MATCHING_UID = 259;

        LicCheckResultListener() {}

        public void verifyLicense(int responseCode, String signedData, String signature)
        {
            // Codes 257, 258 and 259 become failure 4626, the same code used for a disconnect;
            // every other code forwards the signed data and signature as received, leaving the
            // listener to check them.
            switch (responseCode)
            {
                default:
                    if (LicInfo.this.mRespListener != null) {
                        LicInfo.this.mRespListener.signatureReceived(signedData, signature);
                    }
                    break;
                case 257:
                case 258:
                case 259:
                    if (LicInfo.this.mRespListener != null) {
                        LicInfo.this.mRespListener.signatureFailedToReceive(4626);
                    }
                    break;
            }
        }
    }
}
