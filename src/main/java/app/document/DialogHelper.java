package app.document;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import app.dialogs.AbnormalPressureDialog;
import app.dialogs.ActionSheetDialog;
import app.dialogs.AddServiceDialog;
import app.dialogs.ChartDialog;
import app.dialogs.ChoiceDialog;
import app.dialogs.CommentDialog;
import app.dialogs.ConfirmDialog;
import app.dialogs.FlagPickerDialogFragment;
import app.dialogs.GraphDialog;
import app.dialogs.GroupMembersDialog;
import app.dialogs.InfoDialog;
import app.dialogs.InputDialog;
import app.dialogs.LabelDialog;
import app.dialogs.LayoutDialog;
import app.dialogs.MessageDialog;
import app.dialogs.MessageDialogFragment;
import app.dialogs.PressureRangeDialog;
import app.dialogs.PressureSettingsDialogFragment;
import app.dialogs.PressureSpecDialog;
import app.dialogs.ProgressDialog;
import app.dialogs.RateAppDialog;
import app.dialogs.ReportIssueDialog;
import app.dialogs.RingtoneDialog;
import app.dialogs.SelectionDialogFragment;
import app.dialogs.ShareDialogFragment;
import app.dialogs.TireActionDialog;
import app.dialogs.ThemePickerDialog;
import app.dialogs.UnitsDialog;
import androidx.appcompat.app.AppCompatActivity;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.NewSensorActivity;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Service;

/**
 * Helper utility for managing and displaying dialogs in the application context.
 */
public abstract class DialogHelper {

    // Cache of dialog fragment reference
    private static androidx.fragment.app.DialogFragment currentDialog;

    /**
     * Display action dialog
     */
    public static void showActionDialog(Context context, String title, int packageId, ChoiceDialog.ChoiceListener listener) {
        // Every show method follows the same order: handle the previous dialog, build the new one,
        // store it in the single static slot, then show it inside a try. If showing fails,
        // currentDialog still holds the new, unshown instance.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            // The old dialog is handled in its own try, so a failure there never blocks the new
            // dialog. The reference is not cleared here; the assignment below overwrites it.
            try {
                // dismiss is called without a isAdded() check, so it also runs on a dialog that was already
                // closed or never shown. Any exception is only printed.
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ChoiceDialog.newInstance(title, packageId, listener);
        currentDialog.setCancelable(true);

        try {
            // The AppCompatActivity cast is inside the try. A context of any other type ends in a
            // caught ClassCastException and nothing is shown, while currentDialog already points
            // at the new instance.
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "ActionDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display add service dialog
     */
    public static void showAddServiceDialog(Context context, boolean cancelable, Service service,
                                            AddServiceDialog.OnServiceAddedListener listener) {
        // A null context returns before anything changes, so currentDialog keeps the previous
        // dialog.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = AddServiceDialog.newInstance(cancelable, service, listener);
        // The cancelable argument goes only to newInstance. setCancelable is set to false here whatever value
        // is passed.
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "AddServiceDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display advertisement dialog
     */
    public static void showAdvertiseDialog(Context context, String title, String message, boolean showPositiveButton,
                                           boolean showNegativeButton, String dialogType,
                                           MessageDialogFragment.OnResultListener listener) {
        // Both button flags and dialogType go straight to MessageDialogFragment; this helper reads
        // none of them.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = MessageDialogFragment.newInstance(
                title, message, showPositiveButton, showNegativeButton, dialogType, listener
        );
        currentDialog.setCancelable(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "AdvertiseDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display flag assignment dialog
     */
    public static void showAssignFlagDialog(Context context, Boolean foster, Boolean rotate,
                                            FlagPickerDialogFragment.OnDoneListener listener) {
        // foster and rotate are boxed Booleans passed through unchanged, so a null reaches the
        // fragment as null.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = FlagPickerDialogFragment.newInstance(foster, rotate, listener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "AssignFlagDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display bike action dialog
     */
    public static void showBikeActionDialog(Context context, String bikeId, String bikeName,
                                            String bikeImage, boolean isDefault, PressureSettingsDialogFragment.PressureChangeListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = PressureSettingsDialogFragment.newInstance(
                bikeId, bikeName, bikeImage, isDefault, listener
        );
        currentDialog.setCancelable(true);

        try {
            // This method casts to NewSensorActivity, not AppCompatActivity, so it only shows from that
            // activity. From any other context the cast fails inside the try and nothing appears.
            // The tag is shared with showBikeAction.
            currentDialog.show(
                    ((NewSensorActivity) context).getSupportFragmentManager(),
                    "BikeActionDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display change abnormal pressure dialog
     */
    public static void showChangeAbnormalPressure(Context context,
                                                  DialogInterface.OnClickListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create dialog
        currentDialog = AbnormalPressureDialog.newInstance(listener);
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "ChangeAbnormalPressureDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display confirmation dialog
     */
    public static void showConfirmDialog(Context context, String title, String message, String leftBtnText,
                                         String rightBtnText, DialogInterface.OnClickListener leftListener,
                                         DialogInterface.OnClickListener rightListener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create dialog
        currentDialog = ConfirmDialog.newInstance(
                title, message, leftBtnText, rightBtnText, leftListener, rightListener
        );
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "ConfirmDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display edit text dialog
     */
    public static void showEditTextDialog(Context context, String title, String message, String leftBtnText,
                                          String rightBtnText, DialogInterface.OnClickListener leftListener,
                                          DialogInterface.OnClickListener rightListener,
                                          InputDialog.InputCallback inputListener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = InputDialog.newInstance(
                title, message, leftBtnText, rightBtnText, leftListener, rightListener, inputListener
        );
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "EditTextDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display feedback dialog
     */
    public static void showFeedbackDialog(Context context, DialogInterface.OnClickListener leftListener,
                                          DialogInterface.OnClickListener rightListener,
                                          CommentDialog.CommentCallback commentListener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = CommentDialog.newInstance(leftListener, rightListener, commentListener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "FeedbackDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display group event dialog
     */
    public static void showGroupEventDialog(Context context, String title, String message, String firstOption,
                                            String secondOption, String thirdOption,
                                            ActionSheetDialog.ActionSheetCallback listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ActionSheetDialog.newInstance(
                title, message, firstOption, secondOption, thirdOption, listener
        );
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "GroupEventDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display info dialog
     */
    public static void showInfoDialog(Context context, int infoType, String title, String message,
                                      String buttonText, InfoDialog.InfoCallback listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = InfoDialog.newInstance(infoType, title, message, buttonText, listener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "InfoDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss any currently displayed confirmation dialog
     */
    public static void dismissConfirmDialog() {
        // Only this method and showWarningInfo ever set currentDialog to null. The other dismiss
        // methods leave the closed dialog in the slot, so instanceof checks and the setLoading
        // methods still see it.
        if (currentDialog != null && currentDialog instanceof ConfirmDialog) {
            // dismissAllowingStateLoss runs only when isAdded() is true. Otherwise a warning is logged, and the reference is
            // cleared below in both cases.
            if (currentDialog.isAdded()) {
                try {
                    currentDialog.dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.w("DialogHelper", "ConfirmDialog not added to FragmentManager.");
            }
            // Clearing here makes a second call a no-op, because the null check above then fails.
            currentDialog = null;
        }
    }

    /**
     * Dismiss currently displayed share dialog
     */
    public static void dismissShareDialog() {
        // The instanceof check limits each dismiss method to its own dialog type. If a later show
        // call replaced the dialog with another type, the call does nothing.
        if (currentDialog != null && currentDialog instanceof ShareDialogFragment) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed edit text dialog
     */
    public static void dismissEditTextDialog() {
        if (currentDialog != null && currentDialog instanceof InputDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed feedback dialog
     */
    public static void dismissFeedbackDialog() {
        if (currentDialog != null && currentDialog instanceof CommentDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed group event dialog
     */
    public static void dismissGroupEventDialog() {
        if (currentDialog != null && currentDialog instanceof ActionSheetDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed loading dialog
     */
    public static void dismissLoadingDialog() {
        // This dismiss uses dismissAllowingStateLoss instead of dismiss, the same call showLoadingDialog uses when replacing
        // a dialog. It leaves currentDialog set, so setLoadingProgress keeps targeting the closed
        // instance.
        if (currentDialog != null && currentDialog instanceof ProgressDialog) {
            try {
                currentDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed measurement picker dialog
     */
    public static void dismissMeasurementPicker() {
        if (currentDialog != null && currentDialog instanceof UnitsDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed New Sensor graph dialog
     */
    public static void dismissNewSensorGraph() {
        if (currentDialog != null && currentDialog instanceof ChartDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss currently displayed rider involve dialog
     */

    public static void dismissRiderInvolve() {
        if (currentDialog != null && currentDialog instanceof GroupMembersDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dismiss Sensor Graph dialog
     */
    public static void dismissSensorGraph() {
        if (currentDialog != null && currentDialog instanceof GraphDialog) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a MessageDialog with the given title and content. The previous dialog is replaced
     * through the isAdded/dismissAllowingStateLoss path rather than dismiss, and the new one is shown only from a
     * FragmentActivity.
     */
    public static void showWarningInfo(Context context, String title, String content,
                                       DialogInterface.OnClickListener dismissCallback) {
        if (context == null) return;

        // Dismiss and clear any existing dialog
        if (currentDialog != null) {
            try {
                // dismissAllowingStateLoss runs only when isAdded() is true. The reference is then cleared either way. If dismissAllowingStateLoss
                // throws, the clear is skipped, but the assignment below overwrites the reference
                // anyway.
                if (currentDialog.isAdded()) {
                    currentDialog.dismissAllowingStateLoss();
                }
                currentDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = MessageDialog.newInstance(content, title, dismissCallback);
        currentDialog.setCancelable(false);

        try {
            // A context that is not a FragmentActivity shows nothing and raises nothing, but
            // currentDialog still holds the new MessageDialog.
            if (context instanceof FragmentActivity) {
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                // When fm.isStateSaved() is true, show is never called; only the warning below is logged.
                if (!fm.isStateSaved()) {
                    currentDialog.show(fm, "WarningInfoDialog");
                } else {
                    Log.w("DialogHelper", "Cannot show WarningInfoDialog: FragmentManager state already saved");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismiss Warning Info dialog
     */
    public static void dismissWarningInfo() {
        // Unlike dismissConfirmDialog, this leaves currentDialog set, so a repeated call checks
        // isAdded() on the same instance again.
        if (currentDialog != null && currentDialog instanceof MessageDialog) {
            if (currentDialog.isAdded()) {
                try {
                    currentDialog.dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.w("DialogHelper", "WarningInfoDialog not added to FragmentManager.");
            }
        }
    }

    /**
     * Display new app dialog
     */
    public static void showNewAppDialog(Context context, Boolean ratedByUser) {
        // ratedByUser is a boxed Boolean passed through unchanged, so null is possible.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            // The previous dialog is handled here, but currentDialog keeps pointing at it
            // afterwards. The new dialog below lives only in a local variable.
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        DialogFragment dialog = RateAppDialog.createForMain(ratedByUser);
        dialog.setCancelable(true);

        try {
            dialog.show(
                    ((AppCompatActivity) context).getFragmentManager(),
                    "NewAppDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display new sensor graph dialog
     */
    public static void showNewSensorGraph(Context context, String title, List lineChartData, List lineChartData2,
                                          List lineChartData3, String description, DialogInterface.OnClickListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ChartDialog.createWithData(
                title, description, lineChartData, lineChartData2, lineChartData3, listener
        );
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "NewSensorGraphDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Show pressure input dialog
     * @param context Current context
     * @param presetPosition Preset selection position
     * @param systemDefault System default pressure value
     * @param initialValue Initial value to display
     * @param title Dialog title
     * @param listener Listener for pressure selection
     */
    public static void showPressurePicker(Context context, int presetPosition, int systemDefault,
                                          int initialValue, String title, PressureRangeDialog.PressureRangeListener listener) {
        // The three int values are forwarded unchanged. No range or ordering check is done here.
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = PressureRangeDialog.newInstance(
                presetPosition, systemDefault, initialValue, title, listener
        );
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "PressurePickerDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display pressure setting dialog
     */
    public static void showPressureSetting(Context context, String serviceName) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = PressureSpecDialog.newInstance(serviceName);
        currentDialog.setCancelable(true);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "PressureSettingDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display report submission dialog
     */
    public static void showReportIssue(Context context, String reportType, boolean isTroubleshoot,
                                       ReportIssueDialog.ReportSubmitListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ReportIssueDialog.newInstance(reportType, isTroubleshoot, listener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "ReportIssueDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display rider involvement selection dialog
     */
    public static void showRiderInvolve(Context context, String title) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = GroupMembersDialog.newInstance(title);
        currentDialog.setCancelable(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "RiderInvolveDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display ringtone dialog
     */
    public static void showRingtone(Context context, RingtoneDialog.RingtoneListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = RingtoneDialog.newInstance(listener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "RingtoneDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display rotate sensor dialog
     */
    public static void showRotateSensor(Context context, String title, String description,
                                        LabelDialog.LabelListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = LabelDialog.newInstance(title, description, listener);
        currentDialog.setCancelable(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "RotateSensorDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display sensor action dialog
     */
    public static void showBikeAction(Context context, int wheelPosition, String wheelName,
                                      int modePosition, int degreePosition, String foster, boolean isRight) {
        // Logged at error level on every call, before the null check, so it also appears for a
        // null context.
        Log.e("checkk", "showSensorActionDialog: " );
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = TireActionDialog.newInstance(
                wheelPosition, wheelName, modePosition, degreePosition, foster, isRight
        );
        currentDialog.setCancelable(true);

        try {
            // Casts to NewSensorActivity like showBikeActionDialog and reuses the
            // "BikeActionDialog" tag. Both dialog kinds can therefore only be shown from that
            // activity.
            currentDialog.show(
                    ((NewSensorActivity) context).getSupportFragmentManager(),
                    "BikeActionDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display sensor graph dialog
     */
    public static void showSensorGraph(Context context, String title, String message,
                                       DialogInterface.OnClickListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = GraphDialog.newInstance(title, message, listener);
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "SensorGraphDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display theme colour dialog
     */
    public static void showThemeColour(Context context, ThemePickerDialog.ThemeListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ThemePickerDialog.newInstance(listener);
        currentDialog.setCancelable(false);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "ThemeColourDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display bike grid dialog
     */
    public static void showBikeGrid(Context context, boolean isDestinationScreen,
                                    SelectionDialogFragment.OnSelectionListener listener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = SelectionDialogFragment.newInstance(listener, isDestinationScreen);
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "BikeGridDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display measurement picker dialog
     * @param context Current context
     * @param measurementListener Listener for measurement change callbacks
     */
    public static void showMeasurementPicker(Context context, UnitsDialog.UnitsListener measurementListener) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = UnitsDialog.createWithListener(measurementListener);
        currentDialog.setCancelable(false);
        currentDialog.setRetainInstance(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "MeasurementPickerDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display map marker info dialog
     */
    public static void showMapMarkerInfo(Context context) {
        if (context == null) return;

        // Clear any existing dialog
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = LayoutDialog.newInstance();
        currentDialog.setCancelable(true);

        try {
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "MapMarkerInfo"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display loading progress indicator
     */
    public static void showLoadingDialog(Context context, String title, String message) {
        // A null context fails this instanceof check and returns at the else branch below, as does
        // any non-Activity context. A finishing or destroyed activity is rejected before the old
        // dialog is touched.
        if (context instanceof android.app.Activity) {
            android.app.Activity activity = (android.app.Activity) context;
            // Check if the activity is in a valid state (NOT finishing or destroyed)
            if (activity.isFinishing() || activity.isDestroyed()) {
                Log.w("DialogHelper", "Activity is not active. Cannot show LoadingDialog.");
                return;
            }
        } else {
            // This return happens silently, unlike the finishing or destroyed case, which logs a
            // warning.
            return;
        }

        // Dismiss any existing dialog
        if (currentDialog != null) {
            try {
                // The old dialog is closed through the isAdded/dismissAllowingStateLoss path, as in showWarningInfo,
                // and so is a loading dialog whose show is still pending, so that a second loading dialog shown in
                // the same task does not leave the first one up. currentDialog is overwritten just below.
                if (currentDialog.isAdded() || currentDialog instanceof ProgressDialog) {
                    currentDialog.dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Create and show new dialog
        currentDialog = ProgressDialog.newInstance(title, message);
        currentDialog.setCancelable(false);

        try {
            // An Activity that is not an AppCompatActivity passes the checks above but fails this cast.
            // The catch swallows it and nothing appears, yet currentDialog already holds the
            // ProgressDialog, so later progress updates still reach that unshown instance.
            currentDialog.show(
                    ((AppCompatActivity) context).getSupportFragmentManager(),
                    "LoadingDialog"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update the progress shown by the loading dialog
     */
    public static void setLoadingProgress(int current, int total) {
        // Does nothing unless the tracked dialog is a ProgressDialog. Once any other show call
        // replaces it, progress updates are silently dropped. current and total are passed as
        // given, with no range check here.
        if (currentDialog != null && currentDialog instanceof ProgressDialog) {
            ProgressDialog typedDialog = (ProgressDialog) currentDialog;
            typedDialog.updateProgress(current, total);
        }
    }

    /**
     * Update just the message in the loading dialog
     */
    public static void setLoadingMessage(String message) {
        // Uses the same guard as setLoadingProgress, so a message sent after the loading dialog
        // was replaced is dropped.
        if (currentDialog != null && currentDialog instanceof ProgressDialog) {
            ProgressDialog typedDialog = (ProgressDialog) currentDialog;
            typedDialog.setMessage(message);
        }
    }

    /**
     * Shows the pressure settings of one bike, with the toggles its listener is told of.
     */
    public static void showPressureSettingsDialog(Context context, String bikeId, String bikeName, String bikeTypeName,
                                                  boolean isSharee, PressureSettingsDialogFragment.PressureChangeListener listener) {
        replaceCurrentDialog(context, PressureSettingsDialogFragment.newInstance(bikeId, bikeName, bikeTypeName, isSharee, listener),
                true, "PressureSettingsDialog");
    }

    /**
     * Shows the share dialog for a group ride, titled with the ride's name.
     */
    public static void showShareDialog(Context context, String groupId) {
        GroupRide ride = GroupRide.getInstance(groupId);
        Bundle args = new Bundle();
        args.putString("title", ride != null && ride.getName() != null ? ride.getName() : "");
        args.putString("bikeId", groupId);
        args.putString("bikeKey", "");
        args.putBoolean("isSharee", false);
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(args);
        replaceCurrentDialog(context, dialog, true, "ShareDialog");
    }

    /**
     * Asks whether to stop riding in the event; Leave closes the screen.
     */
    public static void showLeaveDialog(final Activity activity) {
        showConfirmDialog(activity, activity.getString(R.string.text_alert),
                activity.getString(R.string.member_group_event_stop_confirm),
                activity.getString(R.string.text_leave), activity.getString(R.string.text_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }, null);
    }

    /**
     * Closes the dialog in front when the user could have closed it anyway, that is when it is
     * cancelable.
     */
    public static void dismissDismissibleDialog() {
        if (currentDialog != null && currentDialog.isCancelable()) {
            try {
                currentDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentDialog = null;
        }
    }

    /**
     * Closes the dialog in front, then shows the new one from a FragmentActivity and keeps it as
     * the one in front.
     */
    private static void replaceCurrentDialog(Context context, androidx.fragment.app.DialogFragment dialog,
                                             boolean cancelable, String tag) {
        if (!(context instanceof FragmentActivity)) return;

        if (currentDialog != null) {
            try {
                currentDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        currentDialog = dialog;
        currentDialog.setCancelable(cancelable);

        try {
            currentDialog.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
