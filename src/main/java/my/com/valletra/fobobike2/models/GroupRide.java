/*
 * Keeps one shared GroupRide object per group id in a static map, holding a ride's name, owner,
 * invitation, image, route points and rider list. getInstance returns the mapped object, filling a
 * miss first from the cache helper and otherwise with a new blank object, so every caller using
 * one id works on the same instance. listBy hands out a name-sorted copy of the registry. The
 * image helpers delete files from the app's external files directory, and one of them finds its
 * file through per-group preference entries.
 */
package my.com.valletra.fobobike2.models;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;

import app.document.CacheMemoryHelper;
import app.document.CrashLogReporter;

public class GroupRide {

    private String groupID;
    private String group_created_date;
    private String invitation;
    private String image;
    private String name;
    private String owner;
    /**
     * Starts empty rather than null, as does rider_details, so their getters return a usable
     * collection until a setter is given null.
     */
    private Map<String, Map<String, String>> route_location = new HashMap<> ();
    private List<String> rider_details = new ArrayList<> ();
    private boolean isEventActive;
    private boolean isAllowJoin;

    private static HashMap<String, GroupRide> groupRideList = new HashMap<> ();

    public static void deleteImage(String imageName) {
        // Resolves imageName inside the app-specific external files directory; the result of
        // delete is not checked.
        File file = new File (FoboApplication.instance.getExternalFilesDir (null), imageName);

        if (file.exists ()) {
            file.delete ();
        }
    }

    public static HashMap<String, GroupRide> getGroupRideList() {
        return groupRideList;
    }

    public static GroupRide getInstance(String groupId) {
        GroupRide groupRide;
        // Same lookup order as the member registry: map, then cache, then a blank object; a null
        // or empty id yields null and leaves the map untouched.
        if (groupId != null && !groupId.equals("")) {
            if (groupRideList == null)
                groupRideList = new HashMap<> ();

            if (groupRideList.get(groupId) == null) {

                if (CacheMemoryHelper.getGroupRide(groupId) != null) {
                    groupRide = CacheMemoryHelper.getGroupRide(groupId);
                    groupRideList.put (groupId, groupRide);
                }else {
                    groupRide = new GroupRide ();
                    groupRideList.put (groupId, groupRide);
                }

            }
            return groupRideList.get(groupId);
        }

        return null;
    }

    public static List<GroupRide> listBy(){
        // A fresh list, so sorting it never reorders or changes the registry map.
        ArrayList<GroupRide> list = new ArrayList<> (groupRideList.values ());

        if (!list.isEmpty ()) {
            // Sorting is skipped for zero or one entries, where the order cannot change.
            if (list.size () >= 2) {
                try {
                    // Orders by name, ascending and ignoring case, so "alpha" comes before "Beta".
                    Collections.sort(list, new Comparator<GroupRide>() {
                        @Override
                        public int compare(GroupRide lhs, GroupRide rhs) {
                            //asc
                            return lhs.getName ().compareToIgnoreCase (rhs.getName ());
                        }
                    });
                } catch (Exception e) {
                    // Any exception from sorting, such as the NullPointerException a ride with a
                    // null name causes, is reported only when an activity is current. The list is
                    // still returned, and the listener callbacks do nothing.
                    if (FoboApplication.instance.getCurrentActivity () != null)
                        CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(), "groupRide", "listby", e.getMessage (), new CrashLogReporter.CrashReportListener() {
                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onNoInternetConnection() {

                            }

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {

                            }

                            @Override
                            public void onSuccess() {

                            }
                        });
                }
            }

        }

        return list;
    }

    public static void logout() {
        // Empties the map in place, so a map reference obtained earlier from getGroupRideList is
        // emptied too.
        groupRideList.clear();
    }

    public static void putGroupRideList(String groupId, GroupRide GroupRide) {
        // Replaces any ride already stored under groupId.
        groupRideList.put (groupId, GroupRide);
    }

    public static void removeGroupRide(String id) {
        // Logs only when an entry is actually removed; an absent id does nothing.
        if (groupRideList.get (id) != null) {
            groupRideList.remove (id);
            Log.e ("Group Ride Remove", "removeGroup: " + id);
        }
    }

    public static void removeImage(String groupId) {
        // Order matters: the PROFILE_IMAGE entry must be read to build the file name before it is
        // removed at the end. For example, a stored value "abc" for group "g1" leads to deleting
        // abc.png.
        FoboApplication.instance.removePreference ("PROFILE_IMAGE_URL" + groupId);

        File file = new File (FoboApplication.instance.getExternalFilesDir (null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupId, "") + ".png");

        if (file.exists ()) {
            file.delete ();
        }

        FoboApplication.instance.removePreference ("PROFILE_IMAGE" + groupId);
    }

    public static void setGroupRideList(HashMap<String, GroupRide> newGroupRideList) {
        // Copies the entries into a new map, so later edits to the argument do not reach the
        // registry, while maps taken earlier from getGroupRideList keep the old contents.
        HashMap<String, GroupRide> temp = new HashMap<> (newGroupRideList);
        groupRideList = temp;
    }

    public String getGroupID() {
        return groupID;
    }

    public String getGroup_created_date() {
        return group_created_date;
    }

    public String getImage() {
        return image;
    }

    public String getInvitation() {
        return invitation;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getRider_details() {
        return rider_details;
    }

    public Map<String, Map<String, String>> getRoute_location() {
        return route_location;
    }

    public boolean isAllowJoin() {
        return isAllowJoin;
    }

    public boolean isEventActive() {
        return isEventActive;
    }

    public void setAllowJoin(boolean allowJoin) {
        isAllowJoin = allowJoin;
    }

    public void setEventActive(boolean eventActive) {
        isEventActive = eventActive;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public void setGroup_created_date(String group_created_date) {
        this.group_created_date = group_created_date;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setRider_details(List<String> rider_details) {
        this.rider_details = rider_details;
    }

    public void setRoute_location(Map<String, Map<String, String>> route_location) {
        this.route_location = route_location;
    }
}
