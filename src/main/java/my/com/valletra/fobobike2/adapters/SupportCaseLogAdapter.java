/*
 * Displays a support case's message log as a chat with a date header above the first message of
 * each day. Entries flagged "admin" go on the left with a sender name, and the others go on the
 * right; each has its time and an optional image attachment. Before every bind the adapter
 * rebuilds the set of already-headed days from the earlier rows, and then the holder draws one
 * entry. Attachments are read from the app's external files dir. A missing one shows a warning
 * icon. Tapping it runs the helper's version check and, on a match, downloads, saves and shows the
 * image, dropping any result that arrives after the holder has moved to another entry.
 */
package my.com.valletra.fobobike2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.VolleyRequestHelper;

public class SupportCaseLogAdapter extends RecyclerView.Adapter {

    private static final String TAG = "SupportCaseLogAdapter";

    private Context context;
    private List<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * Both formats use the device's default locale and time zone, so headers and times follow the
     * device settings.
     */
    private DateFormat dateFormat =  new SimpleDateFormat("d MMMM yyyy");
    private DateFormat timeFormat =  new SimpleDateFormat("HH:mm");
    /**
     * Formatted days that already have a header. It is rebuilt from the earlier rows before each
     * row binds, so the first row of each day gets the header.
     */
    private List<String> logDates = new ArrayList<>();
    /**
     * Fixed at construction, so "Today" means the day the adapter was created.
     */
    private String todayDate;
    private boolean loaded = false;

    /**
     * The caller's list object is kept as is, and updateAdapter later clears and refills this same
     * list.
     */
    public SupportCaseLogAdapter(Context context, List<HashMap<String, Object>> items) {
        this.context = context;
        this.items = items;
        this.todayDate = dateFormat.format(new Date());
    }

    public class SupportCaseLogViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_date)
        TextView tvDate;
        @BindView(R.id.tv_left_sender)
        TextView tvLeftSender;
        @BindView(R.id.tv_left_content)
        TextView tvLeftContent;
        @BindView(R.id.tv_left_time)
        TextView tvLeftTime;
        @BindView(R.id.iv_left_attachment)
        ImageView ivLeftAttachment;
        @BindView(R.id.tv_right_content)
        TextView tvRightContent;
        @BindView(R.id.tv_right_time)
        TextView tvRightTime;
        @BindView(R.id.iv_right_attachment)
        ImageView ivRightAttachment;
        @BindView(R.id.rl_left)
        LinearLayout rlLeft;
        @BindView(R.id.rl_right)
        LinearLayout rlRight;
        // Keeps the pending download target reachable, since Picasso holds it weakly.
        private Target attachmentTarget;
        // The entry this holder currently shows.
        private HashMap<String, Object> boundLog;

        public SupportCaseLogViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public void bind(HashMap<String, Object> log) {
            Log.e(TAG, "bind: log = " + log.entrySet());
            boundLog = log;

            // Every part is reset before being set, because a recycled holder still shows the
            // previous entry's side, header and attachment.
            rlLeft.setVisibility(View.GONE);
            rlRight.setVisibility(View.GONE);
            tvDate.setVisibility(View.GONE);

            // The "time" value must be a boxed Long of seconds and "admin" a Boolean; any other
            // type or a missing key throws here. The label comes back empty when bindCaseLog's
            // rebuilt logDates already holds this day.
            String caseDate = formatDateLabel((long) log.get("time"));
            if (!caseDate.isEmpty()) {
                tvDate.setText(caseDate);
                tvDate.setVisibility(View.VISIBLE);
            }

            boolean isAdminCase = (boolean) log.get("admin");
            if (isAdminCase) {
                rlLeft.setVisibility(View.VISIBLE);

                tvLeftContent.setText(String.valueOf(log.get("content")));
                // Seconds times 1000 gives the milliseconds Date expects; for example 90 becomes
                // 90000.
                tvLeftTime.setText(timeFormat.format(new Date(((long) log.get("time")) * 1000)));
                tvLeftSender.setText(String.valueOf(log.get("from")));

                ivLeftAttachment.setVisibility(View.GONE);
                String attachment = String.valueOf(log.get("attachment"));
                String filename = String.valueOf(log.get("filename"));
                // An empty attachment string keeps the image hidden. Otherwise the icon shows and
                // loadAttachmentImage fills it.
                if (!attachment.isEmpty()) {
                    ivLeftAttachment.setVisibility(View.VISIBLE);
                    loadAttachmentImage(ivLeftAttachment, tvLeftContent, filename, attachment);
                }

            } else {
                rlRight.setVisibility(View.VISIBLE);

                tvRightContent.setText(String.valueOf(log.get("content")));
                tvRightTime.setText(timeFormat.format(new Date(((long) log.get("time")) * 1000)));

                ivRightAttachment.setVisibility(View.GONE);
                String attachment = String.valueOf(log.get("attachment"));
                String filename = String.valueOf(log.get("filename"));
                if (!attachment.isEmpty()) {
                    ivRightAttachment.setVisibility(View.VISIBLE);
                    loadAttachmentImage(ivRightAttachment, tvRightContent, filename, attachment);
                }
            }
        }


        // Downloads the attachment and stores it under the app's external files dir
        private void saveAttachmentImage(final ImageView imageView, final TextView tvView, final String attachmentName, final String attachmentUrl) {
            // Captured now so the callbacks can tell, through showIfStillBound, whether the holder
            // was rebound while the download ran.
            final HashMap<String, Object> log = boundLog;
            attachmentTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    FileOutputStream out = null;
                    // Saving goes through the same directory check as loading. A name that
                    // resolves outside the dir shows the warning icon, and nothing is written.
                    final File target = resolveAttachmentFile(attachmentName);
                    if (target == null) {
                        showIfStillBound(log, imageView, tvView, null, attachmentName, attachmentUrl, false);
                        return;
                    }
                    try {
                        out = new FileOutputStream(target);
                        // PNG is lossless, so the quality argument has no effect.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        File file = target;
                        // The image is shown from the saved file, so the enlarge dialog and later
                        // binds read the same copy.
                        if (file.exists()) {
                            showIfStillBound(log, imageView, tvView, file, attachmentName, attachmentUrl, true);
                        } else {
                            showIfStillBound(log, imageView, tvView, null, attachmentName, attachmentUrl, false);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        showIfStillBound(log, imageView, tvView, null, attachmentName, attachmentUrl, false);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }

                @Override
                public void onPrepareLoad(Drawable errorDrawable) {
                    // Picasso calls this before the load begins, so the warning icon stays until a
                    // result arrives.
                    showAttachmentImage(imageView, tvView, null, attachmentName, attachmentUrl, false);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    Log.e(TAG, "OnBitmapFailed Exception: " + e.getMessage());
                    showIfStillBound(log, imageView, tvView, null, attachmentName, attachmentUrl, false);
                }
            };
            // Picasso decodes off the main thread and calls the Target back on the main thread, so
            // the callbacks may touch the views.
            Picasso.get().load(attachmentUrl).into(attachmentTarget);
        }

        // Shows the result only if this holder still shows the given entry
        private void showIfStillBound(HashMap<String, Object> log, ImageView imageView, TextView tvView, File file, String fileName, String fileUrl, boolean fromCache) {
            // This is a reference comparison, not equals. Example: a download started for entry X
            // ends after the holder was rebound to Y. boundLog is then Y, so the old image is
            // dropped and Y's row is left alone.
            if (boundLog == log) {
                showAttachmentImage(imageView, tvView, file, fileName, fileUrl, fromCache);
            }
        }

        private void loadAttachmentImage(final ImageView imageView, final TextView tvView, final String attachmentName, final String attachmentUrl) {
            Log.e(TAG, "loadAttachmentImage: attachmentName = " + attachmentName + ", attachmentUrl = " + attachmentUrl);

            // No download starts here. A missing or out-of-dir file shows the warning icon, and
            // the download begins only when that icon is tapped.
            if (attachmentName != null && !attachmentName.equals("")) {
                File file = resolveAttachmentFile(attachmentName);
                if (file != null && file.exists()) {
                    showAttachmentImage(imageView, tvView, file, attachmentName, attachmentUrl, true);
                } else {
                    showAttachmentImage(imageView, tvView, null, attachmentName, attachmentUrl, false);
                }
            } else {
                showAttachmentImage(imageView, tvView, null, attachmentName, attachmentUrl, false);
            }
        }

        private void retryAttachmentDownload(final ImageView imageView, final TextView tvView, final String attachmentName, final String attachmentUrl) {
            // The captured entry lets the callback skip all work if the holder was rebound while
            // the version check ran.
            final HashMap<String, Object> log = boundLog;
            VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new VolleyRequestHelper.BooleanCallback() {
                @Override
                public void onVersionChecked(boolean versionMatched) {
                    // Nothing happens unless the check reports a match.
                    if (versionMatched && boundLog == log) {
                        File file = resolveAttachmentFile(attachmentName);
                        if (file != null && file.exists()) {
                            // Any old copy is deleted first, so the fresh download replaces it.
                            file.delete();
                        }
                        // An empty url cannot be downloaded, so the warning icon and its retry tap
                        // stay.
                        if (!attachmentUrl.equals("")) {
                            saveAttachmentImage(imageView, tvView, attachmentName, attachmentUrl);
                        } else {
                            showAttachmentImage(imageView, tvView, null, attachmentName, attachmentUrl, false);
                        }
                    }
                }
            });
        }

        // Resolves the attachment under the app's external files dir, or null if it points elsewhere
        private File resolveAttachmentFile(String attachmentName) {
            // getExternalFilesDir returns null when shared storage is unavailable; the check below
            // then measures against the working directory instead.
            File baseDir = FoboApplication.instance.getExternalFilesDir(null);
            File file = new File(baseDir, attachmentName);
            try {
                String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and symlinks, so the real location is checked.
                // Example: with base /base/files, "img/a.png" gives /base/files/img/a.png and
                // passes, while "../a.png" gives /base/a.png and returns null. The added separator
                // also rejects a sibling such as /base/files2.
                if (!filePath.startsWith(basePath + File.separator)) {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
            return file;
        }

        /**
         * With fromCache true, file must be an existing local image to show. With false, file is
         * ignored and the warning icon is set.
         */
        private void showAttachmentImage(final ImageView imageView, final TextView tvView, final File file, final String fileName, final String fileUrl, boolean fromCache) {
            if (fromCache) {
                try {
                    // The stream is closed in the finally block whether or not decoding succeeds.
                    FileInputStream in = new FileInputStream(file);
                    try {
                        imageView.setImageBitmap(BitmapFactory.decodeStream(in));
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Tapping a shown image opens it in a dialog built on the current activity,
                    // since AlertDialog needs an activity context.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FoboApplication.instance.getCurrentActivity());
                            final ImageView image = new ImageView(FoboApplication.instance.getCurrentActivity());
                            Picasso.get().load(file).into(image);
                            builder.setView(image);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // If the file disappeared after its existence check, the row falls back to the
                    // warning icon and its retry tap.
                    showAttachmentImage(imageView, tvView, null, fileName, fileUrl, false);
                }
            } else {
                // Tapping the placeholder retries the download
                imageView.setImageResource(R.drawable.ic_warning_black);
                // Each call replaces the earlier click listener, so the same view switches between
                // enlarge and retry as its state changes.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retryAttachmentDownload(imageView, tvView, fileName, fileUrl);
                    }
                });
            }
        }
    }

    // Returns a date header only for the first log of each day
    private String formatDateLabel(long caseTimestamp) {
        // Besides building the label, this records caseDate in logDates, so a later call for the
        // same day returns an empty string.
        Date date = new Date(caseTimestamp * 1000);
        String caseDate = dateFormat.format(date);

        Log.e(TAG, "getDate: caseDate = " + caseDate + ", dateToday = " + todayDate + ", logDates = " + logDates);

        if (!logDates.contains(caseDate)) {
            logDates.add(caseDate);
            // The first entry from the adapter's creation day gets "Today" in place of its
            // formatted date.
            if (caseDate.equals(todayDate)) {
                return "Today";
            }
            return caseDate;
        } else {
            return "";
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindCaseLog((SupportCaseLogAdapter.SupportCaseLogViewHolder) holder, position);
    }

    public void bindCaseLog(SupportCaseLogViewHolder holder, int position) {
        Log.e(TAG, "onBindViewHolder: pos " + position);
        // Rebuilding from rows 0 to position-1 makes the header independent of bind order, since
        // rows bind as they scroll in from either direction. Example: for rows on days A, A, B,
        // position 1 starts with [A] and gets no header, and position 2 starts with [A, A] and
        // gets B. Each bind formats one date per earlier row.
        logDates.clear();
        for (int i = 0; i < position; i++) {
            logDates.add(dateFormat.format(new Date(((long) items.get(i).get("time")) * 1000)));
        }
        holder.bind(items.get(position));
    }

    @NonNull
    @Override
    public SupportCaseLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_adapter_support_case_log, parent, false);
        return new SupportCaseLogViewHolder(view);
    }

    @Override
    public int getItemCount() {
        Log.e(TAG, "getItemCount: size  " + items.size());
        return items.size();
    }

    public void updateAdapter(List<HashMap<String, Object>> logList) {
        Log.e("checkk", "updateAdapter: mCaseList size = " + logList.size() + " " + logList);
        logDates.clear();
        // The constructor's list object is emptied and refilled in place, so the caller holding it
        // sees the new entries too.
        items.clear();
        items.addAll(logList);

        // A full rebind is needed because the headers depend on earlier rows.
        notifyDataSetChanged();
    }
}
