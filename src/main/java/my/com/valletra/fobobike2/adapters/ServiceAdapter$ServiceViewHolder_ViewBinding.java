/*
 * ButterKnife view binding for ServiceAdapter rows: the constructor keeps the holder and fills its
 * four view fields from the inflated row, each by resource id and expected type. ServiceViewHolder
 * triggers it through ButterKnife.bind in its own constructor, so the fields are set before the
 * holder's bind method reads them.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class ServiceAdapter$ServiceViewHolder_ViewBinding implements Unbinder {
    private ServiceAdapter.ServiceViewHolder holder;

    public ServiceAdapter$ServiceViewHolder_ViewBinding(ServiceAdapter.ServiceViewHolder serviceViewHolder, View view) {
        this.holder = serviceViewHolder;
        // Each lookup fails with the quoted field description if the row has no view of that id or
        // the view is of another type.
        serviceViewHolder.rlServiceItem = (RelativeLayout) Utils.findRequiredViewAsType(view, 2131297255, "field 'rlServiceItem'", RelativeLayout.class);
        serviceViewHolder.tvServiceName = (TextView) Utils.findRequiredViewAsType(view, 2131297537, "field 'tvServiceName'", TextView.class);
        serviceViewHolder.tvServiceData = (TextView) Utils.findRequiredViewAsType(view, 2131297538, "field 'tvServiceData'", TextView.class);
        serviceViewHolder.ivAlarmAlert = (ImageView) Utils.findRequiredViewAsType(view, 2131296726, "field 'ivAlarmAlert'", ImageView.class);
    }

    public void unbind() {
        throw null;
    }
}
