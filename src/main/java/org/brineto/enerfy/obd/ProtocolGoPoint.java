package org.brineto.enerfy.obd;

import android.content.Context;
import android.os.Handler;

/**
 * GoPoint adapters: the ELM exchange (AT set-up, hex mode/PID requests) under their own protocol
 * type.
 */
public class ProtocolGoPoint extends ProtocolELM {
    public ProtocolGoPoint(Context context, NetworkManager network, OBDLogService logService, int driveMode, OBDExecution exec, Handler callbackHandler) {
        super(context, network, logService, driveMode, exec, callbackHandler);
        mObdPclType = DeviceItem.ProtocolType.GoPoint;
    }
}
