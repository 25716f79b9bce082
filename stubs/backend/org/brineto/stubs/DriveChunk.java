package org.brineto.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One drive chunk as the app uploads it to AddDrive4, read by the back-end stand-in. The chunk
 * file is plain text: "key=value" header lines (format, userId, vin, serialNo, deviceMode,
 * driveStartTime, startTime, endTime in epoch milliseconds, finalChunk, boxRemoved, pids as ten
 * ";"-separated mode+PID names, initPids as "name=value" pairs joined by ";"), then one
 * "sample=" line a second: time;latitude;longitude;altitude;course;gpsSpeed (km/h);then the ten
 * PID values, each empty when missing. Format 3 is an OBD chunk; format 5 (GPS only) ends each
 * sample line after the GPS speed.
 */
public class DriveChunk {
    public int userId;
    public int format;
    public String serialNo = "";
    public long driveStartTime;
    public boolean finalChunk;
    public String[] pids = new String[0];
    public final List<String[]> samples = new ArrayList<>();

    static DriveChunk parse(int userId, String text) {
        DriveChunk chunk = new DriveChunk();
        chunk.userId = userId;
        Map<String, String> header = new HashMap<>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("sample")) {
                chunk.samples.add(value.split(";", -1));
                continue;
            }
            header.put(key, value);
        }
        chunk.format = Integer.parseInt(header.getOrDefault("format", "0"));
        chunk.serialNo = header.getOrDefault("serialNo", "");
        chunk.driveStartTime = Long.parseLong(header.getOrDefault("driveStartTime", "0"));
        chunk.finalChunk = Boolean.parseBoolean(header.getOrDefault("finalChunk", "false"));
        chunk.pids = header.getOrDefault("pids", "").split(";", -1);
        return chunk;
    }

    /**
     * The sample's speed in km/h: the OBD speed (PID 010D) where the chunk has it, else the GPS
     * speed; null when neither was measured.
     */
    Double speed(String[] sample) {
        for (int i = 0; i < pids.length; ++i) {
            if ("010D".equalsIgnoreCase(pids[i]) && 6 + i < sample.length && !sample[6 + i].isEmpty())
                return Double.valueOf(sample[6 + i]);
        }
        return sample.length > 5 && !sample[5].isEmpty() ? Double.valueOf(sample[5]) : null;
    }

    /**
     * A drive's result from its chunks: the distance driven (a sample a second), "enerfys" as ten
     * points a kilometre, "enerfyTech" as the mean speed change between samples, and the alarm
     * bits: 1 when the top speed passes 130 km/h, 2 for an insured user past 100 enerfys, with
     * "insuranceCost" half a unit an enerfy.
     */
    static JSONObject result(List<DriveChunk> drive, boolean insured) throws JSONException {
        double distanceKm = 0, change = 0, maxSpeed = 0;
        int samples = 0, changes = 0;
        for (DriveChunk chunk : drive) {
            Double previous = null;
            for (String[] sample : chunk.samples) {
                Double speed = chunk.speed(sample);
                ++samples;
                if (speed == null)
                    continue;
                distanceKm += speed / 3600.0;
                maxSpeed = Math.max(maxSpeed, speed);
                if (previous != null) {
                    change += Math.abs(speed - previous);
                    ++changes;
                }
                previous = speed;
            }
        }
        double enerfys = Math.round(distanceKm * 1000.0) / 100.0;
        int alarm = (maxSpeed > 130 ? 1 : 0) | (insured && enerfys > 100 ? 2 : 0);
        JSONObject result = new JSONObject();
        result.put("enerfys", enerfys);
        result.put("enerfyTech", changes > 0 ? Math.round(change / changes * 100.0) / 100.0 : 0.0);
        result.put("distance", Math.round(distanceKm * 1000.0) / 1000.0);
        result.put("samples", samples);
        result.put("maxSpeed", maxSpeed);
        result.put("alarm", alarm);
        result.put("insuranceCost", Math.round(enerfys * 50.0) / 100.0);
        result.put("driveStartTime", drive.get(0).driveStartTime);
        result.put("chunks", drive.size());
        return result;
    }
}
