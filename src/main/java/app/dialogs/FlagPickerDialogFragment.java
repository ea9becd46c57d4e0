/*
 * Shows a searchable country list in a dialog and records the chosen country name and flag
 * resource id. Two mode flags travel in the arguments and are read back in onCreateDialog. With
 * isFromSetting, confirming saves the country for the current user through DocumentHelper. Without
 * it, the hosting activity is told through OnFlagSelectedListener and the dialog closes.
 * isFromMain turns the no-thanks and close buttons into a save of the marker OPTED-OUT, and sends
 * a successful save to the OnDoneListener instead of the success message.
 */
package app.dialogs;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.IconListAdapter;

import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.UserSession;

import com.google.android.material.color.MaterialColors;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

public class FlagPickerDialogFragment extends DialogFragment {

    private RecyclerView countryList;
    private IconListAdapter countryAdapter;
    /**
     * Country name from the last adapter selection; null until one is made, or OPTED-OUT after
     * no-thanks or close in main mode.
     */
    private String selectedCountry;
    /**
     * -1 means no flag chosen yet; onConfirmClicked and confirmSelection act only when both this
     * and selectedCountry are set.
     */
    private int selectedFlagId = -1;
    private View rootView;
    private boolean isFromSetting = false;
    private boolean isFromMain = false;
    /**
     * Kept only in this field, not in the arguments; run on opt-out and, in main mode, after a
     * successful save.
     */
    private FlagPickerDialogFragment.OnDoneListener optOutCallback;


    private final String tag = this.getClass().getSimpleName();

    public interface OnDoneListener {
        void onDone();
    }
    public interface OnFlagSelectedListener {
        void onCountrySelected(String countryName, int resId);
    }

    /**
     * The two mode flags go into the arguments so onCreateDialog can read them back; the listener
     * is set directly on the instance.
     */
    public static FlagPickerDialogFragment newInstance(boolean isSetting,boolean isFromMain, FlagPickerDialogFragment.OnDoneListener listener) {
        FlagPickerDialogFragment fragment = new FlagPickerDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFromSetting", isSetting);
        args.putBoolean("isFromMain", isFromMain);
        fragment.optOutCallback = listener;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes 90% of the system display width, truncated by the int cast: a 1080 px wide display
     * gives 972 px.
     */
    private int computeDialogWidth() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        double percentageForDialogWidth = 0.9;
        return (int) (displayMetrics.widthPixels * percentageForDialogWidth);
    }

    /**
     * Needs rootView already inflated, so it is called from onCreateDialog after the inflate.
     * Without a context the list gets a layout manager but no adapter.
     */
    private void setupCountryList() {
        countryList = rootView.findViewById(R.id.country_recycler_view);
        countryList.setLayoutManager(new LinearLayoutManager(this.getActivity()));

        Context context = this.getContext();
        if (context != null) {
            IconListAdapter.ItemListener countryItemListener = new IconListAdapter.ItemListener() {
                @Override
                public void onItemSelected(String item, int flagResId) {
                    FlagPickerDialogFragment.this.selectedCountry = item;
                    FlagPickerDialogFragment.this.selectedFlagId = flagResId;
                    // A selection enables the done button and gives it the accent colour
                    AppCompatButton doneButton = rootView.findViewById(R.id.doneButton);
                    doneButton.setEnabled(true);
                    int accentColor = MaterialColors.getColor(rootView, R.attr.primaryAccentColour, Color.BLACK);
                    doneButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));
                }
                // Clearing the selection goes straight to confirmSelection, which acts only if
                // selectedCountry and selectedFlagId still hold an earlier selection.
                @Override
                public void onSelectionCleared() {

                    confirmSelection();
                }
            };

            countryAdapter = new IconListAdapter(context, countryItemListener);
            countryList.setAdapter(countryAdapter);
        }
    }

    /**
     * Shared confirm step. In settings mode it saves and leaves messages to the save callbacks;
     * otherwise it notifies the activity, shows the success message and closes. It does nothing
     * while either selection value is unset.
     */
    private void confirmSelection() {
        if (selectedCountry != null && selectedFlagId != -1) {
            if (isFromSetting) {
                Log.d(tag,"Setting flag = " + isFromSetting);
                saveSelectedFlag();
            } else {
                Log.d(tag,"Selected country: " + selectedCountry + ", Flag ID: " + selectedFlagId);
                // The activity is notified only when it implements OnFlagSelectedListener; other
                // hosts still get the success message.
                if (getActivity() instanceof OnFlagSelectedListener) {
                    ((OnFlagSelectedListener) getActivity()).onCountrySelected(selectedCountry, selectedFlagId);
                }
                DialogHelper.showWarningInfo(getActivity(), getString(R.string.dialog_warning_info_success_title), getString(R.string.dialog_warning_info_flag_change_success_description), null);
                this.dismiss();

            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 2131951618 is the dialog theme style resource
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity(), 2131951618);

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.dialog_flag_picker_layout, null);
        // Without arguments both flags keep their false defaults.
        if(this.getArguments() != null) {
            isFromSetting = this.getArguments().getBoolean("isFromSetting", false);
            isFromMain = this.getArguments().getBoolean("isFromMain", false);
        }
        EditText searchBar = rootView.findViewById(R.id.search_bar);
        AppCompatButton doneButton = rootView.findViewById(R.id.doneButton);
        AppCompatButton noThanksButton = rootView.findViewById(R.id.no_thanks);
        ImageView closeButton = rootView.findViewById(R.id.closeButton);


        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change re-filters the adapter with the whole current text, so deleting
                // everything passes an empty string.
                countryAdapter.filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The done button starts disabled and tinted with the secondary colour until the adapter
        // reports a selection.
        doneButton.setEnabled(false);
        int accentColor = MaterialColors.getColor(rootView, R.attr.secondaryColor, Color.BLACK);
        doneButton.setBackgroundTintList(ColorStateList.valueOf(accentColor));

        doneButton.setOnClickListener(this::onConfirmClicked);
        noThanksButton.setOnClickListener(this::onNoThanksClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        // Called after rootView is set. The search watcher touches countryAdapter only once text
        // changes, by which point this call has created the adapter.
        setupCountryList();

        builder.setView(rootView);

        Dialog dialog = builder.create();

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is sized here because the dialog window exists by onStart; the height wraps
        // the content.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(computeDialogWidth(), ActionBar.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Does nothing without a non-empty user id. Only selectedCountry is sent, not the flag id, so
     * the opt-out path can save OPTED-OUT while the id is still -1.
     */
    private void saveSelectedFlag() {
        String userId = UserSession.getUserId();
        if (userId != null && !userId.isEmpty()) {
            DocumentHelper.saveCountryFlag(userId, selectedCountry, new DocumentHelper.ResultCallback() {
                @Override
                public void onSuccess() {
                    if (FlagPickerDialogFragment.this.getActivity() != null) {
                        // Success work is posted to the activity's UI thread, and skipped entirely
                        // if the fragment is no longer attached.
                        FlagPickerDialogFragment.this.getActivity().runOnUiThread(this::handleSuccess);
                    }
                }

                // The this::handleSuccess above refers to this method of the anonymous callback.
                // It refreshes the stored country and closes the loading dialog. It then either
                // shows success and notifies the activity, or in main mode runs the done callback.
                private void handleSuccess() {
                    Log.d(tag, "Flag saved successfully");
                    DocumentHelper.fetchUserCountry();
                    DialogHelper.dismissLoadingDialog();
                    if(isFromMain == false) {
                        DialogHelper.showWarningInfo(FlagPickerDialogFragment.this.requireContext(), getString(R.string.dialog_warning_info_success_title), getString(R.string.dialog_warning_info_flag_change_success_description), null);
                        if (selectedCountry != null && selectedFlagId != -1) {
                            if (getActivity() instanceof OnFlagSelectedListener) {
                                ((OnFlagSelectedListener) getActivity()).onCountrySelected(selectedCountry, selectedFlagId);
                            }
                        }
                    }else if (optOutCallback != null) {
                        optOutCallback.onDone();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    Log.e(tag, "Error saving flag: " + errorMessage);
                    // An auth failure shows this same title and description; only the
                    // no-connection case uses a different description.
                    DialogHelper.showWarningInfo(FlagPickerDialogFragment.this.requireActivity(), getString(R.string.error_dialog_failed_title), getString(R.string.error_current_username_refresh), null);
                }

                @Override
                public void onAuthFailure() {
                    Log.e(tag, "Token invalid");
                    DialogHelper.showWarningInfo(FlagPickerDialogFragment.this.requireActivity(), getString(R.string.error_dialog_failed_title), getString(R.string.error_current_username_refresh), null);
                }

                @Override
                public void onNoInternetConnection() {
                    Log.e(tag, "No internet connection");
                    DialogHelper.showWarningInfo(FlagPickerDialogFragment.this.requireActivity(), getString(R.string.error_dialog_failed_title), getString(R.string.dialog_warning_info_error_description), null);
                }
            });
        }
    }

    /**
     * In settings mode the dialog stays open and saves only when both selection values are set.
     * Otherwise the activity hears of any complete selection and the dialog closes even with
     * nothing chosen.
     */
    private void onConfirmClicked(View v) {
        if (this.isFromSetting) {
            Log.d(this.tag, "selectedCountryName: " + this.selectedCountry);

            if (this.selectedCountry != null && this.selectedFlagId != -1) {
                this.saveSelectedFlag();
            }
        } else {
            Log.d(this.tag, "selectedCountryName: " + this.selectedCountry);

            if (this.selectedCountry != null && this.selectedFlagId != -1) {
                if (this.getActivity() instanceof FlagPickerDialogFragment.OnFlagSelectedListener) {
                    ((FlagPickerDialogFragment.OnFlagSelectedListener) this.getActivity()).onCountrySelected(this.selectedCountry, this.selectedFlagId);
                }
            }

            this.dismiss();
        }
    }
    /**
     * In main mode opting out is saved as OPTED-OUT instead of closing the dialog. In both modes
     * optOutCallback runs at once, without waiting for the save result.
     */
    private void onNoThanksClicked(View v) {
        if(isFromMain) {
            selectedCountry = "OPTED-OUT";
            saveSelectedFlag();
        }else{
            this.dismiss();
        }
        if (optOutCallback != null) {
            optOutCallback.onDone();
        }
    }

    /**
     * Same steps as onNoThanksClicked.
     */
    private void onCloseClicked(View v) {
        if(isFromMain) {
            selectedCountry = "OPTED-OUT";
            saveSelectedFlag();
        }else{
            this.dismiss();
        }
        if (optOutCallback != null) {
            optOutCallback.onDone();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Non-production builds get a transparent window background; the view returned is the one
        // inflated in onCreateDialog.
        if (!FoboApplication.instance.isProductionBuild()) {
            if (this.getDialog() != null && this.getDialog().getWindow() != null) {
                this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        return rootView;
    }
}
