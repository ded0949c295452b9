/*
 * Lists and downloads electronic citations through ESAJUtilsSIA, using the URLs and query type
 * held by a shared AnaliseSIA. Both public entry points log in first, then return their JSON
 * result as Base64 text over UTF-8 bytes. Downloading a citation chains several signed-XML and PDF
 * requests and posts them together to one endpoint.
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

public class ESAJCitacoesSIA {

  private final AnaliseSIA analiseSIA;

  private final ESAJUtilsSIA esajUtils;

  public ESAJCitacoesSIA(AnaliseSIA analiseSIA, Request request) {
    this.analiseSIA = analiseSIA;
    // The helper receives the same AnaliseSIA instance, so both read the same settings.
    this.esajUtils = new ESAJUtilsSIA(this.analiseSIA, request);
  }

  public String consultarCitacoes() throws Exception {
    esajUtils.login();
    JsonObject response;
    // getTipoConsulta is an Integer compared with an int ordinal, so it is unboxed: a null value
    // throws. Any value other than the two matched ordinals falls through to "recebidas".
    if (this.analiseSIA.getTipoConsulta() == TipoConsultaSIA.Aguardando.ordinal()) {
      response = this.getXMLCitacoes("aguardando/ciencia");
    } else if (this.analiseSIA.getTipoConsulta() == TipoConsultaSIA.AutoConfirmada.ordinal()) {
      response = this.getXMLCitacoes("auto/confirmadas");
    } else {
      response = this.getXMLCitacoes("recebidas");
    }
    return Base64.getEncoder().encodeToString(response.toString().getBytes(StandardCharsets.UTF_8));
  }

  public String baixarCitacoes() throws Exception {
    esajUtils.login();
    JSONArray citacoes = new JSONArray();
    // The output array keeps the order of the citations list. One failing citation aborts the
    // whole batch, and a null list throws.
    for (AnaliseCitacaoSIA citacao : this.analiseSIA.getCitacoes()) {
      citacoes.put(this.baixarCitacao(citacao));
    }
    return Base64.getEncoder().encodeToString(citacoes.toString().getBytes(StandardCharsets.UTF_8));
  }

  private JsonObject getXMLCitacoes(String resource) throws Exception {
    URIBuilder builder = new URIBuilder(this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/" + resource);
    CloseableHttpClient httpClient = RequestSIA.getHttpClients();
    try (CloseableHttpResponse response = httpClient.execute(esajUtils.getHttpGet(builder))) {
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        ResponseSIA.handle(response);
      }
      // The listing XML is signed before being handed to the shared parser, along with the same
      // resource URL used for the request.
      String xml = esajUtils.assinarXML(EntityUtils.toString(response.getEntity()));
      return getCitacoes(xml, resource);
    }
  }

  private JsonObject getCitacoes(String xml, String resource) throws Exception {
    return esajUtils.getIntimacoesCitacoes(xml,
            this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/" + resource);
  }

  private JSONObject baixarCitacao(AnaliseCitacaoSIA citacao) throws Exception {
    String xmlDocumento = this.getXMLDocumento(citacao);
    String xmlCitacao = this.getXMLCitacao(citacao);
    // The PDF request needs the signed document XML, so getXMLDocumento must run before it.
    String pdfCiencia = this.getPDFCienciaCitacao(citacao, xmlDocumento);
    String xmlConfirmacao = "";
    // Only citations with situation "CA" fetch a confirmation XML. Any other situation sends an
    // empty string. A null situation throws here.
    if (citacao.getSituacao().equals("CA")) {
      xmlConfirmacao = this.getXMLConfirmacao(citacao);
    }
    JSONObject jsonBody = new JSONObject();
    jsonBody.put("xmlDocumento", xmlDocumento);
    jsonBody.put("xmlCitacao", xmlCitacao);
    jsonBody.put("xmlConfirmacao", xmlConfirmacao);
    jsonBody.put("pdfCiencia", pdfCiencia);
    jsonBody.put("ato", citacao.getCodigoAto());
    jsonBody.put("situacao", citacao.getSituacao());
    String url = this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/solicitar/ato";
    return this.esajUtils.baixarIntimacaoCitacao(url, jsonBody);
  }

  private String getXMLDocumento(AnaliseCitacaoSIA citacao) throws Exception {
    // This path sits under esaj/solicitar rather than esaj/citacoes, unlike the other citation
    // URLs.
    String url = this.analiseSIA.getBaseURLCobranca() + "esaj/solicitar/documento/ciencia/ato/" + citacao.getCodigoAto();
    return this.esajUtils.getXMLAssinado(url);
  }

  private String getXMLCitacao(AnaliseCitacaoSIA citacao) throws Exception {
    String url = this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/solicitar/ato/" + citacao.getCodigoAto();
    return this.esajUtils.getXMLAssinado(url);
  }

  private String getPDFCienciaCitacao(AnaliseCitacaoSIA citacao, String xmlDocumento) throws Exception {
    String url = this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/pdf/ciencia";
    return this.esajUtils.getPDFCiencia(xmlDocumento, citacao.getCodigoAto(), url);
  }

  private String getXMLConfirmacao(AnaliseCitacaoSIA citacao) throws Exception {
    String url = this.analiseSIA.getBaseURLCobranca() + "esaj/citacoes/confirmar/ato/" + citacao.getCodigoAto();
    return this.esajUtils.getXMLAssinado(url);
  }

}
