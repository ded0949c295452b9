package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;

public class SignDataCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        result.setException("not implemented");
        return result;
    }
}
