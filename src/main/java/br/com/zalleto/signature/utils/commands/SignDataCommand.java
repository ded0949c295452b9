package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.SignRequest;
import br.com.zalleto.signature.utils.util.CertUtil;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Signs the Base64 content as raw data with SHA256with<key algorithm> (ECDSA for EC keys), using
 * the key of the certificate SignRequest picks; the signature goes out in Base64.
 */
public class SignDataCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            SignRequest signRequest = new SignRequest(commandMessage);
            PrivateKey privateKey = (PrivateKey) signRequest.getKeyStore().getKey(signRequest.getCertificate().getAlias(), signRequest.getPasswordArray());
            Signature signature = Signature.getInstance(CertUtil.getSignatureAlgorithm(privateKey.getAlgorithm()));
            signature.initSign(privateKey);
            signature.update(Base64.getDecoder().decode(commandMessage.getRequest().getContent()));
            result.setSignature(Base64.getEncoder().encodeToString(signature.sign()));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }
}
