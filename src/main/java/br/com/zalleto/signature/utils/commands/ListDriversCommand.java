/*
 * Reads the drivers map from the Demoiselle signer Configuration singleton and puts it unchanged
 * in the result's drivers field; the request is never read, so any content or certificate in it is
 * ignored.
 */
package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;

import org.demoiselle.signer.core.keystore.loader.configuration.Configuration;

/**
 * The PKCS#11 drivers known on this machine, by name.
 */
public class ListDriversCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            result.setDrivers(Configuration.getInstance().getDrivers());
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
