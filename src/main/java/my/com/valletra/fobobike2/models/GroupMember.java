/*
 * Keeps one shared GroupMember object per member id in a static map, each carrying a member's
 * bike, email, alert flags, position and sensor data as plain fields. Callers get an object
 * through getInstance, which checks the map, then the cache helper, and makes a blank object only
 * when both miss, so repeated calls with one id return the same object to fill or read. The other
 * static methods read, replace, remove from or clear that single shared map.
 */
package my.com.valletra.fobobike2.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.document.CacheMemoryHelper;

public class GroupMember {

    private String bikeId;
    private int bikeType;
    private String email;
    private boolean foboUser;
    private boolean getZeroAlert;
    private String groupId;
    private String groupMemberId;
    private boolean isInvolve;
    private boolean isSos;
    private long lastSeenTimestamp;
    private String name;
    /**
     * Starts as an empty map rather than null, like sensors below, so the getters return a usable
     * map until a setter is handed null.
     */
    private Map<String, String> position = new HashMap<>();
    private Map<Integer, Map<String, String>> sensors = new HashMap<>();

    /**
     * Registry used by every static method; keys are the strings passed to getInstance or
     * putGroupMemberList.
     */
    private static HashMap<String, GroupMember> groupMemberList = new HashMap<> ();

    /**
     * True only when the id maps to a non-null object. After getInstance(id) with a non-empty id
     * this holds until removeGroupMember or logout.
     */
    public static boolean checkGroupMemberValid (String groupMemberId) {
        return groupMemberList.get (groupMemberId) != null;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the registry until
     * setGroupMemberList swaps in another map.
     */
    public static HashMap<String, GroupMember> getGroupMemberList() {
        return groupMemberList;
    }

    public static GroupMember getInstance(String groupMemberId) {
        GroupMember groupMember;
        // A null or empty id creates nothing and returns null.
        if (groupMemberId != null && !groupMemberId.equals("")) {
            if (groupMemberList == null)
                groupMemberList = new HashMap<> ();

            // Example: the first call with "m1" and no cached entry stores a new member with every
            // field unset under "m1"; a second call skips this block and returns that same object.
            if (groupMemberList.get(groupMemberId) == null) {

                if (CacheMemoryHelper.getGroupMember(groupMemberId) != null) {
                    groupMember = CacheMemoryHelper.getGroupMember(groupMemberId);
                    groupMemberList.put (groupMemberId, groupMember);
                }else {
                    groupMember = new GroupMember ();
                    groupMemberList.put (groupMemberId, groupMember);
                }

            }
            return groupMemberList.get(groupMemberId);
        }

        return null;
    }

    public static List<GroupMember> listBy(){
        // Copies the values into a new list in the map's unspecified order; editing the list
        // leaves the registry unchanged.
        ArrayList<GroupMember> list = new ArrayList<> (groupMemberList.values ());

        return list;
    }

    public static void logout() {
        // Empties the map in place, so a map reference obtained earlier from getGroupMemberList is
        // emptied too.
        groupMemberList.clear();
    }

    public static void putGroupMemberList(String groupId, GroupMember groupMember) {
        // Stores under the first argument, the key that getInstance, checkGroupMemberValid and
        // removeGroupMember look up; any existing entry for that key is replaced.
        groupMemberList.put (groupId, groupMember);
    }

    public static void removeGroupMember(String id) {
        // Logs only when an entry is actually removed; an absent id does nothing.
        if (groupMemberList.get (id) != null) {
            groupMemberList.remove (id);
            Log.e ("Group Member Remove", "removeGroupMember: " + id);
        }
    }

    public static void setGroupMemberList(HashMap<String, GroupMember> newGroupMemberList) {
        // Copies the entries into a new map, so later edits to the argument do not reach the
        // registry, while maps taken earlier from getGroupMemberList still point at the old one.
        HashMap<String, GroupMember> temp = new HashMap<> (newGroupMemberList);
        groupMemberList = temp;
    }

    public String getBikeId() {
        return bikeId;
    }

    public int getBikeType() {
        return bikeType;
    }

    public String getEmail() {
        return email;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupMemberId() {
        return groupMemberId;
    }

    public long getLastSeenTimestamp() {
        return lastSeenTimestamp;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getPosition() {
        return position;
    }

    public Map<Integer, Map<String, String>> getSensors() {
        return sensors;
    }

    public boolean isFoboUser() {
        return foboUser;
    }

    public boolean isGetZeroAlert() {
        return getZeroAlert;
    }

    public boolean isInvolve() {
        return isInvolve;
    }

    public boolean isSos() {
        return isSos;
    }

    public void setBikeId(String bikeId) {
        this.bikeId = bikeId;
    }

    public void setBikeType(int bikeType) {
        this.bikeType = bikeType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFoboUser(boolean foboUser) {
        this.foboUser = foboUser;
    }

    public void setGetZeroAlert(boolean getZeroAlert) {
        this.getZeroAlert = getZeroAlert;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupMemberId(String groupMemberId) {
        this.groupMemberId = groupMemberId;
    }

    public void setInvolve(boolean involve) {
        isInvolve = involve;
    }

    public void setLastSeenTimestamp(long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(Map<String, String> position) {
        this.position = position;
    }

    public void setSensors(Map<Integer, Map<String, String>> sensors) {
        this.sensors = sensors;
    }

    public void setSos(boolean sos) {
        isSos = sos;
    }
}
