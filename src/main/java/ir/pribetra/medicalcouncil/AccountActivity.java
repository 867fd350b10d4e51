/*
 * Shows the signed-in user's profile and their complaints, read from the server's me endpoint,
 * with buttons for the admin panel, a new complaint, an update check, the site address and logout.
 * onCreate registers an UpdateManager, builds a fixed frame, then calls ensure(), which either
 * opens the login screen for a result or loads the data. Every path that clears the stored login
 * (expired session, logout, site change) calls ensure() again, so the user is sent back to login.
 * After login, onActivityResult loads on success and closes the screen otherwise. The
 * UpdateManager is registered in onCreate, resumed in onResume and unregistered in onDestroy.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountActivity extends SecureActivity {
    /**
     * Request code that matches the login activity's result in onActivityResult to this screen's
     * login request.
     */
    private static final int AUTH = 6201;
    private ProgressBar progress;
    private LinearLayout root;
    /**
     * Also serves the manual update-check button built in render().
     */
    private UpdateManager updates;

    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        // build() must run before ensure(), because load() and its callbacks use progress and
        // root, which only build() creates.
        updates=new UpdateManager(this); updates.register(); build(); ensure();
    }
    /**
     * The top bar is 64dp high and the progress bar 3dp. The ScrollView has zero height and weight
     * 1, so it takes the rest of the screen. root is the only container that is later cleared and
     * refilled.
     */
    private void build(){
        LinearLayout outer=new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));
        Button back=Ui.button(this,"بازگشت",false); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,100),Ui.dp(this,46)));
        TextView t=Ui.text(this,"حساب کاربری",18,Ui.BURG,true); top.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); outer.addView(top,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); outer.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,3)));
        ScrollView sv=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(Ui.dp(this,16),Ui.dp(this,12),Ui.dp(this,16),Ui.dp(this,30)); sv.addView(root); outer.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        setContentView(outer);
    }
    private void ensure(){
        // When not logged in, no data is requested here; loading waits for the login result.
        if(!AppConfig.loggedIn(this)){ startActivityForResult(new Intent(this,AuthActivity.class),AUTH); return;}
        load();
    }
    private void load(){
        // The progress bar stays visible until one of the two callbacks hides it.
        progress.setVisibility(View.VISIBLE);
        ApiClient.get(this,"api/mobile/me.php",new ApiClient.Callback(){
            public void ok(JSONObject r){ progress.setVisibility(View.GONE); render(r); }
            // an expired session clears the stored login and asks for it again
            public void error(String m){ progress.setVisibility(View.GONE); if(m.contains("منقضی")){ AppConfig.clearAuth(AccountActivity.this); ensure(); } else { root.removeAllViews(); root.addView(Ui.text(AccountActivity.this,m,14,Ui.RED,false)); } }
        });
    }
    /**
     * Clears root first, so repeated loads replace the content instead of stacking it. When the
     * response has no "user" object, the title falls back to the stored user name and the phone
     * and specialty lines are skipped.
     */
    private void render(JSONObject r){
        root.removeAllViews(); JSONObject u=r.optJSONObject("user"); if(u!=null) AppConfig.saveUserPayload(this,u);
        LinearLayout card=Ui.card(this); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.site_logo); logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE); card.addView(logo,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,110)));
        card.addView(Ui.title(this,u==null?AppConfig.userName(this):u.optString("full_name",""))); if(u!=null){ card.addView(Ui.text(this,"شماره همراه: "+u.optString("phone",""),13,Ui.MUTED,false)); String sp=u.optString("specialty",""); if(!sp.isEmpty()) card.addView(Ui.text(this,"تخصص: "+sp,13,Ui.BURG,true)); }
        root.addView(card);
        // An empty or missing "complaints" array gives a single placeholder line. Otherwise each
        // complaint gets a card showing its subject, tracking code and translated status.
        JSONArray arr=r.optJSONArray("complaints"); root.addView(Ui.title(this,"شکایت‌های من"));
        if(arr==null||arr.length()==0) root.addView(Ui.text(this,"هنوز شکایتی ثبت نکرده‌اید.",13,Ui.MUTED,false));
        else for(int i=0;i<arr.length();i++){ JSONObject c=arr.optJSONObject(i); LinearLayout box=Ui.card(this); box.addView(Ui.text(this,c.optString("subject",""),14,Ui.TEXT,true)); box.addView(Ui.text(this,"کد رهگیری: "+c.optString("tracking_code","")+"   |   وضعیت: "+faStatus(c.optString("status","")),12,Ui.MUTED,false)); root.addView(box); Ui.margins(box,0,Ui.dp(this,5),0,Ui.dp(this,5)); }
        // Checked after saveUserPayload has run in this same call.
        if(AppConfig.canAdmin(this)){
            Button admin=Ui.button(this,"ورود به مدیریت سایت",true);
            admin.setOnClickListener(v->startActivity(new Intent(this,AdminPanelActivity.class)));
            root.addView(admin,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,52))); Ui.margins(admin,0,Ui.dp(this,14),0,0);
        }
        Button create=Ui.button(this,"ثبت شکایت جدید",true);
        create.setOnClickListener(v->startActivity(new Intent(this,ComplaintActivity.class)));
        root.addView(create,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50))); Ui.margins(create,0,Ui.dp(this,14),0,0);
        Button upd=Ui.button(this,"بررسی نسخه جدید نرم‌افزار",false); upd.setOnClickListener(v->updates.check(true)); root.addView(upd,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50))); Ui.margins(upd,0,Ui.dp(this,10),0,0);
        Button site=Ui.button(this,"تنظیم آدرس سایت",false); site.setOnClickListener(v->showSiteDialog()); root.addView(site,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48))); Ui.margins(site,0,Ui.dp(this,10),0,0);
        Button out=Ui.button(this,"خروج از حساب",false); out.setOnClickListener(v->logout()); root.addView(out,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,48))); Ui.margins(out,0,Ui.dp(this,10),0,0);
    }
    /**
     * Maps the three known status codes to Persian labels; any other code, including an empty one,
     * is shown as it is.
     */
    private String faStatus(String s){ if(s.equals("submitted")) return "ثبت شده"; if(s.equals("review")) return "در حال بررسی"; if(s.equals("closed")) return "مختومه"; return s; }
    /**
     * Both callbacks clear the local login, so a failed server call still signs the user out on
     * this device before ensure() reopens the login screen.
     */
    private void logout(){ ApiClient.postJson(this,"api/mobile/logout.php",new JSONObject(),new ApiClient.Callback(){ public void ok(JSONObject r){ AppConfig.clearAuth(AccountActivity.this); ensure(); } public void error(String m){ AppConfig.clearAuth(AccountActivity.this); ensure(); } }); }
    private void showSiteDialog(){ EditText e=new EditText(this); e.setText(AppConfig.siteUrl(this)); e.setTextDirection(EditText.TEXT_DIRECTION_LTR); new AlertDialog.Builder(this).setTitle("آدرس سایت").setMessage("فقط آدرس HTTPS رسمی سازمان را وارد کنید.").setView(e).setPositiveButton("ذخیره",(d,w)->{ String v=AppConfig.normalize(e.getText().toString()); if(v.startsWith("https://")){ AppConfig.saveSiteUrl(this,v); AppConfig.clearAuth(this); ensure(); }}).setNegativeButton("لغو",null).show(); }
    /**
     * A cancelled or failed login closes this screen, so it is never left showing without a login.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){ super.onActivityResult(requestCode,resultCode,data); if(requestCode==AUTH){ if(resultCode==RESULT_OK) load(); else finish(); } }
    /**
     * updates is null only if onCreate did not get past its first line.
     */
    @Override protected void onResume(){ super.onResume(); if(updates!=null) updates.onResume(); }
    @Override protected void onDestroy(){ if(updates!=null) updates.unregister(); super.onDestroy(); }
}
