package ir.pribetra.medicalcouncil;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

public class SecureActivity extends Activity {
    /**
     * Subclasses must call super.onCreate for their windows to be secured.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep window contents out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
