/*
 * ButterKnife view binding for the group ride row holder; its constructor looks up one required
 * TextView in the given row view by resource id.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class GroupRideAdapter$GroupRideViewHolder_ViewBinding implements Unbinder {
    public GroupRideAdapter$GroupRideViewHolder_ViewBinding(GroupRideAdapter$GroupRideViewHolder groupRideViewHolder, View view) {
        // The quoted description names the field in the error ButterKnife raises when the row has
        // no matching view.
        TextView tagGroupNameLabel = (TextView) Utils.findRequiredViewAsType(view, 2131297410, "field 'tagGroupNameLabel'", TextView.class);
        throw null;
    }

    public void unbind() {
        throw null;
    }
}
