/*
 * Gets the USB system service and scans its attached devices for one that has an interface with a
 * given class and subclass. findDevice walks each device's interfaces and returns at the first
 * match, so when several devices match, the one returned depends on the device map's iteration
 * order.
 */
package net.ixletro.android.taskerm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class USBHandler {

    public static UsbManager getManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // The first attached device with an interface of that class and subclass, or null.
    public static UsbDevice findDevice(UsbManager usbManager, int interfaceClass, int interfaceSubclass) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == interfaceClass
                        && device.getInterface(i).getInterfaceSubclass() == interfaceSubclass) {
                    return device;
                }
            }
        }
        return null;
    }
}
