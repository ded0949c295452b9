/*
 * Requires a thumbprint, then opens the store the request points to and fetches the encoded
 * certificate with that thumbprint. It parses those bytes back into a certificate and returns its
 * PEM text in content. A missing thumbprint, or any lookup or parsing error, ends as an
 * unsuccessful result with that message.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.util.CertUtil;
import br.com.zalleto.signature.utils.util.ValidationUtil;

/**
 * The PEM of the store's certificate that has the request's thumbprint.
 */
public class ReadCertificateCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            ValidationUtil.assertThumbprint(commandMessage.getRequest());
            byte[] encoded = new PKCSKeyStore(commandMessage).getCertificateFromThumbprint(commandMessage.getRequest().getThumbprint());
            result.setContent(CertUtil.convertToPEM(CertUtil.getFromEncoded(encoded)));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
