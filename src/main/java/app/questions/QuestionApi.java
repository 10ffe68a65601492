package app.questions;

import android.content.Context;

import com.melvovio.app.modules.askaquestion.ParcelableNameValuePair;
import com.melvovio.app.modules.askaquestion.QuestionRequestObject;
import com.melvovio.app.utils.AppConfig;
import com.melvovio.app.utils.Http;
import com.melvovio.app.utils.Logger;
import com.melvovio.app.utils.Strings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import localization.Localizer;

/**
 * The platform's ask-a-question request: POST {api_url}question/add with the question's fields.
 * The answer is a JSON object with "status" ("200" when accepted) and "error" ("" when accepted).
 */
public class QuestionApi {

    /** The platform address comes from AppConfig; the context is not needed to reach it. */
    public QuestionApi(Context context) {
    }

    /**
     * Sends the fields; blocks, so call it off the main thread. A refused request gives the
     * platform's status and error, an unreachable platform status "0" with the no-connection text.
     */
    public JSONObject send(QuestionRequestObject request) {
        try {
            String body;
            String type;
            // The request decides the encoding. The same fields go either into a JSON object or
            // into a form.
            if (request.isJsonBody()) {
                JSONObject json = new JSONObject();
                for (ParcelableNameValuePair pair : request.getParams()) {
                    // org.json drops a key whose value is null, so a null field is left out of the
                    // JSON body. The form below sends it as "name=".
                    json.put(pair.getName(), pair.getValue());
                }
                body = json.toString();
                type = "application/json";
            } else {
                StringBuilder form = new StringBuilder();
                for (ParcelableNameValuePair pair : request.getParams()) {
                    // The separator goes only between pairs. Names and values are both
                    // URL-encoded; a null value becomes empty.
                    form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
                }
                body = form.toString();
                type = "application/x-www-form-urlencoded";
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().getApiUrl() + "question/add").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The declared charset matches the UTF-8 bytes written below.
            connection.setRequestProperty("Content-Type", type + "; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // At 400 and above the body comes from the error stream, so a refusal still gives the
            // platform's own status and error.
            byte[] bytes = Http.readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject answer = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // The platform's "status" wins. The HTTP code, as text like "200", fills in only when
            // the body has none.
            if (!answer.has("status")) {
                answer.put("status", String.valueOf(status));
            }
            return answer;
        } catch (Exception e) {
            Logger.Companion.error("QuestionApi", "question not sent: " + e);
            // Status "0" is never an HTTP code, so callers can tell an unreachable platform from a
            // refusal.
            try {
                return new JSONObject().put("status", "0").put("error", Localizer.getString(Strings.NO_CONNECTION));
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }
}
