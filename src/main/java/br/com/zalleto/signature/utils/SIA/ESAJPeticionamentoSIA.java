/*
 * Runs bulk petition work for an analysis through the backend. It can have petition XMLs generated
 * and downloaded as a zip, upload a local XML folder as a zip, or submit the petitions.
 * downloadXMLs and enviarPeticoes both post the analysis JSON, expect 202 Accepted with an
 * idProcess, and block in ProtocoloProcessoSIA until that background job ends. Only enviarPeticoes
 * logs in to e-SAJ, because only its request needs the tj-token header.
 */
package br.com.zalleto.signature.utils.SIA;

import br.com.zalleto.signature.utils.model.Request;

import java.io.File;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ESAJPeticionamentoSIA {

    public void downloadXMLs(final AnaliseSIA analiseSIA) throws Exception {

        String url = analiseSIA.getBaseURLCobranca() + "esaj/ajuizamento/xml";

        // The default endpoint is ajuizamento. Only the INTERMEDIARIA operation switches to the
        // intermediaria endpoint, and both receive the same body.
        if (analiseSIA.getOperacao() == AnaliseSIA.INTERMEDIARIA) {
            url = analiseSIA.getBaseURLCobranca() + "esaj/intermediaria/xml";
        }

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpPost.setEntity(new StringEntity(UtilSIA.getJSONAnalise(analiseSIA).toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

            // 202 is the expected code because the server only queues the job and replies with its
            // idProcess.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
                ResponseSIA.handle(response, "Erro ao baixar o XML " + url);
            }

            final JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
            final ProtocoloProcessoSIA protocolo = new ProtocoloProcessoSIA(analiseSIA.getBaseURL(), analiseSIA.getToken(), analiseSIA.isDebug());
            // The zip can be fetched only after the job has finished, so the wait must come before
            // download.
            protocolo.waitProcess(jsonObject.getInt("idProcess"));
            // Paths are joined with File.separator, so files land in defaultPath/peticoes.zip and
            // are extracted into defaultPath/peticoes.
            String outputPath = analiseSIA.getDefaultPath() + File.separator + "peticoes.zip";
            protocolo.download(jsonObject.getInt("idProcess"), outputPath);
            UtilSIA.descompactarArquivoZip(outputPath, analiseSIA.getDefaultPath() + File.separator + "peticoes");
        }
    }

    /**
     * The zip is written beside the folder, e.g. /a/xmls becomes /a/xmls.zip, and it is not
     * removed after upload.
     */
    public void uploadXMLs(final AnaliseSIA analiseSIA, String xmlsPath) throws Exception {
        // The folder is compressed first because the upload sends that single zip file.
        UtilSIA.compactarPasta(xmlsPath, xmlsPath+".zip");
        // The upload target is keyed by the analysis id.
        final String url = analiseSIA.getBaseURLCobranca() + "analises/" + analiseSIA.getId() + "/xmls";

        final File targetFile = new File(xmlsPath+".zip");
        UtilSIA.uploadFile(analiseSIA, targetFile, url);
    }

    public void enviarPeticoes(final AnaliseSIA analiseSIA, final Request request) throws Exception {
        final ESAJUtilsSIA esajUtils = new ESAJUtilsSIA(analiseSIA, request);
        // login also stores the token inside esajUtils, but here it is taken from the return value
        // and set as a header directly.
        final String esajToken = esajUtils.login();

        final String url = analiseSIA.getBaseURLCobranca() + "esaj/peticionamento";

        final CloseableHttpClient httpClient = RequestSIA.getHttpClients();
        final HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Authorization", "Bearer " + analiseSIA.getToken());
        httpPost.addHeader("tj-token", esajToken);
        httpPost.setEntity(new StringEntity(UtilSIA.getJSONAnalise(analiseSIA).toString(), ContentType.APPLICATION_JSON));

        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_ACCEPTED) {
                ResponseSIA.handle(response, "Erro ao enviar peticoes " + url);
            }

            final JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
            final ProtocoloProcessoSIA protocolo = new ProtocoloProcessoSIA(analiseSIA.getBaseURL(), analiseSIA.getToken(), analiseSIA.isDebug());
            // This method only waits for the job to finish. It does not fetch any result, and it
            // returns once the job is done.
            protocolo.waitProcess(jsonObject.getInt("idProcess"));

        }
    }
}
