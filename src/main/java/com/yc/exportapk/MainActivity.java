/*
 * Lists installed apps in a RecyclerView and lets the user export the selected APKs, uninstall
 * them, sort, filter by type, search, and serve exports through a local HttpServer. App loading
 * and bulk actions run on plain threads, which hand dialog and adapter work back to the main
 * thread through the static post helper. appInfos holds the full loaded list, while the adapter
 * may hold a search-filtered subset, so sorting is applied to both. On startup the activity binds
 * views, reads the export directory, builds its dialogs and then requests permissions; the first
 * load and the server start happen in the permission success callback. A long-press enters
 * selection mode, which decides whether row taps toggle checkboxes and shows the bottom menu with
 * delete, export, cancel and select-all.
 */
package com.yc.exportapk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.input.DialogInputExtKt;
import com.afollestad.materialdialogs.list.DialogSingleChoiceExtKt;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.promeg.pinyinhelper.Pinyin;
import com.jakewharton.rxbinding3.view.RxView;
import com.melnykov.fab.FloatingActionButton;
import com.umeng.analytics.MobclickAgent;
import com.yc.exportapk.helper.PermissionHelper;
import com.yc.exportapk.model.bean.AppInfo;
import com.yc.exportapk.utils.AppUtils;
import com.yc.exportapk.utils.CommonUtils;
import com.yc.exportapk.utils.HttpServer;
import com.yc.exportapk.utils.PreferenceUtil;
import com.yc.exportapk.view.adpater.AppListAdpater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Port for the HttpServer, also used to build the address that showWlan displays.
     */
    private static final int HTTP_PORT = 12558;

    /**
     * Main-looper handler shared by all instances; worker threads reach it through post, so
     * dialogs and the adapter are only touched on the UI thread.
     */
    private static final Handler gUiHandler = new Handler(Looper.getMainLooper());

    @BindView(R.id.applist)
    RecyclerView recyclerView;

    @BindView(R.id.tv_select)
    TextView selectTv;

    @BindView(R.id.tv_tip)
    TextView tipTv;

    @BindView(R.id.fab)
    FloatingActionButton fabBtn;

    @BindView(R.id.ll_menu)
    LinearLayout menuLinearLayout;

    @BindView(R.id.ll_del)
    LinearLayout delBtn;

    @BindView(R.id.ll_export)
    LinearLayout exportBtn;

    @BindView(R.id.ll_cancel)
    LinearLayout cancelBtn;

    @BindView(R.id.ll_select)
    LinearLayout selectBtn;

    AppListAdpater appListAdpater;

    /**
     * Full result of the last load. search builds filtered copies from it and share2Wx scans it,
     * so it stays null until the first load finishes.
     */
    List<AppInfo> appInfos;

    /**
     * Index into the type dialog's list (all, system, third-party), passed to
     * AppUtils.getAppInfos; the starting value 2 selects the third entry.
     */
    private int appType = 2;
    /**
     * Shared by the export and uninstall threads: totalExport is the number of selected apps and
     * becomes the progress maximum, countExport the one-based position of the app being processed.
     */
    private int totalExport = 0;
    private int countExport = 0;
    /**
     * Index into the sort dialog's five entries; the comparators read it on every compare, so
     * changing it changes the next sort.
     */
    private int sortType = 0;
    /**
     * Flipped only by the select button, not by tapping individual checkboxes.
     */
    private boolean isSelectAll;
    private String exportDir;

    private ProgressDialog processDialog;
    private ProgressDialog loadingDialog;

    private HttpServer httpServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // Falls back to "apks" when nothing is stored; CommonUtils keeps its own copy of the
        // directory for copying and serving.
        exportDir = PreferenceUtil.getImpl(this).getString("export_dir", "apks");
        CommonUtils.setExportDir(exportDir);

        // Both dialogs are built before checkPermission because its success path reaches loadData,
        // which shows loadingDialog. They are not cancelable, so the user cannot dismiss them
        // while work is running.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(false);

        processDialog = new ProgressDialog(this);
        processDialog.setCanceledOnTouchOutside(false);
        processDialog.setCancelable(false);

        String[] mustPermissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.READ_PHONE_STATE
        };

        // Any non-empty "tip" value means a long-press has already happened (the long-press
        // handler stores "do"), so the hint stays hidden.
        if (!PreferenceUtil.getImpl(this).getString("tip", "").isEmpty()) {
            tipTv.setVisibility(View.GONE);
        }

        //设置必须权限
        PermissionHelper.getInstance().setMustPermissions(mustPermissions);

        checkPermission();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Starts with no data; the list arrives from the runnable that loadData posts.
        appListAdpater = new AppListAdpater(null);

        recyclerView.setAdapter(appListAdpater);

        appListAdpater.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long-press only enters selection mode. When selection is already on it does
                // nothing, but it still consumes the event by returning true.
                if (!appListAdpater.isSelect()) {
                    toogleMenu(true);
                    tipTv.setVisibility(View.GONE);
                    PreferenceUtil.getImpl(MainActivity.this).putString("tip", "do");
                }
                return true;
            }
        });

        appListAdpater.setOnItemClickListener((adapter, view, position) -> {
            // Outside selection mode taps are ignored. The row's checkbox is flipped directly and
            // its new state is copied onto the AppInfo, which is what export and uninstall read.
            if (appListAdpater.isSelect()) {
                AppInfo appInfo = (AppInfo) adapter.getData().get(position);
                CheckBox cb_select = view.findViewById(R.id.cb_select);
                cb_select.setChecked(!cb_select.isChecked());
                appInfo.setSelect(cb_select.isChecked());
            }
        });

        // throttleFirst passes the first click and drops any others within the next 200 ms, so a
        // quick double tap does not start two worker threads.
        RxView.clicks(delBtn)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(unit -> new Thread(() -> {
                    // Counters reset on every run; with 3 apps selected the maximum is 3 and the
                    // progress steps through 1, 2, 3.
                    totalExport = 0;
                    countExport = 0;

                    for (AppInfo appInfo : appListAdpater.getData()) {
                        if (appInfo.isSelect()) {
                            totalExport++;
                        }
                    }

                    // With nothing selected, the alert is posted to the UI thread and the worker
                    // ends before any progress dialog appears.
                    if (totalExport == 0) {
                        post(() -> showAlert("请至少选择一个应用"));
                        return;
                    }

                    post(() -> {
                        showProcess("正在卸载");
                        processDialog.setMax(totalExport);
                    });

                    // Uninstall calls run on this worker thread, one per selected app in list
                    // order, each preceded by a posted progress update.
                    for (AppInfo appInfo : appListAdpater.getData()) {
                        if (appInfo.isSelect()) {
                            countExport++;
                            post(() -> processDialog.setProgress(countExport));
                            CommonUtils.uninstallApp(MainActivity.this, appInfo.getPackageName());
                        }
                    }

                    // The list is reloaded afterwards so uninstalled apps can drop out; loadData
                    // shows a dialog, so it is called from the UI thread here.
                    post(() -> {
                        dismissProcess();
                        loadData();
                    });
                }).start()
                );

        RxView.clicks(exportBtn)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(unit -> new Thread(() -> {
                    totalExport = 0;
                    countExport = 0;

                    for (AppInfo appInfo : appListAdpater.getData()) {
                        if (appInfo.isSelect()) {
                            totalExport++;
                        }
                    }

                    if (totalExport == 0) {
                        post(() -> showAlert("请至少选择一个应用"));
                        return;
                    }

                    post(() -> {
                        showProcess("正在导出");
                        processDialog.setMax(totalExport);
                    });

                    for (AppInfo appInfo : appListAdpater.getData()) {
                        if (appInfo.isSelect()) {
                            countExport++;
                            post(() -> processDialog.setProgress(countExport));
                            CommonUtils.copyApp(MainActivity.this, appInfo);
                        }
                    }

                    // Runs once per export run after all copies, not once per app.
                    CommonUtils.copyIndexHtml(MainActivity.this);

                    post(() -> {
                        dismissProcess();
                        showAlert("已全部导出");
                    });
                }).start());

        RxView.clicks(cancelBtn)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(unit -> toogleMenu(false));

        RxView.clicks(selectBtn)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(unit -> {
                    // Each press flips between selecting and clearing every row;
                    // notifyDataSetChanged redraws the checkboxes from the AppInfo flags, and the
                    // label is switched to match the new state.
                    isSelectAll = !isSelectAll;

                    for (AppInfo appInfo : appListAdpater.getData()) {
                        appInfo.setSelect(isSelectAll);
                    }

                    appListAdpater.notifyDataSetChanged();

                    if (isSelectAll) {
                        selectTv.setText("反选");
                    } else {
                        selectTv.setText("全选");
                    }
                });

        // Reloads with the current appType; loadData also resets the order to ascending by name.
        RxView.clicks(fabBtn)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .subscribe(unit -> loadData());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Html.fromHtml renders the small tag, so the subtitle shows in reduced text size.
            actionBar.setSubtitle(Html.fromHtml("<small>apps.example制作</small>"));
        }
    }

    /**
     * The server is created once and reused, so a restart stops and starts the same instance.
     * Copying the index page and starting run off the UI thread, and a start failure is only
     * logged.
     */
    private void startHttpServer() {
        if (httpServer == null) {
            httpServer = new HttpServer(this, HTTP_PORT);
        }

        new Thread(() -> {
            CommonUtils.copyIndexHtml(MainActivity.this);
            try {
                httpServer.start();
            } catch (Exception e) {
                Log.w(TAG, "The server could not start.");
            }
        }).start();
    }

    private void stopHttpServer() {
        // The null check covers stopping before the server was ever created, for example in
        // onDestroy when permission was never granted.
        if (httpServer != null && httpServer.isAlive()) {
            httpServer.stop();
        }
    }

    /**
     * Called after the export directory changes in the settings dialog.
     */
    private void restartHttpServer() {
        stopHttpServer();
        startHttpServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        stopHttpServer();
    }

    /**
     * Callable from any thread; actions run later on the main looper in the order they were
     * posted.
     */
    public static void post(Runnable action) {
        gUiHandler.post(action);
    }

    /**
     * Takes the delay in milliseconds first, the reverse of Handler.postDelayed's argument order.
     */
    public static void postDelayed(long delay, Runnable runnable) {
        gUiHandler.postDelayed(runnable, delay);
    }

    public void showLoading(String msg) {
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    public void dismissLoading() {
        // Checking isShowing makes repeated calls do nothing.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showProcess(String msg) {
        // Horizontal style shows the bar whose maximum and progress the worker threads set through
        // post.
        processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        processDialog.setMessage(msg);
        processDialog.show();
    }

    public void dismissProcess() {
        if (processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    public void showAlert(String message) {
        // Shared alert with an empty title and a single button that only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showSort() {
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.sort, null);
        int[] selectItem = new int[]{};

        List<String> list = new ArrayList<>();
        list.add("按应用名称");
        list.add("按包名");
        list.add("按大小");
        list.add("按最近安装");
        list.add("按最近更新");

        // The chosen index is written to sortType right away; the list is only reordered when one
        // of the sort buttons runs a comparator.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, list, selectItem, this.sortType, false, (materialDialog, index, text) -> {
            this.sortType = index;
            return null;
        });
        dialog.neutralButton(R.string.cancel, null, materialDialog -> null);
        // The sort_down button runs sortAppInfoUp, which orders descending, and the sort_up button
        // runs sortAppInfoDown, which orders ascending.
        dialog.negativeButton(R.string.sort_down, null, materialDialog -> {
            this.sortAppInfoUp();
            return null;
        });
        dialog.positiveButton(R.string.sort_up, null, materialDialog -> {
            this.sortAppInfoDown();
            return null;
        });
        dialog.show();
    }

    private void showType() {
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.type, null);
        int[] selectItem = new int[]{};

        List<String> list = new ArrayList<>();
        list.add("所有应用");
        list.add("系统应用");
        list.add("第三方应用");

        // Choosing an entry only updates appType; the list reloads when the positive button is
        // pressed.
        DialogSingleChoiceExtKt.listItemsSingleChoice(dialog, null, list, selectItem, this.appType, false, (materialDialog, index, text) -> {
            this.appType = index;
            return null;
        });
        dialog.negativeButton(R.string.cancel, null, materialDialog -> null);
        dialog.positiveButton(R.string.ok, null, materialDialog -> {
            this.loadData();
            return null;
        });
        dialog.show();
    }

    private void showSetting() {
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.action_setting, null);
        // The message shows the directory CommonUtils currently uses, while the input field is
        // prefilled with exportDir.
        dialog.message(0, "当前导出目录：" + CommonUtils.getExportDir(), null);
        DialogInputExtKt.input(dialog, "请输入导出目录", null, exportDir, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, false, false, (materialDialog, sequence) -> {
            // Every input callback overwrites exportDir; it is stored, handed to CommonUtils and
            // followed by a server restart only when OK is pressed.
            exportDir = sequence.toString();
            return null;
        });
        dialog.negativeButton(R.string.cancel, null, materialDialog -> null);
        dialog.positiveButton(R.string.ok, null, materialDialog -> {
            PreferenceUtil.getImpl(MainActivity.this).putString("export_dir", exportDir);
            CommonUtils.setExportDir(exportDir);
            restartHttpServer();
            return null;
        });
        dialog.show();
    }

    private void showWlan() {
        String ip = CommonUtils.getIp(this);
        String address = "http://" + ip + ":" + HTTP_PORT + "/index.html";
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.action_wlan, null);

        if (address.contains("http://null:")) {
            dialog.message(0, "请开启WiFi\n确保电脑与手机在同一局域网下", null);

            dialog.positiveButton(R.string.ok, null, materialDialog -> null);
        } else {
            // The message reports whether the server is currently alive, followed by the address
            // that the copy button puts on the clipboard.
            dialog.message(0, "服务已" + (httpServer.isAlive() ? "开启" : "关闭") + "\n确保电脑与手机在同一局域网下\n导出后电脑访问下面网址可直接下载\n                         ↓\n" + address, null);
            dialog.positiveButton(R.string.copy, null, materialDialog -> {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("url", address);
                cmb.setPrimaryClip(clipData);
                Toast.makeText(MainActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                return null;
            });
        }
        dialog.show();
    }

    private void showAbout() {
        MaterialDialog dialog = new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR());
        dialog.title(R.string.action_about, null);
        dialog.message(R.string.action_about_detail, null, null);
        dialog.positiveButton(R.string.copy2, null, materialDialog -> {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("url", "http://www.apps.example");
            cmb.setPrimaryClip(clipData);
            Toast.makeText(MainActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
            return null;
        });
        dialog.show();
    }

    public void share2Wx(String text) {
        boolean found = false;

        // Presence is judged only from appInfos, which holds the list loaded for the current
        // appType.
        for (AppInfo appInfo : appInfos) {
            if (appInfo.getPackageName().equals("com.tencent.mm")) {
                found = true;
                break;
            }
        }

        if (!found) {
            showAlert("请先安装微信");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit component sends the intent to that activity in package com.tencent.mm
        // instead of offering a chooser.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));

        startActivity(intent);
    }

    /**
     * Descending comparator: every branch compares o2 against o1, so for sizes 5 and 9 the app of
     * size 9 comes first.
     */
    private void sortAppInfoUp() {
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {
                if (sortType == 0) {
                    // Only the first character of each name is compared, uppercased and converted
                    // to pinyin. Names that share a first character compare equal and keep their
                    // earlier relative order, because Collections.sort is stable.
                    String pinyin1 = Pinyin.toPinyin(o2.getAppName().toUpperCase().charAt(0));
                    String pinyin2 = Pinyin.toPinyin(o1.getAppName().toUpperCase().charAt(0));

                    return pinyin1.compareTo(pinyin2);
                }

                if (sortType == 1) {
                    return o2.getPackageName().compareTo(o1.getPackageName());
                }

                if (sortType == 2) {
                    return Long.compare(o2.getSize(), o1.getSize());
                }

                if (sortType == 3) {
                    // Below API 26 this branch returns nothing and no later branch matches
                    // sortType 3, so the compare yields 0 and the order is left unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return o2.getCreateTime().compareTo(o1.getCreateTime());
                    }
                }

                if (sortType == 4) {
                    return Long.compare(o2.getInstallTimestamp(), o1.getInstallTimestamp());
                }

                return 0;
            }
        };
        Collections.sort(appInfos, comparator);
        // After a search the adapter holds a filtered copy, which is sorted the same way.
        Collections.sort(appListAdpater.getData(), comparator);
        appListAdpater.notifyDataSetChanged();
    }

    /**
     * Ascending counterpart of sortAppInfoUp with the same branches and the operands in natural
     * order; loadData uses it with sortType 0 to get the default name order.
     */
    final void sortAppInfoDown() {
        Comparator<AppInfo> comparator = new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo o1, AppInfo o2) {

                if (sortType == 0) {
                    String pinyin1 = Pinyin.toPinyin(o1.getAppName().toUpperCase().charAt(0));
                    String pinyin2 = Pinyin.toPinyin(o2.getAppName().toUpperCase().charAt(0));

                    return pinyin1.compareTo(pinyin2);
                }

                if (sortType == 1) {
                    return o1.getPackageName().compareTo(o2.getPackageName());
                }

                if (sortType == 2) {
                    return Long.compare(o1.getSize(), o2.getSize());
                }

                if (sortType == 3) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return o1.getCreateTime().compareTo(o2.getCreateTime());
                    }
                }

                if (sortType == 4) {
                    return Long.compare(o1.getInstallTimestamp(), o2.getInstallTimestamp());
                }

                return 0;
            }
        };
        Collections.sort(appInfos, comparator);
        // After a search the adapter holds a filtered copy, which is sorted the same way.
        Collections.sort(appListAdpater.getData(), comparator);
        appListAdpater.notifyDataSetChanged();
    }

    /**
     * Showing adds an 88dp blank footer, hides the floating button and reveals the bottom menu;
     * hiding removes every footer. The adapter's select flag is what the click handlers test
     * through isSelect.
     */
    private void toogleMenu(boolean show) {
        if (show) {
            View view = new View(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(this, 88.0F)));
            appListAdpater.addFooterView(view);
            fabBtn.hide();
        } else {
            appListAdpater.removeAllFooterView();
            fabBtn.show();
        }

        appListAdpater.setSelect(show);
        appListAdpater.notifyDataSetChanged();

        menuLinearLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Case-insensitive substring match on the app name, always run over the full appInfos, so a
     * query can both narrow and widen the result; an empty filter matches every app. Only the
     * adapter's data is replaced, never appInfos.
     */
    private void search(String filter) {
        List<AppInfo> newList = new ArrayList<>();

        for (AppInfo appInfo : appInfos) {
            if (appInfo.getAppName().toLowerCase().contains(filter.toLowerCase())) {
                newList.add(appInfo);
            }
        }

        appListAdpater.setNewData(newList);
        appListAdpater.notifyDataSetChanged();
    }

    /**
     * The loading dialog is shown on the calling UI thread, AppUtils.getAppInfos runs on a worker
     * thread, and sorting and installing the result happen back on the UI thread. sortType is
     * reset to 0, so every load shows names in ascending order.
     */
    private void loadData() {
        showLoading("加载应用中...");

        new Thread(() -> {
            sortType = 0;
            appInfos = AppUtils.getAppInfos(MainActivity.this, appType);

            post(() -> {
                sortAppInfoDown();
                appListAdpater.setNewData(appInfos);
                dismissLoading();
            });
        }).start();
    }

    /**
     * On error the check runs again, so permission is requested repeatedly until it is granted;
     * success triggers the first load and the server start.
     */
    private void checkPermission() {
        PermissionHelper.getInstance().checkAndRequestPermission(this, new PermissionHelper.OnRequestPermissionsCallback() {
            @Override
            public void onRequestPermissionSuccess() {
                loadData();

                startHttpServer();
            }

            @Override
            public void onRequestPermissionError() {

                checkPermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        //别忘记回调
        PermissionHelper.getInstance().onRequestPermissionsResult(this, requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);

        MenuItem menuItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint("请输入应用名称");

        // Every keystroke and every submit filters the list; submit returns false so SearchView
        // also performs its default submit handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                search(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                search(s);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Returns true without doing anything, since this item's SearchView action view
            // handles the input itself.
            case R.id.app_bar_search: {

                return true;
            }

            case R.id.app_bar_sort: {
                showSort();

                return true;
            }

            case R.id.app_bar_type: {
                showType();

                return true;
            }

            case R.id.action_settings: {
                showSetting();

                return true;
            }

            case R.id.action_wlan: {
                showWlan();

                return true;
            }

            case R.id.action_about: {
                showAbout();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume and pause is reported to MobclickAgent, paired across the two callbacks.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Time of the last back press that showed the toast; it starts at 0, so the first press always
     * shows it.
     */
    private long firstTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                long secondTime = System.currentTimeMillis();
                // A second press within 1500 ms finishes the activity. Presses at 10,000 and
                // 11,200 ms differ by 1,200, so the activity finishes; presses at 10,000 and
                // 12,000 ms differ by 2,000, so the toast shows again and firstTime is reset.
                if (secondTime - firstTime > 1500) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
                    firstTime = secondTime;
                    return true;
                } else {
                    finish();
                    return true;
                }
            }
        }

        // Keys other than back return false without calling super.
        return false;
    }
}
