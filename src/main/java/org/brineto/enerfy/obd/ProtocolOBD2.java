package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;

/**
 * OBD2 adapters: the ELM exchange (AT set-up, hex mode/PID requests) under their own protocol
 * type.
 */
public class ProtocolOBD2 extends ProtocolELM {
    public ProtocolOBD2(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.OBD2;
    }

    /**
     * One PID of the PID dictionary (filesDir/pidDic2.plist, a HashMap of these) that Drive
     * reads back.
     */
    public static class PidEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public int mode;
        public int pid;
    }
}
