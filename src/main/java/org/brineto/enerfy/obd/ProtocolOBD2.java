package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

import java.io.Serializable;

public class ProtocolOBD2 extends ProtocolManager {
    public ProtocolOBD2(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.OBD2;
    }

    public static class PidEntry implements Serializable {
    }

    @Override
    protected void processInData(byte[] data, int length) {
    }

    @Override
    protected void dataSent(boolean result) {
    }
}
