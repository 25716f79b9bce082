/*
 * Drives an OBD request and reply cycle over a NetworkManager. It listens for network events, and
 * when a device of the matching protocol type connects, it resets its state and starts the
 * protocol; subclasses parse the incoming bytes and react to send results. Requests are paced by
 * one Handler message, MSG_SEND_TIMER, which sends the PID at mPidIx in the list chosen by the
 * current phase (pre-init, test or exec). scheduleNextCommand advances or retries that index, and
 * checkPhaseDone closes a phase with a summary status. selectPidHead picks the exec PID group from
 * the test replies, and collectPids turns that group's answers into a SampleItem; every listener
 * call in this class is posted to mCallbackHandler rather than made directly.
 */
package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.brineto.enerfy.EnerfyApp;

/**
 * Subclasses supply processInData and dataSent and may override sendCommand, startPcl, stopPcl and
 * phaseDone, whose base versions only stamp the send time, reset the phase state, or do nothing.
 */
public abstract class ProtocolManager {
	protected static final String TAG = "OBDService";
    /**
     * The only message code MsgHandler handles; every reschedule removes any pending one first, so
     * at most one send is queued at a time.
     */
    protected static final int MSG_SEND_TIMER = 1;
    protected static final int MAX_RETRY_COUNT = 3;
    
    /**
     * Indexed by OBD mode number: MAX_PID_COUNT[1] is 0xFF (255), modes 2 to 9 get 0x10 (16), and
     * mode 0 gets 0.
     */
    protected static final int[] MAX_PID_COUNT = {
        0x00,   // mode 00
        0xFF,   // mode 01
        0x10,   // mode 02
        0x10,   // mode 03
        0x10,   // mode 04
        0x10,   // mode 05
        0x10,   // mode 06
        0x10,   // mode 07
        0x10,   // mode 08
        0x10,   // mode 09
    };
    
    /**
     * Each callback receives the calling manager as its first argument, so one listener can tell
     * several managers apart.
     */
    public interface ProtocolListener {
        int isElectricCheck(ProtocolManager protMan, String serialNo, String devUuid);
    	void onTemporaryDown(ProtocolManager protMan, DeviceItem.NetworkType netType);
        void onLostContact(ProtocolManager protMan, DeviceItem.NetworkType netType);
        void onConnect(ProtocolManager protMan, DeviceItem.NetworkType netType, DeviceItem deviceItem);
        void onConnectFailed(ProtocolManager protMan, DeviceItem.NetworkType netType, Exception ex);
        void onVin(ProtocolManager protMan, String vin, String serialNo, String devUuid, boolean boxRemoved, JSONArray travels, int modeId);
        void onSample(ProtocolManager protMan, SampleItem item);
        void onStateChange(ProtocolManager protMan, DeviceItem.NetworkType netType, DeviceItem deviceItem, String nStateDesc, short nState, short maxNState, DeviceItem.ProtocolType protType, short pclType, String pStateDesc, short pState, short maxPState);
    }

    /**
     * None means no phase is running; getCurrentPids maps each other value to its own PID list.
     */
    public enum ProtocolPhase {
        None, PreInit, Test, Exec,
    }
    
    /**
     * Set by checkPhaseDone when a phase finishes: AllSuccess when no PID failed, AllFailed when
     * none succeeded, SomeSuccess otherwise; it stays None until the first phase completes.
     */
    public enum ProtocolStatus {
        None, AllSuccess, AllFailed, SomeSuccess,
    }

    protected class ScheduleResult {
        public ScheduleResult(boolean result, int interval) {
            this.result = result;
            this.interval = interval;
        }
        
        public boolean result;
        public int interval;
    }

    protected ProtocolListener mListener;
    protected Context mContext;
    protected EnerfyApp mApp;
    protected DeviceItem.ProtocolType mObdPclType;
    protected NetworkManager mNetwork;
    protected DeviceItem.NetworkType mNetworkType;
    protected Handler mCallbackHandler;
    /**
     * Starts at 2000 and is replaced by the connected device's own timeout in startPcl.
     */
    protected int mObdTimeout;
    protected int mDriveMode;
    protected ProtocolPhase mExecPhase;
    protected ProtocolStatus mPhaseResult;
    protected OBDExecution mExec;
    /**
     * Index into mExec.getPidHeads() that getHead reads; selectPidHead sets it and setExec resets
     * it to 0.
     */
    protected int mHeadIx;
    /**
     * Position in the current phase's PID list; getCurrentPid returns null once it reaches the
     * list size, and every phase start or end sets it back to 0.
     */
    protected int mPidIx;
    protected Date mLastStateTime;
    protected Date mStartInitTime;
    /**
     * scheduleNextCommand subtracts the time since this moment from a PID's delay.
     */
    protected Date mLastSendTime;
    protected boolean mResponsePending;
    protected boolean mStreamingData;
    protected String mVin;
    /**
     * Keeps the UUID of the most recent device that connected with the matching protocol type.
     */
    protected String mSavedUuidString;
    
	/**
	 * Toggle state for simulateHybridVehicle: the current fail flag and the moment it last
	 * flipped.
	 */
	private boolean mHybridFailMode;
	private Date mHybridStartTime;
	/**
	 * Passed as the pclType argument of every onStateChange callback.
	 */
	protected short mEcuProtocolNo;
	protected short mEcuProtocolIx;
	protected OBDLogService mLogService;


    /**
     * Created in start with the Looper of the thread that calls start, so sendTimer runs on that
     * thread.
     */
    private Handler mMsgHandler;
    
    private class MsgHandler implements Handler.Callback {
        /**
         * A null PID means the index has passed the list end or no phase is running; the timer
         * then only logs and sends nothing.
         */
        private void sendTimer() {
            OBDPid pid = getCurrentPid();
            if (pid == null) {
                Log.d(TAG, "[BUG]");
                return;
            }
            sendCommand(pid);
        }
    
        @Override
        public boolean handleMessage(Message msg) {
            // Returning false for other codes lets Handler fall back to its own handleMessage.
            if (msg.what == MSG_SEND_TIMER) {
                sendTimer();
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Snapshot of the last network and protocol state; each onStateChange repeats all of it, so
     * listeners always see both halves together.
     */
    protected DeviceItem mLastDevice;
    protected short mLastNState;
    protected String mLastNStateDesc;
    protected short mLastNetStep;
    protected short mLastMaxNetStep;
    protected short mLastPState;
    protected String mLastPStateDesc;
    protected short mLastPclStep;
    protected short mLastMaxPclStep;
    
    /**
     * Adapter from NetworkManager events to this manager; start registers it and stop removes it.
     */
    private NetworkManager.NetworkListener mNetworkListener = new NetworkManager.NetworkListener() {

		@Override
        public void onConnect(NetworkManager netMan, final DeviceItem deviceItem) {
            Log.d(TAG, String.format("NetworkListener::onConnect: %s - %s", mObdPclType.toString(), deviceItem.getProtocolType().toString()));
            // Connects for a device of another protocol type are ignored, so this manager neither
            // records nor starts on that device.
            if (mObdPclType != deviceItem.getProtocolType()) return;
            mLastDevice = deviceItem;
            if (mLastDevice != null) {
            	mSavedUuidString = mLastDevice.getUuidString();
            }
            mLogService.logFile(String.format("networkListener:onConnect %s", deviceItem.getDeviceName()), true);
            if (mListener != null) {
                // onConnect is posted before startPcl runs, so on the same handler the listener
                // sees onConnect before startPcl's onTemporaryDown.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnect(ProtocolManager.this, mNetworkType, deviceItem);
                    }
                });
            }
            startPcl(deviceItem);
        }

        @Override
        public void onConnectFailed(NetworkManager netMan, final Exception ex) {
        	mLogService.logFile(String.format("networkListener:onConnectFailed %s", ex.toString()), true);
            if (mListener != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnectFailed(ProtocolManager.this, mNetworkType, ex);
                    }
                });
            }
        }

        @Override
        public void onLostContact(NetworkManager netMan, final Exception ex) {
        	mLogService.logFile(String.format("networkListener:onLostContact %s", ex.toString()), true);
            if (mListener != null) {
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onLostContact(ProtocolManager.this, mNetworkType);
                    }
                });
            }
            // Runs after the lost-contact notice is posted; the base stopPcl does nothing.
            stopPcl();
        }

        @Override
        public void onDebugMessage(NetworkManager netMan, String debugMessage) {
        	mLogService.logFile(debugMessage, true);
        }

        @Override
        public void onStateChange(NetworkManager netMan, DeviceItem.NetworkType netType, final DeviceItem deviceItem, String descStr, short netStep, short maxNetStep) {
            mLastNetStep = netStep;
            mLastMaxNetStep = maxNetStep;
            if (mListener != null) {
                // The runnable reads the mLast fields when it runs, not when it is posted, so any
                // change made in between is what the listener receives.
                mCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onStateChange(ProtocolManager.this, mNetworkType, deviceItem, mLastNStateDesc, mLastNetStep, mLastMaxNetStep, mObdPclType, mEcuProtocolNo, mLastPStateDesc, mLastPclStep, mLastMaxPclStep);
                    }
                });
            }
        }

        @Override
        public void onReceive(NetworkManager netMan, byte[] data, int length) {
            // Raw bytes go straight to the subclass parser on the network callback's thread;
            // length gives the count of valid bytes in data.
            processInData(data, length);
        }

        @Override
        public void onSent(NetworkManager netMan, boolean result) {
            dataSent(result);
        }
    };

    public ProtocolManager(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
    	// Only the application context is kept; the message handler is not created until start.
    	mContext = context.getApplicationContext();
    	mApp = EnerfyApp.getSingleton(mContext);
    	mObdPclType = DeviceItem.ProtocolType.OBD2;
    	mLogService = logService;
    	mNetwork = network;
    	mNetworkType = network.getNetworkType();
    	mCallbackHandler = callbackHandler;
    	mObdTimeout = 2000;
        mDriveMode = driveMode;
        mExecPhase = ProtocolPhase.None;
        mPhaseResult = ProtocolStatus.None;
        mExec = exec;
        mHeadIx = 0;
        mPidIx = 0;
        mLastStateTime = new Date();
        mStartInitTime = new Date();
        mLastSendTime = new Date();
        mResponsePending = false;
        mStreamingData = false;
        mVin = "";
        mLastDevice = null;
        mLastNState = 0;
        mLastNStateDesc = "";
        mLastNetStep = 0;
        mLastMaxNetStep = 0;
        mLastPState = 0;
        mLastPStateDesc = "";
        mLastPclStep = 0;
        mLastMaxPclStep = 0;
    }

    public DeviceItem.ProtocolType getObdProtocolType() {
    	return mObdPclType;
    }
    
    public void setProtocolListener(ProtocolListener protClient) {
        mListener = protClient;
    }
    
    public OBDExecution getExec() {
        return mExec;
    }
    
    /**
     * Ignored while a phase is running, so the PID lists cannot change under mPidIx; a new
     * execution always starts at header 0.
     */
    public void setExec(OBDExecution exec) {
        if (mExecPhase == ProtocolPhase.None) {
            mExec = exec;
            mHeadIx = 0;
        }
    }

    public PidHead getHead() {
        // Assumes mHeadIx is a valid index into the current execution's header list; returns null
        // only when no execution is set.
        if (mExec != null) {
            return mExec.getPidHeads().get(mHeadIx);
        } else {
            return null;
        }
    }

    public void start() {
        // The handler is reused across restarts; the listener is registered before the network
        // starts, so early events reach it.
        if (mMsgHandler == null) {
            mMsgHandler = new Handler(new MsgHandler());
        }
        mNetwork.addNetworkListener(mNetworkListener);
        mNetwork.start();
    }

    public void stop(boolean shutDown) {
        // Cancels any queued send before detaching from the network, so no timer fires after stop;
        // shutDown is passed through unchanged.
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mNetwork.removeNetworkListener(mNetworkListener);
        mNetwork.stop(shutDown);
    }
    
    protected void notifyState() {
        if (mListener == null)
            return;
        // Device, protocol description and step are copied now, while the network fields and
        // mLastMaxPclStep are read when the runnable runs.
        final DeviceItem device = mLastDevice;
        final String pStateDesc = mLastPStateDesc;
        final short pclStep = mLastPclStep;
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onStateChange(ProtocolManager.this, mNetworkType, device, mLastNStateDesc, mLastNetStep, mLastMaxNetStep,
                        mObdPclType, mEcuProtocolNo, pStateDesc, pclStep, mLastMaxPclStep);
            }
        });
    }

    /**
     * The data bytes as hex after the reply's mode (+0x40) and PID, e.g. "1AF8" from
     * "41 0C 1A F8"; null for "NO DATA", "?" and other replies without them.
     */
    protected static String parseData(OBDPid pid, String reply) {
        // Mode 0x01 with PID 0x0D gives the header "410D"; spaces are stripped and letters
        // upper-cased, so "41 0d 32" yields "32", and the first matching line wins.
        String head = String.format("%02X%02X", pid.getMode() + 0x40, pid.getPid());
        for (String line : reply.split("[\r\n]+")) {
            String hex = line.replace(" ", "").toUpperCase();
            if (hex.startsWith(head))
                return hex.substring(head.length());
        }
        return null;
    }

    protected abstract void processInData(byte[] data, int length);

    /**
     * Called with the network's result for each send.
     */
    protected abstract void dataSent(boolean result);

    protected void stopPcl() {
    }
    
    /**
     * Resets the phase machine for a new connection: it takes the device's timeout, reports a
     * temporary down, clears the pending flag, phase and result, and cancels any queued send.
     */
    protected void startPcl(DeviceItem deviceItem) {
        mObdTimeout = deviceItem.getObdTimeout();
        if (mListener != null) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTemporaryDown(ProtocolManager.this, mNetworkType);
                }
            });
        }
        mStartInitTime = new Date();
        mResponsePending = false;
        mExecPhase = ProtocolPhase.None;
        mPhaseResult = ProtocolStatus.None;
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
    }
    
    /**
     * Returns null in phase None or when no header is available; checkPhaseDone treats a null list
     * as a failed phase.
     */
    protected List<? extends OBDPid>  getCurrentPids() {
        List<? extends OBDPid> pids;
        if (mExecPhase == ProtocolPhase.PreInit) {
            pids = mExec.getPidPreInits();
        } else if (mExecPhase == ProtocolPhase.Test) {
            pids = mExec.getPidTests();
        } else if (mExecPhase == ProtocolPhase.Exec) {
            PidHead head = getHead();
            if (head != null) {
                pids = head.getPids();
            } else {
                pids = null;
            }
        } else {
            pids = null;
        }
        return pids;
    }

    protected OBDPid getCurrentPid() {
        List<? extends OBDPid> pids = getCurrentPids();
        if (pids == null || mPidIx >= pids.size()) {
            return null;
        } else {
            return pids.get(mPidIx);
        }
    }

    /**
     * The base version only stamps the send time; an override that skips this call leaves the next
     * delay measured from an earlier send.
     */
    protected void  sendCommand(OBDPid pid) { // called via Handler
        mLastSendTime = new Date();
    }
    
    /**
     * Moves past the current PID when it answered well or has used up its tries; otherwise it
     * raises the PID's try count so the same PID is sent again. Returns false when there is no
     * current PID or when this step ended the phase.
     */
    protected boolean scheduleNextCommand() {
        OBDPid pid = getCurrentPid();
        if (pid == null) {
            return false;
        }
        boolean pidInc;
        if (pid.getGoodResponse()) {
            pidInc = true;
            mPidIx++;
        } else {
            pidInc = false;
            pid.setTryIx(pid.getTryIx()+1);
            if (pid.getTryIx() >= pid.getTryCount()) {
                pidInc = true;
                mPidIx++;
            }
        }
        // May set the phase to None once the index passes the list end, which stops scheduling
        // here.
        checkPhaseDone();
        if (mExecPhase == ProtocolPhase.None) {
            return false;
        }
        int nextDelay;
        if (pidInc) {
            // When moving on, the wait is the PID's delay minus the time since the last send: with
            // a delay of 200 and 150 elapsed it waits 50, with 250 elapsed it waits 0. A retry
            // waits a fixed 20.
            long elapsedTime = new Date().getTime() - mLastSendTime.getTime();
            nextDelay = (int) (pid.getDelay() - elapsedTime);
            if (nextDelay < 0) nextDelay = 0;
        } else {
            nextDelay = 20;
        }
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_SEND_TIMER, nextDelay);
        return true;
    }

    /**
     * Flips the fail flag whenever more than 5000 ms have passed since the last flip and returns
     * true in the non-failing half; the first call starts the clock and returns true.
     */
    private boolean simulateHybridVehicle() {
    	int interval = 5000;
        Date now = new Date();
        if (mHybridStartTime == null) {
        	mHybridStartTime = now;
        }
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(mHybridStartTime);
        startDate.add(Calendar.MILLISECOND, interval);
        Date endDate = startDate.getTime();
        if(now.getTime() > endDate.getTime()) {
	        this.mHybridFailMode = !this.mHybridFailMode;
	        this.mHybridStartTime = now;
        }
        return !this.mHybridFailMode;
	}

	/**
	 * Stores each PID's calculated value at its list position and also copies mode 01 PIDs 0x0C
	 * and 0x0D into rpm and speed. Positions beyond the sample's ten slots are dropped by
	 * setPidValue.
	 */
	protected void collectPids() {
        PidHead head = getHead();
        List<PidBody> pids;
        if (head != null) {
            pids = head.getPids();
        } else {
            pids = Collections.emptyList();
        }
        boolean allMissing = true;
        Date timestamp = new Date();
        SampleItem item = new SampleItem(timestamp);
        
        for (int j=0; j<pids.size(); j++) {
            PidBody body = pids.get(j);
            Integer response = body.calcResponse();
            if (response != null) {
                allMissing = false;
            }
            item.setPidValue(response, j);
            
            if (body.getMode() == 0x01 && body.getPid() == 0x0C) {
                item.setRpm(response);
            }
            
            if (body.getMode() == 0x01 && body.getPid() == 0x0D){
                item.setSpeed(response);
            }
        }
        
        // Posted only when at least one PID produced a value, so a round with no values yields no
        // onSample.
        if (mListener != null && !allMissing) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onSample(ProtocolManager.this, item);
                }
            });
        }
    }

    /**
     * Hook for subclasses; in this class it is called only from checkPhaseDone, and only when the
     * phase has no PID list.
     */
    protected void phaseDone(ProtocolStatus phaseResult) {
    }

    /**
     * Drops to None without calling checkPhaseDone, changing mPhaseResult, or cancelling a queued
     * send.
     */
    protected void resetPhase() {
        ProtocolPhase phase = ProtocolPhase.None;
        Log.d(TAG, String.format("New phase: %d", phase.ordinal()));
        mExecPhase = phase;
        mPidIx = 0;
    }
    
    /**
     * Restarting the phase that is already running does nothing. Otherwise checkPhaseDone runs
     * first at index 0: a null list ends the phase as failed, and an empty list ends at once with
     * AllSuccess because no PID failed. Only a non-empty list has its PIDs reset and gets a first
     * send 50 ms later.
     */
    protected void startPhase(ProtocolPhase phase) {
        if (phase == mExecPhase) return;    // already running
        Log.d(TAG, String.format("!!New phase: %d", phase.ordinal()));
        mLogService.logFile(String.format("protocolManager:startPhase %d", phase.ordinal()), false);
        mExecPhase = phase;
        mPidIx = 0;
        checkPhaseDone();
        if (mExecPhase == ProtocolPhase.None) return;
        List<? extends OBDPid> pids = getCurrentPids();
        for (OBDPid pid : pids) {
            pid.reset();
        }
        mMsgHandler.removeMessages(MSG_SEND_TIMER);
        mMsgHandler.sendEmptyMessageDelayed(MSG_SEND_TIMER, 50);
    }

    protected void checkPhaseDone() {
        List<? extends OBDPid> pids = getCurrentPids();
        if (pids == null) {
            mPidIx = 0;
            mExecPhase = ProtocolPhase.None;
            phaseDone(ProtocolStatus.AllFailed);
            return;
        }
        // With four PIDs of which three answered well, the summary is SomeSuccess; the phase only
        // closes once mPidIx has passed the last PID.
        if (mPidIx < pids.size()) {
            // not finished yet
            return;
        }
        int goodCnt = 0;
        int badCnt = 0;
        for (OBDPid pid : pids) {
            if (pid.getGoodResponse()) {
                goodCnt++;
            } else {
                badCnt++;
            }
        }
        ProtocolStatus status = ProtocolStatus.SomeSuccess;
        if (badCnt == 0) {
            status = ProtocolStatus.AllSuccess;
        } else if (goodCnt == 0) {
            status = ProtocolStatus.AllFailed;
        }
        mPidIx = 0;
        mExecPhase = ProtocolPhase.None;
        // Completing normally records the result but does not call phaseDone.
        mPhaseResult = status;
    }

    /*
     * Select the PID header whose bitmap is fully covered by the bits of the test PIDs
     * that responded; the RPM PID 0x0C always counts as supported.
     *
     * @return true if a matching PID header was found
     */
    protected boolean selectPidHead() {
    	// Check the fuel type (PID 0x51) for a hybrid vehicle
        List<PidPreInit> bodies = mExec.getPidPreInits();
        for (PidPreInit body : bodies) {
            if (body.getMode() == 1 && body.getPid() == 0x51 && body.getGoodResponse()) {
            	Integer pid51 = body.calcResponse();
            	if(pid51 == null) pid51 = 0;
				// Only values 0x11 through 0x16 trigger the override; a good 0x51 reply whose
				// calculation yields null is taken as 0 and does not.
				if(pid51 >= 0x11 && pid51 <= 0x16) {
		            List<PidTest> testPids = mExec.getPidTests();
		            for (PidTest testPid : testPids) {
		                if (testPid.getMode() == 1 && testPid.getPid() == 0x0C && !testPid.getGoodResponse()) {
		                	// treat the missing RPM response as answered
		                	testPid.setResponse("0000", 0, 0, null, null);
		                }
		            }
				}
            }
        }
        
        // collect the bits of the responding test PIDs
        int responseBitmap = 0;
        List<PidTest> testPids = mExec.getPidTests();
        for (PidTest testPid : testPids) {
            if (testPid.getMode() == 1 && testPid.getPid() == 0x0C) {
                responseBitmap |= testPid.getBit();
            } else {
                if (testPid.getGoodResponse()) {
                    responseBitmap |= testPid.getBit();
                }
            }
        }

        // find the first PID header covered by the bitmap
        mHeadIx = 0;
        boolean result = false;
        // The first match wins, so list order sets priority; with no match mHeadIx stays 0 and
        // false is returned.
        for (int j=0; j<mExec.getPidHeads().size(); j++) {
            PidHead head = mExec.getPidHeads().get(j);
            // A header matches when every one of its bits is set in responseBitmap: header 0b0110
            // matches responses 0b0111 but not 0b0101, and a header with bitmap 0 always matches.
            if ((head.getBitmap() & responseBitmap) == head.getBitmap()) {
                mHeadIx = j;
                result = true;
                break;
            }
        }
        return result;
    }
}
