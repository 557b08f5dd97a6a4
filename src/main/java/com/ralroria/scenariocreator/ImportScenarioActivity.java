/*
 * Reads the content URI that launched this activity line by line into a local buffer. Before
 * reading, it clears that URI from the intent so a later getIntent() returns no data. Only
 * "content" URIs are opened, and a failure while reading ends the activity.
 */
package com.ralroria.scenariocreator;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ImportScenarioActivity extends Activity {
    
    /**
     * Only "content" scheme URIs are read. Any other scheme leaves the method with no effect; an
     * exception while reading is passed on to onCreate, which finishes the activity.
     */
    private void importData(Uri fileUri) {

        // A null scheme gives false here rather than throwing, because the literal is the receiver
        // of equals.
        boolean validType = "content".equals(fileUri.getScheme());
        
        try {
            
            if (validType) {

                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                if (inputStream != null) {
            
                    StringBuffer buf = new StringBuffer();
                    BufferedReader reader =new BufferedReader(new InputStreamReader(inputStream));
                    String str;
                    try {
                        if (inputStream!=null) {
                            while ((str = reader.readLine()) != null) {
                                buf.append(str + "\n" );
                            }
                        }
                    } finally {
                        // Closing in finally releases the stream even when readLine throws, and
                        // that exception then reaches the catch below.
                        inputStream.close();
                    }

                
                }
            } 
        } catch (Exception e) {
            // Wrapping the exception lets a checked IOException leave a method that declares no
            // throws clause.
            throw new RuntimeException(e);
        }
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        if (data != null) {
            // The URI is cleared before reading, so it is gone even if the read then fails.
            getIntent().setData(null);
            try{
                importData(data);
            } catch (Exception e){
                finish();   
            }

        }
    }

}
