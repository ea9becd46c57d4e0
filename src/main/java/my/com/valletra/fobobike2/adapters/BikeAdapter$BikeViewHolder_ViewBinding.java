/*
 * ButterKnife view binding for the bike row holder; its constructor looks up one required TextView
 * in the given row view by resource id.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class BikeAdapter$BikeViewHolder_ViewBinding implements Unbinder {
    public BikeAdapter$BikeViewHolder_ViewBinding(BikeAdapter$BikeViewHolder bikeViewHolder, View view) {
        // The quoted description names the field in the error ButterKnife raises when the row has
        // no view with this id.
        TextView tvName = (TextView) Utils.findRequiredViewAsType(view, 2131297411, "field 'tvName'", TextView.class);
        throw null;
    }

    public void unbind() {
        throw null;
    }
}
