/*
 * Parses the Base64 request content into a DOM, loads the signing key and certificate from the
 * request's key store, and signs the selected elements in place before writing the whole document
 * back as Base64. execute runs the steps in order: validation, parse, key lookup, one shared
 * KeyInfo, element collection, then one Reference, SignedInfo and enveloped signature per element
 * through registerId. All signatures go into the same DOM, so nothing is written out until every
 * element is signed. Any exception ends the command with only its message in the result.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.SignRequest;
import br.com.zalleto.signature.utils.model.XMLRequest;
import br.com.zalleto.signature.utils.util.ValidationUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs each element whose local name is in xml.elements with an enveloped XML-DSig (RSA-SHA256,
 * SHA-256 digest, xml.canonicalization or else Canonical XML 1.0, the certificate in KeyInfo). The
 * Signature goes last into the signed element, or into its descendant named xml.signatureElement
 * when set; the result's signature is the whole signed XML in Base64 (UTF-8).
 */
public class SignXMLElementCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            ValidationUtil.assertContent(commandMessage.getRequest());
            ValidationUtil.assertXML(commandMessage.getRequest());
            XMLRequest xml = commandMessage.getRequest().getXml();
            Document document = parse(commandMessage.getRequest().getContent());

            SignRequest signRequest = new SignRequest(commandMessage);
            // KeyStore.getKey returns null when the alias has no key entry; the DOMSignContext
            // constructor then throws, and the catch below reports it.
            PrivateKey key = (PrivateKey) signRequest.getKeyStore().getKey(signRequest.getCertificate().getAlias(), signRequest.getPasswordArray());
            X509Certificate certificate = signRequest.getCertificate().getX509Certificate();

            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // The same URI is used twice: as the Reference transform after the enveloped one, and
            // as the SignedInfo canonicalization. A value given in xml.canonicalization must
            // therefore be valid in both roles.
            String canonicalization = Optional.ofNullable(xml.getCanonicalization()).orElse(CanonicalizationMethod.INCLUSIVE);
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            // Built once, because every signature embeds the same certificate.
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(certificate))));

            // The matches are gathered first: the live node list would also grow with each Signature.
            List<Element> elements = new ArrayList<>();
            // Wildcards in both arguments match every element in document order, so an outer match
            // is signed before any match nested in it.
            NodeList nodes = document.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < nodes.getLength(); i++) {
                // getLocalName is set because parse is namespace-aware; the prefix plays no part,
                // so ds:Foo and Foo both match an entry Foo.
                if (xml.getElements().contains(nodes.item(i).getLocalName())) {
                    elements.add((Element) nodes.item(i));
                }
            }

            for (Element element : elements) {
                // An element with Id="A1" is referenced as "#A1". Without an id the URI is "", and
                // the digest covers the whole document minus this Signature, which the enveloped
                // transform removes.
                Reference reference = factory.newReference(registerId(element),
                        factory.newDigestMethod(DigestMethod.SHA256, null),
                        Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                                factory.newTransform(canonicalization, (TransformParameterSpec) null)),
                        null, null);
                SignedInfo signedInfo = factory.newSignedInfo(
                        factory.newCanonicalizationMethod(canonicalization, (C14NMethodParameterSpec) null),
                        factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                        Collections.singletonList(reference));

                Node parent = element;
                if (xml.getSignatureElement() != null) {
                    // Only descendants are searched, never the element itself, and the first one
                    // in document order wins.
                    parent = element.getElementsByTagNameNS("*", xml.getSignatureElement()).item(0);
                    if (parent == null) {
                        // Thrown mid-loop: signatures already added are lost, since the document
                        // is never serialized.
                        throw new Exception("Element " + xml.getSignatureElement() + " not found in " + element.getLocalName());
                    }
                }
                // DOMSignContext appends the Signature as the last child of parent, and sign
                // computes the digest and signature values into the DOM.
                factory.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(key, parent));
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A default Transformer is the identity transform, so the DOM is written unchanged
            // with the default XML output, which is UTF-8.
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
            result.setSignature(Base64.getEncoder().encodeToString(out.toByteArray()));
            result.setSuccess(true);
        } catch (Exception ex) {
            // Only the message is kept, and success is not set here; some exceptions carry a null
            // message.
            result.setException(ex.getMessage());
        }
        return result;
    }

    /**
     * The Base64 content parsed as a namespace-aware DOM.
     */
    static Document parse(String content) throws Exception {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName returns null for every node, and execute would
        // match no element.
        documentBuilderFactory.setNamespaceAware(true);
        // Malformed Base64 throws IllegalArgumentException and malformed XML throws SAXException;
        // execute reports both through its catch.
        return documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getDecoder().decode(content)));
    }

    /**
     * Registers the element's Id (or id) attribute as its XML ID and returns the reference to it,
     * "#value"; without one, "" (the whole document).
     */
    static String registerId(Element element) {
        // Id is tried before id, so an element carrying both is referenced by Id.
        for (String name : new String[]{"Id", "id"}) {
            if (element.hasAttribute(name)) {
                // No DTD or schema declares ID attributes here, so marking the attribute is what
                // lets the signer resolve "#value" to this element.
                element.setIdAttribute(name, true);
                return "#" + element.getAttribute(name);
            }
        }
        return "";
    }
}
