/*
 * Answers the certificates that loadCertificates returns from the store the request points to; if
 * opening or reading the store throws, the result is unsuccessful and carries that exception's
 * message.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.model.CommandMessage;

public class ListCertificatesCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            result.setCertificates(new PKCSKeyStore(commandMessage).loadCertificates());
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
