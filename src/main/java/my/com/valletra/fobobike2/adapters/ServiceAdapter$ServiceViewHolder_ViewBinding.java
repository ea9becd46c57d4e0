package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import n0.a_2;

/**
 * Binding for ServiceViewHolder. It assigns the four views into the holder fields by id.
 */
public class ServiceAdapter$ServiceViewHolder_ViewBinding implements Unbinder {
    private ServiceAdapter.ServiceViewHolder holder;

    public ServiceAdapter$ServiceViewHolder_ViewBinding(ServiceAdapter.ServiceViewHolder serviceViewHolder, View view) {
        this.holder = serviceViewHolder;
        serviceViewHolder.rlServiceItem = (RelativeLayout) a_2.c(view, 2131297255, "field 'rlServiceItem'", RelativeLayout.class);
        serviceViewHolder.tvServiceName = (TextView) a_2.c(view, 2131297537, "field 'tvServiceName'", TextView.class);
        serviceViewHolder.tvServiceData = (TextView) a_2.c(view, 2131297538, "field 'tvServiceData'", TextView.class);
        serviceViewHolder.ivAlarmAlert = (ImageView) a_2.c(view, 2131296726, "field 'ivAlarmAlert'", ImageView.class);
    }

    public void unbind() {
        throw null;
    }
}
