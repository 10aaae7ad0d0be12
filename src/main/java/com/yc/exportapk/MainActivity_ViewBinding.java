/*
 * Binds the views of a MainActivity to its fields by looking each one up by id under a root view,
 * and sets those fields back to null on unbind. The one-argument constructor uses the activity
 * window's decor view as that root and then delegates to the two-argument one. Each lookup goes
 * through Butter Knife's required-view helper, which fails with an exception naming the field when
 * the id is absent or the view has another type. unbind can run once only: it nulls target first,
 * so a second call throws.
 */
package com.yc.exportapk;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melnykov.fab.FloatingActionButton;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards marks the bindings as already cleared.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.applist, "field 'recyclerView'", RecyclerView.class);
    target.menuLinearLayout = Utils.findRequiredViewAsType(source, R.id.ll_menu, "field 'menuLinearLayout'", LinearLayout.class);
    target.delBtn = Utils.findRequiredViewAsType(source, R.id.ll_del, "field 'delBtn'", LinearLayout.class);
    target.exportBtn = Utils.findRequiredViewAsType(source, R.id.ll_export, "field 'exportBtn'", LinearLayout.class);
    target.cancelBtn = Utils.findRequiredViewAsType(source, R.id.ll_cancel, "field 'cancelBtn'", LinearLayout.class);
    target.selectBtn = Utils.findRequiredViewAsType(source, R.id.ll_select, "field 'selectBtn'", LinearLayout.class);
    target.selectTv = Utils.findRequiredViewAsType(source, R.id.tv_select, "field 'selectTv'", TextView.class);
    target.fabBtn = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fabBtn'", FloatingActionButton.class);
    target.tipTv = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tipTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind reaches the check above and throws instead
    // of clearing the fields twice.
    this.target = null;

    target.recyclerView = null;
    target.menuLinearLayout = null;
    target.delBtn = null;
    target.exportBtn = null;
    target.cancelBtn = null;
    target.selectBtn = null;
    target.selectTv = null;
    target.fabBtn = null;
    target.tipTv = null;
  }
}
