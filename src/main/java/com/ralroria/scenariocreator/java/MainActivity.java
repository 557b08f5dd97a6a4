/*
 * Unity player activity whose intent handling, file selection and sharing, scenario launching, zip
 * unpacking and receipt loading are all declared native. Fields hold a license listener, a result
 * intent, Unity GameObject and method names, and image directories and files for those native
 * methods. The only Java logic is the nested listener, which records a license response or logs a
 * failure.
 */
package com.ralroria.scenariocreator.java;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import np.dcc.protect.EntryPoint;

public class MainActivity extends UnityPlayerActivity
{

    native void ProcessIntent(Intent intent);

    public native void copy(InputStream in, OutputStream out);

    private native boolean unpackZip(String zipFilePath, String location);

    private native void _y9f_q01();


    /**
     * Holds the latest signed data and signature; both start as empty strings until a response
     * arrives.
     */
    LicInfoRespListener licListener;
    Intent mResultIntent;
    String onSelectTranslationFileGameObject;
    String onSelectTranslationFileMethod;
    private File mPrivateRootDir;
    private File mImagesDir;
    String[] mImageFilenames;
    File[] mImageFiles;
    String onSelectImageGameObject;
    String onSelectImageMethod;

    public native void selectTranslationFile(String unityGameObject, String unityMethod, String dummy);

    public native boolean shareTranslationFile(String path, String dummy);

    public native void selectImage(String unityGameObject, String unityMethod, String dummy);

    public native boolean launchScenario(String path, String unityMethod);

    public native boolean shareScenario(String unityGameObject, String dummy);

    public native void downloadPlagueInc();

    public native void loadReceiptSignature();

    public native void loadReceiptSigData();

    final int PICK_IMAGE_REQUEST = 5;
    final int PICK_TRANSLATION_FILE_REQUEST = 6;

    static {
        EntryPoint.stub(1);
    }

    protected native void onNewIntent(Intent intent);

    protected native void onActivityResult(int requestCode, int resultCode, Intent data);

    protected native void onCreate(Bundle savedInstanceState);

    /**
     * LicInfoResult implementation that keeps the most recent signed pair in public fields for
     * other code to read.
     */
    private class LicInfoRespListener
            implements LicInfoResult
    {
        public String sigData = "";
        public String signature = "";

        LicInfoRespListener() {}

        public void signatureFailedToReceive(int code)
        {
            // Only logs the code at warning level; sigData and signature keep their previous
            // values, so an earlier success is not cleared.
            Log.w("L", "signatureFailedToReceive - code " + code);
        }

        public void signatureReceived(String sigData, String signature)
        {
            Log.w("L", "signatureReceived");
            // Each success overwrites both fields, so only the newest response is kept.
            this.sigData = sigData;
            this.signature = signature;
        }
    }
}
