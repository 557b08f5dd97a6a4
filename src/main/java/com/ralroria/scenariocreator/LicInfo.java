/*
 * Binds to the Google Play licensing service and, once connected, asks it to check this package's
 * license with a random nonce. The signed response data and signature, or a numeric failure code,
 * go to a LicInfoResult. requestSignature stores the listener and starts the bind,
 * onServiceConnected sends the check, and the nested listener receives the service's reply. A
 * failed bind, a failed remote call, a disconnect and a failure reply all go to the same
 * listener's signatureFailedToReceive.
 */
package com.ralroria.scenariocreator;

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

public class LicInfo  implements ServiceConnection  {
	/**
	 * One generator is shared by all instances and supplies the nonce for each license check.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	* Delegate for operation result to be delivered to.
	*/
	private LicInfoResult mRespListener;

	/**
	* Connection to Google Play License service.
	*/
	private ILicensingService mService;

	/**
	* Context used to bind to the licensing service.
	*/
	private Context mContext;
	
	/**
	 * Only stores the context; no binding happens until requestSignature is called.
	 */
	LicInfo(Context context){
		mContext = context;
	}
	
    /**
     * Receives license check results from the licensing service and
     * passes them on to the result listener.
     */
    private class LicCheckResultListener extends ILicenseResultListener.Stub {

       
        /**
         * These three reply codes count as failures. Every other code, including success codes, is
         * passed on with its data and signature as received.
         */
        private static final int ERROR_CONTACTING_SERVER = 0x101;
        private static final int ERROR_INVALID_PACKAGE_NAME = 0x102;
        private static final int ERROR_NON_MATCHING_UID = 0x103;

        @Override
        public void verifyLicense(final int responseCode, final String signData, final String sig) {

                // Example: a reply of 0x101 yields signatureFailedToReceive(4626), while a reply
                // of 0 yields signatureReceived with the service's signData and sig.
                switch (responseCode) {
                case ERROR_CONTACTING_SERVER:
                case ERROR_INVALID_PACKAGE_NAME:
                case ERROR_NON_MATCHING_UID:
                	if (mRespListener != null) {
                		mRespListener.signatureFailedToReceive(4626);
                    }

                    break;

                default:
                    if (mRespListener != null) {
                    	mRespListener.signatureReceived(signData, sig);
                    }
                    break;
                }
            }
        }
    
    /**
     * The system calls this after the bind succeeds. The binder is wrapped as the service
     * interface before the check is sent.
     */
    public synchronized void onServiceConnected(ComponentName name, IBinder service) {
        mService = ILicensingService.Stub.asInterface(service);

        // have the service check the license
        try {
            int nonce = RANDOM.nextInt();
            // The reply arrives later through the new listener, not through the return of this
            // call.
            mService.checkLicense(nonce, mContext.getPackageName(), new LicCheckResultListener());
        } catch (RemoteException e) {
            // if failure, notify
        	if (mRespListener != null) {
        		mRespListener.signatureFailedToReceive(4625);
            }
        }
    }
    
    
    /**
     * Clearing mService makes a later requestSignature bind again; the listener is told of the
     * loss as a failure.
     */
    public synchronized void onServiceDisconnected(ComponentName name) {
        mService = null;
        if (mRespListener != null) {
    		mRespListener.signatureFailedToReceive(4626);
        }
    }
	
	
	/**
	 * Replaces any earlier listener. When a service is already connected, nothing new is sent, so
	 * the new listener hears only replies to a check that is already under way.
	 */
	public void requestSignature(LicInfoResult listener) {
		mRespListener = listener;
		
		if (mService == null) {
            try {
                // BIND_AUTO_CREATE starts the service if needed, and this object receives the
                // connection callbacks.
                boolean bindResult = mContext.bindService(
                        new Intent(
                                new String(Base64.decode("Y29tLmFuZHJvaWQudmVuZGluZy5saWNlbnNpbmcuSUxpY2Vuc2luZ1NlcnZpY2U="))).setPackage("com.android.vending"),
                        LicInfo.this, // ServiceConnection.
                        Context.BIND_AUTO_CREATE);

                // A false result means the bind was not started, so no onServiceConnected callback
                // will follow; the failure is reported here instead.
                if (!bindResult) {
                	if (mRespListener != null) {
                		mRespListener.signatureFailedToReceive(4616);
                    }
                } 
            } catch (SecurityException e) {
                if (mRespListener != null) {
                	mRespListener.signatureFailedToReceive(4617);
                }
            } catch (Base64DecoderException e) {
                if (mRespListener != null) {
                	mRespListener.signatureFailedToReceive(4624);
                }
            }
        } 
	}
	
	
}
