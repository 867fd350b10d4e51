/*
 * Shows one item fetched from the server, chosen by the type and id extras of the launching
 * Intent. onCreate builds a fixed frame of back button, title bar, indeterminate progress strip
 * and scrolling column. load then requests the item, and render fills the column. Gallery items
 * become a tappable image grid. Other items get a phone or tablet layout, and service items also
 * get an image strip and a request or external action button. All content goes into root, which
 * render clears first.
 */
package ir.pribetra.medicalcouncil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DetailActivity extends SecureActivity {
    /**
     * Content column inside the ScrollView. render clears and refills it, and a load error is
     * appended to it.
     */
    private LinearLayout root;
    private ProgressBar progress;
    /**
     * Set once in onCreate before build, because the padding in build, the layout choice in render
     * and the gallery column count all read it.
     */
    private boolean tablet;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tablet = Ui.tablet(this);
        build();
        String type = getIntent().getStringExtra("type");
        int id = getIntent().getIntExtra("id", 0);
        // The layout is already built here, so a missing type or an id of zero or below closes the
        // screen without making any request.
        if (type == null || id <= 0) { finish(); return; }
        load(type, id);
    }

    private void build() {
        LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL); outer.setBackgroundColor(Ui.BG);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this, 12), Ui.dp(this, 8), Ui.dp(this, 12), Ui.dp(this, 8)); top.setBackgroundColor(Ui.PAPER);
        Button back = Ui.button(this, "بازگشت", false); back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 100), Ui.dp(this, 46)));
        TextView title = Ui.text(this, "جزئیات", 18, Ui.BURG, true); top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        outer.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true);
        outer.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 3)));
        ScrollView scroll = new ScrollView(this); root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Tablets get 34dp of side padding instead of 16dp. Top and bottom padding are the same on
        // both.
        int pad = tablet ? 34 : 16; root.setPadding(Ui.dp(this, pad), Ui.dp(this, 16), Ui.dp(this, pad), Ui.dp(this, 30));
        // Zero height with weight 1 lets the scroll area take all the height left under the 64dp
        // bar and the 3dp progress strip.
        scroll.addView(root); outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(outer);
    }

    private void load(String type, int id) {
        // type comes from the Intent and is URI-encoded, while the numeric id is appended as is.
        // Both callbacks hide the progress strip, so it stops after any reply.
        ApiClient.get(this, "api/mobile/detail.php?type=" + Uri.encode(type) + "&id=" + id, new ApiClient.Callback() {
            @Override public void ok(JSONObject data) { progress.setVisibility(View.GONE); render(type, id, data.optJSONObject("item")); }
            // An error adds its message below any content already in root rather than replacing
            // it.
            @Override public void error(String m) { progress.setVisibility(View.GONE); root.addView(Ui.text(DetailActivity.this, m, 15, Ui.RED, false)); }
        });
    }

    private void render(String type, int id, JSONObject item) {
        // Because root is cleared first, an ok reply with no item object leaves the column empty
        // with no message.
        root.removeAllViews();
        if (item == null) return;
        // Gallery pages skip the phone/tablet split here and use the tablet flag only for their
        // column count.
        if (type.equals("gallery")) { renderGalleryPage(item); return; }
        if (tablet) renderTablet(type, id, item); else renderPhone(type, id, item);
    }

    private void renderPhone(String type, int id, JSONObject item) {
        String image = item.optString("image", "");
        if (!image.isEmpty()) {
            // On phones a 240dp cropped image sits above the text, with long press and haptic
            // feedback turned off. ImageLoader shows the site logo until the image arrives, or if
            // it fails.
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setLongClickable(false); iv.setHapticFeedbackEnabled(false); iv.setBackground(Ui.bg(Ui.SOFT, Ui.dp(this, 22))); root.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 240))); ImageLoader.load(this, iv, image, R.drawable.site_logo);
        }
        root.addView(Ui.title(this, item.optString("title", "")));
        addTextContent(item);
        if (type.equals("service")) addServiceExtras(id, item);
    }

    private void renderTablet(String type, int id, JSONObject item) {
        // RTL direction puts the image first on the right and the text column to its left.
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        String image = item.optString("image", "");
        if (!image.isEmpty()) {
            ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setLongClickable(false); iv.setHapticFeedbackEnabled(false); iv.setBackground(Ui.bg(Ui.SOFT, Ui.dp(this, 24)));
            // The image takes 0.42 of the row width at a fixed height of 360dp.
            row.addView(iv, new LinearLayout.LayoutParams(0, Ui.dp(this, 360), 0.42f)); ImageLoader.load(this, iv, image, R.drawable.site_logo);
        }
        LinearLayout textCol = new LinearLayout(this); textCol.setOrientation(LinearLayout.VERTICAL); textCol.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), 0);
        textCol.addView(Ui.title(this, item.optString("title", "")));
        String summary = item.optString("summary", ""); if (!summary.isEmpty()) textCol.addView(Ui.text(this, summary, 15, Ui.BURG, true));
        String body = item.optString("body", ""); if (!body.isEmpty()) { TextView b = Ui.text(this, body, 15, Ui.TEXT, false); b.setPadding(0, Ui.dp(this, 12), 0, 0); textCol.addView(b); }
        // With an image the text column gets the remaining 0.58 of the width. Without one it gets
        // weight 1 and fills the row alone.
        row.addView(textCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, image.isEmpty() ? 1 : 0.58f));
        root.addView(row);
        if (type.equals("service")) addServiceExtras(id, item);
    }

    private void addTextContent(JSONObject item) {
        // Phone text block: the summary at 14sp bold with 12dp below it, then the body, each
        // skipped when empty. The tablet path builds its own 15sp version inline.
        String summary = item.optString("summary", ""); if (!summary.isEmpty()) { TextView s = Ui.text(this, summary, 14, Ui.BURG, true); s.setPadding(0,0,0,Ui.dp(this,12)); root.addView(s); }
        String body = item.optString("body", ""); if (!body.isEmpty()) root.addView(Ui.text(this, body, 14, Ui.TEXT, false));
    }

    private void addServiceExtras(int id, JSONObject item) {
        JSONArray images = item.optJSONArray("images");
        if (images != null && images.length() > 0) {
            root.addView(Ui.title(this, "تصاویر خدمت"));
            HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(this); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            // Each thumbnail is 220 by 160dp with 5dp side margins. An entry that is not an object
            // loads an empty path, which ImageLoader turns into the logo placeholder.
            for (int i=0;i<images.length();i++) { JSONObject x = images.optJSONObject(i); ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setLongClickable(false); iv.setHapticFeedbackEnabled(false); row.addView(iv, new LinearLayout.LayoutParams(Ui.dp(this,220), Ui.dp(this,160))); Ui.margins(iv, Ui.dp(this,5),0,Ui.dp(this,5),0); ImageLoader.load(this, iv, x==null?"":x.optString("path",""), R.drawable.site_logo); }
            hs.addView(row); root.addView(hs);
        }
        JSONArray fields = item.optJSONArray("fields");
        // A non-empty fields array means the service has an in-app form, and the button opens
        // ServiceRequestActivity with this id. Otherwise a non-empty action_url opens externally.
        // With neither, no button is added.
        if (fields != null && fields.length() > 0) {
            // An empty or missing action_text falls back to a fixed default label.
            Button b = Ui.button(this, item.optString("action_text", "").isEmpty() ? "ثبت درخواست این خدمت" : item.optString("action_text"), true);
            b.setOnClickListener(v -> { Intent it = new Intent(this, ServiceRequestActivity.class); it.putExtra("service_id", id); startActivity(it); });
            root.addView(Ui.gap(this, 18)); root.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 54)));
        } else {
            String action = item.optString("action_url", "");
            if (!action.isEmpty()) {
                Button b = Ui.button(this, item.optString("action_text", "").isEmpty() ? "ادامه خدمت" : item.optString("action_text"), false);
                // action_url is resolved through AppConfig.url before viewing. Any exception from
                // starting the activity is swallowed, so the tap then does nothing.
                b.setOnClickListener(v -> { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.url(this, action)))); } catch (Exception ignored) {} });
                root.addView(Ui.gap(this, 18)); root.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 52)));
            }
        }
    }

    private void renderGalleryPage(JSONObject item) {
        root.addView(Ui.title(this, item.optString("title", "گالری")));
        TextView sub = Ui.text(this, "برای مشاهده بزرگ، هر تصویر را لمس کنید. ذخیره و ثبت تصویر از داخل برنامه غیرفعال است.", 12, Ui.MUTED, false);
        root.addView(sub);
        JSONArray images = item.optJSONArray("images"); if (images == null) return;
        // Two columns on phones and four on tablets. The outer loop moves forward one whole row
        // per pass.
        int cols = tablet ? 4 : 2;
        for (int i=0;i<images.length();i+=cols) {
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            for (int j=0;j<cols;j++) {
                // Example: five images on a phone give rows (0,1), (2,3) and (4, spacer). The
                // Space has the same weight 1, so the last image keeps the width of the others.
                if (i+j<images.length()) {
                    // path is declared inside the loop, so the click lambda below captures this
                    // cell's own path.
                    JSONObject x = images.optJSONObject(i+j); String path = x == null ? "" : x.optString("path","");
                    ImageView iv = new ImageView(this); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setLongClickable(false); iv.setHapticFeedbackEnabled(false); iv.setContentDescription(x == null ? "تصویر گالری" : x.optString("alt", "تصویر گالری")); iv.setBackground(Ui.bg(Ui.SOFT, Ui.dp(this,18)));
                    row.addView(iv, new LinearLayout.LayoutParams(0, Ui.dp(this, tablet ? 220 : 170), 1)); Ui.margins(iv, Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4));
                    ImageLoader.load(this, iv, path, R.drawable.site_logo);
                    // Tapping passes the raw path to FullscreenImageActivity, which resolves it
                    // again through ImageLoader.
                    iv.setOnClickListener(v -> { Intent it = new Intent(this, FullscreenImageActivity.class); it.putExtra("image_path", path); startActivity(it); });
                } else row.addView(new Space(this), new LinearLayout.LayoutParams(0, 1, 1));
            } root.addView(row);
        }
    }
}
