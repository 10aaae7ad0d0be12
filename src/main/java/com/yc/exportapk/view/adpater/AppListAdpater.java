/*
 * Binds a list of AppInfo records to rows that show each app's name, package, update time, size,
 * version and icon. A selection mode flag decides per row whether a checkbox or a "more" icon is
 * visible. The checkbox writes the item's selected flag, and the icon opens a four-entry popup
 * menu that exports, opens, uninstalls or manages permissions for the app tagged on the icon.
 * Export and uninstall run on new threads and report back on the UI thread. The context is cast to
 * MainActivity, so the adapter only works when hosted by that activity.
 */
package com.yc.exportapk.view.adpater;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.SimpleAdapter;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jakewharton.rxbinding3.view.RxView;
import com.yc.exportapk.MainActivity;
import com.yc.exportapk.R;
import com.yc.exportapk.model.bean.AppInfo;
import com.yc.exportapk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppListAdpater extends BaseQuickAdapter<AppInfo, BaseViewHolder> {
    /**
     * Read both when a row is bound and when a menu entry is clicked; the setter only assigns, so
     * row visibility changes only when rows are bound again.
     */
    private boolean isSelect;

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public AppListAdpater(@Nullable List<AppInfo> data) {
        super(R.layout.list_item_local_app_result, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, AppInfo item) {
        // The app name and package are joined as "name(package)", and the byte size is turned into
        // readable text by CommonUtils.getHrSize.
        helper.setText(R.id.tv_local_app_name, item.getAppName() + "(" + item.getPackageName() + ")")
                .setText(R.id.tv_local_app_install_time, "最近更新:" + item.getInstallTime())
                .setText(R.id.tv_local_app_size, CommonUtils.getHrSize(item.getSize()))
                .setText(R.id.tv_local_app_version_V, "V " + item.getVersionName());
        Glide.with(mContext).load(item.getAppIcon()).into((ImageView) helper.getView(R.id.iv_local_icon));
        // Exactly one of the two controls is visible: the checkbox in selection mode, the "more"
        // icon otherwise.
        if(isSelect()){
            helper.setVisible(R.id.cb_select, true).setVisible(R.id.iv_local_app_more, false);
        }else{
            helper.setVisible(R.id.cb_select, false).setVisible(R.id.iv_local_app_more, true);
        }

        View moreView = helper.getView(R.id.iv_local_app_more);
        // The popup handler reads the item back from this tag when an entry is clicked.
        moreView.setTag(item);
        CheckBox checkBox = helper.getView(R.id.cb_select);
        checkBox.setTag(item);
        // Rows are recycled, so the checked state is restored from the item rather than kept by
        // the view.
        checkBox.setChecked(item.isSelect());

        // Every tap on the checkbox updates the item; on the "more" button throttleFirst passes the
        // first tap and drops any others within the next 200 ms.
        RxView.clicks(checkBox).subscribe(unit -> {
            item.setSelect(checkBox.isChecked());
        });
        RxView.clicks(moreView).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(unit -> {
            //处理点击更多事件
            showPopupWindow(moreView);
        });
    }

    /**
     * Entry order in the list fixes the position numbers handled by the switch below: 0 export, 1
     * open, 2 uninstall, 3 permissions.
     */
    private void showPopupWindow(View view){
        final ListPopupWindow window=new ListPopupWindow(mContext);
        List<Map<String, String>> mlist=new ArrayList<>();
        Map<String,String> m=new HashMap<>();
        m.put("title","导出");
        mlist.add(m);
        m = new HashMap<>();
        m.put("title","打开");
        mlist.add(m);
        m = new HashMap<>();
        m.put("title","卸载");
        mlist.add(m);
        m = new HashMap<>();
        m.put("title","应用权限管理");
        mlist.add(m);
        // Each map's "title" value is shown in tv_popup_menu_title of a list_item_popup_menu row.
        ListAdapter menuAdapter =new SimpleAdapter(mContext,mlist,R.layout.list_item_popup_menu,new String[]{"title"},new int[]{R.id.tv_popup_menu_title});
        window.setAdapter(menuAdapter);
        // The popup is half the width reported by CommonUtils.getWidth and only as tall as its
        // four entries.
        window.setWidth(CommonUtils.getWidth(mContext)/2);
        window.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setAnchorView(view);
        window.setAnimationStyle(R.style.PopupAnimation);
        window.setModal(true);
        window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The menu closes before its action runs, including the ones started on worker
                // threads.
                window.dismiss();
                AppInfo tag= (AppInfo) view.getTag();
                switch (pos){
                    case 0:
                        //导出

                        if(!isSelect()){
                            ((MainActivity)mContext).showLoading("正在导出...");
                        }
                        // In selection mode no loading dialog is shown, no index page is written
                        // and no alert follows; only the APK copy runs.
                        new Thread(()->{
                            CommonUtils.copyApp(mContext, tag);
                            if(!isSelect()) {
                                // The index page is written only after copyApp returns, then the
                                // dialog is swapped for a success alert on the UI thread.
                                CommonUtils.copyIndexHtml(mContext);
                                ((MainActivity)mContext).runOnUiThread(()->{
                                    ((MainActivity)mContext).dismissLoading();
                                    ((MainActivity)mContext).showAlert("导出成功");
                                });
                            }
                        }).start();
                        break;
                    case 1:
                        //打开
                        CommonUtils.openApp(mContext, tag.getPackageName());
                        break;
                    case 2:
                        //卸载
                        if(!isSelect()) {
                            ((MainActivity) mContext).showLoading("正在卸载...");
                        }
                        // The uninstall call runs off the UI thread; the completion alert appears
                        // once uninstallApp returns, outside selection mode only.
                        new Thread(()->{
                            CommonUtils.uninstallApp(mContext, tag.getPackageName());
                            if(!isSelect()) {
                                ((MainActivity) mContext).runOnUiThread(()->{
                                    ((MainActivity) mContext).dismissLoading();
                                    ((MainActivity) mContext).showAlert("卸载完成");
                                });
                            }
                        }).start();

                        break;
                    case 3:
                        //应用权限管理
                        CommonUtils.openPremissionSetting(mContext,tag.getPackageName());
                        break;
                }

            }
        });
        // Shown only after the adapter, size, anchor and listener are set.
        window.show();

    }
}
