/*
 * Drives a server-side process through its REST API: waitProcess polls until the process finishes,
 * then download saves its report to a file or get returns its file list as JSON. Both download and
 * get finish by calling delete to remove the process from the server. Each request sends the token
 * as a Bearer header on its own HTTP client. Any unexpected status goes to ResponseSIA.handle,
 * which always throws.
 */
package br.com.zalleto.signature.utils.SIA;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ProtocoloProcessoSIA {
    private final String baseURL;
    private final String token;
    private final boolean debug;

    /**
     * Package-private, so only classes in this package can build one; baseURL is joined directly
     * with paths starting with "api/", so it needs a trailing slash.
     */
    ProtocoloProcessoSIA(String baseURL, String token, boolean debug) {
        this.baseURL = baseURL;
        this.token = token;
        this.debug = debug;
    }

    /**
     * Polls every two seconds, for up to 180000 ms (three minutes), until status_prs is 1, and a
     * non-empty erro_prs aborts with that text as the message. The limit is checked only before
     * each request, so a request started just under it still runs and the total can pass three
     * minutes.
     */
    public void waitProcess(Integer idProcess) throws Exception{
        long TWO_SECONDS = 2000;
        long TIMEOUT = 180000;
        long startTime = System.currentTimeMillis();
        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients()) {

            while (true) {
                if ((System.currentTimeMillis()-startTime) > TIMEOUT)
                    throw new Exception("Tempo limite excedido para o processo " + idProcess);

                String url = getApiPrincipalUrl() + "api/sia/principal/protocolos/processos/" + idProcess;
                HttpGet httpGet = new HttpGet(url);
                httpGet.addHeader("Authorization", "Bearer " + token);

                try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                        ResponseSIA.handle(response);

                    JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));

                    if (!jsonObject.isNull("erro_prs") && !jsonObject.getString("erro_prs").isEmpty())
                        throw new Exception(jsonObject.getString("erro_prs"));

                    if (jsonObject.getInt("status_prs") == 1) break;
                }

                // Uses wait on this instance's monitor instead of a sleep, so a notify on the same
                // object would end the pause early; the monitor has to be held to call wait.
                synchronized (this){
                    this.wait(TWO_SECONDS);
                }
            }
        }
    }

    /**
     * executeGet throws before anything touches the disk, so the old file at outputPath is removed
     * only after a 200 response. The whole body is then buffered in memory and written; delete is
     * skipped if the download or the write throws.
     */
    public void download(Integer idProcess, String outputPath) throws Exception {
        String url = getApiReportsUrl() + "api/sia/reports/principal/processos/" + idProcess;
        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients();
             CloseableHttpResponse response = executeGet(httpClient, url)) {
            UtilSIA.excluirArquivo(outputPath);
            byte[] pdfBytes = EntityUtils.toByteArray(response.getEntity());
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                fos.write(pdfBytes);
            }
        }
        delete(idProcess);
    }

    /**
     * Returns the process files as a JSON object and then deletes the process on the server; a
     * body that is not a JSON object throws and leaves the process there.
     */
    public JsonObject get (Integer idProcess) throws Exception {
        String url = getApiPrincipalUrl() + "api/sia/principal/protocolos/processos/arquivos/" + idProcess;
        JsonElement jsonElement;
        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients();
             CloseableHttpResponse response = executeGet(httpClient, url)) {
            jsonElement = new Gson().fromJson(EntityUtils.toString(response.getEntity()), JsonElement.class);
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        delete(idProcess);
        return jsonObject;
    }

    /**
     * Expects 204 No Content; any other status, including 200, is turned into an exception by
     * handle.
     */
    public void delete(Integer idProcess) throws Exception {
        String url = getApiPrincipalUrl() + "api/sia/principal/protocolos/processos/" + idProcess;
        HttpDelete httpDelete = new HttpDelete(url);
        httpDelete.addHeader("Authorization", "Bearer " + token);

        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients();
             CloseableHttpResponse response = httpClient.execute(httpDelete)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT)
                ResponseSIA.handle(response);
        }
    }

    /**
     * Returns the response still open, so the caller must close it, as both callers do with
     * try-with-resources; a non-200 status throws inside handle instead.
     */
    private CloseableHttpResponse executeGet(CloseableHttpClient httpClient, String url) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + token);
        CloseableHttpResponse response = httpClient.execute(httpGet);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
            ResponseSIA.handle(response);

        return response;
    }

    /**
     * In debug mode principal calls go to local port 8098 and report calls to 8305; otherwise both
     * use baseURL.
     */
    private String getApiPrincipalUrl() {
        if (debug)
            return "http://localhost:8098/";

        return baseURL;
    }

    private String getApiReportsUrl() {
        if (debug)
            return "http://localhost:8305/";

        return baseURL;
    }
}
