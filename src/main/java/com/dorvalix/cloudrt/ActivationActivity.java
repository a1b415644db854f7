/*
 * Shows a form that collects a serial number and license field values, then saves them and sends
 * an activation request. onCreate builds one table row per field from the comma-separated names
 * and semicolon-separated values of the CloudRT object passed in the intent, and gives each edit
 * box a numeric id from 0 upward. onActivateNowClick reads the boxes back by those same ids, so
 * both methods must agree on row order and on whether the serial row comes first.
 */
package com.dorvalix.cloudrt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ActivationActivity extends Activity {
    /**
     * License state read from the intent's "cloudrt" extra and changed by both click handlers.
     */
    CloudRT cloudRt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cloudRt = (CloudRT) intent.getSerializableExtra("cloudrt");
        
        setContentView(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "layout", "activity_activation"));
        
        // These four license types count as trials; onActivateNowClick repeats the same test and
        // must stay in step with it.
        boolean isTrial = cloudRt.licenseType.equals("TrialToProductDays") || 
        		cloudRt.licenseType.equals("TrialToProductHours") || 
        		cloudRt.licenseType.equals("TrialToProductMinutes") || 
        		cloudRt.licenseType.equals("TrialToSubscriptionDays");
        
        TextView labelMessage = (TextView) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "labelMessage"));
                
        // A trial without a real serial only asks for an activation code, so the message label
        // stays visible; every other case hides it.
        if (isTrial && !cloudRt.usesRealSerial) {
        	setTitle("Request Activation Code");
        }
        else {
        	setTitle("Activation");
        	labelMessage.setVisibility(View.GONE);
        }

        String[] fieldNames = cloudRt.fieldNames.split(",");
        long fieldNumber = fieldNames.length;

        String[] fieldValues = cloudRt.fieldValues.split(";");
        long valueNumber = fieldValues.length;

        TableLayout tl = (TableLayout) findViewById(CloudRT.getResourceId(CloudRT.appContext.getPackageName(), "id", "TableLayout01"));
        tl.setColumnStretchable(1, true);
        tl.setColumnShrinkable(1, true);
        
        int baseIndex = 0;
        // The serial row, when shown, takes id 0 and pushes every field row's id up by one.
        if (!isTrial || cloudRt.usesRealSerial) {
        	addFieldRow(tl, "Serial Number", "", baseIndex);
        	baseIndex++;
        }

        for (int i = 0; i < fieldNumber; i++) {
        	String theName = fieldNames[i];
        	// If the name and value counts differ, values cannot be matched to names, so every
        	// field is shown blank; for example 3 names and 2 values give three empty boxes.
        	if (fieldNumber != valueNumber) {
        		addFieldRow(tl, theName, "", i + baseIndex);
        		continue;
        	}

        	String theValue = fieldValues[i];
        	// A single space stands for an empty stored value
        	if (" ".equals(theValue)) {
        		theValue = "";
        	}
        	addFieldRow(tl, theName, theValue, i + baseIndex);
        }
    }

    /**
     * Appends a row with a label and an edit box; the box id is the index that onActivateNowClick
     * later looks up.
     */
    private void addFieldRow(TableLayout tl, String fieldName, String fieldValue, int index) {
        TableRow row = new TableRow(this);

        TextView label = new TextView(this);
        label.setText(fieldName);

        EditText txt_field = new EditText(this);
        txt_field.setId(index);
        txt_field.setText(fieldValue);

        row.addView(label);
        row.addView(txt_field);
        tl.addView(row, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // Layout params exist only after the views are added to the row, so the sizing happens
        // after addView; the label gets a fixed width of 300.
        label.getLayoutParams().width = 300;
        ((TableRow.LayoutParams) label.getLayoutParams()).setMargins(4, 8, 4, 8);
        
        TableRow.LayoutParams rowParams = (android.widget.TableRow.LayoutParams) txt_field.getLayoutParams();
        rowParams.gravity = Gravity.LEFT;
        txt_field.setLayoutParams(rowParams);

    }
    
    public void onActivateLaterClick(View target) {
    	// Records the deferral as UNACTIVATED status on cloudRt before closing; nothing is saved
    	// here.
    	cloudRt.licenseStatus = "UNACTIVATED";
    	finish();
    }
    
    public void onActivateNowClick(View target) {
        boolean isTrial = cloudRt.licenseType.equals("TrialToProductDays") || 
        		cloudRt.licenseType.equals("TrialToProductHours") || 
        		cloudRt.licenseType.equals("TrialToProductMinutes") || 
        		cloudRt.licenseType.equals("TrialToSubscriptionDays");
        
        int baseIndex = 0;
        String newSerialNumber = cloudRt.serialNumber;
        
        if (!isTrial || cloudRt.usesRealSerial) {
            // Id 0 is the serial row, which onCreate adds under this same condition.
            EditText txt_field = (EditText) findViewById(baseIndex);
            newSerialNumber = txt_field.getText().toString();
            ++baseIndex;
            
            if (isTrial) {
            	// Store the old serial number in pending
            	cloudRt.pendingSerial = cloudRt.serialNumber;
            }
            // Must come after the pendingSerial copy, or the old serial would be lost.
            cloudRt.serialNumber = newSerialNumber;
        }
    	 
        String[] fieldNames = cloudRt.fieldNames.split(",");
        int fieldNumber = fieldNames.length;
        String fieldValues = "";
        
    	EditText txt_field;
    	
    	// Reads each field by the id onCreate gave it and joins the values with ';', writing an
    	// empty value as a single space so onCreate reads it back as empty.
    	for (int i=0; i<fieldNumber; i++) {
    		txt_field = (EditText) findViewById(i + baseIndex);
	        String value = txt_field.getText().toString();
	        if (value == null || value.length() == 0) {
	        	value = " ";
	        }
	        fieldValues += value + ";";

	        // Special case in trial - we need to use the Email as the SN (serial number)
	        // But only for those licenses that don't have the entered SN (serial number) field on the screen
	        if (isTrial && (!cloudRt.usesRealSerial) && (fieldNames[i].equals("Email"))) {
	        	cloudRt.serialNumber = value;
	        }
    	}
    	
    	// Example: values "a" and empty build "a; ;" of length 4, so safeSubstring receives 1 and
    	// 3.
    	int dataLength = fieldValues.length();
    	fieldValues = cloudRt.safeSubstring(fieldValues, 1, dataLength-1);
    	cloudRt.fieldValues = fieldValues;

        // Save the new data
    	cloudRt.saveLicenseFile(cloudRt.serializeState());
        // Send the activation request
    	cloudRt.sendActivateRequest();
        finish();
    }
    
}
