/*
 * Fetches a service's form definition from the server, builds matching input views at runtime, and
 * submits the answers as a multipart request. onCreate builds the fixed frame and calls load,
 * whose success callback hands the returned item to render. render fills the shared maps and the
 * fields array, which submit and onActivityResult later read back. Image pickers report back by
 * request code, and a successful login result triggers a full reload, so access and the guest
 * phone field are checked again.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceRequestActivity extends SecureActivity {
    private int serviceId;
    private LinearLayout form;
    private TextView status;
    private Button submit;
    /**
     * Field id to its input view: an EditText, a Spinner, or, for image fields, the TextView
     * showing pick status. Key -1 holds the guest phone, and insertion order follows form order.
     */
    private final Map<Integer, View> inputs = new LinkedHashMap<>();
    /**
     * Field id to the picked image URI, filled only by onActivityResult and read by submit. render
     * clears it, so a reload after login drops earlier picks.
     */
    private final Map<Integer, Uri> imageUris = new LinkedHashMap<>();
    /**
     * Activity request code to field id for image pickers; a code is 8100 plus the field's array
     * index, so the third entry gets 8102.
     */
    private final Map<Integer, Integer> requestToField = new HashMap<>();
    /**
     * Field definitions from the last render; submit walks it again in the same order to pair each
     * definition with its view in inputs.
     */
    private JSONArray fields;
    private boolean tablet;
    /**
     * A missing or non-positive service_id closes the screen before any view is built, so load
     * never runs with an invalid id.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);tablet=Ui.tablet(this);serviceId=getIntent().getIntExtra("service_id",0);if(serviceId<=0){finish();return;}build();load();}
    /**
     * A fixed 64dp header bar, then a weighted scroll area holding form, which render repopulates;
     * tablets get 100dp side padding instead of 16dp.
     */
    private void build(){LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setBackgroundColor(Ui.BG);LinearLayout h=new LinearLayout(this);h.setGravity(Gravity.CENTER_VERTICAL);h.setPadding(Ui.dp(this,12),Ui.dp(this,8),Ui.dp(this,12),Ui.dp(this,8));h.setBackgroundColor(Ui.PAPER);Button back=Ui.button(this,"بازگشت",false);back.setOnClickListener(v->finish());h.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,100),Ui.dp(this,46)));TextView t=Ui.text(this,"ثبت درخواست خدمت",18,Ui.BURG,true);h.addView(t,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));root.addView(h,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));ScrollView sc=new ScrollView(this);form=new LinearLayout(this);form.setOrientation(LinearLayout.VERTICAL);int pad=Ui.dp(this,tablet?100:16);form.setPadding(pad,Ui.dp(this,18),pad,Ui.dp(this,32));sc.addView(form);root.addView(sc,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));setContentView(root);}
    /**
     * Shows a loading line, then passes the response's item object to render. On failure the form
     * holds only the error text, with no retry control.
     */
    private void load(){form.removeAllViews();form.addView(Ui.text(this,"در حال دریافت فرم خدمت…",14,Ui.MUTED,false));ApiClient.get(this,"api/mobile/detail.php?type=service&id="+serviceId,new ApiClient.Callback(){public void ok(JSONObject json){render(json.optJSONObject("item"));}public void error(String m){form.removeAllViews();form.addView(Ui.text(ServiceRequestActivity.this,m,14,Ui.RED,false));}});}
    // Guests enter a contact phone, kept in inputs under key -1
    private void render(JSONObject s){form.removeAllViews();inputs.clear();imageUris.clear();requestToField.clear();if(s==null){form.addView(Ui.text(this,"اطلاعات خدمت دریافت نشد.",14,Ui.RED,false));return;}form.addView(Ui.title(this,s.optString("title","خدمت")));TextView intro=Ui.text(this,"این فرم داخل خود اپلیکیشن ثبت می‌شود و صفحه سایت باز نمی‌شود.",12,Ui.MUTED,false);form.addView(intro);String scope=s.optString("access_scope","public");if(!allowed(scope)){LinearLayout lock=Ui.card(this);lock.addView(Ui.text(this,"برای استفاده از این خدمت باید با حساب مجاز وارد شوید.",14,Ui.RED,true));Button login=Ui.button(this,"ورود به حساب",true);login.setOnClickListener(v->startActivityForResult(new Intent(this,AuthActivity.class),9001));lock.addView(login,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50)));form.addView(lock);return;}if(!AppConfig.loggedIn(this)){EditText phone=edit("09121234567","tel");form.addView(label("شماره همراه جهت دریافت پاسخ *"));form.addView(phone,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,54)));inputs.put(-1,phone);} fields=s.optJSONArray("fields");if(fields==null)fields=new JSONArray();
// Each field becomes one input: select gets a Spinner with a placeholder first entry followed by
// the non-blank trimmed lines of options. image gets a picker button plus a status label, and
// other types get an EditText from edit. Non-object entries are skipped but still use up an index,
// so request codes stay tied to array positions. The status line and submit button are added only
// after the access check passed.
for(int i=0;i<fields.length();i++){JSONObject f=fields.optJSONObject(i);if(f==null)continue;int id=f.optInt("id",0);String type=f.optString("type","text");String lab=f.optString("label","فیلد")+(f.optBoolean("required",false)?" *":"");form.addView(label(lab));if(type.equals("select")){Spinner sp=new Spinner(this);List<String> vals=new ArrayList<>();vals.add("انتخاب کنید");for(String x:f.optString("options","").split("\\r?\\n"))if(!x.trim().isEmpty())vals.add(x.trim());sp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,vals));sp.setBackground(Ui.bgStroke(Ui.PAPER,Ui.dp(this,14),Ui.LINE,Ui.dp(this,1)));form.addView(sp,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,54)));inputs.put(id,sp);}else if(type.equals("image")){Button pick=Ui.button(this,"انتخاب تصویر",false);TextView label=Ui.text(this,"تصویری انتخاب نشده است.",11,Ui.MUTED,false);LinearLayout part=new LinearLayout(this);part.setOrientation(LinearLayout.VERTICAL);part.addView(pick,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,50)));part.addView(label);form.addView(part);inputs.put(id,label);int request=8100+i;requestToField.put(request,id);pick.setOnClickListener(v->{Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT);it.addCategory(Intent.CATEGORY_OPENABLE);it.setType("image/*");startActivityForResult(it,request);});}else{EditText e=edit(f.optString("placeholder",""),type);form.addView(e,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,type.equals("textarea")?Ui.dp(this,140):Ui.dp(this,54)));inputs.put(id,e);}form.addView(Ui.gap(this,8));}status=Ui.text(this,"",13,Ui.RED,false);status.setPadding(0,Ui.dp(this,10),0,Ui.dp(this,5));form.addView(status);submit=Ui.button(this,s.optString("action_text","").isEmpty()?"ثبت درخواست":s.optString("action_text"),true);submit.setOnClickListener(v->submit(s));form.addView(submit,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,54)));}
    private TextView label(String s){TextView t=Ui.text(this,s,12,Ui.TEXT,true);t.setPadding(0,Ui.dp(this,8),0,Ui.dp(this,5));return t;}
    /**
     * Builds an RTL input; textarea is multi-line with at least four lines, and every other type
     * is single-line. number allows decimals, tel and email get matching keyboards, date uses a
     * numeric keypad, and other types keep plain text input.
     */
    private EditText edit(String hint,String type){EditText e=new EditText(this);e.setHint(hint);e.setTextDirection(View.TEXT_DIRECTION_RTL);e.setBackground(Ui.bgStroke(Ui.PAPER,Ui.dp(this,14),Ui.LINE,Ui.dp(this,1)));e.setPadding(Ui.dp(this,14),Ui.dp(this,type.equals("textarea")?12:0),Ui.dp(this,14),Ui.dp(this,type.equals("textarea")?12:0));if(type.equals("textarea")){e.setSingleLine(false);e.setGravity(Gravity.TOP|Gravity.RIGHT);e.setMinLines(4);}else e.setSingleLine(true);if(type.equals("number"))e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);else if(type.equals("tel"))e.setInputType(InputType.TYPE_CLASS_PHONE);else if(type.equals("email"))e.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);else if(type.equals("date"))e.setInputType(InputType.TYPE_CLASS_NUMBER);return e;}
    /**
     * public is open to everyone, and any other scope needs a login. super_admin passes every
     * scope, and authenticated accepts any role. member, citizen and staff require that exact
     * role, and an unknown scope admits any logged-in user, so a citizen is refused a staff
     * service.
     */
    private boolean allowed(String s){if(s.equals("public"))return true;if(!AppConfig.loggedIn(this))return false;String r=AppConfig.userRole(this);if(r.equals("super_admin"))return true;if(s.equals("authenticated"))return true;if(s.equals("member"))return r.equals("member");if(s.equals("citizen"))return r.equals("citizen");if(s.equals("staff"))return r.equals("staff");return true;}
    /**
     * The guest phone is checked first, then each field in array order, and the first missing
     * required value writes its message to status and aborts. A Spinner at position 0, the
     * placeholder, counts as empty. Non-image values are sent as field_<id> even when empty, while
     * images go in files only when picked. The button stays disabled until a callback runs, and
     * closing the success dialog finishes the screen.
     */
    private void submit(JSONObject s){Map<String,String> values=new LinkedHashMap<>();values.put("service_id",String.valueOf(serviceId));if(inputs.containsKey(-1)){String phone=((EditText)inputs.get(-1)).getText().toString().trim();if(phone.isEmpty()){status.setText("شماره همراه را وارد کنید.");return;}values.put("requester_phone",phone);}Map<String,Uri> files=new LinkedHashMap<>();for(int i=0;i<fields.length();i++){JSONObject f=fields.optJSONObject(i);if(f==null)continue;int id=f.optInt("id",0);String type=f.optString("type","text");boolean required=f.optBoolean("required",false);String key="field_"+id;if(type.equals("image")){Uri u=imageUris.get(id);if(required&&u==null){status.setText("بارگذاری «"+f.optString("label","")+"» الزامی است.");return;}if(u!=null)files.put(key,u);}else{View v=inputs.get(id);String val="";if(v instanceof EditText)val=((EditText)v).getText().toString().trim();else if(v instanceof Spinner){int selected=((Spinner)v).getSelectedItemPosition();if(selected>0)val=String.valueOf(((Spinner)v).getSelectedItem());}if(required&&val.isEmpty()){status.setText("تکمیل «"+f.optString("label","")+"» الزامی است.");return;}values.put(key,val);}}submit.setEnabled(false);status.setText("در حال ثبت درخواست…");ApiClient.postMultipartNamed(this,"api/mobile/service_request_submit.php",values,files,new ApiClient.Callback(){public void ok(JSONObject json){submit.setEnabled(true);new AlertDialog.Builder(ServiceRequestActivity.this).setTitle("درخواست ثبت شد").setMessage(json.optString("message","درخواست ثبت شد.")+"\n\nشماره رسیدگی: "+json.optString("tracking_code","")).setPositiveButton("بستن",(d,w)->finish()).show();}public void error(String m){submit.setEnabled(true);status.setText(m);}});}
    // 9001 is the login request; other codes map to image fields via requestToField
    @Override protected void onActivityResult(int req,int res,Intent data){super.onActivityResult(req,res,data);if(req==9001){if(res==RESULT_OK)load();return;}Integer id=requestToField.get(req);if(id!=null&&res==RESULT_OK&&data!=null&&data.getData()!=null){Uri u=data.getData();imageUris.put(id,u);View v=inputs.get(id);if(v instanceof TextView)((TextView)v).setText("تصویر انتخاب شد و هنگام ثبت ارسال می‌شود.");}}
}
