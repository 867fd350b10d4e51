package ir.pribetra.medicalcouncil;

import static ir.pribetra.medicalcouncil.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, sign-up and the account screen, against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Before public void site() { useSite(); }

    @Test public void signInStoresTheSession() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(auth, "شماره همراه", "09120000002");
        type(auth, "رمز عبور", "Staff@12345");
        click(auth, "ورود");
        until(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertFalse(AppConfig.token(app()).isEmpty());
        assertEquals("زهرا کارمند", AppConfig.userName(app()));
        assertEquals("staff", AppConfig.userRole(app()));
        assertEquals(Set.of("complaints", "feedback"), AppConfig.permissions(app()));
    }

    @Test public void signInRefusesEmptyFieldsAndWrongPassword() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(auth, "ورود");
        assertTrue(shows(auth, "شماره همراه و رمز عبور را کامل کنید."));
        type(auth, "شماره همراه", "09120000002");
        type(auth, "رمز عبور", "wrong-password");
        click(auth, "ورود");
        untilShown(auth, "شماره همراه یا رمز عبور نادرست است.");
        assertFalse(AppConfig.loggedIn(app()));
    }

    /** Phone, the printed code (after a wrong one), details (after a short password), as a member with a photo. */
    @Test public void registersMemberWithProfileImage() throws Exception {
        String phone = "0935" + (1000000 + (int) (Math.random() * 8999999));
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        type(reg, "09xxxxxxxxx", phone);
        click(reg, "ارسال کد تایید");
        untilShown(reg, "مرحله ۲ از ۳");
        type(reg, "کد ۶ رقمی", printedCode(phone).equals("000000") ? "111111" : "000000");
        click(reg, "تایید شماره همراه");
        untilShown(reg, "کد تایید نادرست است.");
        type(reg, "کد ۶ رقمی", printedCode(phone));
        click(reg, "تایید شماره همراه");
        untilShown(reg, "مرحله ۳ از ۳");
        all(reg.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        type(reg, "نام و نام خانوادگی", "دکتر نگار تست");
        type(reg, "حداقل ۸ کاراکتر", "short");
        type(reg, "شماره نظام پزشکی", "778899");
        type(reg, "تخصص", "متخصص پوست");
        click(reg, "ایجاد حساب و ورود");
        assertTrue(shows(reg, "رمز عبور باید حداقل ۸ کاراکتر باشد."));
        type(reg, "حداقل ۸ کاراکتر", "Doctor@2026");
        click(reg, "انتخاب عکس پزشک");
        Uri photo = Uri.parse("content://picker/photo.png");
        shadowOf(reg.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(photo));
        click(reg, "ایجاد حساب و ورود");
        until(() -> dialog() != null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reg.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals("member", AppConfig.userRole(app()));
        JSONArray doctors = call("GET", "api/mobile/home.php", null, null).getJSONArray("doctors");
        JSONObject doctor = doctors.getJSONObject(doctors.length() - 1);
        assertEquals("دکتر نگار تست", doctor.getString("title"));
        assertEquals("متخصص پوست", doctor.getString("summary"));
        assertTrue(doctor.getString("image").startsWith("uploads/profiles/"));
    }

    @Test public void accountShowsProfileComplaintsAndSignsOut() throws Exception {
        signIn("09120000003", "Citizen@12345");
        String code = complaint("شکایت برای حساب");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        untilShown(account, "کد رهگیری: " + code + "   |   وضعیت: ثبت شده");
        assertTrue(shows(account, "شماره همراه: 09120000003"));
        click(account, "خروج از حساب");
        until(() -> !AppConfig.loggedIn(app()));
        assertEquals(AuthActivity.class.getName(), shadowOf(account).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test public void expiredTokenLeadsToSignIn() {
        AppConfig.saveAuth(app(), "expired-token", "علی شهروند", "citizen");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        until(() -> !AppConfig.loggedIn(app()));
        assertEquals(AuthActivity.class.getName(), shadowOf(account).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** An http address is refused; a new https one is saved, signs out and opens sign-in at once. */
    @Test public void siteDialogRefusesHttpAndSavesHttps() throws Exception {
        signIn("09120000003", "Citizen@12345");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        untilShown(account, "تنظیم آدرس سایت");
        click(account, "تنظیم آدرس سایت");
        ((EditText) shadowOf(dialog()).getView()).setText("http://localhost:8080");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SITE, AppConfig.siteUrl(app()));
        assertTrue(AppConfig.loggedIn(app()));
        click(account, "تنظیم آدرس سایت");
        ((EditText) shadowOf(dialog()).getView()).setText(SITE + "/portal");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SITE + "/portal", AppConfig.siteUrl(app()));
        assertFalse(AppConfig.loggedIn(app()));
        assertEquals(AuthActivity.class.getName(), shadowOf(account).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
