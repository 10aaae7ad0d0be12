/*
 * Robolectric tests that run CommonUtils and PreferenceUtil against the app's own Application on a
 * fixed screen, checking each helper with inputs whose results are known exactly.
 */
package com.yc.exportapk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * xhdpi means a density of 2, so the 400dp width is 800 pixels and 10 dp are 20 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-xhdpi")
public class CommonUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void utilitiesConvertSizesHashesUnitsAndFiles() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "apks/x.apk");
        // Files under external storage are expected under the provider's external root, with their
        // relative path kept.
        assertEquals("content://com.yc.exportapk.GoogleSuitFileProvider/external/apks/x.apk",
                CommonUtils.getUriFromFile(app, file).toString());

        File junk = new File(app.getCacheDir(), "junk.apk");
        // A hundred zero bytes are no package archive, so isApk must reject the file.
        Files.write(junk.toPath(), new byte[100]);
        assertFalse(CommonUtils.isApk(app, junk.getPath()));
        assertTrue(CommonUtils.isPackageInstalled(app, "com.yc.exportapk"));
        assertFalse(CommonUtils.isPackageInstalled(app, "com.no.such"));

        // At exactly 1048576 bytes the result stays in KB, while one and a half times that gives
        // 1.50 MB.
        assertEquals("1024.00 KB", CommonUtils.getHrSize(1048576));
        assertEquals("1.50 MB", CommonUtils.getHrSize(1572864));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", CommonUtils.md5("abc".getBytes("UTF-8")));

        assertEquals(20, CommonUtils.dip2px(app, 10));
        assertEquals(10, CommonUtils.px2dip(app, 20));
        assertEquals(800, CommonUtils.getWidth(app));
        int oneLine = CommonUtils.getHeight(app, "a", 14, 800, Typeface.DEFAULT, 0);
        assertTrue(oneLine > 0);
        // Only relative height is checked: two lines must measure taller than one at the same
        // size, width and font.
        assertTrue(CommonUtils.getHeight(app, "a\nb", 14, 800, Typeface.DEFAULT, 0) > oneLine);
    }

    @Test
    public void preferencesKeepValuesUntilRemovedOrCleared() {
        PreferenceUtil preferences = PreferenceUtil.getImpl(app);
        preferences.putInt("n", 3);
        preferences.putBoolean("b", true);
        preferences.putString("s", "x");
        // After removal, s reads back as the given default rather than x.
        preferences.remove("s");
        assertEquals(3, preferences.getInt("n", 0));
        assertTrue(preferences.getBoolean("b", false));
        assertEquals("", preferences.getString("s", ""));
        preferences.clearPreferences();
        assertEquals(0, preferences.getInt("n", 0));
    }
}
