import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A plain stand-in for the maker's document-flow server, for tests and tries. JDK only:
 * {@code java stubs/FluxoApiStub.java PORT DIR}, listening on 127.0.0.1:PORT.
 * <p>
 * DIR holds settings.properties (user, password, files.user, files.password,
 * exibir_certificadora, link_assinatura), document.pdf, document_pades.pdf and logo.png. It
 * serves one document whatever its id:
 * <ul>
 * <li>POST /api/auth/login, JSON username/password → {"bearer": ...}; GET /api/auth/login with that
 * bearer as Authorization and an x-system header → {"access": ...};</li>
 * <li>GET /api/files/documentos/ID (Basic files.user:files.password) → {"qtde_ass_original_arq": N},
 * N being the /ByteRange entries of document.pdf;</li>
 * <li>with Authorization "bearer ACCESS": GET .../ID/download?gerar_pades=S or
 * ?gerar_link_assinatura=S (document.pdf), .../ID/download/pades (document_pades.pdf),
 * .../ID/configuracoes/assinaturas, /api/files/configuracoes/sign/logo (logo.png); PATCH .../ID?pades=S|N
 * with the multipart part "file", which becomes the new document.pdf (204, logged in uploads.log);
 * POST /api/tramites (logged in tramites.log, 201).</li>
 * </ul>
 * A missing or unknown token is refused with {"error": ...} and 401.
 */
public class FluxoApiStub {

    private static final Pattern DOCUMENT = Pattern.compile(
            "/api/files/documentos/[^/]+(/download|/download/pades|/configuracoes/assinaturas)?");
    private static final Set<String> BEARERS = ConcurrentHashMap.newKeySet();
    private static final Set<String> ACCESSES = ConcurrentHashMap.newKeySet();
    private static Path dir;
    private static Properties settings = new Properties();

    public static void main(String[] args) throws Exception {
        dir = Path.of(args[1]);
        try (FileInputStream in = new FileInputStream(dir.resolve("settings.properties").toFile())) {
            settings.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception ex) {
                send(exchange, 500, error(String.valueOf(ex.getMessage())));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("FluxoApiStub listening on 127.0.0.1:" + args[0] + ", files in " + dir);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        byte[] body = ex.getRequestBody().readAllBytes();

        if (path.equals("/api/auth/login") && method.equals("POST")) {
            String json = new String(body, StandardCharsets.UTF_8);
            if (!settings.getProperty("user").equals(field(json, "username"))
                    || !settings.getProperty("password").equals(field(json, "password"))) {
                send(ex, 401, error("Usuário ou senha inválidos"));
                return;
            }
            String bearer = "Bearer " + UUID.randomUUID();
            BEARERS.add(bearer);
            send(ex, 200, "{\"bearer\": \"" + bearer + "\"}");
        } else if (path.equals("/api/auth/login") && method.equals("GET")) {
            if (!BEARERS.contains(auth) || ex.getRequestHeaders().getFirst("x-system") == null) {
                send(ex, 401, error("Token de login inválido"));
                return;
            }
            String access = UUID.randomUUID().toString();
            ACCESSES.add(access);
            send(ex, 200, "{\"access\": \"" + access + "\"}");
        } else if (path.matches("/api/files/documentos/[^/]+") && method.equals("GET")) {
            String basic = settings.getProperty("files.user") + ":" + settings.getProperty("files.password");
            if (!auth.equals("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))) {
                send(ex, 401, error("Credenciais de arquivos inválidas"));
                return;
            }
            send(ex, 200, "{\"qtde_ass_original_arq\": " + countSignatures(dir.resolve("document.pdf")) + "}");
        } else if (!auth.regionMatches(true, 0, "bearer ", 0, 7) || !ACCESSES.contains(auth.substring(7))) {
            send(ex, 401, error("Token ausente ou inválido"));
        } else if (path.equals("/api/tramites") && method.equals("POST")) {
            log("tramites.log", method + " " + path + " " + new String(body, StandardCharsets.UTF_8));
            send(ex, 201, "{}");
        } else if (path.equals("/api/files/configuracoes/sign/logo") && method.equals("GET")) {
            sendFile(ex, "logo.png", "image/png");
        } else if (!DOCUMENT.matcher(path).matches()) {
            send(ex, 404, error("Não encontrado: " + method + " " + path));
        } else if (path.endsWith("/configuracoes/assinaturas") && method.equals("GET")) {
            send(ex, 200, "{\"exibir_certificadora\": " + settings.getProperty("exibir_certificadora", "false")
                    + ", \"link_assinatura\": \"" + settings.getProperty("link_assinatura", "") + "\"}");
        } else if (path.endsWith("/download/pades") && method.equals("GET")) {
            sendFile(ex, "document_pades.pdf", "application/pdf");
        } else if (path.endsWith("/download") && method.equals("GET")) {
            if (!query.equals("gerar_pades=S") && !query.equals("gerar_link_assinatura=S")) {
                send(ex, 400, error("Parâmetro gerar_pades ou gerar_link_assinatura ausente"));
                return;
            }
            sendFile(ex, "document.pdf", "application/pdf");
        } else if (method.equals("PATCH")) {
            byte[] file = filePart(body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            if (file == null) {
                send(ex, 400, error("Parte file ausente"));
                return;
            }
            Files.write(dir.resolve("document.pdf"), file);
            log("uploads.log", query + " " + file.length + " bytes");
            ex.sendResponseHeaders(204, -1);
        } else {
            send(ex, 405, error("Método não permitido: " + method + " " + path));
        }
    }

    /** The value of a string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static int countSignatures(Path pdf) throws IOException {
        Matcher m = Pattern.compile("/ByteRange").matcher(new String(Files.readAllBytes(pdf), StandardCharsets.ISO_8859_1));
        int count = 0;
        while (m.find()) {
            count++;
        }
        return count;
    }

    /** The bytes of the multipart part named "file", or null. */
    private static byte[] filePart(byte[] body, String contentType) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delimiter = "--" + contentType.substring(b + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(delimiter); start >= 0; start = text.indexOf(delimiter, start + 1)) {
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int end = text.indexOf("\r\n" + delimiter, start + 1);
            if (headersEnd < 0 || end < 0) {
                return null;
            }
            if (text.substring(start, headersEnd).contains("name=\"file\"")) {
                return text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void log(String name, String line) throws IOException {
        Files.writeString(dir.resolve(name), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String error(String message) {
        return "{\"error\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static void sendFile(HttpExchange ex, String name, String type) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.exists(file)) {
            send(ex, 404, error("Arquivo não encontrado: " + name));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
