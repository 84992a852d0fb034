/*
 * Fills MainActivity's view fields by looking up each id under a root view, and clears them again
 * on unbind. The one-argument constructor uses the window's decor view as that root, so the
 * activity's content view must already be set; findRequiredView fails when an id is absent.
 */
package ru.dalnoto.dedmoroz;

import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.imgCall = Utils.findRequiredView(source, R.id.imgCall, "field 'imgCall'");
    target.imgHangout = Utils.findRequiredView(source, R.id.imgHangout, "field 'imgHangout'");
    target.incCalling = Utils.findRequiredView(source, R.id.incCalling, "field 'incCalling'");
    target.txtConnect = Utils.findRequiredViewAsType(source, R.id.txtConnect, "field 'txtConnect'", TextView.class);
    target.adContainer = Utils.findRequiredViewAsType(source, R.id.adContainer, "field 'adContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, since target is nulled on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgCall = null;
    target.imgHangout = null;
    target.incCalling = null;
    target.txtConnect = null;
    target.adContainer = null;
  }
}
