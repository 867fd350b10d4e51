/*
 * Runs HTTP calls to the app's server on a shared cached thread pool and hands each result to a
 * Callback on the main thread. get and postJson go through request, which sends an optional JSON
 * body. postMultipart and postMultipartNamed stream text fields and content-URI files as multipart
 * form data. Both paths add a bearer token when AppConfig provides one and read the reply as JSON.
 * A 2xx status whose "ok" field is not false becomes ok; anything else becomes error with the
 * reply's "message" or a fixed text, and any exception, including a reply that is not JSON,
 * becomes a generic connection error.
 */
package ir.pribetra.medicalcouncil;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * One of these is called per request, and only on the main thread.
     */
    public interface Callback {
        void ok(JSONObject json);
        void error(String message);
    }

    /**
     * A cached pool runs each request on a new or reused worker thread, so requests do not queue
     * behind each other.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Posting through this handler lets callbacks update views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ApiClient() {}

    public static void get(Context context, String path, Callback callback) {
        POOL.execute(() -> request(context, "GET", path, null, callback));
    }

    public static void postJson(Context context, String path, JSONObject payload, Callback callback) {
        // A null payload is sent as "{}", so a POST here always carries a body.
        POOL.execute(() -> request(context, "POST", path, payload == null ? "{}" : payload.toString(), callback));
    }

    private static void request(Context context, String method, String path, String body, Callback callback) {
        HttpURLConnection connection = null;
        try {
            // AppConfig.url supplies the full address for the relative path.
            URL url = new URL(AppConfig.url(context, path));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(18000);
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "PribetraMedicalNative/5.0.0");
            String token = AppConfig.token(context);
            // The header is left out when no token is stored or the token is empty.
            if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            // Only POST passes a body. For GET the body is null and no output stream is opened.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // Bodies of 2xx and 3xx replies come from the input stream and all others from the
            // error stream. Only 2xx can succeed below.
            InputStream in = (code >= 200 && code < 400) ? connection.getInputStream() : connection.getErrorStream();
            String txt = read(in);
            // An empty body becomes an empty object, which counts as success on a 2xx status
            // because "ok" defaults to true. A body that is not JSON throws and ends in the catch.
            JSONObject json = txt.trim().isEmpty() ? new JSONObject() : new JSONObject(txt);
            // Example: status 200 with {"ok":false,"message":"x"} goes to error with "x". Status
            // 500 with an empty body goes to error with the fixed default message.
            if (code >= 200 && code < 300 && json.optBoolean("ok", true)) {
                success(callback, json);
            } else {
                failure(callback, json.optString("message", "خطا در ارتباط با سامانه."));
            }
        } catch (Exception e) {
            failure(callback, "ارتباط با سامانه برقرار نشد. اینترنت و آدرس سایت را بررسی کنید.");
        } finally {
            // Runs on every path, after the callback has been posted.
            if (connection != null) connection.disconnect();
        }
    }

    public static void postMultipart(Context context, String path, Map<String, String> fields, List<Uri> docs, Callback callback) {
        Map<String, Uri> files = new LinkedHashMap<>();
        if (docs != null) {
            int i = 0;
            // Each URI gets a distinct key, such as "documents[]#0" and "documents[]#1", so the
            // map keeps them all. The suffix is cut off when the part is written.
            for (Uri uri : docs) files.put("documents[]#" + (i++), uri);
        }
        postMultipartNamed(context, path, fields, files, callback);
    }

    public static void postMultipartNamed(Context context, String path, Map<String, String> fields, Map<String, Uri> files, Callback callback) {
        POOL.execute(() -> {
            // Built from the current time in milliseconds and used both in the header and between
            // parts.
            String boundary = "----QMC" + System.currentTimeMillis();
            HttpURLConnection connection = null;
            try {
                URL url = new URL(AppConfig.url(context, path));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                // The read timeout is 60 s here, against 18 s in request.
                connection.setReadTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("User-Agent", "PribetraMedicalNative/5.0.0");
                String token = AppConfig.token(context);
                if (token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);

                // Text fields are written before files, each in its map's iteration order. The
                // closing boundary is marked by a trailing "--".
                try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
                    if (fields != null) {
                        for (Map.Entry<String, String> field : fields.entrySet()) partText(out, boundary, field.getKey(), field.getValue());
                    }
                    if (files != null) {
                        for (Map.Entry<String, Uri> file : files.entrySet()) {
                            // Keys may carry a "#index" suffix so repeated field names stay distinct in the map.
                            String partName = file.getKey();
                            int hash = partName.indexOf('#');
                            // Example: "documents[]#2" becomes "documents[]". Keys without '#' are
                            // used unchanged.
                            if (hash >= 0) partName = partName.substring(0, hash);
                            partFile(context, out, boundary, partName, file.getValue());
                        }
                    }
                    out.writeBytes("--" + boundary + "--\r\n");
                    out.flush();
                }

                int code = connection.getResponseCode();
                String txt = read(code >= 200 && code < 400 ? connection.getInputStream() : connection.getErrorStream());
                JSONObject json = txt.trim().isEmpty() ? new JSONObject() : new JSONObject(txt);
                if (code >= 200 && code < 300 && json.optBoolean("ok", true)) {
                    success(callback, json);
                } else {
                    failure(callback, json.optString("message", "ثبت اطلاعات انجام نشد."));
                }
            } catch (Exception e) {
                failure(callback, "ارسال اطلاعات انجام نشد. اتصال اینترنت را بررسی کنید.");
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Writes one text part: a boundary line, a header, a blank line, the value as UTF-8, then
     * CRLF. A null value gives an empty part body.
     */
    private static void partText(DataOutputStream out, String boundary, String name, String value) throws Exception {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        out.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        out.writeBytes("\r\n");
    }

    private static void partFile(Context context, DataOutputStream out, String boundary, String field, Uri uri) throws Exception {
        String name = fileName(context, uri);
        String mime = context.getContentResolver().getType(uri);
        // Falls back to a generic binary type when the resolver does not know the type.
        if (mime == null) mime = "application/octet-stream";
        out.writeBytes("--" + boundary + "\r\n");
        // Quotes are stripped so the name cannot end the filename parameter early. The line is
        // written as UTF-8, so a non-ASCII name arrives whole.
        out.write(("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + name.replace("\"", "") + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        out.writeBytes("Content-Type: " + mime + "\r\n\r\n");
        // The file is copied in 32 KB chunks. If the resolver returns no stream, the part is
        // written with an empty body.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input != null) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) > 0) out.write(buffer, 0, count);
            }
        }
        out.writeBytes("\r\n");
    }

    /**
     * Uses the provider's display-name column. A failed query, a missing column or a null value
     * leaves the name "document".
     */
    private static String fileName(Context context, Uri uri) {
        String name = "document";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) name = cursor.getString(index);
            }
        } catch (Exception ignored) {}
        return name == null ? "document" : name;
    }

    /**
     * Lines are joined without their line breaks. A null stream, such as an error status with no
     * body, gives an empty string.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Both post to the main looper, so callbacks never run on a pool thread.
     */
    private static void success(Callback callback, JSONObject json) { MAIN.post(() -> callback.ok(json)); }
    private static void failure(Callback callback, String message) { MAIN.post(() -> callback.error(message)); }
}
