/*
 * Builds a sign-in screen in code that sends the phone and password as JSON to the mobile login
 * endpoint and, on success, stores the returned token and user data through AppConfig.saveAuth.
 * Callers see success as RESULT_OK. The same result is returned at once when a token is already
 * stored, and after a registration started from here with request code 7201 reports RESULT_OK.
 * Errors from the request, or from building it, appear in the message line and re-enable the login
 * button.
 */
package ir.pribetra.medicalcouncil;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class AuthActivity extends SecureActivity {
    private EditText phone;
    private EditText password;
    private Button login;
    private TextView message;
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        // Skips the form entirely when a token is already stored, so a caller waiting for a result
        // gets RESULT_OK without any UI.
        if (AppConfig.loggedIn(this)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        build();
    }
    private void build() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 30), Ui.dp(this, 24), Ui.dp(this, 30));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.site_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        root.addView(logo, new LinearLayout.LayoutParams(Ui.dp(this, 150), Ui.dp(this, 150)));
        TextView title = Ui.title(this, "ورود به حساب کاربری");
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView sub = Ui.text(this, "برای ثبت شکایت، نظر و مشاهده پرونده‌ها وارد شوید.", 13, Ui.MUTED, false);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub);
        phone = input("شماره همراه");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        password = input("رمز عبور");
        // input() sets no input type, so the masking password variation must be applied here.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        root.addView(phone, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        Ui.margins(phone, 0, Ui.dp(this, 20), 0, 0);
        root.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        Ui.margins(password, 0, Ui.dp(this, 10), 0, 0);
        // A single red line that is reused for validation, progress and server error text.
        message = Ui.text(this, "", 13, Ui.RED, false);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        login = Ui.button(this, "ورود", true);
        login.setOnClickListener(v -> login());
        root.addView(login, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
        Ui.margins(login, 0, Ui.dp(this, 12), 0, 0);
        Button reg = Ui.button(this, "عضویت / ثبت‌نام", false);
        // Request code 7201 is matched in onActivityResult, which closes this screen once
        // registration reports RESULT_OK.
        reg.setOnClickListener(v -> startActivityForResult(new Intent(this, RegistrationActivity.class), 7201));
        root.addView(reg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 50)));
        Button close = Ui.button(this, "بازگشت", false);
        close.setOnClickListener(v -> finish());
        root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48)));
        Ui.margins(close, 0, Ui.dp(this, 10), 0, 0);
        scroll.addView(root);
        setContentView(scroll);
    }
    private EditText input(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextDirection(View.TEXT_DIRECTION_RTL);
        e.setBackground(Ui.bgStroke(Ui.PAPER, Ui.dp(this, 16), Ui.LINE, Ui.dp(this, 1)));
        e.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        return e;
    }
    private void login() {
        String p = phone.getText().toString().trim();
        String pass = password.getText().toString();
        // The phone is trimmed, but the password is sent exactly as typed, so surrounding spaces
        // count.
        if (p.isEmpty() || pass.isEmpty()) {
            message.setText("شماره همراه و رمز عبور را کامل کنید.");
            return;
        }
        // The button stays disabled until a callback or the catch re-enables it, which blocks
        // duplicate submits while a request is pending.
        login.setEnabled(false);
        message.setText("در حال ورود…");
        try {
            JSONObject data = new JSONObject();
            data.put("phone", p);
            data.put("password", pass);
            // The device label is "Android " followed by Build.MODEL.
            data.put("device", "Android " + Build.MODEL);
            ApiClient.postJson(this, "api/mobile/login.php", data, new ApiClient.Callback() {
                public void ok(JSONObject j) {
                    login.setEnabled(true);
                    JSONObject u = j.optJSONObject("user");
                    // A missing user object stores an empty name and role and a null permission
                    // array, which saves an empty permission list.
                    AppConfig.saveAuth(
                            AuthActivity.this,
                            j.optString("token", ""),
                            u == null ? "" : u.optString("full_name", ""),
                            u == null ? "" : u.optString("role", ""),
                            u == null ? null : u.optJSONArray("permissions")
                    );
                    setResult(RESULT_OK);
                    finish();
                }
                public void error(String m) {
                    login.setEnabled(true);
                    message.setText(m);
                }
            });
        } catch (Exception e) {
            // Covers exceptions thrown while building the JSON body or starting the request;
            // request failures arrive through error() instead.
            login.setEnabled(true);
            message.setText("ورود انجام نشد.");
        }
    }
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Any other result, including a cancelled registration, leaves this screen open.
        if (req != 7201 || res != RESULT_OK) return;
        setResult(RESULT_OK);
        finish();
    }
}
