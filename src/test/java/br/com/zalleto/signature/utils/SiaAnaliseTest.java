/*
 * Drives SIA analysis jobs end to end. Each test builds an analysis JSON, Base64-encodes it into a
 * request file next to a test certificate, and passes it to Main with the listCertificates
 * command. Before any test, a separate Java process is launched from stubs/SiaStub.java on a free
 * local port and given the shared temporary folder. Tests seed that folder with acts, PDFs and
 * error texts, then check what the server saved under recebidos. The folder, port, certificate and
 * process are static state shared by every test, so seeded files persist from one test to the
 * next.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.SIA.UtilSIA;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SIA analyses through Main against the SIA stand-in (stubs/SiaStub.java). The analysis folder
 * lands under the working directory (files/siatest/...): removed afterwards, with files/ itself
 * when the tests made it.
 */
class SiaAnaliseTest {

    /**
     * Static, so one folder serves the whole class and the server process sees every file the
     * tests write.
     */
    @TempDir
    static Path dir;
    static Process stub;
    static int port;
    static File p12;
    /**
     * A relative path, resolved against the working directory.
     */
    static final File FILES = new File("files");
    /**
     * Recorded before any test runs. Cleanup removes all of files/ only when the tests created it,
     * and otherwise removes just files/siatest.
     */
    static boolean filesIsOurs;

    @BeforeAll
    static void start() throws Exception {
        filesIsOurs = !FILES.exists();
        // The token written here is the same tok-sia value that the analysis JSON sends.
        Files.writeString(dir.resolve("settings.properties"), "token=tok-sia\n");
        p12 = TestCertificates.icpBrasilP12(dir.resolve("cert.p12").toFile(), "1234");
        // Binding port 0 lets the system pick a free port, which is read and then released for the
        // server to take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher runs the source file directly. Its output goes to stub.log, so a
        // failed start can be reported.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/SiaStub.java", String.valueOf(port), dir.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("stub.log").toFile()).start();
        // Polls every 200 ms for up to 60 s. The loop ends on the first successful connection, and
        // fails with the log as its message once the process has died or time is up.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue(stub.isAlive() && System.currentTimeMillis() < end, Files.readString(dir.resolve("stub.log")));
            }
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before its folders are deleted.
        stub.destroy();
        delete(filesIsOurs ? FILES : new File(FILES, "siatest"));
    }

    @Test
    void ajuizamentoBaixaAssinaEnviaPdfsEPeticoes() throws Exception {
        // Each seeded file pairs with an id in the request: idArquivos 10 with cadastros/10, the
        // process's idArquivos 20 with cadastros/20, document 42 with reports/peticao/42.pdf, and
        // idProcesso 101 with the extrato file.
        pdf("cadastros/10/procuracao.pdf");
        pdf("cadastros/20/contrato.pdf");
        pdf("reports/peticao/42.pdf");
        pdf("reports/financeiro/extrato/101.pdf");
        ResultDTO result = run(analiseSIA(0, "\"id\":7,\"idArquivos\":10,\"createFolder\":true,\"assinarPdfs\":true,"
                + "\"uploadPdfs\":true,\"endpointExtrato\":\"extrato\",\"nomeAdvogado\":\"Beltrano\",\"processos\":[{\"id\":1,"
                + "\"idProcesso\":101,\"idArquivos\":20,\"documentos\":[{\"id\":42,\"nome\":\"inicial.pdf\",\"endpoint\":\"peticao\"}]}]"));
        assertTrue(result.isSuccess(), result.getException());

        Path analise = Paths.get("files", "siatest", "integracao", "tjsp", "analises", "7");
        // Every uploaded entry is prefixed with the analysis id, so a local path such as
        // anexos/procuracao.pdf is compared with zip entry 7/anexos/procuracao.pdf.
        Map<String, byte[]> enviados = unzip(dir.resolve("recebidos/analises/7/pdfs.zip"));
        assertEquals(4, enviados.size(), enviados.keySet().toString());
        // Each of the four files must be byte-identical locally and in the upload, and must pass
        // pdfsig. The request's inicial.pdf document becomes processos/101/inicial.pdf.
        for (String nome : new String[]{"anexos/procuracao.pdf", "processos/101/inicial.pdf",
                "processos/101/anexos/contrato.pdf", "processos/101/extrato_debito_101.pdf"}) {
            Path local = analise.resolve(nome);
            assertArrayEquals(Files.readAllBytes(local), enviados.get("7/" + nome), nome);
            Process pdfsig = new ProcessBuilder("pdfsig", local.toString()).redirectErrorStream(true).start();
            assertTrue(new String(pdfsig.getInputStream().readAllBytes()).contains("Signature is Valid"), nome);
        }
        // nomeAdvogado from the request must appear as the advogado attribute of the first
        // petition XML. That XML must also be uploaded in xmls.zip and named in protocolo.json.
        assertTrue(Files.readString(analise.resolve("peticoes/peticao_1.xml")).contains("advogado=\"Beltrano\""));
        assertTrue(unzip(dir.resolve("recebidos/analises/7/xmls.zip")).containsKey("peticoes/peticao_1.xml"));
        assertTrue(Files.readString(dir.resolve("recebidos/analises/7/protocolo.json")).contains("peticao_1.xml"));
    }

    @Test
    void consultarIntimacoesListaAsDoRecursoPedido() throws Exception {
        // The two intimations differ only in recurso. With tipoConsulta 2, only I1, under
        // recebidas, is expected back.
        ato("intimacoes", "I1", "recebidas");
        ato("intimacoes", "I2", "aguardando/ciencia");
        ResultDTO result = run(analiseSIA(2, "\"id\":8,\"tipoConsulta\":2,\"filtroClasse\":0"));
        assertTrue(result.isSuccess(), result.getException());

        // The result content is Base64 of a UTF-8 JSON object holding an intimacoes array.
        JSONArray atos = new JSONObject(decode(result.getContent())).getJSONArray("intimacoes");
        assertEquals(1, atos.length());
        assertEquals("I1", atos.getJSONObject(0).getString("ato"));
    }

    @Test
    void baixarCitacoesEnviaXmlsAssinadosEPdfDeCienciaAssinado() throws Exception {
        // Citation C1 is seeded both as an act and as a PDF.
        ato("citacoes", "C1", "recebidas");
        pdf("esaj/citacoes/C1.pdf");
        ResultDTO result = run(analiseSIA(5, "\"id\":9,\"citacoes\":[{\"codigoAto\":\"C1\",\"situacao\":\"CA\"}]"));
        assertTrue(result.isSuccess(), result.getException());

        // For citations the content decodes to a JSON array, and the assinante field carries the
        // test certificate's subject.
        JSONObject citacao = new JSONArray(decode(result.getContent())).getJSONObject(0);
        assertEquals("C1", citacao.getString("ato"));
        assertTrue(citacao.getString("assinante").contains("CN=Fulano de Tal"));
        JSONObject recebido = new JSONObject(Files.readString(dir.resolve("recebidos/citacoes/C1.json")));
        // The confirmation XML the server received must contain an XML signature value.
        assertTrue(recebido.getString("xmlConfirmacao").contains("SignatureValue"));
        // files/temp/ciencia.pdf must no longer exist once the job ends.
        assertFalse(new File(FILES, "temp/ciencia.pdf").exists());
    }

    @Test
    void consultarIntimacoesNumaPlataformaWindows1252AssinaOForoComAcento() throws Exception {
        Files.createDirectories(dir.resolve("esaj/intimacoes"));
        // Files.writeString writes UTF-8, so the accented foro name is stored the same way
        // whatever charset the child JVM defaults to.
        Files.writeString(dir.resolve("esaj/intimacoes/I3.properties"),
                "cnj=0001234-56.2026.8.26.0100\nforo=Foro de Águas de Lindóia\nrecurso=auto/confirmadas\n");
        Path request = request(analiseSIA(2, "\"id\":10,\"tipoConsulta\":1,\"filtroClasse\":0,\"foro\":\"Foro de Águas de Lindóia\""));
        // A child JVM with file.encoding set to windows-1252 runs Main's own main method with the
        // same classpath and working directory. Its output must still parse as UTF-8 JSON, and the
        // accented foro must still match I3.
        Process main = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=windows-1252", "-cp", System.getProperty("java.class.path"), Main.class.getName(),
                "listCertificates", request.toString()).start();
        // Only standard output is read, since standard error is not merged, so log lines written
        // there cannot corrupt the JSON.
        JSONObject result = new JSONObject(new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(result.getBoolean("success"), result.toString());
        JSONArray atos = new JSONObject(decode(result.getString("content"))).getJSONArray("intimacoes");
        assertEquals("I3", atos.getJSONObject(0).getString("ato"));
    }

    @Test
    void zipSemEntradasDePastaDescompactaTambemSobrePastaExistente() throws Exception {
        Path xmls = Files.createDirectories(dir.resolve("zip/xmls/processos/101"));
        Files.writeString(xmls.resolve("peticao.xml"), "<a/>");
        // Zipping zip/xmls and extracting into saida yields saida/xmls/..., so the folder's own
        // name is kept at the top of each entry.
        UtilSIA.compactarPasta(dir.resolve("zip/xmls").toString(), dir.resolve("zip/xmls.zip").toString());
        UtilSIA.descompactarArquivoZip(dir.resolve("zip/xmls.zip").toString(), dir.resolve("zip/saida").toString());
        assertEquals("<a/>", Files.readString(dir.resolve("zip/saida/xmls/processos/101/peticao.xml")));

        // A hand-built archive with an explicit folder entry is extracted over the
        // saida/xmls/processos folder left by the first round, and must still succeed.
        // putNextEntry closes the folder entry before the file entry starts.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(dir.resolve("zip/pastas.zip")))) {
            zip.putNextEntry(new ZipEntry("xmls/processos/"));
            zip.putNextEntry(new ZipEntry("xmls/processos/outra.xml"));
            zip.write("<b/>".getBytes(StandardCharsets.UTF_8));
        }
        UtilSIA.descompactarArquivoZip(dir.resolve("zip/pastas.zip").toString(), dir.resolve("zip/saida").toString());
        assertEquals("<b/>", Files.readString(dir.resolve("zip/saida/xmls/processos/outra.xml")));
    }

    @Test
    void jobComErroEncerraComAMensagemDoSia() throws Exception {
        Files.createDirectories(dir.resolve("erros"));
        // The error file is named after analysis id 99, and its text must come back verbatim as
        // the exception message.
        Files.writeString(dir.resolve("erros/99.txt"), "Advogado sem procuração no processo");
        ResultDTO result = run(analiseSIA(0, "\"id\":99,\"processos\":[{\"id\":1}]"));
        assertFalse(result.isSuccess());
        assertEquals("Advogado sem procuração no processo", result.getException());
    }

    /** The analysis JSON, Base64, for operacao with the given fields. */
    private static String analiseSIA(int operacao, String fields) {
        // fields is spliced in raw, so it must be JSON members without a leading comma. baseURL
        // points Main at the local server's port.
        String json = "{\"operacao\":" + operacao + ",\"user\":\"SiaTest\",\"uf\":\"SP\",\"token\":\"tok-sia\","
                + "\"baseURL\":\"http://127.0.0.1:" + port + "\"," + fields + "}";
        // Encoding to UTF-8 before Base64 keeps accented characters intact.
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static ResultDTO run(String analise) throws Exception {
        // The analysis travels inside a listCertificates request.
        return Main.run("listCertificates", request(analise).toString());
    }

    /** The request file: the test certificate and the analysis. */
    private static Path request(String analise) throws Exception {
        // Every call overwrites the same request.json in the shared folder.
        Path request = dir.resolve("request.json");
        Map<String, String> dto = new HashMap<>();
        dto.put("certificatePath", p12.getPath());
        dto.put("certificatePassword", "1234");
        dto.put("analiseSIA", analise);
        Files.writeString(request, new JSONObject(dto).toString());
        return request;
    }

    private static void ato(String tipo, String ato, String recurso) throws Exception {
        // Acts are stored as esaj/<tipo>/<ato>.properties, with a fixed case number, the given
        // recurso and no foro.
        Files.createDirectories(dir.resolve("esaj").resolve(tipo));
        Files.writeString(dir.resolve("esaj").resolve(tipo).resolve(ato + ".properties"),
                "cnj=0001234-56.2026.8.26.0100\nrecurso=" + recurso + "\n");
    }

    private static void pdf(String name) throws Exception {
        // Parent folders are created so nested seed paths work. Each PDF has one page of default
        // size.
        Files.createDirectories(dir.resolve(name).getParent());
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(dir.resolve(name).toFile());
        }
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static Map<String, byte[]> unzip(Path zip) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Maps each entry name to its bytes. A folder entry maps to an empty array, and a
            // repeated name keeps the last content.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static void delete(File folder) throws Exception {
        if (folder.exists()) {
            try (Stream<Path> paths = Files.walk(folder.toPath())) {
                // Reverse order puts children before their parent folders, so each folder is empty
                // when deleted. Failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
