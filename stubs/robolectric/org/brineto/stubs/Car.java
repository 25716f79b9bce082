package org.brineto.stubs;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simulated car answering mode 01 PIDs for the adapter stand-ins (ElmAdapter, BleObdDevice):
 * the values its ECU gives, the PIDs it supports, and their data bytes as OBD-II encodes them.
 */
public class Car {
    public volatile int rpm;
    public volatile int speed; // km/h
    public volatile int coolant; // °C
    public volatile int maf; // hundredths of g/s
    public volatile int fuelType = 1; // 1 gasoline, 0x11..0x16 hybrids
    public volatile String vin;
    public final Set<Integer> pids = ConcurrentHashMap.newKeySet();

    public Car(int rpm, int speed, int coolant, int maf, String vin) {
        this.rpm = rpm;
        this.speed = speed;
        this.coolant = coolant;
        this.maf = maf;
        this.vin = vin;
        pids.addAll(Arrays.asList(0x05, 0x0C, 0x0D, 0x10, 0x51));
    }

    /**
     * The data bytes of a mode 01 PID, null when the car does not support it.
     */
    public int[] mode01(int pid) {
        if (pid % 0x20 == 0) {
            // Supported PIDs pid+1..pid+0x20; the last bit says whether the next range exists.
            long bits = 0;
            for (int i = 1; i <= 0x20; ++i) {
                if (pids.contains(pid + i) || (i == 0x20 && maxPid() > pid + 0x20))
                    bits |= 1L << (0x20 - i);
            }
            return pid == 0 || maxPid() > pid ? bytes(bits, 4) : null;
        }
        if (!pids.contains(pid))
            return null;
        switch (pid) {
            case 0x05: return bytes(coolant + 40, 1);
            case 0x0C: return bytes(rpm * 4, 2);
            case 0x0D: return bytes(speed, 1);
            case 0x10: return bytes(maf, 2);
            case 0x51: return bytes(fuelType, 1);
            default: return null;
        }
    }

    private int maxPid() {
        int max = 0;
        for (int pid : pids)
            max = Math.max(max, pid);
        return max;
    }

    private static int[] bytes(long value, int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; ++i)
            result[i] = (int) (value >> (8 * (count - 1 - i))) & 0xFF;
        return result;
    }
}
