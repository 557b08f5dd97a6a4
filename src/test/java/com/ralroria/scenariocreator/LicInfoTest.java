/*
 * Checks how LicInfo reports to a LicInfoResult listener, which records each answer as a string.
 * refusingService plays the licensing service and is handed straight to onServiceConnected after
 * requestSignature.
 */
package com.ralroria.scenariocreator;

import static org.junit.Assert.assertEquals;

import android.os.RemoteException;

import com.google.android.vending.licensing.ILicenseResultListener;
import com.google.android.vending.licensing.ILicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicInfoTest {
    /**
     * Answers in arrival order: "signedData/signature" on success, the decimal code on failure.
     */
    private final List<String> answers = new ArrayList<>();
    private final LicInfo lic = new LicInfo(RuntimeEnvironment.getApplication());
    private final LicInfoResult listener = new LicInfoResult() {
        public void signatureReceived(String signedData, String signature) {
            answers.add(signedData + "/" + signature);
        }

        public void signatureFailedToReceive(int errorcode) {
            answers.add("" + errorcode);
        }
    };

    /** Plays the store's licensing service: it never grants a licence, it answers code or throws. */
    private ILicensingService.Stub refusingService(final int code) {
        return new ILicensingService.Stub() {
            public void checkLicense(long nonce, String packageName, ILicenseResultListener result) throws RemoteException {
                // A negative code makes the call throw; -1 below is that case.
                if (code < 0)
                    throw new RemoteException("service gone");
                result.verifyLicense(code, "data:" + packageName, "sig");
            }
        };
    }

    @Test
    public void requestSignatureReportsTheUndecodableServiceName() {
        lic.requestSignature(listener);
        assertEquals(List.of("4624"), answers);
    }

    @Test
    public void serviceAnswersReachTheListener() {
        lic.requestSignature(listener);
        // Drops the 4624 from requestSignature, so only the service's answers are compared.
        answers.clear();
        for (int code : new int[] {0x101, 0x102, 0x103, 0x1, -1}) {
            lic.onServiceConnected(null, refusingService(code));
        }
        lic.onServiceDisconnected(null);
        // Only code 0x1 passes signed data through, e.g. "data:" + package + "/sig". The throwing
        // call gives 4625, and the disconnect adds a last 4626.
        assertEquals(List.of("4626", "4626", "4626", "data:com.ralroria.scenariocreator/sig", "4625", "4626"), answers);
    }
}
