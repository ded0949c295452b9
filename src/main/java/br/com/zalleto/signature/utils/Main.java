/*
 * Turns one command-line call into one JSON answer. run parses the command name, reads the request
 * JSON, builds a CommandMessage and sends it either to the SIA analysis or to the command's own
 * execute. main prints whatever run returns and sets the exit status from it. Any exception from
 * parsing, reading, building or running is caught in run and becomes an unsuccessful ResultDTO
 * carrying its message.
 */
package br.com.zalleto.signature.utils;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.DTO.SignatureDTO;
import br.com.zalleto.signature.utils.SIA.AnaliseSIA;
import br.com.zalleto.signature.utils.SIA.ESAJCitacoesSIA;
import br.com.zalleto.signature.utils.SIA.ESAJIntimacoesSIA;
import br.com.zalleto.signature.utils.SIA.ESAJPeticionamentoSIA;
import br.com.zalleto.signature.utils.SIA.ESAJUtilsSIA;
import br.com.zalleto.signature.utils.enums.CommandType;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Request;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: java -jar security.jar COMMAND [request.json]. The request is a SignatureDTO in JSON,
 * read from the file or else from standard input; the ResultDTO goes to standard output as JSON.
 * A request carrying an SIA analysis (analiseSIA or analiseSIAFile) runs that analysis instead of
 * the command.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        ResultDTO result = run(args);
        System.out.println(new Gson().toJson(result));
        // The exit status follows success: 0 for a successful result, 1 otherwise, and that
        // includes every exception caught in run.
        System.exit(result.isSuccess() ? 0 : 1);
    }

    /**
     * Unlike main it neither prints nor exits, so it can be called in-process and its ResultDTO
     * inspected.
     */
    static ResultDTO run(String... args) {
        try {
            // With no arguments the parse receives null; a command without a handler is only
            // rejected below, after the SIA check.
            CommandType command = CommandType.parse(args.length > 0 ? args[0] : null);
            // A second argument names the request file; otherwise all of standard input is read,
            // which blocks until the input is closed.
            byte[] json = args.length > 1 ? Files.readAllBytes(Paths.get(args[1])) : System.in.readAllBytes();
            // The bytes are always decoded as UTF-8, whatever the platform charset; Gson answers
            // null for empty input, which the next line handles.
            SignatureDTO dto = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), SignatureDTO.class);
            // A null parse is replaced by an empty SignatureDTO so every getter in buildMessage
            // can be called.
            CommandMessage message = buildMessage(command, dto == null ? new SignatureDTO() : dto);

            // Checked before the command, so a request carrying an analysis never runs the
            // command, even an unsupported one.
            if (message.getRequest().getAnaliseSIA() != null) {
                return runAnalise(message.getRequest());
            }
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

    /**
     * Runs the request's SIA analysis instead of a command, by operacao, signing every XML and PDF
     * with the request's certificate. The petition operations leave content empty; the ESAJ
     * consult/download ones answer their Base64 text as content.
     */
    private static ResultDTO runAnalise(Request request) throws Exception {
        AnaliseSIA analise = request.getAnaliseSIA();
        ResultDTO result = new ResultDTO();
        switch (analise.getOperacao()) {
            case AnaliseSIA.AJUIZAMENTO:
            case AnaliseSIA.INTERMEDIARIA:
                // Fixed order: the PDFs are fetched, signed under the default path and uploaded,
                // then the XMLs are fetched, uploaded from the peticoes subfolder and the
                // petitions sent. The three flags only skip PDF steps; the XML steps always run.
                if (analise.isCreateFolder()) {
                    analise.downloadPDFs();
                }
                if (analise.isAssinarPdfs()) {
                    // assinarPDF works on the default path folder, so when both flags are on it
                    // signs the PDFs that downloadPDFs just fetched.
                    new ESAJUtilsSIA(analise, request).assinarPDF(analise.getDefaultPath());
                }
                if (analise.isUploadPdfs()) {
                    analise.uploadPDFs();
                }
                ESAJPeticionamentoSIA peticionamento = new ESAJPeticionamentoSIA();
                peticionamento.downloadXMLs(analise);
                peticionamento.uploadXMLs(analise, analise.getDefaultPath() + File.separator + "peticoes");
                peticionamento.enviarPeticoes(analise, request);
                break;
            case AnaliseSIA.CONSULTAR_INTIMACOES:
                result.setContent(new ESAJIntimacoesSIA(analise, request).consultarIntimacoes());
                break;
            case AnaliseSIA.BAIXAR_INTIMACOES:
                result.setContent(new ESAJIntimacoesSIA(analise, request).baixarIntimacoes());
                break;
            case AnaliseSIA.CONSULTAR_CITACOES:
                result.setContent(new ESAJCitacoesSIA(analise, request).consultarCitacoes());
                break;
            case AnaliseSIA.BAIXAR_CITACOES:
                result.setContent(new ESAJCitacoesSIA(analise, request).baixarCitacoes());
                break;
            default:
                // An unknown operation throws, and run turns the message into a failed result.
                throw new Exception("Operação SIA [" + analise.getOperacao() + "] desconhecida");
        }
        // Reached only when no step threw; content stays null for the two petition operations.
        result.setSuccess(true);
        return result;
    }

    /**
     * Copies each SignatureDTO field into the builder one to one, with the PDF, certificate and
     * key-pair settings passed in grouped calls.
     */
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
        // XML elements are passed only when the list exists and has entries, so a null or empty
        // list is never handed to the builder.
        if (dto.getElements() != null && !dto.getElements().isEmpty()) {
            builder.withXmlElements(dto.getElements());
        }
        return builder.build();
    }
}
