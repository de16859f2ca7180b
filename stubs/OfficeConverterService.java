// Stand-in for the Office converter PC service that OfficeConverterClient and
// OfficeConverterDiscovery talk to. It hands each conversion to LibreOffice
// (soffice --headless --convert-to pdf).
//   GET  /health  -> 200
//   POST /convert -> the document as the body (X-Filename, URL-encoded), answered with application/pdf;
//                    with a token given at start, a request without X-Fenix-Token equal to it gets 401.
// Run: java stubs/OfficeConverterService.java [port (8787)] [token]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class OfficeConverterService {
    private static String token = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        if (args.length > 1) token = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/health", exchange -> reply(exchange, 200, "text/plain", "ok".getBytes()));
        server.createContext("/convert", OfficeConverterService::convert);
        server.start();
        System.out.println("Office converter listening on port " + port);
    }

    private static synchronized void convert(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST only".getBytes());
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!token.isEmpty() && !token.equals(exchange.getRequestHeaders().getFirst("X-Fenix-Token"))) {
            reply(exchange, 401, "text/plain", "Token incorrecto".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String header = exchange.getRequestHeaders().getFirst("X-Filename");
        String name = Path.of(URLDecoder.decode(header == null ? "documento" : header, StandardCharsets.UTF_8))
                .getFileName().toString();
        Path work = Files.createTempDirectory("convert");
        try {
            Path input = work.resolve(name);
            Files.write(input, body);
            Process soffice = new ProcessBuilder("soffice", "-env:UserInstallation=file://" + work.resolve("profile"),
                    "--headless", "--convert-to", "pdf", "--outdir", work.toString(), input.toString())
                    .redirectErrorStream(true).start();
            String log = new String(soffice.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            soffice.waitFor(120, TimeUnit.SECONDS);
            Path pdf = work.resolve(name.replaceFirst("\\.[^.]*$", "") + ".pdf");
            if (!Files.exists(pdf) || pdf.equals(input)) {
                reply(exchange, 422, "text/plain", ("No se pudo convertir: " + log.trim()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            reply(exchange, 200, "application/pdf", Files.readAllBytes(pdf));
        } catch (InterruptedException e) {
            reply(exchange, 500, "text/plain", "Conversión interrumpida".getBytes(StandardCharsets.UTF_8));
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
