package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

/**
 * ELM327 adapters. After the AT set-up, each PID goes out as its hex mode and PID ("010C\r") and
 * the reply is read up to the adapter's ">" prompt ("41 0C 1A F8"). The exchange runs PreInit,
 * the VIN (mode 09 PID 02), Test and the PID head their answers cover, then Exec again and again,
 * each round sent on as a sample. A phase that no PID answered starts the exchange over at
 * PreInit.
 */
public class ProtocolELM extends ProtocolManager {
    // Reset, echo off, linefeeds off, bus protocol found automatically.
    private static final String[] SETUP_COMMANDS = { "ATZ", "ATE0", "ATL0", "ATSP0" };
    private static final String VIN_COMMAND = "0902";

    /**
     * The steps reported through onStateChange, in order; the ordinal is the step number and
     * Exec (sampling) the last one.
     */
    private enum PclState {
        None, Setup, PreInit, Vin, Test, Exec
    }

    private PclState mState = PclState.None;
    private int mSetupIx;
    private final StringBuilder mReply = new StringBuilder();
    // On the callback handler's looper, so its posts keep their order with the base's.
    private final Handler mHandler;

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // No prompt within the device's timeout: the command got no reply.
            replyDone(null);
        }
    };

    public ProtocolELM(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.ELM;
        mHandler = new Handler(callbackHandler.getLooper());
    }

    @Override
    public void stop(boolean shutDown) {
        super.stop(shutDown);
        haltPcl();
        mState = PclState.None;
    }

    @Override
    protected void startPcl(DeviceItem deviceItem) {
        super.startPcl(deviceItem);
        mSetupIx = 0;
        setState(PclState.Setup);
        sendText(SETUP_COMMANDS[0]);
    }

    @Override
    protected void stopPcl() {
        haltPcl();
        setState(PclState.None);
    }

    private void haltPcl() {
        mHandler.removeCallbacks(mTimeoutTask);
        mResponsePending = false;
        resetPhase();
    }

    private void setState(PclState state) {
        boolean changed = state != mState;
        mState = state;
        if (!changed)
            return;
        mLastStateTime = new Date();
        mLastPclStep = (short) state.ordinal();
        mLastMaxPclStep = (short) PclState.Exec.ordinal();
        mLastPStateDesc = String.format("%s %s", mObdPclType, state);
        notifyState();
    }

    private void startPclPhase(PclState state, ProtocolPhase phase) {
        setState(state);
        startPhase(phase);
        // A phase without PIDs has ended at once.
        if (mExecPhase == ProtocolPhase.None) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    phaseDone(mPhaseResult);
                }
            });
        }
    }

    @Override
    protected void phaseDone(ProtocolStatus phaseResult) {
        if (phaseResult == ProtocolStatus.AllFailed && mState != PclState.None) {
            startPclPhase(PclState.PreInit, ProtocolPhase.PreInit);
        } else if (mState == PclState.PreInit) {
            mApp.setLastPreInits(new ArrayList<OBDPid>(mExec.getPidPreInits()));
            setState(PclState.Vin);
            sendText(VIN_COMMAND);
        } else if (mState == PclState.Test) {
            // Without a head that the answers cover the exchange starts over.
            if (selectPidHead())
                startPclPhase(PclState.Exec, ProtocolPhase.Exec);
            else
                startPclPhase(PclState.PreInit, ProtocolPhase.PreInit);
        } else if (mState == PclState.Exec) {
            collectPids();
            startPclPhase(PclState.Exec, ProtocolPhase.Exec);
        }
    }

    @Override
    protected void sendCommand(OBDPid pid) {
        super.sendCommand(pid);
        sendText(String.format("%02X%02X", pid.getMode(), pid.getPid()));
    }

    private void sendText(String command) {
        mReply.setLength(0);
        mResponsePending = true;
        mHandler.removeCallbacks(mTimeoutTask);
        mHandler.postDelayed(mTimeoutTask, mObdTimeout);
        mNetwork.sendData((command + "\r").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void processInData(byte[] data, int length) {
        // Every manager on the network hears the replies; only the one whose exchange runs
        // takes them.
        if (mState == PclState.None || !mResponsePending)
            return;
        mReply.append(new String(data, 0, length, StandardCharsets.US_ASCII));
        int prompt = mReply.indexOf(">");
        if (prompt >= 0)
            replyDone(mReply.substring(0, prompt));
    }

    @Override
    protected void dataSent(boolean result) {
        // A command that did not go out gets no reply; its timeout moves the exchange on.
        if (!result && mState != PclState.None)
            mLogService.logFile(String.format("%s: send failed", mObdPclType), true);
    }

    /**
     * Takes the reply to the pending command, null when none came.
     */
    private void replyDone(String reply) {
        mHandler.removeCallbacks(mTimeoutTask);
        mResponsePending = false;
        if (mState == PclState.Setup) {
            // A set-up command without a reply is sent again.
            if (reply != null)
                mSetupIx++;
            if (mSetupIx < SETUP_COMMANDS.length)
                sendText(SETUP_COMMANDS[mSetupIx]);
            else
                startPclPhase(PclState.PreInit, ProtocolPhase.PreInit);
        } else if (mState == PclState.Vin) {
            reportVin(reply != null ? parseVin(reply) : "");
            startPclPhase(PclState.Test, ProtocolPhase.Test);
        } else if (mState != PclState.None) {
            OBDPid pid = getCurrentPid();
            if (pid != null && reply != null)
                pid.setResponse(parseData(pid, reply), 0, mEcuProtocolNo, null, reply);
            if (!scheduleNextCommand())
                phaseDone(mPhaseResult);
        }
    }

    /**
     * The adapter's Bluetooth address stands for its serial number.
     */
    private void reportVin(final String vin) {
        mVin = vin;
        mLogService.logFile(String.format("%s: vin %s", mObdPclType, vin), true);
        if (mListener == null)
            return;
        final String serialNo = mSavedUuidString;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onVin(ProtocolELM.this, vin, serialNo, serialNo, false, new JSONArray(), 0);
            }
        });
    }

    /**
     * The VIN's characters from a mode 09 PID 02 reply: one line per message ("49 02 01 00 00
     * 00 31", ...) or, on CAN, numbered frames after the byte count ("014", "0: 49 02 01 31 44
     * 34", "1: 47 50 ..."). Padding zeros are left out.
     */
    private static String parseVin(String reply) {
        StringBuilder vin = new StringBuilder();
        for (String line : reply.split("[\r\n]+")) {
            int colon = line.indexOf(':');
            String hex = line.substring(colon + 1).replace(" ", "");
            if (hex.startsWith("4902"))
                hex = hex.substring(6);
            else if (colon < 0 || !hex.matches("[0-9A-Fa-f]*"))
                continue;
            for (int i = 0; i + 2 <= hex.length(); i += 2) {
                int c = Integer.parseInt(hex.substring(i, i + 2), 16);
                if (c != 0)
                    vin.append((char) c);
            }
        }
        return vin.toString();
    }
}
