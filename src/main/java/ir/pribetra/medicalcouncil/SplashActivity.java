package ir.pribetra.medicalcouncil;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Fixed-length launch screen; it moves on to MainActivity unless Back has closed it first.
 */
public final class SplashActivity extends SecureActivity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(Ui.BURG_DARK);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,24),Ui.dp(this,24)); root.setBackgroundColor(Ui.BG);
        // The logo is 360dp square on tablets and 260dp otherwise.
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.site_logo); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); int size=Ui.dp(this,Ui.tablet(this)?360:260); root.addView(logo,new LinearLayout.LayoutParams(size,size));
        TextView name=Ui.text(this,"سازمان نظام پزشکی شهرستان قرچک",Ui.tablet(this)?24:19,Ui.BURG,true); name.setGravity(Gravity.CENTER); root.addView(name);
        TextView sub=Ui.text(this,"اپلیکیشن رسمی خدمات سازمان",Ui.tablet(this)?14:12,Ui.MUTED,false); sub.setGravity(Gravity.CENTER); sub.setPadding(0,Ui.dp(this,7),0,0); root.addView(sub);
        // After 1100 ms it opens MainActivity and finishes, so Back never returns to the splash.
        // A splash that Back has already finished opens nothing.
        setContentView(root); new Handler(Looper.getMainLooper()).postDelayed(()->{ if(isFinishing()) return; startActivity(new Intent(this,MainActivity.class)); finish();},1100);
    }
}
