/*
 * Fills membership-style cards, one per Bike, for a list or grid backed by BaseAdapter. getView
 * reuses or inflates the card layout and then draws one of two things. For the entry whose bike id
 * is "add" it draws an add tile. For any other bike it draws the name, a stored profile image, a
 * shared marker and a stroke colour worked out from its sensors' alert and last-seen state. The
 * card and image view found in getView are kept in fields, so loadBikeImage acts only on the card
 * being filled during that same getView call. Image ids, URLs and the theme come from preferences
 * read through FoboApplication.instance.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;
import com.google.android.material.color.MaterialColors;

public class BikeAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as given, not copied, so changes the caller makes to this list show up in later
     * getCount and getView calls; every element must be a Bike.
     */
    private List bikes;
    /**
     * Reassigned on each getView call to the card being filled.
     */
    private MaterialCardView card;
    /**
     * Reassigned in getView before loadBikeImage reads it, so loadBikeImage always draws into the
     * current row.
     */
    private ShapeableImageView imageView;
    private ArrayList<Integer> bikeColours = new ArrayList<Integer>();

    public BikeAdapter(Context context, List c) {
        this.context = context;
        bikes = c;
    }

    @Override
    public int getCount() {
        return bikes.size();
    }

    @Override
    public Object getItem(int position) {
        return bikes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when entries before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView is inflated; a recycled view keeps the previous row's image and
        // indicator until the branches below reset them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.membership_item_card, null);
        }
        Bike bike = (Bike) bikes.get(position);
        String bikeID = bike.getBikeId();
        String bikeName = bike.getName();

        TextView textView = convertView.findViewById(R.id.membership_label);
        ImageView indicator = convertView.findViewById(R.id.shared_indicator);
        imageView = convertView.findViewById(R.id.membership_imageview);
        card = convertView.findViewById(R.id.membership_card);

        // An entry whose id is "add" is the add-bike tile rather than a real bike.
        if (bikeID.equals("add")) {
            textView.setText(FoboApplication.instance.getString(R.string.title_add_bike));
            card.setStrokeColor(FoboApplication.instance.getColor(R.color.cardview_grey));
            indicator.setVisibility(View.GONE);
            int themeID = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            // Theme id 0 picks the blue icon and 1 the green one; any other value leaves whatever
            // image the recycled view already had.
            switch (themeID) {
                case 0:
                    imageView.setImageResource(R.drawable.blue_add);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.green_add);
                    break;
            }

        } else {
            textView.setText(bikeName);
            String profileImageURL = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeID, "");
            // The placeholder is set first, so it stays when the URL's filename and the stored
            // image id differ or the file is missing.
            imageView.setImageResource(R.drawable.user);
            if (!profileImageURL.equals("")) {
                String bikeImageID = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + bikeID, "");
                String url = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + bikeID, "");
                String[] split = url.split("/");
                // Only load the local image when it matches the file named in the URL
                String bikeImageFilename = split[5].replaceAll("[^a-zA-Z0-9\\.]","");
                String imgName = bikeImageFilename.substring(0, bikeImageFilename.indexOf("."));
                if (imgName.equals(bikeImageID)) {
                    loadBikeImage(bikeImageID);
                }
            } else {
                // With no stored URL this shows the placeholder.
                loadBikeImage("");
            }

            if (bike.isSharee()) {
                indicator.setVisibility(View.VISIBLE);
            } else {
                indicator.setVisibility(View.GONE);
            }

            //Handling cardview stroke colour
            boolean hasAlert = false;
            // Starts grey, so a bike with a null or empty sensor map gets the grey stroke.
            boolean isGreyout = true;
            if (bike.getSensors() != null && !bike.getSensors().isEmpty()) {
                isGreyout = false;
                // Ids for which Sensor.getInstance returns null, and sensors whose status is not
                // 1, count neither towards an alert nor towards grey-out.
                for (String id : bike.getSensors().values()) {
                    Sensor sensor = Sensor.getInstance(id);
                    if (sensor != null) {
                        if (sensor.getStatus() == 1) {
                            long lastSeenTimestamp = sensor.getLastSeenTimestamp();
                            // Alert type 4 never raises an alert, and type 0 raises one only when
                            // the bike wants zero alerts. Types 1, 2, 3, 5, 6, 7 and 8 always
                            // raise one. Any other value falls into the empty switch and has no
                            // effect.
                            if (sensor.getAlertType() != 4) {
                                if (sensor.getAlertType() == 0) { // alert type 0 only counts when the bike asks for zero alerts
                                    if (bike.isGetZeroAlert()) {
                                        hasAlert = true;
                                        break;
                                    }
                                } else if ((sensor.getAlertType() != 1) && (sensor.getAlertType() != 2) && (sensor.getAlertType() != 3)
                                        && (sensor.getAlertType() != 5) && (sensor.getAlertType() != 6) && (sensor.getAlertType() != 7)
                                        && (sensor.getAlertType() != 8)) {
                                    switch (sensor.getAlertType()) {
                                    }
                                } else {
                                    // Breaking out of the loop stops checking further sensors,
                                    // including this sensor's last-seen age.
                                    hasAlert = true;
                                    break;
                                }
                            }
                            // now is in epoch seconds, and lastSeenTimestamp is subtracted from it
                            // as seconds. Integer division gives whole minutes: 200 s gives 3 and
                            // keeps the colour, while 240 s gives 4 and greys the card.
                            long now = new Date().getTime() / 1000;
                            long diff = (now - lastSeenTimestamp) / 60;
                            if (diff > 3) {
                                isGreyout = true;
                            }
                        }
                    }
                }
            }
            Log.e("checkk", "getView: hasAlert = " + hasAlert + ", isGreyout = " + isGreyout);
            // An alert wins over grey-out, so the warning colour shows even when a sensor is
            // stale.
            if (hasAlert) {
                card.setStrokeColor(MaterialColors.getColor(convertView, R.attr.warningColor, Color.BLACK));
            } else {
                if (isGreyout) {
                    card.setStrokeColor(FoboApplication.instance.getResources().getColor(R.color.cardview_grey));
                } else {
                    // Theme attributes are resolved from the row view's context, with black as the
                    // fallback when the attribute is not defined.
                    card.setStrokeColor(MaterialColors.getColor(convertView, R.attr.primaryColor, Color.BLACK));
                }
            }
        }

        return convertView;
    }

    /**
     * Looks for imgName + ".png" in the app's external files directory. Null or empty shows the
     * placeholder, and a missing file leaves the current image in place.
     */
    private void loadBikeImage(String imgName) {
        if (imgName == null || imgName.equals("")) {
            imageView.setImageResource(R.drawable.user);
        } else {
            // Load the selected image into an InputStream
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imgName + ".png");
            if (file.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    // Decode the image data to a bitmap
                    Bitmap bm = BitmapFactory.decodeStream(inputStream);
                    // BitmapFactory.decodeStream returns null for data it cannot decode, which
                    // leaves the view with no bitmap.
                    imageView.setImageBitmap(bm);
                } catch (FileNotFoundException e) {
                    imageView.setImageResource(R.drawable.user);
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the stream is released whether or not decoding
                    // succeeded.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
