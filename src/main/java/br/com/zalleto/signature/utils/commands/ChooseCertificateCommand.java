package br.com.zalleto.signature.utils.commands;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.keystore.PKCSKeyStore;
import br.com.zalleto.signature.utils.model.Certificate;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.util.OSUtil;
import br.com.zalleto.signature.utils.util.WinApiUtil;

import java.util.Collections;

import javax.swing.JOptionPane;

/**
 * Lets the user pick one certificate: the Windows selection dialog there, elsewhere a Swing
 * choice among the store's certificates by owner.
 */
public class ChooseCertificateCommand implements Command {

    @Override
    public ResultDTO execute(CommandMessage commandMessage) {
        ResultDTO result = new ResultDTO();
        try {
            Certificate chosen = OSUtil.isWindows() ? WinApiUtil.chooseCertificate() : chooseFromStore(commandMessage);
            if (chosen == null) {
                throw new Exception("No certificate chosen");
            }
            result.setCertificates(Collections.singletonList(chosen));
            result.setSuccess(true);
        } catch (Exception ex) {
            result.setException(ex.getMessage());
        }
        return result;
    }

    private Certificate chooseFromStore(CommandMessage commandMessage) throws Exception {
        // the certificates themselves are the choice, shown by owner: a renewed certificate keeps its
        // owner's name, so the one picked is told apart by its place, not by its name
        Object[] certificates = new PKCSKeyStore(commandMessage).loadCertificates().toArray();
        return (Certificate) JOptionPane.showInputDialog(null, "Certificado", "Escolha o certificado",
                JOptionPane.PLAIN_MESSAGE, null, certificates, certificates.length > 0 ? certificates[0] : null);
    }
}
