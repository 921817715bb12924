/*
 * Checks the helper rules that the app's jobs rely on: StringManager's checks and MAC conversions,
 * CryptoManager's digests, how Device, Position and Account read the server's JSON and compare,
 * and how DatabaseManager stores positions and splits them into days and tracks. Tests that read
 * or format times first set the default zone to UTC, and after() restores the captured zone. The
 * store test waits for the insert's finish callback with TestSupport.waitFor, which keeps pumping
 * the main looper.
 */
package com.pelmerio.pitrackbike;

import static com.pelmerio.pitrackbike.TestSupport.waitFor;
import static org.junit.Assert.*;

import com.pelmerio.pitrackbike.model.Account;
import com.pelmerio.pitrackbike.model.Device;
import com.pelmerio.pitrackbike.model.Position;
import com.pelmerio.pitrackbike.utility.CryptoManager;
import com.pelmerio.pitrackbike.utility.DatabaseManager;
import com.pelmerio.pitrackbike.utility.StringManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

/** The rules under the jobs: strings, hashes, the server's JSON, the position store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * JUnit builds a new instance for each test method, so this holds the zone from before that
     * test switched to UTC.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void after() {
        // Without this, a test's UTC default would carry into every later test in the same JVM.
        TimeZone.setDefault(zone);
    }

    @Test
    public void stringManagerChecksEmailsPasswordsPinsAndConvertsAddresses() {
        assertTrue(StringManager.isEmailValid("rider.one@example.com"));
        assertFalse(StringManager.isEmailValid("rider.example.com"));
        // A space inside the local part makes the address invalid, not only a missing @.
        assertFalse(StringManager.isEmailValid("rider one@example.com"));
        assertFalse(StringManager.isEmailValid(""));
        assertTrue(StringManager.arePasswordsValid("pw", "pw"));
        assertFalse(StringManager.arePasswordsValid("pw", "pW"));
        // Two equal but empty passwords are still refused, so emptiness is checked apart from
        // equality.
        assertFalse(StringManager.arePasswordsValid("", ""));
        // Letters, digits, '-', '_' and '.' count as ordinary, while a space and a non-ASCII
        // letter each count as special.
        assertFalse(StringManager.doesContainSpecialCharacters("a-Z_0.9"));
        assertTrue(StringManager.doesContainSpecialCharacters("12 4"));
        assertTrue(StringManager.doesContainSpecialCharacters("12ä4"));
        // Worked example: 01:0A is 0x010A = 256 + 10 = 266, and the leading zero bytes add
        // nothing.
        assertEquals("266", StringManager.macToLongToString("00:00:00:00:01:0A"));
        assertEquals(187723572702721L, StringManager.macToLong("AA:BB:CC:DD:EE:01"));
        // This is the inverse of macToLong: 187723572702721 is 0xAABBCCDDEE01, given back as
        // upper-case hex pairs joined by colons.
        assertEquals("AA:BB:CC:DD:EE:01", StringManager.macToString(187723572702721L));
        assertEquals("00:00:00:00:01:0A", StringManager.macToString(266));
    }

    @Test
    public void cryptoManagerMatchesKnownVectors() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoManager.sha1("abc"));
        // The umlaut and ß fix which bytes non-ASCII text becomes before hashing, since another
        // encoding gives another digest.
        assertEquals("f649751d6e1bb46f8c86a8e0300237c33df07074", CryptoManager.sha1("Grüße"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoManager.md5("abc"));
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                CryptoManager.hmac_sha256("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void deviceFromTheServersJsonTakesItsStateAndTypeFromTheFirmware() throws Exception {
        // The flags come in different forms: a quoted "1", a JSON true, a number 0 and a quoted
        // "true". The asserts expect each to read as the matching boolean, and the address arrives
        // as a plain number.
        Device d = new Device(new JSONObject("{\"address\":187723572702721,\"name\":\"Blue bike\",\"alarm_on\":\"1\","
                + "\"find_on\":true,\"light_on\":0,\"motion_sensitivity\":40,\"alarm_triggered\":\"true\","
                + "\"battery_level\":64,\"imei\":\"356938035643809\",\"version_current\":\"12.3\"}"));
        assertEquals("AA:BB:CC:DD:EE:01", d.getAddress());
        assertEquals("Blue bike", d.getName());
        assertTrue(d.isAlarmActive());
        assertTrue(d.isFindActive());
        assertFalse(d.isLightActive());
        assertEquals(40, d.getMotionSensivity());
        assertTrue(d.isAlarmTriggered());
        assertEquals(64, d.getBatteryLevel());
        assertEquals("356938035643809", d.getGsmIMEI());
        // The type follows version_current: 12.3 gives universal, 13.0.1 gives pet tracker and
        // 11.9 gives Velocate.
        assertEquals(Device.TYPE_UNIVERSAL, d.getType());
        assertEquals(Device.TYPE_PET_TRACKER, new Device(new JSONObject("{\"version_current\":\"13.0.1\"}")).getType());
        Device plain = new Device(new JSONObject("{\"version_current\":\"11.9\",\"alarm_on\":false}"));
        assertEquals(Device.TYPE_VELOCATE, plain.getType());
        assertFalse(plain.isAlarmActive());
        // Missing fields fall back to defaults: pin "0000" and motion sensitivity 100.
        assertEquals("0000", plain.getPassword());
        assertEquals(100, plain.getMotionSensivity());
        plain.setState(Device.STATE_READY);
        assertEquals(R.string.device_list_ready, plain.stateId());
    }

    @Test
    public void accountsWithOneEmailAreOneKey() {
        // The two accounts differ in id, key and password but share an email, and they collapse to
        // one entry, so equality is expected to rest on the email.
        assertEquals(1, new HashSet<>(Arrays.asList(new Account(1, "a@example.org", "k1", "p1"),
                new Account(2, "a@example.org", "k2", "p2"))).size());
    }

    /**
     * Doubles enter by string concatenation, so 18 becomes 18.0, and the fix flag is sent as a
     * quoted "1" or "0" rather than a boolean.
     */
    static Position position(long id, long timestamp, double lat, double lon, double velocity, double avg, double hdop, int fix)
            throws Exception {
        return new Position(new JSONObject("{\"id\":" + id + ",\"timestamp\":" + timestamp + ",\"lat\":" + lat + ",\"long\":" + lon
                + ",\"velocity\":" + velocity + ",\"avgVelocity\":" + avg + ",\"hdop\":" + hdop + ",\"is3DFix\":\"" + fix + "\"}"));
    }

    @Test
    public void positionFromTheServersJson() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // 2026-12-12 14:00:30 UTC
        Position p = position(7, 1797084030L, 48.138175, 11.577152, 18, 0, 1.3, 1);
        assertEquals(7, p.getId());
        assertEquals(48.138175, p.getLatitude(), 0);
        assertEquals(11.577152, p.getLongitude(), 0);
        assertEquals(18, p.getVelocity(), 0);
        assertEquals(1.3, p.getHdop(), 1e-6);
        assertTrue(p.isIs3DFix());
        assertEquals("14:00:30", p.getDateComplete());
        // With a non-zero average of 5 the velocity read back is 5, not the 18 sent, while an
        // average of 0 above left it at 18.
        assertEquals(5, position(8, 1797084030L, 48.1, 11.5, 18, 5, 9.6, 0).getVelocity(), 0);
        assertFalse(position(8, 1797084030L, 48.1, 11.5, 18, 5, 9.6, 0).isIs3DFix());
    }

    @Test
    public void theStoreListsDaysWithGoodFixesAndSplitsADayIntoCleanTracks() throws Exception {
        // This is set before ymd is made, so day strings and parsed dates are UTC days.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The listener is anonymous and can capture only effectively final locals, so the finish
        // flag lives in a one-element array.
        final boolean[] done = new boolean[1];
        DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication(), new DatabaseManager.DatabaseListener() {
            public void databaseManagerDidChangeInsertPositionProgress(int progress) { }
            public void databaseManagerDidFinishInsertPosition() { done[0] = true; }
        });
        Device bike = new Device("Bike", "AA:BB:CC:DD:EE:01", "1234", "", false, 2, "", "");
        Device other = new Device("Other", "AA:BB:CC:DD:EE:02", "1234", "", false, 2, "", "");
        long t = 1797084000L; // 2026-12-12 14:00:00 UTC
        // Positions with hdop 1 and fix 1 are good, and those with hdop 9 and fix 0 are poor. They
        // span t, t plus one day and t plus two days.
        ArrayList<Position> day = new ArrayList<>(Arrays.asList(
                position(1, t, 48.1370, 11.5750, 10, 0, 1, 1),
                position(2, t + 30, 48.1373, 11.5753, 10, 0, 1, 1),
                position(3, t + 60, 48.2000, 11.6000, 10, 0, 1, 1),   // a jump no speed explains
                position(4, t + 90, 48.1376, 11.5756, 10, 0, 9, 0),   // poor fix
                position(5, t + 1000, 48.1380, 11.5760, 10, 0, 1, 1), // after a 15 minute stop
                position(6, t + 1030, 48.1383, 11.5763, 10, 0, 1, 1),
                position(7, t + 86400, 48.1, 11.5, 10, 0, 9, 0),      // the 13th: poor fixes only
                position(8, t + 2 * 86400, 48.1, 11.5, 10, 0, 1, 1)));
        db.addPositions(day, bike);
        assertTrue(waitFor(() -> done[0], 10000));
        // The flag is reset so the next wait cannot pass on the first insert's finish.
        done[0] = false;
        // The other device reuses id 2 and uses later days, so the asserts on bike show that
        // neither its days nor its id 9 leak in.
        db.addPositions(new ArrayList<>(Arrays.asList(position(9, t + 3 * 86400, 48.1, 11.5, 10, 0, 1, 1),
                position(2, t + 4 * 86400, 48.1, 11.5, 10, 0, 1, 1))), other);
        assertTrue(waitFor(() -> done[0], 10000));

        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
        ArrayList<String> days = new ArrayList<>();
        for (Date d : db.getDatesForTracks(bike)) days.add(ymd.format(d));
        // The middle day is absent because its only position is a poor fix.
        assertEquals(Arrays.asList("2026-12-12", "2026-12-14"), days);
        assertEquals(8, db.getLatestId(bike));
        assertEquals(t + 2 * 86400, db.getLatestTimestamp(bike));

        // The jump (id 3) and the poor fix (id 4) are expected to be dropped. The 910 s gap from t
        // + 90 to t + 1000 starts a new track, leaving two tracks of two positions each.
        ArrayList<ArrayList<Position>> tracks = db.getPositionsForDate(ymd.parse("2026-12-12"), bike);
        assertEquals(2, tracks.size());
        assertEquals(t, tracks.get(0).get(0).getTimestamp());
        assertEquals(t + 30, tracks.get(0).get(1).getTimestamp());
        assertEquals(2, tracks.get(0).size());
        assertEquals(t + 1000, tracks.get(1).get(0).getTimestamp());
        assertEquals(2, tracks.get(1).size());
        // A day with only poor fixes gives an empty list, not a list of empty tracks.
        assertTrue(db.getPositionsForDate(ymd.parse("2026-12-13"), bike).isEmpty());
    }
}
