/*
 * Stand-in for the SaCa push access node: the long connection the SDK opens after login
 * ("GET /anc/<DT>/<VC> HTTP/1.1" over TLS). It answers {"COD":2000}, then writes the device's
 * messages and a heartbeat line, and reads the device's heartbeat and message acks.
 */
package stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

public class AccessNode extends Thread {

    /** how often the node sends "{ok:1}" */
    static final long HEARTBEAT_MS = 20000;

    private final PushServer push;
    private final ServerSocket serverSocket;

    AccessNode(PushServer push, SSLContext ssl, int port) throws IOException {
        super("push-access-node");
        setDaemon(true);
        this.push = push;
        this.serverSocket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(StubServer.LOOPBACK));
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                };
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        PushServer.Device device = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            String[] request = in.readLine().split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            String[] path = request[1].split("/");
            device = push.deviceByToken(path[path.length - 2]);
            boolean valid = device != null && path[path.length - 1].equals(device.verifyCode);
            out.write("HTTP/1.1 200 OK\r\nContent-Type: application/json;charset=utf-8\r\n\r\n");
            out.write(valid ? "{\"COD\":2000}\r\n" : "{\"COD\":4001}\r\n");
            out.flush();
            if (!valid) {
                socket.close();
                return;
            }
            synchronized (device) {
                device.connection = out;
            }
            final PushServer.Device connected = device;
            Thread heartbeat = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(HEARTBEAT_MS);
                            synchronized (connected) {
                                if (connected.connection == null) {
                                    return;
                                }
                                PushServer.write(connected, "{ok:1}\r\n");
                            }
                        }
                    } catch (InterruptedException e) {
                        // connection closed
                    }
                }
            };
            heartbeat.setDaemon(true);
            heartbeat.start();
            StubServer.log("push node: " + device.token + " connected");
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.contains("\"pr\"")) {
                    JsonObject ack = JsonParser.parseString(line).getAsJsonObject().getAsJsonObject("pr");
                    push.ack(device, ack.get("id").getAsLong());
                }
            }
        } catch (IOException e) {
            // the device went away
        } catch (RuntimeException e) {
            StubServer.log("push node: bad request " + e);
        } finally {
            if (device != null) {
                synchronized (device) {
                    device.connection = null;
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
