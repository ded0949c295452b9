/*
 * Wraps the backend's e-SAJ calls and the local signing done through CommandMessage with the
 * request's certificate and thumbprint. Login is a three-step handshake. First it GETs an XML,
 * signs it and posts it. Then it signs the returned challenge, puts it into the returned XML,
 * signs that and posts it to the confirm endpoint. The token from that exchange is kept in
 * esajToken and sent as tj-token, next to the analysis bearer token, by the later methods, so
 * login must run first on the same instance. The other methods fetch and sign XML, post signed
 * listings and wait on the async job, and obtain a ciência PDF, sign it and return it.
 */
package br.com.zalleto.signature.utils.SIA;

import br.com.zalleto.signature.utils.DTO.ResultDTO;
import br.com.zalleto.signature.utils.enums.CommandType;
import br.com.zalleto.signature.utils.model.CommandMessage;
import br.com.zalleto.signature.utils.model.Request;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ESAJUtilsSIA {

    private final AnaliseSIA analiseSIA;
    private final Request request;

    /**
     * Set only by login. Requests built before login carry no valid tj-token.
     */
    private String esajToken;

    public ESAJUtilsSIA(final AnaliseSIA analiseSIA, final Request request) {
        this.analiseSIA = analiseSIA;
        this.request = request;
    }

    /**
     * Step one of the handshake. The XML fetched here is passed on to solicitarLogin. The
     * resulting token is both stored and returned.
     */
    public String login() throws Exception {
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/login";

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        final HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + analiseSIA.getToken());

        final CloseableHttpResponse response = httpClient.execute(httpGet);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            ResponseSIA.handle(response);
        }

        esajToken = solicitarLogin(EntityUtils.toString(response.getEntity()));
        return esajToken;
    }

    /**
     * Uses the fixed file files/temp/ciencia.pdf (joined with File.separator) under the working
     * directory, so each call overwrites the previous file. Only one PDF can be handled there at a time.
     */
    public String getPDFCiencia(String xmlDocumento, String codigoAto, String url) throws Exception {
        // The request body carries the unsigned-PDF inputs: the signed document XML and the act
        // code.
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("xmlDocumento", xmlDocumento);
        jsonBody.put("ato", codigoAto);

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        final HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON));
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpPost.addHeader("tj-token", esajToken);

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ResponseSIA.handle(response);
            }

            JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
            // new File("").getAbsolutePath() resolves to the process's working directory.
            String exePath = new File("").getAbsolutePath();
            String diretorioPDF = exePath + File.separator + "files" + File.separator + "temp";
            File diretorio = new File(diretorioPDF);

            // The folder is created only when missing. A failed mkdirs stops the call with an
            // exception instead of failing later on write.
            if (!diretorio.exists()) {
                if (!new File(diretorioPDF).mkdirs()) {
                    throw new Exception("Não foi possível criar uma pasta temporária para salvar os PDF de ciência!");
                }
            }

            // The server returns the PDF Base64-encoded in the "pdf" field.
            byte[] pdfBytes = Base64.getDecoder().decode(jsonResponse.getString("pdf"));
            Path outputPath = Paths.get(diretorioPDF, "ciencia.pdf");
            Files.write(outputPath, pdfBytes);

            // The signer is given the directory, not the file. The signed result is then read back
            // from the same ciencia.pdf path.
            assinarPDF(diretorioPDF);

            pdfBytes = Files.readAllBytes(outputPath);

            // The file is deleted only after a successful read. If signing throws, ciencia.pdf
            // stays in the folder.
            Files.delete(outputPath);

            return Base64.getEncoder().encodeToString(pdfBytes);
        }
    }

    /**
     * Posts a signed listing with the CNJ filters and expects 202. It then waits for the
     * background job and returns that job's result as a Gson JsonObject.
     */
    public JsonObject getIntimacoesCitacoes(String xml, String url) throws Exception {
        final HttpPost httpPost = getHttpPostIntimacoesCitacoes(xml, url);

        try (CloseableHttpResponse response = RequestSIA.getHttpClients().execute(httpPost)) {

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
                ResponseSIA.handle(response);
            }

            final JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
            final ProtocoloProcessoSIA protocolo = new ProtocoloProcessoSIA(analiseSIA.getBaseURL(), analiseSIA.getToken(), analiseSIA.isDebug());
            protocolo.waitProcess(jsonObject.getInt("idProcess"));

            return protocolo.get(jsonObject.getInt("idProcess"));
        }

    }

    /**
     * Unlike the other calls, this GET sends only the bearer token, without tj-token. The body is
     * returned signed.
     */
    public String getXMLAssinado(String url) throws Exception {
        final HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + analiseSIA.getToken());

        try (CloseableHttpResponse response = RequestSIA.getHttpClients().execute(httpGet)) {

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ResponseSIA.handle(response);
            }

            return assinarXML(EntityUtils.toString(response.getEntity()));
        }
    }

    /**
     * This call is synchronous: it expects 200 and returns the response body parsed as JSON.
     */
    public JSONObject baixarIntimacaoCitacao(String url, JSONObject jsonBody) throws Exception {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(jsonBody.toString(), ContentType.APPLICATION_JSON));
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpPost.addHeader("tj-token", esajToken);

        try (CloseableHttpResponse response = RequestSIA.getHttpClients().execute(httpPost)) {

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ResponseSIA.handle(response);
            }

            return new JSONObject(EntityUtils.toString(response.getEntity()));
        }

    }

    private HttpPost getHttpPostIntimacoesCitacoes(String xml, String url) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(url);
        builder.setParameter("posicao-cnj", analiseSIA.getPosicaoCnj());
        builder.setParameter("valor-cnj", analiseSIA.getValorCnj());
        // The class filter is turned into text with toString(), so a null filter throws
        // NullPointerException.
        builder.setParameter("filtro-classe", analiseSIA.getFiltroClasse().toString());

        URI uri = builder.build();
        final HttpPost httpPost = new HttpPost(uri);

        // The XML is sent as a UTF-8 application/xml body, the same encoding assinarXML produces.
        StringEntity stringEntity = new StringEntity(xml, "UTF-8");
        stringEntity.setContentType("application/xml");

        httpPost.setEntity(stringEntity);
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpPost.addHeader("tj-token", esajToken);

        return httpPost;
    }

    /**
     * Mutates the caller's builder. setParameter replaces any existing parameter of the same name,
     * so reusing a builder does not duplicate query keys.
     */
    public HttpGet getHttpGet(URIBuilder builder) throws URISyntaxException {
        builder.setParameter("datainicio", analiseSIA.getDataInicio());
        builder.setParameter("datafim", analiseSIA.getDataFim());
        builder.setParameter("foro", analiseSIA.getForo());
        builder.setParameter("vara", analiseSIA.getVara());
        builder.setParameter("cnj", analiseSIA.getCnj());
        builder.setParameter("pagina", analiseSIA.getPagina());

        URI uri = builder.build();
        HttpGet httpGet = new HttpGet(uri);
        httpGet.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpGet.addHeader("tj-token", esajToken);

        return httpGet;
    }

    /**
     * Step two posts the signed login XML to the same path that step one read with GET.
     */
    private String solicitarLogin(String xml) throws Exception {
        final String xmlAssinado = assinarXML(xml);

        final String url = analiseSIA.getBaseURLCobranca() + "esaj/login";

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        final HttpPost httpPost = new HttpPost(url);

        StringEntity stringEntity = new StringEntity(xmlAssinado, "UTF-8");
        stringEntity.setContentType("application/xml");

        httpPost.setEntity(stringEntity);
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());

        final CloseableHttpResponse response = httpClient.execute(httpPost);

        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            ResponseSIA.handle(response);
        }

        // The JSON reply holds the fields "desafio", "xml" and "token" that confirmarLogin reads.
        return confirmarLogin(new JSONObject(EntityUtils.toString(response.getEntity())));
    }

    private String confirmarLogin(JSONObject jsonObject) throws Exception {
        final String desafio = assinarDesafio(jsonObject.getString("desafio"));
        // String.replace swaps every "[DESAFIO]" placeholder for the signed challenge before the
        // XML itself is signed.
        final String xmlAssinado = assinarXML(jsonObject.getString("xml").replace("[DESAFIO]", desafio));

        final String url = analiseSIA.getBaseURLCobranca() + "esaj/login/confirma";

        final HttpPost httpPost = new HttpPost(url);

        StringEntity stringEntity = new StringEntity(xmlAssinado, "UTF-8");
        stringEntity.setContentType("application/xml");

        httpPost.setEntity(stringEntity);
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        // The token from step two is used here because esajToken is not set until login receives
        // this method's return value.
        httpPost.addHeader("tj-token", jsonObject.getString("token"));

        final CloseableHttpResponse response = RequestSIA.getHttpClients().execute(httpPost);

        // Confirmation succeeds with 204 No Content, so there is no body to read.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            ResponseSIA.handle(response);
        }

        return jsonObject.getString("token");
    }

    /**
     * The XML is sent to the signer as Base64 of its UTF-8 bytes, with only "Message" elements
     * selected and inclusive canonicalization. The signer's Base64 result is decoded back into a
     * UTF-8 string.
     */
    public String assinarXML(String xml) throws Exception {

        final ResultDTO resultDTO = new CommandMessage.Builder()
                .withCommand(CommandType.SIGN_XML_ELEMENT)
                .withCertificate(getCertificateContent(), getCertificatePath(), getCertificatePassword())
                .withThumbprint(request.getThumbprint())
                .withContent(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))
                .withXmlElements(getXmlElements())
                .withXmlCanonicalization(CanonicalizationMethod.INCLUSIVE)
                .build()
                .execute();

        // Any signer failure becomes an Exception carrying the signer's message, which ends the
        // current request chain.
        if (!resultDTO.isSuccess()) {
            throw new Exception(resultDTO.getException());
        }

        final byte[] decodedBytes = Base64.getDecoder().decode(resultDTO.getSignature());
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Every optional PDF setting is passed as null, false or 0.0.
     */
    public void assinarPDF(String diretorioPDF) throws Exception {

        final ResultDTO resultDTO = new CommandMessage.Builder()
                .withCommand(CommandType.SIGN_PDF)
                .withCertificate(getCertificateContent(), getCertificatePath(), getCertificatePassword())
                .withThumbprint(request.getThumbprint())
                .withContentPath(diretorioPDF)
                .withPdf(null, null, null, null, null, false, null, null, 0.0, 0.0)
                .build()
                .execute();

        if (!resultDTO.isSuccess()) {
            throw new Exception(resultDTO.getException());
        }
    }

    private String assinarDesafio(String desafio) throws Exception {
        final ResultDTO resultDTO = new CommandMessage.Builder()
                .withCommand(CommandType.SIGN_DATA)
                .withCertificate(getCertificateContent(), getCertificatePath(), getCertificatePassword())
                .withThumbprint(request.getThumbprint())
                .withContent(Base64.getEncoder().encodeToString(desafio.getBytes()))
                .build()
                .execute();

        if (!resultDTO.isSuccess()) {
            throw new Exception(resultDTO.getException());
        }

        // The signature is returned as the signer produced it, without decoding, because it is
        // spliced into the login XML as text.
        return resultDTO.getSignature();
    }

    private List<String> getXmlElements() {
        final List<String> xmlElements = new ArrayList<>();
        xmlElements.add("Message");

        return xmlElements;
    }

    /**
     * Each of the three certificate getters returns null when the request carries no certificate
     * object. The thumbprint is passed either way.
     */
    private String getCertificateContent() {
        if (request.getCertificate() != null) {
            return request.getCertificate().getContent();
        }

        return null;
    }

    private String getCertificatePath() {
        if (request.getCertificate() != null) {
            return request.getCertificate().getPath();
        }

        return null;
    }

    private String getCertificatePassword() {
        if (request.getCertificate() != null) {
            return request.getCertificate().getPassword();
        }

        return null;
    }
}
