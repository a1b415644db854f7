/*
 * Shows the license options dialog: the serial number, optionally the request number and status,
 * and a set of action buttons. The intent carries the CloudRT state and a "data" string of option
 * keywords. Each label part or button is enabled only when CloudRT.indexOf reports its keyword at
 * a position above 0 and the license status and serial fit that action. Each button handler hands
 * its action to CloudRT and closes the dialog.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OptionsActivity extends Activity {
	CloudRT cloudRt;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cloudRt = (CloudRT) intent.getSerializableExtra("cloudrt");
        String options = intent.getStringExtra("data");

        setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_options"));

        boolean isTrial = cloudRt.licenseType.equals("TrialToProductDays") || 
        		cloudRt.licenseType.equals("TrialToProductHours") || 
        		cloudRt.licenseType.equals("TrialToProductMinutes") || 
        		cloudRt.licenseType.equals("TrialToSubscriptionDays");

        // A serial containing "@" after its first character marks a trial whose serial is an email
        // address; such licenses get no Release or Reset button.
        boolean trialFromEmailLicense = CloudRT.indexOf("@", cloudRt.serialNumber) > 0;

        String snLabel = "SN: " + cloudRt.serialNumber;
        String rnLabel = "";
        // Example: with both keywords enabled, request number 42 and status UNACTIVATED give "RN:
        // 42 UNACTIVATED"; with only status enabled, the label is just the status.
        if (cloudRt.indexOf("requestnumber", options) > 0) {
        	rnLabel = "RN: " + cloudRt.requestNumber + " ";
        }
        if (cloudRt.indexOf("status", options) > 0) {
        	rnLabel += cloudRt.licenseStatus;
        }
        
        TextView labelSN = (TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelSN"));
        labelSN.setText(snLabel);
        
        TextView labelRN = (TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelRN"));
        labelRN.setText(rnLabel);

        String btnText = "";
        boolean showButton = false;

        // The two Activate rules split on status: this one covers UNACTIVATED licenses and the
        // next covers email-serial trials in any other status, so at most one of them applies.
        if (cloudRt.indexOf("activate", options) > 0 && cloudRt.licenseStatus.equals("UNACTIVATED")) {
        	// Standard button
        	btnText = "Activate";
        	if (isTrial && (!cloudRt.usesRealSerial)) {
        		// Trial - override the button text for these inactive trial licenses
        		btnText = "Request Activation Code";
        	}
        	showButton = true;
        }
        
        if (cloudRt.indexOf("activate", options) > 0 && isTrial && trialFromEmailLicense) {
        	if (!cloudRt.licenseStatus.equals("UNACTIVATED")) {
	        	// Trial button when the serial number is an email address
	        	btnText = "Activate";
	        	showButton = true;
        	}
        }

        Button btnActivate = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnActivate"));
        // The text is set even when the button is then hidden.
        btnActivate.setText(btnText);
        if (!showButton) {
        	btnActivate.setVisibility(View.GONE);
        }
        
        // Offered only for unactivated licenses without a real serial whose serial is not "?".
        boolean showButtonActivation = cloudRt.indexOf("enteractivationcode", options) > 0 && 
        		(!cloudRt.usesRealSerial) &&
        		(!cloudRt.serialNumber.equals("?")) &&
        		cloudRt.licenseStatus.equals("UNACTIVATED");
        
        Button btnEnterActivation = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnEnterActivation"));
        if (!showButtonActivation) {
        	btnEnterActivation.setVisibility(View.GONE);
        }

        // Release needs an ACTIVATED license whose serial is not an email address.
        boolean showButtonRelease = cloudRt.indexOf("release", options) > 0 &&
        		cloudRt.licenseStatus.equals("ACTIVATED") &&
        		(!trialFromEmailLicense);
        
        Button btnRelease = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnRelease"));
        if (!showButtonRelease) {
        	btnRelease.setVisibility(View.GONE);
        }

        boolean showButtonRestore = cloudRt.indexOf("restore", options) > 0 &&
        		cloudRt.licenseStatus.equals("BLOCKED");
        
        Button btnRestore = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnRestore"));
        if (!showButtonRestore) {
        	btnRestore.setVisibility(View.GONE);
        }
        
        // Reset is offered in any status, as long as the serial is neither "?" nor an email
        // address.
        boolean showButtonReset = cloudRt.indexOf("reset", options) > 0 &&
        		(!cloudRt.serialNumber.equals("?")) &&
        		(!trialFromEmailLicense);
        
        Button btnReset = (Button) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "btnReset"));
        if (!showButtonReset) {
        	btnReset.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Each handler below passes one action to CloudRT and closes the dialog; Cancel only closes
     * it.
     */
    public void onActivateClick(View target) {
    	cloudRt.launchActivation();
    	finish();
    }

    public void onEnterActivationClick(View target) {
    	cloudRt.launchTrialActivation();
    	finish();
    }

    public void onReleaseClick(View target) {
    	cloudRt.sendReleaseRequest();
    	finish();
    }    

    public void onRestoreClick(View target) {
    	cloudRt.sendRestoreRequest();
    	finish();
    }
    
    public void onResetClick(View target) {
    	cloudRt.sendResetRequest();
    	finish();
    }
    
    public void onCancelClick(View target) {
    	finish();
    }
    
}
