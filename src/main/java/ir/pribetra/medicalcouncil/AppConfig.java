/*
 * Keeps the site address and the signed-in user's state in one private SharedPreferences file,
 * using only static helpers. The site address is read with a build-time fallback, then normalized
 * to a base with a scheme and no trailing slash, and url joins relative paths onto it. Login
 * stores the token, name, role and a comma-joined permission list together. permissions,
 * hasPermission and canAdmin read that list back, and clearAuth removes all four keys at once.
 */
package ir.pribetra.medicalcouncil;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppConfig {
    private static final String PREFS = "pribetra_medical_native";
    private static final String KEY_SITE = "site_url";
    private static final String KEY_TOKEN = "api_token";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_ROLE = "user_role";
    private static final String KEY_PERMISSIONS = "user_permissions";

    private AppConfig() {}

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String siteUrl(Context context) {
        String saved = prefs(context).getString(KEY_SITE, "");
        // A blank saved value falls back to the build default, which is normalized the same way.
        if (saved == null || saved.trim().isEmpty()) {
            saved = BuildConfig.DEFAULT_SITE_URL;
        }
        return normalize(saved);
    }

    public static void saveSiteUrl(Context context, String siteUrl) {
        prefs(context).edit().putString(KEY_SITE, normalize(siteUrl)).apply();
    }

    public static boolean hasSite(Context context) {
        String site = siteUrl(context);
        return site.startsWith("https://") && !site.contains("example.invalid");
    }

    public static boolean hasUsableSiteUrl(Context context) {
        return hasSite(context);
    }

    public static String normalize(String raw) {
        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.isEmpty()) return "";
        if (!raw.startsWith("https://") && !raw.startsWith("http://")) {
            raw = "https://" + raw;
        }
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        return raw;
    }

    public static String url(Context context, String path) {
        String base = siteUrl(context);
        if (path == null || path.trim().isEmpty()) return base;
        String p = path.trim();
        // Absolute URLs skip the base entirely. Relative ones lose all leading slashes, so
        // "/api/x" and "api/x" both give base + "/api/x".
        if (p.startsWith("http://") || p.startsWith("https://")) return p;
        return base + "/" + p.replaceFirst("^/+", "");
    }

    public static String token(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    public static boolean loggedIn(Context context) {
        return token(context) != null && !token(context).isEmpty();
    }

    public static void saveAuth(Context context, String token, String name, String role) {
        saveAuth(context, token, name, role, null);
    }

    public static void saveAuth(
            Context context,
            String token,
            String name,
            String role,
            JSONArray permissions
    ) {
        // Entries are trimmed and blanks are skipped, so ["a", " ", " b"] becomes "a,b". A null
        // array stores an empty string, which wipes any earlier permissions.
        StringBuilder csv = new StringBuilder();

        if (permissions != null) {
            for (int index = 0; index < permissions.length(); index++) {
                String permission = permissions.optString(index, "").trim();

                if (!permission.isEmpty()) {
                    if (csv.length() > 0) {
                        csv.append(',');
                    }

                    csv.append(permission);
                }
            }
        }

        prefs(context)
                .edit()
                .putString(KEY_TOKEN, token == null ? "" : token)
                .putString(KEY_USER_NAME, name == null ? "" : name)
                .putString(KEY_USER_ROLE, role == null ? "" : role)
                .putString(KEY_PERMISSIONS, csv.toString())
                .apply();
    }

    public static void saveUserPayload(Context context, JSONObject user) {
        if (user == null) {
            return;
        }

        // Keeps the current token, and keeps the stored name and role when the payload lacks those
        // keys. An absent or non-array "permissions" makes optJSONArray return null, which clears
        // the stored list.
        saveAuth(
                context,
                token(context),
                user.optString("full_name", userName(context)),
                user.optString("role", userRole(context)),
                user.optJSONArray("permissions")
        );
    }

    public static void clearAuth(Context context) {
        prefs(context)
                .edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_ROLE)
                .remove(KEY_PERMISSIONS)
                .apply();
    }

    public static String userName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public static String userRole(Context context) {
        return prefs(context).getString(KEY_USER_ROLE, "");
    }

    /**
     * تصویر سبک دسترسی‌های مدیریت کاربر.
     */
    public static Set<String> permissions(Context context) {
        Set<String> out = new HashSet<>();

        String raw = prefs(context).getString(KEY_PERMISSIONS, "");

        if (raw == null || raw.trim().isEmpty()) {
            return out;
        }

        String[] parts = raw.split(",");

        for (String part : parts) {
            String clean = part.trim();

            if (!clean.isEmpty()) {
                out.add(clean);
            }
        }

        return out;
    }

    public static boolean hasPermission(Context context, String permission) {
        // super_admin passes every check, whatever the stored list holds.
        if ("super_admin".equals(userRole(context))) {
            return true;
        }

        return permissions(context).contains(permission);
    }

    public static boolean canAdmin(Context context) {
        String role = userRole(context);

        // staff needs at least one stored permission; any other role, including an empty one, is
        // refused.
        return loggedIn(context)
                && (
                "super_admin".equals(role)
                        || ("staff".equals(role) && !permissions(context).isEmpty())
        );
    }

    public static String accessSignature(Context context) {
        // The result changes whenever the role or the raw permission text changes, so comparing
        // two signatures detects an access change.
        return userRole(context)
                + "|"
                + prefs(context).getString(KEY_PERMISSIONS, "");
    }
}
