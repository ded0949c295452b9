package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.model.CommandMessage;

/**
 * Opens the store the request points to, so the caller learns early whether it can be used.
 */
public class InitializeCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            new PKCSKeyStore(commandMessage);
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
