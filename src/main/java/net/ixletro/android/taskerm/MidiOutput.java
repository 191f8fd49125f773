/*
 * Sends channel voice messages to an opened USB MIDI connection. Each public method supplies the
 * status nibble and data bytes to send, which packs one event and writes it with a bulk transfer.
 * close must be called once at the end; it releases the claimed interface and then closes the
 * connection.
 */
package net.ixletro.android.taskerm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * MIDI messages to a USB MIDI device: each goes as one 4-byte USB-MIDI event packet (cable and
 * code index, status, two data bytes) on the device's bulk OUT endpoint. dev is the cable.
 */
public class MidiOutput {

    /**
     * How long a bulk transfer may block before it counts as failed.
     */
    private static final int TIMEOUT_MS = 1000;

    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint endpoint;

    public MidiOutput(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.endpoint = endpoint;
    }

    public void noteOn(int dev, int chan, int note, int vel) {
        // Example: noteOn(0, 2, 60, 100) sends the bytes 0x09, 0x92, 60, 100.
        send(dev, 0x90, chan, note, vel);
    }

    public void noteOff(int dev, int chan, int note, int vel) {
        send(dev, 0x80, chan, note, vel);
    }

    public void controlChange(int dev, int chan, int controller, int value) {
        send(dev, 0xB0, chan, controller, value);
    }

    public void programChange(int dev, int chan, int program) {
        // Program change has only one data byte, so the packet's last byte is padded with 0.
        send(dev, 0xC0, chan, program, 0);
    }

    public void close() {
        connection.releaseInterface(usbInterface);
        connection.close();
    }

    private void send(int cable, int status, int chan, int data1, int data2) {
        // The first byte combines the cable in its high nibble with the status's high nibble,
        // which is the code index; the second byte ORs the low four bits of chan into the status.
        byte[] packet = {(byte) ((cable << 4) | (status >> 4)), (byte) (status | (chan & 0x0F)), (byte) data1, (byte) data2};
        // bulkTransfer returns a negative count on failure or timeout; that is only logged, and
        // the message is dropped.
        if (connection.bulkTransfer(endpoint, packet, packet.length, TIMEOUT_MS) < 0) {
            TaskerLog.logWarning("MIDI", "send failed: " + Integer.toHexString(status | chan));
        }
    }
}
