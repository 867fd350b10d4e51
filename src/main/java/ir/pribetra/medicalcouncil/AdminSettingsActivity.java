/*
 * Shows the site's general settings as editable text fields and posts the edits back to the same
 * endpoint. build() lays out the top bar, progress strip and scrolling root, and load() fetches
 * the settings. render() adds one labelled EditText per entry of the returned "values" array and
 * records each field in the fields map under the entry's key. save() reads that map, trims each
 * text, sends the results as a "values" object and reports the outcome in a toast.
 */
package ir.pribetra.medicalcouncil;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fields keeps insertion order, so values are posted in the order the server listed them. If the
 * server repeats a key, the later EditText replaces the earlier one in the map, and only its text
 * is sent even though both fields are shown. Entries without a key share the empty-string key.
 */
public final class AdminSettingsActivity extends SecureActivity{private LinearLayout root;private ProgressBar progress;private final Map<String,EditText>fields=new LinkedHashMap<>();@Override public void onCreate(Bundle s){super.onCreate(s);build();load();}
 private void build(){LinearLayout shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);shell.setBackgroundColor(Ui.BG);LinearLayout top=new LinearLayout(this);top.setGravity(Gravity.CENTER_VERTICAL);top.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));top.setBackgroundColor(Ui.PAPER);Button b=Ui.button(this,"بازگشت",false);b.setOnClickListener(x->finish());top.addView(b,new LinearLayout.LayoutParams(Ui.dp(this,100),Ui.dp(this,46)));TextView t=Ui.text(this,"تنظیمات سایت",18,Ui.BURG,true);top.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));shell.addView(top,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);progress.setIndeterminate(true);shell.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,3)));ScrollView sv=new ScrollView(this);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(Ui.dp(this,Ui.tablet(this)?30:16),Ui.dp(this,14),Ui.dp(this,Ui.tablet(this)?30:16),Ui.dp(this,30));sv.addView(root);shell.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(shell);}
 /**
  * A missing "values" array reaches render() as null, which then shows only the intro text and the
  * save button. On error the whole form is replaced by the message.
  */
 private void load(){progress.setVisibility(View.VISIBLE);ApiClient.get(this,"api/mobile/admin/settings.php",new ApiClient.Callback(){public void ok(JSONObject j){progress.setVisibility(View.GONE);render(j.optJSONArray("values"));}public void error(String m){progress.setVisibility(View.GONE);root.removeAllViews();root.addView(Ui.text(AdminSettingsActivity.this,m,14,Ui.RED,false));}});}
 /**
  * fields is cleared together with the views, so save() never sends text from fields that are no
  * longer on screen. Non-object entries are skipped. The save button is added even when there are
  * no fields, in which case saving posts an empty values object.
  */
 private void render(JSONArray values){root.removeAllViews();fields.clear();root.addView(Ui.text(this,"تنظیمات عمومی سایت را از داخل برنامه تغییر دهید. تغییرات بلافاصله روی سایت اعمال می‌شوند.",12,Ui.MUTED,false));if(values!=null)for(int i=0;i<values.length();i++){JSONObject o=values.optJSONObject(i);if(o==null)continue;TextView label=Ui.text(this,o.optString("label",""),12,Ui.TEXT,true);root.addView(label);EditText e=new EditText(this);e.setText(o.optString("value",""));e.setTextDirection(View.TEXT_DIRECTION_RTL);e.setBackground(Ui.bgStroke(Ui.PAPER,Ui.dp(this,14),Ui.LINE,Ui.dp(this,1)));e.setPadding(Ui.dp(this,12),0,Ui.dp(this,12),0);root.addView(e,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));Ui.margins(e,0,Ui.dp(this,5),0,Ui.dp(this,10));fields.put(o.optString("key",""),e);}Button save=Ui.button(this,"ذخیره تنظیمات سایت",true);save.setOnClickListener(x->save());root.addView(save,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));}
 /**
  * Field text is trimmed before sending. If building the JSON throws, the catch ends the method
  * before the progress strip is shown or any request is made. A success toast shows the server's
  * "message" or a default text, and errors use a long toast.
  */
 private void save(){try{JSONObject values=new JSONObject();for(Map.Entry<String,EditText>en:fields.entrySet())values.put(en.getKey(),en.getValue().getText().toString().trim());JSONObject data=new JSONObject();data.put("values",values);progress.setVisibility(View.VISIBLE);ApiClient.postJson(this,"api/mobile/admin/settings.php",data,new ApiClient.Callback(){public void ok(JSONObject j){progress.setVisibility(View.GONE);Toast.makeText(AdminSettingsActivity.this,j.optString("message","ذخیره شد."),Toast.LENGTH_SHORT).show();}public void error(String m){progress.setVisibility(View.GONE);Toast.makeText(AdminSettingsActivity.this,m,Toast.LENGTH_LONG).show();}});}catch(Exception ignored){}}
}
