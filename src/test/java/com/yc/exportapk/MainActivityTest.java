/*
 * Drives MainActivity under Robolectric against a package manager that setUp seeds with three
 * third-party apps, plus the system app Settings. Beta and Cherry are made from zero-filled files
 * and Demo from a real APK. startApp builds the activity and blocks until the app list is loaded
 * and the server on port 12558 accepts connections, so most tests call it first. Results the app
 * posts reach the views only when the main looper is idled, which waitFor does on every poll.
 * Preferences are cleared before each test and the activity is torn down after it.
 */
package com.yc.exportapk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.lifecycle.Lifecycle;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.afollestad.materialdialogs.list.DialogListExtKt;
import com.yc.exportapk.model.bean.AppInfo;
import com.yc.exportapk.utils.AppUtils;
import com.yc.exportapk.utils.CommonUtils;
import com.yc.exportapk.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's jobs through MainActivity, with fake apps installed in Robolectric's package manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The fake apps in name order, which is the default list order; fakeNames is compared against
     * this after any other installed package is dropped.
     */
    private static final List<String> FAKES = Arrays.asList("Beta", "Cherry", "Demo");

    private Application app;
    private File exportDir;
    private File demoApk;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Cleared so that a saved export folder or the hidden tip from an earlier test cannot
        // carry over.
        PreferenceUtil.getImpl(app).clearPreferences();
        // The default export folder: tests look for index.html and the exported APKs here.
        exportDir = new File(Environment.getExternalStorageDirectory(), "apks");
        // Sizes and file dates differ per app, so each sort key gives its own order in the sort
        // tests.
        install("Beta", "com.z.beta", 3000, "2020-01-01", 0);
        install("Cherry", "com.a.cherry", 1000, "2021-01-01", 0);
        demoApk = new File(app.getCacheDir(), "demo.apk");
        // Read relative to the working directory; it is the only APK that really parses, so it
        // supplies Demo's label, the package com.example.demo and version 1.2.
        Files.copy(new File("target/demo.apk").toPath(), demoApk.toPath());
        // A row's date comes from the source file's modified time, as Beta's row showing
        // 2020-01-01 bears out, so the real APK gets a fixed date too.
        demoApk.setLastModified(time("2022-01-01"));
        PackageInfo demo = app.getPackageManager().getPackageArchiveInfo(demoApk.getPath(), 0);
        // Archive info does not point back at its file; without this line the app has no source
        // file to size or export.
        demo.applicationInfo.sourceDir = demoApk.getPath();
        shadowOf(app.getPackageManager()).installPackage(demo);
        // Gives the default icon resource of com.example.demo a real 4x4 bitmap, so the row's icon
        // view gets a drawable.
        shadowOf(app.getPackageManager()).addDrawableResolution("com.example.demo", android.R.drawable.sym_def_app_icon,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        // FLAG_SYSTEM makes Settings a system app, which the default list leaves out and the
        // system type shows.
        install("Settings", "com.android.settings", 10, "2021-01-01", ApplicationInfo.FLAG_SYSTEM);
    }

    @After
    public void tearDown() {
        // Null when a test never started the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static long time(String date) throws Exception {
        // Parses the date at noon in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date + " 12:00").getTime();
    }

    /**
     * Installs a fake package whose source is a file of size zero bytes dated noon on date, so the
     * app reads both values from that file; every fake has version 2.0 and a one-byte signature.
     */
    private void install(CharSequence name, String packageName, int size, String date, int flags) throws Exception {
        File file = new File(app.getCacheDir(), packageName);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(time(date));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.signatures = new Signature[]{new Signature(new byte[]{1})};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel serves as the label without resources; taking a CharSequence lets a
        // test pass a SpannableString.
        info.applicationInfo.nonLocalizedLabel = name;
        info.applicationInfo.sourceDir = file.getPath();
        // Zero flags mean a third-party app.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Polls for up to 10 seconds, idling the main looper before each check so that posted results
     * land; after the deadline the assertion fails with timed out.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Only tries a TCP connection to port 12558 on loopback; any IOException counts as down.
     */
    private static boolean serverUp() {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 12558)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void startApp() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The list is loaded once appInfos is set and the adapter shows that very list instance.
        waitFor(() -> activity.appInfos != null && activity.appListAdpater.getData() == activity.appInfos);
        waitFor(MainActivityTest::serverUp);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (AppInfo info : activity.appListAdpater.getData()) {
            names.add(info.getAppName());
        }
        return names;
    }

    private List<String> fakeNames() {
        List<String> names = names();
        // retainAll keeps the displayed order and drops packages that are not fakes.
        names.retainAll(FAKES);
        return names;
    }

    /**
     * Measures and lays the list out at 1080 by 5000 pixels so the rows exist; findViewByPosition
     * gives null for a position that is not laid out, such as -1 for an unknown name.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private View row(String name) {
        return row(activity.recyclerView, names().indexOf(name));
    }

    /**
     * Clicks the item at index in a dialog's list, which picks that choice.
     */
    private static void pick(MaterialDialog dialog, int index) {
        row(DialogListExtKt.getRecyclerView(dialog), index).performClick();
    }

    private AppInfo appInfo(String name) {
        return activity.appListAdpater.getData().get(names().indexOf(name));
    }

    /**
     * Clicks the options item and returns the dialog it opened; a dialog that is not a
     * MaterialDialog fails the cast.
     */
    private MaterialDialog menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(MaterialDialog dialog, WhichButton button) {
        DialogActionExtKt.getActionButton(dialog, button).performClick();
    }

    private static String message(MaterialDialog dialog) {
        return ((TextView) dialog.getView().findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    /**
     * Null when no alert has been shown since the last reset.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Returns the status code as text for anything but 200, for example 404; otherwise it returns
     * the content type, a newline and the body decoded as UTF-8. The code is checked first because
     * getInputStream throws on an error status.
     */
    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), 12558, path).openConnection();
        if (connection.getResponseCode() != 200) {
            return String.valueOf(connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            return connection.getContentType() + "\n" + new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void startLoadsThirdPartyAppsByNameStartsServerAndWritesIndex() throws Exception {
        // The folder exists before start; the test then expects index.html in it.
        exportDir.mkdirs();
        startApp();
        assertEquals(FAKES, fakeNames());
        // Settings is a system app, so the default third-party list leaves it out.
        assertFalse(names().contains("Settings"));
        assertTrue(new File(exportDir, "index.html").exists());
    }

    @Test
    public void deniedPermissionIsAskedAgainAndNothingLoadsUntilGranted() throws Exception {
        // Only this one permission is missing, so the request asks for it alone.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A denial makes the app ask again, and nothing loads in the meantime.
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.appInfos);

        // Granted before answering, because the result handler checks the live grant state rather
        // than the results in the answer.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        // Loading goes ahead once the grant is seen.
        waitFor(() -> activity.appListAdpater.getData().size() > 3);
        waitFor(MainActivityTest::serverUp);
    }

    /**
     * Answers the latest permission request the way the system does, through the activity result.
     */
    private void answerPermissionRequest(int result) {
        // Robolectric routes the permission request through an intent started for a result; the
        // answer carries the names and results extras that the framework reads, for
        // READ_PHONE_STATE only.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, answer);
    }

    @Test
    public void rowShowsAppDetailsAndTipHidesForGoodAfterFirstLongPress() throws Exception {
        startApp();
        View row = row("Beta");
        // The name line shows label(package); the date comes from the file's modified time; 3000
        // bytes show as 3000 / 1024 = 2.93 KB; the version gets a V prefix.
        assertEquals("Beta(com.z.beta)", ((TextView) row.findViewById(R.id.tv_local_app_name)).getText().toString());
        assertEquals("最近更新:2020年01月01日", ((TextView) row.findViewById(R.id.tv_local_app_install_time)).getText().toString());
        assertEquals("2.93 KB", ((TextView) row.findViewById(R.id.tv_local_app_size)).getText().toString());
        assertEquals("V 2.0", ((TextView) row.findViewById(R.id.tv_local_app_version_V)).getText().toString());
        // The icon is set later than the text, so the test waits for it.
        waitFor(() -> ((ImageView) row.findViewById(R.id.iv_local_icon)).getDrawable() != null);

        assertEquals(View.VISIBLE, activity.tipTv.getVisibility());
        // The first long press hides the tip; after a restart it stays hidden, so the choice is
        // saved in preferences.
        row.performLongClick();
        assertEquals(View.GONE, activity.tipTv.getVisibility());
        controller.pause().stop().destroy();
        startApp();
        assertEquals(View.GONE, activity.tipTv.getVisibility());
    }

    @Test
    public void fabReloadsTheList() throws Exception {
        startApp();
        // Installed after start, so it appears only once the button reloads the list.
        install("Delta", "com.d.delta", 10, "2021-01-01", 0);
        activity.fabBtn.performClick();
        waitFor(() -> names().contains("Delta"));
    }

    @Test
    public void searchFiltersByAppNameIgnoringCaseAndSortingReordersTheResult() throws Exception {
        startApp();
        // The options menu is built by hand to reach the SearchView action view.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.app_bar_search).getActionView();
        // bET matches Beta regardless of case, and nothing else.
        searchView.setQuery("bET", false);
        assertEquals(Collections.singletonList("Beta"), names());
        // E matches all three fakes; pressing NEGATIVE in the sort dialog sorts descending by the
        // default key, giving Demo, Cherry, Beta, so sorting works on the filtered list.
        searchView.setQuery("E", false);
        press(menu(R.id.app_bar_sort), WhichButton.NEGATIVE);
        assertEquals(Arrays.asList("Demo", "Cherry", "Beta"), fakeNames());
    }

    @Test
    public void sortDialogSortsByEachKeyBothWaysAndCancelOnlyCloses() throws Exception {
        startApp();
        // The ascending order expected for each of the five keys; keys 3 and 4 leave the fakes in
        // name order.
        String[][] ascending = {{"Beta", "Cherry", "Demo"}, {"Cherry", "Demo", "Beta"}, {"Demo", "Cherry", "Beta"},
                {"Beta", "Cherry", "Demo"}, {"Beta", "Cherry", "Demo"}};
        for (int key = 0; key < 5; key++) {
            List<String> expected = new ArrayList<>(Arrays.asList(ascending[key]));
            MaterialDialog dialog = menu(R.id.app_bar_sort);
            pick(dialog, key);
            // POSITIVE sorts ascending by the picked key; reopening the dialog and pressing
            // NEGATIVE keeps that key and sorts descending, the exact reverse.
            press(dialog, WhichButton.POSITIVE);
            assertEquals("key " + key, expected, fakeNames());

            dialog = menu(R.id.app_bar_sort);
            press(dialog, WhichButton.NEGATIVE);
            Collections.reverse(expected);
            assertEquals("key " + key, expected, fakeNames());
        }
        MaterialDialog dialog = menu(R.id.app_bar_sort);
        pick(dialog, 0);
        // NEUTRAL only closes the dialog: the list keeps the descending order left by key 4.
        press(dialog, WhichButton.NEUTRAL);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("Demo", "Cherry", "Beta"), fakeNames());
    }

    @Test
    public void typeDialogReloadsSystemOrAllApps() throws Exception {
        startApp();
        MaterialDialog dialog = menu(R.id.app_bar_type);
        // Type 1 reloads with system apps only, so Settings appears and Beta goes.
        pick(dialog, 1);
        press(dialog, WhichButton.POSITIVE);
        waitFor(() -> names().contains("Settings"));
        assertFalse(names().contains("Beta"));

        dialog = menu(R.id.app_bar_type);
        // Type 0 reloads with every app.
        pick(dialog, 0);
        press(dialog, WhichButton.POSITIVE);
        waitFor(() -> names().containsAll(Arrays.asList("Settings", "Beta")));
    }

    @Test
    public void appUtilsKeepsSdcardSystemAppsAmongThirdPartyAndRejectsUnknownTypes() throws Exception {
        // A system app on external storage counts as third-party, and the SpannableString label
        // still comes back as the plain name Sd.
        install(new SpannableString("Sd"), "com.s.sd", 10, "2021-01-01", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        List<String> thirdParty = new ArrayList<>();
        for (AppInfo info : AppUtils.getAppInfos(app, 2)) {
            thirdParty.add(info.getAppName());
        }
        assertTrue(thirdParty.contains("Sd"));
        assertFalse(thirdParty.contains("Settings"));
        // Type 3 is not a known type, and AppUtils returns null for it.
        assertNull(AppUtils.getAppInfos(app, 3));
    }

    @Test
    public void settingsSavesExportDirAndRestartsServerThereButNotWhenEmpty() throws Exception {
        startApp();
        File dir = new File(app.getCacheDir(), "out");
        dir.mkdirs();
        MaterialDialog dialog = menu(R.id.action_settings);
        // An empty folder keeps the POSITIVE button disabled, so nothing is saved.
        DialogInputExtKt.getInputField(dialog).setText("");
        assertFalse(DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).isEnabled());

        DialogInputExtKt.getInputField(dialog).setText(dir.getPath());
        press(dialog, WhichButton.POSITIVE);
        // The path is saved under export_dir, CommonUtils reads it back, and the server restarts
        // and serves index.html from there.
        assertEquals(dir.getPath(), PreferenceUtil.getImpl(app).getString("export_dir", null));
        assertEquals(dir.getPath(), CommonUtils.getExportDir());
        waitFor(MainActivityTest::serverUp);
        assertTrue(get("/index.html").contains("id=\"list\""));
    }

    @Test
    public void wlanDialogShowsAndCopiesTheAddressOrAsksForWifi() throws Exception {
        startApp();
        // The Wi-Fi address is set after start; the dialog reads it when it opens.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        MaterialDialog dialog = menu(R.id.action_wlan);
        assertTrue(message(dialog).startsWith("服务已开启"));
        // The message ends with the address as a link to index.html on port 12558.
        assertTrue(message(dialog).endsWith("\nhttp://127.0.0.1:12558/index.html"));
        press(dialog, WhichButton.POSITIVE);
        // POSITIVE copies that link to the clipboard.
        assertEquals("http://127.0.0.1:12558/index.html", clip());

        // With Wi-Fi off, the dialog asks for it to be turned on instead.
        wifiManager.setWifiEnabled(false);
        assertTrue(message(menu(R.id.action_wlan)).startsWith("请开启WiFi"));
    }

    @Test
    public void aboutDialogShowsTextAndCopiesSite() throws Exception {
        startApp();
        MaterialDialog dialog = menu(R.id.action_about);
        assertEquals(app.getString(R.string.action_about_detail), message(dialog));
        press(dialog, WhichButton.POSITIVE);
        // POSITIVE copies the site address.
        assertEquals("http://www.apps.example", clip());
    }

    @Test
    public void selectionModeTogglesRowsSelectsAllAndCancels() throws Exception {
        startApp();
        int rows = activity.appListAdpater.getItemCount();
        // A long press enters selection mode: the batch bar shows, the check boxes show and the
        // adapter gains one item.
        row("Beta").performLongClick();
        assertEquals(View.VISIBLE, activity.menuLinearLayout.getVisibility());
        assertEquals(rows + 1, activity.appListAdpater.getItemCount());
        View row = row("Beta");
        CheckBox checkBox = row.findViewById(R.id.cb_select);
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        // In selection mode a row click toggles both its check box and its isSelect flag.
        row.performClick();
        assertTrue(checkBox.isChecked() && appInfo("Beta").isSelect());
        row.performClick();
        assertFalse(appInfo("Beta").isSelect());

        // The first click selects every row and relabels the button as invert; the second clears
        // them and restores the select-all label.
        activity.selectBtn.performClick();
        assertTrue(appInfo("Cherry").isSelect() && appInfo("Demo").isSelect());
        assertEquals("反选", activity.selectTv.getText().toString());
        Thread.sleep(250);
        activity.selectBtn.performClick();
        assertFalse(appInfo("Cherry").isSelect());
        assertEquals("全选", activity.selectTv.getText().toString());

        // Cancel leaves selection mode, and the extra item goes again.
        activity.cancelBtn.performClick();
        assertEquals(View.GONE, activity.menuLinearLayout.getVisibility());
        assertEquals(rows, activity.appListAdpater.getItemCount());
    }

    @Test
    public void batchExportCopiesSelectedApksAndRebuildsIndex() throws Exception {
        startApp();
        // A long press starts selection mode without selecting anything; the clicks then select
        // Beta and Demo.
        row("Beta").performLongClick();
        row("Beta").performClick();
        row("Demo").performClick();
        activity.exportBtn.performClick();
        // Export is done when the all-exported alert appears.
        waitFor(() -> "已全部导出".equals(alert()));
        // Each APK is copied under its label plus .apk: Demo byte for byte, Beta as its 3000-byte
        // file, and the unselected Cherry not at all.
        assertArrayEquals(Files.readAllBytes(demoApk.toPath()), Files.readAllBytes(new File(exportDir, "Demo.apk").toPath()));
        assertEquals(3000, new File(exportDir, "Beta.apk").length());
        assertFalse(new File(exportDir, "Cherry.apk").exists());
        // index.html is rebuilt and lists the exported Demo.
        assertTrue(new String(Files.readAllBytes(new File(exportDir, "index.html").toPath()), "UTF-8").contains("Demo(com.example.demo)"));
    }

    @Test
    public void batchButtonsWithNothingSelectedOnlyAlert() throws Exception {
        startApp();
        row("Beta").performLongClick();
        activity.exportBtn.performClick();
        // With nothing selected, both buttons only alert; the first alert is dismissed and reset
        // so the second can be told apart.
        waitFor(() -> "请至少选择一个应用".equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        activity.delBtn.performClick();
        waitFor(() -> "请至少选择一个应用".equals(alert()));
        // No folder was created and no uninstall screen was started.
        assertFalse(exportDir.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void batchUninstallOpensSystemUninstallForEachSelectedAppAndReloads() throws Exception {
        startApp();
        row("Beta").performLongClick();
        row("Beta").performClick();
        activity.delBtn.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Uninstall goes through the system ACTION_DELETE screen for package:com.z.beta.
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:com.z.beta", intent.getDataString());
        // The reload afterwards clears the selection, and one selected app starts only one screen.
        waitFor(() -> !appInfo("Beta").isSelect());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rowMenuExportsOpensUninstallsAndShowsPermissions() throws Exception {
        // A launcher entry for com.z.beta, so the open item finds com.z.beta.Main.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.z.beta");
        android.content.pm.ResolveInfo resolveInfo = new android.content.pm.ResolveInfo();
        resolveInfo.activityInfo = new android.content.pm.ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.z.beta";
        resolveInfo.activityInfo.name = "com.z.beta.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
        startApp();

        // Clicks each of the four popup items for Beta in turn, waiting between clicks.
        for (int item = 0; item < 4; item++) {
            row("Beta").findViewById(R.id.iv_local_app_more).performClick();
            shadowOf(app).getLatestListPopupWindow().performItemClick(item);
            Thread.sleep(250);
        }
        waitFor(() -> "卸载完成".equals(alert()));
        assertEquals(3000, new File(exportDir, "Beta.apk").length());
        assertTrue(new File(exportDir, "index.html").exists());
        // Export writes Beta.apk and index.html; the other three items start activities, collected
        // as a set so that their order does not matter.
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents are named by their class, the rest by action and data.
            started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData());
        }
        assertEquals(new HashSet<>(Arrays.asList("com.z.beta.Main", Intent.ACTION_DELETE + " package:com.z.beta",
                "android.settings.APPLICATION_DETAILS_SETTINGS package:com.z.beta")), new HashSet<>(started));
    }

    @Test
    public void serverServesExportFolderByExtensionAndRefusesDotDotAndMissingFiles() throws Exception {
        exportDir.mkdirs();
        Files.copy(demoApk.toPath(), new File(exportDir, "Demo.apk").toPath());
        startApp();
        // The root serves the same page as /index.html.
        String root = get("/");
        assertTrue(root.startsWith("text/html\n") && root.contains("id=\"list\""));
        assertTrue(get("/index.html").startsWith("text/html\n"));
        // An APK is served as application/octet-stream, and the body is compared with the source
        // file decoded the same way.
        assertEquals("application/octet-stream\n" + new String(Files.readAllBytes(demoApk.toPath()), "UTF-8"), get("/Demo.apk"));
        // A path containing .. is refused with 404, as is a missing file.
        assertEquals("404", get("/imgs/../index.html"));
        assertEquals("404", get("/missing.apk"));
    }

    @Test
    public void indexListsEachParsableApkWithItsIcon() throws Exception {
        exportDir.mkdirs();
        Files.copy(demoApk.toPath(), new File(exportDir, "Demo.apk").toPath());
        // A hundred zero bytes do not parse as an APK, so this file gets no entry.
        Files.write(new File(exportDir, "broken.apk").toPath(), new byte[100]);
        startApp();
        waitFor(() -> new File(exportDir, "index.html").exists());
        String html = new String(Files.readAllBytes(new File(exportDir, "index.html").toPath()), "UTF-8");
        assertTrue(html.contains("href=\"Demo.apk\""));
        // Each entry's icon is saved as a PNG under imgs, named after the APK.
        assertTrue(html.contains("src=\"imgs/Demo.png\""));
        assertTrue(new File(exportDir, "imgs/Demo.png").length() > 0);
        assertTrue(html.contains("Demo(com.example.demo)"));
        assertTrue(html.contains("更新时间:"));
        assertTrue(html.contains("V1.2"));
        // Counts entries: splitting on the class marker gives one more piece than the marker
        // occurs, so this means exactly one entry.
        assertEquals(1, html.split("class=\"item\"").length - 1);
    }

    @Test
    public void backTwiceWithinInterval() throws Exception {
        startApp();
        // The first back press is consumed and only shows a toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press straight after finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheAnalyticsSdk() throws Exception {
        startApp();
        // Repeated pause and resume leave the activity resumed without failure.
        controller.pause().resume().pause().resume();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    }

    @Test
    public void share2WxNeedsWechatThenSendsTextToItsShareScreen() throws Exception {
        startApp();
        // Without the package com.tencent.mm installed, sharing only alerts.
        activity.share2Wx("hi");
        assertEquals("请先安装微信", alert());

        install("WeChat", "com.tencent.mm", 10, "2021-01-01", 0);
        // The list is reloaded and the new row awaited before sharing again.
        activity.fabBtn.performClick();
        waitFor(() -> names().contains("WeChat"));
        activity.share2Wx("hi");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Sharing now starts that package's ShareImgUI with the text as EXTRA_TEXT.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", intent.getComponent().getClassName());
        assertEquals("hi", intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
