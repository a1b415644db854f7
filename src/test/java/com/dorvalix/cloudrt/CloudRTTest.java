/*
 * Robolectric tests of the CloudRT licence flow against a LicenseServer stub listening on a local
 * port. Requests run inline and their replies wait on the main looper until settle() idles it,
 * which lets each test check the state before and after a reply. Screens that CloudRT starts are
 * opened by taking the next started intent and building that activity from it. The status is
 * always read back through a fresh CloudRT, so the assertions check the state stored under the
 * file name rather than fields of one instance.
 */
package com.dorvalix.cloudrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorvalix.htmlapp.MainActivity;
import com.dorvalix.htmlapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stubs.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class CloudRTTest {
    /**
     * Name under which the licence state is stored. "Other" in setupNeedsItsTenFields uses a
     * second name, so it leaves this one untouched.
     */
    static final String FILE = "HtmlApp";
    LicenseServer server;
    MainActivity app;
    /**
     * One instance per test, on which setup, validate and options are called. Its requestNumber
     * field is read back in optionsShowOnlyTheButtonsTheirRulesAllow.
     */
    CloudRT licence = new CloudRT();

    @Before
    public void startAppAndServer() throws Exception {
        server = new LicenseServer(0, 0);
        // Requests run at once; their replies wait on the main looper until settle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // MainActivity starts a screen as soon as it launches. nextStarted drains that intent so
        // the later open() calls see only the screens the test itself causes.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        nextStarted();
        // The device's own ID, as a device has it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e21d4b786");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void setup(String typeAndFields) {
        // Builds the setup string: the stub's URL, then "||1||", then the type and fields. For
        // "None|10|DAY|3|0|" this gives nine '|' and so ten fields. The last field is the comma
        // list of names asked for on activation, and it is empty here.
        licence.setup(app, FILE, "http://127.0.0.1:" + server.port() + "/cloudlicense.php||1||" + typeAndFields);
    }

    String status() {
        // A new instance has nothing in memory, so this returns only what earlier calls stored for
        // FILE.
        return new CloudRT().status(app, FILE);
    }

    static void settle() {
        // Runs every task queued on the main looper, which is where the stub's replies are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        // Removes and returns one started intent, or null when nothing has been started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen) {
        Intent intent = nextStarted();
        // Fails unless the next started intent targets the given screen. The screen is then built
        // from that intent so it receives the intent's extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void setupNeedsItsTenFields() {
        setup("None|10|DAY|3|0|");
        assertEquals("UNACTIVATED", status());
        // Before activation the serial shows as '?' and the request number has ten digits. (?s)
        // lets '.' match across newlines, so anything after the request number is accepted.
        assertTrue(licence.activationData(app, FILE).matches("(?s)Serial Number: \\?\nRequest Number: \\d{10}.*"));

        new CloudRT().setup(app, "Other", "http://127.0.0.1/cloudlicense.php|1|None");
        // "url|1|None" has only three fields, so this setup is not accepted and the status of
        // "Other" is NOSETUP.
        assertEquals("NOSETUP", new CloudRT().status(app, "Other"));
    }

    @Test
    public void activationIsSentAndTheRefusalShown() {
        setup("None|10|DAY|3|0|Name,Email");
        licence.validate(app, FILE);
        ActivationActivity screen = open(ActivationActivity.class);
        assertEquals("Activation", screen.getTitle().toString());
        TableLayout table = (TableLayout) screen.findViewById(R.id.TableLayout01);
        // Three rows: the serial row followed by one row for each of Name and Email, which puts
        // Email at index 2.
        assertEquals(3, table.getChildCount());
        assertEquals("Email", ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getText().toString());

        ((EditText) screen.findViewById(0)).setText("SN-1");
        ((EditText) screen.findViewById(1)).setText("Ann");
        ((EditText) screen.findViewById(2)).setText("ann@example.com");
        // The edit texts above are found by ids 0, 1 and 2: the serial first, then each setup
        // field in its given order.
        screen.findViewById(R.id.btnActivateNow).performClick();
        settle();
        // The stub refuses the serial. The toast carries the text that describeError gives for
        // INVALIDSERIALNUMBER, and the stored status becomes NOTFOUND.
        assertEquals(CloudRT.describeError("INVALIDSERIALNUMBER"), ShadowToast.getTextOfLatestToast());
        assertEquals("NOTFOUND", status());
        // The entered Name and Email are now part of the activation data, while the serial still
        // shows as '?'.
        assertTrue(licence.activationData(app, FILE).matches(
                "Serial Number: \\?\nRequest Number: \\d+\nName: Ann\nEmail: ann@example.com"));
    }

    @Test
    public void activateLaterLeavesItUnactivated() {
        setup("None|10|DAY|3|0|Name");
        licence.validate(app, FILE);
        ActivationActivity screen = open(ActivationActivity.class);
        screen.findViewById(R.id.btnActivateLater).performClick();
        // Activate Later only closes the screen and sends nothing, so the status stays
        // UNACTIVATED.
        assertTrue(screen.isFinishing());
        assertEquals("UNACTIVATED", status());
    }

    @Test
    public void trialActivationSendsTheEmailAndShowsTheRefusal() {
        setup("TrialToProductDays|10|DAY|3|0|Email");
        licence.validate(app, FILE);
        ActivationActivity screen = open(ActivationActivity.class);
        // A TrialToProductDays setup changes the screen's title and shows labelMessage. Its only
        // edit, id 0, is the Email field rather than a serial.
        assertEquals("Request Activation Code", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.labelMessage).getVisibility());
        ((EditText) screen.findViewById(0)).setText("ann@example.com");
        screen.findViewById(R.id.btnActivateNow).performClick();
        settle();
        assertEquals(CloudRT.describeError("INVALIDSERIALNUMBER"), ShadowToast.getTextOfLatestToast());
        assertEquals("NOTFOUND", status());
    }

    @Test
    public void optionsShowOnlyTheButtonsTheirRulesAllow() {
        setup("None|10|DAY|3|0|");
        // The last argument is a comma list of the options wanted. With the licence unactivated,
        // only the Activate button is left visible.
        licence.options(app, FILE, "requestnumber,status,activate,release,restore");
        OptionsActivity screen = open(OptionsActivity.class);
        assertEquals("SN: ?", text(screen, R.id.labelSN));
        assertEquals("RN: " + licence.requestNumber + " UNACTIVATED", text(screen, R.id.labelRN));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnActivate).getVisibility());
        for (int id : new int[] {R.id.btnEnterActivation, R.id.btnRelease, R.id.btnRestore, R.id.btnReset})
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());

        // The handlers are called directly because their buttons are hidden. Each one shows "Not
        // Activated", which makes three toasts in total.
        screen.onReleaseClick(null);
        screen.onRestoreClick(null);
        screen.onResetClick(null);
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals("Not Activated", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btnActivate).performClick();
        open(ActivationActivity.class);
        // Activate opened the activation screen, and Cancel then finishes the options screen.
        screen.findViewById(R.id.btnCancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongActivationCodeIsRefused() {
        setup("None|10|DAY|3|0|");
        licence.options(app, FILE, "enteractivationcode");
        // Only the enteractivationcode option was asked for, and its handler is called directly to
        // open the code entry screen.
        open(OptionsActivity.class).onEnterActivationClick(null);
        TrialActivationCodeActivity screen = open(TrialActivationCodeActivity.class);
        ((EditText) screen.findViewById(R.id.txt_activationcode)).setText("123456");
        screen.findViewById(R.id.btnActivateNow).performClick();
        // No settle() runs here, so the refusal is decided on the device without any server reply,
        // and the status stays UNACTIVATED.
        assertEquals("Invalid Activation Code", ShadowToast.getTextOfLatestToast());
        assertEquals("UNACTIVATED", status());
    }

    @Test
    public void refusedValidationSetsTheStatusFromItsCode() {
        setup("None|10|DAY|3|0|");
        // Sends a validation to the stub. Once the reply is delivered, the refusal sets the status
        // to NOTFOUND.
        licence.validateFeaturesRefresh(app, FILE);
        settle();
        assertEquals("NOTFOUND", status());

        // Neither UNACTIVATED nor ACTIVATED: validate sends Validate, as debug shows.
        licence.debug(app, FILE);
        licence.validate(app, FILE);
        // With debug on, the request URL is toasted as soon as the request is sent, before the
        // reply is delivered.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("URL:http://127\\.0\\.0\\.1:\\d+/cloudlicense\\.php\\?product=1&data=Validate;.*"));
        settle();
        // The raw reply is toasted after settle() delivers it. The status it leaves is still
        // NOTFOUND.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Response:\\d+;0;0;0;-2"));
        assertEquals("NOTFOUND", status());
    }

    @Test
    public void replyWithAWrongChecksumChangesNothing() throws Exception {
        server.stop();
        // The stub is restarted with a different second argument. The same refresh that gives
        // NOTFOUND in refusedValidationSetsTheStatusFromItsCode leaves UNACTIVATED here, so this
        // reply is not applied.
        server = new LicenseServer(0, 1);
        setup("None|10|DAY|3|0|");
        licence.validateFeaturesRefresh(app, FILE);
        settle();
        assertEquals("UNACTIVATED", status());
    }

    @Test
    public void noServerIsACommunicationError() {
        setup("None|10|DAY|3|0|");
        server.stop();
        licence.validateFeaturesRefresh(app, FILE);
        // With the stub stopped, the request fails. The failure is toasted and the stored status
        // is unchanged.
        settle();
        assertEquals("Communication Error", ShadowToast.getTextOfLatestToast());
        assertEquals("UNACTIVATED", status());
    }

    @Test
    public void debugAndTheLicenceFileReaders() {
        licence.debug(app, FILE);
        // Debug cannot be turned on before setup. The same call works once setup has run.
        assertEquals("Cannot enable Debug until setup complete!", ShadowToast.getTextOfLatestToast());
        setup("None|10|DAY|3|0|");
        licence.debug(app, FILE);
        assertEquals("Debug On", ShadowToast.getTextOfLatestToast());
        // A fresh instance turns debug off again, so the debug flag is stored per file and not per
        // instance.
        new CloudRT().debug(app, FILE);
        assertEquals("Debug Off", ShadowToast.getTextOfLatestToast());

        // debugURL sends the given URL as it is, and the reply body is then toasted after
        // settle().
        licence.debugURL(app, "http://127.0.0.1:" + server.port() + "/cloudlicense.php?product=1&data=Validate;1000000123;?;5");
        settle();
        assertEquals("15134;0;0;0;-2", ShadowToast.getTextOfLatestToast());

        // The expected value is one hundred '0' characters, built by replacing the NULs of a new
        // char array.
        assertEquals(new String(new char[100]).replace('\0', '0'), licence.features(app, FILE));
        assertEquals("0", licence.secondsRemaining(app, FILE));
        assertEquals("0", licence.secondsRemainingServer(app, FILE));
        licence.secondsRemainingServerRefresh(app, FILE);
        assertEquals("Not Activated", ShadowToast.getTextOfLatestToast());
        assertEquals("20150601", licence.runtimeBuild(app, FILE));
    }
}
