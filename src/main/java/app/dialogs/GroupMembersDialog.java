/*
 * Shows one group's members in a dialog, with a summary of how many of them are stale. newInstance
 * stores the group id in the arguments, and onCreate reads it back before onCreateDialog inflates
 * the layout, shows a zero summary and starts a load. loadMembersFromServer shows a loading view
 * and asks DocumentHelper for the group's profile. Only on success does showMembers read the
 * locally listed members, filter them to this group and refill the list and summary; every other
 * outcome just reveals the list as it was. onStart sizes the window once the dialog exists.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Date;

import adapters.GroupMemberAdapter;
import app.document.DocumentHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupMember;

public class GroupMembersDialog extends DialogFragment {

    /**
     * Read from the arguments in onCreate, which runs before onCreateDialog, and compared with
     * each member's group id in showMembers.
     */
    private String groupId;
    private ListView membersList;
    private TextView summaryText;
    private ImageView closeButton;
    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    /**
     * Both counters are reset and recounted on each successful load, so until the first load
     * finishes the summary shows them as zero.
     */
    int staleCount = 0;
    int memberCount = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.DialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View dialog =
                inflater.
                        inflate(R.layout.view_members_list, null, true);

        loadingLayout = dialog.findViewById(R.id.loading_layout);
        contentLayout = dialog.findViewById(R.id.content_layout);
        membersList = dialog.findViewById(R.id.members_list);
        summaryText = dialog.findViewById(R.id.summary_text);
        // The summary is filled with the zero counts here so it is not blank while the first load
        // runs; the format takes the stale count first, then the total.
        summaryText.setText(String.format(getString(R.string.dayslogged_summary), String.valueOf(staleCount), String.valueOf(memberCount)));
        closeButton = dialog.findViewById(R.id.close_button);

        loadMembersFromServer();

        // Pressing this button resets the view to its loading state and fetches the members again,
        // the same way the first load does.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                membersList.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                loadMembersFromServer();
            }
        });

        dialogBuilder.setView(dialog);
        dialogBuilder.setTitle(getString(R.string.party_members));
        return dialogBuilder.create();
    }

    private void loadMembersFromServer() {
        membersList.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);

        // Only onSuccess rebuilds the list. The four other outcomes hide the loading view and show
        // whatever adapter the list already had, which on the first load is none, and show no
        // message.
        DocumentHelper.getGroupRideProfile(groupId, new DocumentHelper.GroupRideCallback() {
            @Override
            public void onSuccess() {
                showMembers();
            }

            @Override
            public void onNoInternetConnection() {
                membersList.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String message) {
                membersList.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onForbidden() {
                membersList.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }

            @Override
            public void onNotFound() {
                membersList.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside production builds the dialog window's background is made transparent.
        if(!FoboApplication.instance.isProductionBuild()) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return getView();
    }

    /**
     * Rebuilds the adapter from GroupMember.listBy(), keeping members whose group id equals
     * groupId and skipping null members and members with no group id. Every kept member adds to
     * memberCount, but only involved ones are checked for staleness.
     */
    private void showMembers() {
        ArrayList<GroupMember> theMembers = new ArrayList<>();
        staleCount = 0;
        memberCount = 0;

        for (GroupMember member : GroupMember.listBy()) {
            if(member != null && member.getGroupId() != null) {
                if (member.getGroupId().equals(groupId)) {
                    if (member.isInvolve()) {
                        // Now in seconds minus the last-seen timestamp, floored to whole minutes:
                        // with now 1000 and last seen 640 the gap is 360 / 60 = 6 and counts,
                        // while last seen 700 gives 5 and does not. A timestamp ahead of now gives
                        // a negative gap and is never stale.
                        long currentTime = new Date().getTime() / 1000;
                        long lastSeenTime = member.getLastSeenTimestamp();
                        long difference = (currentTime - lastSeenTime) / 60;
                        // members not seen for more than five minutes count as stale
                        if (difference > 5) {
                            staleCount++;
                        }
                    }
                    theMembers.add(member);
                    memberCount++;
                }
            }
        }

        summaryText.setText(String.format(getString(R.string.dayslogged_summary), String.valueOf(staleCount), String.valueOf(memberCount)));

        GroupMemberAdapter memberAdapter = new GroupMemberAdapter(getActivity(), theMembers);
        membersList.setAdapter(memberAdapter);
        membersList.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }
    
    /**
     * The id goes under the "groupId" key, which onCreate reads back, also when the system
     * recreates the fragment from its arguments.
     */
    public static GroupMembersDialog newInstance(String gid) {
        GroupMembersDialog fragment = new GroupMembersDialog();
        Bundle args = new Bundle(1);
        args.putString("groupId", gid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance.
        groupId = getArguments().getString("groupId");
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, and then the layout step
        // is skipped.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            int width = dialogWidth();
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
        }
    }

    private int dialogWidth() {
        // Takes the full screen width from the system resources, scales it to 90% and truncates,
        // so 1080 px gives 972.
        return (int) ((double)(Resources.getSystem().getDisplayMetrics().widthPixels) * 0.9);
    }
}
