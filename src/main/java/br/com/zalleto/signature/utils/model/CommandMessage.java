/*
 * Describes one command to run: its type, request id, extra PKCS#11 drivers, a driver repository
 * and the request payload. The nested Builder fills in the Request piece by piece, creating the
 * PDF, XML, certificate and key-pair parts on demand. build hands back that same message. execute
 * then dispatches the message to the object returned by its command type.
 */
package br.com.zalleto.signature.utils.model;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.SIA.AnaliseSIA;
import br.com.zalleto.signature.utils.enums.CommandType;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

public class CommandMessage implements Serializable {

    private String requestId;
    private CommandType command;
    /**
     * Extra PKCS#11 library paths that KeyStoreLoaderFactory adds to its configured drivers when
     * searching for a token.
     */
    private List<String> drivers;
    /**
     * Source of driver and config paths. When both are set, KeyStoreLoaderFactory uses them
     * directly instead of probing drivers.
     */
    private Repository repository;
    private Request request;

    public static class Builder {

        /**
         * The message under construction. Every with method writes into it, and build returns it
         * without copying.
         */
        private final CommandMessage message;

        public Builder() {
            // A Request is created up front so every with method can call getRequest() without a
            // null check.
            this.message = new CommandMessage();
            this.message.setRequest(new Request());
        }

        public Builder withCommand(CommandType command) {
            message.command = command;
            return this;
        }

        public Builder withContent(String content) {
            message.getRequest().setContent(content);
            return this;
        }

        public Builder withContentURL(String contentURL) {
            message.getRequest().setContentURL(contentURL);
            return this;
        }

        public Builder withTramiteURL(String tramiteURL) {
            message.getRequest().setTramiteURL(tramiteURL);
            return this;
        }

        public Builder withLoginURL(String loginURL) {
            message.getRequest().setLoginURL(loginURL);
            return this;
        }

        public Builder withUserFlow(String userFlow) {
            message.getRequest().setUserFlow(userFlow);
            return this;
        }

        public Builder withPasswordFlow(String passwordFlow) {
            message.getRequest().setPasswordFlow(passwordFlow);
            return this;
        }

        public Builder withContent(byte[] content) {
            // The bytes are stored as standard Base64 text, e.g. bytes 1, 2, 3 become "AQID".
            message.getRequest().setContent(Base64.getEncoder().encodeToString(content));
            return this;
        }

        public Builder withSignData(String signData) {
            message.getRequest().setSignData(signData);
            return this;
        }

        public Builder withTipoAssinante(String tipoAssinante) {
            message.getRequest().setTipoAssinante(tipoAssinante);
            return this;
        }

        public Builder withExibirUnidadeCertificadora(boolean exibirUnidadeCertificadora) {
            message.getRequest().setExibirUnidadeCertificadora(exibirUnidadeCertificadora);
            return this;
        }

        public Builder withLinkAssinaturas(String linkAssinaturas) {
            message.getRequest().setLinkAssinaturas(linkAssinaturas);
            return this;
        }

        public Builder withCargoAssinante(String cargoAssinante) {
            message.getRequest().setCargoAssinante(cargoAssinante);
            return this;
        }

        public Builder withSignLogo(String signLogo) {
            message.getRequest().setSignLogo(signLogo);
            return this;
        }

        public Builder withQtdeAssOriginal(String qtdeAssOriginal) {
            message.getRequest().setQtdeAssOriginal(qtdeAssOriginal);
            return this;
        }

        public Builder withPades(String pades) {
            message.getRequest().setPades(pades);
            return this;
        }

        public Builder withContentPath(String contentPath) {
            message.getRequest().setContentPath(contentPath);
            return this;
        }

        public Builder withRepository(Repository repository) {
            this.message.repository = repository;
            return this;
        }

        public Builder withThumbprint(String thumbprint) {
            message.getRequest().setThumbprint(thumbprint);
            return this;
        }

        public Builder withSignature(String signature) {
            message.getRequest().setSignature(signature);
            return this;
        }
        
        public Builder withAnaliseSIA(String analiseSIA) {
            // The value is Base64-encoded JSON. Null or empty leaves the analysis unchanged.
            // Invalid Base64 throws IllegalArgumentException. The decoded bytes are read as UTF-8.
            if(analiseSIA != null && !analiseSIA.isEmpty()) {
                
                byte[] decodedBytes = Base64.getDecoder().decode(analiseSIA);
                String jsonStrings = new String(decodedBytes, StandardCharsets.UTF_8);
                
                Gson gson = new Gson();
                AnaliseSIA analise =  gson.fromJson(jsonStrings, AnaliseSIA.class);
                message.getRequest().setAnaliseSIA(analise);
                return this;
                
            }
            else
                return this;
        }
        
        public Builder withAnaliseSIAFile(String analiseSIAFile) throws IOException {
            if(analiseSIAFile != null && !analiseSIAFile.isEmpty()) {
                
                StringBuilder conteudoArquivo = new StringBuilder();
                File arquivo = new File(analiseSIAFile);
                // FileReader decodes with the platform default charset, so the file should hold
                // only Base64 text.
                FileReader leitorArquivo = new FileReader(arquivo);
                BufferedReader bufferLeitura = new BufferedReader(leitorArquivo);
                String linha;
                
                // Lines are joined with no separator, so Base64 wrapped across several lines
                // becomes one string the basic decoder accepts.
                while ((linha = bufferLeitura.readLine()) != null) {
                    conteudoArquivo.append(linha);
                }
                
                bufferLeitura.close();
                leitorArquivo.close();
            
                // The parsed analysis replaces any analysis set earlier by withAnaliseSIA or by a
                // previous file.
                byte[] decodedBytes = Base64.getDecoder().decode(conteudoArquivo.toString());
                String jsonStrings = new String(decodedBytes, StandardCharsets.UTF_8);
                
                Gson gson = new Gson();
                AnaliseSIA analise =  gson.fromJson(jsonStrings, AnaliseSIA.class);
                message.getRequest().setAnaliseSIA(analise);
                return this;
                
            }
            else
                return this;
        }

        public Builder withXmlElements(List<String> elements) {
            // Reuses the existing XMLRequest if there is one, so elements and canonicalization can
            // be set in either order into one object.
            XMLRequest xmlRequest = getXMLRequest();
            xmlRequest.setElements(elements);
            message.getRequest().setXml(xmlRequest);
            return this;
        }

        public Builder withSignatureElement(String signatureElement) {
            // Dereferences getXml() directly, so withXmlElements or withXmlCanonicalization must
            // run first to create the XML part.
            message.getRequest().getXml().setSignatureElement(signatureElement);
            return this;
        }

        public Builder withXmlCanonicalization(String canonicalization) {
            XMLRequest xmlRequest = getXMLRequest();
            xmlRequest.setCanonicalization(canonicalization);
            message.getRequest().setXml(xmlRequest);
            return this;
        }

        public Builder withPdf(String name, String contactInfo, String location, String reason,
                               String issuer, boolean visible, String stampPage, List<String> stampPositions, double pdfWidth, double pdfHeight) {

            // An existing PDFRequest is updated, so fields this method doesn't touch survive.
            // Those it does set, width and height included, are always overwritten, null values
            // included.
            PDFRequest pdfRequest = Optional.ofNullable(message.getRequest().getPdf()).orElse(new PDFRequest());

            pdfRequest.setName(name);
            pdfRequest.setContactInfo(contactInfo);
            pdfRequest.setLocation(location);
            pdfRequest.setReason(reason);
            pdfRequest.setIssuer(issuer);
            pdfRequest.setWidth(pdfWidth);
            pdfRequest.setHeight(pdfHeight);

            pdfRequest.getStamp().setVisible(visible);
            // A null page leaves the stamp's page as it was. Otherwise the text is parsed, and
            // non-numeric text throws NumberFormatException.
            Optional.ofNullable(stampPage).ifPresent(page -> pdfRequest.getStamp().setPage(Integer.parseInt(page)));

            // Position is set only for a visible stamp with exactly four values, read as x, y,
            // width, height: ["10","20","150","50"] gives x=10, y=20, w=150, h=50. Any other count
            // leaves the previous position untouched.
            if (visible && stampPositions != null && stampPositions.size() == 4) {
                PDFStampPosition stampPosition = new PDFStampPosition();
                stampPosition.setX(Integer.parseInt(stampPositions.get(0)));
                stampPosition.setY(Integer.parseInt(stampPositions.get(1)));
                stampPosition.setW(Integer.parseInt(stampPositions.get(2)));
                stampPosition.setH(Integer.parseInt(stampPositions.get(3)));
                pdfRequest.getStamp().setPosition(stampPosition);
            }

            message.getRequest().setPdf(pdfRequest);

            return this;
        }

        public Builder withCertificate(String content, String path, String password) {
            // Nothing is created when all three are null. Otherwise a new CertificateRequest
            // replaces any existing one and discards a key pair set earlier, so call this before
            // withKeyPair.
            if (content != null || path != null || password != null) {
                CertificateRequest certificateRequest = new CertificateRequest();
                certificateRequest.setContent(content);
                certificateRequest.setPath(path);
                certificateRequest.setPassword(password);

                message.getRequest().setCertificate(certificateRequest);
            }

            return this;
        }

        public Builder withCertificate(String path, String password) {
            // Content stays null. With a non-null path, KeyStoreLoaderFactory later picks the
            // file-based loader.
            return withCertificate(null, path, password);
        }

        public Builder withKeyPair(String algorithm, String keySize, String rdn, String password, String expires) {
            if (algorithm != null || keySize != null || rdn != null || password != null || expires != null) {
                // Unlike withCertificate, this keeps an existing CertificateRequest and only
                // replaces its key pair, so content, path and password set earlier survive.
                CertificateRequest certificateRequest = Optional.ofNullable(message.getRequest().getCertificate()).orElse(new CertificateRequest());
                certificateRequest.setKeyPair(new KeyPairRequest());
                certificateRequest.getKeyPair().setAlgorithm(algorithm);
                if (keySize != null) {
                    // Size and expiry arrive as text and are parsed to int, e.g. "2048" becomes
                    // 2048. Null leaves the field null, and non-numeric text throws
                    // NumberFormatException.
                    certificateRequest.getKeyPair().setSize(Integer.parseInt(keySize));
                }
                certificateRequest.getKeyPair().setRdn(rdn);
                certificateRequest.getKeyPair().setPassword(password);
                if (expires != null) {
                    certificateRequest.getKeyPair().setExpires(Integer.parseInt(expires));
                }

                message.getRequest().setCertificate(certificateRequest);
            }

            return this;
        }

        public CommandMessage build() {
            // Returns the live instance, so further calls on this builder keep changing the
            // message already handed out.
            return message;
        }

        private XMLRequest getXMLRequest() {
            // Returns the message's XMLRequest, or a fresh one that is not yet attached; callers
            // must store it back with setXml.
            return Optional.ofNullable(message.getRequest().getXml()).orElse(new XMLRequest());
        }
    }

    public CommandMessage() {
    }

    public CommandMessage(CommandType command) {
        this.command = command;
    }

    public ResultDTO execute() {
        // Requires a command type. With none set, as after the no-argument constructor, this
        // throws NullPointerException.
        return command.getCommand().execute(this);
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<String> getDrivers() {
        return drivers;
    }

    public void setDrivers(List<String> drivers) {
        this.drivers = drivers;
    }

    public Repository getRepository() {
        return repository;
    }

    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    public Request getRequest() {
        return request;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

}
