/*
 * Turns a failed HTTP response into an exception: handle always throws, using the JSON "error"
 * field when the body starts with "{" and the raw body otherwise.
 */
package br.com.zalleto.signature.utils.SIA;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ResponseSIA {
    public static void handle(CloseableHttpResponse response) throws Exception {
        handle(response, null);
    }

    public static void handle (CloseableHttpResponse response, String helpError) throws Exception {
        try {
            String responseStr = EntityUtils.toString(response.getEntity());
            String error = responseStr;

            if (responseStr.startsWith("{")) {
                JSONObject responseJSON = new JSONObject(responseStr);
                error = responseJSON.getString("error");
            }

            if (helpError != null)
                throw new Exception(helpError + "\n" + error);

            throw new Exception(error);
        }
        catch (Exception ex){
            throw new Exception(ex.getMessage() + ". Code: " + response.getStatusLine().getStatusCode());

        }
    }
}
