/*
 * Builds a complaint form that needs a signed-in user: with no stored token it opens AuthActivity
 * at once and closes itself if sign-in is not completed. Four text fields are required and
 * trimmed. Optional documents chosen in the system document picker are kept in docs and sent with
 * the fields as one multipart request. On success, a dialog shows the returned tracking code and
 * offers the account screen. On failure, the error text is shown, and stored auth is cleared when
 * that text contains either of two fixed substrings, so the next submit asks for sign-in again.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class ComplaintActivity extends SecureActivity {
    private EditText subject, against, place, desc;
    private TextView message, filesText;
    private Button submit;
    /**
     * Holds the Uris from the latest pick only. Each new pick replaces the list, capped at eight
     * items when several are returned.
     */
    private final ArrayList<Uri> docs = new ArrayList<>();
    /**
     * Request codes that tell the sign-in result apart from the document-picker result in
     * onActivityResult.
     */
    private static final int AUTH = 6301;
    private static final int PICK = 6302;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The form is built before the sign-in check, so it is already in place when AuthActivity
        // returns.
        build();
        if (!AppConfig.loggedIn(this)) startActivityForResult(new Intent(this, AuthActivity.class), AUTH);
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 32));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Button back = Ui.button(this, "بازگشت", false);
        back.setOnClickListener(v -> finish());
        head.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 100), Ui.dp(this, 46)));
        TextView ht = Ui.text(this, "ثبت شکایت مردمی", 20, Ui.BURG, true);
        head.addView(ht, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        root.addView(head);

        TextView note = Ui.text(this, "همه فیلدها به‌جز مدارک و مستندات الزامی هستند. شکایت ابتدا در سازمان ثبت و سپس توسط مسئول شکایات به مسئول پیگیری ارجاع می‌شود.", 13, Ui.MUTED, false);
        note.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 12));
        root.addView(note);

        // A fixed read-only card; its value is not among the submitted fields.
        root.addView(readonly("بخش مرتبط با شکایت", "سازمان نظام پزشکی شهرستان قرچک"));
        subject = input("موضوع شکایت", false);
        against = input("نام فرد / مرکز مورد شکایت", false);
        place = input("محل یا مرکز مرتبط", false);
        desc = input("شرح کامل شکایت", true);
        root.addView(subject, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54))); gap(subject);
        root.addView(against, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54))); gap(against);
        root.addView(place, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54))); gap(place);
        root.addView(desc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 150))); gap(desc);

        Button choose = Ui.button(this, "انتخاب مدارک و مستندات (اختیاری)", false);
        choose.setOnClickListener(v -> pick());
        root.addView(choose, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        filesText = Ui.text(this, "فایلی انتخاب نشده است.", 12, Ui.MUTED, false);
        filesText.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        root.addView(filesText);
        message = Ui.text(this, "", 13, Ui.RED, false);
        root.addView(message);
        submit = Ui.button(this, "ثبت نهایی شکایت", true);
        submit.setOnClickListener(v -> submit());
        root.addView(submit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        scroll.addView(root);
        setContentView(scroll);
    }

    private View readonly(String label, String value) {
        LinearLayout box = Ui.card(this);
        box.addView(Ui.text(this, label, 12, Ui.MUTED, true));
        box.addView(Ui.text(this, value, 14, Ui.BURG, true));
        box.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, Ui.dp(this, 10));
        box.setLayoutParams(params);
        return box;
    }

    private EditText input(String hint, boolean multi) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Multi-line fields start their text at the top right; single-line fields centre it
        // vertically at the right.
        e.setGravity(multi ? Gravity.TOP | Gravity.RIGHT : Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        e.setBackground(Ui.bgStroke(Ui.PAPER, Ui.dp(this, 16), Ui.LINE, Ui.dp(this, 1)));
        e.setPadding(Ui.dp(this, 14), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 12));
        if (multi) { e.setSingleLine(false); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); }
        return e;
    }

    private void gap(View v) { Ui.margins(v, 0, 0, 0, Ui.dp(this, 10)); }

    private void pick() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type lets the picker open, while EXTRA_MIME_TYPES narrows choices to PDF
        // and three image types. EXTRA_ALLOW_MULTIPLE lets the result carry ClipData.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/jpeg", "image/png", "image/webp"});
        startActivityForResult(i, PICK);
    }

    private void submit() {
        // An earlier error can clear the token, so it is checked again before each submit.
        if (!AppConfig.loggedIn(this)) { startActivityForResult(new Intent(this, AuthActivity.class), AUTH); return; }
        String s=subject.getText().toString().trim(), a=against.getText().toString().trim(), p=place.getText().toString().trim(), d=desc.getText().toString().trim();
        // Documents are optional, but all four text fields must be non-empty after trimming.
        if (s.isEmpty() || a.isEmpty() || p.isEmpty() || d.isEmpty()) { message.setText("لطفاً تمام فیلدهای شکایت را کامل کنید. فقط مدارک اختیاری است."); return; }
        submit.setEnabled(false); message.setText("در حال ثبت شکایت…");
        Map<String,String> fields = new LinkedHashMap<>();
        // These keys are the multipart field names sent, and the LinkedHashMap keeps them in this
        // order.
        fields.put("subject", s); fields.put("against_name", a); fields.put("against_place", p); fields.put("description", d);
        ApiClient.postMultipart(this, "api/mobile/complaint_submit.php", fields, docs, new ApiClient.Callback() {
            // A missing tracking_code shows an empty case number. Both dialog buttons close this
            // screen.
            public void ok(JSONObject j) { submit.setEnabled(true); String code=j.optString("tracking_code",""); new AlertDialog.Builder(ComplaintActivity.this).setTitle("ثبت موفق شکایت").setMessage("شکایت شما ثبت شد.\n\nشماره پرونده: " + code).setPositiveButton("مشاهده حساب کاربری", (x,w)->{startActivity(new Intent(ComplaintActivity.this, AccountActivity.class)); finish();}).setNegativeButton("بستن", (x,w)->finish()).show(); }
            // Errors containing either substring drop the stored auth, so the next submit goes
            // through AuthActivity again.
            public void error(String m) { submit.setEnabled(true); message.setText(m); if (m.contains("وارد") || m.contains("منقضی")) AppConfig.clearAuth(ComplaintActivity.this); }
        });
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req,res,data);
        // A cancelled or failed sign-in closes the form; RESULT_OK leaves it open to be filled in.
        if (req==AUTH) { if (res!=RESULT_OK) finish(); return; }
        if (req==PICK && res==RESULT_OK && data!=null) {
            docs.clear();
            // ClipData is checked first because multi-select results use it. For example, ten
            // chosen files keep only the first eight, while a single pick may arrive only through
            // getData().
            if (data.getClipData()!=null) for (int i=0;i<data.getClipData().getItemCount()&&i<8;i++) docs.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData()!=null) docs.add(data.getData());
            // Shows how many files were chosen, or the empty text when the pick gave no Uris.
            filesText.setText(docs.isEmpty()?"فایلی انتخاب نشده است.":docs.size()+" فایل برای ارسال انتخاب شده است.");
        }
    }
}
