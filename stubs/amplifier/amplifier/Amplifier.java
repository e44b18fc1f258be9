// A stand-in for the amplifier, written from the app's protocol (PROTOCOL.md: the frames as BTService
// writes and parses them). It plays the device under Robolectric's Bluetooth shadows.
package amplifier;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dsp.core.params.DspParams;
import app.dsp.core.util.VolumeCodec;

import com.bravevel.ads_psd8.service.Crc16;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The amplifier. It advertises while it has no link, accepts a GATT connection, offers service ae00
 * (ae01 write, ae02 notify) and answers each frame the app writes with notifications, posted to the
 * main looper. Every answer is computed from what it holds: its pages, input, DSP mode, a small USB
 * media tree and a play state. It records every frame it receives.
 */
public class Amplifier {

    public static final String ADDRESS = "A4:C1:38:10:70:01";
    public static final String NAME = "Amplifier";

    static final UUID SERVICE = uuid(0xAE00), TX = uuid(0xAE01), RX = uuid(0xAE02), CCC = uuid(0x2902);

    static final int PAGE_INPUT_SELECT = 0x0613, PAGE_MODE = 0x061B, PAGE_INPUT = 0x0621;

    // ---- settings (plain fields; a test may change them at any time)

    /** The id it answers the id check with; the app accepts 0x1070 only. */
    public int id = 0x1070;
    /** USB media present; false removes it. */
    public boolean media = true;
    /** The input: 2 BT, 3 Level-H, 4 Level-L, 7 USB. A write of page 0x0613 moves it. */
    public int input = 3;
    /** The DSP mode, 1..8. Command 0x01 moves it. */
    public int mode = 1;
    /** How long it takes to answer a frame, in ms of main-looper time. */
    public volatile long latencyMs = 0;

    // ---- play state

    public boolean playing = false;
    /** The current track, 0-based in listing order (the order of tracks()). */
    public int track = 1;
    /** The play mode byte, reported as it is. */
    public int playMode = 0;
    public boolean repeatOne = false;
    private long playedMs;
    private long clock = SystemClock.uptimeMillis();

    /** Page values by page number (the wire carries the number less one). */
    private final Map<Integer, Integer> pages = new HashMap<>();

    /** A folder (children not null) or a track (seconds: its length, minutes and seconds below 16). */
    private record Entry(String name, int cluster, int seconds, List<Entry> children) {
    }

    private int nextCluster = 0x0100;
    /** Folders in listing order: the root, then each folder in the order it is announced. */
    private final List<Entry> folders = new ArrayList<>();
    /** Tracks in listing order. */
    private final List<Entry> tracks = new ArrayList<>();

    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rx;

    public Amplifier() {
        folders.add(folder("ROOT",
                folder("Pop", song("Sunrise.mp3", 3, 12), song("\u591C\u66F2.flac", 4, 5),
                        song("Rain.wav", 2, 9), song("City Lights.mp3", 3, 14),
                        song("Ocean.wma", 5, 1), song("Morning.ape", 4, 11)),
                folder("Jazz", folder("Live"), song("Blue Hour.mp3", 6, 2),
                        song("Late Train.flac", 5, 13), song("Smoke.wav", 3, 3),
                        song("Velvet.mp3", 4, 8), song("Night Walk.mp3", 7, 0)),
                song("Intro.mp3", 1, 5)));
        for (int i = 0; i < folders.size(); i++) {
            for (Entry e : folders.get(i).children) {
                (e.children != null ? folders : tracks).add(e);
            }
        }
        for (int page : DspParams.addrA) pages.put(page, VolumeCodec.encode(false, 50));
        for (int page : DspParams.addrB) pages.put(page, VolumeCodec.encode(false, 70));

        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(advertise);
    }

    // ---- what tests read

    /** Every frame received (CRC checked), oldest first. */
    public List<byte[]> frames() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The number of frames received with this command. */
    public int count(int cmd) {
        int n = 0;
        for (byte[] f : frames()) if ((f[2] & 0xFF) == cmd) n++;
        return n;
    }

    /** The value of a page (by page number, as MainActivity names them). */
    public int page(int page) {
        if (page == PAGE_INPUT) return input;
        if (page == PAGE_MODE) return mode;
        Integer v = pages.get(page);
        return v == null ? 0 : v;
    }

    /** Sets a page as a write from the app does (page 0x0613 moves the input). */
    public void setPage(int page, int value) {
        pages.put(page, value);
        if (page == PAGE_INPUT_SELECT && (value == 2 || value == 3 || value == 4 || value == 7)) input = value;
    }

    /** Track names in listing order. */
    public List<String> tracks() {
        List<String> names = new ArrayList<>();
        for (Entry t : tracks) names.add(t.name);
        return names;
    }

    /** Folder names in listing order, the root ("ROOT") first. */
    public List<String> folders() {
        List<String> names = new ArrayList<>();
        for (Entry f : folders) names.add(f.name);
        return names;
    }

    /** True while a GATT link is up. */
    public boolean linked() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** Drops the link, as a device going out of range does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    /** Stops advertising and answering (the host's end of a run). */
    public void detach() {
        main.removeCallbacksAndMessages(null);
        gatt = null;
    }

    // ---- the link

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!linked()) {
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -48, new byte[0]);
                }
            }
            main.postDelayed(this, 200);
        }
    };

    private void accept(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(link);

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(rx);

        // BTService keeps its gatt only when connectGatt returns, so the link comes up a moment later.
        main.post(() -> {
            if (g == gatt && !shadowOf(g).isClosed()) shadowOf(g).notifyConnection(ADDRESS);
        });
    }

    /** Sits between the gatt and the app's callback, to see what the app writes. */
    private final BluetoothGattCallback link = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, state);
                return;
            }
            // Robolectric reports a disconnect inside gatt.disconnect(); Android reports it later,
            // and not at all once the gatt is closed.
            main.post(() -> {
                if (!shadowOf(g).isClosed()) app.onConnectionStateChange(g, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // On the app's writing thread: keep the frames, answer them on the main looper.
            byte[] v = c.getValue();
            if (TX.equals(c.getUuid()) && v != null) receive(v.clone());
            app.onCharacteristicWrite(g, c, status);
        }
    };

    private void receive(byte[] v) {
        int at = 0;
        while (at + 4 < v.length && (v[at] & 0xFF) == 0x80) {
            int len = v[at + 1] & 0xFF;
            if (len < 3 || at + len + 2 > v.length) return;
            byte[] f = Arrays.copyOfRange(v, at, at + len + 2);
            at += len + 2;
            if (Crc16.compute(f, len) != u16(f, len)) continue;
            received.add(f);
            main.postDelayed(() -> answer(f), latencyMs);
        }
    }

    /** Sends one notification to the app, as Android does on 13 and later. */
    private void send(byte[] value) {
        if (!linked()) return;
        rx.setValue(value);
        app.onCharacteristicChanged(gatt, rx, value);
    }

    // ---- the protocol

    private void answer(byte[] f) {
        if (!linked()) return;
        tick();
        int len = f[1] & 0xFF;
        switch (f[2] & 0xFF) {
            case 0x00: // id check
                send(frame(0x00, id >> 8, id));
                break;
            case 0x06: { // page reads
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                boolean status = false;
                for (int i = 3; i + 1 < len; i += 2) {
                    int addr = u16(f, i), v = page(addr + 1);
                    out.writeBytes(new byte[]{(byte) (addr >> 8), (byte) addr, (byte) (v >> 8), (byte) v});
                    status |= addr + 1 == PAGE_INPUT;
                }
                send(frame(0x06, out.toByteArray()));
                if (status) sendStatus();
                break;
            }
            case 0x03: // page writes, echoed
                for (int i = 3; i + 3 < len; i += 4) setPage(u16(f, i) + 1, u16(f, i + 2));
                send(frame(0x03, Arrays.copyOfRange(f, 3, len)));
                break;
            case 0x01: // mode select
                if (f[3] >= 1 && f[3] <= 8) mode = f[3];
                send(frame(0x01, mode));
                break;
            case 0xF0:
                transport(f[3] & 0xFF);
                break;
            case 0xF1:
                if (media && u16(f, 3) < tracks.size()) {
                    jump(u16(f, 3));
                    playing = true;
                }
                break;
            default:
                break;
        }
    }

    private void transport(int code) {
        if (!media) return;
        switch (code) {
            case 0: playing = true; break;
            case 1: playing = false; break;
            case 3: jump(track - 1); break;
            case 4: jump(track + 1); break;
            case 5: repeatOne = !repeatOne; break;
            case 0x10: list(); break;
            default: break;
        }
    }

    private void jump(int t) {
        track = Math.floorMod(t, tracks.size());
        playedMs = 0;
    }

    /** Moves the play time to now; at a track's end the next one (or the same, repeating one) plays. */
    private void tick() {
        long now = SystemClock.uptimeMillis();
        if (media && playing) {
            playedMs += now - clock;
            long length;
            while (playedMs >= (length = tracks.get(track).seconds * 1000L)) {
                playedMs -= length;
                if (!repeatOne) track = (track + 1) % tracks.size();
            }
        }
        clock = now;
    }

    /** General status, play status and, on USB with media, the playing folder's and track's ID3. */
    private void sendStatus() {
        Entry t = media ? tracks.get(track) : null;
        int volume = VolumeCodec.decode(page(DspParams.addrA[0]));
        if (t == null) {
            send(frame(0x71, 0x00, 0, 0x80, volume, 0, 0, 0, 0, 0, mode, playMode, 0));
            send(frame(0x71, 0x80, playMode, 0, 0, 0, 0, 0, 0));
            return;
        }
        int files = tracks.size(), number = track + 1, s = (int) (playedMs / 1000);
        send(frame(0x71, 0x01, 0, playing ? 2 : 3, volume, (t.seconds / 60 & 0x0F) << 4 | (t.seconds % 60 & 0x0F),
                files, files >> 8, number, number >> 8, mode, playMode, (repeatOne ? 0x08 : 0) | form(t.name)));
        send(frame(0x71, 0x80, playMode, s / 60, s % 60, t.cluster >> 24, t.cluster >> 16, t.cluster >> 8, t.cluster));
        if (input == 7) {
            Entry folder = folderOf(t);
            ByteArrayOutputStream id3 = new ByteArrayOutputStream();
            id3.writeBytes(info(0x00, folders.indexOf(folder), wide(folder.name), folder.cluster, name(folder.name, false)));
            id3.writeBytes(info(0x00, track, 0x01 | wide(t.name), t.cluster, name(t.name, false)));
            stream(id3.toByteArray());
        }
    }

    /** The whole listing, folder by folder in listing order (0xF0 0x10). */
    private void list() {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (Entry f : folders) {
            if (f.children.isEmpty()) s.writeBytes(info(0x02, 0, 0, f.cluster, new byte[0]));
            for (int i = 0; i < f.children.size(); i++) {
                Entry e = f.children.get(i);
                int attr = (e.children == null ? 0x01 : 0) | (i == f.children.size() - 1 ? 0x40 : 0) | wide(e.name);
                s.writeBytes(info(0x01, i, attr, e.cluster, name(e.name, true)));
            }
        }
        stream(s.toByteArray());
    }

    /** Sends a music-info stream in 0x82 status frames of up to 13 bytes each (20-byte notifications). */
    private void stream(byte[] bytes) {
        for (int at = 0; at < bytes.length; at += 13) {
            int n = Math.min(13, bytes.length - at);
            byte[] p = new byte[n + 2];
            p[0] = (byte) 0x82;
            p[1] = (byte) n;
            System.arraycopy(bytes, at, p, 2, n);
            send(frame(0x71, p));
        }
    }

    // ---- frame builders

    private static byte[] frame(int cmd, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) payload[i];
        return frame(cmd, p);
    }

    /** 0x80, L, CMD, payload, CRC high, CRC low; L = 3 + the payload. */
    private static byte[] frame(int cmd, byte[] payload) {
        int len = 3 + payload.length;
        byte[] f = new byte[len + 2];
        f[0] = (byte) 0x80;
        f[1] = (byte) len;
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        int crc = Crc16.compute(f, len);
        f[len] = (byte) (crc >> 8);
        f[len + 1] = (byte) crc;
        return f;
    }

    /** 0xAA, N high, N low, type, index high, index low, attributes, 0, cluster, name, sum; N = 10 + name. */
    private static byte[] info(int type, int index, int attr, int cluster, byte[] name) {
        int n = 10 + name.length;
        byte[] b = new byte[n + 3];
        byte[] head = {(byte) 0xAA, (byte) (n >> 8), (byte) n, (byte) type, (byte) (index >> 8), (byte) index,
                (byte) attr, 0, (byte) (cluster >> 24), (byte) (cluster >> 16), (byte) (cluster >> 8), (byte) cluster};
        System.arraycopy(head, 0, b, 0, head.length);
        System.arraycopy(name, 0, b, 12, name.length);
        int sum = 0;
        for (int i = 0; i < n + 2; i++) sum += b[i];
        b[n + 2] = (byte) sum;
        return b;
    }

    /** 0x80 (UTF-16LE) for a name that one byte a character cannot hold, else 0. */
    private static int wide(String name) {
        return StandardCharsets.ISO_8859_1.newEncoder().canEncode(name) ? 0 : 0x80;
    }

    /** A name's bytes, with the listing's terminator if asked. */
    private static byte[] name(String name, boolean terminated) {
        boolean wide = wide(name) != 0;
        byte[] b = name.getBytes(wide ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
        return terminated ? Arrays.copyOf(b, b.length + (wide ? 2 : 1)) : b;
    }

    /** The track form code from the file's extension: MP3, WMA, WAV, FLAC, APE as 0x10 .. 0x50. */
    private static int form(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return 0x10 * (1 + Arrays.asList("mp3", "wma", "wav", "flac", "ape").indexOf(ext));
    }

    // ---- the media tree

    private Entry folder(String name, Entry... entries) {
        return new Entry(name, nextCluster++, 0, Arrays.asList(entries));
    }

    private Entry song(String name, int minutes, int seconds) {
        return new Entry(name, nextCluster++, minutes * 60 + seconds, null);
    }

    private Entry folderOf(Entry track) {
        for (Entry f : folders) if (f.children.contains(track)) return f;
        return folders.get(0);
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }
}
