/*
 * Finds the six views of a widget bike selection card by id, checking each one's class, and stores
 * them in the holder's fields. Unbind clears them all. After one unbind the target is gone, so a
 * second call throws.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.checkbox.MaterialCheckBox;

import my.com.valletra.fobobike2.R;

public class WidgetVehicleAdapter$VehicleViewHolder_ViewBinding implements Unbinder {
  private WidgetVehicleAdapter.VehicleViewHolder target;

  public WidgetVehicleAdapter$VehicleViewHolder_ViewBinding(
      WidgetVehicleAdapter.VehicleViewHolder target, View source) {
    this.target = target;

    target.rlSelectWidgetBike = Utils.findRequiredViewAsType(source, R.id.rl_select_widget_bike, "field 'rlSelectWidgetBike'", RelativeLayout.class);
    target.tagNameLabel = Utils.findRequiredViewAsType(source, R.id.tag_name_label, "field 'tagNameLabel'", TextView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.iv_image, "field 'ivImage'", ImageView.class);
    target.ivShare = Utils.findRequiredViewAsType(source, R.id.iv_share, "field 'ivShare'", ImageView.class);
    // The checkbox is looked up as a MaterialCheckBox, so the layout must use that class under
    // this id.
    target.cbSelect = Utils.findRequiredViewAsType(source, R.id.cb_select, "field 'cbSelect'", MaterialCheckBox.class);
    target.rlBikeItem = Utils.findRequiredViewAsType(source, R.id.rl_bike_item, "field 'rlBikeItem'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    WidgetVehicleAdapter.VehicleViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target first is what makes a repeated unbind detectable.
    this.target = null;

    target.rlSelectWidgetBike = null;
    target.tagNameLabel = null;
    target.ivImage = null;
    target.ivShare = null;
    target.cbSelect = null;
    target.rlBikeItem = null;
  }
}
