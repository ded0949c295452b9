package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;
import br.com.zalleto.signature.utils.enums.CommandType;
import br.com.zalleto.signature.utils.model.CommandMessage;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: java -jar security.jar COMMAND [request.json]. The request is a SignatureDTO in JSON,
 * read from the file or else from standard input; the ResultDTO goes to standard output as JSON.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        ResultDTO result = run(args);
        System.out.println(new Gson().toJson(result));
        System.exit(result.isSuccess() ? 0 : 1);
    }

    static ResultDTO run(String... args) {
        try {
            CommandType command = CommandType.parse(args.length > 0 ? args[0] : null);
            byte[] json = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : System.in.readAllBytes();
            SignatureDTO dto = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), SignatureDTO.class);
            CommandMessage message = buildMessage(command, dto == null ? new SignatureDTO() : dto);

            if (command.getCommand() == null) {
                throw new Exception("Command [" + command.getCommandString() + "] is not supported");
            }
            return message.execute();
        } catch (Exception ex) {
            ResultDTO result = new ResultDTO();
            result.setException(ex.getMessage());
            return result;
        }
    }

    private static CommandMessage buildMessage(CommandType command, SignatureDTO dto) throws Exception {
        CommandMessage.Builder builder = new CommandMessage.Builder()
                .withCommand(command)
                .withContent(dto.getContent())
                .withContentPath(dto.getContentPath())
                .withContentURL(dto.getContentURL())
                .withTramiteURL(dto.getTramiteURL())
                .withLoginURL(dto.getLoginURL())
                .withUserFlow(dto.getUserFlow())
                .withPasswordFlow(dto.getPasswordFlow())
                .withSignData(dto.getSignData())
                .withTipoAssinante(dto.getTipoAssinante())
                .withExibirUnidadeCertificadora(dto.getExibirUnidadeCertificadora())
                .withLinkAssinaturas(dto.getLinkAssinaturas())
                .withCargoAssinante(dto.getCargoAssinante())
                .withSignLogo(dto.getSignLogo())
                .withQtdeAssOriginal(dto.getQtdeAssOriginal())
                .withPades(dto.getPades())
                .withThumbprint(dto.getThumbprint())
                .withSignature(dto.getSignature())
                .withAnaliseSIA(dto.getAnaliseSIA())
                .withAnaliseSIAFile(dto.getAnaliseSIAFile())
                .withPdf(dto.getPdfName(), dto.getPdfContactInfo(), dto.getPdfLocation(), dto.getPdfReason(),
                        dto.getPdfIssuer(), dto.isPdfStampVisible(), dto.getPdfStampPage(),
                        dto.getPdfStampPositions(), dto.getPdfWidth(), dto.getPdfHeight())
                .withCertificate(dto.getCertificateContent(), dto.getCertificatePath(), dto.getCertificatePassword())
                .withKeyPair(dto.getKeyPairAlgorithm(), dto.getKeyPairSize(), dto.getKeyPairRdn(),
                        dto.getKeyPairPassword(), dto.getKeyPairExpires())
                .withXmlCanonicalization(dto.getCanonicalization());
        if (dto.getElements() != null && !dto.getElements().isEmpty()) {
            builder.withXmlElements(dto.getElements());
        }
        return builder.build();
    }
}
