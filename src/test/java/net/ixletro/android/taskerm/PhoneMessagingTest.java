/*
 * Tests telephony and messaging actions against Robolectric shadows of SubscriptionManager,
 * TelecomManager, TelephonyManager, SmsManager, the package manager and the content resolver.
 * setUp grants phone state, defines three SIMs and one phone account, and ties that account to a
 * SIM. run wraps the actions between two %Trace writes, so finished shows whether the task got
 * past them. Results are read from what the shadows record: sent messages, started activities,
 * broadcasts, and content inserts, deletes and updates.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import com.fenvolia.taskerm.m.SubscriptionLookup;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneMessagingTest {
    private final AppHost host = new AppHost();
    /**
     * Call account with id 4, tied to subscription 4 in setUp; calls through the Home SIM must
     * carry it.
     */
    private final PhoneAccountHandle homeAccount = new PhoneAccountHandle(new ComponentName("tel", "Sim"), "4");

    // SIMs: two named Work (ids 2, 3) and Home (id 4), whose call account is homeAccount
    @Before
    public void setUp() {
        // Reading the active subscription list needs READ_PHONE_STATE.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Two SIMs share the name Work, so lookups by name must choose between ids 2 and 3.
        shadowOf(host.app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Work").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).setDisplayName("Work").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(4).setDisplayName("Home").buildSubscriptionInfo()));
        host.app.getSystemService(TelecomManager.class).registerPhoneAccount(
                PhoneAccount.builder(homeAccount, "Home").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        ShadowTelephonyManager telephony = shadowOf(host.app.getSystemService(TelephonyManager.class));
        // Links homeAccount to subscription 4, so the SIM named Home resolves to this call
        // account.
        telephony.setPhoneAccountHandleSubscriptionId(homeAccount, 4);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
    }

    private static String action(int code, String args) {
        return "{\"code\": " + code + ", \"args\": [" + args + "]}";
    }

    /** Runs the actions as one task, then a trace that shows whether the task went on. */
    private void run(String... actions) throws Exception {
        // The start write runs before the actions, and the done write only runs if every action
        // lets the task go on.
        host.placeData("{\"tasks\": [{\"id\": 1, \"name\": \"T\", \"actions\": [{\"code\": 547, \"args\": [{\"s\": \"%Trace\"}, {\"s\": \"start\"}]}, "
                + String.join(",", actions)
                + ", {\"code\": 547, \"args\": [{\"s\": \"%Trace\"}, {\"s\": \"done\"}]}]}]}");
        // Clearing first makes the wait below react to this run's start write, not to a value left
        // by an earlier run in the same test.
        VariableUtil.clearGlobal(host.app, "%Trace");
        ExecuteService.runTaskByName(host.app, "T");
        // The wait for the start write shows the task has begun; runUntilIdle then lets the rest
        // of it finish.
        host.pumpUntil(() -> VariableUtil.isVariableSet(host.app, "%Trace", null), 20000);
        host.runUntilIdle(20000);
    }

    private boolean finished() {
        return "done".equals(VariableUtil.getVariableValue(host.app, "%Trace", null));
    }

    private static ShadowSmsManager sms(SmsManager manager) {
        return shadowOf(manager);
    }

    private Intent nextActivity() {
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void smsGoesToEachNumberThroughTheNamedSimAndIsStored() throws Exception {
        ComponentName messaging = new ComponentName("sms.app", "sms.app.Compose");
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("sms");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(messaging);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(messaging, sendTo);

        // The numbers are split on the comma. Work=:=2 picks the second SIM named Work, which is
        // subscription 3, while subscription 2 sends nothing. The true flag also stores each
        // message, giving two inserts into the sent box.
        run(action(ActionSpecs.SEND_SMS, "{\"s\": \"111, 222\"}, {\"s\": \"hello\"}, {\"b\": true}, {\"s\": \"Work=:=2\"}"));

        assertEquals("done", VariableUtil.getVariableValue(host.app, "%Trace", null));
        // The shadow records only the last text sent, so 222 on subscription 3 is the second of
        // the two numbers.
        assertEquals("222", sms(SmsManager.getSmsManagerForSubscriptionId(3)).getLastSentTextMessageParams().getDestinationAddress());
        assertNull(sms(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentTextMessageParams());
        List<ShadowContentResolver.InsertStatement> stored = shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(2, stored.size());
        assertEquals("content://sms/sent", stored.get(0).getUri().toString());
        assertEquals("111", stored.get(0).getContentValues().getAsString("address"));
        assertEquals("hello", stored.get(1).getContentValues().getAsString("body"));
    }

    @Test
    public void simNamesWithoutMatchFallBackToTheDefaultManager() {
        // Plain Work takes the first Work SIM, id 2, and Home maps to id 4. A name with no match,
        // the empty name, an index past the two Work SIMs and an index that is not a number all
        // fall back to the default manager.
        assertSame(SmsManager.getSmsManagerForSubscriptionId(2), SubscriptionLookup.getSmsManager(host.app, "Work"));
        assertSame(SmsManager.getSmsManagerForSubscriptionId(4), SubscriptionLookup.getSmsManager(host.app, "Home"));
        for (String name : new String[]{"Office", "", "Work=:=3", "Work=:=x"}) {
            assertSame(name, SmsManager.getDefault(), SubscriptionLookup.getSmsManager(host.app, name));
        }
    }

    @Test
    public void smsWithNoNumberWarnsSendsNothingAndGoesOn() throws Exception {
        // An empty number must log a warning, send nothing and still let the task reach done.
        run(action(ActionSpecs.SEND_SMS, "{\"s\": \"\"}, {\"s\": \"hi\"}, {\"b\": false}, {\"s\": \"Home\"}"));

        assertTrue(finished());
        assertNull(sms(SmsManager.getSmsManagerForSubscriptionId(4)).getLastSentTextMessageParams());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("empty number")));
    }

    @Test
    public void dataSmsGoesToThePortAndTooMuchDataIsAnError() throws Exception {
        // The data is Base64 text, and its decoded bytes are checked against the message the
        // shadow recorded.
        run(action(ActionSpecs.SEND_DATA_SMS, "{\"s\": \"444\"}, {\"i\": 1234}, {\"s\": \"aGk=\"}"));
        ShadowSmsManager.DataMessageParams sent = sms(SmsManager.getDefault()).getLastSentDataMessageParams();
        assertEquals("444", sent.getDestinationAddress());
        assertEquals(1234, sent.getDestinationPort());
        assertArrayEquals("hi".getBytes(), sent.getData());

        // 134 zero bytes are encoded with NO_WRAP so that no newline enters the JSON string.
        String big = android.util.Base64.encodeToString(new byte[134], android.util.Base64.NO_WRAP);
        run(action(ActionSpecs.SEND_DATA_SMS, "{\"s\": \"555\"}, {\"i\": 1234}, {\"s\": \"" + big + "\"}"));
        // The last data message is still the first one, and done is never reached, so the
        // oversized payload failed the action and ended the task.
        assertEquals("444", sms(SmsManager.getDefault()).getLastSentDataMessageParams().getDestinationAddress());
        assertFalse(finished());
    }

    @Test
    public void callGoesToTheQuotedNumberThroughTheNamedSim() throws Exception {
        // With true the action must start ACTION_CALL, with the number wrapped in quotes and the
        // Home SIM's call account attached.
        run(action(ActionSpecs.CALL, "{\"s\": \"*100#\"}, {\"b\": true}, {\"s\": \"Home\"}"));

        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("\"*100#\"", call.getData().getSchemeSpecificPart());
        assertEquals(homeAccount, call.getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void dialLeavesTheNumberUnquotedAndAnUnknownSimOut() throws Exception {
        // With false it must start ACTION_DIAL with the number as given. Office matches no SIM, so
        // no account extra is added.
        run(action(ActionSpecs.CALL, "{\"s\": \"*100#\"}, {\"b\": false}, {\"s\": \"Office\"}"));

        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("*100#", dial.getData().getSchemeSpecificPart());
        assertFalse(dial.hasExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void silenceAndAnswerActOnlyOnARingingPhone() throws Exception {
        ShadowTelecomManager telecom = shadowOf(host.app.getSystemService(TelecomManager.class));
        // With the incoming call added, SILENCE_RINGER leaves the phone ringing and still lets the
        // task finish. The ringing state set next lets ANSWER_CALL end the ringing.
        host.app.getSystemService(TelecomManager.class).addNewIncomingCall(homeAccount, null);
        run(action(ActionSpecs.SILENCE_RINGER, ""));
        assertTrue(telecom.isRinging());
        assertTrue(finished());

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        run(action(ActionSpecs.ANSWER_CALL, ""));
        assertFalse(telecom.isRinging());
    }

    @Test
    public void takeCallWithoutPermissionPressesTheHeadsetHook() throws Exception {
        // With ANSWER_PHONE_CALLS denied, TAKE_CALL must instead broadcast a media button press.
        // findFirst().get() throws if no such broadcast was sent, which fails the test.
        shadowOf(host.app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        run(action(ActionSpecs.TAKE_CALL, ""));

        Intent press = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).findFirst().get();
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) press.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
    }

    @Test
    public void composeSmsCarriesNumberAndText() throws Exception {
        run(action(ActionSpecs.COMPOSE_SMS, "{\"s\": \"+49 1\"}, {\"s\": \"see you\"}"));

        Intent compose = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // Uri.decode undoes the percent-encoding of the plus and the space, so the number reads as
        // typed.
        assertEquals("smsto:+49 1", Uri.decode(compose.getData().toString()));
        assertEquals("see you", compose.getStringExtra("sms_body"));
    }

    @Test
    public void composeMmsWithoutNumberCarriesSubjectTextAndAttachment() throws Exception {
        // External storage is mounted so that the relative attachment name pic.png resolves under
        // its directory. It must come back as a file URI with type image/png.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(Environment.getExternalStorageDirectory(), "pic.png");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), new byte[]{1});
        run(action(ActionSpecs.COMPOSE_MMS, "{\"s\": \"\"}, {\"s\": \"Subj\"}, {\"s\": \"body\"}, {\"s\": \"pic.png\"}"));

        Intent compose = nextActivity();
        assertEquals(Intent.ACTION_SEND, compose.getAction());
        assertEquals("Subj", compose.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("body", compose.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/png", compose.getType());
        assertEquals(Uri.fromFile(picture), compose.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void composeEmailGoesToTheAddressesOrElseTheDefault() throws Exception {
        run(action(ActionSpecs.COMPOSE_EMAIL, "{\"s\": \"Report\"}, {\"s\": \"me@x.org\"}, {\"s\": \"a@x.org, b@x.org\"}, {\"s\": \"text\"}"),
                action(ActionSpecs.COMPOSE_EMAIL, "{\"s\": \"\"}, {\"s\": \"me@x.org\"}, {\"s\": \"\"}"));

        // the last one started comes first
        Intent fallback = nextActivity();
        // When the recipient list is empty, the second arg becomes the only EXTRA_EMAIL entry, and
        // an empty subject is left out.
        assertArrayEquals(new String[]{"me@x.org"}, fallback.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(fallback.hasExtra(Intent.EXTRA_SUBJECT));
        Intent mail = nextActivity();
        // With a recipient list the intent uses a bare mailto: URI, and the comma list is split
        // into two addresses with the spaces trimmed.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callLogDeletesMissedCallsAndMarksAllRead() throws Exception {
        // Between them, the two CALL_LOG steps, with args 1 and 6, must delete the missed calls
        // and mark every row read. The null where clause of the update means no row is filtered
        // out.
        run(action(ActionSpecs.CALL_LOG, "{\"i\": 1}"), action(ActionSpecs.CALL_LOG, "{\"i\": 6}"));

        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        ShadowContentResolver.DeleteStatement deleted = resolver.getDeleteStatements().get(0);
        assertEquals(CallLog.Calls.CONTENT_URI, deleted.getUri());
        assertEquals(CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE, deleted.getWhere());
        ShadowContentResolver.UpdateStatement read = resolver.getUpdateStatements().get(0);
        assertEquals(Integer.valueOf(1), read.getContentValues().getAsInteger(CallLog.Calls.IS_READ));
        assertNull(read.getWhere());
    }
}
