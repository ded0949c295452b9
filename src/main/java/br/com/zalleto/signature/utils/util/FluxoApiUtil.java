/*
 * Works against a remote document service through HTTP. It logs in for a bearer token, downloads
 * the document and signing logo to fixed files in the system temp directory, reads signing
 * settings, uploads the signed file and posts to the tramite URL. Each authorised request calls
 * getToken, which logs in on first use and caches the token for the life of the instance.
 * Downloads share downloadFile, getNewURI and saveTempFile. OkHttp calls share getNewOkHttpClient
 * and tratarResponse, which turns an unexpected reply into an exception.
 */
package br.com.zalleto.signature.utils.util;

import br.com.zalleto.signature.utils.SIA.RequestSIA;
import br.com.zalleto.signature.utils.SIA.ResponseSIA;
import br.com.zalleto.signature.utils.model.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FluxoApiUtil {

    /**
     * Supplies every URL and the login credentials used by this instance.
     */
    private final Request requestFlow;
    /**
     * Empty until the first getToken call. After that it holds "bearer " plus the access value,
     * and all later requests reuse it.
     */
    private String token;
    /**
     * Both settings stay at their defaults, false and null, until carregarConfiguracoesAssinatura
     * succeeds.
     */
    private boolean exibirCertificadora;
    private String linkAssinatura;

    public FluxoApiUtil(Request requestFlow) {
        this.requestFlow = requestFlow;
        this.token = "";
    }

    public File downloadFileToSign(boolean gerarLinkAssinatura)
            throws Exception {
        try {
            // Requests a PAdES file by default, or one prepared for a signature link when
            // gerarLinkAssinatura is true; only one of the two flags is ever sent.
            String queryParam = "gerar_pades=S";

            if (gerarLinkAssinatura) {
                queryParam = "gerar_link_assinatura=S";
            }
            String url = requestFlow.getContentURL() + "/download";
            InputStream downloadFile = downloadFile(getNewURI(url, queryParam));
            // The fixed name means each call overwrites the file saved by the previous one.
            File targetFile = new File(getTempFilePath("document_to_sign.pdf"));

            return saveTempFile(targetFile, downloadFile);
        } catch (Exception ex) {
            // Any failure, including login, is rethrown with the base content URL and the original
            // message; the original exception is not attached as a cause.
            throw new Exception("Erro ao baixar o arquivo."
                    + "\nURL de download: " + requestFlow.getContentURL()
                    + "\nErro: " + ex.getMessage());
        }
    }

    public void carregarConfiguracoesAssinatura() throws Exception {
        String url = requestFlow.getContentURL() + "/configuracoes/assinaturas";
        try {
            URIBuilder builder = new URIBuilder(url);
            URI uri = builder.build();

            CloseableHttpClient httpClient = RequestSIA.getHttpClients();
            HttpGet httpGet = new HttpGet(uri);
            httpGet.addHeader("Authorization", getToken());

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    ResponseSIA.handle(response, "Erro ao pegar configurações do arquivo.");
                }
                // A missing exibir_certificadora or link_assinatura key makes the JSON lookup
                // throw, and the catch below rethrows that with the URL.
                JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
                this.exibirCertificadora = jsonObject.getBoolean("exibir_certificadora");
                this.linkAssinatura = jsonObject.getString("link_assinatura");
            }
        } catch (Exception ex) {
            throw new Exception("Erro ao pegar configurações do arquivo."
                    + "\nURL: " + url
                    + "\nErro: " + ex.getMessage());
        }
    }

    public boolean getExibirCertificadora() {
        return exibirCertificadora;
    }

    public String getLinkAssinatura() {
        return linkAssinatura;
    }

    public File downloadSignLogo() throws Exception {
        String url = "";
        try {
            // The greedy match keeps everything up to the last "/api/files". A content URL whose
            // path is "/api/files/42" yields the prefix ending in "/api/files", and the logo is
            // fetched from that plus "/configuracoes/sign/logo". Without that segment, null is
            // returned and nothing is downloaded.
            String regex = "(.*/api/files)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(requestFlow.getContentURL());

            if (matcher.find()) {
                url = matcher.group(1);
            } else {
                return null;
            }

            InputStream downloadFile = downloadFile(getNewURI(url + "/configuracoes/sign/logo", null));
            File targetFile = new File(getTempFilePath("sign_logo.png"));

            return saveTempFile(targetFile, downloadFile);
        } catch (Exception ex) {
            throw new Exception("Erro ao baixar a logo de assinatura."
                    + "\nURL de download: " + url
                    + "\nErro: " + ex.getMessage());
        }
    }

    public File downloadFilePAdESToSign() throws Exception {
        try {
            String url = requestFlow.getContentURL() + "/download/pades";
            InputStream downloadFile = downloadFile(getNewURI(url, null));
            File targetFile = new File(getTempFilePath("document_pades_to_sign.pdf"));

            return saveTempFile(targetFile, downloadFile);
        } catch (Exception ex) {
            throw new Exception("Erro ao baixar o arquivo PAdES."
                    + "\nURL de download: " + requestFlow.getContentURL()
                    + "\nErro: " + ex.getMessage());
        }
    }

    public void uploadFileSigned(File targetFile, String isPAdES) throws Exception {
        OkHttpClient client = getNewOkHttpClient();

        // The multipart form carries a fixed json part that asks the server to validate the
        // signature. The file is sent as raw octets, with its absolute path as the filename.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", "{\"validar_assinatura_arq\": \"S\"}")
                .addFormDataPart("file", targetFile.getAbsolutePath(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), targetFile))
                .build();

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(HttpUrl.parse(requestFlow.getContentURL()).newBuilder().addQueryParameter("pades", isPAdES).build())
                .method("PATCH", body)
                .addHeader("Authorization", getToken())
                .build();

        try (Response response = client.newCall(request).execute()) {

            // The signed file is only scheduled for deletion at JVM exit, so it stays on disk
            // while the process runs.
            if (targetFile.exists()) {
                targetFile.deleteOnExit();
            }

            // Only 204 No Content counts as success; any other code goes to tratarResponse, which
            // throws.
            if (response.code() != HttpURLConnection.HTTP_NO_CONTENT) {
                tratarResponse(response);
            }
        }
    }

    public void createTramite() throws Exception {
        OkHttpClient client = getNewOkHttpClient();

        MediaType mediaType = MediaType.parse("text/plain");
        // The tramite request is a POST with an empty text body, and only 201 Created is accepted.
        RequestBody body = RequestBody.create(mediaType, "");

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(requestFlow.getTramiteURL())
                .method("POST", body)
                .addHeader("Authorization", getToken())
                .build();

        try (Response response = client.newCall(request).execute()) {
            if (response.code() != HttpURLConnection.HTTP_CREATED) {
                tratarResponse(response);
            }
        }
    }

    public String getToken() throws Exception {
        // Login runs at most once per instance, in two steps. First the credentials are posted to
        // the login URL to get a "bearer" value. Then a GET to the same URL, with that value and
        // the x-system header, returns the "access" value that is stored as the token.
        if (token.isEmpty()) {
            OkHttpClient client = getNewOkHttpClient();

            MediaType mediaType = MediaType.parse("application/json");
            // built with JSONObject so credentials are escaped properly
            RequestBody body = RequestBody.create(mediaType,
                    new JSONObject()
                            .put("username", requestFlow.getUserFlow())
                            .put("password", requestFlow.getPasswordFlow())
                            .toString());

            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(requestFlow.getLoginURL())
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .build();

            Response response = client.newCall(request).execute();

            // A non-200 reply throws from tratarResponse here, so the parsing below only sees
            // successful bodies.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                tratarResponse(response);
            }

            JSONObject responseJSON = new JSONObject(response.body().string());
            client = getNewOkHttpClient();
            request = new okhttp3.Request.Builder()
                    .url(requestFlow.getLoginURL())
                    .addHeader("Authorization", responseJSON.getString("bearer"))
                    .addHeader("x-system", "CFX")
                    .build();
            response = client.newCall(request).execute();

            if (response.code() != HttpURLConnection.HTTP_OK) {
                tratarResponse(response);
            }

            responseJSON = new JSONObject(response.body().string());

            // The scheme prefix is added here, so callers put the token directly into
            // Authorization headers.
            token = "bearer " + responseJSON.getString("access");
        }

        return token;
    }

    private InputStream downloadFile(URI downloadURI) throws Exception {
        // 15 × 60000 = 900000 ms, applied to both connecting and reading.
        int timeoutMillis = 15 * 60000; // 15 min

        URLConnection downloadRequest = downloadURI.toURL().openConnection();

        downloadRequest.setConnectTimeout(timeoutMillis);
        downloadRequest.setReadTimeout(timeoutMillis);
        downloadRequest.setRequestProperty("Authorization", getToken());

        // The caller owns this stream; saveTempFile closes it after copying.
        return downloadRequest.getInputStream();
    }

    private OkHttpClient getNewOkHttpClient() {
        // Each call builds a new client with 15-minute connect, read and write limits, so no
        // client is shared between requests.
        long timeoutMinutes = 15;

        return new OkHttpClient()
                .newBuilder()
                .connectTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .readTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .writeTimeout(timeoutMinutes, TimeUnit.MINUTES)
                .build();
    }

    private void tratarResponse(Response response) throws Exception {
        // This method always throws. A body starting with "{" yields its "error" field and any
        // other body its raw text. The catch then appends the status, so a 401 with
        // {"error":"Invalid"} becomes "Invalid. Code: 401". A JSON body without "error" gives the
        // JSON library's message plus the code.
        try {
            String responseStr = response.body().string();

            if (responseStr.startsWith("{")) {
                JSONObject responseJSON = new JSONObject(responseStr);
                throw new Exception(responseJSON.getString("error"));
            } else {
                throw new Exception(responseStr);
            }
        } catch (Exception ex) {
            throw new Exception(ex.getMessage() + ". Code: " + response.code());
        }
    }

    private String getTempFilePath(String fileName) {
        return new File(System.getProperty("java.io.tmpdir"), fileName).getPath();
    }

    private File saveTempFile(File targetFile, InputStream downloadFile) throws IOException {
        // Only a file that already exists is registered for deletion at exit; the stream below
        // then truncates and overwrites it.
        if (targetFile.exists()) {
            targetFile.deleteOnExit();
        }

        // Both the download stream and the output file close whether copying ends or fails; data
        // moves in 128-byte chunks.
        try (downloadFile; FileOutputStream outputStream = new FileOutputStream(targetFile, false)) {
            int read;
            byte[] bytes = new byte[128];

            while ((read = downloadFile.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
        }

        return targetFile;
    }

    private URI getNewURI(String contentURL, String queryParams) throws URISyntaxException {
        // The URI is rebuilt from scheme, authority and path only, so any query or fragment in
        // contentURL is replaced by queryParams. A null value leaves no query. The multi-argument
        // constructor quotes characters that are illegal in a URI.
        URI baseDownloadURI = new URI(contentURL);
        return new URI(baseDownloadURI.getScheme(),
                baseDownloadURI.getAuthority(),
                baseDownloadURI.getPath(),
                queryParams,
                null);
    }
}
