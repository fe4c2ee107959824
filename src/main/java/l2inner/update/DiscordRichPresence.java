package l2inner.update;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Shows "in the launcher" as the player's Discord activity through the Discord client's local IPC:
 * a named pipe on Windows, a Unix socket elsewhere. Every frame is a little-endian opcode, a
 * little-endian length and UTF-8 JSON.
 */
public final class DiscordRichPresence {
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final Pattern READY = Pattern.compile("\"evt\"\\s*:\\s*\"READY\"");

    private final String clientId;
    private volatile ByteChannel channel;
    private volatile boolean connected;

    public DiscordRichPresence(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Never throws: when no Discord client answers, the endpoint is closed and isConnected stays
     * false.
     */
    public void connect() {
        try {
            channel = openEndpoint();
            if (channel == null) {
                return;
            }
            write(OP_HANDSHAKE, "{\"v\":1,\"client_id\":\"" + clientId + "\"}");
            if (!READY.matcher(read()).find()) {
                throw new IllegalStateException("Discord did not send READY");
            }
            write(OP_FRAME, "{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + ProcessHandle.current().pid()
                    + ",\"activity\":{\"details\":\"In the launcher\",\"timestamps\":{\"start\":"
                    + System.currentTimeMillis() / 1000L + "}}},\"nonce\":\"" + UUID.randomUUID() + "\"}");
            connected = true;
        } catch (Exception ex) {
            close();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
        ByteChannel current = channel;
        channel = null;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Tries discord-ipc-0 to discord-ipc-9 and returns the first that opens, or null.
     */
    private static ByteChannel openEndpoint() {
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        String folder = firstSet(System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), "/tmp");
        for (int index = 0; index < 10; index++) {
            try {
                if (windows) {
                    return new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + index, "rw").getChannel();
                }
                File socket = new File(folder, "discord-ipc-" + index);
                if (socket.exists()) {
                    return SocketChannel.open(UnixDomainSocketAddress.of(socket.toPath()));
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String firstSet(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    private void write(int opcode, String json) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    /**
     * Reads one frame and returns its JSON.
     */
    private String read() throws Exception {
        ByteBuffer header = readFully(8).order(ByteOrder.LITTLE_ENDIAN);
        header.getInt();
        return new String(readFully(header.getInt()).array(), StandardCharsets.UTF_8);
    }

    private ByteBuffer readFully(int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException("Discord closed the connection");
            }
        }
        buffer.flip();
        return buffer;
    }
}
