/*
 * Runs Main's signPDF command end to end against the FluxoApiStub HTTP server, which runs as a
 * separate JVM serving files from a temporary folder. The setup fills that folder with the
 * server's settings, two PDFs and a logo, then starts the server and waits for it. Each signPDF
 * call makes a new ICP-Brasil PKCS#12, writes a request JSON with the server's login, content and
 * tramite URLs, and hands its path to Main.run. The main test signs without and then with PAdES,
 * and checks what the server stored: the uploaded document, its signature by pdfsig, and the
 * upload and tramite logs.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * signPDF over the document flow, against the stand-in stubs/FluxoApiStub.java started on a free port.
 */
class SignPDFFluxoTest {

    /**
     * Static and shared with the server process, which reads its settings and files from here, so
     * everything must be written before the process starts.
     */
    @TempDir
    static Path dir;
    private static Process stub;
    private static String base;

    @BeforeAll
    static void startStub() throws Exception {
        // The server compares user and password with userFlow and passwordFlow, so "segredo" logs
        // in and "errada" gets 401; files.user and files.password are the Basic credentials it
        // requires on the document info request.
        Files.writeString(dir.resolve("settings.properties"), "user=fluxo\npassword=segredo\n"
                + "files.user=FILES_USER\nfiles.password=FILES_PASSWORD\n"
                + "exibir_certificadora=true\nlink_assinatura=http://127.0.0.1/assinaturas/1\n");
        // document.pdf has one page and is replaced by every upload; document_pades.pdf has two,
        // so a two-page upload shows that the PAdES document was signed.
        pdf("document.pdf", 1);
        pdf("document_pades.pdf", 2);
        // A blank 40x40 PNG, which the server returns at its logo path.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("logo.png").toFile());
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed right away so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        // Starts the current JVM's java launcher on the source file, a path relative to the
        // working directory, so the tests must run from the project root; inheritIO puts the
        // server's output in the test output.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/FluxoApiStub.java", String.valueOf(port), dir.toString()).inheritIO().start();
        // Retries the connection every 200 ms; after about 150 failures (some 30 s), or once the
        // process has exited, the last IOException is rethrown and the tests do not run.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException ex) {
                if (i > 150 || !stub.isAlive()) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    @Test
    void signsTheDownloadedDocumentUploadsItAndCreatesTheTramite() throws Exception {
        // The "N" run goes first, so the "S" run's upload is what document.pdf holds at the end.
        ResultDTO result = signPDF("segredo", "N");
        assertTrue(result.isSuccess(), result.getException());
        result = signPDF("segredo", "S");
        assertTrue(result.isSuccess(), result.getException());

        // the second run signed and uploaded the two-page PAdES document
        try (PDDocument stored = Loader.loadPDF(dir.resolve("document.pdf").toFile())) {
            // Two pages means the stored file is the signed document_pades.pdf, and one signature
            // dictionary means it carries only the second run's signature.
            assertEquals(2, stored.getNumberOfPages());
            assertEquals(1, stored.getSignatureDictionaries().size());
        }
        // Needs poppler's pdfsig on the PATH; stderr is merged so a failure message shows the
        // whole output.
        Process pdfsig = new ProcessBuilder("pdfsig", dir.resolve("document.pdf").toString())
                .redirectErrorStream(true).start();
        String verified = new String(pdfsig.getInputStream().readAllBytes());
        assertTrue(verified.contains("Signature is Valid"), verified);
        List<String> uploads = Files.readAllLines(dir.resolve("uploads.log"));
        assertEquals(2, uploads.size());
        // Each line of uploads.log starts with the PATCH query, so this checks that both uploads
        // happened in run order.
        assertTrue(uploads.get(0).startsWith("pades=N ") && uploads.get(1).startsWith("pades=S "), uploads.toString());
        // One tramite POST per successful run.
        assertEquals(2, Files.readAllLines(dir.resolve("tramites.log")).size());
    }

    @Test
    void wrongPasswordFlowFailsWithTheServersError() throws Exception {
        // The wrong password is refused at login, and the result is expected to carry the server's
        // message followed by the status code.
        ResultDTO result = signPDF("errada", "N");
        assertFalse(result.isSuccess());
        assertTrue(result.getException().contains("Usuário ou senha inválidos. Code: 401"), result.getException());
    }

    private static ResultDTO signPDF(String passwordFlow, String pades) throws Exception {
        // Recreated on every call with a new key, password "1234".
        Path p12 = TestCertificates.icpBrasilP12(dir.resolve("fulano.p12").toFile(), "1234").toPath();
        // The server answers for any document id, so the 1 in contentURL only has to match its
        // path pattern.
        Map<String, Object> request = Map.of("certificatePath", p12.toString(), "certificatePassword", "1234",
                "contentURL", base + "/api/files/documentos/1", "loginURL", base + "/api/auth/login",
                "tramiteURL", base + "/api/tramites", "userFlow", "fluxo", "passwordFlow", passwordFlow,
                "pades", pades, "pdfStampVisible", true);
        // Overwritten on each call; Main.run reads it from this path.
        Path json = Files.writeString(dir.resolve("request.json"), new Gson().toJson(request));
        return Main.run("signPDF", json.toString());
    }

    private static void pdf(String name, int pages) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(dir.resolve(name).toFile());
        }
    }
}
