/*
 * ButterKnife view binding for SupportCaseAdapter rows: the constructor keeps the holder and fills
 * its id, title, content and row container fields from the inflated row by resource id and
 * expected type. It runs through ButterKnife.bind in the holder's constructor, before bind uses
 * those fields.
 */
package my.com.valletra.fobobike2.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

public class SupportCaseAdapter$SupportCaseViewHolder_ViewBinding implements Unbinder {
    private SupportCaseAdapter.SupportCaseViewHolder holder;

    public SupportCaseAdapter$SupportCaseViewHolder_ViewBinding(SupportCaseAdapter.SupportCaseViewHolder supportCaseViewHolder, View view) {
        this.holder = supportCaseViewHolder;
        // Each lookup fails with the quoted field description when the row lacks that view or it
        // has another type.
        supportCaseViewHolder.tvId = (TextView) Utils.findRequiredViewAsType(view, 2131297621, "field 'tvId'", TextView.class);
        supportCaseViewHolder.tvTitle = (TextView) Utils.findRequiredViewAsType(view, 2131297629, "field 'tvTitle'", TextView.class);
        supportCaseViewHolder.tvContent = (TextView) Utils.findRequiredViewAsType(view, 2131297620, "field 'tvContent'", TextView.class);
        supportCaseViewHolder.rlItem = (RelativeLayout) Utils.findRequiredViewAsType(view, 2131297217, "field 'rlItem'", RelativeLayout.class);
    }

    public void unbind() {
        throw null;
    }
}
