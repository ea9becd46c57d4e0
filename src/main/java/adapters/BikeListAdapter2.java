/*
 * Fills one list row per bike with a shortened name, a profile picture, a marker for bikes shared
 * with the current user, and one status icon. getView binds each row through a ViewHolder kept in
 * the row's tag. It also stamps the picture view with the bike id, so that later image callbacks
 * can tell whether the row still shows that bike. Picture state lives in two application string
 * preferences per bike: the image URL and the base name of the saved file. A saved PNG is shown
 * when its name matches the current URL; otherwise fetchProfileImage waits for a server check and
 * loadProfileImage downloads, saves and displays the new image.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

import app.document.VolleyRequestHelper;
import app.document.UserSession;

public class BikeListAdapter2 extends BaseAdapter {
    /**
     * Raw list; each item is cast to Bike in getView and may be null, which getView handles in its
     * own branch.
     */
    private List bikes;
    private LayoutInflater inflater;
    private Context context;
    public BikeClickListener listener;

    public BikeListAdapter2(Context context, List bikes, BikeClickListener listener) {
        this.context = context;
        this.bikes = bikes;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Per-row cache of child views, stored on the row with setTag so a recycled row skips
     * findViewById. handler and runnable are only read in getView, to cancel a pending task.
     */
    static class ViewHolder {
        RelativeLayout layout;
        ImageView picture;
        ImageView shareeIcon;
        TextView nameView;
        ImageView statusIcon;
        Handler handler;
        Runnable runnable;
        BikeClickListener listener;
    }

    @Override
    public int getCount() {
        return bikes.size();
    }

    @Override
    public Object getItem(int i) {
        return bikes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with a bike when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View favoriteView, ViewGroup parent) {
        View v = favoriteView;
        ViewHolder holder;

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached; otherwise the saved holder is reused, and each view set below replaces what
        // the previous bike left there.
        if (favoriteView == null) {
            v = inflater.inflate(R.layout.item_fav, null);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) v.findViewById(R.id.layout);
            holder.picture = (ImageView) v.findViewById(R.id.icon);
            holder.shareeIcon = (ImageView) v.findViewById(R.id.ic_sharee);
            holder.nameView = (TextView) v.findViewById(R.id.nameview);
            holder.statusIcon = (ImageView) v.findViewById(R.id.icon2);
            holder.listener = listener;
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        Bike model = (Bike) bikes.get(position);
        if (model != null) {
            // Alert takes priority over offline, and offline over the third icon; see the checks
            // after the sensor loop.
            boolean isAlert = false;
            // a bike without sensors counts as offline
            boolean isOffline = true;

            String name = model.getName();
            if(name != null) {
                // Names over eight characters are cut: "Mountain Rider" (14 characters) becomes
                // "Mountain...". A null name reaches setText unchanged.
                if(name.length() > 8)
                    name = name.trim().substring(0, 8).trim() + "...";
            }

            holder.nameView.setText(name);
            // The bike id in the tag is what the asynchronous image callbacks compare against
            // before touching the view, because the row may have been recycled for another bike
            // while they waited.
            holder.picture.setTag(model.getBikeId());

            //pic & link
            if (FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + model.getBikeId(), "").equals("")) {
                //set null sign
                holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
            } else {
                // Reached only when a URL is stored. An empty saved name means no file was ever
                // recorded for this bike, so a download starts.
                String pictureName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + model.getBikeId(), "");
                if (pictureName.equals("")) {
                    fetchProfileImage(holder, model.getBikeId());
                } else {
                    String newPicName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL"
                            + model.getBikeId(), "").split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                    if(newPicName.substring(0, newPicName.indexOf(".")).equals(pictureName)) {
                        showCachedImage(model.getBikeId(), holder, pictureName);
                    } else {
                        fetchProfileImage(holder, model.getBikeId());
                    }
                }
            }

            // The marker appears when the current user's id is among the bike's sharees. INVISIBLE
            // keeps the icon's space in the layout.
            if (model.getSharees().contains(UserSession.getUserId())) {
                holder.shareeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.shareeIcon.setVisibility(View.INVISIBLE);
            }

            //handle the logic to append different statusIcon;
            if (model.getSensors() != null && !model.getSensors().isEmpty()) {
                isOffline = false;
                // Sensor ids are the map's values. Each id is resolved through Sensor.getInstance,
                // and ids with no instance are skipped.
                Collection sensorsId =  model.getSensors().values();
                Iterator i = sensorsId.iterator();
                while (i.hasNext()) {
                    String id = (String) i.next();
                    Sensor sensor = Sensor.getInstance(id);
                    if (sensor != null) {
                        // currentTime is in seconds, and integer division makes the staleness test
                        // below true from 240 seconds on: 239 s gives 3 (not offline), 240 s gives
                        // 4 (offline). One stale sensor marks the whole bike offline, and no later
                        // sensor resets that.
                        long ts = sensor.getLastSeenTimestamp();
                        long currentTime = (new Date().getTime() / 1000);
                        // Type 0 counts as an alert only when the bike's isGetZeroAlert is set.
                        // Type 4 and any unlisted type fall through to the staleness check. Types
                        // 1–3 and 5–8 end the loop at once, skipping the staleness check for this
                        // and all later sensors.
                        if (sensor.getAlertType() == 0) {
                            if (model.isGetZeroAlert() == true) {
                                isAlert = true;
                                break;
                            }
                        } else if (sensor.getAlertType() == 4) {
                            // normal
                        } else if (sensor.getAlertType() == 1 || sensor.getAlertType() == 2 || sensor.getAlertType() == 3 ||
                            sensor.getAlertType() == 5 || sensor.getAlertType() == 6 || sensor.getAlertType() == 7 ||
                                sensor.getAlertType() == 8){
                            isAlert = true;
                            break;
                        } else {
                            sensor.getAlertType();
                        }
                        // last seen more than 3 minutes ago
                        if ((currentTime - ts) / 60 > 3)
                            isOffline = true;
                    }
                }
            }

            // The third icon is used when the bike has sensors and none of the resolved ones
            // reported an alert or was stale.
            if (isAlert) {
                holder.statusIcon.setImageResource(R.drawable.sensor_breach_status);
            } else if (isOffline) {
                holder.statusIcon.setImageResource(R.drawable.bike_offline_status);
            } else {
                holder.statusIcon.setImageResource(R.drawable.data_sensor_error);
            }

        } else {
            // For a null entry the row keeps the views of whatever bike it showed before; only a
            // task posted on the holder's handler is cancelled.
            if (holder.handler != null && holder.runnable != null) {
                holder.handler.removeCallbacks(holder.runnable);
            }
        }

        return v;
    }

    /**
     * Downloads url with Picasso. On success it saves the bitmap as <base>.png in the app's
     * external files directory, records <base> under PROFILE_IMAGE plus id, then reads the file
     * back and shows it if the row still displays this bike.
     */
    private void loadProfileImage(ViewHolder holder, String id, String url) {
            Picasso.get().load(url).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap response, Picasso.LoadedFrom loadedFrom) {
                FileOutputStream out = null;
                try {
                    // The URL needs a sixth '/' segment containing a dot. getView derives the name
                    // the same way, so its comparison finds this file.
                    String picName = url.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                    Log.e("DownloadImage", "New Image URL: " + url);
                    Log.e("DownloadImage", "New Image Name: " + picName);
                    out = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), picName.substring(0, picName.indexOf(".")) + ".png"));
                    // PNG is a lossless format, the compression factor (100) is ignored
                    response.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    // The name is recorded only after the file is fully written and closed. If
                    // writing fails, the old name stays, so the next bind downloads again.
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + id, picName.substring(0, picName.indexOf(".")));
                    //Handle the file from cache
                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "") + ".png");
                    Bitmap bm = null;
                    // If the row now shows another bike, the file is still saved and recorded for
                    // this id; only the display step is skipped.
                    if (!id.equals(holder.picture.getTag())) {
                        // the row now shows another bike
                    } else if (file.exists()) {
                        try (FileInputStream in = new FileInputStream(file)) {
                            bm = BitmapFactory.decodeStream(in);
                            holder.picture.setImageBitmap(bm);
                        } catch (IOException e) {
                            holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                            e.printStackTrace();
                        }
                    } else {
                        holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                    }

                } catch (IOException e) {
                    // Reached only from the write steps, since reading the file back has its own
                    // catch.
                    holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                    e.printStackTrace();
                }

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Shows the placeholder while the download runs.
                holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if (id.equals(holder.picture.getTag())) {
                    holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                }
            }
        });
    }

    /**
     * Shows a saved <pictureName>.png. If that file no longer exists, it downloads again through
     * fetchProfileImage; an empty name gets the placeholder.
     */
    private void showCachedImage(String id, ViewHolder holder, String pictureName) {
        Bitmap bm = null;
        if(pictureName != null && !pictureName.equals("")) {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), pictureName + ".png");
            if(file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    bm = BitmapFactory.decodeStream(in);
                    holder.picture.setImageBitmap(bm);
                } catch (IOException e) {
                    holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                    e.printStackTrace();
                }
            } else {
                fetchProfileImage(holder, id);
            }
        } else {
            holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
        }
    }

    /**
     * Acts only after the server version check reports ready while the row still shows this bike;
     * otherwise the row is left unchanged.
     * The previously cached file is deleted before the new download starts.
     */
    private void fetchProfileImage(ViewHolder holder, String id) {
        VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean ready) {
                if(ready && id.equals(holder.picture.getTag())) {
                    // Both preferences are read when the check returns, not when the fetch was
                    // requested, so the newest stored URL and name are used.
                    String pictureUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + id, "");
                    String pictureName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "");
                    //clear up the old cached
                    File fileToDelete = new File(FoboApplication.instance.getExternalFilesDir(null), pictureName + ".png");
                    if (fileToDelete.exists()) {
                        fileToDelete.delete();
                    }

                    // With no URL stored, the placeholder is shown and no download starts.
                    if(!pictureUrl.equals("")) {
                        //show profile image
                        loadProfileImage(holder, id, pictureUrl);
                    } else {
                        //show null image
                        holder.picture.setImageResource(R.drawable.icon_w_avatar_placeholder_b);
                    }
                }
            }
        });
    }

    /**
     * Declares no methods; the adapter only stores the instance, in its field and in each
     * ViewHolder.
     */
    public interface BikeClickListener {
    }

}
