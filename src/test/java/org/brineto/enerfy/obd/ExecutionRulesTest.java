/*
 * Loads the bundled raw obd execution into an OBDExecution and checks its contents, the arithmetic
 * of PID responses, the PID head chosen from test answers and the verdict of the test phase. setUp
 * hands that same execution to a ProtocolELM. The tests therefore set responses on exec's PIDs and
 * expect the manager to decide from them. answerTests marks chosen PidTests answered, and
 * phaseResult places the manager at the end of the test phase before checkPhaseDone runs.
 */
package org.brineto.enerfy.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.brineto.enerfy.AppHost;
import org.brineto.enerfy.R;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the protocols rest on: the bundled execution, PID values, the head choice and the
 * phase results.
 */
@RunWith(RobolectricTestRunner.class)
public class ExecutionRulesTest {
    private OBDExecution exec;
    private ProtocolManager manager;

    @Before
    public void setUp() throws Exception {
        AppHost.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        InputStream in = app.getResources().openRawResource(R.raw.obd);
        exec = new OBDExecution();
        // The whole raw resource is read as UTF-8 JSON and parsed into exec before the manager
        // receives it.
        exec.readFromJson(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        OBDLogService log = OBDLogService.getSingleton(app);
        // The Handler and NetworkBT are only passed in; no test here runs the main looper.
        manager = new ProtocolELM(app, new NetworkBT(app, log), log, 0, exec, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void collectingWithoutAnExecutionDoesNotThrow() {
        // There is no assertion: the test passes if collectPids returns without throwing once the
        // execution is cleared.
        manager.setExec(null);
        manager.collectPids();
    }

    @Test
    public void theBundledExecutionHoldsADeviceForEachProtocolAndTheStandardPids() {
        // These indexes follow the order of the raw resource, so reordering it breaks these
        // checks. The BLE entry's strength of -90 lies between the -95 and -70 that NetworkBLETest
        // gives its weak and strong devices.
        assertEquals(4, exec.getComputers().size());
        DeviceItem elm = exec.getComputers().get(0);
        assertEquals(DeviceItem.ProtocolType.ELM, elm.getProtocolType());
        assertEquals(DeviceItem.NetworkType.Bluetooth, elm.getNetworkType());
        // The network name is used as a regular expression, because String.matches compiles its
        // argument. The check is that a device named OBDII-1 fits it.
        assertTrue("OBDII-1".matches(elm.getNetworkName()));
        DeviceItem ble = exec.getComputers().get(3);
        assertEquals(DeviceItem.ProtocolType.OBD22, ble.getProtocolType());
        assertEquals(DeviceItem.NetworkType.CoreBluetooth, ble.getNetworkType());
        assertEquals(-90, ble.getBtStrength());
        assertEquals(0x51, exec.getPidPreInits().get(1).getPid());
        assertEquals(0x0C, exec.getPidTests().get(0).getPid());
        assertEquals(3, exec.getPidHeads().size());
        assertEquals(15, exec.getPidHeads().get(0).getBitmap());
        assertTrue(exec.getPidHeads().get(0).getPids().get(2).isUsePreviousValue());
    }

    @Test
    public void calcResponseAppliesThePidsFormulaToAGoodReply() {
        OBDPid rpm = exec.getPidTests().get(0);
        // Bytes 1A and F8: 26*256 + 248 is 6904, and 6904/4 gives the expected 1726.
        rpm.setResponse("1AF8", 0, 0, null, "41 0C 1A F8");
        assertEquals(Integer.valueOf((0x1A * 256 + 0xF8) / 4), rpm.calcResponse());
        OBDPid speed = exec.getPidTests().get(1);
        // 0x48 is 72, so speed comes out as the byte itself.
        speed.setResponse("48", 0, 0, null, null);
        assertEquals(Integer.valueOf(72), speed.calcResponse());
        OBDPid coolant = exec.getPidTests().get(2);
        // 0x80 is 128, and 88 is expected, which is 40 less.
        coolant.setResponse("80", 0, 0, null, null);
        assertEquals(Integer.valueOf(88), coolant.calcResponse());

        // A NO DATA reply with no value must mark the PID not good and give null rather than the
        // earlier 72.
        speed.setResponse(null, 0, 0, null, "NO DATA");
        assertFalse(speed.getGoodResponse());
        assertNull(speed.calcResponse());
        // One byte is too short for the two-byte RPM formula, so null is expected, not an
        // exception.
        rpm.setResponse("1A", 0, 0, null, null);
        assertNull(rpm.calcResponse());
        rpm.reset();
        assertNull(rpm.getResponse());
    }

    /**
     * Resets only the first answered.length PidTests and leaves later ones as they were. Each true
     * entry gets 0000, two zero bytes, which even RPM's two-byte formula can use.
     */
    private void answerTests(boolean... answered) {
        for (int i = 0; i < answered.length; ++i) {
            PidTest pid = exec.getPidTests().get(i);
            pid.reset();
            if (answered[i])
                pid.setResponse("0000", 0, 0, null, null);
        }
    }

    @Test
    public void selectPidHeadPicksTheFirstHeadTheAnswersCover() {
        // In binary 15, 3 and 1 are 1111, 0011 and 0001. Each case below leaves fewer tests
        // answered and expects a head with fewer bits.
        answerTests(true, true, true, true);
        assertTrue(manager.selectPidHead());
        assertEquals(15, manager.getHead().getBitmap());

        answerTests(true, true, false, true);
        assertTrue(manager.selectPidHead());
        assertEquals(3, manager.getHead().getBitmap());

        // RPM counts as answered even when it is not.
        answerTests(false, false, false, false);
        assertTrue(manager.selectPidHead());
        assertEquals(1, manager.getHead().getBitmap());
    }

    @Test
    public void aHybridsFuelTypeMakesTheMissingRpmAnswered() {
        PidPreInit fuelType = exec.getPidPreInits().get(1);
        // With RPM unanswered, fuel type 01 must leave it unanswered, while 11 must make
        // selectPidHead mark it good with a value of 0. The return value is not used.
        answerTests(false, true);
        fuelType.setResponse("01", 0, 0, null, null);
        manager.selectPidHead();
        assertFalse(exec.getPidTests().get(0).getGoodResponse());

        fuelType.setResponse("11", 0, 0, null, null);
        manager.selectPidHead();
        assertTrue(exec.getPidTests().get(0).getGoodResponse());
        assertEquals(Integer.valueOf(0), exec.getPidTests().get(0).calcResponse());
    }

    /**
     * Sets the end of the test phase by hand: answers set, phase Test, and mPidIx past the last
     * answered PID. checkPhaseDone must then close the phase to None and leave its verdict in
     * mPhaseResult.
     */
    private ProtocolManager.ProtocolStatus phaseResult(boolean... answered) {
        answerTests(answered);
        manager.mExecPhase = ProtocolManager.ProtocolPhase.Test;
        manager.mPidIx = answered.length;
        manager.checkPhaseDone();
        assertEquals(ProtocolManager.ProtocolPhase.None, manager.mExecPhase);
        return manager.mPhaseResult;
    }

    @Test
    public void checkPhaseDoneTellsAllSomeOrNoneAnswered() {
        assertEquals(ProtocolManager.ProtocolStatus.AllSuccess, phaseResult(true, true, true, true));
        // Two of four answered counts as SomeSuccess, not a failure.
        assertEquals(ProtocolManager.ProtocolStatus.SomeSuccess, phaseResult(true, false, true, false));
        assertEquals(ProtocolManager.ProtocolStatus.AllFailed, phaseResult(false, false, false, false));
    }
}
