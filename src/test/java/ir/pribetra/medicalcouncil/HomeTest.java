package ir.pribetra.medicalcouncil;

import static ir.pribetra.medicalcouncil.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen, the detail screen and the fullscreen viewer, against the stub site. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /** The start job: it is also the README's start command, so it prints what the home screen shows. */
    @Test public void splashOpensHomeWithSiteItems() {
        useSite();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        untilShown(home, "دکتر مریم احمدی");
        for (String text : texts(home.getWindow().getDecorView())) System.out.println(text);
        for (String item : new String[]{"برگزاری همایش سالانه پزشکان شهرستان", "درخواست صدور گواهی عضویت", "همایش سالانه ۱۴۰۴", "پاسخ‌گویی سازمان بسیار سریع بود."}) assertTrue(item, shows(home, item));
    }

    @Test public void itemOpensDetailAndEntryShowsOneSection() {
        useSite();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        untilShown(home, "برگزاری همایش سالانه پزشکان شهرستان");
        click(home, "برگزاری همایش سالانه پزشکان شهرستان");
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("news", detail.getStringExtra("type"));
        assertEquals(1, detail.getIntExtra("id", 0));
        DetailActivity page = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
        untilShown(page, "با حضور اعضای سازمان");
        click(home, "پزشکان");
        until(() -> !shows(home, "برگزاری همایش سالانه پزشکان شهرستان"));
        assertTrue(shows(home, "دکتر رضا کریمی"));
    }

    /** Without a usable address nothing is asked of the site; an http address is refused. */
    @Test public void missingAddressIsAskedFirst() {
        useSite();
        AppConfig.prefs(app()).edit().clear().commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = dialog();
        assertEquals("آدرس سایت", shadowOf(ask).getTitle());
        ((EditText) shadowOf(ask).getView()).setText(SITE.replace("https:", "http:"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertNotSame(ask, dialog());
        assertEquals("", AppConfig.siteUrl(app()));
        assertFalse(shows(home, "اخبار سازمان"));
        ((EditText) shadowOf(dialog()).getView()).setText(SITE);
        press(AlertDialog.BUTTON_POSITIVE);
        untilShown(home, "برگزاری همایش سالانه پزشکان شهرستان");
    }

    @Test public void detailShowsDoctorAndServiceActions() {
        useSite();
        DetailActivity doctor = Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("type", "doctor").putExtra("id", 1)).setup().get();
        untilShown(doctor, "شماره نظام پزشکی: 112233");
        DetailActivity form = Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("type", "service").putExtra("id", 1)).setup().get();
        untilShown(form, "ثبت درخواست گواهی");
        click(form, "ثبت درخواست گواهی");
        assertEquals(1, shadowOf(form).getNextStartedActivity().getIntExtra("service_id", 0));
        DetailActivity link = Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("type", "service").putExtra("id", 6)).setup().get();
        untilShown(link, "ورود به سامانه استعلام");
        click(link, "ورود به سامانه استعلام");
        assertEquals(SITE + "/services/inquiry", shadowOf(link).getNextStartedActivity().getDataString());
    }

    /** A gallery image opens the viewer; a double tap zooms in, a second one fits again, a pinch scales. */
    @Test public void galleryImageOpensZoomableViewer() {
        useSite();
        DetailActivity gallery = Robolectric.buildActivity(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("type", "gallery").putExtra("id", 1)).setup().get();
        until(() -> all(gallery.getWindow().getDecorView(), ImageView.class).stream().anyMatch(v -> "سخنرانی".contentEquals(String.valueOf(v.getContentDescription()))));
        all(gallery.getWindow().getDecorView(), ImageView.class).stream().filter(v -> "سخنرانی".equals(String.valueOf(v.getContentDescription()))).findFirst().get().performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals("uploads/seed/gallery2.png", open.getStringExtra("image_path"));
        FullscreenImageActivity viewer = Robolectric.buildActivity(FullscreenImageActivity.class, open).setup().get();
        ZoomImageView zoom = all(viewer.getWindow().getDecorView(), ZoomImageView.class).get(0);
        // The placeholder is a bitmap too, so wait for one with the downloaded image's own size.
        BitmapFactory.Options image = new BitmapFactory.Options();
        image.inJustDecodeBounds = true;
        BitmapFactory.decodeFile("stubs/site/uploads/seed/gallery2.png", image);
        until(() -> zoom.getWidth() > 0 && zoom.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth() == image.outWidth);
        float fit = scale(zoom), x = zoom.getWidth() / 2f, y = zoom.getHeight() / 2f;
        doubleTap(zoom, x, y);
        assertTrue(scale(zoom) > fit * 2);
        doubleTap(zoom, x, y);
        assertEquals(fit, scale(zoom), 0.001f);
        long t = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 50, y, 0));
        zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        for (int gap = 80; gap <= 400; gap += 40) zoom.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, gap));
        assertTrue(scale(zoom) > fit * 1.5f);
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(ImageView view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + i * 50, actions[i], x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Two fingers gap pixels apart around the centre, along x. */
    private static MotionEvent pinch(long t, int action, int gap) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) { props[i].id = i; props[i].toolType = MotionEvent.TOOL_TYPE_FINGER; coords[i].x = 240 + (i == 0 ? -gap : gap) / 2f; coords[i].y = 400; }
        return MotionEvent.obtain(t, t + gap, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
