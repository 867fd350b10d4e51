/*
 * Builds an admin dashboard screen in code and fills it from the server. build() creates a top bar
 * with a back button, a thin indeterminate progress strip and a scrolling vertical container kept
 * in root. load() first checks AppConfig.canAdmin, then fetches the dashboard endpoint through
 * ApiClient. On success it saves any returned user object through AppConfig, and render() fills
 * root with stat cards and a grid of module cards; a denied account or a failed request leaves
 * only a red message. Tapping a module card opens either the settings screen or the generic module
 * screen.
 */
package ir.pribetra.medicalcouncil;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * root and progress are assigned in build() and then used by load(), its callbacks and render(),
 * so build() must run before load() in onCreate.
 */
public final class AdminPanelActivity extends SecureActivity{ private LinearLayout root; private ProgressBar progress; @Override public void onCreate(Bundle s){super.onCreate(s);build();load();}
 private void build(){LinearLayout shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);shell.setBackgroundColor(Ui.BG);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));top.setBackgroundColor(Ui.PAPER);Button back=Ui.button(this,"بازگشت",false);back.setOnClickListener(x->finish());top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,100),Ui.dp(this,46)));TextView t=Ui.text(this,"مدیریت سایت",20,Ui.BURG,true);top.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));shell.addView(top,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);shell.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,3)));ScrollView sv=new ScrollView(this);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,Ui.tablet(this)?28:14),Ui.dp(this,16),Ui.dp(this,Ui.tablet(this)?28:14),Ui.dp(this,30));sv.addView(root);shell.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(shell);} 
 /**
  * A denied account gets no request at all, only the message with the progress strip hidden. On
  * success the user payload is stored before render(), so the stored account data is updated even
  * if drawing the dashboard later fails. The error path clears root, so a failed request shows
  * only the message.
  */
 private void load(){if(!AppConfig.canAdmin(this)){root.removeAllViews();root.addView(Ui.text(this,"برای این حساب دسترسی مدیریتی تعریف نشده است.",15,Ui.RED,false));progress.setVisibility(View.GONE);return;}progress.setVisibility(View.VISIBLE);ApiClient.get(this,"api/mobile/admin/dashboard.php",new ApiClient.Callback(){public void ok(JSONObject j){progress.setVisibility(View.GONE);JSONObject u=j.optJSONObject("user");if(u!=null)AppConfig.saveUserPayload(AdminPanelActivity.this,u);render(j);}public void error(String m){progress.setVisibility(View.GONE);root.removeAllViews();root.addView(Ui.text(AdminPanelActivity.this,m,14,Ui.RED,false));}});}
 /**
  * labels and keys are paired by index, and a missing stat shows 0. Modules are laid out cols per
  * row, right to left. For example, 5 modules on a phone (cols 2) give rows at i=0, 2 and 4. The
  * last row holds module 4 plus a Space of weight 1 for the empty slot at index 5, so the lone
  * card keeps the same width as the cards above it. An absent or empty modules array ends
  * rendering after the stats with a notice.
  */
 private void render(JSONObject j){root.removeAllViews();root.addView(Ui.title(this,"پنل مدیریت همراه"));TextView hint=Ui.text(this,"فقط بخش‌هایی نمایش داده می‌شوند که در سایت برای حساب شما مجاز شده‌اند. مدیر اصلی به همه بخش‌ها دسترسی دارد.",12.5f,Ui.MUTED,false);root.addView(hint);JSONObject st=j.optJSONObject("stats");if(st!=null){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);String[]labels={"کاربران","اعضا","شکایات","خدمات"};String[]keys={"users","members","complaints","services"};for(int i=0;i<labels.length;i++){LinearLayout c=Ui.card(this);TextView n=Ui.text(this,String.valueOf(st.optInt(keys[i],0)),22,Ui.BURG,true);n.setGravity(Gravity.CENTER);TextView l=Ui.text(this,labels[i],11,Ui.MUTED,false);l.setGravity(Gravity.CENTER);c.addView(n);c.addView(l);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.dp(this,82),1);row.addView(c,lp);Ui.margins(c,Ui.dp(this,3),Ui.dp(this,8),Ui.dp(this,3),Ui.dp(this,8));}root.addView(row);}root.addView(Ui.title(this,"دسترسی‌های مدیریتی"));JSONArray modules=j.optJSONArray("modules");if(modules==null||modules.length()==0){root.addView(Ui.text(this,"هیچ دسترسی مدیریتی برای این حساب ثبت نشده است.",13,Ui.MUTED,false));return;}int cols=Ui.tablet(this)?3:2;for(int i=0;i<modules.length();i+=cols){LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);for(int c=0;c<cols;c++){int idx=i+c;if(idx<modules.length()){JSONObject m=modules.optJSONObject(idx);View card=moduleCard(m);row.addView(card,new LinearLayout.LayoutParams(0,Ui.dp(this,112),1));Ui.margins(card,Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5));}else row.addView(new Space(this),new LinearLayout.LayoutParams(0,1,1));}root.addView(row);}}
 /**
  * Missing title or key become empty strings. Only the exact key "site_settings" opens
  * AdminSettingsActivity; every other key is passed with its title as the "module" and "title"
  * extras.
  */
 private View moduleCard(JSONObject m){LinearLayout c=Ui.card(this);c.setGravity(Gravity.CENTER);String title=m.optString("title",""),key=m.optString("key","");TextView icon=Ui.text(this,symbol(key),28,Ui.BURG,true);icon.setGravity(Gravity.CENTER);c.addView(icon);TextView t=Ui.text(this,title,12.5f,Ui.TEXT,true);t.setGravity(Gravity.CENTER);c.addView(t);c.setOnClickListener(x->{if("site_settings".equals(key))startActivity(new Intent(this,AdminSettingsActivity.class));else{Intent i=new Intent(this,AdminModuleActivity.class);i.putExtra("module",key);i.putExtra("title",title);startActivity(i);}});return c;}
 /**
  * Substrings are tested in a fixed order and the first match wins. For example, "mobile_settings"
  * contains "mobile" before "setting" is checked, so it gets the mobile symbol. A key that matches
  * nothing, including an empty one, gets the fallback symbol.
  */
 private String symbol(String key){if(key.contains("user"))return"👥";if(key.contains("complaint"))return"⚖";if(key.contains("service"))return"✚";if(key.contains("slide"))return"▣";if(key.contains("feedback"))return"✎";if(key.contains("mobile"))return"◉";if(key.contains("setting"))return"⚙";if(key.contains("page"))return"▤";return"◆";}
}
