package l2inner.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientServicesTest {
    @Test
    void botDetectorFindsAListedToolAmongRunningProcesses(@TempDir Path temp) throws Exception {
        Process process = TestSupport.startListedTool(temp);
        try {
            assertTrue(BotDetector.scan().contains("L2Walker.exe"));
        } finally {
            process.destroy();
            process.waitFor();
        }
        assertFalse(BotDetector.scan().contains("L2Walker.exe"));
    }

    @Test
    void discordPresenceHandshakesAndSetsActivity() throws Exception {
        Path folder = Paths.get(System.getenv("XDG_RUNTIME_DIR"));
        Files.createDirectories(folder);
        Path socket = folder.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        DiscordRichPresence presence = new DiscordRichPresence("123");
        presence.connect();
        assertFalse(presence.isConnected());

        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        CompletableFuture<List<String>> peer = CompletableFuture.supplyAsync(() -> {
            List<String> frames = new ArrayList<String>();
            try (SocketChannel client = server.accept()) {
                frames.add(readFrame(client));
                byte[] ready = "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
                ByteBuffer reply = ByteBuffer.allocate(8 + ready.length).order(ByteOrder.LITTLE_ENDIAN);
                reply.putInt(1).putInt(ready.length).put(ready).flip();
                client.write(reply);
                frames.add(readFrame(client));
            } catch (Exception ex) {
                frames.add(ex.toString());
            }
            return frames;
        });
        try {
            presence.connect();
            List<String> frames = peer.get(10, TimeUnit.SECONDS);
            assertEquals("0 {\"v\":1,\"client_id\":\"123\"}", frames.get(0));
            assertTrue(frames.get(1).startsWith("1 {\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + ProcessHandle.current().pid()), frames.get(1));
            assertTrue(frames.get(1).contains("\"nonce\":"), frames.get(1));
            assertTrue(presence.isConnected());
            presence.close();
            assertFalse(presence.isConnected());
        } finally {
            server.close();
            Files.deleteIfExists(socket);
        }
    }

    private static String readFrame(SocketChannel channel) throws Exception {
        ByteBuffer header = readFully(channel, 8);
        return header.getInt(0) + " " + new String(readFully(channel, header.getInt(4)).array(), StandardCharsets.UTF_8);
    }

    private static ByteBuffer readFully(SocketChannel channel, int length) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        return buffer;
    }
}
