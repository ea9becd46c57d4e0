/*
 * Fills membership-style cards for a list of GroupRide entries, using the same layout as the bike
 * list. getView draws either an "add" tile, whose icon follows the theme preference, or the ride's
 * name with a placeholder image, a grey stroke and the shared marker hidden. When preferences hold
 * an image URL for the ride, the filename taken from that URL is compared with the stored image
 * id. On a match, loadGroupImage decodes the local PNG into the card.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.util.List;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.GroupRide;

public class GroupRideAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held as given, not copied; every element must be a GroupRide.
     */
    private List rides;
    private MaterialCardView card;
    private ShapeableImageView imageView;
    private ArrayList<Integer> rideColours = new ArrayList<Integer>();

    public GroupRideAdapter(Context context, List c) {
        this.context = context;
        rides = c;
    }

    @Override
    public int getCount() {
        return rides.size();
    }

    @Override
    public Object getItem(int position) {
        return rides.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rides are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is none to recycle; every view is filled for its
        // position.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only the group id and name are read from the ride.
        GroupRide ride = (GroupRide) rides.get(position);
        String rideID = ride.getGroupID();
        String rideName = ride.getName();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.membership_item_card, null);
        }

             TextView textView = convertView.findViewById(R.id.membership_label);
             ImageView indicator = convertView.findViewById(R.id.shared_indicator);
             // Kept in fields so loadGroupImage works on the card being filled.
             imageView = convertView.findViewById(R.id.membership_imageview);
             card = convertView.findViewById(R.id.membership_card);

             // Group id "add" marks the tile for adding a group, which reuses the add-bike title
             // string.
             if (rideID.equals("add")){
                 textView.setText(FoboApplication.instance.getString(R.string.title_add_bike));
                 card.setStrokeColor(FoboApplication.instance.getResources().getColor(R.color.cardview_grey));
                 indicator.setVisibility(View.GONE);
                 int themeID = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
                 // Only theme id 1 picks the light icon; 0 and every other value pick the dark
                 // one, so every theme sets an image here.
                 if (themeID != 1) {
                     imageView.setImageResource(R.drawable.ic_group_dark);
                 } else {
                     imageView.setImageResource(R.drawable.ic_group_light);
                 }
             } else {
                 textView.setText(rideName);
                 // The placeholder, grey stroke and hidden indicator are set on every bind, so a
                 // recycled card carries over no old image or colour when no matching local image
                 // is found.
                 imageView.setImageResource(R.drawable.image);
                 card.setStrokeColor(FoboApplication.instance.getResources().getColor(R.color.cardview_grey));
                 indicator.setVisibility(View.GONE);
                 // An empty value means there is no image, so the placeholder stays; the read
                 // below fetches the same key again.
                 String profileImageURL = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL"+rideID, "");
                 if (!profileImageURL.equals("")) {
                     String groupImageID = FoboApplication.instance.getStringPreference("PROFILE_IMAGE"+rideID, "");
                     String url = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL"+rideID, "");
                     String[] split = url.split("/");
                     // Only load the local image when it matches the file named in the URL
                     String groupImageFilename = split[5].replaceAll("[^a-zA-Z0-9\\.]","");
                     String imgName = groupImageFilename.substring(0, groupImageFilename.indexOf("."));
                     // When the names differ, the placeholder set above remains.
                     if (imgName.equals(groupImageID)) {
                         loadGroupImage(groupImageID);
                     }
                 }
             }
        return convertView;
    }

    /**
     * Reads imgName + ".png" from the app's external files directory. Null or empty shows the
     * placeholder, and a missing file leaves the current image.
     */
    private void loadGroupImage(String imgName) {
        if (imgName == null || imgName.equals("")) {
            imageView.setImageResource(R.drawable.image);
        } else {
            // Load the selected image into an InputStream
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imgName + ".png");
            if (file.exists()) {
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(file);
                    // Decode the image data to a bitmap
                    Bitmap bm = BitmapFactory.decodeStream(inputStream);
                    // BitmapFactory.decodeStream returns null for undecodable data, which leaves
                    // the view with no bitmap.
                    imageView.setImageBitmap(bm);
                } catch (FileNotFoundException e) {
                    imageView.setImageResource(R.drawable.image);
                    e.printStackTrace();
                } finally {
                    // Closed in finally so the stream is released on both the success and the
                    // exception path.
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
