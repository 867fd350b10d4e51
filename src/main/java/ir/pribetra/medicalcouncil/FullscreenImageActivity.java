/*
 * Shows one image full screen on black in a ZoomImageView, with a round close button at the top
 * end and a hint pill near the bottom. The image path comes from the image_path extra and is
 * loaded through ImageLoader, so a missing path shows the site logo.
 */
package ir.pribetra.medicalcouncil;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class FullscreenImageActivity extends SecureActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the window feature to be requested before setContentView, which is
        // called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The status and navigation bars are painted black to match the background.
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        ZoomImageView iv = new ZoomImageView(this); iv.setBackgroundColor(Color.BLACK); iv.setLongClickable(false);
        // The zoom view fills the screen behind the close button and hint.
        root.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        TextView close = Ui.text(this, "×", 36, Color.WHITE, true); close.setGravity(Gravity.CENTER); close.setBackground(Ui.bg(0x77000000, Ui.dp(this,24))); close.setOnClickListener(v -> finish());
        // A 48dp square pinned to the top end corner, 18dp below the top edge.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Ui.dp(this,48), Ui.dp(this,48), Gravity.END|Gravity.TOP); cp.setMargins(Ui.dp(this,14),Ui.dp(this,18),Ui.dp(this,14),0); root.addView(close, cp);
        TextView hint = Ui.text(this, "برای بزرگ\u200cنمایی دو بار لمس یا با دو انگشت زوم کنید", 12, 0xFFE7E7E7, false); hint.setGravity(Gravity.CENTER); hint.setBackground(Ui.bg(0x66000000, Ui.dp(this,14)));
        // The hint is as wide as its text, 40dp tall, and centered 18dp above the bottom edge.
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Ui.dp(this,40), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL); hp.setMargins(Ui.dp(this,16),0,Ui.dp(this,16),Ui.dp(this,18)); root.addView(hint, hp);
        setContentView(root);
        // Loading starts after setContentView. A null extra becomes an empty path, which shows the
        // placeholder.
        String path = getIntent().getStringExtra("image_path"); ImageLoader.load(this, iv, path == null ? "" : path, R.drawable.site_logo);
    }
}
