/*
 * Collects a star score and a text message and posts them as JSON to the feedback endpoint, then
 * shows a confirmation dialog on success. Login is checked on create and again on each submit.
 * Both checks open AuthActivity under the same request code, and onActivityResult closes this
 * screen if that login does not return RESULT_OK. The submit button is disabled while a request is
 * in flight and re-enabled on every outcome.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class FeedbackActivity extends SecureActivity {
    /**
     * Request code that onActivityResult matches to pick out the login result.
     */
    private static final int AUTH = 6401;
    private RatingBar rating;
    private EditText message;
    private TextView status;
    private Button submit;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        build();
        // The form is built first, so it already sits behind the login screen, and a logged-in
        // user sees it directly.
        if (!AppConfig.loggedIn(this)) startActivityForResult(new Intent(this, AuthActivity.class), AUTH);
    }

    private void build() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this,18),Ui.dp(this,22),Ui.dp(this,18),Ui.dp(this,30));
        Button back = Ui.button(this, "بازگشت", false); back.setOnClickListener(v -> finish()); root.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,110), Ui.dp(this,46)));
        root.addView(Ui.title(this, "ثبت نظر و پیشنهاد"));
        root.addView(Ui.text(this, "نظر شما پس از بررسی مدیریت در سایت و اپلیکیشن قابل نمایش خواهد بود.", 13, Ui.MUTED, false));
        // A step size of 1 keeps the rating to whole stars, and it starts at five.
        rating = new RatingBar(this, null, android.R.attr.ratingBarStyle); rating.setNumStars(5); rating.setStepSize(1); rating.setRating(5);
        root.addView(rating, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(this,52)));
        message = new EditText(this); message.setHint("متن نظر شما"); message.setGravity(Gravity.TOP | Gravity.RIGHT); message.setTextDirection(View.TEXT_DIRECTION_RTL); message.setBackground(Ui.bgStroke(Ui.PAPER, Ui.dp(this,16), Ui.LINE, Ui.dp(this,1))); message.setPadding(Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14),Ui.dp(this,14));
        root.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,180)));
        status = Ui.text(this, "", 13, Ui.RED, false); root.addView(status);
        submit = Ui.button(this, "ثبت نظر", true); submit.setOnClickListener(v -> submit()); root.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this,52)));
        scroll.addView(root); setContentView(scroll);
    }

    private void submit() {
        if (!AppConfig.loggedIn(this)) { startActivityForResult(new Intent(this, AuthActivity.class), AUTH); return; }
        // Text that is only whitespace counts as empty. It sets the status line and no request is
        // made.
        String msg = message.getText().toString().trim(); if (msg.isEmpty()) { status.setText("متن نظر را وارد کنید."); return; }
        submit.setEnabled(false);
        // The float rating is cast to int for score, for example 4.0 becomes 4.
        try { JSONObject body = new JSONObject(); body.put("message", msg); body.put("score", (int)rating.getRating());
            // On success the dialog shows the server's message if given, and its button closes the
            // whole screen. On error the server's message goes to the red status line.
            ApiClient.postJson(this, "api/mobile/feedback_submit.php", body, new ApiClient.Callback(){ public void ok(JSONObject d){submit.setEnabled(true); new AlertDialog.Builder(FeedbackActivity.this).setTitle("نظر ثبت شد").setMessage(d.optString("message","نظر شما ثبت شد.")).setPositiveButton("بستن",(a,b)->finish()).show();} public void error(String m){submit.setEnabled(true); status.setText(m);} });
        } catch (Exception e) { submit.setEnabled(true); status.setText("ثبت نظر انجام نشد."); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any login result other than RESULT_OK, including backing out, ends this screen, so the
        // form is never left open without a session.
        if (requestCode == AUTH && resultCode != RESULT_OK) finish();
    }
}
