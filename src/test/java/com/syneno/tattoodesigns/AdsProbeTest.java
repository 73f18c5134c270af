package com.syneno.tattoodesigns;

import android.os.Looper;
import android.view.ViewGroup;
import com.syneno.tattoodesigns.core.AppUtils;
import com.top.nature.photo.editor.stylish.effect.ideas.naturephotoframe.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsProbeTest {
    @Test
    public void probe() {
        AppUtils.setPreference(RuntimeEnvironment.getApplication(), "add_data", 3);
        System.out.println("net " + AppUtils.isNetworkAvailable(RuntimeEnvironment.getApplication()));
        ActivityController<BorderActivity> c = Robolectric.buildActivity(BorderActivity.class).create();
        ViewGroup ad = c.get().findViewById(R.id.adLayout);
        System.out.println("after create: " + dump(ad));
        for (int i = 0; i < 30 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) { shadowOf(Looper.getMainLooper()).runOneTask();
            System.out.println("step " + i + ": " + dump(ad));
        }
        c.start().resume().visible();
        System.out.println("after setup: " + dump(ad));
    }

    static String dump(ViewGroup ad) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ad.getChildCount(); i++) b.append(ad.getChildAt(i).getClass().getName()).append(' ');
        return b + " tag=" + ad.getTag() + " vis=" + ad.getVisibility();
    }
}
