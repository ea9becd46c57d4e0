/*
 * Keeps one shared Service record per item name in a static map, each holding a bike's service
 * item with last and next service times and alert settings. getInstance fills a missing key from
 * the cache helper or with a new blank record, then returns whatever the map holds, so later
 * callers using the same name share that record. The remaining static methods read, add to, copy
 * out of or replace the map.
 */
package my.com.valletra.fobobike2.models;

import java.util.ArrayList;
import java.util.HashMap;

import app.document.CacheMemoryHelper;

public class Service {

    private long alertBefore;
    private boolean alertService;
    private String bda;
    private String bikeId;
    private String bikeName;
    private String description;
    private String item;
    private long lastService;
    private long nextService;
    private int recordId;
    private int userId;

    /**
     * Keyed by the item name passed in, not by recordId or bikeId, so two records stored under the
     * same name share one slot.
     */
    private static HashMap<String, Service> serviceList = new HashMap<> ();

    public static Service getInstance(String itemName) {
        Service myService;
        // A null or empty name returns null without touching the map.
        if (itemName != null && !itemName.equals("")) {
            // Rebuilds an empty map if setServiceList left the registry null.
            if (serviceList == null)
                serviceList = new HashMap<> ();

            // Example: the first call with "oil" and no cached entry stores a blank record under
            // "oil"; later calls return that same record.
            if (serviceList.get(itemName) == null) {

                if (CacheMemoryHelper.getService(itemName) != null) {
                    myService = CacheMemoryHelper.getService(itemName);
                    serviceList.put (itemName, myService);
                }else {
                    myService = new Service ();
                    serviceList.put (itemName, myService);
                }

            }
            return serviceList.get(itemName);
        }

        return null;
    }

    public static HashMap<String, Service> getServiceList() {
        return serviceList;
    }

    public static ArrayList<Service> listby() {
        // Copies the values into a new list in the map's unspecified order; editing the list
        // leaves the registry unchanged.
        return new ArrayList<> (serviceList.values ());
    }

    public static void putServiceList(String itemName, Service myService) {
        // Replaces any record already stored under itemName.
        serviceList.put (itemName, myService);
    }

    public static void setServiceList(HashMap<String, Service> newServiceList) {
        // Adopts the given map itself, not a copy, so later changes the caller makes to it show up
        // in the registry and in getServiceList.
        serviceList = newServiceList;
    }

    public long getAlertBefore() {
        return alertBefore;
    }

    public String getBda() {
        return bda;
    }

    public String getBikeId() {
        return bikeId;
    }

    public String getBikeName() {
        return bikeName;
    }

    public String getDescription() {
        return description;
    }

    public String getItem() {
        return item;
    }

    public long getLastService() {
        return lastService;
    }

    public long getNextService() {
        return nextService;
    }

    public int getRecordId() {
        return recordId;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isAlertService() {
        return alertService;
    }

    public void setAlertBefore(long alertBefore) {
        this.alertBefore = alertBefore;
    }

    public void setAlertService(boolean alertService) {
        this.alertService = alertService;
    }

    public void setBda(String bda) {
        this.bda = bda;
    }

    public void setBikeId(String bikeId) {
        this.bikeId = bikeId;
    }

    public void setBikeName(String bikeName) {
        this.bikeName = bikeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setLastService(long lastService) {
        this.lastService = lastService;
    }

    public void setNextService(long nextService) {
        this.nextService = nextService;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
