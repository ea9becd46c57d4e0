/*
 * Binds group members to rows that show a name, an email, and a green or red dot for whether the
 * member is involved. Tapping an involved member's row closes the rider dialog and centres the map
 * on that member's stored position.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.MapActivity;
import my.com.valletra.fobobike2.models.GroupMember;

import app.document.DialogHelper;
import app.document.UserSession;

public class GroupMemberAdapter extends ArrayAdapter {

    private List members;

    public GroupMemberAdapter(Context context, List objects) {
        // Resource id 0 is passed because getView inflates its own layout.
        super(context, 0, objects);
        members = objects;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The adapter's context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.panel_item_rider, parent, false);
        }

        LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.itemLayout);

        ImageView statusIcon = (ImageView)convertView.findViewById(R.id.statusIcon);
        TextView userName = (TextView)convertView.findViewById(R.id.userName);
        TextView email = (TextView)convertView.findViewById(R.id.email);

        GroupMember member = (GroupMember) getItem(position);

        userName.setText(member.getName());
        email.setText(member.getEmail());

        if (member.isInvolve()) {
            statusIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.icon_w_green_circle));
        } else {
            statusIcon.setImageDrawable(FoboApplication.instance.getDrawable(R.drawable.icon_w_red_circle));
        }


        // A new listener is set on every bind so a recycled row acts for its current position. The
        // member is looked up again in members when the row is clicked, not taken from this bind.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.dismissRiderInvolve();
                if (((GroupMember)members.get(position)).isInvolve()) {
                    boolean sharee = false;
                    // sharee is true when the member's email equals the session's user id.
                    if (((GroupMember)members.get(position)).getEmail().equals(UserSession.getUserId())) {
                        sharee = true;
                    }
                    // Position values are strings parsed to doubles, with longitude passed before
                    // latitude. A missing or non-numeric "long" or "lat" entry throws.
                    MapActivity.centerOnPoint(Double.parseDouble((String)((GroupMember)members.get(position)).getPosition().get("long")), Double.parseDouble((String)((GroupMember)members.get(position)).getPosition().get("lat")), ((GroupMember)members.get(position)).getGroupMemberId(), sharee);
                }
            }
        });

        return convertView;
    }
}
