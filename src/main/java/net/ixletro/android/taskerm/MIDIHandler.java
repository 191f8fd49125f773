/*
 * Locates and opens a USB device's MIDI output. It walks the interfaces for a MIDI streaming one,
 * takes that interface's first bulk OUT endpoint, then opens and claims the device, wrapping the
 * connection in a MidiOutput. The caller owns the returned MidiOutput and must close it to release
 * the interface.
 */
package net.ixletro.android.taskerm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class MIDIHandler {

    /**
     * The output of the device's MIDI streaming interface (audio class 1, subclass 3) through its
     * bulk OUT endpoint; null when it has none or can't be opened.
     */
    public static MidiOutput openOutput(UsbManager usbManager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Skips every interface that is not USB audio class with subclass 3, the MIDI
            // streaming subclass.
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO || usbInterface.getInterfaceSubclass() != 3) {
                continue;
            }
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                // Only a bulk endpoint pointing from host to device can carry outgoing event
                // packets.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    // Passing true to claimInterface detaches any kernel driver already holding
                    // the interface.
                    if (connection == null || !connection.claimInterface(usbInterface, true)) {
                        TaskerLog.logWarning("MIDI", "can't open " + device.getDeviceName());
                        // The first matching endpoint settles the result, so a failed open returns
                        // null and no later interface is tried.
                        return null;
                    }
                    return new MidiOutput(connection, usbInterface, endpoint);
                }
            }
        }
        return null;
    }
}
