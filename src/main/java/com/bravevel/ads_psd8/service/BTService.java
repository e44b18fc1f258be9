/*
 * Runs one Bluetooth LE link to a single device and the command protocol spoken over it. It covers
 * scanning, connecting with retries and a timeout, finding the GATT characteristics, and turning
 * on notifications. Once connected, a write thread runs a fixed cycle about every 100 ms. Each
 * cycle emits 0x80-framed, CRC-checked commands for page-slot writes and reads, channel requests,
 * player commands and the device ID check. Incoming notifications are put back together into
 * frames and dispatched by command byte; they update the slot tables or, through nested 0xAA
 * frames, build the folder and track lists. Every result reaches the DeviceCommandListener as an
 * integer `what` code posted to the Handler. The binder caller, the GATT callback thread and the
 * write thread all share the slot tables and flags.
 */
package com.bravevel.ads_psd8.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.dsp.core.util.AppLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A bound service: clients get the instance through LocalBinder and must call setCallback before
 * connecting, because the handler and stopService call the listener directly.
 */
public class BTService extends Service {

    /**
     * initCharacteristics looks up this GATT service; its write and read characteristics below are
     * the only two the protocol uses.
     */
    private static UUID SERVICE_UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb");
    /**
     * sendCommand writes every outgoing frame to this characteristic.
     */
    private static UUID WRITE_CHAR_UUID = UUID.fromString("0000ae01-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications from this characteristic feed onDataReceived; enableNotification turns them
     * on.
     */
    private static UUID READ_CHAR_UUID = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor on the read characteristic that gets ENABLE_NOTIFICATION_VALUE; if it is
     * absent, the connection is reported as failed with `what` 2.
     */
    private static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created in onCreate and returned from onBind; clients reach the service through getService.
     */
    private LocalBinder binder;

    /**
     * Fetched again from the BluetoothManager by startBTDiscovery and connectDevice;
     * stopBTDiscovery and discoveryTimeout use whichever was stored last.
     */
    private BluetoothAdapter adapter = null;

    //蓝牙连接类
    private BluetoothDevice remoteDevice = null;
    /**
     * Non-null from connectGatt until closeGatt; a non-null value with connectionState not 0 makes
     * connectDevice reuse it instead of opening a new one.
     */
    private BluetoothGatt gatt = null;

    /**
     * Created in onCreate and cleared at each scan start; the scan callback uses it so each device
     * is posted only once per scan.
     */
    private ArrayList<BluetoothDevice> scannedDevices;

    private BluetoothGattCharacteristic writeCharacteristic = null;

    private BluetoothGattCharacteristic readCharacteristic = null;


    //接收缓存
    private int receivedLength = 0;

    /**
     * Holds at most 512 bytes of one notification; receivedLength tells parseReceiveBuffer how
     * many of them are valid for the current chunk.
     */
    private byte[] receiveBuffer;


    //发送缓存
    private byte[] sendBuffer;

    //发送参数
    private boolean writeRunning;


    //蓝牙连接监测
    private int connectionState;    //"未连接:0"
    /**
     * Kept so that the delayed retries in onConnectionStateChange can call connectDevice again
     * without the caller.
     */
    private String deviceAddress;
    /**
     * Counts disconnects since connectToDevice or since the last successful ID check; the third
     * one ends retrying with a failure report.
     */
    private int connectRetries;


    /**
     * True from startMusicPlayer until stopService; the public request methods and setPageData
     * check it before they queue any work.
     */
    private boolean started;
    /**
     * Set only when the device's ID reply matches deviceId, so a GATT connection alone does not
     * make isConnected true.
     */
    private boolean connected;
    /**
     * The running cycle thread; startMusicPlayer and stopMusicPlayer join it before replacing or
     * dropping it.
     */
    private WriteThread writeThread;

    // command frames received from the device (header 0x80)
    private byte[] frameBuffer;
    /**
     * True while bytes of an 0x80 command frame are being collected into frameBuffer.
     */
    private boolean commandFrameStarted = false;
    /**
     * Position of the last stored byte of the current command frame; 0 means no frame is open.
     */
    private int frameBufferIndex = 0;
    /**
     * Value of the frame's second byte: the frame is complete at index frameLen + 1, and the CRC
     * covers the first frameLen bytes.
     */
    private int frameLen = 0;

    /**
     * Five parameter buffers, each cleared to flag false and three zero bytes by
     * resetMusicPlayerParams.
     */
    private DataBuffer[] playerParams;

    /**
     * Page slot table indexed from 0, while the public methods take 1-based indexes. Each slot
     * holds a value to write, the last value received, write-pending and read-pending flags, and a
     * tick counter that tickAndCheck uses to give up on a request the device does not answer.
     */
    private TimeoutState[] pageSlots;
    /**
     * Upper bound for every loop over pageSlots and for the percentages; setSlotCount can change
     * it, while the array keeps its constructor length, so isValidSlot tests both.
     */
    private int slotCount;

    /**
     * 1-based slot that tickCountdown marks for reading again after each idle countdown; it must
     * be at least 1 by the time the countdown first runs out.
     */
    private int polledPage;
    /**
     * Scratch buffer for the 14 name characters taken from a 0x04 reply before they are handed to
     * channelSlots.
     */
    private char[] nameBuffer;
    /**
     * Eight channel slots, addressed 1 to 8 on the wire. Flag B asks for a name read (command 4),
     * flag C asks for a name write (0x10) or a folder-mode request (0x11), and flag D asks for a
     * select (command 1).
     */
    private CharBufferState[] channelSlots;
    /**
     * Index of the channel whose name arrived most recently in a 0x04 reply.
     */
    private int selectedChannel;
    /**
     * Slot index that the 0x10 and 0x11 acknowledgements clear.
     */
    private int channelIndex;
    /**
     * Channel that sendNextChannel last sent a select for; a command-1 reply counts only when it
     * names this channel.
     */
    private int chosenChannel;

    /**
     * Called without a null check from the handler, notifyConnectionState and stopService.
     */
    private DeviceCommandListener callback;

    //存储文件夹信息
    private ArrayList<FolderInfo> folders;

    /**
     * Folder whose listing is in progress; tracks that arrive are attributed to it, and nextFolder
     * moves it forward.
     */
    private int folderIndex = 0;
    /**
     * Counts ROOT plus every folder entry received during a listing.
     */
    private int folderTotal = 0;
    /**
     * Sets how far sendPageBatch goes: batches are sent while at least 6 slots remain below
     * folderCount - 1.
     */
    private int folderCount;
    /**
     * Position where the next listed subfolder is inserted; startFolderList sets it to 1, just
     * after ROOT.
     */
    private int folderInsertIndex = 0;


    //存储音轨信息
    private ArrayList<TrackInfo> tracks;
    /**
     * Position in tracks for the next listed track; it is also each folder's starting point,
     * recorded by nextFolder.
     */
    private int trackInsertIndex = 0;
    /**
     * Track number from the last long status frame, in little-endian byte order.
     */
    private int currentTrack;
    /**
     * File total from the same status frame, also reported with `what` 16.
     */
    private int trackCount;

    /**
     * Reused object for ID3 folder text; its checked flag is set when a reply arrives and cleared
     * by clearId3Flags.
     */
    private FolderInfo folderId3Info;
    /**
     * Reused object for ID3 track text, handled the same way as folderId3Info.
     */
    private TrackInfo trackId3Info;

    /**
     * Code sent as the payload byte of command 0xF0 on the next cycle when playerCommandPending is
     * set.
     */
    private int playerCommand;
    /**
     * Track queued for command 0xF1; -1 means nothing is queued, so track 0 is a valid request.
     */
    private int pendingTrack = -1;

    // music info frames received from the device (header 0xAA)
    private byte[] musicInfoBuffer;

    //帧头
    private boolean receivingFrame;
    //帧长度
    private int frameDataLen;
    //帧索引
    private int frameIndex;

    /**
     * Counts write cycles spent on the ID check; odd counts send a request, and 20 ends the check
     * with a failure.
     */
    private int idCheckCount;
    /**
     * True from startMusicPlayer until a command-0 reply or timeout; while true, tickCountdown
     * holds its countdown at 9.
     */
    private boolean idCheckPending;
    //启动计数器
    private int countdown;
    //是否循环发送
    private boolean loopEnabled;

    /**
     * Compared with the big-endian ID in the command-0 reply; setDeviceId must be called before
     * that reply comes in.
     */
    private int deviceId;

    // a folder listing is running
    private boolean listing;

    /**
     * Set by sendPlayerCommand and cleared by handlePendingFlags once the 0xF0 frame is built.
     */
    private boolean playerCommandPending;
    //检测播放状态
    private boolean checkingPlayStatus;
    /**
     * Write cycles left before sendTrackPoll polls again; setPlaying sets it to 0 or 21, and
     * handlePendingFlags counts it down.
     */
    private int delayTicks;
    /**
     * When true, sendTrackPoll asks for slot ranges with command 0x61 starting at listIndex,
     * instead of polling single slots.
     */
    private boolean listingPhase;
    /**
     * Cycles since the last 0x61 request; one is sent when it reaches 20, and each 0x61 reply sets
     * it to 19 so the next request goes out on the following cycle.
     */
    private int idleTicks;
    /**
     * First slot of the next 0x61 range request; it moves forward by the number of values each
     * matching reply carries.
     */
    private int listIndex;
    /**
     * Unanswered 0x61 requests in a row; at 5 the link is reported as failed.
     */
    private int idleRounds;

    /**
     * Set by requestSelect and cleared by the command 1, 4, 0x10 and 0x11 replies; while set,
     * tickCountdown does not re-poll polledPage.
     */
    private boolean sendingCommand;
    /**
     * While set, sendPageBatch reports write progress and, once no slot has a write pending, posts
     * `what` 11.
     */
    private boolean pendingMusicCheck;

    /**
     * Selects 0x31 batch writes of six consecutive slots in place of the per-slot 0x03 writes.
     */
    private boolean batchSending;
    /**
     * First slot of the next 0x31 batch; it moves forward by 6 after each batch is sent.
     */
    private int batchIndex;
    /**
     * Makes sendChannelName send 0x11 with only the channel number in place of a 0x10 name write;
     * the 0x11 acknowledgement clears it.
     */
    private boolean folderMode;
    /**
     * Cycles spent with fewer than six slots left; at 10, batch mode ends and batchIndex goes back
     * to 0.
     */
    private int batchRetry;

    /**
     * The write thread sleeps writeIntervalTicks * 10 ms between cycles, so the value 10 gives
     * cycles about 100 ms apart.
     */
    private int writeIntervalTicks;

    /**
     * Slot where the next 0x03 write scan resumes, so the pending writes are sent in turn across
     * cycles rather than the lowest ones every time.
     */
    private int pageCursor = 0;
    /**
     * Bytes collected so far for the frame being built, including the 5 header and CRC bytes once
     * sendCommand is called.
     */
    private int payloadLength = 0;
    /**
     * Next free index in sendBuffer; builders set it to 3, the first byte after the header, and
     * sendCommand appends the CRC there.
     */
    private int sendPos = 0;
    /**
     * Cycle counter that spaces out the progress reports: every 2nd cycle for reads and every 4th
     * for writes.
     */
    private int pollCount;
    /**
     * Counts cycles so the three channel steps run only every 5th cycle.
     */
    private int statusTicks;

    /**
     * Slot where the next read-poll scan in sendTrackPoll resumes.
     */
    private int channelCursor = 0;

    /**
     * DSP mode from status frames; the short 0x80 status sends it again alongside a new play mode.
     */
    private int dspMode;
    private int playMode;
    /**
     * Minutes of the current play time, reported with `what` 15.
     */
    private int currentMinute;
    /**
     * Seconds of the current play time, reported with `what` 15.
     */
    private int currentSecond;

    /**
     * Flags byte from the long status frame; the low nibble is returned by getPlayerMode, and bit
     * 0x80 is forced on when status byte 3 is zero, which isMediaPresent reads as no media.
     */
    private int playerFlags;

    /**
     * True only while an LE scan started here is running, so stopBTDiscovery stops a scan at most
     * once.
     */
    private boolean scanning = false;


    /**
     * Allocates every table at a fixed size: 4096 page slots, 8 channels, a 512-byte receive
     * buffer, a 512-byte send buffer, a 512-byte frame buffer and an 80-byte music info buffer;
     * binder and scannedDevices wait until onCreate.
     */
    public BTService() {
        AppLog.log("BTService", "BTService Constructor");

        started = false;
        connectionState = 0;

        slotCount = 4096;

        pageSlots = new TimeoutState[slotCount];
        for (int i = 0; i < slotCount; i++) {
            pageSlots[i] = new TimeoutState();
        }

        channelSlots = new CharBufferState[8];
        for (int i = 0; i < 8; i++) {
            channelSlots[i] = new CharBufferState();
        }

        nameBuffer = new char[14];

        folders = new ArrayList<>();

        tracks = new ArrayList<>();

        folderId3Info = new FolderInfo();
        trackId3Info = new TrackInfo();

        playerParams = new DataBuffer[5];
        for (int i = 0; i < playerParams.length; i++) {
            playerParams[i] = new DataBuffer();
        }

        musicInfoBuffer = new byte[80];
        receiveBuffer = new byte[512];
        sendBuffer = new byte[512];
        frameBuffer = new byte[512];

        playerCommand = 0;

        selectedChannel = 0;
        channelIndex = 0;
        chosenChannel = 0;
    }

    /**
     * Run on the handler thread when `what` 12 arrives after services are discovered. It stops any
     * earlier write thread, resets the cycle flags so the ID check goes first, clears the folder
     * and track lists, then starts a new write thread.
     */
    private void startMusicPlayer() {

        // a reconnect starts the player again: the previous write thread ends first
        if (writeThread != null) {
            // Clearing the flag lets the old loop end after its current sleep; the join waits for
            // that, so two threads never build frames in the shared sendBuffer at once.
            writeRunning = false;
            try {
                writeThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // Stays false until the ID reply matches and notifyConnectionState(1) sets it.
        connected = false;

        started = true;

        // Throws away any half-received command frame from an earlier session.
        commandFrameStarted = false;
        frameBufferIndex = 0;
        frameLen = 0;

        // Must be true before start, or the new thread's while loop would end at once.
        writeRunning = true;

        writeIntervalTicks = 10;

        // With this set, sendIdCheck sends its first request on the first cycle, and tickCountdown
        // stays at 9 until the check ends.
        idCheckPending = true;

        idCheckCount = 0;

        loopEnabled = true;

        // The idle re-poll of polledPage happens after ten quiet cycles: nine decrements and then
        // the trigger.
        countdown = 9;

        playerCommandPending = false;
        checkingPlayStatus = false;

        listingPhase = false;
        sendingCommand = false;
        pendingMusicCheck = false;

        batchSending = false;
        folderMode = false;

        resetMusicPlayerParams();

        writeThread = new WriteThread();
        writeThread.start();
    }

    /**
     * Called only from stopService when started is true, so writeThread has been created. It stops
     * the loop, waits for the thread, then clears every pending slot request and the lists.
     */
    private void stopMusicPlayer() {

        loopEnabled = false;

        writeRunning = false;

        // The loop body runs once: retry is set false whether or not the join throws.
        boolean retry = true;
        while (retry) {
            try {
                writeThread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            retry = false;
        }

        // Cleared after the join so a cycle still in progress cannot set flags again or send from
        // the slots.
        clearPageSlots();
        clearChannelSlots();
        resetMusicPlayerParams();
    }

    /**
     * Synchronized on the service, the same lock the list and message methods take. It covers only
     * the first slotCount entries.
     */
    private synchronized void clearPageSlots() {
        for (int i = 0; i < slotCount; i++) {
            pageSlots[i].setWritePending(false);
            pageSlots[i].setReadPending(false);
            pageSlots[i].resetTick();
        }
    }

    /**
     * Resets all three request flags and the tick counter on each of the 8 channels.
     */
    private synchronized void clearChannelSlots() {
        for (int i = 0; i < 8; i++) {
            channelSlots[i].setFlagC(false);
            channelSlots[i].setFlagB(false);
            channelSlots[i].setFlagD(false);
            channelSlots[i].resetTick();
        }
    }

    /**
     * Logs every service and characteristic with its instance ID; the result affects no state.
     */
    private void logServices(List<BluetoothGattService> gattServices) {

        String service_instanceid;

        //获取服务列表的迭代器
        for (BluetoothGattService gattService : gattServices) {
            //获取服务UUID
            String service_uuid = gattService.getUuid().toString();
            service_instanceid = String.valueOf(gattService.getInstanceId());
            AppLog.log("BTService", "Service ID: " + service_instanceid + " String: " + service_uuid);

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            //获取characteristic列表的迭代器
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristic_uuid = gattCharacteristic.getUuid().toString();
                String characteristic_instanceid = String.valueOf(gattCharacteristic.getInstanceId());
                AppLog.log("BTService", "Characteristic ID: " + characteristic_instanceid + " String: " + characteristic_uuid);
            }
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        // Called for every advertisement received; contains relies on BluetoothDevice equality, so
        // repeat advertisements from the same device post nothing new.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (!scannedDevices.contains(device)) {
                scannedDevices.add(device);
                AppLog.log("BTService", device.getName() +
                        "     RSSI: " + rssi + "dB" + "\n" + device.getAddress());

                // `what` 100 carries the address to onBTScanUpdate on the handler thread.
                sendWhatObj(100, device.getAddress());
            }
        }
    };

    /**
     * Called from onDestroy; stopService still uses the listener, so the callback is cleared only
     * after it.
     */
    private void releaseService() {
        stopService();
        callback = null;

        AppLog.log("BTService", "onDestroy");
    }


    /**
     * Called from onServicesDiscovered. Returns false, and the caller reports failure, when the
     * service or either characteristic is missing; otherwise it turns on notifications for the
     * read characteristic.
     */
    private boolean initCharacteristics() {

        List<BluetoothGattService> mBluetoothGattServices;

        // Only logging uses the full service list; the lookups below go by UUID.
        mBluetoothGattServices = gatt.getServices();

        AppLog.log("BTService", mBluetoothGattServices.toString());

        logServices(mBluetoothGattServices);

        //先获取对应UUID的service
        BluetoothGattService mBluetoothGattService = gatt.getService(SERVICE_UUID);

        if (mBluetoothGattService != null) {
            writeCharacteristic = mBluetoothGattService.getCharacteristic(WRITE_CHAR_UUID);
            readCharacteristic = mBluetoothGattService.getCharacteristic(READ_CHAR_UUID);
        }

        if ((writeCharacteristic == null) || (readCharacteristic == null)) {
            return false;
        }

        AppLog.log("BTService", "writeCharacteristic UUID: " + writeCharacteristic.getUuid());
        AppLog.log("BTService", "readCharacteristic UUID: " + readCharacteristic.getUuid());

        // Without this step onCharacteristicChanged would receive nothing, and no reply to any
        // command would arrive.
        enableNotification(readCharacteristic, true);
        return true;
    }


    /**
     * Handles command 0x71, where byte 3 picks the layout. 0x82 carries nested music info bytes,
     * 0x80 carries play mode, play time and cluster, and any other value is the long status frame.
     */
    private void processStatusFrame() {

        if (frameBuffer[3] == (byte) 0x82) {

            // Passes the payload from index 5 to the 0xAA parser, with the count taken from the
            // signed byte at index 4; a count byte of 0x80 or more becomes negative, and the
            // parser then reads nothing.
            parseReceivedFrame(5, frameBuffer[4]);
        } else if (frameBuffer[3] == (byte) 0x80) {
            playMode = frameBuffer[4] & 0xff;

            sendWhatArgs(14, dspMode, playMode);
            currentMinute = frameBuffer[5] & 0xff;
            currentSecond = frameBuffer[6] & 0xff;

            sendWhatArgs(15, currentMinute, currentSecond);

            // Big-endian cluster: bytes 00 00 12 34 give 0x1234.
            int trackCluster = (frameBuffer[7] & 0xff) << 24 | (frameBuffer[8] & 0xff) << 16 | (frameBuffer[9] & 0xff) << 8 | frameBuffer[10] & 0xff;
            sendWhatArg1(19, trackCluster);

        } else {
            // Low nibble is the mode returned by getPlayerMode; bit 0x80 is added only when byte 3
            // is 0x00.
            playerFlags = frameBuffer[5] & 0xff;
            if ((frameBuffer[3] & 0xff) == 0x00) {
                playerFlags = playerFlags | 0x80;
            }

            int volume = frameBuffer[6] & 0xff;
            sendWhatArg1(25, volume);

            // Total time is packed into one byte: 0x35 gives 3 minutes and 5 seconds.
            int totalMinute = (frameBuffer[7] & 0xf0) >> 4;
            int totalSecond = frameBuffer[7] & 0x0f;
            sendWhatArgs(17, totalMinute, totalSecond);

            // Little-endian, unlike the cluster: byte 10 = 0x05 and byte 11 = 0x01 give track 261.
            int trackNumber = (frameBuffer[11] & 0xff) << 8 | frameBuffer[10] & 0xff;
            currentTrack = trackNumber;

            // File total is little-endian too, low byte 8 and high byte 9.
            int fileNumTotal = frameBuffer[8] & 0xff | (frameBuffer[9] & 0xff) << 8;
            trackCount = fileNumTotal;
            sendWhatArgs(16, currentTrack, fileNumTotal);

            dspMode = frameBuffer[12] & 0xff;
            playMode = frameBuffer[13] & 0xff;
            sendWhatArgs(14, dspMode, playMode);

            // Only bit 0x08 is kept, so the repeat mode is 0 or 8; the track form keeps the high
            // nibble.
            int repeatMode = frameBuffer[14] & 0x08;
            int trackForm = frameBuffer[14] & 0xf0;
            sendWhatArgs(18, repeatMode, trackForm);
        }
    }


    /**
     * Runs on the GATT callback thread. Data is handled only while connectionState is 2
     * (connected). A 700-byte value is parsed as a 512-byte chunk and then 188 bytes, and parser
     * state carries across chunks and notifications, so a frame may be split anywhere.
     */
    private void onDataReceived(byte[] Data) {

        if (connectionState == 2 && Data != null) {   // 状态为已连接
            int offset = 0;
            while (offset < Data.length) {
                receivedLength = Math.min(Data.length - offset, receiveBuffer.length);
                System.arraycopy(Data, offset, receiveBuffer, 0, receivedLength);
                parseReceiveBuffer();
                offset += receivedLength;
            }
        }
    }

    /**
     * Both bounds are tested because setSlotCount can move slotCount apart from the array length;
     * reply handlers skip entries that fail this check.
     */
    private boolean isValidSlot(int slot) {
        return slot >= 0 && slot < slotCount && slot < pageSlots.length;
    }

    /**
     * Channel numbers on the wire are 1 to 8; callers subtract 1 first, so a wire value of 0 gives
     * -1 and is rejected.
     */
    private boolean isValidChannel(int channel) {
        return channel >= 0 && channel < channelSlots.length;
    }

    /**
     * Rebuilds command frames laid out as 0x80, length, command, payload, then CRC high and low.
     * The frame ends at index length + 1, and the CRC covers the first length bytes. For example,
     * with length 4, indexes 0 to 5 arrive, bytes 0 to 3 are checked, and 4 and 5 hold the CRC. A
     * good frame goes to handleCommandFrame, and a bad one is dropped silently.
     */
    private void parseReceiveBuffer() {

        for (int i = 0; i < receivedLength; i++) {
            byte b = receiveBuffer[i];

            if (commandFrameStarted) {
                ++frameBufferIndex;
                // Length is a single byte, so a frame normally ends by index 256; this cut-off at
                // 512 matters only for a length byte of 0, which otherwise never ends the frame.
                if (frameBufferIndex >= frameBuffer.length) {
                    frameBufferIndex = 0;
                    commandFrameStarted = false;
                }
                frameBuffer[frameBufferIndex] = b;

                if (frameBufferIndex == 1) {
                    frameLen = b & 0xff;
                }

                // Either outcome resets the parser, so the next 0x80 byte starts a new frame.
                if ((frameLen > 0) && (frameBufferIndex == frameLen + 2 - 1)) {
                    int crc = Crc16.compute(frameBuffer, frameLen);
                    int crcRead = (frameBuffer[frameBufferIndex - 1] & 0xff) << 8 | frameBuffer[frameBufferIndex] & 0xff;
                    if (crc == crcRead) {
                        handleCommandFrame();
                    }
                    frameBufferIndex = 0;
                    commandFrameStarted = false;
                }
            } else if (frameBufferIndex == 0 && b == (byte) 0x80) {
                commandFrameStarted = true;
                frameLen = 0;
                frameBuffer[frameBufferIndex] = b;
            }
        }
    }

    /**
     * Handles a complete 0xAA frame. Byte 3 gives the kind, bytes 4 and 5 the index, byte 6 the
     * attributes, bytes 8 to 11 the cluster, and the name starts at byte 12. ID3 replies fill the
     * reused ID3 objects; listing replies add folders or tracks to the lists.
     */
    private synchronized void processMusicInfo(boolean isDataValid) {

        AppLog.log("BTService", "==== musicPlayerInfoProcess: " + isDataValid + " ===");
        // A checksum failure only logs; the listing waits for the next frame.
        if (!isDataValid) {
            return;
        }

        boolean id3Info = false;

        if ((musicInfoBuffer[3] & 0xff) == 0x00) {
            AppLog.log("BTService", "id3 info read");
            id3Info = true;

        } else if ((musicInfoBuffer[3] & 0xff) == 0x02) {
            // Kind 0x02 means the folder has no entries: it is marked done and the listing moves
            // to the next folder.
            AppLog.log("BTService", "folder is empty!");
            folders.get(folderIndex).setChecked(true);
            nextFolder();
            return;
        }


        int fileIndex1 = (musicInfoBuffer[4] & 0xff) << 8 | musicInfoBuffer[5] & 0xff;
        AppLog.log("BTService", "index: " + fileIndex1);

        int fileAttr = musicInfoBuffer[6] & 0xff;
        int cluster = (musicInfoBuffer[8] & 0xff) << 24 | (musicInfoBuffer[9] & 0xff) << 16 | (musicInfoBuffer[10] & 0xff) << 8 | musicInfoBuffer[11] & 0xff;
        AppLog.log("BTService", String.format("cluster: %08X", cluster));

        byte[] stringBytes;

        // The name runs from byte 12 to just before the checksum; for example, frameDataLen 30
        // gives 20 name bytes.
        int mStringLen = frameDataLen - 10;

        // Attribute bit 0x80 marks two-byte names. Bytes 12 and 13 go to output positions 1 and 0,
        // and so on pair by pair. Listing entries drop 2 trailing bytes first, so 20 becomes 18
        // bytes, or 9 characters.
        if ((fileAttr & 0x80) == 0x80) {

            if (!id3Info) {
                mStringLen = mStringLen - 2;
            }
            stringBytes = new byte[mStringLen];

            for (int i = 0; i < (mStringLen / 2); i++) {
                //交换  UTF_16BE  到UTF_16LE
                stringBytes[i * 2 + 1] = musicInfoBuffer[12 + i * 2];
                stringBytes[i * 2] = musicInfoBuffer[12 + i * 2 + 1];
            }
        } else {

            // Single-byte names: listing entries drop one trailing byte. Each remaining byte goes
            // to the odd position of a pair with 0 before it, so 5 bytes become a 10-byte array
            // and the length doubles to match.
            if (!id3Info) {
                mStringLen = mStringLen - 1;
            }
            stringBytes = new byte[mStringLen * 2];
            for (int i = 0; i < mStringLen; i++) {
                stringBytes[i * 2] = 0;
                stringBytes[i * 2 + 1] = musicInfoBuffer[i + 12];
            }
            mStringLen = mStringLen * 2;
        }


        // ID3 replies: a final zero pair is cut from the length but stays in the array. Attribute
        // bit 0x01 picks the folder text (clear) or track text (set), posted as `what` 23 or 24.
        if (id3Info) {
            if (stringBytes[stringBytes.length - 1] == 0 && stringBytes[stringBytes.length - 2] == 0) {
                mStringLen = mStringLen - 2;
            }
            if ((fileAttr & 0x01) == 0x00) {
                folderId3Info.setFolderStringFromBytes(stringBytes, 0, mStringLen);
                folderId3Info.setChecked(true);

                AppLog.log("BTService", "ID3-Folder String:" + folderId3Info.getFolderString());

                sendWhat(23);
            } else if ((fileAttr & 0x01) == 0x01) {
                trackId3Info.setTrackStringFromBytes(stringBytes, 0, mStringLen);
                trackId3Info.setChecked(true);

                AppLog.log("BTService", "ID3-Track String:" + trackId3Info.getTrackString());

                sendWhat(24);
            }

            boolean ready = false;

            if (folderId3Info.isChecked()) {
                if (trackId3Info.isChecked()) {
                    ready = true;
                }
            }

        } else {

            // Index in tracks where the current folder's tracks begin, recorded when nextFolder
            // moved to this folder.
            int itemStart = folders.get(folderIndex).getTrackStartIndex();

            if ((fileAttr & 0x01) == 0x00) {

                FolderInfo mFolder = new FolderInfo();

                AppLog.log("BTService", "folder: " + folderInsertIndex);

                mFolder.setFolderStringFromBytes(stringBytes, 0, mStringLen);
                mFolder.setFolderCluster(cluster);
                mFolder.setChecked(false);
                mFolder.setListed(false);
                // During a listing only this line adds folders, and folderInsertIndex starts right
                // after ROOT, so new folders land at the end of the list; nextFolder then reaches
                // them in order, walking the tree level by level from ROOT.
                folders.add(folderInsertIndex, mFolder);

                AppLog.log("BTService", "String:" + folders.get(folderInsertIndex).getFolderString());

                folderInsertIndex++;
                folderTotal++;

            } else if ((fileAttr & 0x01) == 0x01) {

                TrackInfo mTrack = new TrackInfo();
                mTrack.setFolderIndex(folderIndex);
                mTrack.setTrackCluster(cluster);

                mTrack.setTrackStringFromBytes(stringBytes, 0, mStringLen);
                tracks.add(trackInsertIndex, mTrack);

                AppLog.log("BTService", "String:" + tracks.get(trackInsertIndex).getTrackString());

                int itemIndex = trackInsertIndex;
                // The first track of a folder marks it listed and posts `what` 20 with the folder
                // index; every track then posts `what` 21 with its own index.
                if (trackInsertIndex == itemStart) {
                    folders.get(folderIndex).setListed(true);
                    sendWhatArg1(20, folderIndex);
                }
                sendWhatArg1(21, itemIndex);

                trackInsertIndex = trackInsertIndex + 1;

                AppLog.log("BTService", "track: " + (trackInsertIndex));

                // Track count of the folder is the number of tracks added since itemStart; it is
                // updated after each track, so a partial listing still gives a correct count.
                folders.get(folderIndex).setTrackNum(trackInsertIndex - itemStart);
            }


            // Attribute bit 0x40 marks the folder's last entry, which closes this folder and moves
            // the listing on.
            if ((fileAttr & 0x40) == 0x40) {
                folders.get(folderIndex).setChecked(true);
                nextFolder();
            }

        }
    }

    // a folder's listing ended: go on with the next folder, or end the listing after the last
    private void nextFolder() {
        // The next folder's tracks start where the list ends now, which is what itemStart reads
        // for it. After the last folder, `what` 22 tells the listener the listing is over.
        if (folderIndex + 1 < folders.size()) {
            folderIndex++;
            folders.get(folderIndex).setTrackStartIndex(trackInsertIndex);
        } else {
            listing = false;
            sendWhat(22);
        }
    }

    /**
     * Both steps are needed: the local flag lets Android deliver notifications, and the descriptor
     * write asks the device to send them. Only a missing descriptor is reported as a failure.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic, boolean status) {

        if (gatt.setCharacteristicNotification(characteristic, status)) {
            AppLog.log("BTService", "设置通知成功！");
        } else {
            AppLog.log("BTService", "设置通知失败！");
        }

        BluetoothGattDescriptor descriptor;

        descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);

        AppLog.log("BTService", "descriptor: " + descriptor);

        if (descriptor != null) {
            AppLog.log("BTService", "write descriptor: " + descriptor.getUuid().toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        } else {
            sendWhat(2);
        }
    }

    //** close Gatt Client **//
    private void closeGatt() {
        // Dropping both characteristics makes sendCommand stop writing at once, even before
        // connectionState changes.
        if (writeCharacteristic != null)
            writeCharacteristic = null;
        if (readCharacteristic != null)
            readCharacteristic = null;
        if (gatt != null) {

            // Disconnect is asked for only while connecting (1) or connected (2); close then frees
            // the client, and state 0 lets connectDevice take the fresh connectGatt path.
            if (connectionState == 1 || connectionState == 2)
                gatt.disconnect();

            gatt.close();

            gatt = null;
        }

        connectionState = 0;

        AppLog.log("BTService", "设备关闭!");
    }


    /**
     * Android delivers these callbacks on a binder thread, so any state they touch is shared with
     * the write thread and the handler thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);

            String tag = "BTService";

            // STATE_CONNECTED is 2, the value that onDataReceived and sendCommand test, so data
            // flows from this point, before the services are even found.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                connectionState = newState;
                AppLog.log(tag, "Connected to GATT server.");
                AppLog.log(tag, "Attempting to start service discovery:" + BTService.this.gatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // Any disconnect counts, even one that ends a working session. After the first or
                // second, the client is closed and connectDevice runs again after 1 s; the third
                // posts failure, which stops the service.
                connectionState = newState;

                //连接过程失败，重试
                connectRetries++;
                if (connectRetries >= 3) {
                    sendWhat(2);
                } else {
                    closeGatt();
                    // Cancels the pending 5 s timeout so it cannot report failure during the
                    // retry; connectDevice posts a fresh one.
                    handler.removeCallbacks(connectTimeout);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice();
                        }
                    }, 1000);
                }

                AppLog.log(tag, "Disconnected from GATT server.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            // On success, `what` 12 makes the handler thread start the write thread; any failure
            // to find the characteristics, or a discovery error, posts `what` 2.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (initCharacteristics()) {
                    //连接成功清除延时消息
                    handler.removeCallbacks(connectTimeout);
                    sendWhat(12);
                    AppLog.log("BTService", "onServicesDiscovered Success");
                } else {

                    sendWhat(2);
                    AppLog.log("BTService", "initCharacteristic Fail!");
                }

            } else {
                sendWhat(2);
                AppLog.log("BTService", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (status != BluetoothGatt.GATT_SUCCESS) {

                switch (status) {
                    case BluetoothGatt.GATT_FAILURE:
                        AppLog.log("BTService", "Gatt Write Fail!");
                        break;
                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        AppLog.log("BTService", "Gatt Write Not Permitted!");
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is read right away in the callback and copied into receiveBuffer by
            // onDataReceived.
            super.onCharacteristicChanged(gatt, characteristic);

            onDataReceived(characteristic.getValue());

        }
    };

    /**
     * Abandons any partial 0xAA frame; the next 0xAA byte starts a new one.
     */
    private void resetFrameState() {
        receivingFrame = false;
        frameIndex = 0;
        frameDataLen = 0;
    }

    /**
     * Public and synchronized on the service; it clears the listing flag, the nested parser, the
     * parameter buffers and both lists, so later list indexes start from zero.
     */
    public synchronized void resetMusicPlayerParams() {

        AppLog.log("BTService", "resetMusicPlayerAllParams");

        listing = false;

        resetFrameState();

        for (int i = 0; i < playerParams.length; i++) {
            playerParams[i].setFlag(false);
            playerParams[i].setByte(0, (byte) 0);
            playerParams[i].setByte(1, (byte) 0);
            playerParams[i].setByte(2, (byte) 0);
        }

        folders.clear();
        tracks.clear();
    }

    /**
     * Share of slots with no write pending, rounded down: 4095 of 4096 gives 99. With slotCount 0
     * the division gives NaN, which the int cast turns into 0.
     */
    private int countPagesPercent() {

        int count = 0;

        for (int i = 0; i < slotCount; i++) {

            if (!pageSlots[i].isWritePending()) {
                count++;
            }
        }
        return (int) ((double) count / (double) slotCount * 100.0);

    }

    /**
     * Same calculation for slots with no read pending; setPlaying's progress reports use it.
     */
    private int countPagesDonePercent() {

        int count = 0;
        for (int i = 0; i < slotCount; i++) {

            if (!pageSlots[i].isReadPending()) {
                count++;
            }
        }
        return (int) ((double) count / (double) slotCount * 100.0);

    }

    /**
     * Counts down only while no other work is in progress. After ten quiet cycles, about 1 s at
     * the default interval, it marks polledPage for reading so sendTrackPoll fetches it again; any
     * busy flag puts the count back to 9.
     */
    private void tickCountdown() {

        if (!loopEnabled
                || checkingPlayStatus
                || pendingMusicCheck
                || sendingCommand
                || idCheckPending) {
            countdown = 9;
        } else if (countdown > 0) {
            countdown = countdown - 1;
        } else {
            countdown = 9;
            // polledPage is 1-based, so page 1 is slot 0.
            pageSlots[polledPage - 1].setReadPending(true);
        }
    }

    /**
     * Sends a select for the lowest-numbered channel with flag D, one per call. If tickAndCheck
     * gives up on it, the link is reported as failed rather than retried.
     */
    private void sendNextChannel() {

        sendPos = 3;

        for (int ch = 0; ch < 8; ch++) {
            if (channelSlots[ch].isFlagD()) {
                if (!channelSlots[ch].tickAndCheck()) {
                    channelSlots[ch].resetTick();
                    sendWhat(2);
                    return;
                }
                chosenChannel = ch;
                // The device numbers channels from 1, so slot 0 goes out as 1; the result is a
                // 6-byte frame: header, channel, two CRC bytes.
                sendBuffer[sendPos++] = (byte) (ch + 1);
                sendCommand(6, 1);
                break;
            }
        }
    }

    /**
     * Sends whatever the public methods queued since the last cycle: player command 0xF0 and then
     * track 0xF1. Both may go in one cycle because sendCommand copies each frame before sendBuffer
     * is reused.
     */
    private void handlePendingFlags() {

        if (playerCommandPending) {
            playerCommandPending = false;
            sendPos = 3;
            sendBuffer[sendPos++] = (byte) playerCommand;
            sendCommand(6, 0xF0);
        }

        if (pendingTrack >= 0) {
            sendPos = 3;
            // Track number is sent big-endian: 300 becomes 0x01 0x2C, a 7-byte frame.
            sendBuffer[sendPos++] = (byte) (pendingTrack >> 8);
            sendBuffer[sendPos++] = (byte) pendingTrack;
            pendingTrack = -1;
            sendCommand(7, 0xF1);
        }

        // Counts down the delay set by setPlaying, which holds sendTrackPoll back until it reaches
        // zero.
        if (checkingPlayStatus && delayTicks > 0) {
            delayTicks = delayTicks - 1;
        }
    }

    /**
     * Sends command 0 with one zero byte on odd counts and waits on even ones, so a request goes
     * out every second cycle. Ten requests with no reply, reaching count 20, end the check with a
     * failure.
     */
    private void sendIdCheck() {
        if (idCheckPending) {
            ++idCheckCount;
            if (idCheckCount >= 20) {
                idCheckCount = 0;
                idCheckPending = false;
                sendWhat(2);
            } else if (idCheckCount % 2 == 1) {
                AppLog.log("BTService", "checkCustomID");
                payloadLength = 6;
                sendPos = 3;
                sendBuffer[sendPos++] = 0;
                sendCommand(6, 0);
            }
        }
    }

    /**
     * Runs only once delayTicks is zero. Normally it packs up to seven read-pending slot indexes
     * (14 bytes) into command 0x06, resuming at channelCursor so every pending slot gets its turn.
     * In the listing phase it sends range requests instead. While setPlaying's check is on, it
     * also reports progress or completion.
     */
    private void sendTrackPoll() {

        if (delayTicks == 0) {

            if (!listingPhase) {

                payloadLength = 0;
                sendPos = 3;
                int listIdx = channelCursor;
                for (; listIdx < slotCount; listIdx++) {

                    if (pageSlots[listIdx].isReadPending()) {
                        // tickAndCheck decides how many unanswered polls a slot allows; once it
                        // refuses, the whole link is reported as failed.
                        if (!pageSlots[listIdx].tickAndCheck()) {
                            pageSlots[listIdx].resetTick();
                            sendWhat(2);
                            return;
                        }

                        sendBuffer[sendPos++] = (byte) (listIdx >> 8);
                        sendBuffer[sendPos++] = (byte) listIdx;
                        payloadLength += 2;

                        if (payloadLength >= 14) {
                            channelCursor = listIdx + 1;
                            break;
                        }
                    }
                }

                // A scan that ran off the end starts from slot 0 next time; a scan that stopped
                // after seven indexes resumes just past the last one.
                if (listIdx == slotCount) {
                    channelCursor = 0;
                }

                if (payloadLength > 0) {
                    // Adds 3 header bytes and 2 CRC bytes: seven slots give a 19-byte frame whose
                    // length byte is 17.
                    payloadLength = payloadLength + 5;
                    sendCommand(payloadLength, 0x06);
                }
            } else {
                ++idleTicks;
                // A 0x61 request goes out every 20 cycles until replies arrive; five requests in a
                // row with no progress fail the link.
                if (idleTicks >= 20) {
                    idleTicks = 0;
                    ++idleRounds;
                    if (idleRounds >= 5) {
                        idleRounds = 0;
                        sendWhat(2);
                        return;
                    } else {
                        sendPos = 3;
                        sendBuffer[sendPos++] = (byte) (listIndex >> 8);
                        sendBuffer[sendPos++] = (byte) listIndex;
                        sendCommand(7, 0x61);
                    }
                }

            }

            if (checkingPlayStatus) {
                // All reads done posts `what` 4 (reload success); otherwise progress goes out
                // every second cycle as `what` 13.
                if (allPagesRead()) {
                    checkingPlayStatus = false;
                    sendWhat(4);
                } else {
                    ++pollCount;
                    if (pollCount >= 2) {
                        pollCount = 0;
                        sendWhatArg1(13, countPagesDonePercent());
                    }
                }
            }
        }
    }


    /**
     * Sends page writes. In batch mode, command 0x31 carries a start index and six values, and
     * batchIndex moves forward by 6 each cycle. Otherwise command 0x03 carries up to three
     * slot-and-value pairs, resuming at pageCursor. While pendingMusicCheck is set, it reports
     * progress and completion.
     */
    private void sendPageBatch() {

        if (batchSending) {

            int totalPages = folderCount - 1;

            // Fewer than six slots left below folderCount - 1 stops the batches; after ten such
            // cycles batch mode switches off.
            if (totalPages - batchIndex < 6) {

                ++batchRetry;
                if (batchRetry >= 10) {
                    batchRetry = 0;
                    batchSending = false;
                    batchIndex = 0;
                }


            } else {

                sendPos = 3;
                payloadLength = 0;
                sendBuffer[sendPos++] = (byte) (batchIndex >> 8);
                sendBuffer[sendPos++] = (byte) batchIndex;
                payloadLength += 2;

                for (int i = 0; i < 6; i++) {

                    int value = pageSlots[batchIndex + i].getWriteValue();
                    sendBuffer[sendPos++] = (byte) (value >> 8);
                    sendBuffer[sendPos++] = (byte) value;
                    payloadLength = payloadLength + 2;

                }
                // Start index plus six values is 14 bytes; with header and CRC the frame is 19
                // bytes long.
                payloadLength = payloadLength + 5;
                sendCommand(payloadLength, 0x31);


                batchIndex += 6;
            }


        } else {

            payloadLength = 0;
            sendPos = 3;
            int pageIdx = pageCursor;
            for (; pageIdx < slotCount; pageIdx++) {

                if (pageSlots[pageIdx].isWritePending()) {
                    if (!pageSlots[pageIdx].tickAndCheck()) {
                        pageSlots[pageIdx].resetTick();
                        sendWhat(2);

                        return;
                    }

                    sendBuffer[sendPos++] = (byte) (pageIdx >> 8);
                    sendBuffer[sendPos++] = (byte) pageIdx;
                    sendBuffer[sendPos++] = (byte) (pageSlots[pageIdx].getWriteValue() >> 8);
                    sendBuffer[sendPos++] = (byte) pageSlots[pageIdx].getWriteValue();
                    payloadLength += 4;

                    // Three pairs fill 12 bytes, so each frame is at most 17 bytes.
                    if (payloadLength >= 12) {
                        pageCursor = pageIdx + 1;
                        break;
                    }
                }
            }

            if (pageIdx == slotCount) {
                pageCursor = 0;
            }


            if (payloadLength > 0) {
                payloadLength = payloadLength + 5;
                sendCommand(payloadLength, 0x03);
            }

        }

        if (pendingMusicCheck) {
            // When every write is acknowledged, the cycle goes back to 100 ms and `what` 11 is
            // posted; otherwise `what` 13 reports progress every fourth cycle.
            if (allPagesDone()) {
                pendingMusicCheck = false;
                writeIntervalTicks = 10;
                sendWhat(11);
            } else {
                ++pollCount;
                if (pollCount >= 4) {
                    pollCount = 0;
                    sendWhatArg1(13, countPagesPercent());
                }
            }

        }

    }

    /**
     * Scans the first slotCount slots on every call, and returns true at once when none has a
     * write pending.
     */
    private boolean allPagesDone() {
        for (int i = 0; i < slotCount; i++) {
            if (pageSlots[i].isWritePending()) {
                return false;
            }
        }
        return true;
    }

    private boolean allPagesRead() {
        for (int i = 0; i < slotCount; i++) {
            if (pageSlots[i].isReadPending()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads 0xAA music info frames out of the payload of 0x71/0x82 frames. Their layout is 0xAA, a
     * two-byte big-endian length, then data up to a checksum at index length + 2. State survives
     * between calls, so one music frame can span several command frames.
     */
    private void parseReceivedFrame(int pos, int len) {
        int i = 0;
        byte receivedByte;

        while (i < len) {

            receivedByte = frameBuffer[pos + i];

            if (receivingFrame) {
                ++frameIndex;
                // Running past 80 bytes drops the frame; this byte is still stored at index 0 and
                // collection stops.
                if (frameIndex >= musicInfoBuffer.length) {
                    resetFrameState();
                }
                musicInfoBuffer[frameIndex] = receivedByte;

                if (frameIndex == 1) {
                    frameDataLen = (receivedByte & 0xff) << 8;
                } else if (frameIndex == 2) {

                    frameDataLen = frameDataLen | (receivedByte & 0xff);
                    AppLog.log("BTService", "musicInfoLen: " + frameDataLen);

                    // Lengths of 80 or more are rejected here; a length of 78 or 79 passes this
                    // test but runs into the 80-byte limit above before it completes.
                    if (frameDataLen >= musicInfoBuffer.length) {
                        resetFrameState();
                    }
                }

                // Checksum is the low byte of the sum of bytes 0 to length + 1. For length 12,
                // bytes 0 to 13 are summed and compared with byte 14; summing signed bytes gives
                // the same low 8 bits.
                if ((frameDataLen > 0) && (frameIndex == frameDataLen + 3 - 1)) {
                    int crc_read = musicInfoBuffer[frameIndex] & 0xff;
                    int calculatedSum = 0;
                    for (int j = 0; j < frameDataLen + 2; j++) {
                        calculatedSum += musicInfoBuffer[j];
                    }


                    boolean crcPass = ((byte) calculatedSum & 0xff) == crc_read;

                    AppLog.log("BTService", "crc_read: " + crc_read);
                    AppLog.log("BTService", "crc: " + (((byte) calculatedSum & 0xff)));

                    // processMusicInfo also gets failed frames, but it only logs and returns for
                    // them.
                    processMusicInfo(crcPass);
                    resetFrameState();
                }

                i = i + 1;
                continue;
            }


            // A new frame starts only on 0xAA while no frame is open; bytes between frames are
            // ignored.
            if (frameIndex == 0 && receivedByte == (byte) 0xAA) {
                AppLog.log("BTService", "*** 0xAA ***");
                receivingFrame = true;
                frameDataLen = 0;
                musicInfoBuffer[frameIndex] = receivedByte;
            }
            i = i + 1;
        }
    }

    /**
     * Asks for the name of the lowest-numbered channel with flag B, using command 4 and the
     * 1-based channel; the 0x04 reply clears the flag.
     */
    private void sendChannelPoll() {

        sendPos = 3;
        for (int ch = 0; ch < 8; ch++) {
            if (channelSlots[ch].isFlagB()) {
                if (!channelSlots[ch].tickAndCheck()) {
                    channelSlots[ch].resetTick();
                    sendWhat(2);
                    return;
                }
                sendBuffer[sendPos++] = (byte) (ch + 1);
                sendCommand(6, 4);
                break;
            }
        }
    }

    /**
     * For the lowest channel with flag C, it sends the channel number and 14 name characters as
     * command 0x10, or only the channel as 0x11 in folder mode. Each character is cut to its low
     * byte; 3 header bytes, 15 payload bytes and 2 CRC bytes give 20.
     */
    private void sendChannelName() {

        sendPos = 3;
        for (int ch = 0; ch < 8; ch++) {
            if (channelSlots[ch].isFlagC()) {
                if (!channelSlots[ch].tickAndCheck()) {
                    channelSlots[ch].resetTick();
                    sendWhat(2);
                    return;
                }

                if (!folderMode) {
                    sendBuffer[sendPos++] = (byte) (ch + 1);
                    sendPos = 4;
                    char[] name = channelSlots[ch].getName();
                    for (int c = 0; c < 14; c++)
                        sendBuffer[sendPos++] = (byte) name[c];
                    sendCommand(20, 0x10);

                } else {
                    sendBuffer[sendPos++] = (byte) (ch + 1);
                    sendCommand(6, 0x11);
                }
                break;
            }
        }
    }

    // frame: 0x80, length, command, payload..., CRC high, CRC low
    private void sendCommand(int packetLen, int command) {
        // packetLen is the full frame size; the length byte is packetLen - 2, the bytes the CRC
        // covers. Callers must leave sendPos at packetLen - 2. For example, sendCommand(6, 4) with
        // one payload byte has sendPos 4, so the CRC goes to bytes 4 and 5.
        int payloadLen = packetLen - 2;

        sendBuffer[0] = (byte) 0x80;
        sendBuffer[1] = (byte) payloadLen;
        sendBuffer[2] = (byte) command;

        int crc = Crc16.compute(sendBuffer, payloadLen);
        sendBuffer[sendPos++] = (byte) (crc >> 8);
        sendBuffer[sendPos++] = (byte) crc;

        // read once: a disconnect on another thread may null them meanwhile
        BluetoothGatt mGatt = gatt;
        BluetoothGattCharacteristic mCharacteristic = writeCharacteristic;
        // A frame built while the link is down is dropped; the slot and channel flags stay set, so
        // a later cycle sends it again.
        if (connectionState == 2 && mGatt != null && mCharacteristic != null) {   // 状态为已连接
            // A fresh array is needed because the next sendCommand rebuilds sendBuffer in place.
            byte[] mData = new byte[packetLen];
            System.arraycopy(sendBuffer, 0, mData, 0, packetLen);

            mCharacteristic.setValue(mData);
            mGatt.writeCharacteristic(mCharacteristic);
        }
    }


    /**
     * Dispatches a CRC-checked frame by its command byte. Most cases clear the pending flag and
     * tick counter of the request being answered, and some post a `what` code to the listener.
     */
    private void handleCommandFrame() {

        switch (frameBuffer[2]) {
            case 0:

                // Big-endian device ID from bytes 3 and 4; a match posts `what` 1 (connected) and
                // a mismatch posts `what` 2, and either way the ID check stops.
                int idx = (frameBuffer[3] & 0xff) << 8 | (frameBuffer[4] & 0xff);

                if (idx != deviceId) {
                    sendWhat(2);
                } else {
                    sendWhat(1);
                }

                idCheckPending = false;
                idCheckCount = 0;

                return;

            case 1:

                idx = frameBuffer[3] - 1;
                // A select acknowledgement counts only for the channel just sent that still waits,
                // so stale or repeated replies change nothing.
                if (isValidChannel(idx) && idx == chosenChannel && channelSlots[idx].isFlagD()) {

                    channelSlots[idx].setFlagD(false);
                    channelSlots[idx].resetTick();
                    sendWhat(8);
                    sendingCommand = false;
                }

                return;

            case 3:

                // Payload is 4-byte groups from index 3 up to the CRC at frameLen; frameLen 11
                // holds groups at 3 and 7. A write counts as done only when the echoed value
                // equals the one requested, and the tick resets either way.
                for (int i = 3; i < frameLen; i += 4) {

                    int slot = (frameBuffer[i] & 0xff) << 8 | (frameBuffer[i + 1] & 0xff);

                    int value = (frameBuffer[i + 2] & 0xff) << 8 | (frameBuffer[i + 3] & 0xff);

                    if (!isValidSlot(slot)) {
                        continue;
                    }

                    if (value == pageSlots[slot].getWriteValue()) {
                        pageSlots[slot].setWritePending(false);
                        pageSlots[slot].setValue(value);
                    }
                    pageSlots[slot].resetTick();
                }

                return;

            case 0x04:

                idx = frameBuffer[3] - 1;
                if (!isValidChannel(idx)) {
                    return;
                }
                // Copies the 14 name bytes that follow the 1-based channel number, each widened to
                // a char.
                for (int j = 0; j < 14; j++) {
                    nameBuffer[j] = (char) frameBuffer[j + 4];
                }
                channelSlots[idx].setName(nameBuffer);

                channelSlots[idx].setFlagB(false);
                channelSlots[idx].resetTick();
                selectedChannel = idx;

                sendWhatChars(5, channelSlots[idx].getName());
                sendingCommand = false;

                return;

            case 0x06:

                // Same group layout as the write acknowledgement, but the value is stored without
                // comparison and the read request is cleared.
                for (int i = 3; i < frameLen; i += 4) {

                    int slot = (frameBuffer[i] & 0xff) << 8 | (frameBuffer[i + 1] & 0xff);

                    int value = (frameBuffer[i + 2] & 0xff) << 8 | (frameBuffer[i + 3] & 0xff);

                    if (!isValidSlot(slot)) {
                        continue;
                    }

                    pageSlots[slot].setValue(value);
                    pageSlots[slot].setReadPending(false);
                    pageSlots[slot].resetTick();
                }

                return;

            case (byte) 0x31:
                // A batch acknowledgement carries only the two-byte start index; the six slots
                // from there are cleared, stopping at the first index out of range.
                if (frameLen == 5) {

                    int batchStart = (frameBuffer[3] & 0xff) << 8 | (frameBuffer[4] & 0xff);
                    for (int k = 0; k < 6; ++k) {
                        if (!isValidSlot(batchStart + k)) {
                            break;
                        }
                        pageSlots[batchStart + k].setWritePending(false);
                        pageSlots[batchStart + k].resetTick();
                    }
                }

                return;

            case (byte) 0x61:

                // Range reply: bytes 3 and 4 give the start, and 2-byte values follow from index 5
                // to the CRC. A start other than listIndex is ignored as stale or repeated.
                int fileItemIndex = (frameBuffer[3] & 0xff) << 8 | frameBuffer[4] & 0xff;

                if (fileItemIndex == listIndex) {

                    int lightKeyLen = (frameLen - 5) / 2;

                    // The count is cut to the slots left: 10 values at listIndex 4090 with 4096
                    // slots keep 6, and listIndex reaches 4096, which ends the listing phase.
                    if (lightKeyLen - (slotCount - listIndex) >= 0) {
                        lightKeyLen = slotCount - listIndex;
                    }

                    for (int i = 0; i < lightKeyLen; i++) {
                        int id = (frameBuffer[2 * i + 5] & 0xff) << 8 | (frameBuffer[2 * i + 5 + 1] & 0xff);
                        pageSlots[fileItemIndex + i].setValue(id);
                        pageSlots[fileItemIndex + i].setReadPending(false);
                        pageSlots[fileItemIndex + i].resetTick();
                    }

                    listIndex = listIndex + lightKeyLen;

                    if (slotCount == listIndex) {
                        listingPhase = false;
                        listIndex = 0;
                    }
                    idleRounds = 0;
                    // Setting 19 makes sendTrackPoll ask for the next range on the very next cycle
                    // instead of waiting 20.
                    idleTicks = 19;
                }
                return;

            case (byte) 0x71:

                processStatusFrame();

                return;

            // Name-write acknowledgement: it carries no channel, so the slot at channelIndex is
            // cleared and `what` 6 is posted.
            case (byte) 0x10:
                idx = channelIndex;
                channelSlots[idx].setFlagC(false);
                channelSlots[idx].resetTick();
                sendWhat(6);
                sendingCommand = false;
                return;

            // Folder-mode acknowledgement: clears the slot at channelIndex, posts `what` 9, and
            // switches sendChannelName back to name writes.
            case (byte) 0x11:
                idx = channelIndex;
                channelSlots[idx].setFlagC(false);
                channelSlots[idx].resetTick();
                sendWhat(9);
                sendingCommand = false;
                folderMode = false;
                return;

            default:
                return;
        }
    }


    /**
     * Each poster takes the service lock and queues a pooled Message; the handler thread delivers
     * them in the order sent, whichever thread sent them.
     */
    private synchronized void sendWhatChars(int what, char[] objValue) {

        Message msg = Message.obtain();
        msg.what = what;

        msg.obj = objValue;
        handler.sendMessage(msg);

    }

    private synchronized void sendWhatArgs(int what, int arg1, int args2) {

        Message msg = Message.obtain();
        msg.what = what;

        msg.arg1 = arg1;
        msg.arg2 = args2;
        handler.sendMessage(msg);

    }

    private synchronized void sendWhatArg1(int what, int arg1) {

        Message msg = Message.obtain();
        msg.what = what;

        msg.arg1 = arg1;
        handler.sendMessage(msg);

    }

    private synchronized void sendWhatObj(int what, String objValue) {

        Message msg = Message.obtain();
        msg.what = what;

        msg.obj = objValue;
        handler.sendMessage(msg);

    }


    private synchronized void sendWhat(int what) {

        Message msg = Message.obtain();
        msg.what = what;

        handler.sendMessage(msg);

    }

    /**
     * Runs on the thread that created the service. Codes 0 to 2 go through notifyConnectionState,
     * 12 starts the write thread, 100 and 101 report scanning, and the rest go straight to the
     * listener.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                    notifyConnectionState(msg.what);
                    break;

                case 3:
                    callback.onReloading();
                    break;

                case 4:
                    callback.onReloadSuccess();
                    break;

                case 5:
                    char[] c = (char[]) msg.obj;
                    callback.onDataReceived(c);
                    break;

                case 6:
                    callback.onStateNotice();
                    break;

                case 7:
                    callback.onIdle();
                    break;

                case 8:
                    callback.onCallModeOk();
                    break;

                case 9:
                    callback.onStatusNotice();
                    break;

                case 10:
                    callback.onDSPDownloading();
                    break;

                case 11:
                    callback.onDSPDownloadSuccess();
                    break;

                case 12:
                    // Started here rather than in the GATT callback, so joining the old thread
                    // blocks the handler thread instead of the Bluetooth thread.
                    startMusicPlayer();
                    break;

                case 13:
                    callback.onReloadProgress(msg.arg1);
                    break;

                case 14:
                    callback.onModeUpdate(msg.arg1, msg.arg2);
                    break;

                case 15:
                    callback.onCurrentTimeUpdate(msg.arg1, msg.arg2);
                    break;

                case 16:
                    callback.onTrackNumbersUpdate(msg.arg1, msg.arg2);
                    break;

                case 17:
                    callback.onTotalTimeUpdate(msg.arg1, msg.arg2);
                    break;

                case 18:
                    callback.onRepeatModeUpdate(msg.arg1, msg.arg2);
                    break;

                case 19:
                    callback.onTrackCluster(msg.arg1);
                    break;

                case 20:
                    callback.onFolderUpdate(msg.arg1);
                    break;

                case 21:
                    callback.onTrackIndexUpdate(msg.arg1);
                    break;

                case 22:
                    callback.onMusicPlayerReloadOver();
                    break;

                case 23:
                    callback.onMusicPlayerFolderID3Update();
                    break;

                case 24:
                    callback.onMusicPlayerTrackID3Update();
                    break;

                case 25:
                    callback.onVolumeChanged(msg.arg1);
                    break;

                case 100:
                    callback.onBTScanUpdate((String) msg.obj);
                    break;

                case 101:
                    callback.onBTScanOver();
                    break;

                default:
                    break;

            }

            super.handleMessage(msg);

        }
    };


    /**
     * Calls runWriteCycle until writeRunning is cleared. An interrupt only cuts a sleep short; the
     * flag is what ends the loop.
     */
    private class WriteThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (writeRunning) {

                runWriteCycle();

                try {
                    // Interval is read on each pass, so the change sendPageBatch makes takes
                    // effect on the next sleep.
                    Thread.sleep(writeIntervalTicks * 10);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            AppLog.log("BTService", "WriteThread Over!");
        }

    }

    /**
     * Order matters: queued player requests go first, then the ID check, the idle countdown that
     * may mark polledPage, reads and then writes. Channel work runs only every fifth cycle, and
     * requestSelect sets statusTicks to 5 so it runs on the next cycle.
     */
    private void runWriteCycle() {

        handlePendingFlags();
        sendIdCheck();
        tickCountdown();
        sendTrackPoll();
        sendPageBatch();

        ++statusTicks;
        if (statusTicks >= 5) {
            statusTicks = 0;
            sendChannelPoll();
            sendChannelName();
            sendNextChannel();
        }
    }

    //启动BT discovery 入口
    public void startBTDiscovery() {

        // Clears earlier results and scans for 5 s; scannedDevices is created in onCreate, so this
        // needs the service to be created first.
        AppLog.log("BTService", "doBTDiscovery!!!");
        if (!scannedDevices.isEmpty()) {
            scannedDevices.clear();
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();

        // The timeout is posted before the scan starts, so a scan that starts always has a
        // matching stop.
        handler.postDelayed(discoveryTimeout, 5000);
        scanning = true;
        adapter.startLeScan(scanCallback);

    }


    /**
     * Ends a scan after 5 s and posts `what` 101 so the listener learns the scan is over.
     */
    private Runnable discoveryTimeout = new Runnable() {
        @Override
        public void run() {
            AppLog.log("BTService", "doBTDiscovery finish!!!");
            scanning = false;
            adapter.stopLeScan(scanCallback);

            sendWhat(101);
        }
    };

    //停止BT discovery入口
    public void stopBTDiscovery() {

        AppLog.log("BTService", "stopBTDiscovery!!!");

        // Stops only a running scan and removes the pending timeout, so onBTScanOver is not called
        // for a scan stopped this way.
        if (adapter != null && scanning) {
            scanning = false;
            adapter.stopLeScan(scanCallback);
            handler.removeCallbacks(discoveryTimeout);
        }

    }

    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Reports failure only if the link is still in state 1 after 5 s; reaching
            // STATE_CONNECTED sets state 2, which makes this a no-op.
            if (connectionState == 1) {
                AppLog.log("BTService", "TimeoutRunnable Disconnected!");
                sendWhat(2);

            }
        }
    };


    //连接Ble入口
    public void connectToDevice(String address) {

        // A new connection gets a fresh retry budget; internal retries call connectDevice directly
        // and keep the count.
        deviceAddress = address;
        connectRetries = 0;
        connectDevice();
    }

    private void connectDevice() {
        // `what` 0 tells the listener a connection attempt has begun.
        sendWhat(0);

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        remoteDevice = adapter.getRemoteDevice(deviceAddress);

        adapter.cancelDiscovery();
        // Three paths: no client and state 0 opens a new direct connection; no client in any other
        // state fails at once; an existing client reconnects and runs discovery again.
        if ((gatt == null) && (connectionState == 0)) {

            AppLog.log("BTService", "try to connect with connectGatt");

            gatt = remoteDevice.connectGatt(this, false, gattCallback);
        } else if (gatt == null) {
            AppLog.log("BTService", "status error!");

            sendWhat(2);

            return;
        } else {
            AppLog.log("BTService", "try to re-connect with connectGatt");
            gatt.connect();
            gatt.discoverServices();
        }

        // State 1 is what connectTimeout and closeGatt test to tell that an attempt is in
        // progress.
        connectionState = 1;

        // report a disconnect if the connection is not set up within 5 seconds
        handler.postDelayed(connectTimeout, 5000);
    }

    /**
     * Stores each folder under its list index through FolderStore; an empty list stores nothing.
     */
    public synchronized void saveFolders() {

        if (folders.size() > 0) {
            for (int i = 0; i < folders.size(); i++) {
                FolderStore.saveFolder(BTService.this, i, folders.get(i));
            }
        }
    }

    /**
     * Replaces the list with count folders read by index from 0, so the caller must supply how
     * many were saved.
     */
    public synchronized void loadFolders(int count) {
        folders.clear();

        for (int i = 0; i < count; i++) {
            folders.add(i, FolderStore.loadFolder(BTService.this, i));
        }

    }

    /**
     * Stores each track under its list index through TrackStore.
     */
    public synchronized void saveTracks() {

        if (tracks.size() > 0) {
            for (int i = 0; i < tracks.size(); i++) {
                TrackStore.saveTrack(BTService.this, i, tracks.get(i));
            }
        }
    }

    /**
     * Replaces the track list with count entries read by index, in the same way as loadFolders.
     */
    public synchronized void loadTracks(int count) {
        tracks.clear();

        for (int i = 0; i < count; i++) {

            tracks.add(i, TrackStore.loadTrack(BTService.this, i));
        }

    }

    public void setCallback(DeviceCommandListener callback) {
        this.callback = callback;
    }

    /**
     * Runs on the handler thread. State 1 marks the device connected and resets retries; any state
     * other than 0 or 1 reports failure and then tears the whole service down through stopService.
     */
    private void notifyConnectionState(int state) {

        if (state == 0) {

            callback.onDeviceConnecting();

            AppLog.log("BTService", "Device Connecting");
        } else if (state == 1) {

            callback.onDeviceConnected();
            AppLog.log("BTService", "Device Connected");
            connected = true;
            connectRetries = 0;

        } else {

            callback.onDeviceConnectFail();
            AppLog.log("BTService", "Device Disconnected");
            stopService();
        }
    }

    /**
     * Sets the bound that the loops, percentages and reply checks use; the pageSlots array keeps
     * its constructor length.
     */
    public void setSlotCount(int count) {
        slotCount = count;
    }

    public void setPolledPage(int page) {
        polledPage = page;
    }

    /**
     * The index is 1-based, so setPageData(1, v) sets slot 0. The value is always stored, but it
     * is marked for sending only while started.
     */
    public void setPageData(int slotIndex, int value) {
        pageSlots[slotIndex - 1].setWriteValue(value);

        if (started) {
            pageSlots[slotIndex - 1].setWritePending(true);
        }
    }

    /**
     * The index is 1-based; sendTrackPoll picks up the slot on its next scan.
     */
    public void requestPageRead(int slotIndex) {
        pageSlots[slotIndex - 1].setReadPending(true);
    }


    public void setDeviceId(int id) {
        deviceId = id;
    }


    /**
     * Clears both checked flags so the next ID3 replies can be told apart from earlier ones.
     */
    public synchronized void clearId3Flags() {
        if (!started) return;

        AppLog.log("BTService", "setMusicPlayerID3In");
        folderId3Info.setChecked(false);
        trackId3Info.setChecked(false);
    }

    public void setFolderIndex(int index) {
        folderIndex = index;
    }

    /**
     * Seeds ROOT at index 0 with new entries inserting after it, marks listing active until
     * nextFolder passes the last folder, and queues player command 0x10 for the next cycle.
     */
    public synchronized void startFolderList() {
        if (!started) return;

        folderInsertIndex = 1;
        folderTotal = 1;

        folderIndex = 0;

        trackInsertIndex = 0;

        FolderInfo folder = new FolderInfo();
        folder.setFolderString("ROOT");
        folder.setFolderCluster(0);
        folder.setChecked(false);
        folder.setListed(false);
        folders.add(0, folder);

        listing = true;
        sendPlayerCommand(0x10);
    }

    /**
     * Starts watching for all reads to finish and posts `what` 3. With true, polling starts at
     * once; with false it waits 21 cycles, about 2.1 s at the default interval.
     */
    public synchronized void setPlaying(boolean state) {

        if (started) {
            pollCount = 0;
            checkingPlayStatus = true;

            if (state) {
                delayTicks = 0;
            } else {
                delayTicks = 21;
            }

            sendWhat(3);
        }
    }

    /**
     * The channel is a 0-based slot index. It sets flag D, makes the next cycle run the channel
     * steps, and posts `what` 7.
     */
    public void requestSelect(int channel) {

        if (!started) return;

        sendingCommand = true;
        channelSlots[channel].setFlagD(true);
        statusTicks = 5;
        sendWhat(7);
    }


    public synchronized void setUnused(boolean value) {
    }

    /**
     * Sent as 0xF1 on the next cycle; a later call before that cycle replaces the earlier track.
     */
    public synchronized void playTrack(int track) {
        pendingTrack = track;
    }

    /**
     * Sent as 0xF0 on the next cycle; only the latest code is kept.
     */
    public synchronized void sendPlayerCommand(int command) {
        playerCommand = command;
        playerCommandPending = true;
    }


    /**
     * Stops the write thread before closing GATT, so no cycle writes to a closed client. Removing
     * all handler callbacks and messages drops queued reports, connect and scan timeouts, and
     * pending retries.
     */
    public void stopService() {

        AppLog.log("BTService", "btStopService");

        connected = false;

        if (started) {
            started = false;
            stopMusicPlayer();
        }

        stopBTDiscovery();
        closeGatt();

        handler.removeCallbacksAndMessages(null);

        callback.onDeviceDisconnected();
    }

    public int getFolderIndex() {
        return folderIndex;
    }

    public synchronized int getFolderCount() {
        return folders.size();
    }

    public FolderInfo getFolderId3Info() {
        return folderId3Info;
    }


    public synchronized FolderInfo getFolder(int index) {
        return folders.get(index);
    }

    public int getPlayerMode() {
        // Low nibble of the flags from the long status frame.
        return playerFlags & 0x0f;
    }

    public TrackInfo getTrackId3Info() {
        return trackId3Info;
    }

    public synchronized TrackInfo getTrack(int index) {
        return tracks.get(index);
    }


    public boolean isMediaPresent() {
        // Bit 0x80 is forced on when status byte 3 is zero, so this returns false in that case.
        return (playerFlags & 0x80) != 0x80;
    }

    /**
     * Linear search for the first track with this cluster; returns its folder index, or -1 if none
     * matches.
     */
    public synchronized int getFolderIndexFor(int cluster) {
        for (int i = 0; i < tracks.size(); i++) {
            if (cluster == tracks.get(i).getTrackCluster()) {
                return tracks.get(i).getFolderIndex();
            }
        }
        return -1;
    }

    public synchronized int getTrackCount() {
        return tracks.size();
    }

    /**
     * Same search, but it returns the track's position in the list, or -1.
     */
    public synchronized int getTrackPosition(int cluster) {
        for (int i = 0; i < tracks.size(); i++) {
            if (cluster == tracks.get(i).getTrackCluster()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isListingIdle() {
        return !listing;
    }

    /**
     * The index is 1-based; returns the last value stored by a read or write acknowledgement.
     */
    public int getPageData(int slotIndex) {

        return pageSlots[slotIndex - 1].getValue();
    }

    /**
     * Returned by onBind so local clients get this instance directly.
     */
    public class LocalBinder extends Binder {

        public BTService getService() {
            return BTService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.log("BTService", "onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // binder and scannedDevices are created here, so scanning and binding work only after
        // Android has run onCreate.
        super.onCreate();
        AppLog.log("BTService", "onCreate");

        binder = new LocalBinder();
        scannedDevices = new ArrayList<>();

    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.log("BTService", "onBind");

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        AppLog.log("BTService", "onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {

        // Tears down the link and thread first, then drops the listener before the service goes
        // away.
        releaseService();
        super.onDestroy();

    }

}
