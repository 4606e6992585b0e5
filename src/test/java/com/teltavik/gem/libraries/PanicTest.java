package com.teltavik.gem.libraries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.teltavik.gem.genericclient.MainActivity;
import com.teltavik.gem.stubs.ams.AmsStandIn;
import com.teltavik.gem.stubs.geocoder.GeocoderStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PanicTest {
    private Application app;
    private LocationManager locationManager;
    private AmsStandIn ams;

    @Before
    public void setUp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Panic keeps this flag in a static, so a test could otherwise inherit it from the one
        // before.
        Panic.setUpdatingLocation(false);
        ams = new AmsStandIn();
        // Carol is the only emergency contact, so alerts name her rather than Bob.
        Database.c_database.setPanicUserInfo(new JSONObject("{name:'Ann Smith', phoneNumber:'555 0100', contacts:["
                + "{name:'Bob', number:'555-0101', email:'bob@x.org', isEmergencyContact:false},"
                + "{name:'Carol', number:'555-0102', email:'carol@x.org', isEmergencyContact:true}]}"));
    }

    @After
    public void tearDown() {
        ams.stop();
    }

    private void profile(String json) throws Exception {
        Database.c_database.setPanicData(new JSONObject(json));
    }

    /**
     * Polls for up to 1000 × 20 ms, about 20 s, and gives "none" if no panic_complete broadcast
     * arrives in that time.
     */
    private String awaitResult() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Iterates over a copy, because the shadow's list is cleared below and broadcasts may
            // still be arriving.
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (intent.getAction().equals("com.teltavik.gem.genericclient.panic_complete")) {
                    // Cleared so the next call does not find this same result again.
                    shadowOf(app).clearBroadcastIntents();
                    return intent.getStringExtra("result");
                }
            }
            Thread.sleep(20);
        }
        return "none";
    }

    /**
     * Network is always off, so GPS is the only provider that can be on.
     */
    private void enableProviders(boolean gps) {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Every fix has longitude 20, bearing 45 and the current time, so only latitude and accuracy
     * differ between tests.
     */
    private static Location fix(double lat, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(20);
        fix.setAccuracy(accuracy);
        fix.setBearing(45);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        // With a package of this name installed, runLocation goes through Play services (the fused
        // path).
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /** Runs the lookup through Play services with lastFix as the last known fix. */
    private void runFusedLookup(Location lastFix) {
        // Set before the lookup starts, so it serves as the last known fix.
        shadowOf(locationManager).simulateLocation(lastFix);
        installPlayServices();
        Panic.runLocation();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers the fix and waits until a listener has stored it. */
    private LocationInfo deliver(Location fix) throws InterruptedException {
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 250 × 20 ms, about 5 s, until a fix is stored and no update is still
        // running.
        for (int i = 0; i < 250 && (!Panic.getLocationUpdated() || Panic.getUpdatingLocation()); i++) {
            Thread.sleep(20);
        }
        return Database.c_database.getLocation();
    }

    // With no location source the alert goes out at once, marked STALE
    @Test
    public void sendPanicReachesTheServersAndBroadcastsTheResult() throws Exception {
        // A server that is started and then stopped leaves an address nobody listens on, so the
        // first server fails and the second one gets the alert.
        AmsStandIn down = new AmsStandIn();
        String downAddress = down.address();
        down.stop();
        enableProviders(false);
        Panic.runLocation();
        profile("{networkRetries:1, panicRequestUrl:'panic', servers:[{address:'" + downAddress + "'},"
                + "{address:'" + ams.address() + "', method:'POST'}]}");
        Panic.sendPanic(0, "", "");
        assertEquals("200", awaitResult());
        AmsStandIn.Alert alert = ams.received().get(0);
        assertEquals("POST /panic", alert.method + " " + alert.path);
        // With no fix the location state is "STALE " and keeps its trailing space.
        assertEquals("Ann Smith|555 0100|Carol|555-0102|STALE ", alert.vars.get("user") + "|" + alert.vars.get("phone")
                + "|" + alert.vars.get("contact") + "|" + alert.vars.get("contactPhone") + "|" + alert.vars.get("locationstate"));

        // No method is given here, so the alert goes out as a GET.
        profile("{networkRetries:1, okRequestUrl:'ok', servers:[{address:'" + ams.address() + "'}]}");
        Panic.sendPanic(1, "", "");
        assertEquals("200", awaitResult());
        assertEquals("GET /ok", ams.received().get(1).method + " " + ams.received().get(1).path);

        // No retry rounds: nothing is sent and the failure is broadcast.
        profile("{networkRetries:0, servers:[{address:'" + ams.address() + "'}]}");
        Panic.sendPanic(0, "", "");
        assertEquals("-1", awaitResult());
        // Still two: the round with no retries sent nothing.
        assertEquals(2, ams.received().size());
    }

    // A server that takes the connection but never answers is dropped after the socket timeout
    @Test
    public void silentServerTimesOutAndTheNextOneGetsTheAlert() throws Exception {
        // Backlog 1 and never accepted: the connection opens but no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            enableProviders(false);
            Panic.runLocation();
            profile("{networkRetries:1, panicRequestUrl:'panic', servers:[{address:'127.0.0.1:" + silent.getLocalPort() + "'},"
                    + "{address:'" + ams.address() + "'}]}");
            Panic.sendPanic(0, "", "");
            assertEquals("200", awaitResult());
            assertEquals("GET /panic", ams.received().get(0).method + " " + ams.received().get(0).path);
        }
    }

    // The fused path, then the LocationManager path, each store the fix with its address
    @Test
    public void runLocationStoresTheFixAndItsAddress() throws Exception {
        Address place = new Address(Locale.US);
        place.setLatitude(10);
        place.setLongitude(20);
        place.setAddressLine(0, "1 Main St, Town");
        GeocoderStandIn.addPlace(place);
        enableProviders(true);

        installPlayServices();
        Panic.runLocation();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s for the lookup to register a listener; a fix delivered before then would
        // be lost.
        for (int i = 0; i < 250 && shadowOf(locationManager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        LocationInfo stored = deliver(fix(10.0001, 5));
        assertEquals("10.0001 20.0 5.0 1 Main St, Town", stored.getLat() + " " + stored.getLong() + " "
                + stored.getAccuracy() + " " + stored.getAddress());

        // Without Play services the next lookup takes the LocationManager path.
        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        Panic.runLocation();
        shadowOf(Looper.getMainLooper()).idle();
        Location gpsFix = fix(10.0002, 7);
        stored = deliver(gpsFix);
        assertEquals("10.0002 7.0 45.0 1 Main St, Town", stored.getLat() + " " + stored.getAccuracy() + " "
                + stored.getBearing() + " " + stored.getAddress());
        // The stored update time is the fix's own time, not the time it was stored.
        assertEquals(gpsFix.getTime(), stored.getUpdateTime());
    }

    // On the fused path a last fix under 10 s old is stored at once and the alert carries it
    @Test
    public void fusedPathStoresAFreshLastFix() throws Exception {
        // An hour-old stored location, which the fresh fix has to replace.
        Database.c_database.setLocation(new LocationInfo(5, 5, 50, 0, "Old Rd", System.currentTimeMillis() - 3600000));
        enableProviders(true);
        Location fresh = fix(10.0003, 6);
        // 2 s old, under the 10 s limit, so it is taken at once without waiting for a new fix.
        fresh.setTime(System.currentTimeMillis() - 2000);
        runFusedLookup(fresh);
        LocationInfo stored = Database.c_database.getLocation();
        assertEquals("10.0003 20.0 6.0 Unknown", stored.getLat() + " " + stored.getLong() + " " + stored.getAccuracy()
                + " " + stored.getAddress());
        assertEquals(fresh.getTime(), stored.getUpdateTime());

        profile("{networkRetries:1, panicRequestUrl:'panic', servers:[{address:'" + ams.address() + "'}]}");
        Panic.sendPanic(0, "", "");
        assertEquals("200", awaitResult());
        AmsStandIn.Alert alert = ams.received().get(0);
        // An up-to-date fix gives location state " " instead of "STALE ".
        assertTrue(alert.vars.toString(), alert.vars.get("location").contains("10.0003,20.0")
                && alert.vars.get("approxLocation").equals("Unknown") && alert.vars.get("locationstate").equals(" "));
    }

    // Every address line is kept
    @Test
    public void lookupAddressReverseGeocodes() {
        Address place = new Address(Locale.US);
        place.setLatitude(-33.8);
        place.setLongitude(151.2);
        place.setAddressLine(0, "2 Harbour Rd");
        place.setAddressLine(1, "2000 Sydney");
        GeocoderStandIn.addPlace(place);
        // Each address line is followed by a space; a point with no known place gives "Unknown".
        assertEquals("2 Harbour Rd 2000 Sydney ", LocationAddressLookup.lookupAddress(new LocationInfo(-33.8, 151.2, 0, 0, "", 0)));
        assertEquals("Unknown", LocationAddressLookup.lookupAddress(new LocationInfo(60, 5, 0, 0, "", 0)));
    }

    private static Info info(String name, String homeNumber, ContactItem... contacts) {
        // The profile phone is always "555"; homeNumber is passed as given, so an empty one shows
        // whether it falls back.
        return new Info(name, "555", homeNumber, new ArrayList<>(Arrays.asList(contacts)), null, new LinkedHashMap<>());
    }

    private static ExtraField field(String display, String tag, boolean required, String value) {
        ExtraField field = new ExtraField();
        field.setFieldDisplayEn(display);
        field.setFieldTag(tag);
        field.setFieldRequired(required);
        field.setFieldValue(value);
        return field;
    }

    @Test
    public void buildUrlAndBuildVarsFillTheAlert() throws Exception {
        profile("{requestUrl:'alert', okRequestUrl:'ok', templates:[{type:'PANIC', name:'P', id:'TP'}]}");
        LocationInfo location = new LocationInfo(1.5, 2.5, 0, 0, "", 0);
        // Carol's number is blank, so her email is sent as contactPhone, as the assertion below
        // expects.
        Info profile = info("Ann", "", new ContactItem("Carol", " ", "carol@x.org", true));

        // Stored panic template: the template path and its vars.
        String[] url = Panic.buildUrl(false, false, Panic.MESSAGE_MODE_UP_TO_DATE, "h:1", profile, location, 0, "def", "Hi");
        assertEquals("http://h:1/alert?", url[0]);
        // The empty home number falls back to the profile phone: homePhone=555.
        assertTrue(url[1], url[1].startsWith("state=%20&user=Ann&phone=555&homePhone=555&contact=Carol&contactPhone=carol%40x.org"
                + "&addtemplates=TP&message=Hi&locationstate=%20&"));
        // The maps link holds the name and position, with "@" as %40 and zoom 17, and is encoded
        // once more as a var.
        assertTrue(url[1], url[1].contains("&approxLocation=Unknown&location=https%3A%2F%2Fmaps.google.com%2F%3Fie%3DUTF8%26q%3DPanic%3AAnn%25401.5%2C2.5%26z%3D17"));

        // No OK template and no default: the plain OK path; update and stale marks.
        url = Panic.buildUrl(true, true, Panic.MESSAGE_MODE_OUT_OF_DATE, "h:1", profile, location, 1, "", "");
        // With both flags true the scheme is https and the state is "UPDATE ".
        assertEquals("https://h:1/ok?", url[0]);
        assertTrue(url[1], url[1].startsWith("state=UPDATE%20&") && url[1].contains("&locationstate=STALE%20&"));
        assertFalse(url[1].contains("addtemplates"));
        // A default template with an empty message still sends both keys.
        url = Panic.buildUrl(false, false, Panic.MESSAGE_MODE_UP_TO_DATE, "h:1", profile, location, 1, "def", "");
        // An empty message is sent as a single space (%20), not left out.
        assertTrue(url[1], url[1].contains("&addtemplates=def&message=%20&"));

        // Extra field values join the user name; separated fields are appended by tag.
        profile.setExtraFields(new LinkedHashMap<>(Map.of("room", field("Room", "", false, "4"))));
        profile.setSeparatedExtraFields(new LinkedHashMap<>(Map.of("unit", field("Unit", "unit", false, ""))));
        String vars = Panic.buildVars(0, false, Panic.MESSAGE_MODE_UP_TO_DATE, profile, location, "", "");
        // A plain extra field is appended to the user name as "Ann (Room: 4)"; an empty separated
        // field is sent as a space under its tag.
        assertTrue(vars, vars.contains("&user=Ann%20%28Room%3A%204%29&") && vars.endsWith("&unit=%20"));
    }

    @Test
    public void buildSmsPicksLayoutAndWording() {
        LocationInfo location = new LocationInfo(1.5, 2.5, 0, 0, "Main St", 0);
        Info profile = info("Ann", "777", new ContactItem("Carol", "555-0102", "", true));
        String sms = Panic.buildSMS(true, Panic.MESSAGE_MODE_OUT_OF_DATE, profile, location, 1, "Hi");
        // SMS lines end with "\n\r".
        assertTrue(sms, sms.startsWith("UPDATE Hi " + Strings.OK_MESSAGE + " Ann.\n\r" + Strings.STALE + " "));
        assertTrue(sms, sms.contains(Strings.STALE + " " + Strings.APPROX_LOCATION + ": Main St\n\r"));
        sms = Panic.buildSMS(false, Panic.MESSAGE_MODE_UP_TO_DATE, profile, location, 0, "");
        assertTrue(sms, sms.startsWith(Strings.PANIC_MESSAGE + " Ann.\n\r" + Strings.LOCATION_UPDATE));
        assertTrue(sms, !sms.contains(Strings.STALE) && sms.endsWith(": 777\n\r" + Strings.CONTACT + ": Carol\n\r"
                + Strings.CONTACT_PHONE + ": 555-0102"));
    }

    @Test
    public void databaseGettersFallBack() throws Exception {
        Database db = Database.c_database;
        profile("{}");
        // Defaults for an empty profile: 10 retries, timeout 10, no servers, null URLs and
        // templates.
        assertEquals(10, db.getNetworkRetries());
        assertEquals(10, db.getLocationUpdateTimeout());
        assertTrue(db.getAmsServers().isEmpty());
        assertNull(db.getRequestUrl());
        assertNull(db.getPanicAmsTemplate());
        assertEquals("Unknown 0.0", db.getLocation().getAddress() + " " + db.getLocation().getLat());
        // Method matching ignores case ('Post' means POST). Reading stops at the first entry with
        // no address, so 'c' is never read.
        profile("{servers:[{address:'a', method:'Post', ssl:true}, {address:'b'}, {method:'get'}, {address:'c'}]}");
        ArrayList<AmsServer> servers = db.getAmsServers();
        assertEquals(2, servers.size());
        assertTrue(servers.get(0).getUsePost() && servers.get(0).getUseSsl());
        assertFalse(servers.get(1).getUsePost() || servers.get(1).getUseSsl());

        // A contact with no number or email makes the whole contact list null, and a missing name
        // or number reads as "".
        db.setPanicUserInfo(new JSONObject("{contacts:[{name:'Bob', number:'1', email:'', isEmergencyContact:true}, {name:'Al'}]}"));
        assertEquals("", db.getProfileName() + db.getProfileNumber());
        assertNull(db.getProfileContacts());
    }

    @Test
    public void infoIsCompleteAndCleansContactNumbers() {
        ContactItem contact = new ContactItem("Bob", "+1 (555) 010-0000", "", false);
        assertTrue(info("Ann", "", contact).isComplete());
        assertFalse(info("", "", contact).isComplete());
        assertFalse(info("Ann", "").isComplete());
        Info withField = info("Ann", "", contact);
        withField.setSeparatedExtraFields(new LinkedHashMap<>(Map.of("unit", field("Unit", "unit", true, ""))));
        // A required separated field left empty makes the profile incomplete even though the name
        // and contact are present.
        assertFalse(withField.isComplete());

        // cleanNumber keeps digits and + * # , only. " - " cleans to nothing and is left out of
        // the SMS list.
        Info contacts = info("Ann", "", contact, new ContactItem("Al", " - ", "", false), new ContactItem("Cy", "*21#,5 ", "", false));
        assertEquals(Arrays.asList("+15550100000", "*21#,5"), contacts.getContactsSMS(true));
        assertNull(NumberTools.cleanNumber(null));
    }

    // On the fused path a last fix 10 s old or more is not taken for a fresh one; the lookup waits
    @Test
    public void fusedPathWaitsForAFreshFixWhenTheLastIsStale() throws Exception {
        enableProviders(true);
        Location stale = fix(10.0004, 6);
        // 60 s old, well past the 10 s limit.
        stale.setTime(System.currentTimeMillis() - 60000);
        runFusedLookup(stale);
        // Waits about 1 s (50 × 20 ms) to show that nothing is stored from the stale fix.
        for (int i = 0; i < 50 && !Panic.getLocationUpdated(); i++) {
            Thread.sleep(20);
        }
        assertFalse(Panic.getLocationUpdated());
        // Only the fix delivered afterwards is stored.
        assertEquals(10.0005, deliver(fix(10.0005, 5)).getLat(), 0);
    }

    // Reserved and non-ASCII characters reach the server as typed
    @Test
    public void alertKeepsReservedAndNonAsciiCharacters() throws Exception {
        // '#', '=', '%' and non-ASCII letters must pass through URL encoding on send and decoding
        // on receipt unchanged.
        Database.c_database.setPanicUserInfo(new JSONObject("{name:'Zoë Łoś #1=100%', phoneNumber:'555 0100',"
                + " contacts:[{name:'Carol', number:'555-0102', email:'', isEmergencyContact:true}]}"));
        enableProviders(false);
        Panic.runLocation();
        profile("{networkRetries:1, panicRequestUrl:'panic', servers:[{address:'" + ams.address() + "', method:'POST'}]}");
        Panic.sendPanic(0, "", "");
        assertEquals("200", awaitResult());
        assertEquals("Zoë Łoś #1=100%", ams.received().get(0).vars.get("user"));
    }

    @Test
    public void databaseReadsListsAndTheOkTemplate() throws Exception {
        profile("{smsNumbers:['555'], emailAddresses:['a@x.org'], templates:[{type:'ok', name:'O', id:'TO'}]}");
        assertEquals(Arrays.asList("555"), Database.c_database.getSmsNumbers(false));
        assertEquals(Arrays.asList("a@x.org"), Database.c_database.getEmailAddresses());
        // The lowercase type 'ok' still matches OK_MODE.
        assertEquals(Constants.OK_MODE, Database.c_database.getOkAmsTemplate().getType());
    }
}
