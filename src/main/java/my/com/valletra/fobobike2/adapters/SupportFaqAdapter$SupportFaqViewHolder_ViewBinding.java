/*
 * Finds the two views of an FAQ row, the label and its tappable container, and stores them in the
 * holder's fields. Unbind clears them and throws if called again.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import my.com.valletra.fobobike2.R;

public class SupportFaqAdapter$SupportFaqViewHolder_ViewBinding implements Unbinder {
  private SupportFaqAdapter.SupportFaqViewHolder target;

  public SupportFaqAdapter$SupportFaqViewHolder_ViewBinding(
      SupportFaqAdapter.SupportFaqViewHolder target, View source) {
    this.target = target;

    target.tvItem = Utils.findRequiredViewAsType(source, R.id.tv_item, "field 'tvItem'", TextView.class);
    // The container must be a RelativeLayout under this id, or the row fails when it is created.
    target.rlItem = Utils.findRequiredViewAsType(source, R.id.rl_item, "field 'rlItem'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SupportFaqAdapter.SupportFaqViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvItem = null;
    target.rlItem = null;
  }
}
