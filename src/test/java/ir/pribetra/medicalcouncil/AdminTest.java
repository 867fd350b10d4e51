package ir.pribetra.medicalcouncil;

import static ir.pribetra.medicalcouncil.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The admin panel and its module, settings and user access screens, against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    @Before public void site() { useSite(); }

    @Test public void panelShowsStatsAndModulesByRole() throws Exception {
        JSONObject stats = call("GET", "api/mobile/admin/dashboard.php", null, admin()).getJSONObject("stats");
        AdminPanelActivity full = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        untilShown(full, "تنظیمات سایت");
        assertNotNull(view(full.getWindow().getDecorView(), String.valueOf(stats.getInt("services"))));
        assertTrue(shows(full, "کاربران") && shows(full, "اعضا"));
        signIn("09120000002", "Staff@12345");
        AdminPanelActivity staff = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        untilShown(staff, "نظرات");
        assertFalse(shows(staff, "تنظیمات سایت"));
        click(staff, "نظرات");
        Intent module = shadowOf(staff).getNextStartedActivity();
        assertEquals("feedback", module.getStringExtra("module"));
        signIn("09120000003", "Citizen@12345");
        AdminPanelActivity citizen = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        assertTrue(shows(citizen, "برای این حساب دسترسی مدیریتی تعریف نشده است."));
    }

    /** Turning a service off takes it off the home screen; turning it on brings it back. */
    @Test public void toggleFlipsStateAfterReload() throws Exception {
        admin();
        AdminModuleActivity services = module("services", "خدمات");
        untilShown(services, "استعلام صلاحیت پزشک");
        click(card(services, "استعلام صلاحیت پزشک"), "فعال است — غیرفعال شود");
        until(() -> texts(card(services, "استعلام صلاحیت پزشک")).contains("وضعیت: غیرفعال"));
        assertFalse(call("GET", "api/mobile/home.php", null, null).getJSONArray("services").toString().contains("استعلام صلاحیت پزشک"));
        click(card(services, "استعلام صلاحیت پزشک"), "غیرفعال است — فعال شود");
        until(() -> texts(card(services, "استعلام صلاحیت پزشک")).contains("وضعیت: فعال"));
        assertTrue(call("GET", "api/mobile/home.php", null, null).getJSONArray("services").toString().contains("استعلام صلاحیت پزشک"));
    }

    @Test public void complaintStatusShowsInListAndAccount() throws Exception {
        signIn("09120000003", "Citizen@12345");
        String subject = "شکایت " + System.nanoTime(), code = complaint(subject);
        admin();
        AdminModuleActivity complaints = module("complaints", "شکایات");
        untilShown(complaints, subject);
        click(card(complaints, subject), "تغییر وضعیت شکایت");
        shadowOf(dialog()).clickOnItem(1);
        until(() -> texts(card(complaints, subject)).contains("وضعیت: در حال بررسی"));
        signIn("09120000003", "Citizen@12345");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        untilShown(account, "کد رهگیری: " + code + "   |   وضعیت: در حال بررسی");
    }

    @Test public void settingIsSavedAndReloaded() throws Exception {
        admin();
        String phone = "021-" + System.nanoTime() % 100000000;
        AdminSettingsActivity settings = Robolectric.buildActivity(AdminSettingsActivity.class).setup().get();
        untilShown(settings, "تلفن تماس");
        all(settings.getWindow().getDecorView(), EditText.class).get(1).setText(phone);
        click(settings, "ذخیره تنظیمات سایت");
        until(() -> "تنظیمات سایت ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()));
        AdminSettingsActivity again = Robolectric.buildActivity(AdminSettingsActivity.class).setup().get();
        untilShown(again, "تلفن تماس");
        assertEquals(phone, all(again.getWindow().getDecorView(), EditText.class).get(1).getText().toString());
    }

    /** From the users module: the member becomes staff with the services permission, which the next sign-in carries. */
    @Test public void userAccessIsSavedAndCarriedBySignIn() throws Exception {
        admin();
        AdminModuleActivity users = module("users", "کاربران");
        untilShown(users, "دکتر سارا نوری");
        click(card(users, "دکتر سارا نوری"), "نقش و سطح دسترسی");
        Intent open = shadowOf(users).getNextStartedActivity();
        assertEquals(4, open.getIntExtra("user_id", 0));
        AdminUserAccessActivity access = Robolectric.buildActivity(AdminUserAccessActivity.class, open).setup().get();
        untilShown(access, "09120000004");
        all(access.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        ((CheckBox) view(access.getWindow().getDecorView(), "خدمات")).setChecked(true);
        click(access, "ذخیره نقش و دسترسی\u200cها");
        until(() -> "نقش و دسترسی\u200cها ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, all(access.getWindow().getDecorView(), Spinner.class).get(0).getSelectedItemPosition());
        assertTrue(((CheckBox) view(access.getWindow().getDecorView(), "خدمات")).isChecked());
        signIn("09120000004", "Member@12345");
        assertEquals("staff", AppConfig.userRole(app()));
        assertEquals(Set.of("services"), AppConfig.permissions(app()));
    }

    private static AdminModuleActivity module(String key, String title) {
        return Robolectric.buildActivity(AdminModuleActivity.class, new Intent(app(), AdminModuleActivity.class).putExtra("module", key).putExtra("title", title)).setup().get();
    }

    /** The item card whose title is the given text. */
    private static View card(Activity activity, String title) { return (View) view(activity.getWindow().getDecorView(), title).getParent(); }
}
