package com.velveza.library.login.wol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Wake-on-LAN magic packet over UDP: six 0xFF bytes, then the MAC sixteen times. The target is
 * the system properties "wol.address" (default 255.255.255.255) and "wol.port" (default 9).
 */
public class MagicPacket {

    public static final String PROPERTY_ADDRESS = "wol.address";
    public static final String PROPERTY_PORT = "wol.port";
    private static final String BROADCAST = "255.255.255.255";
    private static final int PORT = 9;

    /**
     * Sends one packet for each MAC ("AA:BB:CC:DD:EE:FF" or with '-') that is not all zeros. The
     * sending runs on its own thread, since callers post it on the main thread.
     */
    public static void send(final String[] macs) throws Exception {
        if (macs == null) {
            return;
        }
        final Exception[] failure = new Exception[1];
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendAll(macs);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        sender.start();
        sender.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void sendAll(String[] macs) throws Exception {
        InetAddress address = InetAddress.getByName(System.getProperty(PROPERTY_ADDRESS, BROADCAST));
        int port = Integer.parseInt(System.getProperty(PROPERTY_PORT, String.valueOf(PORT)));
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            for (String mac : macs) {
                byte[] macBytes = macBytes(mac);
                if (macBytes == null) {
                    continue;
                }
                byte[] packet = new byte[6 + 16 * macBytes.length];
                for (int i = 0; i < 6; i++) {
                    packet[i] = (byte) 0xff;
                }
                for (int i = 6; i < packet.length; i += macBytes.length) {
                    System.arraycopy(macBytes, 0, packet, i, macBytes.length);
                }
                socket.send(new DatagramPacket(packet, packet.length, address, port));
            }
        } finally {
            socket.close();
        }
    }

    /** The six bytes of mac, or null for an empty or all-zero one. */
    private static byte[] macBytes(String mac) {
        if (mac == null || mac.trim().length() == 0) {
            return null;
        }
        String[] hex = mac.trim().split("[:\\-]");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        byte[] bytes = new byte[6];
        boolean zero = true;
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            zero &= bytes[i] == 0;
        }
        return zero ? null : bytes;
    }
}
