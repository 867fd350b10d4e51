/*
 * Loads one user's access record from the admin endpoint, builds an editable form from it, and
 * posts the chosen role, active flag and checked permissions back to the same endpoint. onCreate
 * builds the fixed frame of header, progress bar and scrolling root, then starts the load. render
 * rebuilds everything inside root from a JSON reply and runs after both the load and a save.
 * roleKeys and permissionChecks back the role spinner and the permission checkboxes; render
 * refills them and save reads them, so they must match what is on screen.
 */
package ir.pribetra.medicalcouncil;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Administrative screen for editing a user's role, active state and permissions.
 */
public final class AdminUserAccessActivity extends SecureActivity {
    /**
     * Read from the "user_id" extra. When the extra is missing it is 0, and 0 is still sent in the
     * load query and the save body.
     */
    private int userId;
    private LinearLayout root;
    private ProgressBar progress;
    private Spinner roleSpinner;
    private CheckBox active;
    private LinearLayout permissionsBox;
    /**
     * Role keys in the same order as the spinner labels, so a spinner position is an index into
     * this list.
     */
    private final ArrayList<String> roleKeys = new ArrayList<>();
    /**
     * Maps each permission key to its checkbox. The linked map keeps catalog order, so save sends
     * checked keys in that order. A repeated key replaces the earlier entry, which leaves the
     * earlier checkbox on screen but no longer read by save.
     */
    private final LinkedHashMap<String, CheckBox> permissionChecks = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = getIntent().getIntExtra("user_id", 0);
        // build must run first because load and its callbacks use progress and root, which build
        // creates.
        build();
        load();
    }

    private void build() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Ui.BG);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8));
        header.setBackgroundColor(Ui.PAPER);
        Button back = Ui.button(this, "بازگشت", false);
        back.setOnClickListener(v -> finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 100), Ui.dp(this, 46)));
        TextView title = Ui.text(this, "نقش و دسترسی کاربر", 18, Ui.BURG, true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(true);
        layout.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));

        ScrollView scroll = new ScrollView(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, Ui.tablet(this) ? 34 : 16), Ui.dp(this, 16), Ui.dp(this, Ui.tablet(this) ? 34 : 16), Ui.dp(this, 32));
        scroll.addView(root);
        // The scroll view gets zero height with weight 1, so it fills the space left under the
        // header and the progress bar.
        layout.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void load() {
        progress.setVisibility(View.VISIBLE);
        // ApiClient posts this callback to the main thread, so it can change views directly. On
        // failure root is emptied and only the error text is shown, with no retry.
        ApiClient.get(this, "api/mobile/admin/user_access.php?user_id=" + userId, new ApiClient.Callback() {
            @Override public void ok(JSONObject json) { progress.setVisibility(View.GONE); render(json); }
            @Override public void error(String message) {
                progress.setVisibility(View.GONE);
                root.removeAllViews();
                root.addView(Ui.text(AdminUserAccessActivity.this, message, 14, Ui.RED, false));
            }
        });
    }

    private void render(JSONObject json) {
        // Clearing the views and both lookup structures first keeps controls from an earlier
        // render from being counted by save.
        root.removeAllViews();
        permissionChecks.clear();
        roleKeys.clear();
        JSONObject user = json.optJSONObject("user");
        // Without a user object the screen stays empty, with no spinner, checkbox or save button.
        if (user == null) return;

        LinearLayout card = Ui.card(this);
        card.addView(Ui.text(this, user.optString("full_name", ""), 18, Ui.TEXT, true));
        card.addView(Ui.text(this, user.optString("phone", ""), 13, Ui.MUTED, false));
        root.addView(card);
        Ui.margins(card, 0, 0, 0, Ui.dp(this, 10));

        root.addView(Ui.text(this, "نقش کاربر", 13, Ui.TEXT, true));
        roleSpinner = new Spinner(this);
        JSONArray roles = json.optJSONArray("roles");
        ArrayList<String> labels = new ArrayList<>();
        int selected = 0;
        String current = user.optString("role", "");
        if (roles != null) {
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.optJSONObject(i);
                // Null entries are skipped before anything is added, so roleKeys and labels grow
                // together and share indices.
                if (role == null) continue;
                roleKeys.add(role.optString("key", ""));
                labels.add(role.optString("label", ""));
                // Example: roles [{"key":"admin"}, null, {"key":"staff"}] with current role
                // "staff" gives two entries and selected 1. With no matching key, selected stays
                // 0, the first role.
                if (current.equals(role.optString("key", ""))) selected = labels.size() - 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels);
        roleSpinner.setAdapter(adapter);
        roleSpinner.setSelection(selected);
        root.addView(roleSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));

        active = new CheckBox(this);
        active.setText("کاربر فعال باشد");
        active.setChecked(user.optBoolean("is_active", false));
        active.setTextDirection(View.TEXT_DIRECTION_RTL);
        root.addView(active);
        Ui.margins(active, 0, Ui.dp(this, 10), 0, Ui.dp(this, 8));

        TextView heading = Ui.text(this, "سطوح دسترسی کارکنان", 15, Ui.BURG, true);
        root.addView(heading);
        root.addView(Ui.text(this, "این دسترسی\u200cها فقط برای نقش «کاربر سازمان / پرسنل» اعمال می\u200cشوند. مدیر اصلی به\u200cصورت خودکار همه دسترسی\u200cها را دارد.", 12, Ui.MUTED, false));

        permissionsBox = new LinearLayout(this);
        permissionsBox.setOrientation(LinearLayout.VERTICAL);
        JSONArray catalog = json.optJSONArray("permission_catalog");
        // Keys from the "permissions" array. A key with no catalog entry gets no checkbox, so a
        // later save does not send it.
        HashSet<String> selectedPerms = new HashSet<>();
        JSONArray selectedKeys = json.optJSONArray("permissions");
        if (selectedKeys != null) {
            for (int i = 0; i < selectedKeys.length(); i++) selectedPerms.add(selectedKeys.optString(i, ""));
        }
        if (catalog != null) {
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject permission = catalog.optJSONObject(i);
                if (permission == null) continue;
                String key = permission.optString("key", "");
                CheckBox checkBox = new CheckBox(this);
                // The label falls back to the key when "label" is absent.
                checkBox.setText(permission.optString("label", key));
                checkBox.setChecked(selectedPerms.contains(key));
                checkBox.setTextDirection(View.TEXT_DIRECTION_RTL);
                permissionsBox.addView(checkBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
                permissionChecks.put(key, checkBox);
            }
        }
        root.addView(permissionsBox);

        Button all = Ui.button(this, "انتخاب همه دسترسی\u200cها", false);
        // Only ticks every box. Nothing is sent until save is pressed.
        all.setOnClickListener(v -> {
            for (CheckBox box : permissionChecks.values()) box.setChecked(true);
        });
        root.addView(all, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        Ui.margins(all, 0, Ui.dp(this, 10), 0, Ui.dp(this, 6));

        Button save = Ui.button(this, "ذخیره نقش و دسترسی\u200cها", true);
        save.setOnClickListener(v -> save());
        root.addView(save, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
    }

    private void save() {
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", userId);
            // A spinner with no items reports an invalid position, and a missing spinner counts as
            // position 0. Either way an out-of-range position sends the role "staff".
            int pos = roleSpinner == null ? 0 : roleSpinner.getSelectedItemPosition();
            String role = pos >= 0 && pos < roleKeys.size() ? roleKeys.get(pos) : "staff";
            body.put("role", role);
            // A missing box and an unchecked box both send false.
            body.put("is_active", active != null && active.isChecked());
            JSONArray perms = new JSONArray();
            // Only checked boxes are listed, so an unchecked permission is conveyed by its
            // absence.
            for (Map.Entry<String, CheckBox> entry : permissionChecks.entrySet()) {
                if (entry.getValue().isChecked()) perms.put(entry.getKey());
            }
            body.put("permissions", perms);
            progress.setVisibility(View.VISIBLE);
            ApiClient.postJson(this, "api/mobile/admin/user_access.php", body, new ApiClient.Callback() {
                @Override public void ok(JSONObject response) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(AdminUserAccessActivity.this, response.optString("message", "ذخیره شد."), Toast.LENGTH_SHORT).show();
                    // The reply is rendered like a load reply, so the form shows whatever the
                    // server returns after the save. If the reply has no "user" object, the form
                    // is left empty.
                    render(response);
                }
                @Override public void error(String message) {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(AdminUserAccessActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception error) {
            // Reached when building the body throws, for example on a failed JSON put. No request
            // is sent in that case.
            Toast.makeText(this, "ذخیره دسترسی\u200cها انجام نشد.", Toast.LENGTH_LONG).show();
        }
    }
}
