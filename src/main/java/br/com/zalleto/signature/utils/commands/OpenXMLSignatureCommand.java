/*
 * Parses the Base64 XML with SignXMLElementCommand's parser and passes every element through its
 * registerId. It then unmarshals each ds:Signature with the DOM XMLSignatureFactory and validates
 * it against the public key of the first certificate in its KeyInfo. Signatures are checked one at
 * a time, and the first failure ends the run.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.util.CertUtil;
import br.com.zalleto.signature.utils.util.ValidationUtil;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Validates every XML-DSig Signature of the Base64 XML content with the certificate in its
 * KeyInfo. The signers, in document order, are the result's certificates, each under its subject
 * CN as alias; the first signature that fails gives a failed result naming its signer.
 */
public class OpenXMLSignatureCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            ValidationUtil.assertContent(commandMessage.getRequest());
            Document document = SignXMLElementCommand.parse(commandMessage.getRequest().getContent());

            // Every element, in any namespace, goes through registerId before any signature is
            // unmarshalled, so the whole document has been processed whatever order signatures and
            // referenced elements come in.
            NodeList elements = document.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < elements.getLength(); i++) {
                SignXMLElementCommand.registerId((Element) elements.item(i));
            }

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            List<Certificate> certificates = new ArrayList<>();
            // Signatures are found by the XML-DSig namespace and local name at any depth, in
            // document order, including nested ones.
            NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            for (int i = 0; i < signatures.getLength(); i++) {
                XMLSignature signature = factory.unmarshalXMLSignature(new DOMStructure(signatures.item(i)));
                // The key comes only from the first KeyInfo item, read as X509Data, and its first
                // entry, read as a certificate; a KeyInfo laid out otherwise throws, and the
                // result fails.
                X509Certificate x509Certificate = (X509Certificate) ((X509Data) signature.getKeyInfo().getContent().get(0)).getContent().get(0);
                Certificate certificate = new Certificate(CertUtil.getRdn(x509Certificate.getSubjectX500Principal().getName(), "CN"), x509Certificate);
                // The Signature element itself is the context node, so relative references resolve
                // from where that signature sits in the document.
                if (!signature.validate(new DOMValidateContext(x509Certificate.getPublicKey(), signatures.item(i)))) {
                    throw new Exception("Assinatura inválida: " + certificate.getOwner());
                }
                certificates.add(certificate);
            }

            result.setCertificates(certificates);
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
