/*
 * Exercises the certificate commands end to end. main writes a JSON request and passes its path to
 * Main.run, run drives external NSS tools, and answer plays the user of a Swing dialog on a
 * background thread. The PKCS#12 file made once in store is shared by every test through static
 * fields. The NSS test builds its own database and so needs certutil, pk12util and an NSS softoken
 * library on the machine.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.enums.CommandType;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Repository;
import br.com.zalleto.signature.utils.util.CertUtil;

import com.google.gson.Gson;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The certificate commands through the start, on a PKCS#12 file holding an ICP-Brasil certificate
 * ("fulano") and a plain one ("beltrano"), and on an NSS database given as repository.
 */
class CertificateCommandsTest {

    private static final String PASSWORD = "secret";

    /**
     * Static, so one temporary folder lives for the whole class and holds the file made in store.
     */
    @TempDir
    static File dir;

    private static String p12;
    private static X509Certificate fulano;

    @BeforeAll
    static void store() throws Exception {
        // The listing test expects this certificate's issuer CN to equal its owner, that is, a
        // self-issued certificate.
        KeyStore.PrivateKeyEntry entry = TestCertificates.create("CN=Fulano de Tal,OU=Teste,O=ICP-Brasil", TestCertificates.CPF);
        fulano = (X509Certificate) entry.getCertificate();
        // Two entries in one file: the first with the CPF, the second with none, giving one
        // ICP-Brasil certificate and one plain certificate.
        p12 = TestCertificates.p12(new File(dir, "two.p12"), PASSWORD, "fulano", entry,
                "beltrano", TestCertificates.create("CN=Beltrano,O=Outra", null)).getPath();
    }

    /** Main.run on a request.json made of the given field, value pairs. */
    static ResultDTO main(String command, String... fields) throws Exception {
        Map<String, String> request = new HashMap<>();
        // Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            request.put(fields[i], fields[i + 1]);
        }
        // A new temporary file on each call, which is not removed afterwards.
        Path file = Files.writeString(Files.createTempFile("request", ".json"), new Gson().toJson(request));
        return Main.run(command, file.toString());
    }

    /** Runs a tool and waits for it; a failing tool fails the test. */
    static void run(String... command) throws Exception {
        // Stderr is merged so the assertion message shows all output. The output is read to its
        // end before waitFor, so a full pipe cannot block the tool.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
    }

    /** Answers the next Swing dialog as its user would, from another thread. */
    static void answer(Consumer<JOptionPane> action) {
        Thread thread = new Thread(() -> {
            try {
                // Polls every 100 ms until a dialog is showing; if none ever appears, the thread
                // keeps polling.
                while (true) {
                    for (Window window : Window.getWindows()) {
                        if (window.isShowing() && window instanceof JDialog) {
                            // JOptionPane resets its value once the dialog is shown; answer after it
                            Thread.sleep(500);
                            // JOptionPane.createDialog places the pane as the first component of
                            // the dialog's content pane.
                            JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                            // The action runs on the event thread, where Swing components must be
                            // changed.
                            SwingUtilities.invokeAndWait(() -> action.accept(pane));
                            return;
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (Exception ex) {
                // The exception ends only this helper thread and does not reach the test.
                throw new IllegalStateException(ex);
            }
        });
        // Daemon, so a thread still polling when the tests end does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    @Test
    void listCertificatesShowsBothOrFailsOnWrongPassword() throws Exception {
        ResultDTO result = main("listCertificates", "certificatePath", p12, "certificatePassword", PASSWORD);
        assertTrue(result.isSuccess(), result.getException());
        // Keyed by alias so the checks do not depend on listing order; a duplicate alias would
        // make toMap throw.
        Map<String, Certificate> byAlias = result.getCertificates().stream()
                .collect(Collectors.toMap(Certificate::getAlias, c -> c));
        assertEquals(CertUtil.getThumbprint(fulano), byAlias.get("fulano").getThumbprint());
        assertEquals("Fulano de Tal", byAlias.get("fulano").getOwner());
        assertEquals("Fulano de Tal", byAlias.get("fulano").getIssuer());
        assertEquals("Beltrano", byAlias.get("beltrano").getOwner());
        assertNull(byAlias.get("beltrano").getIcpBrasil());
        // The Gson form of the result must carry icpBrasil with the CPF as its cpf field.
        assertTrue(new Gson().toJson(result).contains("\"icpBrasil\":{\"cpf\":\"" + TestCertificates.CPF + "\""));

        result = main("listCertificates", "certificatePath", p12, "certificatePassword", "wrong");
        assertFalse(result.isSuccess());
        assertTrue(result.getException().endsWith("Invalid password"), result.getException());
    }

    @Test
    void readCertificateGivesPemOfThumbprint() throws Exception {
        ResultDTO result = main("readCertificate", "certificatePath", p12, "certificatePassword", PASSWORD,
                "thumbprint", CertUtil.getThumbprint(fulano));
        assertTrue(result.getContent().startsWith("-----BEGIN CERTIFICATE-----"), result.getException());
        // The PEM must decode back to exactly the DER bytes of the certificate found by
        // thumbprint.
        assertArrayEquals(fulano.getEncoded(), CertUtil.extractEncodedFromPEM(result.getContent().getBytes(StandardCharsets.US_ASCII)));

        result = main("readCertificate", "certificatePath", p12, "certificatePassword", PASSWORD);
        // Without a thumbprint the command fails with this exact message.
        assertEquals("Parameter thumbprint cannot be null", result.getException());
    }

    @Test
    void initializeOpensStoreOrTellsWhy() throws Exception {
        assertTrue(main("initialize", "certificatePath", p12, "certificatePassword", PASSWORD).isSuccess());
        ResultDTO result = main("initialize", "certificatePath", p12, "certificatePassword", "wrong");
        assertFalse(result.isSuccess());
        assertTrue(result.getException().endsWith("Invalid password"), result.getException());
    }

    @Test
    void versionAndUnsupportedCommand() throws Exception {
        // Takes the version declared right after the first artifactId security in pom.xml, which
        // the build writes into version.properties.
        Matcher version = Pattern.compile("<artifactId>security</artifactId>\\s*<version>([^<]+)")
                .matcher(Files.readString(Path.of("pom.xml")));
        assertTrue(version.find());
        assertEquals(version.group(1), main("versionWebpki").getContent());
        assertEquals("Command [importCertificate] is not supported", main("importCertificate").getException());
    }

    @Test
    void chooseCertificateReturnsThePickedOneOfTheSameOwner() throws Exception {
        // a renewed certificate keeps its owner's name: picking the second entry must return it
        String renewed = TestCertificates.p12(new File(dir, "renewed.p12"), PASSWORD,
                "old", TestCertificates.create("CN=Fulano de Tal", null),
                "new", TestCertificates.create("CN=Fulano de Tal", null)).getPath();
        // Index 1 of the listing is the second entry; the test relies on the dialog offering the
        // certificates in the same order.
        String second = main("listCertificates", "certificatePath", renewed, "certificatePassword", PASSWORD)
                .getCertificates().get(1).getThumbprint();
        answer(pane -> {
            // Setting the selected value and then OK is what a user picking the second entry and
            // pressing OK does to the pane.
            pane.setInputValue(pane.getSelectionValues()[1]);
            pane.setValue(JOptionPane.OK_OPTION);
        });
        ResultDTO result = main("chooseCertificate", "certificatePath", renewed, "certificatePassword", PASSWORD);
        assertTrue(result.isSuccess(), result.getException());
        assertEquals(second, result.getCertificates().get(0).getThumbprint());
    }

    @Test
    void repositoryListsNssDatabaseUnlessCertificatePathIsGiven(@TempDir File nss) throws Exception {
        File nssP12 = TestCertificates.p12(new File(nss, "nss.p12"), PASSWORD, "nss", TestCertificates.create("CN=NSS Holder", null));
        // Creates an NSS database with no password; pk12util then imports the PKCS#12 file with an
        // empty database password.
        run("certutil", "-N", "-d", nss.getPath(), "--empty-password");
        run("pk12util", "-i", nssP12.getPath(), "-d", nss.getPath(), "-W", PASSWORD, "-K", "");
        Repository repository = new Repository();
        // The first libsoftokn3.so found up to three levels under /usr/lib serves as the PKCS#11
        // driver.
        repository.setDriver(Files.find(Path.of("/usr/lib"), 3, (path, attributes) -> path.endsWith("libsoftokn3.so"))
                .findFirst().orElseThrow().toString());
        repository.setConfig(nss.getPath());
        CommandMessage.Builder builder = new CommandMessage.Builder().withCommand(CommandType.LIST_CERTIFICATES)
                .withRepository(repository);
        CommandMessage message = builder.build();
        // a driver that cannot load: taken instead of the repository, the listing would fail
        message.setDrivers(List.of(new File(nss, "none.so").getPath()));
        assertEquals(List.of("NSS Holder"), owners(message.execute()));

        // The builder is changed after build, and two owners are then expected. This shows the
        // message follows the builder, and that a certificate path is listed in place of the NSS
        // database.
        builder.withCertificate(p12, PASSWORD);
        assertEquals(2, owners(message.execute()).size());
    }

    private static List<String> owners(ResultDTO result) {
        // Checked first, so a failed command reports its exception instead of failing on a null
        // list.
        assertTrue(result.isSuccess(), result.getException());
        return result.getCertificates().stream().map(Certificate::getOwner).collect(Collectors.toList());
    }
}
