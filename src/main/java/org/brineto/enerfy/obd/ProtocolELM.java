package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

public class ProtocolELM extends ProtocolManager {
    public ProtocolELM(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.ELM;
    }

    @Override
    protected void processInData(byte[] data, int length) {
    }

    @Override
    protected void dataSent(boolean result) {
    }
}
