/*
 * Creates the Apache HTTP clients used across this package, all with the same long timeouts, and
 * offers a one-shot authenticated file download.
 */
package br.com.zalleto.signature.utils.SIA;

import java.io.FileOutputStream;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class RequestSIA {
    static RequestConfig getDefaultRequestConfig(){
        // 15 * 60 * 1000 = 900000 ms, fifteen minutes, applied alike to connecting, to waiting
        // between socket reads and to leasing a pooled connection.
        final int timeoutMillis = 15 * 60 * 1000;
        return RequestConfig.custom()
                .setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis)
                .build();
    }
    /**
     * Builds a new client on every call; the caller owns it and must close it.
     */
    public static CloseableHttpClient getHttpClients() {
        return HttpClients.custom()
                .setDefaultRequestConfig(getDefaultRequestConfig())
                .build();

    }

    /**
     * A non-200 status throws with "Erro ao baixar o arquivo" and the URL put before the server's
     * error. On success the whole body is read into memory and overwrites outputPath.
     */
    public static void downloadFile(String url, String outputPath, String token) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Authorization", "Bearer " + token);

        try (CloseableHttpClient httpClient = RequestSIA.getHttpClients();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                ResponseSIA.handle(response, "Erro ao baixar o arquivo " + url);

            byte[] pdfBytes = EntityUtils.toByteArray(response.getEntity());
            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                fos.write(pdfBytes);
            }
        }
    }
}
