// Stand-in for the Discord client's local IPC, for runs on this machine: listens on the Unix socket
// discord-ipc-0 in $XDG_RUNTIME_DIR (else $TMPDIR, else /tmp). Run: java stubs/DiscordIpcStub.java
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscordIpcStub {
    public static void main(String[] args) throws Exception {
        String folder = System.getenv("XDG_RUNTIME_DIR");
        if (folder == null || folder.isEmpty()) {
            folder = System.getenv("TMPDIR");
        }
        if (folder == null || folder.isEmpty()) {
            folder = "/tmp";
        }
        Path socket = Paths.get(folder, "discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        System.out.println("Discord IPC stand-in listening on " + socket);
        while (true) {
            try (SocketChannel client = server.accept()) {
                while (true) {
                    ByteBuffer header = read(client, 8).order(ByteOrder.LITTLE_ENDIAN);
                    int opcode = header.getInt();
                    String json = new String(read(client, header.getInt()).array(), StandardCharsets.UTF_8);
                    System.out.println("op " + opcode + " " + json);
                    // The handshake is answered with READY whatever client id it carries, whereas
                    // Discord closes the connection with an error for an invalid id.
                    if (opcode == 0) {
                        write(client, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1},\"nonce\":null}");
                    } else if (opcode == 1) {
                        // Every command gets empty data echoing its cmd and nonce, unlike Discord,
                        // which returns the command's result.
                        write(client, "{\"cmd\":\"" + field(json, "cmd") + "\",\"data\":{},\"evt\":null,\"nonce\":\"" + field(json, "nonce") + "\"}");
                    } else if (opcode == 2) {
                        break;
                    }
                }
            } catch (Exception ex) {
                System.out.println("client gone: " + ex);
            }
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static ByteBuffer read(SocketChannel channel, int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new java.io.EOFException("closed");
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel channel, String json) throws Exception {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(1).putInt(payload.length).put(payload).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }
}
