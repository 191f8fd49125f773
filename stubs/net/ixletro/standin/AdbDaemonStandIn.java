package net.ixletro.standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a device's ADB daemon (adbd) with wireless debugging on and no key check. It
 * listens on 127.0.0.1 only, answers the host's CNXN, runs each "shell:<command>" stream with sh
 * and sends the command's output back (WRTE) before closing the stream (CLSE).
 */
public class AdbDaemonStandIn implements Closeable {

    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;

    private final ServerSocket server;

    public AdbDaemonStandIn() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are served one at a time on this thread, where adbd serves several
                // at once.
                try (Socket socket = server.accept()) {
                    serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
                } catch (IOException e) {
                    // connection over or server closed
                }
            }
        }, "adbd stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            int[] header = new int[6];
            byte[] raw = new byte[24];
            in.readFully(raw);
            ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 6; i++) {
                header[i] = buffer.getInt();
            }
            byte[] data = new byte[header[3]];
            in.readFully(data);
            if (header[0] == CNXN) {
                send(out, CNXN, 0x01000001, 256 * 1024, "device::ro.product.name=standin;\0".getBytes(StandardCharsets.UTF_8));
            } else if (header[0] == OPEN) {
                String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                int local = 7, remote = header[1];
                send(out, OKAY, local, remote, new byte[0]);
                if (service.startsWith("shell:")) {
                    // The whole output goes in one WRTE, without splitting it to the host's
                    // maximum payload or waiting for its OKAY as adbd does.
                    send(out, WRTE, local, remote, run(service.substring("shell:".length())));
                }
                send(out, CLSE, local, remote, new byte[0]);
            } else if (header[0] == CLSE) {
                // A CLSE from the host ends the whole connection here, where adbd closes only that
                // stream.
                return;
            }
        }
    }

    private static byte[] run(String command) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        }
        return output.toByteArray();
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(0).putInt(~command);
        out.write(header.array());
        out.write(data);
        out.flush();
    }
}
