package org.brineto.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a classic Bluetooth ELM327 car adapter, which can't be had here, written from what
 * NetworkBT and ProtocolELM do with one. It lives on Robolectric's Bluetooth shadows: discovery
 * finds it, bonding asks for its pin code, and an RFCOMM socket to its serial port profile gets a
 * socket whose streams it serves, answering the ELM327 commands (AT set-up, hex mode/PID
 * requests, replies ended by the ">" prompt) from a simulated car. Tests use it with
 * {@code @Config(shadows = {ElmAdapter.AdapterShadow.class, ElmAdapter.DeviceShadow.class})}.
 */
public class ElmAdapter {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Car car = new Car(1850, 72, 88, 1234, "1D4GP00R55B123456");
    /** The commands received, oldest first. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final BluetoothDevice mDevice;
    private final String mPin;
    private volatile int mLinks;
    private volatile OutputStream mReplies;

    // ELM327 settings, back to their defaults on ATZ.
    private boolean mEcho;
    private boolean mLinefeeds;
    private boolean mSpaces;
    private boolean mSearching;

    /**
     * An adapter in range of the phone, not bonded yet.
     */
    public ElmAdapter(String name, String address, String pin) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setName(name);
        mPin = pin;
        adapterShadow().mInRange.add(this);
        reset();
    }

    /** As if paired before. */
    public void bond() {
        ((ShadowBluetoothDevice) Shadow.extract(mDevice)).setBondState(BluetoothDevice.BOND_BONDED);
        adapterShadow().addBonded(mDevice);
    }

    public boolean isBonded() {
        return mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /** How many RFCOMM links the phone opened to it. */
    public int links() {
        return mLinks;
    }

    /** The adapter loses the link (unplugged): the phone's reads end. */
    public void dropLink() throws IOException {
        OutputStream replies = mReplies;
        if (replies != null)
            replies.close();
    }

    private static AdapterShadow adapterShadow() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter());
    }

    private static ElmAdapter find(String address) {
        for (ElmAdapter elm : adapterShadow().mInRange) {
            if (elm.mDevice.getAddress().equals(address))
                return elm;
        }
        return null;
    }

    private static void broadcast(Intent intent, BluetoothDevice device) {
        if (device != null)
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private BluetoothSocket open(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        if (!SPP_UUID.equals(uuid)) {
            // Nothing listens on that service: connect fails.
            shadow.setConnectException(new IOException("Service discovery failed"));
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
            return socket;
        }
        final InputStream commands = shadow.getOutputStreamSink();
        final OutputStream replies = shadow.getInputStreamFeeder();
        mReplies = replies;
        ++mLinks;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(commands, replies);
            }
        }, "ElmAdapter link");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * Reads commands up to their carriage return and writes each reply with the prompt, until
     * the phone closes its end.
     */
    private void serve(InputStream in, OutputStream out) {
        StringBuilder command = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    // The ELM327 ignores spaces and linefeeds in commands.
                    if (c != ' ' && c != '\n')
                        command.append((char) c);
                    continue;
                }
                String text = command.toString().toUpperCase();
                command.setLength(0);
                commands.add(text);
                String eol = mLinefeeds ? "\r\n" : "\r";
                String reply = (mEcho ? text + eol : "") + answer(text).replace("\r", eol) + eol + eol + ">";
                out.write(reply.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (IOException e) {
            // The link is gone.
        }
    }

    private void reset() {
        mEcho = true;
        mLinefeeds = false;
        mSpaces = true;
        mSearching = true;
    }

    private String answer(String command) {
        if (command.startsWith("AT")) {
            String at = command.substring(2);
            if (at.equals("Z")) {
                reset();
                return "\rELM327 v1.5";
            } else if (at.equals("I")) {
                return "ELM327 v1.5";
            } else if (at.matches("[ELS][01]")) {
                boolean on = at.charAt(1) == '1';
                if (at.charAt(0) == 'E')
                    mEcho = on;
                else if (at.charAt(0) == 'L')
                    mLinefeeds = on;
                else
                    mSpaces = on;
                return "OK";
            } else if (at.matches("SP[0-9A-C]")) {
                mSearching = at.charAt(2) == '0';
                return "OK";
            }
            return "?";
        }
        if (!command.matches("([0-9A-F]{2}){2,}"))
            return "?";
        int mode = Integer.parseInt(command.substring(0, 2), 16);
        int pid = Integer.parseInt(command.substring(2, 4), 16);
        // The first request after an automatic protocol search shows the search.
        String searching = mSearching ? "SEARCHING...\r" : "";
        mSearching = false;
        if (mode == 0x09 && pid == 0x02)
            return searching + vinFrames();
        int[] data = mode == 0x01 ? car.mode01(pid) : null;
        if (data == null)
            return searching + "NO DATA";
        int[] message = new int[data.length + 2];
        message[0] = mode + 0x40;
        message[1] = pid;
        System.arraycopy(data, 0, message, 2, data.length);
        return searching + hex(message, 0, message.length);
    }

    /**
     * The VIN as an ELM327 shows an ISO 15765 (CAN) multi-frame reply: the byte count, then
     * numbered frames of 6 and 7 bytes.
     */
    private String vinFrames() {
        byte[] vin = car.vin.getBytes(StandardCharsets.US_ASCII);
        int[] message = new int[vin.length + 3];
        message[0] = 0x49;
        message[1] = 0x02;
        message[2] = 0x01;
        for (int i = 0; i < vin.length; ++i)
            message[i + 3] = vin[i];
        StringBuilder reply = new StringBuilder(String.format("%03X", message.length));
        for (int start = 0, frame = 0; start < message.length; ++frame) {
            int end = Math.min(message.length, start + (frame == 0 ? 6 : 7));
            reply.append(String.format("\r%X:%s%s", frame & 0xF, mSpaces ? " " : "", hex(message, start, end)));
            start = end;
        }
        return reply.toString();
    }

    private String hex(int[] data, int start, int end) {
        StringBuilder text = new StringBuilder();
        for (int i = start; i < end; ++i)
            text.append(String.format(mSpaces && i > start ? " %02X" : "%02X", data[i]));
        return text.toString();
    }

    /**
     * The phone's adapter: discovery finds the adapters in range.
     */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        final List<ElmAdapter> mInRange = new CopyOnWriteArrayList<>();

        void addBonded(BluetoothDevice device) {
            Set<BluetoothDevice> bonded = getBondedDevices() != null ? new HashSet<>(getBondedDevices()) : new HashSet<BluetoothDevice>();
            bonded.add(device);
            setBondedDevices(bonded);
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED), null);
            for (ElmAdapter elm : mInRange) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_NAME, elm.mDevice.getName());
                broadcast(found, elm.mDevice);
            }
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
            return true;
        }
    }

    /**
     * A remote device: bonding with an adapter in range asks for the pin code and bonds when the
     * phone gave the adapter's; an RFCOMM socket to it is served by the adapter.
     */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice mReal;

        @Implementation
        @Override
        protected boolean createBond() {
            final ElmAdapter elm = find(mReal.getAddress());
            if (elm == null)
                return false;
            setBondState(BluetoothDevice.BOND_BONDING);
            broadcast(bondState(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE), mReal);
            Intent request = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
            request.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN);
            broadcast(request, mReal);
            // Answered after the pairing request has been delivered.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    boolean ok = getPin() != null && new String(getPin(), StandardCharsets.US_ASCII).equals(elm.mPin);
                    int state = ok ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
                    setBondState(state);
                    if (ok)
                        adapterShadow().addBonded(mReal);
                    broadcast(bondState(state, BluetoothDevice.BOND_BONDING), mReal);
                }
            });
            return true;
        }

        private static Intent bondState(int state, int previous) {
            Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
            intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
            return intent;
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            ElmAdapter elm = find(mReal.getAddress());
            if (elm == null)
                throw new IOException("Device not in range");
            return elm.open(uuid);
        }
    }
}
