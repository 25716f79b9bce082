package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BLE device's protocol over NetworkBLE. Requests are ASCII lines ending in '\r', written
 * through sendData; each reply is a line ending in '\r' that comes back as notifications, split
 * anywhere. One request is out at a time.
 * <pre>
 * "MMPP"         mode and PID in hex ("010C")  → "(MM+40)PP" and the data bytes in hex
 *                                                ("410C1AF8"), or "NO DATA"
 * "0902"         the VIN                       → "4902" and the VIN's characters in hex
 * "DI"           the device                    → "DI:serialNo,modeId,boxRemoved (0/1)"; modeId 2 is
 *                                                live, 4 means travel records are stored
 * "DT"           the stored travel records     → "DT:travelId,startTime,endTime,distance" for each
 *                                                (times in epoch seconds, metres), then "DT:END"
 * "DU:travelId"  the last travel the back end holds       → "DU:OK"
 * "DC:travelId"  clear the travels up to and including it → "DC:OK"
 * </pre>
 * Steps: PreInit, the device identity (onVin), Test, then Exec over the chosen head, one sample per
 * pass.
 */
public class ProtocolOBD22 extends ProtocolManager {
    private static final short STEP_PREINIT = 1;
    private static final short STEP_IDENTITY = 2;
    private static final short STEP_TEST = 3;
    private static final short STEP_EXEC = 4;

    private enum Identity {
        None, Info, Vin, Travels,
    }

    /**
     * Runs on the looper of start(), as the base's send timer: replies, timeouts and device
     * commands are handled there.
     */
    private Handler mHandler;
    private final StringBuilder mInLine = new StringBuilder();
    private final LinkedList<String> mCommands = new LinkedList<String>();
    private String mCommandPending;
    private Identity mIdentity = Identity.None;
    private String mSerialNo;
    private int mModeId;
    private boolean mBoxRemoved;
    private JSONArray mTravels;

    private final Runnable mReplyTimeout = new Runnable() {
        @Override
        public void run() {
            mLogService.logFile("protocolOBD22: no reply", true);
            handleLine(null);
        }
    };

    public ProtocolOBD22(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.OBD22;
    }

    /**
     * The last travel id the back end holds (-1: none); the device drops the travels up to it.
     */
    public void setUploadedTravelId(int travelId) {
        queueCommand(String.format("DU:%d", travelId));
    }

    /**
     * The back end holds the travels up to and including travelId; the device clears them.
     */
    public void clearTravelsIncluding(int travelId) {
        queueCommand(String.format("DC:%d", travelId));
    }

    /**
     * Device commands go out in the send loop, before the next PID.
     */
    private void queueCommand(String command) {
        synchronized (mCommands) {
            mCommands.add(command);
        }
    }

    @Override
    public void start() {
        if (mHandler == null)
            mHandler = new Handler(Looper.myLooper());
        super.start();
    }

    @Override
    public void stop(boolean shutDown) {
        mHandler.removeCallbacksAndMessages(null);
        super.stop(shutDown);
    }

    @Override
    protected void startPcl(DeviceItem deviceItem) {
        super.startPcl(deviceItem);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                resetLink();
                setStep(STEP_PREINIT, "PreInit");
                startPhase(ProtocolPhase.PreInit);
            }
        });
    }

    @Override
    protected void stopPcl() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                resetLink();
                resetPhase();
                setStep((short) 0, "");
            }
        });
    }

    private void resetLink() {
        mHandler.removeCallbacks(mReplyTimeout);
        mInLine.setLength(0);
        mResponsePending = false;
        mCommandPending = null;
        mIdentity = Identity.None;
        synchronized (mCommands) {
            mCommands.clear();
        }
    }

    private void setStep(short step, String desc) {
        mLastPclStep = step;
        mLastMaxPclStep = STEP_EXEC;
        mLastPStateDesc = desc;
        notifyState();
    }

    private void send(String line) {
        mHandler.removeCallbacks(mReplyTimeout);
        mHandler.postDelayed(mReplyTimeout, mObdTimeout);
        mNetwork.sendData((line + "\r").getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void sendCommand(OBDPid pid) {
        super.sendCommand(pid);
        synchronized (mCommands) {
            mCommandPending = mCommands.poll();
        }
        // The PID waits for the device command's reply.
        if (mCommandPending != null) {
            send(mCommandPending);
            return;
        }
        mResponsePending = true;
        send(String.format("%02X%02X", pid.getMode(), pid.getPid()));
    }

    @Override
    protected void processInData(byte[] data, int length) {
        final String text = new String(data, 0, length, StandardCharsets.US_ASCII);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mInLine.append(text);
                int end;
                while ((end = mInLine.indexOf("\r")) >= 0) {
                    String line = mInLine.substring(0, end).trim();
                    mInLine.delete(0, end + 1);
                    if (line.length() > 0)
                        handleLine(line);
                }
            }
        });
    }

    @Override
    protected void dataSent(boolean result) {
        // The reply comes as notifications.
    }

    /**
     * One reply line, or null when the reply did not come in time.
     */
    private void handleLine(String line) {
        mHandler.removeCallbacks(mReplyTimeout);
        if (mCommandPending != null) {
            mLogService.logFile(String.format("protocolOBD22: %s -> %s", mCommandPending, line), true);
            mCommandPending = null;
            OBDPid pid = getCurrentPid();
            if (pid != null)
                sendCommand(pid);
        } else if (mIdentity != Identity.None) {
            handleIdentity(line);
        } else if (mResponsePending) {
            mResponsePending = false;
            OBDPid pid = getCurrentPid();
            String data = pid != null && line != null ? parseData(pid, line) : null;
            if (data != null)
                pid.setResponse(data, 0, mEcuProtocolNo, null, line);
            ProtocolPhase phase = mExecPhase;
            if (!scheduleNextCommand())
                phaseEnded(phase);
        }
    }

    private void phaseEnded(ProtocolPhase phase) {
        if (phase == ProtocolPhase.PreInit) {
            mApp.setLastPreInits(new ArrayList<OBDPid>(mExec.getPidPreInits()));
            setStep(STEP_IDENTITY, "Identity");
            mIdentity = Identity.Info;
            send("DI");
        } else if (phase == ProtocolPhase.Test) {
            // Without a head the car gives too little (engine off): test again.
            if (selectPidHead()) {
                setStep(STEP_EXEC, "Exec");
                startPhase(ProtocolPhase.Exec);
            } else {
                startPhase(ProtocolPhase.Test);
            }
        } else if (phase == ProtocolPhase.Exec) {
            collectPids();
            startPhase(ProtocolPhase.Exec);
        }
    }

    /**
     * The identity replies: the device (serial number, mode, box removed), the VIN, and in mode 4
     * the stored travel records. A reply that is missing or does not parse leaves the defaults.
     */
    private void handleIdentity(String line) {
        if (mIdentity == Identity.Info) {
            mSerialNo = "";
            mModeId = 2;
            mBoxRemoved = false;
            parseIdentity(line);
            mIdentity = Identity.Vin;
            send("0902");
        } else if (mIdentity == Identity.Vin) {
            mVin = "";
            mTravels = new JSONArray();
            parseIdentity(line);
            if (mModeId == 4) {
                mIdentity = Identity.Travels;
                send("DT");
            } else {
                identityDone();
            }
        } else if (line == null || !line.startsWith("DT:") || line.equals("DT:END")) {
            identityDone();
        } else {
            mHandler.postDelayed(mReplyTimeout, mObdTimeout);
            parseIdentity(line);
        }
    }

    private void parseIdentity(String line) {
        try {
            if (line != null && line.startsWith("DI:")) {
                String[] parts = line.substring(3).split(",");
                mSerialNo = parts[0];
                mModeId = Integer.parseInt(parts[1]);
                mBoxRemoved = parts[2].equals("1");
            } else if (line != null && line.startsWith("4902")) {
                StringBuilder vin = new StringBuilder();
                for (int i = 4; i + 1 < line.length(); i += 2)
                    vin.append((char) Integer.parseInt(line.substring(i, i + 2), 16));
                mVin = vin.toString();
            } else if (line != null && line.startsWith("DT:")) {
                String[] parts = line.substring(3).split(",");
                JSONObject travel = new JSONObject();
                travel.put("travelId", Integer.parseInt(parts[0]));
                travel.put("startTime", Long.parseLong(parts[1]));
                travel.put("endTime", Long.parseLong(parts[2]));
                travel.put("distance", Integer.parseInt(parts[3]));
                mTravels.put(travel);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException | JSONException e) {
            mLogService.logFile(String.format("protocolOBD22: bad reply %s", line), true);
        }
    }

    private void identityDone() {
        mIdentity = Identity.None;
        final String vin = mVin;
        final String serialNo = mSerialNo;
        final String uuid = mSavedUuidString;
        final boolean boxRemoved = mBoxRemoved;
        final JSONArray travels = mTravels;
        final int modeId = mModeId;
        if (mListener != null) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onVin(ProtocolOBD22.this, vin, serialNo, uuid, boxRemoved, travels, modeId);
                }
            });
        }
        setStep(STEP_TEST, "Test");
        startPhase(ProtocolPhase.Test);
    }
}
