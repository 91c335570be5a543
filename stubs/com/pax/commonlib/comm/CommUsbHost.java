/*
 * Stand-in for PAX's USB library (com.pax.commonlib), which no registry serves: written from
 * TrnManager's calls alone, with only the members it calls. Devices are listed and opened through
 * Android's UsbManager; the bytes are exchanged with the E500Terminal stand-in behind the opened
 * device.
 */
package com.pax.commonlib.comm;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.pax.e500.E500Terminal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CommUsbHost implements IComm {

    public static class UsbDeviceInfo {
        private final UsbDevice device;

        UsbDeviceInfo(UsbDevice device) {
            this.device = device;
        }

        public UsbDevice getDevice() {
            return device;
        }
    }

    private final UsbManager usbManager;
    private final LinkedBlockingQueue<Byte> received = new LinkedBlockingQueue<>();
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private E500Terminal terminal;
    private int transTimeout;

    public CommUsbHost(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public ArrayList<UsbDeviceInfo> getPeerDevice() {
        ArrayList<UsbDeviceInfo> devices = new ArrayList<>();
        for (UsbDevice usbDevice : usbManager.getDeviceList().values())
            devices.add(new UsbDeviceInfo(usbDevice));
        return devices;
    }

    public void setPaxSpecialUsbDevice(UsbDevice device) {
        this.device = device;
    }

    /**
     * Drops the bytes received and not yet read.
     */
    public synchronized void reset() {
        received.clear();
    }

    @Override
    public synchronized void connect() throws IOException {
        if (device == null || !usbManager.hasPermission(device))
            throw new IOException("no permission for the USB device");
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null)
            throw new IOException("cannot open " + device.getDeviceName());
        connection = opened;
        terminal = E500Terminal.get(device.getDeviceName());
    }

    @Override
    public synchronized void disconnect() throws IOException {
        if (connection == null)
            throw new IOException("not connected");
        connection.close();
        connection = null;
        terminal = null;
    }

    @Override
    public synchronized ConnectStatus getConnectStatus() {
        return connection != null ? ConnectStatus.CONNECTED : ConnectStatus.DISCONNECTED;
    }

    @Override
    public void setTransTimeout(int timeout) {
        transTimeout = timeout;
    }

    @Override
    public synchronized void send(byte[] data) throws IOException {
        if (terminal == null)
            throw new IOException("not connected");
        for (byte b : terminal.receive(data))
            received.add(b);
    }

    @Override
    public byte[] recv(int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Byte b = received.poll(transTimeout, TimeUnit.MILLISECONDS);
            while (b != null) {
                out.write(b);
                b = out.size() < len ? received.poll() : null;
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public byte[] recvNonBlocking() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Byte b = received.poll(); b != null; b = received.poll())
            out.write(b);
        return out.toByteArray();
    }
}
