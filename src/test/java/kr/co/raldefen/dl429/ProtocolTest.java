/*
 * Feeds byte packets built by FakeMeter straight into a Protocol and checks the parsed arrays it
 * exposes: value, unit and mode strings, measured values, reading counts and overload flags. JUnit
 * makes a new test instance for each method, so each test starts with a fresh Protocol.
 */
package kr.co.raldefen.dl429;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The packet rules that the live readings rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private final Protocol protocol = new Protocol(RuntimeEnvironment.getApplication());

    /**
     * Passes the array's own length, so every byte is parsed.
     */
    private void put(byte[] bytes) {
        protocol.putData(bytes, bytes.length);
    }

    @Test
    public void aHeaderInsideAPacketDropsThePartAlreadyRead() {
        byte[] first = FakeMeter.packet(true, 1, 1, 0, 0, 1111, 0);
        byte[] second = FakeMeter.packet(true, 1, 1, 0, 0, 2222, 0);
        // Only the first seven bytes of the first packet arrive; the second packet's header
        // restarts parsing, so index 0 ends with one reading, taken from the second packet.
        put(Arrays.copyOfRange(first, 0, 7));
        put(second);
        assertEquals(" 2.222", protocol.valueStrings[0]);
        assertEquals(1, protocol.nMeasuredValues[0]);
    }

    @Test
    public void onlyTheGivenLengthIsRead() {
        byte[] packet = FakeMeter.packet(false, 1, 1, 0, 0, 1111, 0);
        // A length of 11 stops one byte short, so nothing is counted on index 1 until byte 11
        // arrives on its own.
        protocol.putData(packet, 11);
        assertEquals(0, protocol.nMeasuredValues[1]);
        put(new byte[] {packet[11]});
        assertEquals(1, protocol.nMeasuredValues[1]);
    }

    @Test
    public void aPacketOutsideTheTablesIsIgnoredThoughItsChecksumHolds() {
        // Both packets pass their checksum but fall outside the tables, so no reading is counted
        // and the mode text keeps its starting value.
        put(FakeMeter.packet(true, 20, 0, 0, 0, 5, 0));
        put(FakeMeter.packet(true, 9, 1, 0, 0, 5, 0));
        assertEquals(0, protocol.nMeasuredValues[0]);
        assertEquals("Mode", protocol.modeStrings[0]);
    }

    @Test
    public void decimalsFollowTheRangeAndOverloadKeepsTheValue() {
        // With this range no decimal point is placed, so 600 shows as " 0600" and is stored as
        // 600.
        put(FakeMeter.packet(true, 1, 4, 0, 0, 600, 0));
        assertEquals(" 0600", protocol.valueStrings[0]);
        assertEquals(600f, protocol.measuredValues[0], 0);
        // This packet is shown as overload: the text becomes O.L. while the measured value still
        // holds 1500 scaled to 1.5.
        put(FakeMeter.packet(true, 6, 1, 0, 0x20, 1500, 0));
        assertEquals(" O.L.  ", protocol.valueStrings[0]);
        assertEquals(1.5f, protocol.measuredValues[0], 0);
        assertEquals(1, protocol.measuredOLValues[0]);
        assertEquals("K\u2126", protocol.unitStrings[0]);
    }
}
