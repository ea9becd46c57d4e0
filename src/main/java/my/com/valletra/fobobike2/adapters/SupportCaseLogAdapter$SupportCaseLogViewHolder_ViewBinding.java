/*
 * Looks up the ten views of a support case log row in the row's view, checking each one's class,
 * and stores them in the matching holder fields. It then clears those fields on unbind. The
 * constructor must run before the holder's bind reads any field. Unbind works once: a second call
 * throws.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import my.com.valletra.fobobike2.R;

public class SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding implements Unbinder {
  private SupportCaseLogAdapter.SupportCaseLogViewHolder target;

  /**
   * The source view is the inflated row, and every id below must exist in it.
   */
  public SupportCaseLogAdapter$SupportCaseLogViewHolder_ViewBinding(
      SupportCaseLogAdapter.SupportCaseLogViewHolder target, View source) {
    this.target = target;

    // Each lookup fails while the row is being created if the id is absent or the view is not of
    // the given class. The quoted field name shows up in that error.
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
    target.tvLeftSender = Utils.findRequiredViewAsType(source, R.id.tv_left_sender, "field 'tvLeftSender'", TextView.class);
    target.tvLeftContent = Utils.findRequiredViewAsType(source, R.id.tv_left_content, "field 'tvLeftContent'", TextView.class);
    target.tvLeftTime = Utils.findRequiredViewAsType(source, R.id.tv_left_time, "field 'tvLeftTime'", TextView.class);
    target.ivLeftAttachment = Utils.findRequiredViewAsType(source, R.id.iv_left_attachment, "field 'ivLeftAttachment'", ImageView.class);
    target.tvRightContent = Utils.findRequiredViewAsType(source, R.id.tv_right_content, "field 'tvRightContent'", TextView.class);
    target.tvRightTime = Utils.findRequiredViewAsType(source, R.id.tv_right_time, "field 'tvRightTime'", TextView.class);
    target.ivRightAttachment = Utils.findRequiredViewAsType(source, R.id.iv_right_attachment, "field 'ivRightAttachment'", ImageView.class);
    // Both row containers are read as LinearLayout, so the layout must use that class under these
    // ids.
    target.rlLeft = Utils.findRequiredViewAsType(source, R.id.rl_left, "field 'rlLeft'", LinearLayout.class);
    target.rlRight = Utils.findRequiredViewAsType(source, R.id.rl_right, "field 'rlRight'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    SupportCaseLogAdapter.SupportCaseLogViewHolder target = this.target;
    // The target is nulled before its fields are cleared, so a repeated call finds null here and
    // throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDate = null;
    target.tvLeftSender = null;
    target.tvLeftContent = null;
    target.tvLeftTime = null;
    target.ivLeftAttachment = null;
    target.tvRightContent = null;
    target.tvRightTime = null;
    target.ivRightAttachment = null;
    target.rlLeft = null;
    target.rlRight = null;
  }
}
