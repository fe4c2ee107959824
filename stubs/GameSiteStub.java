// Stand-in for the game's web site (manifest, client files, anti-cheat endpoint), for runs on this
// machine. Run: java stubs/GameSiteStub.java <port> <folder>
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class GameSiteStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            if ("POST".equals(exchange.getRequestMethod())
                    && "/api/launcher/anticheat".equals(exchange.getRequestURI().getPath())) {
                System.out.println("anticheat report: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                status = 204;
            } else if ("GET".equals(exchange.getRequestMethod())) {
                String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                    status = 200;
                }
                System.out.println("GET " + path + " " + status);
            }
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Game site stand-in on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
