/*
 * Activity whose onCreate and importData are declared native, with the class's static initializer
 * calling EntryPoint.stub with 7 when the class loads.
 */
package com.ralroria.scenariocreator.java;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import np.dcc.protect.EntryPoint;

public class ImportScenarioActivity extends Activity
{
    private native void importData(Uri intentData);

    static {
        EntryPoint.stub(7);
    }

    protected native void onCreate(Bundle savedInstanceState);
}
