/*
 * Runs signXMLElement and openXMLSignature through Main.run, with a request JSON naming a new
 * PKCS#12 per test (alias "maria", password "secret"), the content in Base64 and the names of the
 * elements to sign. The signed output is checked with xmlsec1, opened again to list the signers
 * and catch a changed element, produced directly through ESAJUtilsSIA.assinarXML, and the exact
 * errors for a missing parameter are compared.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.SIA.AnaliseSIA;
import br.com.zalleto.signature.utils.SIA.ESAJUtilsSIA;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CertificateRequest;
import br.com.zalleto.signature.utils.model.Request;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * signXMLElement and openXMLSignature through the start, and ESAJUtilsSIA.assinarXML.
 */
class XMLSignatureCommandsTest {

    /**
     * Two Message elements with Ids m1 and m2, so each gets its own signature referencing "#m1" or
     * "#m2".
     */
    private static final String ENVELOPE = "<Envelope><Message Id=\"m1\"><A>1</A></Message><Message Id=\"m2\"><A>2</A></Message></Envelope>";

    @TempDir
    File dir;
    private File p12;

    @BeforeEach
    void setUp() throws Exception {
        // The temporary folder is per test, so each test gets its own key and file.
        p12 = TestCertificates.p12(new File(dir, "maria.p12"), "secret", "maria", TestCertificates.create("CN=Maria Teste", null));
    }

    private ResultDTO run(String command, String content, String... elements) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("certificatePath", p12.getPath());
        json.addProperty("certificatePassword", "secret");
        // A null content leaves the field out, which the last test uses to cause the
        // missing-content error.
        if (content != null) {
            json.addProperty("content", Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        }
        // With no element names this is an empty JSON array, which the last test expects to be
        // refused as if it were missing.
        json.add("elements", new Gson().toJsonTree(elements));
        File request = new File(dir, "request.json");
        Files.write(request.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return Main.run(command, request.getPath());
    }

    private String sign(String xml) throws Exception {
        ResultDTO result = run("signXMLElement", xml, "Message");
        assertTrue(result.isSuccess(), result.getException());
        // The signature field holds the whole signed document in Base64.
        return new String(Base64.getDecoder().decode(result.getSignature()), StandardCharsets.UTF_8);
    }

    @Test
    void signsEachElementSoXmlsecAcceptsEverySignature() throws Exception {
        String signed = sign(ENVELOPE);
        // Each signature must sit inside the Message it signs and reference that element's own Id.
        assertTrue(signed.matches("(?s).*<Message Id=\"m1\">.*URI=\"#m1\".*</Message><Message Id=\"m2\">.*URI=\"#m2\".*</Message></Envelope>"), signed);
        File file = new File(dir, "signed.xml");
        Files.write(file.toPath(), signed.getBytes(StandardCharsets.UTF_8));
        for (int n = 1; n <= 2; n++) {
            // --id-attr registers Id as the ID attribute of Message so "#m1" resolves, the x509
            // key data takes the key from the embedded certificate, --insecure skips trust checks
            // of the self-signed certificate, and the XPath picks signature n (1 and 2).
            Process xmlsec = new ProcessBuilder("xmlsec1", "--verify", "--id-attr:Id", "Message", "--enabled-key-data", "x509",
                    "--insecure", "--node-xpath", "(//*[local-name()='Signature'])[" + n + "]", file.getPath())
                    .redirectErrorStream(true).start();
            String output = new String(xmlsec.getInputStream().readAllBytes());
            // Exit code 0 means the signature verified; the output is shown on failure.
            assertEquals(0, xmlsec.waitFor(), output);
        }
    }

    @Test
    void openListsTheSignersAndNamesTheOneWhoseElementChanged() throws Exception {
        String signed = sign(ENVELOPE);
        ResultDTO opened = run("openXMLSignature", signed);
        assertTrue(opened.isSuccess(), opened.getException());
        List<Certificate> signers = opened.getCertificates();
        // One signer per signature, both made with Maria's certificate.
        assertEquals(2, signers.size());
        assertEquals("Maria Teste", signers.get(1).getOwner());

        // Changing the second element's content breaks only its signature; the failure message
        // must name that signer.
        ResultDTO changed = run("openXMLSignature", signed.replace("<A>2</A>", "<A>3</A>"));
        assertFalse(changed.isSuccess());
        assertTrue(changed.getException().contains("Maria Teste"), changed.getException());
    }

    @Test
    void assinarXMLSignsTheDocumentElementWithoutIdAsTheWholeDocument() throws Exception {
        Request request = new Request();
        request.setCertificate(new CertificateRequest());
        request.getCertificate().setPath(p12.getPath());
        request.getCertificate().setPassword("secret");

        // Called directly rather than through Main.run, with only the certificate path and
        // password set in the request.
        String signed = new ESAJUtilsSIA(new AnaliseSIA(), request).assinarXML("<Message><A>1</A></Message>");

        // A document element without an Id is signed as the whole document: Reference URI "" and
        // inclusive C14N, with the Signature appended as the last child of Message.
        assertTrue(signed.matches("(?s).*<Message><A>1</A><Signature .*<Reference URI=\"\">.*"
                + "REC-xml-c14n-20010315.*</Signature></Message>"), signed);
        // The result must also open cleanly with openXMLSignature.
        assertTrue(run("openXMLSignature", signed).isSuccess());
    }

    @Test
    void signRejectsMissingElementsOrContent() throws Exception {
        // The messages are compared exactly.
        assertEquals("Parameter elements cannot be null", run("signXMLElement", ENVELOPE).getException());
        assertEquals("Parameter content or contentPath cannot be null", run("signXMLElement", null, "Message").getException());
    }
}
