package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;

/**
 * Handler of one CommandType. It never throws: a failure is answered as an unsuccessful result.
 */
public interface Command {

    ResultDTO execute(CommandMessage commandMessage);

}
