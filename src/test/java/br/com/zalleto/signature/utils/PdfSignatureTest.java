/*
 * Signs PDFs through Main.run and checks the output with outside tools and PDFBox. Each request is
 * a map that Gson writes to a temporary JSON file, whose path goes to Main.run together with the
 * command name. When given content, signPDF returns the signed PDF in Base64. When given
 * contentPath, it signs the files on disk in place. Results are checked with the pdfsig and
 * pdftotext command-line tools, which must be on the PATH, and by reloading the signed file with
 * PDFBox. All files live in the per-test temporary folder.
 */
package br.com.zalleto.signature.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.Certificate;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PdfSignatureTest {

    /**
     * A fresh temporary folder for each test method; the certificates, source PDFs, request files
     * and signed copies all go here.
     */
    @TempDir
    File dir;

    @Test
    void signPDFContentIsValidDetachedOrPAdES() throws Exception {
        // The password given to icpBrasilP12 must match the pw that certificate() puts in the
        // request.
        Map<String, Object> request = certificate(TestCertificates.icpBrasilP12(new File(dir, "a.p12"), "pw"));
        request.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(pdf("doc.pdf").toPath())));

        // The same map is reused for both calls. Without a pades key the signature comes out as
        // adbe.pkcs7.detached, and adding pades=S switches it to ETSI.CAdES.detached. pdfsig also
        // asserts that each result is valid.
        assertTrue(pdfsig(sign(request)).contains("Signature Type: adbe.pkcs7.detached"));
        request.put("pades", "S");
        assertTrue(pdfsig(sign(request)).contains("Signature Type: ETSI.CAdES.detached"));
    }

    @Test
    void signPDFDrawsTheStampWhereAsked() throws Exception {
        File logo = new File(dir, "logo.png");
        // A blank 8 by 8 PNG is enough to give the stamp an image, which is later found as an
        // XObject in the widget appearance.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, 1), "png", logo);
        Map<String, Object> request = certificate(TestCertificates.icpBrasilP12(new File(dir, "a.p12"), "pw"));
        request.put("content", Base64.getEncoder().encodeToString(Files.readAllBytes(pdf("doc.pdf").toPath())));
        request.put("pdfStampVisible", true);
        // Page numbers here start at 1, so page "1" must put the widget on page index 0.
        request.put("pdfStampPage", "1");
        request.put("pdfStampPositions", List.of("50", "50", "250", "80"));
        // the caller sees the page at half size: the stamp lands at (100, 100) sized 500 by 160
        request.put("pdfWidth", PDRectangle.A4.getWidth() / 2);
        request.put("pdfHeight", PDRectangle.A4.getHeight() / 2);
        request.put("signData", "17/12/2026");
        request.put("tipoAssinante", "Advogado");
        request.put("cargoAssinante", "Procurador");
        request.put("linkAssinaturas", "http://127.0.0.1/assinaturas");
        request.put("signLogo", logo.getPath());
        request.put("exibirUnidadeCertificadora", true);

        File signed = sign(request);
        // Extracts only the text of page 1 to standard output, so each stamp line can be searched
        // for in one string.
        String stamp = run("pdftotext", "-f", "1", "-l", "1", signed.getPath(), "-");
        for (String text : new String[]{"Assinado digitalmente por Fulano de Tal", TestCertificates.CPF, "Advogado",
                "Procurador", "17/12/2026", "Emitido por ICP-Brasil", "http://127.0.0.1/assinaturas"}) {
            assertTrue(stamp.contains(text), text + " in " + stamp);
        }
        try (PDDocument document = org.apache.pdfbox.Loader.loadPDF(signed)) {
            PDAnnotationWidget widget = document.getSignatureFields().get(0).getWidgets().get(0);
            PDRectangle rect = widget.getRectangle();
            // Y is measured from the top of the page, so the expected lower-left Y is the A4
            // height minus (100 + 160), that is, height minus 260.
            assertEquals(List.of(100f, PDRectangle.A4.getHeight() - 260, 500f, 160f),
                    List.of(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight()));
            assertEquals(document.getPage(0), widget.getPage());
            assertTrue(widget.getNormalAppearanceStream().getResources().getXObjectNames().iterator().hasNext(), "logo");
        }
    }

    @Test
    void signPDFFolderInPlaceThenOpenPDFSignatureListsSigners() throws Exception {
        File first = pdf("a.pdf");
        new File(dir, "sub").mkdir();
        File nested = pdf("sub/b.pdf");
        Map<String, Object> request = certificate(TestCertificates.icpBrasilP12(new File(dir, "a.p12"), "pw"));
        // Pointing contentPath at the whole temporary folder signs both PDFs in place, including
        // the one in the subfolder, which pdfsig then reads directly.
        request.put("contentPath", dir.getPath());
        assertTrue(run("signPDF", request).isSuccess());
        assertTrue(pdfsig(nested).contains("Signature is Valid"));

        // A second certificate with a different owner signs a.pdf again, this time with a visible
        // stamp, so the file ends with two signatures.
        request = certificate(TestCertificates.p12(new File(dir, "b.p12"), "pw", "b", TestCertificates.create("CN=Beltrano", null)));
        request.put("contentPath", first.getPath());
        request.put("pdfStampVisible", true);
        assertTrue(run("signPDF", request).isSuccess());

        Map<String, Object> open = new HashMap<>();
        open.put("contentPath", first.getPath());
        ResultDTO result = run("openPDFSignature", open);
        // Owners come back in the order the signatures were applied.
        assertEquals(List.of("Fulano de Tal", "Beltrano"),
                result.getCertificates().stream().map(Certificate::getOwner).collect(Collectors.toList()));

        // ISO-8859-1 maps each byte to one char and back, so the round trip leaves the binary PDF
        // intact. Both strings are ten characters long, so byte offsets stay put and only signed
        // content changes.
        byte[] bytes = Files.readAllBytes(first.toPath());
        Files.write(first.toPath(), new String(bytes, StandardCharsets.ISO_8859_1)
                .replace("(Original)", "(Forjado!)").getBytes(StandardCharsets.ISO_8859_1));
        result = run("openPDFSignature", open);
        assertFalse(result.isSuccess());
        // The failure names the first signer, whose signature covers the altered title.
        assertEquals("Assinatura inválida de Fulano de Tal", result.getException());
    }

    @Test
    void withoutContentBothCommandsFail() throws Exception {
        // Both commands must reject a request with neither content nor contentPath, and with the
        // same message.
        for (String command : new String[]{"signPDF", "openPDFSignature"}) {
            ResultDTO result = run(command, new HashMap<>());
            assertFalse(result.isSuccess());
            assertEquals("Parameter content or contentPath cannot be null", result.getException());
        }
    }

    /**
     * Every caller builds its store with password pw, which this helper hard-codes.
     */
    private Map<String, Object> certificate(File p12) {
        Map<String, Object> request = new HashMap<>();
        request.put("certificatePath", p12.getPath());
        request.put("certificatePassword", "pw");
        return request;
    }

    /** A two-page A4 PDF titled "Original", saved without object streams so the title can be changed. */
    private File pdf(String name) throws Exception {
        // The name may include a subfolder, which must already exist; the folder test creates sub
        // before calling.
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(PDRectangle.A4));
            document.addPage(new PDPage(PDRectangle.A4));
            document.getDocumentInformation().setTitle("Original");
            document.save(file, CompressParameters.NO_COMPRESSION);
        }
        return file;
    }

    private File sign(Map<String, Object> request) throws Exception {
        ResultDTO result = run("signPDF", request);
        assertTrue(result.isSuccess(), result.getException());
        // createTempFile gives each call a unique name, so signing twice in one test keeps both
        // outputs.
        File signed = File.createTempFile("signed", ".pdf", dir);
        // The signed PDF comes back Base64-encoded in the signature field.
        Files.write(signed.toPath(), Base64.getDecoder().decode(result.getSignature()));
        return signed;
    }

    private ResultDTO run(String command, Map<String, Object> request) throws Exception {
        // Main.run reads its request from a file path, so each call writes its map to a new JSON
        // file in the temporary folder.
        File json = File.createTempFile("request", ".json", dir);
        Files.writeString(json.toPath(), new Gson().toJson(request));
        return Main.run(command, json.getPath());
    }

    private static String pdfsig(File pdf) throws Exception {
        String out = run("pdfsig", pdf.getPath());
        // Every check that goes through here requires a valid signature. The full output is
        // returned for further checks, such as the signature type.
        assertTrue(out.contains("Signature is Valid"), out);
        return out;
    }

    private static String run(String... command) throws Exception {
        // Standard error is merged into standard output. The whole output is read before waitFor,
        // so the child cannot stall on a full pipe. The exit code is ignored.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return out;
    }
}
