/*
 * Checks a detached signature in three steps. The certificate comes from the request or from the
 * key store, its public key verifies the decoded signature over the decoded content, and only a
 * true verify sets success. Every other outcome returns the exception message.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Request;
import br.com.zalleto.signature.utils.util.CertUtil;
import br.com.zalleto.signature.utils.util.ValidationUtil;

import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Verifies the Base64 signature over the Base64 content with the certificate given in the request
 * (PEM or Base64 DER), or else the store's certificate that has the request's thumbprint.
 */
public class ValidateSignatureCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            Request request = commandMessage.getRequest();
            ValidationUtil.assertSignature(request);
            // A certificate given in the request takes precedence; the key store is opened only
            // when none is given, to find the certificate by thumbprint.
            byte[] encoded = request.getCertificate() != null && request.getCertificate().getContent() != null
                    ? CertUtil.extractEncodedFromPEM(request.getCertificate().getContent().getBytes())
                    : new PKCSKeyStore(commandMessage).getCertificateFromThumbprint(request.getThumbprint());
            X509Certificate certificate = CertUtil.getFromEncoded(encoded);
            // The signature algorithm is derived through CertUtil from the public key's algorithm
            // alone.
            Signature signature = Signature.getInstance(CertUtil.getSignatureAlgorithm(certificate.getPublicKey().getAlgorithm()));
            signature.initVerify(certificate.getPublicKey());
            signature.update(Base64.getDecoder().decode(request.getContent()));
            // A false result becomes this exception. Malformed signature bytes can instead make
            // verify throw, and both cases end in the catch.
            if (!signature.verify(Base64.getDecoder().decode(request.getSignature()))) {
                throw new Exception("Assinatura inválida");
            }
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
