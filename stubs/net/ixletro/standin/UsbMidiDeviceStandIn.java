package net.ixletro.standin;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a USB MIDI device (a keyboard or sound module): one audio-class MIDI streaming
 * interface (class 1, subclass 3) with a bulk OUT endpoint. It takes the 4-byte USB-MIDI event
 * packets the host sends it and records each message as "on|off|cc|pc channel data1 data2".
 */
public class UsbMidiDeviceStandIn {

    private final List<String> messages = new ArrayList<>();

    // The device as the USB host sees it attached.
    public UsbDevice getDevice() {
        UsbInterface midi = new UsbInterface(1, 0, "MIDI", 1, 3, 0);
        // endpoint 0x02: OUT, bulk, 64-byte packets
        midi.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{midi});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "MIDI Keys", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Default());
    }

    // The bytes the host sent to the device's endpoint: whole 4-byte packets.
    public synchronized void receive(byte[] data, int length) {
        for (int i = 0; i + 4 <= length; i += 4) {
            int status = data[i + 1] & 0xF0;
            // Byte 0 of each packet, which in USB-MIDI holds the cable number and code index, is
            // never read, so all cables merge; statuses other than these four, such as pitch bend,
            // are recorded as "?".
            String kind = status == 0x90 ? "on" : status == 0x80 ? "off" : status == 0xB0 ? "cc" : status == 0xC0 ? "pc" : "?";
            messages.add(kind + " " + (data[i + 1] & 0x0F) + " " + (data[i + 2] & 0x7F) + " " + (data[i + 3] & 0x7F));
        }
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<>(messages);
    }
}
