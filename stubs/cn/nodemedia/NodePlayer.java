// Stand-in for the live-stream player SDK (served by no reachable registry). It opens the RTMP
// connection and reports to its delegate with the SDK's event codes; it decodes and draws nothing.
package cn.nodemedia;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Random;

public class NodePlayer {
    private static final int CONNECTION_FAILED = 1002, RECONNECTING = 1003, RTMP_TIMEOUT = 1006,
            BUFFER_BUFFERING = 1101, BUFFER_FULL = 1102, STREAM_EOF = 1103;
    private static final int RTMP_PORT = 1935, C1_SIZE = 1536;

    private NodePlayerDelegate delegate;
    private int connectWaitTimeout;
    private String inputUrl;
    private volatile boolean running;
    private volatile Socket socket;

    public NodePlayer(Context context) { }

    // The view and the decoding and buffer settings go unused: the stand-in decodes and draws nothing.
    public void setPlayerView(NodePlayerView view) { }

    public void setNodePlayerDelegate(NodePlayerDelegate delegate) { this.delegate = delegate; }

    public void setHWEnable(boolean hwEnable) { }

    public void setBufferTime(int bufferTime) { }

    public void setMaxBufferTime(int maxBufferTime) { }

    public void setConnectWaitTimeout(int connectWaitTimeout) { this.connectWaitTimeout = connectWaitTimeout; }

    public void setInputUrl(String inputUrl) { this.inputUrl = inputUrl; }

    public void start() {
        running = true;
        new Thread(this::play, "NodePlayer").start();
    }

    public void stop() {
        running = false;
        Socket s = socket;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    public void release() {
        stop();
    }

    /** Connects, sends C0 and C1, and waits for the server's bytes; a wait that times out connects again. */
    private void play() {
        for (boolean first = true; running; first = false) {
            if (!first) event(RECONNECTING, "Reconnecting");
            try (Socket s = new Socket()) {
                socket = s;
                if (!running) return;
                URI uri = URI.create(inputUrl);
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? RTMP_PORT : uri.getPort()), connectWaitTimeout);
                s.setSoTimeout(connectWaitTimeout);
                byte[] c1 = new byte[C1_SIZE];
                new Random().nextBytes(c1);
                int time = (int) System.currentTimeMillis();
                c1[0] = (byte) (time >>> 24); c1[1] = (byte) (time >>> 16); c1[2] = (byte) (time >>> 8); c1[3] = (byte) time;
                c1[4] = c1[5] = c1[6] = c1[7] = 0;
                OutputStream out = s.getOutputStream();
                out.write(3);
                out.write(c1);
                out.flush();
                event(BUFFER_BUFFERING, "Buffering");
                if (receive(s.getInputStream())) {
                    event(STREAM_EOF, "Stream EOF");
                    return;
                }
                event(RTMP_TIMEOUT, "RTMP timeout");
            } catch (IOException e) {
                event(CONNECTION_FAILED, String.valueOf(e.getMessage()));
                return;
            }
        }
    }

    /** Reads until the server closes (true) or falls silent for the connect wait (false). */
    private boolean receive(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        boolean full = false;
        try {
            while (in.read(buffer) >= 0) {
                if (!full) event(BUFFER_FULL, "Buffer full");
                full = true;
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    private void event(int code, String msg) {
        if (running && delegate != null) delegate.onEventCallback(this, code, msg);
    }
}
