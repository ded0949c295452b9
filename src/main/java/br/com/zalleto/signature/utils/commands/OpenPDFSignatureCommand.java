/*
 * Loads the PDF with PDFBox and walks its signature fields. For each signed field it rebuilds the
 * CMS from the dictionary's Contents over the byte-range bytes, takes the signer's certificate
 * from that CMS and verifies the signature with it. The first invalid signature stops the walk and
 * fails the whole answer with that signer's name, so a successful result means every signature
 * verified.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Request;
import br.com.zalleto.signature.utils.util.ValidationUtil;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * Verifies every signature of the PDF (Base64 content or the contentPath file) against the bytes
 * of its byte range and answers the signers in document order, each under its field's name.
 */
public class OpenPDFSignatureCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            Request request = commandMessage.getRequest();
            ValidationUtil.assertContent(request);
            // isPath selects the file; otherwise content must be Base64, and an undecodable string
            // fails with the decoder's message.
            byte[] pdf = request.isPath() ? Files.readAllBytes(Paths.get(request.getContentPath()))
                    : Base64.getDecoder().decode(request.getContent());

            List<Certificate> certificates = new ArrayList<>();
            try (PDDocument document = Loader.loadPDF(pdf)) {
                for (PDSignatureField field : document.getSignatureFields()) {
                    PDSignature signature = field.getSignature();
                    // A signature field with no signature dictionary is skipped and does not
                    // appear in the answer.
                    if (signature == null) {
                        continue;
                    }
                    // getSignedContent cuts the byte-range bytes out of the same array given to
                    // loadPDF, so the data verified is exactly the file as read.
                    CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(pdf)),
                            signature.getContents(pdf));
                    // Only the first signer of each CMS is read; a CMS with no signer makes next()
                    // throw, and the command fails.
                    SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                    // The signer's certificate must be embedded in the CMS and match its SID; if
                    // none matches, next() throws.
                    X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
                    X509Certificate x509Certificate = new JcaX509CertificateConverter().getCertificate(holder);
                    Certificate certificate = new Certificate(field.getFullyQualifiedName(), x509Certificate);
                    boolean valid;
                    // A digest mismatch means the signed bytes changed after signing; it is turned
                    // into the same invalid-signature answer as a false verify, not reported as a
                    // different error.
                    try {
                        valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(x509Certificate));
                    } catch (CMSSignerDigestMismatchException ex) {
                        valid = false;
                    }
                    if (!valid) {
                        throw new Exception("Assinatura inválida de " + certificate.getOwner());
                    }
                    // Added only after its signature verified, so the list follows the order of
                    // the fields in the document.
                    certificates.add(certificate);
                }
            }
            result.setCertificates(certificates);
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
