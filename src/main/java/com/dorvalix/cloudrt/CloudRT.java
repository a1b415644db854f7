/*
 * Keeps one license record per device in an app-private file, loads it into this object's fields,
 * and exchanges semicolon-separated messages with an activation server to change that record. Most
 * public methods at the end hand off to a worker that first calls loadLicenseData. That call sets
 * the static appContext and the licenseFileName, and every later file, toast or activity call
 * depends on them. Each request stores a Command in the static pendingRequest bundle and starts a
 * FetchTask; when the reply text arrives, handleResponse uses that Command to pick the handler.
 * Records are saved as pipe-separated text passed through scrambleText, and a record written for a
 * different device ID is ignored on load.
 */
package com.dorvalix.cloudrt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Instances go into Intent extras under "cloudrt", which is why the class is Serializable. Java
 * serialization carries only the instance fields, so the static appContext and pendingRequest are
 * not part of what the activities receive.
 */
public class CloudRT implements Serializable {

    /**
     * Single-character strings built from char arrays. LINE_BREAK holds newline followed by
     * carriage return, in that order.
     */
    static char[] QUOTE_CHARS = {'"'};
    static String QUOTE = new String(QUOTE_CHARS);
    static char[] NEWLINE_CHARS = {'\n'};
    static String NEWLINE = new String(NEWLINE_CHARS);
    static char[] LINE_BREAK_CHARS = {'\n', '\r'};
    static String LINE_BREAK = new String(LINE_BREAK_CHARS);
    /**
     * Returns the smaller argument; with equal arguments it returns lev2, which has the same
     * value. safeSubstring uses it to clamp an end index to the string length.
     */
    static int min(int lev1, int lev2) {
        int levm;

        if (lev1 >= lev2) {
            levm = lev2;
        } else {
            levm = lev1;
        }
        return levm;
    }
    /**
     * Gives a one-based position, so "not found" comes back as 0 instead of -1. For example, "@"
     * in "a@b" gives 2, which is why callers test for a result greater than 0.
     */
    static int indexOf(String textfound, String inline) {
        int iVal = 0;
        iVal = inline.indexOf(textfound);
        iVal = iVal + 1;
        return iVal;
    }

    /**
     * Finds the nested R class whose simple name, taken after the "$" in its binary name, equals
     * className. It then reads the static int field idName from that class; for example,
     * "com.x.R$layout" matches className "layout". Any of the caught reflection failures, or
     * finding no match, yields 0.
     */
    static int getResourceId(String packageName, String className, String idName) {
        try {
            Class<?> rid = Class.forName(packageName + ".R");
            Class<?>[] rClass = rid.getClasses();
            Class<?> res = null;
            for (int count = 0; count < rClass.length; count++) {
                if (rClass[count].getName().split("\\$")[1].equals(className)) {
                    res = rClass[count];
                    break;
                }
            }
            if (res != null) return res.getField(idName).getInt(res);
        } catch (ClassNotFoundException ex) { ex.printStackTrace(); }
        catch (IllegalArgumentException ex) { ex.printStackTrace(); }
        catch (SecurityException ex) { ex.printStackTrace(); }
        catch (IllegalAccessException ex) { ex.printStackTrace(); }
        catch (NoSuchFieldException ex) { ex.printStackTrace(); }
        return 0;
    }
    /**
     * Returns a value from 1 to argRandMax inclusive, because nextInt's range 0..n-1 is shifted up
     * by one. The bound is cast to int before use. Callers add it to 1000000000, so
     * randomUpTo(999999999) yields a ten-digit number from 1000000001 to 1999999999.
     */
    static long randomUpTo(long argRandMax) {
        Random rnd = new Random();
        long n = argRandMax;
        long randNumber = rnd.nextInt((int) n) + 1;
        return randNumber;
    }

    /* deriveDeviceNumber returns a 10-digit device number built from the
     * CPU serial number followed by the device ID.
     */
    static long deriveDeviceNumber(Context argAppContext) {
        // Needs appContext to be set. The first ten characters of ANDROID_ID are read as a
        // hexadecimal number through the "0x" prefix and Long.decode.
        String deviceId = Settings.Secure.getString(argAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Long idPart = Long.decode("0x" + deviceId.substring(0, 10));
        // The trailing "1234567890" guarantees at least ten digits before the cut. For example,
        // serial part "555" and an ID part of 171 give "5551711234567890", so the device number is
        // 5551711234.
        String deviceNumber = readCpuSerial() + idPart + "1234567890";

        return Long.valueOf(deviceNumber.substring(0, 10));
    }

    /**
     * Runs cat on /proc/cpuinfo and reads the text after the colon on the first line containing
     * "Serial". Returns "555" when there is no such line or the digits cannot be used.
     */
    static String readCpuSerial() {
        StringBuilder cmdOutput = new StringBuilder();

        try {
            ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", "/proc/cpuinfo");
            java.lang.Process process = builder.start();
            InputStream is = process.getInputStream();
            byte[] re = new byte[1024];
            // Output is collected in 1024-byte chunks until end of stream. An IOException leaves
            // whatever text was gathered up to that point.
            while (is.read(re) != -1) {
                cmdOutput.append(new String(re));
            }
            is.close();
        } catch(IOException e) {
            e.printStackTrace();
        }
        String cpuSerialOutput = cmdOutput.toString();
        cpuSerialOutput.replaceAll("\\s","");
        String defaultSerialPart = "555";
        String serialPhrase = "Serial";
        String hexDigits;
        int iStart = cpuSerialOutput.indexOf(serialPhrase);
        if (iStart < 0) {
            hexDigits = defaultSerialPart; }
        else {
            int iColon = cpuSerialOutput.indexOf(":", iStart);
            // Takes exactly the six characters after the colon, space included. For example, ":
            // 012345" gives " 01234", which the loop below trims to "1234".
            hexDigits = cpuSerialOutput.substring(iColon+1, iColon+7);
            try {
                // Strips leading zeros and spaces one at a time. If nothing is left, charAt
                // throws, and the catch below falls back to "555"; an all-zero field such as "
                // 00000" ends that way.
                while (hexDigits.charAt(0) == '0' || hexDigits.charAt(0) == ' ') {
                    hexDigits = hexDigits.substring(1, hexDigits.length());
                }
                // Parses the digits as decimal, so a field containing hex letters throws and also
                // yields "555". A non-positive value is replaced by 555.
                long serialPart = Long.valueOf(hexDigits);
                if (serialPart <= 0) { serialPart = 555; }
                hexDigits = String.valueOf(serialPart);
            } catch (Exception e1) { hexDigits = defaultSerialPart; }
        }
        return hexDigits;
    }


    /* The fields of a "licensedata.txt" record are.... */
    
    String runtimeBuild = "20150601";            //Runtime build date
    Boolean demoEdition = false;    //Indicates Demo Edition
    String  licenseStatus;          //NOSETUP, UNACTIVATED, ACTIVATED, etc.
    String  serialNumber;           //Receipt serial number or "?" while unactivated
    String  requestNumber;          //Unique activation request sequence 
    String  features;               //Activation features string
    String  nonce;                  //Asynchronous transaction nonce
    long    lastCheckTime;          //Last time the activation was checked (in seconds)
    long    failureCount;           //Number of activation failures in a row
    String  serverUrl;              //URL of the activation Web Service
    String  hashSeed;               //Hashing seed for the checksum generator
    String  licenseType;            //Activation type
    String  licenseLimit;           //Limit qualifier for the type of activation
    String  validateMode;           //Activation validation frequency
    long    maxConnectionFailures;  //Number of consecutive failures to connect to server before lock
    long    activatedAt;            //The time activation was completed (in seconds)
    long    executionCount;         //Execution count (for Execution Limited)
    long    remainingSeconds;       //Seconds remaining (for time limited)
    /**
     * Seconds left as reported by the server's SecondsRemaining reply. It is kept apart from the
     * locally computed remainingSeconds and is only shown, never used for expiry.
     */
    long    serverRemainingSeconds;
    String  fieldNames;				//Names of the customer-defined data fields
    String  fieldValues;			//Values of the customer-defined data fields
    String  alternateSerial;        //Previous serial number (for trial-to-full serial number change)
    String  expectedCode;           //Expected activation code
    String  counters;               //Counter portion of the data record
    boolean usesRealSerial;         //A real serial number is used for a trial-to-product license
    boolean debugEnabled;           //Debugging display of URLs and responses
    String  deviceId;               //The CloudRT device ID for which this license was written
    /**
     * App-private file that holds the scrambled record. loadLicenseData sets it and uses
     * "licensedata.txt" when the caller passes an empty name.
     */
    String  licenseFileName;
    String  pendingSerial;          //Serial number restored when an activation request is rejected

    /* Variables used in communicating with the activation server */

    static Context   appContext;              //Set to the context of the main (calling) application
    /**
     * Only one request is tracked at a time. Each sender replaces the bundle, so a reply is
     * dispatched by whatever Command the latest request stored. Keys used are "Command",
     * "ResponseParmCount" and "OnErrorCommand".
     */
    static Bundle    pendingRequest = null;   //Information about the communication request
    static String    cachedLicenseText = "";
    static String    cachedLicenseKey  = "";

    /**
     * Starts every string as empty and every counter as 0, so equals() calls work before any
     * record has been loaded. runtimeBuild and demoEdition keep their values from their
     * declarations.
     */
    public CloudRT() {
        licenseStatus = "";
        serialNumber = "";
        requestNumber = "";
        features = "";
        nonce = "";
        lastCheckTime = 0;
        failureCount = 0;
        serverUrl = "";
        hashSeed = "";
        licenseType = "";
        licenseLimit = "";
        validateMode = "";
        maxConnectionFailures = 0;
        activatedAt = 0;
        executionCount = 0;
        remainingSeconds = 0;
        serverRemainingSeconds = 0;
        fieldNames = "";
        fieldValues = "";
        alternateSerial = "";
        expectedCode = "";
        counters = "";
        usesRealSerial = false;
        debugEnabled = false;
        deviceId = "";
        licenseFileName = "";
        pendingSerial = "";
    }

    /**
     * A null or empty name gives false without touching storage; otherwise it checks for the file
     * in the app's private files directory.
     */
    static boolean hasFile(Context argContext, String argFileName) {
        return TextUtils.isEmpty(argFileName) ? false : argContext.getFileStreamPath(argFileName).exists();
    }

    /**
     * An inner, non-static class, so its callbacks reach this CloudRT instance. doInBackground
     * runs fetchText on a worker thread with only the first URL. onPostExecute hands the text to
     * handleResponse on the main thread, where the handlers can show toasts.
     */
    class FetchTask extends AsyncTask< String, Integer, String > {
        @Override
        protected String doInBackground(String... aUrl) {
            return fetchUrlText(aUrl);
        }
        protected void onPostExecute(String aResult) {
            handleResult(aResult);
        }
        protected String fetchUrlText(String... aUrl) {
            return fetchText(aUrl[0]);
        }
        protected void handleResult(String aResult) {
            handleResponse(aResult);
        }
    }

    /**
     * Any failure, such as null, blank or "12a", gives 0, while "-25" gives -25. Corrupt counters
     * therefore load as zeros instead of throwing.
     */
    static long parseLongOrZero(String value) {
        long result;
        try { result = Long.valueOf(value); }
        catch (Exception e) { result = Long.valueOf("0"); }
        return result;
    }

    static long currentTimeSeconds() {
        // Unix time in seconds plus a fixed offset. lastCheckTime and activatedAt are stored on
        // the same scale, so subtracting them from this value gives plain elapsed seconds.
        return (new java.util.Date().getTime() / 1000L) + parseLongOrZero("2082819609");
    }

    static String getDeviceIdString() {
        // The device number as decimal text. It is compared with the deviceId stored in a record
        // and may serve as the request number.
        return Long.toString(deriveDeviceNumber(CloudRT.appContext));
    }

    // Shifts every other character up by one to obscure the license file text
    static String scrambleText(String argPlainText) {

        int numberOfCharsInText = argPlainText.length();
        int accIndex = 0;
        char[] charArray = new char[numberOfCharsInText];

        // accIndex alternates 0, 1, 0, 1, so characters at even positions stay the same and odd
        // ones go up by one. For example, "AB" becomes "AC".
        for (int chrIndex = 0; chrIndex < numberOfCharsInText; ++chrIndex) {
            charArray[chrIndex] = (char)(argPlainText.charAt(chrIndex) + accIndex);
            if (accIndex == 1) {
                accIndex = 0;
            } else {
                accIndex = accIndex + 1;
            }
        }
        return new String(charArray);
    }

    /**
     * Reverses scrambleText by subtracting the same alternating 0/1 pattern; for example, "AC"
     * returns to "AB". The pattern starts at position 0, so the whole file text must be passed in
     * one piece.
     */
    static String unscrambleText(String argCipherText) {

        int numberOfCharsInText = argCipherText.length();
        int accIndex = 0;
        char[] charArray = new char[numberOfCharsInText];

        for (int chrIndex = 0; chrIndex < numberOfCharsInText; ++chrIndex) {
            charArray[chrIndex] = (char)(argCipherText.charAt(chrIndex) - accIndex);
            if (accIndex == 1) {
                accIndex = 0;
            } else {
                accIndex = accIndex + 1;
            }
        }
        return new String(charArray);
    }


    /**
     * Writes fifteen pipe-separated fields; the fourteenth holds nine comma-separated counters.
     * loadLicenseData reads them back by position, so any change to this order must be made there
     * as well. No field may contain "|", because a record is only accepted when it splits into
     * exactly fifteen pieces.
     */
    String serializeState() {
        String licenseText = "";
        licenseText = licenseText + requestNumber + "|";
        licenseText = licenseText + serialNumber + "|";
        licenseText = licenseText + serverUrl + "|";
        licenseText = licenseText + hashSeed + "|";
        licenseText = licenseText + licenseType + "|";
        licenseText = licenseText + licenseLimit + "|";
        licenseText = licenseText + validateMode + "|";
        licenseText = licenseText + licenseStatus + "|";
        licenseText = licenseText + fieldNames + "|";
        licenseText = licenseText + fieldValues + "|";
        licenseText = licenseText + features + "|";
        licenseText = licenseText + expectedCode + "|";
        licenseText = licenseText + alternateSerial + "|";
        String numRealSerialNumber = usesRealSerial ? "1" : "0";
        String numDebugEnabled = debugEnabled ? "1" : "0";
        // Rebuilds the counters field from the numeric fields and the two flags each time. The
        // in-memory counters string therefore always matches what is being saved.
        counters = Long.toString(lastCheckTime) + ","
                + Long.toString(failureCount) + ","
                + Long.toString(activatedAt) + ","
                + Long.toString(executionCount) + ","
                + Long.toString(maxConnectionFailures) + ","
                + Long.toString(remainingSeconds) + ","
                + Long.toString(serverRemainingSeconds) + ","
                + numRealSerialNumber + ","
                + numDebugEnabled;
        licenseText = licenseText + counters + "|";
        licenseText = licenseText + deviceId;
        return licenseText;
    }

    /**
     * Returns "" when the file is absent, which loadLicenseData treats as having no record. The
     * file is read in 5000-character chunks, and an IOException keeps the text read before it.
     */
    String readLicenseFile() {
        String cipherText = "";
        String plainText = "";
        if (CloudRT.hasFile(appContext, licenseFileName)) {
            InputStreamReader streamReader;
            try {
                streamReader = new InputStreamReader(appContext.openFileInput(licenseFileName));
                char[] charArray = new char[5000];
                int charsRead;
                while ((charsRead = streamReader.read(charArray)) > 0) {
                    cipherText = cipherText + String.copyValueOf(charArray, 0, charsRead);
                    charArray = new char[5000];
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Unscrambles only after the whole file has been read, so the 0/1 pattern stays
            // aligned with character positions.
            plainText = unscrambleText(cipherText);
        }
        return plainText;
    }

    /**
     * MODE_PRIVATE replaces the whole file each time. An IOException is only printed, so after a
     * failed write the in-memory state and the file can differ.
     */
    void saveLicenseFile(String argNewTextContent) {
        try {
            String cipherText = scrambleText(argNewTextContent);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(appContext.openFileOutput(licenseFileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(cipherText);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    void deleteLicenseFile() {
        if (hasFile(appContext, licenseFileName)) { appContext.deleteFile(licenseFileName); }
    }

    /**
     * Uses the static appContext, so some earlier call must have set it. Handlers run on the main
     * thread from onPostExecute, where toasts can be shown.
     */
    static void showToast(String argMessageText) {
        Toast.makeText(appContext, argMessageText, Toast.LENGTH_SHORT).show(); // Shorter duration
    }

    /**
     * Returns "" on any failure. Most handlers then see the wrong number of pieces and take their
     * failure branch.
     */
    static String fetchText(String argUrl) {
        String bucket = "";
        InputStream is;
        InputStreamReader streamReader;
        try {
            is = openHttpStream(argUrl);
            if (is == null) {
                // A null stream means a non-200 status. Command is switched to OnErrorCommand; the
                // senders here never store that key, so Bundle.getInt gives 0 and handleResponse
                // shows "Communication Error".
                if (pendingRequest != null) { pendingRequest.putInt("Command", getErrorCommand()); }
                return "";
            }
            streamReader = new InputStreamReader(is);
        } catch (IOException e) {
            System.out.println(e.toString());
            if (pendingRequest != null) { pendingRequest.putInt("Command", getErrorCommand()); }
            return "";
        }
        try {
            char[] charArray = new char[2000];
            int charsRead;
            while ((charsRead = streamReader.read(charArray)) > 0) {
                // Collects the body in 2000-character chunks. A read error part-way through
                // switches Command to 0 and drops any partial text.
                bucket = bucket + String.copyValueOf(charArray, 0, charsRead);
                charArray = new char[2000];
            }
            is.close();
        } catch (IOException e) {
            if (pendingRequest != null) { pendingRequest.putInt("Command", 0); }
            return "";
        }
        return bucket;
    }

    /**
     * Returns 0 when the bundle lacks the key or there is no pending request; 0 is the Command
     * that handleResponse reports as a communication error.
     */
    static int getErrorCommand() {
        if (pendingRequest != null) {
            return pendingRequest.getInt("OnErrorCommand");
        } else {
            return 0;
        }
    }

    /**
     * Makes a plain GET with caching off, redirects off, keep-alive off, a browser-style
     * User-Agent and five-second connect and read timeouts. Only status 200 returns a stream; any
     * other status returns null.
     */
    @SuppressWarnings("deprecation")
    static InputStream openHttpStream(String argUrl) throws IOException {
        InputStream in = null;
        int response = -1;
        String defaultUserAgent = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)";
        System.setProperty("http.keepAlive", "false");
        URL url = new URL(argUrl);
        URLConnection conn = url.openConnection();
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("No HTTP connection");
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestProperty("connection", "close");
            httpConn.setRequestProperty("User-Agent", defaultUserAgent);
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(false);
            httpConn.setRequestMethod("GET");
            httpConn.setUseCaches(false);
            // The static setFollowRedirects applies to every HttpURLConnection later created in
            // the process, not only to this one.
            HttpURLConnection.setFollowRedirects(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
            // Any failure while setting up or connecting, including a timeout, becomes one generic
            // IOException.
            throw new IOException("Connection Error");
        }
        return in;
    }

    static String urlEncodeParam(String argParam) {
        String pinStr = argParam;
        pinStr.replace("&", "");
        // Commas are removed before Uri.encode percent-encodes the rest. For example, "a,b c"
        // becomes "ab%20c".
        pinStr = pinStr.replace(",", "");
        pinStr = Uri.encode(pinStr);
        return pinStr;
    }

    /**
     * Turns the server's error keywords into sentences for a toast; a keyword not listed is
     * returned unchanged.
     */
    static String describeError(String argErrorDescription) {
        String messageText = argErrorDescription;
        if (messageText.equals("EMPTYFIELD")) {
            messageText = "Activation screen contains empty or invalid data.";
        } else if (messageText.equals("TIMEOUT")) {
            messageText = "Timeout occurred communicating with activation server.";
        } else if (messageText.equals("INVALIDDATA")) {
            messageText = "Invalid data was sent to the activation server.";
        } else if (messageText.equals("SUSPENDSERIALNUMBER")) {
            messageText = "The vendor has suspended this Serial Number.";
        } else if (messageText.equals("INVALIDSERIALNUMBER")) {
            messageText = "Serial Number is not valid for this application.";
        } else if (messageText.equals("FAILED")) {
            messageText = "Activation failed, try again.";
        } else if (messageText.equals("MAXACTIVATIONS")) {
            messageText = "Serial Number is valid but already used.";
        } else if (messageText.equals("NOREACTIVATION")) {
            messageText = "This license does not allow reactivation.";
        }
        return messageText;
    }

    String loadFeatures(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        return features;
    }

    /**
     * Returns "0" while the serial is "?". Otherwise recalculateRemaining runs first, so this call
     * may also mark the license EXPIRED and save it.
     */
    String loadSecondsRemaining(Context argAppContext, String argFileName) {
        String secondsString = "0";
        loadLicenseData(argAppContext, argFileName);
        if (!serialNumber.equals("?")) {
            recalculateRemaining();
            secondsString = Long.toString(remainingSeconds);
        }
        return secondsString;
    }

    /**
     * Returns the value saved by the last successful SecondsRemaining reply; this makes no network
     * call.
     */
    String loadServerSecondsRemaining(Context argAppContext, String argFileName) {
        String secondsString = "0";
        loadLicenseData(argAppContext, argFileName);
        if (!serialNumber.equals("?")) {
            secondsString = Long.toString(serverRemainingSeconds);
        }
        return secondsString;
    }

    /**
     * Only acts when the status is ACTIVATED. For the time-based types, remaining seconds are the
     * limit times the unit length minus the seconds elapsed since activatedAt. A non-numeric limit
     * counts as 0.
     */
    void recalculateRemaining() {
        boolean isTrialSerialNumber = false;
        long nSeconds = currentTimeSeconds();
        if (licenseStatus.equals("ACTIVATED")) {
            // A serial containing "@" counts as a trial serial; only then do the TrialToProduct
            // types count down.
            if (indexOf("@", serialNumber) > 0) {
                isTrialSerialNumber = true;
            }
            if (licenseType.equals("Product")) {
                //Nothing to calculate
            } else if (licenseType.equals("TimeLimitedDays")) {
                // For example, with limit "2" on TimeLimitedHours, 7200 seconds are allowed.
                // Activation 5000 seconds ago leaves 2200. Expiry needs elapsed time strictly
                // greater than the limit, so at exactly 7200 the result is 0 but the status stays
                // ACTIVATED.
                long nLimit = parseLongOrZero(licenseLimit);
                nLimit = nLimit * 86400;
                long nDelta = nSeconds - activatedAt;
                remainingSeconds = nLimit - nDelta;
                if (nDelta > nLimit) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    // Saves only when the status changes to EXPIRED; the recalculated
                    // remainingSeconds is otherwise held in memory only.
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("TimeLimitedHours")) {
                long nLimit = parseLongOrZero(licenseLimit);
                nLimit = nLimit * 3600;
                long nDelta = nSeconds - activatedAt;
                remainingSeconds = nLimit - nDelta;
                if (nDelta > nLimit) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("TimeLimitedMinutes")) {
                long nLimit = parseLongOrZero(licenseLimit);
                nLimit = nLimit * 60;
                long nDelta = nSeconds - activatedAt;
                remainingSeconds = nLimit - nDelta;
                if (nDelta > nLimit) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("ExecutionLimited")) {
                long nLimit = parseLongOrZero(licenseLimit);
                // Compares the execution count from the server with the limit. remainingSeconds
                // keeps its stored value unless the license expires.
                if (executionCount > nLimit) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("DateLimited")) {
                java.util.Date now = new java.util.Date();
                // Both dates are yyyyMMdd numbers, which compare in calendar order. The current
                // date comes from the device's default time zone, and the license expires only
                // after the limit date has passed.
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
                String dateString = format.format(now);
                long currentDate = parseLongOrZero(dateString);
                long licenseDate = parseLongOrZero(licenseLimit);
                if (currentDate > licenseDate) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("Subscription")) {
                long nLimit = parseLongOrZero(licenseLimit);
                nLimit = nLimit * 86400;
                long nDelta = nSeconds - activatedAt;
                remainingSeconds = nLimit - nDelta;
                if (nDelta > nLimit) {
                    remainingSeconds = 0;
                    licenseStatus = "EXPIRED";
                    saveLicenseFile(serializeState());
                }
            } else if(licenseType.equals("TrialToProductDays")) {
                // A non-trial serial on these types is a full license, so nothing is computed and
                // remainingSeconds keeps its stored value.
                if (isTrialSerialNumber) {
                    long nLimit = parseLongOrZero(licenseLimit);
                    nLimit = nLimit * 86400;
                    long nDelta = nSeconds - activatedAt;
                    remainingSeconds = nLimit - nDelta;
                    if (nDelta > nLimit) {
                        remainingSeconds = 0;
                        licenseStatus = "EXPIRED";
                        saveLicenseFile(serializeState());
                    }
                }
            } else if(licenseType.equals("TrialToProductHours")) {
                if (isTrialSerialNumber) {
                    long nLimit = parseLongOrZero(licenseLimit);
                    nLimit = nLimit * 3600;
                    long nDelta = nSeconds - activatedAt;
                    remainingSeconds = nLimit - nDelta;
                    if (nDelta > nLimit) {
                        remainingSeconds = 0;
                        licenseStatus = "EXPIRED";
                        saveLicenseFile(serializeState());
                    }
                }
            } else if(licenseType.equals("TrialToProductMinutes")) {
                if (isTrialSerialNumber) {
                    long nLimit = parseLongOrZero(licenseLimit);
                    nLimit = nLimit * 60;
                    long nDelta = nSeconds - activatedAt;
                    remainingSeconds = nLimit - nDelta;
                    if (nDelta > nLimit) {
                        remainingSeconds = 0;
                        licenseStatus = "EXPIRED";
                        saveLicenseFile(serializeState());
                    }
                }

            } else if(licenseType.equals("TrialToSubscription")) {
                // Trial and non-trial serials both count down in days from activatedAt.
                if (isTrialSerialNumber) {
                    long nLimit = parseLongOrZero(licenseLimit);
                    nLimit = nLimit * 86400;
                    long nDelta = nSeconds - activatedAt;
                    remainingSeconds = nLimit - nDelta;
                    if (nDelta > nLimit) {
                        remainingSeconds = 0;
                        licenseStatus = "EXPIRED";
                        saveLicenseFile(serializeState());
                    }
                } else {
                    long nLimit = parseLongOrZero(licenseLimit);
                    nLimit = nLimit * 86400;
                    long nDelta = nSeconds - activatedAt;
                    remainingSeconds = nLimit - nDelta;
                    if (nDelta > nLimit) {
                        remainingSeconds = 0;
                        licenseStatus = "EXPIRED";
                        saveLicenseFile(serializeState());
                    }
                }
            }
        }
    }

    /**
     * Loads the current record first so that appContext and the file name are set, then forces the
     * record back to unactivated with the serial "?". The setup text must split on "|" into
     * exactly ten pieces; any other count saves a NOSETUP record instead.
     */
    void applySetupData(Context argAppContext, String argFileName, String argSetupText) {
        loadLicenseData(argAppContext, argFileName);
        serialNumber = "?";
        licenseStatus = "UNACTIVATED";
        deviceId = getDeviceIdString();
        // The -1 limit keeps trailing empty pieces, so an empty last field still counts toward the
        // ten.
        String[] splitPieces = argSetupText.split("\\|", -1);
        if (splitPieces.length == 10) {
            String urlBase = splitPieces[0];
            String encryptedVersion = splitPieces[1];
            String runtimeID = splitPieces[2];

            hashSeed = splitPieces[3];
            licenseType = splitPieces[4];
            licenseLimit = splitPieces[5];
            validateMode = splitPieces[6];
            maxConnectionFailures = parseLongOrZero(splitPieces[7]);
            long testRR = parseLongOrZero(splitPieces[8]);
            fieldNames = splitPieces[9];
            if (encryptedVersion.length() == 0) {
                serverUrl = urlBase + "?product=" + runtimeID;
            } else {
                String rtID = runtimeID;
                // Pads a one- or two-character runtime ID with zeros to three characters.
                if (rtID.length() == 1) { rtID = "00" + rtID; }
                else if (rtID.length() == 2) { rtID = "0" + rtID; }
                // safeSubstring with start 3 and length len-2 drops the first two characters. For
                // example, version "ab123" with ID "7" gives "3" + "123" + "007" = "3123007".
                encryptedVersion = "3" + safeSubstring(encryptedVersion, 3, encryptedVersion.length() - 2) + rtID;
                serverUrl = urlBase + "?x=" + encryptedVersion;
            }
            failureCount = 0;
            lastCheckTime = 0;
            usesRealSerial = false;
            debugEnabled = false;
            fieldValues = "";
            expectedCode = "";
            // A zero or non-numeric ninth piece makes the device number the request number; any
            // other value draws a random ten-digit number.
            if (testRR == 0) {
                requestNumber = getDeviceIdString();
                saveLicenseFile(serializeState());
            } else {
                long nRequestNumber = 1000000000;
                requestNumber = Long.toString(nRequestNumber + randomUpTo(999999999));
                saveLicenseFile(serializeState());
            }
        } else {
            licenseStatus = "NOSETUP";
            saveLicenseFile(serializeState());
        }
        if (demoEdition) {
            showToast("CloudRT Demo Edition.");
        }
    }

    /**
     * Each sender draws a fresh ten-digit nonce. verifyChecksum reads the current value, so a
     * reply only verifies against the nonce of the latest request.
     */
    void generateNonce() {
        long minValue = 1000000000;
        nonce = Long.toString(minValue + randomUpTo(999999999));
    }

    /**
     * The expected checksum is the square of the request number's last three digits, plus
     * hashSeed, plus nonce, written in decimal.
     */
    Boolean verifyChecksum(String argPostedChecksum) {
        long baseChecksum = 0;
        String proKey = "";
        int requestLength = requestNumber.length();
        Boolean chkSumGood = false;
        // safeSubstring is one-based, so start len-2 with length 3 covers the last three
        // characters. For example, "1234567890" gives "890", and 890² = 792100. With seed 17 and
        // nonce 1000000005, the expected text is "1000792122".
        String varchecksum = safeSubstring(requestNumber, requestLength - 2, 3);
        baseChecksum = parseLongOrZero(varchecksum);
        baseChecksum = baseChecksum * baseChecksum;
        proKey = Long.toString(baseChecksum + parseLongOrZero(hashSeed) + parseLongOrZero(nonce));
        // Needs an exact text match, so leading zeros or spaces in the reply make it fail.
        if(argPostedChecksum.equals(proKey)) {
            chkSumGood = true;
        }
        return chkSumGood;
    }

    /**
     * Field names are split on commas and values on semicolons. Extra "Name: value" lines are
     * added only when both counts match.
     */
    String buildActivationInfo(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        String activationInfo =
                "Serial Number: " + serialNumber + "\n" + "Request Number: " + requestNumber;
        // Splitting an empty string gives one empty piece. With both strings empty the counts
        // match, and one line ": " is appended.
        String[] parmNames = fieldNames.split(",");
        long parmNameCount = parmNames.length;
        String[] parmValues = fieldValues.split(";");
        long parmValueCount = parmValues.length;
        if (parmNameCount == parmValueCount) {
            for (int index = 1; index <= parmNameCount; ++index) {
                activationInfo += "\n" + parmNames[index - 1] + ": " + parmValues[index - 1];
            }
        }
        return activationInfo;
    }

    /**
     * Expects five pieces: checksum, execution count, an unused piece, features and status code.
     * On a checksum mismatch nothing is changed or saved.
     */
    void handleValidateResponse(String postedData) {
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == 5) {
            Boolean chknum = verifyChecksum(responsePieces[0]);
            if (chknum) {
                // The status is applied even when negative, but features, check time, failure
                // count and execution count are only updated for a code of 0 or more.
                long statusCode = parseLongOrZero(responsePieces[4]);
                applyStatusCode(statusCode);
                if (statusCode >= 0) {
                    features = responsePieces[3];
                    lastCheckTime = currentTimeSeconds();
                    failureCount = 0;
                    executionCount = parseLongOrZero(responsePieces[1]);
                }
                saveLicenseFile(serializeState());
            }
        } else {
            // A reply of the wrong size, including the "" from a failed fetch, counts as a
            // connection failure. For example, with a maximum of 3 the fourth failure in a row
            // sets NOCONNECTION.
            failureCount = 1 + failureCount;
            if (failureCount > maxConnectionFailures) {
                licenseStatus = "NOCONNECTION";
            }
            saveLicenseFile(serializeState());
        }
    }

    /**
     * Only the listed negative codes set a specific status, and -14 leaves the status unchanged.
     * Any other value, including every code of 0 or more, sets ACTIVATED.
     */
    void applyStatusCode(long argStatusCode) {

        switch ((int) argStatusCode) {
            case -1:
                licenseStatus = "EXPIRED";
                break;

            case -2:
                licenseStatus = "NOTFOUND";
                break;
				
            case -8:
                licenseStatus = "UNACTIVATED";
                break;

            case -9:
                licenseStatus = "EXPIRED";
                break;

            case -14:
                break;

            case -24:
                licenseStatus = "EXPIRED";
                break;

            case -25:
                licenseStatus = "BLOCKED";
                break;

            case -27:
                licenseStatus = "SUSPENDED";
                break;
                
            // Any other code is understood and accepted
                
            default:
                licenseStatus = "ACTIVATED";
                break;
        }
    }

    /**
     * Sets appContext itself because no record is loaded. Command 8 makes handleResponse show the
     * raw reply.
     */
    void requestDebugUrl(Context argDebugContext, String argUrl) {
        CloudRT.appContext = argDebugContext;
        pendingRequest = new Bundle();
        pendingRequest.putInt("Command", 8);
        executeRequest(argUrl);
    }

    /**
     * Only spaces are encoded as %20; other characters must already be URL-safe. AsyncTask.execute
     * has to be called from the main thread and returns at once, so the debug toast appears before
     * any reply.
     */
    void executeRequest(String argRequestUrl) {
        String finalUrl = argRequestUrl.replaceAll(" ", "%20");
        FetchTask fetchFeedTask = new FetchTask();
        fetchFeedTask.execute(finalUrl);
        if (debugEnabled) {
            showToast("URL:" + finalUrl);
            Log.d("URL:", finalUrl);
        }
    }

    /**
     * The URL is serverUrl, then "&data=Validate", then request number, serial and nonce joined by
     * ";". The reply is handled by handleValidateResponse under Command 3.
     */
    void sendValidateRequest() {
        generateNonce();
        pendingRequest = new Bundle();
        pendingRequest.putInt("Command", 3);
        String validateUrl = serverUrl + "&data=Validate";
        validateUrl = validateUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
        executeRequest(validateUrl);
    }

    /**
     * Refused while the serial is "?". Otherwise the reset request is sent, and
     * handleResetResponse receives the reply under Command 4.
     */
    void sendResetRequest() {
        if (serialNumber.equals("?")) {
            showToast("Not Activated");
        } else {
            String resetUrl;
            generateNonce();
            pendingRequest = new Bundle();
            pendingRequest.putInt("Command", 4);
            resetUrl = serverUrl + "&data=Reset";
            resetUrl = resetUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
            executeRequest(resetUrl);
        }
    }

    /**
     * Sent only for an activated serial; the reply goes to handleReleaseResponse under Command 5.
     */
    void sendReleaseRequest() {
        if (serialNumber.equals("?")) {
            showToast("Not Activated");
        } else {
            String releaseUrl;
            generateNonce();
            pendingRequest = new Bundle();
            pendingRequest.putInt("Command", 5);
            releaseUrl = serverUrl + "&data=Release";
            releaseUrl = releaseUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
            executeRequest(releaseUrl);
        }
    }

    /**
     * Sent only for an activated serial; the reply goes to handleRestoreResponse under Command 6.
     */
    void sendRestoreRequest() {
        if (serialNumber.equals("?")) {
            showToast("Not Activated");
        } else {
            String restoreUrl;
            generateNonce();
            pendingRequest = new Bundle();
            pendingRequest.putInt("Command", 6);
            restoreUrl = serverUrl + "&data=Restore";
            restoreUrl = restoreUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
            executeRequest(restoreUrl);
        }
    }

    /**
     * Expects five pieces, with the checksum first, features at index 3 and the status at index 4.
     * A checksum mismatch is silent.
     */
    void handleRestoreResponse(String postedData) {
        String[] responseParts = postedData.split(";");
        if (responseParts.length == 5) {
            Boolean chknum = verifyChecksum(responseParts[0]);
            if (chknum) {
                long statusCode = parseLongOrZero(responseParts[4]);
                if (statusCode >= 0) {
                    licenseStatus = "ACTIVATED";
                    if (statusCode >= 0) {
                        features = responseParts[3];
                    }
                    saveLicenseFile(serializeState());
                    // Starting validation replaces pendingRequest and the nonce. The second save
                    // writes the same state again, because the validation reply only arrives
                    // later.
                    sendValidateRequest();
                    saveLicenseFile(serializeState());
                    showToast("License Restored");
                } else {
                    showToast("Command Failed");
                }
            }
        } else {
            showToast("Communication Failed");
        }
    }

    /**
     * Expects checksum and status. Code -19 deletes the file, clears the activation fields and
     * writes a new record that keeps request number, server URL, type and limits. Code -15 shows a
     * failure toast, and any other code changes nothing.
     */
    void handleResetResponse(String postedData) {
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == 2) {
            Boolean chknum = verifyChecksum(responsePieces[0]);
            if (chknum) {
                long statusCode = parseLongOrZero(responsePieces[1]);
                if (statusCode == -15) {
                    showToast("Reset Failed");
                } else if (statusCode == -19) {
                    deleteLicenseFile();
                    serialNumber = "?";
                    licenseStatus = "UNACTIVATED";
                    lastCheckTime = 0;
                    failureCount = 0;
                    fieldValues = "";
                    expectedCode = "";
                    remainingSeconds = 0;
                    serverRemainingSeconds = 0;
                    features = "";
                    saveLicenseFile(serializeState());
                    showToast("Reset Success");
                }
            }
        } else {
            showToast("Communication Failed");
        }
    }

    /**
     * Only code -25 counts as released. The status becomes BLOCKED, and validateIfDue then sends a
     * validate request on every call.
     */
    void handleReleaseResponse(String postedData) {
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == 2) {
            Boolean chknum = verifyChecksum(responsePieces[0]);
            if (chknum) {
                long statusCode = parseLongOrZero(responsePieces[1]);
                if (statusCode == -25) {
                    licenseStatus = "BLOCKED";
                    saveLicenseFile(serializeState());
                    showToast("License Released");
                } else {
                    showToast("Command Failed");
                }
            }
        } else {
            showToast("Communication Failed");
        }
    }

    /**
     * Callers must set serialNumber and fieldValues first. fieldValues needs at least as many
     * ";"-separated entries as there are names in fieldNames, because values are read by the same
     * index.
     */
    void sendActivateRequest() {
        String[] parmNames = fieldNames.split(",");
        long parmNameCount = parmNames.length;
        String[] parmValues = fieldValues.split(";");
        boolean isTrialToProduct = licenseType.equals("TrialToProductDays")
                || licenseType.equals("TrialToProductHours")
                || licenseType.equals("TrialToProductMinutes")
                || licenseType.equals("TrialToSubscriptionDays");
        int responseParmCount = 3;
        generateNonce();
        String activateUrl;
        // For trial-to-product types with usesRealSerial, both the earlier serial from
        // alternateSerial and the new serial are sent.
        if (isTrialToProduct && usesRealSerial) {
            activateUrl = serverUrl + "&data=ActivateRealSN";
            activateUrl = activateUrl + ";" + requestNumber + ";" + alternateSerial + ";"
                    + serialNumber + ";" + nonce;
        } else {
            if (isTrialToProduct) {
                // The email-serial path keeps the entered serial in alternateSerial, and its reply
                // carries one more piece: four instead of three.
                alternateSerial = serialNumber;
                activateUrl = serverUrl + "&data=ActivateEmailSN";
                responseParmCount = 4;
            } else {
                activateUrl = serverUrl + "&data=Activate";
            }
            activateUrl = activateUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
        }
        // Each custom field is added as "&name=value", with values passed through urlEncodeParam;
        // names are sent unencoded.
        for (int index = 0; index < parmNameCount; ++index) {
            activateUrl += "&" + parmNames[index] + "=" + urlEncodeParam(parmValues[index]);
        }
        pendingRequest = new Bundle();
        pendingRequest.putInt("Command", 2);
        pendingRequest.putInt("ResponseParmCount", responseParmCount);
        executeRequest(activateUrl);
    }

    /**
     * Needs appContext to be set by an earlier load. The activity receives this instance under
     * "cloudrt".
     */
    void launchActivation() {
        Intent launchIntent = new Intent(appContext, ActivationActivity.class);
        launchIntent.putExtra("cloudrt", this);
        appContext.startActivity(launchIntent);
    }

    /**
     * Same as launchActivation but opens the trial activation-code screen.
     */
    void launchTrialActivation() {
        Intent launchIntent = new Intent(appContext, TrialActivationCodeActivity.class);
        launchIntent.putExtra("cloudrt", this);
        appContext.startActivity(launchIntent);
    }

    /**
     * The reply must have exactly the number of pieces stored in ResponseParmCount. Piece 1 is an
     * error keyword or code, and piece 2 is the status.
     */
    void handleActivateResponse(String postedData) {
        boolean isTrialToProduct = licenseType.equals("TrialToProductDays")
                || licenseType.equals("TrialToProductHours")
                || licenseType.equals("TrialToProductMinutes")
                || licenseType.equals("TrialToSubscriptionDays");
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == pendingRequest.getInt("ResponseParmCount")) {
            Boolean chknum = verifyChecksum(responsePieces[0]);
            if (chknum) {
                String errorDescription = describeError(responsePieces[1]);
                long statusCode = parseLongOrZero(responsePieces[2]);
                // On a negative status, the serial goes back to pendingSerial for trial-to-product
                // types and to "?" otherwise. The status code is then applied and the record
                // saved.
                if (statusCode < 0) {
                    showToast(errorDescription);
                    if (isTrialToProduct) {
                        serialNumber = pendingSerial;
                    } else {
                        serialNumber = "?";
                    }
                    applyStatusCode(statusCode);
                    saveLicenseFile(serializeState());
                } else {
                    // On the email-serial path, piece 1 is stored as expectedCode only the first
                    // time; later replies leave it as it is, and the status stays unchanged.
                    if (isTrialToProduct && !usesRealSerial) {
                        if (TextUtils.isEmpty(expectedCode)) {
                            expectedCode = responsePieces[1];
                            Log.d("DEBUG", "ExpectedAC stored");
                            saveLicenseFile(serializeState());
                        } else {
                            Log.d("DEBUG", "ExpectedAC already stored");
                        }
                    } else {
                        // Activation starts the clock for the time-limited types and resets the
                        // execution count. The record is saved before validation begins, because
                        // validation replaces pendingRequest.
                        licenseStatus = "ACTIVATED";
                        activatedAt = currentTimeSeconds();
                        executionCount = 0;
                        saveLicenseFile(serializeState());
                        sendValidateRequest();
                    }
                }
            }
        } else {
            showToast("Communication Failed");
        }
    }

    /**
     * Does nothing when no request is pending. Commands without a case are ignored silently.
     */
    void handleResponse(String postedData) {
        if (pendingRequest != null) {
            if (debugEnabled) {
                showToast("Response:" + postedData);
                Log.d("Response:", postedData);
            }
            switch (pendingRequest.getInt("Command")) {
                case 0:
                    showToast("Communication Error");
                    break;
                case 1:
                    handleRequestNumber(postedData);
                    break;
                case 2:
                    handleActivateResponse(postedData);
                    break;
                case 3:
                    handleValidateResponse(postedData);
                    break;
                case 4:
                    handleResetResponse(postedData);
                    break;
                case 5:
                    handleReleaseResponse(postedData);
                    break;
                case 6:
                    handleRestoreResponse(postedData);
                    break;
                case 7:
                    handleSecondsResponse(postedData);
                    break;
                case 8:
                    showToast(postedData);
                    showToast(postedData);
                    break;
            }
	}
    }

    /**
     * Takes a one-based start and a length, and clamps the end to the string. For example,
     * ("abcdef", 2, 3) gives "bcd". A start past the end, or a start below 1, which makes
     * substring throw, gives "".
     */
    String safeSubstring(String argFromString, int argIntStartPos, int argIntLength) {
        String returnstring = "";
        try{
            int lenstring = argFromString.length();
            int useverylength = argIntStartPos + argIntLength;
            if (argIntStartPos > lenstring) {
                returnstring = "";
            } else {
                returnstring = argFromString.substring( argIntStartPos - 1,  min((useverylength - 1), lenstring));
            }
        }catch (Exception e){
            returnstring = "";
        }
        return  returnstring;
    }

    /**
     * Takes the second of two pieces as the new request number without any checksum. Any other
     * reply falls back to a random ten-digit number, and either way the record is saved.
     */
    void handleRequestNumber(String postedData) {
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == 2) {
            requestNumber = responsePieces[1];
        } else {
            long nRequestNumber = 1000000000;
            requestNumber = Long.toString(nRequestNumber + randomUpTo(999999999));
        }
        saveLicenseFile(serializeState());
    }

    /**
     * Expects checksum, seconds and status. Only a verified reply with status 0 or more is saved;
     * every other case sets 0 in memory only, so the saved value stays until the next save.
     */
    void handleSecondsResponse(String postedData) {
        String[] responsePieces = postedData.split(";");
        if (responsePieces.length == 3) {
            Boolean chknum = verifyChecksum(responsePieces[0]);
            if (chknum) {
                long statusCode = parseLongOrZero(responsePieces[2]);
                if (statusCode >= 0) {
                    long sSR = parseLongOrZero(responsePieces[1]);
                    serverRemainingSeconds = sSR;
                    saveLicenseFile(serializeState());
                } else {
                    serverRemainingSeconds = 0;
                }
            } else {
                serverRemainingSeconds = 0;
            }
        } else {
            serverRemainingSeconds = 0;
        }
    }

    /**
     * Shows the demo toast before loading, then opens the options screen with this instance and
     * the runtime ID under "data".
     */
    void showOptions(Context argAppContext, String argFileName, String argRuntimeId) {
        if (demoEdition) {
            showToast("CloudRT Demo Edition.");
        }
        loadLicenseData(argAppContext, argFileName);
        Intent launchIntent = new Intent(argAppContext, OptionsActivity.class);
        launchIntent.putExtra("cloudrt", this);
        launchIntent.putExtra("data", argRuntimeId);
        argAppContext.startActivity(launchIntent);
    }

    /**
     * Sends a validate request whatever the status or validation mode.
     */
    void refreshValidation(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        sendValidateRequest();
    }

    /**
     * Because of recalculateRemaining, the returned status can change from ACTIVATED to EXPIRED
     * during this call.
     */
    String refreshAndGetStatus(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        recalculateRemaining();
        return licenseStatus;
    }

    /**
     * Refused while the status is NOSETUP. Otherwise the debug flag flips and is saved, which
     * turns on toasts and logs of every URL and reply.
     */
    void toggleDebug(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        if (licenseStatus.equals("NOSETUP")) {
            showToast("Cannot enable Debug until setup complete!");
        } else {
            debugEnabled = !debugEnabled;
            saveLicenseFile(serializeState());
            if (debugEnabled) {
                showToast("Debug On");
                Log.d("Debug:", "On");
            } else {
                showToast("Debug Off");
                Log.d("Debug:", "Off");
            }
        }
    }

    /**
     * Asks the server for its remaining seconds under Command 7; handleSecondsResponse stores the
     * answer.
     */
    void refreshSecondsRemaining(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        if (serialNumber.equals("?")) {
            showToast("Not Activated");
        } else {
            generateNonce();
            String secondsUrl = serverUrl + "&data=SecondsRemaining";
            secondsUrl = secondsUrl + ";" + requestNumber + ";" + serialNumber + ";" + nonce;
            pendingRequest = new Bundle();
            pendingRequest.putInt("Command", 7);
            executeRequest(secondsUrl);
        }
    }

    /**
     * Must run before any other worker, because it sets the static appContext that file access,
     * toasts and activity launches rely on.
     */
    void loadLicenseData(Context argAppContext, String argFileName) {
        CloudRT.appContext = argAppContext;
        if (argFileName.length() == 0) {
            licenseFileName = "licensedata.txt";
        } else {
            licenseFileName = argFileName;
        }
        String[] splitPieces = null;
        int fieldCount = 0;

        String licenseText = readLicenseFile();
        if (licenseText.length() == 0) {
            fieldCount = 0;
        } else {
            // Splitting without a limit drops trailing empty pieces. The last field, deviceId,
            // must therefore be non-empty for a record to reach fifteen pieces.
            splitPieces = licenseText.split("\\|");
            fieldCount = splitPieces.length;
        }
        if (fieldCount == 15) {
            deviceId = splitPieces[14];
            // A record written for another device is treated as no record. Fields keep the values
            // they had before this call, which are the constructor defaults on a new instance.
            // deviceId still takes the stored value.
            if (!getDeviceIdString().equals(deviceId)) {
                fieldCount = 0;
            }
        }
        if (fieldCount == 15) {
            requestNumber = splitPieces[0];
            serialNumber = splitPieces[1];
            serverUrl = splitPieces[2];
            hashSeed = splitPieces[3];
            licenseType = splitPieces[4];
            licenseLimit = splitPieces[5];
            validateMode = splitPieces[6];
            licenseStatus = splitPieces[7];
            fieldNames = splitPieces[8];
            fieldValues = splitPieces[9];
            features = splitPieces[10];
            expectedCode = splitPieces[11];
            alternateSerial = splitPieces[12];
            counters = splitPieces[13];
            String[] countersPieces = counters.split(",");
            // The counters are applied only when exactly nine are present; otherwise the numeric
            // fields keep their earlier values.
            if (countersPieces.length == 9) {
                lastCheckTime = parseLongOrZero(countersPieces[0]);
                failureCount = parseLongOrZero(countersPieces[1]);
                activatedAt = parseLongOrZero(countersPieces[2]);
                executionCount = parseLongOrZero(countersPieces[3]);
                maxConnectionFailures = parseLongOrZero(countersPieces[4]);
                remainingSeconds = parseLongOrZero(countersPieces[5]);
                serverRemainingSeconds = parseLongOrZero(countersPieces[6]);
                usesRealSerial = (parseLongOrZero(countersPieces[7]) == 1);
                debugEnabled = (parseLongOrZero(countersPieces[8]) == 1);
            }
        }
        // Fills defaults even when no record was loaded: status NOSETUP, and an all-zero feature
        // string when features are empty.
        if (TextUtils.isEmpty(licenseStatus)) {
            licenseStatus = "NOSETUP";
        }
        if (TextUtils.isEmpty(features)) {
            features = "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
        }
    }

    /**
     * Writes a fresh unactivated record from the pipe-separated setup text; see applySetupData.
     */
    public void setup(final Context appContext, final String argFileName, final String argSetupData) {
        applySetupData(appContext, argFileName, argSetupData);
    }
    /**
     * Validates only when due, or opens activation when the license is unactivated; see
     * validateIfDue.
     */
    public void validate(final Context appContext, final String argFileName) {
        validateIfDue(appContext, argFileName);
    }
    public void validateFeaturesRefresh(final Context appContext, final String argFileName) {
        refreshValidation(appContext, argFileName);
    }
    public void debug(final Context appContext, final String argFileName) {
        toggleDebug(appContext, argFileName);
    }
    public String status(final Context appContext, final String argFileName) {
        return refreshAndGetStatus(appContext, argFileName);
    };
    /**
     * Returns the fixed build string; the arguments are not used.
     */
    public String runtimeBuild(final Context appContext, final String argFileName) {
        return runtimeBuild;
    };
    public String secondsRemaining(final Context appContext, final String argFileName) {
        return loadSecondsRemaining(appContext, argFileName);
    }
    public String secondsRemainingServer(final Context appContext, final String argFileName) {
        return loadServerSecondsRemaining(appContext, argFileName);
    }
    public void secondsRemainingServerRefresh(final Context appContext, final String argFileName) {
        refreshSecondsRemaining(appContext, argFileName);
    }
    public void options(final Context appContext, final String argFileName, final String argRuntimeId) {
        showOptions(appContext, argFileName, argRuntimeId);
    }
    public String features(final Context appContext, final String argFileName) {
        return loadFeatures(appContext, argFileName);
    }
    /**
     * Sends an arbitrary URL and toasts the raw reply; no record is loaded.
     */
    public void debugURL(final Context appContext, final String argUrl) {
        requestDebugUrl(appContext, argUrl);
    }
    public String activationData(final Context appContext, final String argFileName){
        return buildActivationInfo(appContext, argFileName);
    }

    /**
     * UNACTIVATED opens the activation screen. ACTIVATED validates depending on validateMode, and
     * every other status sends a validate request at once.
     */
    void validateIfDue(Context argAppContext, String argFileName) {
        loadLicenseData(argAppContext, argFileName);
        if (TextUtils.isEmpty(licenseStatus)) {
            licenseStatus = "NOSETUP";
        } else if (licenseStatus.equals("UNACTIVATED")) {
            launchActivation();
        } else if (licenseStatus.equals("ACTIVATED")) {
            long nSecondsPassed;
            if (validateMode.equals("ONCE")) {
                // Nothing to do
            } else if (validateMode.equals("ALWAYS")) {
                sendValidateRequest();
            } else if (validateMode.equals("MINUTE")) {
                // Elapsed time must be strictly greater than the interval. For example, in HOUR
                // mode a check made 3599 seconds ago sends nothing, but one made 3601 seconds ago
                // does. An unknown mode never validates.
                nSecondsPassed = currentTimeSeconds() - lastCheckTime;
                if (nSecondsPassed > 60) {
                    sendValidateRequest();
                }
            } else if (validateMode.equals("HOUR")) {
                nSecondsPassed = currentTimeSeconds() - lastCheckTime;
                if (nSecondsPassed > 3600) {
                    sendValidateRequest();
                }
            } else if (validateMode.equals("DAY")) {
                nSecondsPassed = currentTimeSeconds() - lastCheckTime;
                if (nSecondsPassed > 86400) {
                    sendValidateRequest();
                }
            } else if (validateMode.equals("WEEK")) {
                nSecondsPassed = currentTimeSeconds() - lastCheckTime;
                if (nSecondsPassed > 604800) {
                    sendValidateRequest();
                }
            } else if (validateMode.equals("MONTH")) {
                nSecondsPassed = currentTimeSeconds() - lastCheckTime;
                if (nSecondsPassed > 2592000) {
                    sendValidateRequest();
                }
            }
        } else {
            sendValidateRequest();
        }
    }
}
