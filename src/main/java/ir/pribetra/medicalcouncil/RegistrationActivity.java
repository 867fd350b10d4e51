/*
 * Runs a three-screen sign-up flow inside the app: phone entry, six-digit code verification, then
 * account details, each posted as JSON or multipart through ApiClient. Every screen rebuilds the
 * same scrolling shell through header, which replaces the form card and status line that the later
 * steps write into. The phone returned by the first request is held in a field and reused by the
 * verify, resend and create calls. On success the returned token and user data are stored through
 * AppConfig, RESULT_OK is set, and a dialog closes the activity.
 */
package ir.pribetra.medicalcouncil;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class RegistrationActivity extends SecureActivity {
    /**
     * Request code that onActivityResult matches to recognise the image picker's result.
     */
    private static final int PICK_PROFILE = 7101;
    /**
     * root is the scroll content cleared on each step; form is the card created by the latest
     * header call, so addField always targets the current step.
     */
    private LinearLayout root, form;
    /**
     * Shared error and progress line; it is recreated per step, so messages from an earlier step
     * never carry over.
     */
    private TextView status;
    /**
     * Image chosen in the picker; it stays null until a picker result arrives and is uploaded only
     * for the member type.
     */
    private Uri profileUri;
    /**
     * Phone confirmed by the server in step one; the code, resend and create requests all send
     * this value rather than re-reading an input.
     */
    private String phone="";
    private boolean tablet;

    /**
     * The shell must exist before showPhoneStep, because header adds into root, which buildShell
     * creates.
     */
    @Override public void onCreate(Bundle state){super.onCreate(state);tablet=Ui.tablet(this);buildShell();showPhoneStep();}

    /**
     * Builds the fixed top bar, with a back button that finishes the activity, above a ScrollView
     * whose content is root. Side padding is 110dp on tablets and 18dp otherwise, which keeps the
     * form narrower on wide screens.
     */
    private void buildShell(){LinearLayout shell=new LinearLayout(this);shell.setOrientation(LinearLayout.VERTICAL);shell.setBackgroundColor(Ui.BG);LinearLayout bar=new LinearLayout(this);bar.setGravity(Gravity.CENTER_VERTICAL);bar.setPadding(Ui.dp(this,14),Ui.dp(this,8),Ui.dp(this,14),Ui.dp(this,8));bar.setBackgroundColor(Ui.PAPER);Button back=Ui.button(this,"بازگشت",false);back.setOnClickListener(v->finish());bar.addView(back,new LinearLayout.LayoutParams(Ui.dp(this,105),Ui.dp(this,46)));TextView t=Ui.text(this,"عضویت در اپلیکیشن",18,Ui.BURG,true);bar.addView(t,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1));shell.addView(bar,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,64)));ScrollView sc=new ScrollView(this);root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);int side=Ui.dp(this,tablet?110:18);root.setPadding(side,Ui.dp(this,20),side,Ui.dp(this,36));root.setGravity(Gravity.CENTER_HORIZONTAL);sc.addView(root);shell.addView(sc,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));setContentView(shell);}
    /**
     * Clears root, then adds the logo, step badge, title, subtitle, a fresh form card and a fresh
     * status view. Any step method must call this first, since it replaces both the form and
     * status fields.
     */
    private void header(String step,String title,String sub){root.removeAllViews();ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.site_logo);logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);root.addView(logo,new LinearLayout.LayoutParams(Ui.dp(this,tablet?180:135),Ui.dp(this,tablet?180:135)));TextView st=Ui.text(this,step,12,Ui.BURG,true);st.setGravity(Gravity.CENTER);st.setBackground(Ui.bgStroke(Ui.SOFT,Ui.dp(this,14),Ui.LINE,Ui.dp(this,1)));st.setPadding(Ui.dp(this,12),Ui.dp(this,6),Ui.dp(this,12),Ui.dp(this,6));root.addView(st,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));TextView tt=Ui.title(this,title);tt.setGravity(Gravity.CENTER);root.addView(tt);TextView ss=Ui.text(this,sub,13,Ui.MUTED,false);ss.setGravity(Gravity.CENTER);root.addView(ss);root.addView(Ui.gap(this,18));form=Ui.card(this);root.addView(form,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));status=Ui.text(this,"",13,Ui.RED,false);status.setGravity(Gravity.CENTER);status.setPadding(0,Ui.dp(this,12),0,0);root.addView(status,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));}
    /**
     * Text is set right-to-left by default; the code field overrides this to left-to-right for
     * digits.
     */
    private EditText input(String hint){EditText e=new EditText(this);e.setHint(hint);e.setTextDirection(View.TEXT_DIRECTION_RTL);e.setTextSize(14);e.setSingleLine(true);e.setBackground(Ui.bgStroke(Ui.PAPER,Ui.dp(this,14),Ui.LINE,Ui.dp(this,1)));e.setPadding(Ui.dp(this,14),0,Ui.dp(this,14),0);return e;}
    private TextView label(String s){TextView t=Ui.text(this,s,12,Ui.TEXT,true);t.setPadding(0,Ui.dp(this,7),0,Ui.dp(this,5));return t;}
    /**
     * Adds a label and a 52dp-high full-width field to the current form card.
     */
    private void addField(String lbl,View field){form.addView(label(lbl));form.addView(field,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));}

    /**
     * An empty trimmed phone stops the request locally. The send button is disabled while the
     * request runs and re-enabled in both callbacks and in the catch, which stops duplicate sends.
     * If the response has no phone field, the typed value is kept. The catch handles failures
     * while building the JSON body.
     */
    private void showPhoneStep(){header("مرحله ۱ از ۳","تایید شماره همراه","ثبت‌نام داخل خود برنامه انجام می‌شود و صفحه سایت باز نمی‌شود.");EditText phoneInput=input("09xxxxxxxxx");phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);addField("شماره تلفن همراه",phoneInput);Button send=Ui.button(this,"ارسال کد تایید",true);form.addView(Ui.gap(this,14));form.addView(send,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));send.setOnClickListener(v->{String p=phoneInput.getText().toString().trim();if(p.isEmpty()){status.setText("شماره همراه را وارد کنید.");return;}send.setEnabled(false);status.setText("در حال ارسال کد…");try{JSONObject b=new JSONObject();b.put("phone",p);ApiClient.postJson(this,"api/mobile/register_send_code.php",b,new ApiClient.Callback(){public void ok(JSONObject j){send.setEnabled(true);phone=j.optString("phone",p);showCodeStep();}public void error(String m){send.setEnabled(true);status.setText(m);}});}catch(Exception e){send.setEnabled(true);status.setText("ارسال کد انجام نشد.");}});}
    /**
     * Only the trimmed length is checked here, so exactly 6 characters pass to the server (for
     * example "123456"), while 5 or 7 are rejected. Resend posts to the same send-code endpoint
     * with the stored phone and only updates the status line, staying on this screen.
     */
    private void showCodeStep(){header("مرحله ۲ از ۳","کد تایید","کد ۶ رقمی ارسال‌شده به "+phone+" را وارد کنید.");EditText code=input("کد ۶ رقمی");code.setInputType(InputType.TYPE_CLASS_NUMBER);code.setTextDirection(View.TEXT_DIRECTION_LTR);addField("کد تایید",code);Button verify=Ui.button(this,"تایید شماره همراه",true);form.addView(Ui.gap(this,14));form.addView(verify,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));Button resend=Ui.button(this,"ارسال دوباره کد",false);form.addView(Ui.gap(this,8));form.addView(resend,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));verify.setOnClickListener(v->{String c=code.getText().toString().trim();if(c.length()!=6){status.setText("کد تایید باید ۶ رقمی باشد.");return;}verify.setEnabled(false);try{JSONObject b=new JSONObject();b.put("phone",phone);b.put("code",c);ApiClient.postJson(this,"api/mobile/register_verify_code.php",b,new ApiClient.Callback(){public void ok(JSONObject j){verify.setEnabled(true);showDetailsStep();}public void error(String m){verify.setEnabled(true);status.setText(m);}});}catch(Exception e){verify.setEnabled(true);status.setText("تایید کد انجام نشد.");}});resend.setOnClickListener(v->{resend.setEnabled(false);try{JSONObject b=new JSONObject();b.put("phone",phone);ApiClient.postJson(this,"api/mobile/register_send_code.php",b,new ApiClient.Callback(){public void ok(JSONObject j){resend.setEnabled(true);status.setText("کد جدید ارسال شد.");}public void error(String m){resend.setEnabled(true);status.setText(m);}});}catch(Exception e){resend.setEnabled(true);}});}
    /**
     * Spinner position 1 means member; sync shows the medical number, specialty, their labels and
     * the picker only for that position. It runs once directly so the initial citizen selection
     * hides them. The create handler checks three things: the name is not empty, the password has
     * at least 8 characters, and for members the number and specialty are filled. It then posts
     * every field, with medical_number and specialty included whatever the type. The profile image
     * is attached only when the user is a member and has picked one. If the response has no user
     * object, the typed name and a role of "member" or "citizen" are stored with null permissions.
     * The dialog's continue button finishes the activity after RESULT_OK has been set.
     */
    private void showDetailsStep(){header("مرحله ۳ از ۳","تکمیل اطلاعات","حساب کاربری شما مستقیماً در سامانه سازمان ایجاد می‌شود.");Spinner type=new Spinner(this);String[] types={"کاربر عادی / شهروند","پزشک / عضو سازمان"};type.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,types));form.addView(label("نوع عضویت"));form.addView(type,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));EditText name=input("نام و نام خانوادگی"),nid=input("کد ملی"),email=input("ایمیل"),pass=input("حداقل ۸ کاراکتر"),medical=input("شماره نظام پزشکی"),expert=input("تخصص");nid.setInputType(InputType.TYPE_CLASS_NUMBER);email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);medical.setInputType(InputType.TYPE_CLASS_NUMBER);addField("نام و نام خانوادگی *",name);addField("کد ملی",nid);addField("ایمیل",email);addField("رمز عبور *",pass);TextView ml=label("شماره نظام پزشکی *"),el=label("تخصص *");form.addView(ml);form.addView(medical,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));form.addView(el);form.addView(expert,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,52)));Button pick=Ui.button(this,"انتخاب عکس پزشک",false);form.addView(pick,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,48)));TextView fileNote=Ui.text(this,"عکسی انتخاب نشده است.",11,Ui.MUTED,false);fileNote.setPadding(0,Ui.dp(this,5),0,0);form.addView(fileNote);Runnable sync=()->{boolean member=type.getSelectedItemPosition()==1;medical.setVisibility(member?View.VISIBLE:View.GONE);expert.setVisibility(member?View.VISIBLE:View.GONE);ml.setVisibility(member?View.VISIBLE:View.GONE);el.setVisibility(member?View.VISIBLE:View.GONE);pick.setVisibility(member?View.VISIBLE:View.GONE);fileNote.setVisibility(member?View.VISIBLE:View.GONE);};type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> p,View v,int i,long id){sync.run();}public void onNothingSelected(AdapterView<?> p){}});sync.run();pick.setOnClickListener(v->{Intent it=new Intent(Intent.ACTION_OPEN_DOCUMENT);it.addCategory(Intent.CATEGORY_OPENABLE);it.setType("image/*");startActivityForResult(it,PICK_PROFILE);fileNote.setText("پس از انتخاب تصویر، نام فایل در مرحله ثبت بررسی می‌شود.");});Button create=Ui.button(this,"ایجاد حساب و ورود",true);form.addView(Ui.gap(this,14));form.addView(create,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Ui.dp(this,54)));create.setOnClickListener(v->{String fullName=name.getText().toString().trim(),password=pass.getText().toString();boolean member=type.getSelectedItemPosition()==1;if(fullName.isEmpty()){status.setText("نام و نام خانوادگی را وارد کنید.");return;}if(password.length()<8){status.setText("رمز عبور باید حداقل ۸ کاراکتر باشد.");return;}if(member&&(medical.getText().toString().trim().isEmpty()||expert.getText().toString().trim().isEmpty())){status.setText("شماره نظام پزشکی و تخصص را کامل کنید.");return;}create.setEnabled(false);status.setText("در حال ایجاد حساب…");Map<String,String> fields=new LinkedHashMap<>();fields.put("phone",phone);fields.put("full_name",fullName);fields.put("national_id",nid.getText().toString().trim());fields.put("email",email.getText().toString().trim());fields.put("password",password);fields.put("membership_type",member?"member":"citizen");fields.put("medical_number",medical.getText().toString().trim());fields.put("specialty",expert.getText().toString().trim());fields.put("device","Android "+Build.MODEL);Map<String,Uri> files=new LinkedHashMap<>();if(member&&profileUri!=null)files.put("profile_image",profileUri);ApiClient.postMultipartNamed(this,"api/mobile/register_create.php",fields,files,new ApiClient.Callback(){public void ok(JSONObject j){create.setEnabled(true);JSONObject u=j.optJSONObject("user");AppConfig.saveAuth(RegistrationActivity.this,j.optString("token",""),u==null?fullName:u.optString("full_name",fullName),u==null?(member?"member":"citizen"):u.optString("role",member?"member":"citizen"),u==null?null:u.optJSONArray("permissions"));setResult(RESULT_OK);new AlertDialog.Builder(RegistrationActivity.this).setTitle("عضویت انجام شد").setMessage("حساب کاربری شما با موفقیت ایجاد شد و اکنون وارد اپلیکیشن هستید.").setPositiveButton("ادامه",(d,w)->finish()).show();}public void error(String m){create.setEnabled(true);status.setText(m);}});});}
    /**
     * Accepts only a successful picker result that carries a Uri. Failure to take persistable read
     * permission is ignored, so the Uri is still kept for the upload.
     */
    @Override protected void onActivityResult(int r,int c,Intent d){super.onActivityResult(r,c,d);if(r==PICK_PROFILE&&c==RESULT_OK&&d!=null&&d.getData()!=null){profileUri=d.getData();try{getContentResolver().takePersistableUriPermission(profileUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}}}
}
