/*
 * Keeps one shared Support ticket object per title in a static map, with fields for the ticket's
 * text, sender, solved state and log entries. getInstance returns the mapped object for a title
 * and, on a miss, stores and returns a new blank one without checking any cache. The other static
 * methods expose, copy, add to or replace that map.
 */
package my.com.valletra.fobobike2.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Support {

    private String content;
    private long createdTime;
    private String email;
    private String name;
    private String remark;
    private int solved;
    private String solvedBy;
    private int supportId;
    /**
     * Has no initializer, so getSupportLogs returns null until setSupportLogs is called.
     */
    private List<HashMap<String, Object>> supportLogs;
    private String title;
    private int userId;

    private static HashMap<String, Support> supportList = new HashMap<> ();

    public static Support getInstance(String title) {
        Support support;
        // A null or empty title returns null without touching the map.
        if (title != null && !title.equals("")) {
            if (supportList == null)
                supportList = new HashMap<> ();

            // Example: a first call with "Login issue" stores a blank Support whose own title
            // field stays unset; later calls with that title return the same object.
            if (supportList.get(title) == null) {
                support = new Support ();
                supportList.put (title, support);
            }
            return supportList.get(title);
        }

        return null;
    }

    public static HashMap<String, Support> getSupportList() {
        return supportList;
    }

    public static ArrayList<Support> listby() {
        // Copies the values into a new list in the map's unspecified order.
        return new ArrayList<> (supportList.values ());
    }

    public static void putSupportList(String title, Support support) {
        // Replaces any ticket already stored under title.
        supportList.put (title, support);
    }

    public static void setSupportList(HashMap<String, Support> newSupportList) {
        // Adopts the given map itself, not a copy, so later caller edits to it show up in the
        // registry.
        supportList = newSupportList;
    }

    public String getContent() {
        return content;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getRemark() {
        return remark;
    }

    public int getSolved() {
        return solved;
    }

    public String getSolvedBy() {
        return solvedBy;
    }

    public int getSupportId() {
        return supportId;
    }

    public List<HashMap<String, Object>> getSupportLogs() {
        return supportLogs;
    }

    public String getTitle() {
        return title;
    }

    public int getUserId() {
        return userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreatedTime(long created_time) {
        this.createdTime = created_time;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }

    public void setSolvedBy(String solved_by) {
        this.solvedBy = solved_by;
    }

    public void setSupportId(int support_id) {
        this.supportId = support_id;
    }

    public void setSupportLogs(List<HashMap<String, Object>> support_logs) {
        this.supportLogs = support_logs;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(int user_id) {
        this.userId = user_id;
    }
}
