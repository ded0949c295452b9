/*
 * Lists and downloads court notices ("intimações") through the backend's e-SAJ endpoints, signing
 * every XML involved with the certificate from the request. Both public methods first log in
 * through ESAJUtilsSIA, which keeps the session token that later requests send as tj-token, so a
 * login always comes before any other call. consultarIntimacoes fetches one listing, signs it and
 * posts it back for processing. baixarIntimacoes gathers the signed XMLs and the signed PDF for
 * each notice and submits them. Each method returns its JSON result as Base64 of the UTF-8 text.
 */
package br.com.zalleto.signature.utils.SIA;

import br.com.zalleto.signature.utils.model.Request;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ESAJIntimacoesSIA {

    private final AnaliseSIA analiseSIA;
    private final ESAJUtilsSIA esajUtils;

    /**
     * One ESAJUtilsSIA is made per instance and holds the e-SAJ token, so every call on this
     * object shares one session.
     */
    public ESAJIntimacoesSIA(final AnaliseSIA analiseSIA, final Request request) {
        this.analiseSIA = analiseSIA;
        this.esajUtils = new ESAJUtilsSIA(this.analiseSIA, request);
    }

    public String consultarIntimacoes() throws Exception {
        esajUtils.login();

        JsonObject response;

        // The query type is stored as an enum position, so it is compared against ordinal(). Any
        // value other than Aguardando or AutoConfirmada falls through to "recebidas".
        if (analiseSIA.getTipoConsulta() == TipoConsultaSIA.Aguardando.ordinal()) {
            response = getXMLIntimacoes("aguardando/ciencia");
        } else if (analiseSIA.getTipoConsulta() == TipoConsultaSIA.AutoConfirmada.ordinal()) {
            response = getXMLIntimacoes("auto/confirmadas");
        } else {
            response = getXMLIntimacoes("recebidas");
        }

        return Base64.getEncoder().encodeToString(response.toString().getBytes(StandardCharsets.UTF_8));
    }

    public String baixarIntimacoes() throws Exception {
        esajUtils.login();

        final JSONArray intimacoes = new JSONArray();
        // Notices are processed in list order. An empty list yields "[]" before encoding. An
        // exception on any notice aborts the whole call and returns nothing.
        for (final AnaliseIntimacaoSIA intimacao : analiseSIA.getIntimacoes()) {
            intimacoes.put(baixarIntimacao(intimacao));
        }

        return Base64.getEncoder().encodeToString(intimacoes.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject getXMLIntimacoes(String resource) throws Exception {
        // The resource is joined to the base URL with no separator added. getHttpGet then adds the
        // date, court, CNJ and page query parameters.
        final URIBuilder builder = new URIBuilder(analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/" + resource);

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        try (CloseableHttpResponse response = httpClient.execute(esajUtils.getHttpGet(builder))) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ResponseSIA.handle(response);
            }

            // The listing is signed here and posted back in getIntimacoes to the same resource
            // path. That path is rebuilt without the GET's query parameters.
            final String xml = esajUtils.assinarXML(EntityUtils.toString(response.getEntity()));

            return getIntimacoes(xml, resource);

        }
    }

    private JsonObject getIntimacoes(String xml, String resource) throws Exception {
        return esajUtils.getIntimacoesCitacoes(xml, analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/" + resource);
    }

    private JSONObject baixarIntimacao(final AnaliseIntimacaoSIA intimacao) throws Exception {
        // The document XML is fetched first because the ciência PDF request below needs it in its
        // body.
        final String xmlDocumento = getXMLDocumento(intimacao);
        final String xmlIntimacao = getXMLIntimacao(intimacao);
        final String pdfCiencia = getPDFCienciaIntimacao(intimacao, xmlDocumento);
        String xmlConfirmacao = "";

        // Only the situation "CA" gets a confirmation XML. Every other situation sends an empty
        // string. A null situation throws NullPointerException.
        if (intimacao.getSituacao().equals("CA")) {
            xmlConfirmacao = getXMLConfirmacao(intimacao);
        }

        JSONObject jsonBody = new JSONObject();
        jsonBody.put("xmlDocumento", xmlDocumento);
        jsonBody.put("xmlIntimacao", xmlIntimacao);
        jsonBody.put("xmlConfirmacao", xmlConfirmacao);
        jsonBody.put("pdfCiencia", pdfCiencia);
        jsonBody.put("ato", intimacao.getCodigoAto());
        jsonBody.put("situacao", intimacao.getSituacao());

        // This POST takes the act code from the body. getXMLIntimacao puts the same code in the
        // path of its GET.
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/solicitar/ato";

        return esajUtils.baixarIntimacaoCitacao(url, jsonBody);
    }

    private String getXMLDocumento(final AnaliseIntimacaoSIA intimacao) throws Exception {
        // The three getXML methods differ only in path. Each one GETs the XML for the act code and
        // returns it signed.
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/solicitar/documento/ciencia/ato/" + intimacao.getCodigoAto();

        return esajUtils.getXMLAssinado(url);
    }

    private String getXMLIntimacao(final AnaliseIntimacaoSIA intimacao) throws Exception {
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/solicitar/ato/" + intimacao.getCodigoAto();

        return esajUtils.getXMLAssinado(url);
    }

    private String getXMLConfirmacao(final AnaliseIntimacaoSIA intimacao) throws Exception {
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/confirmar/ato/" + intimacao.getCodigoAto();

        return esajUtils.getXMLAssinado(url);
    }

    private String getPDFCienciaIntimacao(final AnaliseIntimacaoSIA intimacao, String xmlDocumento) throws Exception {
        final String url = analiseSIA.getBaseURLCobranca() + "esaj/intimacoes/pdf/ciencia";

        return esajUtils.getPDFCiencia(xmlDocumento, intimacao.getCodigoAto(), url);
    }

}
