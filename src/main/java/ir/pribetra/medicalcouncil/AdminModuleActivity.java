/*
 * Lists the items of one admin module, named by the "module" intent extra, from the server's
 * module endpoint and lets an admin act on them through the action endpoint. onCreate reads the
 * extras, builds a frame with a back button, the title and a progress bar, then loads. render()
 * makes one card per item. It adds buttons based on the module name and on each item's "action"
 * field. A successful toggle or status change calls load() again, so the list always shows the
 * server's state afterwards.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdminModuleActivity extends SecureActivity {
    /**
     * module and title come from intent extras. module is also sent to the server, both in the
     * list query and in toggle requests.
     */
    private LinearLayout root; private ProgressBar progress; private String module, title;

    @Override public void onCreate(Bundle s){
        super.onCreate(s);
        module=getIntent().getStringExtra("module"); title=getIntent().getStringExtra("title");
        // Missing extras fall back to an empty module and a generic Persian title.
        if(module==null) module=""; if(title==null) title="مدیریت";
        build(); load();
    }
    private void build(){
        LinearLayout outer=new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL); outer.setBackgroundColor(Ui.BG);
        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8)); top.setBackgroundColor(Ui.PAPER);
        Button back=Ui.button(this,"بازگشت",false); back.setOnClickListener(v->finish()); top.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,100),Ui.dp(this,46)));
        TextView t=Ui.text(this,title,18,Ui.BURG,true); top.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1)); outer.addView(top,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));
        progress=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); outer.addView(progress,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,3)));
        // Side padding is doubled on tablets, 28dp instead of 14dp.
        ScrollView sv=new ScrollView(this); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); int p=Ui.tablet(this)?28:14; root.setPadding(Ui.dp(this,p),Ui.dp(this,14),Ui.dp(this,p),Ui.dp(this,30)); sv.addView(root); outer.addView(sv,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); setContentView(outer);
    }
    /**
     * module is appended to the query string as is. A missing "items" array becomes null, which
     * render() shows as the empty message.
     */
    private void load(){ progress.setVisibility(View.VISIBLE); ApiClient.get(this,"api/mobile/admin/module.php?module="+module,new ApiClient.Callback(){ public void ok(JSONObject r){ progress.setVisibility(View.GONE); render(r.optJSONArray("items")); } public void error(String m){ progress.setVisibility(View.GONE); root.removeAllViews(); root.addView(Ui.text(AdminModuleActivity.this,m,14,Ui.RED,false)); }}); }
    private void render(JSONArray arr){
        // The explanatory note is always the first line, even when the list is empty.
        root.removeAllViews(); root.addView(Ui.text(this,"این صفحه از API مدیریتی سایت خوانده می‌شود و عملیات مجاز مستقیماً روی همان دیتابیس اعمال می‌شود.",12,Ui.MUTED,false));
        if(arr==null||arr.length()==0){ root.addView(Ui.text(this,"موردی برای نمایش وجود ندارد.",14,Ui.MUTED,false)); return; }
        // Entries that are not JSON objects are skipped. The subtitle and state lines are added
        // only when they are non-empty.
        for(int i=0;i<arr.length();i++){ JSONObject o=arr.optJSONObject(i); if(o==null)continue; LinearLayout card=Ui.card(this); card.addView(Ui.text(this,o.optString("title",""),14,Ui.TEXT,true));
            String sub=o.optString("subtitle",""); if(!sub.isEmpty()) card.addView(Ui.text(this,sub,12,Ui.MUTED,false));
            String st=o.optString("state",""); if(!st.isEmpty()) card.addView(Ui.text(this,"وضعیت: "+faState(st),12,Ui.BURG,true));
            // Uses has(), so an "assigned" key that is present but empty still prints its label.
            if(o.has("assigned")) card.addView(Ui.text(this,"ارجاع: "+o.optString("assigned",""),12,Ui.MUTED,false));
            // id defaults to 0 when absent, and that 0 is what the buttons would send.
            int id=o.optInt("id",0); String act=o.optString("action","");
            // In the users module, every card gets an access button that passes the item's id to
            // AdminUserAccessActivity, whatever its action.
            if("users".equals(module)){ Button perm=Ui.button(this,"نقش و سطح دسترسی",false); perm.setOnClickListener(v->{ Intent it=new Intent(this,AdminUserAccessActivity.class); it.putExtra("user_id",id); startActivity(it); }); card.addView(perm,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46))); Ui.margins(perm,0,Ui.dp(this,10),0,Ui.dp(this,5)); }
            // The label reflects the current "active" flag. "toggle" and "complaint_status"
            // exclude each other, so a card has at most one action button besides the access
            // button.
            if("toggle".equals(act)){ boolean active=o.optBoolean("active",false); Button b=Ui.button(this,active?"فعال است — غیرفعال شود":"غیرفعال است — فعال شود",active); b.setOnClickListener(v->toggle(id)); card.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46))); Ui.margins(b,0,Ui.dp(this,5),0,0); }
            else if("complaint_status".equals(act)){ Button b=Ui.button(this,"تغییر وضعیت شکایت",false); b.setOnClickListener(v->complaintStatus(id)); card.addView(b,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,46))); Ui.margins(b,0,Ui.dp(this,10),0,0); }
            root.addView(card); Ui.margins(card,0,Ui.dp(this,6),0,Ui.dp(this,6)); }
    }
    /**
     * Posts module, id and action. On success it shows the server's message, or a default text,
     * and then reloads. On error it shows the message and keeps the list as it is.
     */
    private void toggle(int id){ try{ JSONObject b=new JSONObject(); b.put("module",module); b.put("id",id); b.put("action","toggle"); ApiClient.postJson(this,"api/mobile/admin/action.php",b,new ApiClient.Callback(){ public void ok(JSONObject r){ Toast.makeText(AdminModuleActivity.this,r.optString("message","ذخیره شد."),Toast.LENGTH_SHORT).show(); load(); } public void error(String m){ Toast.makeText(AdminModuleActivity.this,m,Toast.LENGTH_LONG).show(); }});}catch(Exception e){} }
    private void complaintStatus(int id){
        // These are parallel arrays: the index of the chosen label selects the status code, so the
        // second choice sends "review".
        String[] labels={"ثبت شده","در حال بررسی","مختومه"}; String[] vals={"submitted","review","closed"};
        // The module is always sent as "complaints", whatever the current module is. Only success
        // reloads; an error just shows a toast.
        AlertDialog.Builder b=new AlertDialog.Builder(this); b.setTitle("وضعیت شکایت"); b.setItems(labels,(d,w)->{ try{JSONObject body=new JSONObject(); body.put("module","complaints"); body.put("id",id); body.put("action","complaint_status"); body.put("status",vals[w]); ApiClient.postJson(this,"api/mobile/admin/action.php",body,new ApiClient.Callback(){ public void ok(JSONObject r){load();} public void error(String m){Toast.makeText(AdminModuleActivity.this,m,Toast.LENGTH_LONG).show();}});}catch(Exception e){} }); b.show();
    }
    /**
     * Same mapping as AccountActivity.faStatus, plus a label for "new".
     */
    private String faState(String s){ if("submitted".equals(s)) return "ثبت شده"; if("review".equals(s)) return "در حال بررسی"; if("closed".equals(s)) return "مختومه"; if("new".equals(s)) return "جدید"; return s; }
}
