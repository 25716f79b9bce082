package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

public class ProtocolOBD22 extends ProtocolManager {
    public ProtocolOBD22(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.OBD22;
    }

    public void setUploadedTravelId(int travelId) {
    }

    public void clearTravelsIncluding(int travelId) {
    }

    @Override
    protected void processInData(byte[] data, int length) {
    }

    @Override
    protected void dataSent(boolean result) {
    }
}
