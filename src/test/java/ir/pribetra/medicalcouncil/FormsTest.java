package ir.pribetra.medicalcouncil;

import static ir.pribetra.medicalcouncil.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.RatingBar;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;

/** The complaint, feedback and service request forms, against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    @Before public void site() { useSite(); }

    @Test public void complaintWithTwoAttachmentsShowsInAccount() throws Exception {
        signIn("09120000003", "Citizen@12345");
        File uploads = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "uploads/complaints");
        Set<String> before = Set.of(uploads.exists() ? uploads.list() : new String[0]);
        ComplaintActivity form = Robolectric.buildActivity(ComplaintActivity.class).setup().get();
        type(form, "موضوع شکایت", "تاخیر در پاسخ‌گویی");
        click(form, "ثبت نهایی شکایت");
        assertTrue(shows(form, "لطفاً تمام فیلدهای شکایت را کامل کنید."));
        type(form, "نام فرد / مرکز مورد شکایت", "درمانگاه نمونه");
        type(form, "محل یا مرکز مرتبط", "قرچک");
        type(form, "شرح کامل شکایت", "سه ساعت انتظار برای نوبت.");
        click(form, "انتخاب مدارک و مستندات (اختیاری)");
        ClipData docs = ClipData.newRawUri("docs", document(form, "content://picker/a.pdf", "مدرک.pdf"));
        docs.addItem(new ClipData.Item(document(form, "content://picker/b.png", "عکس.png")));
        Intent picked = new Intent();
        picked.setClipData(docs);
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertTrue(shows(form, "2 فایل برای ارسال انتخاب شده است."));
        click(form, "ثبت نهایی شکایت");
        until(() -> dialog() != null);
        String code = shadowOf(dialog()).getMessage().toString().replaceAll("(?s).*شماره پرونده: ", "");
        assertTrue(code, code.startsWith("CMP-"));
        // The stub keeps each document under its display name, after its own number.
        List<String> stored = Arrays.stream(uploads.list()).filter(n -> !before.contains(n)).map(n -> n.replaceFirst("^\\d+-", "")).sorted().collect(Collectors.toList());
        assertEquals(List.of("عکس.png", "مدرک.pdf"), stored);
        press(AlertDialog.BUTTON_POSITIVE);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        untilShown(account, "کد رهگیری: " + code);
        assertTrue(shows(account, "تاخیر در پاسخ‌گویی"));
    }

    /** The feedback is stored unapproved with its score; once approved, home shows both. */
    @Test public void feedbackWithScoreIsStored() throws Exception {
        signIn("09120000003", "Citizen@12345");
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(form, "ثبت نظر");
        assertTrue(shows(form, "متن نظر را وارد کنید."));
        String text = "نظر آزمایشی " + System.nanoTime();
        type(form, "متن نظر شما", text);
        all(form.getWindow().getDecorView(), RatingBar.class).get(0).setRating(4);
        click(form, "ثبت نظر");
        until(() -> dialog() != null);
        assertEquals("نظر ثبت شد", shadowOf(dialog()).getTitle());
        String admin = admin();
        JSONArray items = call("GET", "api/mobile/admin/module.php?module=feedback", null, admin).getJSONArray("items");
        JSONObject item = items.getJSONObject(items.length() - 1);
        assertEquals(text, item.getString("subtitle"));
        assertFalse(item.getBoolean("active"));
        call("POST", "api/mobile/admin/action.php", new JSONObject().put("module", "feedback").put("id", item.getInt("id")).put("action", "toggle"), admin);
        JSONArray shown = call("GET", "api/mobile/home.php", null, null).getJSONArray("feedback");
        assertEquals(text, shown.getJSONObject(shown.length() - 1).getString("message"));
        assertEquals(4, shown.getJSONObject(shown.length() - 1).getInt("score"));
    }

    /** A guest fills service 1 field by field: each missing required value is refused, then it is sent. */
    @Test public void serviceFormRefusesMissingFieldsThenIsSent() {
        ServiceRequestActivity form = Robolectric.buildActivity(ServiceRequestActivity.class, new Intent(app(), ServiceRequestActivity.class).putExtra("service_id", 1)).setup().get();
        untilShown(form, "نوع گواهی *");
        String[][] steps = {{"09121234567", "09125550000", "تکمیل «نام و نام خانوادگی» الزامی است."}, {"نام کامل", "مینا رضایی", "تکمیل «نوع گواهی» الزامی است."}};
        click(form, "ثبت درخواست گواهی");
        assertTrue(shows(form, "شماره همراه را وارد کنید."));
        for (String[] step : steps) { type(form, step[0], step[1]); click(form, "ثبت درخواست گواهی"); assertTrue(step[2], shows(form, step[2])); }
        all(form.getWindow().getDecorView(), Spinner.class).get(0).setSelection(2);
        click(form, "ثبت درخواست گواهی");
        assertTrue(shows(form, "بارگذاری «تصویر کارت ملی» الزامی است."));
        click(form, "انتخاب تصویر");
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document(form, "content://picker/id.png", "id.png")));
        assertTrue(shows(form, "تصویر انتخاب شد و هنگام ثبت ارسال می‌شود."));
        click(form, "ثبت درخواست گواهی");
        until(() -> dialog() != null);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("شماره رسیدگی: SRV-"));
    }

    /** A members-only service is locked for a guest and a citizen; a citizens-only one opens for a citizen. */
    @Test public void serviceScopeLocksTheForm() throws Exception {
        String lock = "برای استفاده از این خدمت باید با حساب مجاز وارد شوید.";
        untilShown(open(2), lock);
        signIn("09120000003", "Citizen@12345");
        untilShown(open(2), lock);
        ServiceRequestActivity citizens = open(4);
        untilShown(citizens, "شرح موضوع *");
        assertFalse(shows(citizens, lock));
    }

    private static ServiceRequestActivity open(int service) {
        return Robolectric.buildActivity(ServiceRequestActivity.class, new Intent(app(), ServiceRequestActivity.class).putExtra("service_id", service)).setup().get();
    }

    /** A picked document: its content, and the display name that a query for it answers. */
    private static Uri document(Activity activity, String uri, String name) {
        Uri doc = Uri.parse(uri);
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(uri.getBytes()));
        shadowOf(activity.getContentResolver()).setCursor(doc, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return name; }
            @Override public void close() { }
        });
        return doc;
    }
}
