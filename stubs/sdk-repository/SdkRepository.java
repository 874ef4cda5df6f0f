/*
 * Stand-in for the SDK repository server (not project code). It serves, on 127.0.0.1 only:
 *   /sdkrepository/sdks/discovery.xml   the discovery directory, listing one descriptor jar
 *   /sdkrepository/sdks/acme-sdks.jar   that jar, made from descriptor/plugin.xml
 *   /sdkrepository/updates/...          the p2 update site of its SDKs, from updates/
 * "${base}" in the served files stands for this server's address.
 *
 * Usage: java SdkRepository.java [port]   (port 0 or none: any free port; the address is printed)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SdkRepository {

    private static final String STARTED = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));

    public static void main(String[] args) throws IOException {
        Path home = Path.of(System.getProperty("sdk.repository.home", "stubs/sdk-repository")).toAbsolutePath().normalize();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        server.createContext("/sdkrepository/sdks/discovery.xml", exchange -> send(exchange, "text/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<directory xmlns=\"http://www.eclipse.org/mylyn/discovery/directory/\">\n"
                        + "  <entry url=\"" + base + "/sdkrepository/sdks/acme-sdks.jar\" permitCategories=\"true\"/>\n"
                        + "</directory>\n").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/sdkrepository/sdks/acme-sdks.jar", exchange -> {
            ByteArrayOutputStream jar = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(jar)) {
                zip.putNextEntry(new ZipEntry("plugin.xml"));
                zip.write(read(home.resolve("descriptor/plugin.xml"), base));
            }
            send(exchange, "application/java-archive", jar.toByteArray());
        });
        server.createContext("/sdkrepository/updates/", exchange -> {
            Path file = home.resolve("updates").resolve(
                    exchange.getRequestURI().getPath().substring("/sdkrepository/updates/".length()));
            if (file.normalize().startsWith(home.resolve("updates")) && Files.isRegularFile(file)) {
                send(exchange, "text/xml", read(file, base));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        System.out.println("SDK repository stand-in at " + base + "/sdkrepository/sdks/discovery.xml");
    }

    private static byte[] read(Path file, String base) throws IOException {
        return Files.readString(file).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // p2 reads a repository only when the server tells when it was last modified
        exchange.getResponseHeaders().set("Last-Modified", STARTED);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
