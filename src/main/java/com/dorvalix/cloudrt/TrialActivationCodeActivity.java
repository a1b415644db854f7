/*
 * Checks an activation code typed by the user against the code CloudRT expects for a trial
 * license. On a match it turns the license into an activated one, saves it and asks for
 * validation. The activity closes after each attempt, whether or not the code matched.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

public class TrialActivationCodeActivity extends Activity {
	CloudRT cloudRt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cloudRt = (CloudRT) intent.getSerializableExtra("cloudrt");
        
		setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_trial_activation_code"));
	}
	    
    public void onActivateLaterClick(View target) {
    	finish();
    }
    
    public void onActivateNowClick(View target) {
    	EditText txt_field = (EditText) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "txt_activationcode"));
        String value = txt_field.getText().toString();
        // An empty entry becomes a single space, so a blank box matches only an expected code of
        // one space.
        if (value == null || value.length() == 0) {
        	value = " ";
        }
        // Status, activation time and the reset execution count are all set before saveLicenseFile
        // so the saved state includes them, and validation is requested only after saving.
        if (value.equals(cloudRt.expectedCode)) {
            cloudRt.usesRealSerial = true;
            cloudRt.licenseStatus = "ACTIVATED";
            // Set activation date
            cloudRt.activatedAt = cloudRt.currentTimeSeconds();
            // Reset execution count
            cloudRt.executionCount = 0L;
            cloudRt.saveLicenseFile(cloudRt.serializeState());
            // Validate
            cloudRt.sendValidateRequest();
        } 
        else {
            cloudRt.showToast("Invalid Activation Code");
            // With debug enabled, the entered and expected codes are also shown in a toast and
            // logged.
            if (cloudRt.debugEnabled) {
            	// Show a toast with the Expected AC
            	cloudRt.showToast(value + "<>" + cloudRt.expectedCode);
        		Log.d("Entered AC:", value);
        		Log.d("Expected AC:", cloudRt.expectedCode);
            }
        }
        finish();
    }

}
