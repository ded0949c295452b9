/*
 * Every mode ends in sign, which loads the PDF with PDFBox and adds a signature dictionary, plus a
 * stamp template from buildStamp and drawStamp when the stamp is visible. During the incremental
 * save PDFBox calls back into signCMS with the byte-range bytes. The key, certificate and chain
 * come from the SignRequest's key store under the chosen certificate's alias. signFluxo changes
 * that SignRequest before signFile reads it, so the flow's settings shape the stamp.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Request;
import br.com.zalleto.signature.utils.model.SignRequest;
import br.com.zalleto.signature.utils.util.CertUtil;
import br.com.zalleto.signature.utils.util.FluxoApiUtil;
import br.com.zalleto.signature.utils.util.ValidationUtil;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Signs PDFs with a detached CMS in an incremental update, so earlier signatures stay valid: the
 * Base64 content (answered in signature), the contentPath file, or every .pdf under the
 * contentPath folder, subfolders included, the files signed in place; or, with a contentURL, the
 * document of the document flow.
 */
public class SignPDFCommand implements Command {

    /** Size in points of the stamp drawn when the request gives no position. */
    private static final float STRIP_WIDTH = 300;
    /**
     * Also the step by which the default strip is raised for each original signature: with
     * qtdeAssOriginal 2 it starts 10 + 2 × 60 = 130 points above the crop box's bottom.
     */
    private static final float STRIP_HEIGHT = 60;

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            Request request = commandMessage.getRequest();
            // Flow signing downloads its own document, so content is required only in the other
            // modes; a certificate is required in every mode.
            if (!request.isFluxoSign()) {
                ValidationUtil.assertContent(request);
            }
            ValidationUtil.assertCertificate(request);
            SignRequest signRequest = new SignRequest(commandMessage);
            // Called once before the branch, so every mode, including each file of a folder, signs
            // with the same loaded SignRequest.
            signRequest.loadPDFAtributtes(commandMessage);

            if (request.isFluxoSign()) {
                signFluxo(request, signRequest);
            } else if (request.isPath() && new File(request.getContentPath()).isDirectory()) {
                List<Path> pdfs;
                // The walk is closed by try-with-resources and collected into a list first, so no
                // file is rewritten while the directory stream is still open.
                try (Stream<Path> paths = Files.walk(Paths.get(request.getContentPath()))) {
                    pdfs = paths.filter(path -> Files.isRegularFile(path) && path.toString().toLowerCase().endsWith(".pdf"))
                            .sorted().collect(Collectors.toList());
                }
                for (Path pdf : pdfs) {
                    signFile(pdf.toFile(), signRequest);
                }
            } else if (request.isPath()) {
                signFile(new File(request.getContentPath()), signRequest);
            } else {
                // Base64 in and Base64 out: the signed bytes are answered in signature and nothing
                // is written to disk.
                byte[] signed = sign(Base64.getDecoder().decode(request.getContent()), signRequest);
                result.setSignature(Base64.getEncoder().encodeToString(signed));
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }

    /**
     * The document-flow run: the flow's signing settings and sign logo go into the SignRequest,
     * the document (the PAdES one when pades) is downloaded, signed in place and uploaded, then
     * the tramite is created when the request carries what it needs.
     */
    private void signFluxo(Request request, SignRequest signRequest) throws Exception {
        FluxoApiUtil fluxoApi = new FluxoApiUtil(request);
        // Loaded before the two getters below, which read the flow's signing settings.
        fluxoApi.carregarConfiguracoesAssinatura();
        signRequest.setExibirUnidadeCertificadora(fluxoApi.getExibirCertificadora());
        signRequest.setLinkAssinaturas(fluxoApi.getLinkAssinatura());
        // Without a downloaded logo the SignRequest keeps the signLogo the request gave.
        File signLogo = fluxoApi.downloadSignLogo();
        if (signLogo != null) {
            signRequest.setSignLogo(signLogo.getAbsolutePath());
        }
        // The non-PAdES download is asked with true when a signatures link is set;
        // getLinkAssinaturas must not be null here, or isEmpty throws.
        File document = signRequest.isPades() ? fluxoApi.downloadFilePAdESToSign()
                : fluxoApi.downloadFileToSign(!signRequest.getLinkAssinaturas().isEmpty());
        // Signed in place, so the file uploaded next already holds the new signature.
        signFile(document, signRequest);
        // The upload flags the mode as "S" for PAdES or "N" otherwise, matching the download
        // chosen above.
        fluxoApi.uploadFileSigned(document, signRequest.isPades() ? "S" : "N");
        if (request.mustCreateTramite()) {
            fluxoApi.createTramite();
        }
    }

    /**
     * Signs the PDF file in place with the request's key, fields and stamp.
     */
    private void signFile(File pdf, SignRequest signRequest) throws Exception {
        // The file is read whole and signed in memory before the write, so if signing throws the
        // file on disk is left untouched.
        Files.write(pdf.toPath(), sign(Files.readAllBytes(pdf.toPath()), signRequest));
    }

    private byte[] sign(byte[] pdf, SignRequest signRequest) throws Exception {
        String alias = signRequest.getCertificate().getAlias();
        PrivateKey key = (PrivateKey) signRequest.getKeyStore().getKey(alias, signRequest.getPasswordArray());
        X509Certificate certificate = signRequest.getCertificate().getX509Certificate();
        // The chain is null for an alias without one; the CMS then embeds only the signer's
        // certificate.
        Certificate[] chain = signRequest.getKeyStore().getCertificateChain(alias);

        try (PDDocument document = Loader.loadPDF(pdf); SignatureOptions options = new SignatureOptions()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            // PAdES takes the ETSI CAdES detached subfilter; otherwise the adbe.pkcs7.detached one
            // is used.
            signature.setSubFilter(signRequest.isPades() ? PDSignature.SUBFILTER_ETSI_CADES_DETACHED
                    : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            signature.setName(signRequest.getName());
            signature.setLocation(signRequest.getLocation());
            signature.setReason(signRequest.getReason());
            signature.setContactInfo(signRequest.getContactInfo());
            signature.setSignDate(Calendar.getInstance());

            // Reserves twice PDFBox's default space for the CMS in Contents, so a longer chain
            // fits; a CMS larger than the reservation makes the save fail.
            options.setPreferredSignatureSize(SignatureOptions.DEFAULT_SIGNATURE_SIZE * 2);
            if (signRequest.isStampVisible()) {
                // The request's page is 1-based and PDFBox's is 0-based; without stampPage the
                // last page is used, so 5 pages give index 4. A page of 0 or past the count makes
                // getPage throw.
                int page = (signRequest.getStampPage() != null ? signRequest.getStampPage() : document.getNumberOfPages()) - 1;
                options.setPage(page);
                options.setVisualSignature(buildStamp(document.getPage(page), signRequest));
            }

            // PDFBox calls this interface during saveIncremental with the byte-range bytes;
            // because the callback may only throw IOException, any other failure is wrapped in
            // one.
            document.addSignature(signature, content -> {
                try {
                    return signCMS(content.readAllBytes(), key, certificate,
                            chain != null ? Arrays.asList(chain) : List.of(certificate), signRequest.isPades());
                } catch (Exception ex) {
                    throw new IOException(ex.getMessage(), ex);
                }
            }, options);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The signature callback runs inside this save, so key and CMS failures surface here.
            document.saveIncremental(out);
            return out.toByteArray();
        }
    }

    /**
     * Detached CMS over the signed bytes, SHA-256 with the key's algorithm; for PAdES it carries
     * the signing-certificate-v2 attribute and leaves the signing time to the signature
     * dictionary.
     */
    private byte[] signCMS(byte[] content, PrivateKey key, X509Certificate certificate, List<Certificate> chain,
                           boolean pades) throws Exception {
        JcaSignerInfoGeneratorBuilder signerInfo = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
        if (pades) {
            // The hash is SHA-256 over the DER certificate, the default algorithm of ESSCertIDv2,
            // so no algorithm identifier is written.
            byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            AttributeTable attributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                    new DERSet(new SigningCertificateV2(new ESSCertIDv2[]{new ESSCertIDv2(certificateHash)}))));
            // Built for each signature: the default generator's attributes plus the
            // signingCertificateV2 table, with signingTime then removed from the result.
            signerInfo.setSignedAttributeGenerator(parameters ->
                    new DefaultSignedAttributeTableGenerator(attributes).getAttributes(parameters).remove(CMSAttributes.signingTime));
        }
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // CertUtil picks the signature algorithm from the key type, and the signer is identified
        // by the certificate's issuer and serial.
        generator.addSignerInfoGenerator(signerInfo.build(new JcaContentSignerBuilder(CertUtil.getSignatureAlgorithm(key.getAlgorithm())).build(key), certificate));
        generator.addCertificates(new JcaCertStore(chain));
        // false makes it detached: the CMS does not embed the PDF bytes, which remain in the file
        // around Contents.
        return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    /**
     * A one-page PDF holding only the signature field whose appearance is the stamp, placed where
     * the request says on the given page (a strip at the bottom-left, above the original
     * signatures' strips, when it gives no position).
     */
    private InputStream buildStamp(PDPage target, SignRequest signRequest) throws IOException {
        PDRectangle box = target.getCropBox();
        Rectangle2D position = signRequest.getStampRectangle();
        PDRectangle rect;
        if (position != null) {
            // Request coordinates refer to a pdfWidth × pdfHeight page with a top-left origin;
            // they are scaled to the crop box and y is flipped. For a 595×842 box, a 1190×1684
            // reference (scale 0.5), y 100 and height 40: h = 20 and the bottom lies 842 − 50 − 20
            // = 772. A reference size of zero or below keeps scale 1.
            float sx = signRequest.getPdfWidth() > 0 ? (float) (box.getWidth() / signRequest.getPdfWidth()) : 1;
            float sy = signRequest.getPdfHeight() > 0 ? (float) (box.getHeight() / signRequest.getPdfHeight()) : 1;
            float w = (float) position.getWidth() * sx;
            float h = (float) position.getHeight() * sy;
            rect = new PDRectangle(box.getLowerLeftX() + (float) position.getX() * sx,
                    box.getUpperRightY() - (float) position.getY() * sy - h, w, h);
        } else {
            String qtde = signRequest.getQtdeAssOriginal();
            // Blank or null counts as 0, and a value that is not a number makes parseInt throw and
            // the command fail.
            int raise = qtde == null || qtde.trim().isEmpty() ? 0 : Integer.parseInt(qtde.trim());
            // The strip sits 10 points in from the crop box's lower-left corner and rises one
            // strip height for each counted signature.
            rect = new PDRectangle(box.getLowerLeftX() + 10, box.getLowerLeftY() + 10 + raise * STRIP_HEIGHT,
                    STRIP_WIDTH, STRIP_HEIGHT);
        }

        try (PDDocument template = new PDDocument()) {
            // The template page copies the target's media box so the widget rectangle means the
            // same coordinates on both pages.
            template.addPage(new PDPage(target.getMediaBox()));
            PDAcroForm acroForm = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(acroForm);
            PDSignatureField field = new PDSignatureField(acroForm);
            acroForm.getFields().add(field);
            acroForm.setSignaturesExist(true);
            acroForm.setAppendOnly(true);
            // The AcroForm and appearance dictionaries are made direct so their content travels
            // with the template rather than as references into it.
            acroForm.getCOSObject().setDirect(true);

            PDFormXObject form = new PDFormXObject(template);
            form.setResources(new PDResources());
            form.setFormType(1);
            // The appearance's bounding box is the stamp size at the origin, so drawStamp draws in
            // local coordinates.
            form.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            // A new signature field has exactly one widget, and its rectangle places the stamp on
            // the page.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(rect);
            widget.setAppearance(appearance);

            try (PDPageContentStream stream = new PDPageContentStream(template, appearanceStream)) {
                drawStamp(template, stream, rect.getWidth(), rect.getHeight(), signRequest);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            // Returned as an in-memory stream that SignatureOptions reads when addSignature runs.
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * The logo at the left, scaled to the stamp's height, and the stamp's lines beside it in a
     * font that fits them into the rest of the box.
     */
    private void drawStamp(PDDocument template, PDPageContentStream stream, float width, float height,
                           SignRequest signRequest) throws IOException {
        float textX = 2;
        if (signRequest.getSignLogo() != null && !signRequest.getSignLogo().trim().isEmpty()) {
            PDImageXObject logo = PDImageXObject.createFromFile(signRequest.getSignLogo(), template);
            // The logo takes at most a third of the width and otherwise the full height, keeping
            // its aspect ratio. A 200×100 logo in a 300×60 stamp gets width min(100, 120) = 100,
            // height 50, and is centred vertically.
            float logoWidth = Math.min(width / 3, height * logo.getWidth() / logo.getHeight());
            float logoHeight = logoWidth * logo.getHeight() / logo.getWidth();
            stream.drawImage(logo, 0, (height - logoHeight) / 2, logoWidth, logoHeight);
            textX = logoWidth + 4;
        }

        List<String> lines = new ArrayList<>();
        lines.add("Assinado digitalmente por " + signRequest.getName());
        addLine(lines, "CPF/CNPJ: ", signRequest.getDocumentNumber());
        // Type and office share one line joined by " - ", with blank parts dropped; when both are
        // blank, addLine drops the line.
        addLine(lines, "", Stream.of(signRequest.getTipoAssinante(), signRequest.getCargoAssinante())
                .filter(text -> text != null && !text.trim().isEmpty()).collect(Collectors.joining(" - ")));
        addLine(lines, "", signRequest.getSignData());
        if (signRequest.getExibirUnidadeCertificadora()) {
            addLine(lines, "Emitido por ", signRequest.getIssuer());
        }
        addLine(lines, "", signRequest.getLinkAssinaturas());

        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        // At most 9 points, and small enough for every line at 1.2 leading to fit the height less
        // 4: 60 high with 6 lines gives 56 / 7.2 ≈ 7.8.
        float fontSize = Math.min(9, (height - 4) / (lines.size() * 1.2f));
        for (String line : lines) {
            // getStringWidth is in thousandths of the font size, so this is the largest size at
            // which the line fits beside the logo; the smallest over all lines wins.
            fontSize = Math.min(fontSize, (width - textX - 2) * 1000 / font.getStringWidth(line));
        }
        stream.beginText();
        stream.setFont(font, fontSize);
        stream.setLeading(fontSize * 1.2f);
        // The first baseline sits 2 points plus one font size below the top of the box.
        stream.newLineAtOffset(textX, height - 2 - fontSize);
        for (String line : lines) {
            stream.showText(line);
            stream.newLine();
        }
        stream.endText();
    }

    private static void addLine(List<String> lines, String label, String text) {
        // Null or blank values add no line, so the stamp holds only what the request provides.
        if (text != null && !text.trim().isEmpty()) {
            lines.add(label + text);
        }
    }
}
