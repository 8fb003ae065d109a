package com.neusoft.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The device's network while it is slow: the app's HTTPS connections go through it (a tunnel, as
 * an HTTP CONNECT proxy on this machine) and what the phone sends reaches the server at about 400
 * bytes a second; answers come back at full speed. What the phone sent but the network has not
 * yet passed on is lost when the phone closes the connection, so the server sees it end there.
 * Once the network is fast again (close), the connections still open pass the rest at once.
 */
class SlowNetwork extends ProxySelector {

    private static final int BYTES_PER_STEP = 100;
    private static final long STEP_MS = 250;
    private final ProxySelector fast;
    private final ServerSocket tunnel;

    SlowNetwork() throws IOException {
        fast = ProxySelector.getDefault();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        start(() -> {
            while (true) {
                Socket phone = tunnel.accept();
                start(() -> carry(phone));
            }
        });
        ProxySelector.setDefault(this);
    }

    /** The network is fast again: new connections go straight to the servers. */
    void close() throws IOException {
        ProxySelector.setDefault(fast);
        tunnel.close();
    }

    @Override
    public List<Proxy> select(URI uri) {
        return "https".equals(uri.getScheme()) && !tunnel.isClosed()
                ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress()))
                : fast.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        // the app sees the failure itself
    }

    /** Opens the connection the phone asked for (CONNECT host:port) and carries its bytes both ways. */
    private void carry(Socket phone) throws Exception {
        String request = line(phone.getInputStream());
        while (!line(phone.getInputStream()).isEmpty()) {
            // the request's headers
        }
        String[] target = request.split(" ")[1].split(":");
        Socket server = new Socket(Proxy.NO_PROXY);
        server.connect(new InetSocketAddress(target[0], Integer.parseInt(target[1])));
        phone.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
        start(() -> {
            try {
                copy(server.getInputStream(), phone.getOutputStream());
            } finally {
                phone.close();
            }
        });
        BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
        start(() -> {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = phone.getInputStream().read(buffer)) != -1; ) {
                    sent.add(Arrays.copyOf(buffer, n));
                }
            } finally {
                // the phone closed the connection: what is still on its way is lost
                server.close();
                sent.add(new byte[0]);
            }
        });
        OutputStream out = server.getOutputStream();
        for (byte[] bytes = sent.take(); bytes.length > 0; bytes = sent.take()) {
            for (int i = 0; i < bytes.length; i += BYTES_PER_STEP) {
                if (!tunnel.isClosed()) {
                    Thread.sleep(STEP_MS);
                }
                out.write(bytes, i, Math.min(BYTES_PER_STEP, bytes.length - i));
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString("US-ASCII").trim();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    /** Runs the work on a thread of its own; it ends with its connection. */
    private static void start(Work work) {
        Thread thread = new Thread(() -> {
            try {
                work.run();
            } catch (Exception ended) {
                // the connection or the tunnel was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
