/*
 * Keeps one process-wide model of the sync folder resource tree and the device list. The first
 * getEngine call loads both from JSON files in the cache root, and persist writes them back. The
 * last device-update time is kept alongside in shared preferences. Lookups walk the sync folder
 * first, then each device's root resource, then any temporary resources, searching depth first by
 * resource ID or collecting resources by file type. The static lock guards creation, restore and
 * persist, and clearData deletes the files and resets the fields so later getters rebuild
 * defaults.
 */
package com.norraria.lib.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;
import com.norraria.GridApplication;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataEngine {


    /**
     * Single instance, created lazily by getEngine while holding sLock.
     */
    private static DataEngine sEngine;
    /**
     * Monitor held by getEngine, persist and restore, so the singleton, the files and the fields
     * they fill change under one lock.
     */
    static final Object sLock = new Object();
    private ResourceObject syncFolder;
    private List<DeviceObject> devices;
    /**
     * ID that getSyncFolder uses to build a bare sync root when no folder was restored; it is set
     * by setSyncFolderID and cleared by clearData.
     */
    private String syncFolderResourceID;
    /**
     * No code in this class changes persistToJSON or usedb4o, so persist and restore take the file
     * branch and, within it, the Gson JSON path.
     */
    private boolean persistToJSON = true;
    private boolean usedb4o = false;
    /**
     * Filled by addTempResource and keyed by resource ID, so adding a second resource with the
     * same ID replaces the first. It is searched last by locateResource and never written to disk.
     */
    private Map<String, ResourceObject> temporaryResources = new HashMap<String, ResourceObject>();

    /**
     * These names resolve against FileProxy.getCacheRoot(); clearData with onlyCache deletes
     * exactly these three.
     */
    private final static String syncSystemFileName = "sync_data.dat";
    private final static String devicesFileName = "device_data.dat";
    private final static String settingsFileName = "settings.dat";

    /**
     * Key in the globalPrefs shared preferences under which devicesLastUpdate is saved and
     * restored.
     */
    private static String LAST_UPDATE_DEVICES_KEY = "last-dev-upd";
    private long devicesLastUpdate;

    /**
     * Set while persist runs; a call that finds it true returns at once without writing.
     */
    private boolean persisting = false;


    /**
     * Loads saved state before getEngine publishes the instance. restore takes sLock again, which
     * Java monitors allow because getEngine already holds it on this thread.
     */
    private DataEngine() {
        restore();
    }

    public static DataEngine getEngine() {
        synchronized (sLock) {
            if (sEngine == null) {
                sEngine = new DataEngine();
            }
            return sEngine;
        }
    }

    /**
     * Writes syncFolder and devices to their two files, then saves devicesLastUpdate. Each file
     * has its own try block, so an IO error on the first file still lets the second be written.
     * Errors are only printed and never thrown to the caller. A null field is written as the JSON
     * literal null, which restore reads back as null.
     */
    public void persist(){
        if(!persisting){
            synchronized (sLock){
                ALog.outForce();
                persisting = true;
                File file = new File(FileProxy.getCacheRoot(), syncSystemFileName);
                File devFile = new File(FileProxy.getCacheRoot(), devicesFileName);

                if(!usedb4o){
                    //store as JSON or serialized object
                    try {
                        FileOutputStream fos =   new FileOutputStream(file);
                        if(persistToJSON){
                            OutputStreamWriter fr = new OutputStreamWriter(fos);
                            Gson gson = new Gson();
                            // Passing ResourceObject.class makes Gson serialize by the declared
                            // type rather than by the runtime class of syncFolder.
                            String json = gson.toJson(syncFolder, ResourceObject.class);
                            BufferedWriter wr = new BufferedWriter(fr);
                            wr.write(json);
                            wr.flush();
                            wr.close();
                        }else{
                            ObjectOutputStream os = new ObjectOutputStream(fos);
                            os.writeObject(syncFolder);
                            os.close();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        persisting = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        persisting = false;
                    }
                    ALog.out("persisted " + file.length());

                    try {
                        FileOutputStream os1 =   new FileOutputStream(devFile);
                        if(persistToJSON) {
                            OutputStreamWriter fr = new OutputStreamWriter(os1);
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic element type, so Gson writes each
                            // element as a DeviceObject.
                            Type deviceType = new TypeToken<List<DeviceObject>>() {}.getType();
                            String json = gson.toJson(devices, deviceType);
                            BufferedWriter wr = new BufferedWriter(fr);
                            wr.write(json);
                            wr.flush();
                            wr.close();
                        }else{
                            ObjectOutputStream od = new ObjectOutputStream(os1);
                            od.writeObject(devices);
                            od.close();

                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        persisting = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        persisting = false;
                    }

                    ALog.out("persisted devices " + devFile.length());

                }
                //store in shared preferences
                SharedPreferences prefs = WebSession.getSessionContext().getSharedPreferences("globalPrefs",0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(LAST_UPDATE_DEVICES_KEY, devicesLastUpdate);
                editor.commit();

                // Reset here so the next persist call is not skipped.
                persisting = false;

            }
        }
    }

    /**
     * Fills syncFolder and devices from the files persist wrote. On first run,
     * FileNotFoundException is the normal path. A missing, malformed or wrongly typed file is
     * caught and printed, and that field keeps its previous value, null on a fresh engine.
     * Afterwards getDevices turns a null list into an empty one, and getSyncFolder may rebuild the
     * folder from syncFolderResourceID.
     */
    private void restore() {
        ALog.outForce();
        synchronized (sLock) {
            File file = new File(FileProxy.getCacheRoot(), syncSystemFileName);
            File devFile = new File(FileProxy.getCacheRoot(), devicesFileName);

            if(!usedb4o){
                //restore from JSON or serialized object
                try {
                    FileInputStream fis =  new FileInputStream(file);
                    if(persistToJSON){
                        JsonReader reader = new JsonReader(new InputStreamReader(fis));
                        Gson gson = new Gson();
                        Type resourceDataType = new TypeToken<ResourceObject>(){}.getType();

                        syncFolder = gson.fromJson(reader, resourceDataType);
                        reader.close();
                    }else {
                        ObjectInputStream is = new ObjectInputStream(fis);
                        syncFolder = (ResourceObject) is.readObject();
                        is.close();
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (ClassCastException cc){
                    cc.printStackTrace();
                }

                try {
                    FileInputStream fis =  new FileInputStream(devFile);
                    if(persistToJSON){
                        JsonReader reader = new JsonReader(new InputStreamReader(fis));
                        Gson gson = new Gson();
                        Type deviceDataType = new TypeToken<List<DeviceObject>>(){}.getType();

                        devices = gson.fromJson(reader, deviceDataType);
                        reader.close();
                    }else {
                        ObjectInputStream is = new ObjectInputStream(fis);
                        devices = (List<DeviceObject>) is.readObject();
                        is.close();

                    }

                } catch (MalformedJsonException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (StreamCorruptedException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }catch (ClassCastException cc){
                    cc.printStackTrace();
                }
            }

            //restore from shared preferences
            SharedPreferences prefs = WebSession.getSessionContext().getSharedPreferences("globalPrefs",0);
            // Defaults to 0 when the key was never saved, the same value clearData sets in memory.
            devicesLastUpdate = prefs.getLong(LAST_UPDATE_DEVICES_KEY, 0);
        }
    }

    /**
     * Returns the restored folder. If there is none but a non-empty ID was set, it returns a new
     * folder marked as sync root with that ID. With neither, it stays null. The type is
     * overwritten with the folder ordinal on every call, whatever the stored object carried.
     */
    public ResourceObject getSyncFolder() {
        if (syncFolder == null && syncFolderResourceID != null && syncFolderResourceID.length() > 0) {
            syncFolder = new ResourceObject();
            syncFolder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
            syncFolder.setResourceID(syncFolderResourceID);
            syncFolder.setSyncRoot(true);
        }
        if(syncFolder != null){
            syncFolder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
        }
        return syncFolder;
    }

    public void setSyncFolderID(String resourceID){
        syncFolderResourceID = resourceID;
    }

    /**
     * Never returns null. In demo mode, callers get a fresh list of two fixed sample devices on
     * each call instead of the stored list, so changes to the returned list do not reach the
     * devices field.
     */
    public List<DeviceObject> getDevices() {
        if (devices == null) {
            devices = new ArrayList<DeviceObject>();
        }
        List<DeviceObject> reviewDevices = devices;

        if(GridApplication.currentApp().isDemoMode()){
            reviewDevices = new ArrayList<DeviceObject>();
            DeviceObject android = new DeviceObject();
            android.setComputerName("Sam's Galaxy S3");
            android.setComputerType("android");
            android.setCreated(new Date(2013 - 1900, 0, 22, 15, 35));   // year is since 1900
            reviewDevices.add(android);
            DeviceObject mandroid = new DeviceObject();
            mandroid.setComputerName("Sam's Macbook Pro");
            mandroid.setComputerType("macbook");
            mandroid.setCreated(new Date(2013 - 1900, 0, 12, 17, 10));   // year is since 1900
            reviewDevices.add(mandroid);
        }

        return reviewDevices;
    }

    /**
     * Linear search by exact computerID over getDevices, so in demo mode only the sample devices
     * are searched. It returns the first match, or null after logging when deviceID is null.
     */
    public DeviceObject deviceForID(String deviceID) {
        if (deviceID != null)
        {
            for (DeviceObject device : getDevices()) {
                if (device.getComputerID().equals(deviceID))
                    return device;
            }
        }
        else
        {
            ALog.out("deviceID is null");
        }
        return null;
    }

    /**
     * Collects matching resources in depth-first pre-order, first from the sync folder and then
     * from each device root in list order. A null type collects every node. Temporary resources
     * are not included, unlike in locateResource.
     */
    public List<ResourceObject> getResources(ViewableFile.ViewableFileType filtererType)
    {
        List<ResourceObject> res = new ArrayList<ResourceObject>();

        recurseResources(filtererType, res, getSyncFolder());

        for(DeviceObject device : getDevices())
            recurseResources(filtererType, res, device.getRootResource());

        return res;
    }

    /**
     * Adds a node before its children, so parents always precede descendants in res. A null root
     * adds nothing.
     */
    private void recurseResources(ViewableFile.ViewableFileType filtererType, List<ResourceObject> res, ResourceObject root) {
        if(root != null){
            if(filtererType == null || root.fileType() == filtererType)
                res.add(root);

            if(root.getChildren().size() > 0)
                for(ResourceObject child : root.getChildren()){
                    recurseResources(filtererType, res, child);
                }
        }

    }

    /**
     * Null IDs are rejected here with a log line before any tree is searched.
     */
    public ResourceObject resourceForID(String resourceID) {
        if (resourceID == null)
        {
            ALog.out("resourceID is null");
            return null;
        }

        ResourceObject obj = locateResource(resourceID);
        return obj;
    }


    /**
     * Search order is sync folder, then device roots in list order, then temporary resources, and
     * the first hit wins. For example, if the sync folder and a device root both hold ID "a", the
     * sync folder's node is returned.
     */
    private ResourceObject locateResource(String resourceID)
    {
        ResourceObject result;

        if(getSyncFolder() != null){
            result = checkChildrenForResource(getSyncFolder(), resourceID);
            if (result != null)
                return result;
        }

        for (DeviceObject dev : getDevices())
        {
            if (dev.getRootResource() != null)
            {
                result = checkChildrenForResource(dev.getRootResource(), resourceID);
                if (result != null)
                    return result;
            }
        }
        if (temporaryResources != null)
        {
            for (ResourceObject res : temporaryResources.values())
            {
                result = checkChildrenForResource(res, resourceID);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * The resource's own ID is the key, so it must be set before the call for locateResource to
     * find it.
     */
    public void addTempResource(ResourceObject res)
    {
        temporaryResources.put(res.getResourceID(), res);
    }

    /**
     * Depth-first search that tests the node itself before descending into its children. It
     * returns the first node whose ID equals targetResourceID, or null when no node in the subtree
     * matches.
     */
    private ResourceObject checkChildrenForResource(ResourceObject resources, String targetResourceID)
    {
        ResourceObject result;

        if (!checkResource(resources, targetResourceID))
        {
            for (ResourceObject res : resources.getChildren())
            {
                result = checkChildrenForResource(res, targetResourceID);
                if (result != null)
                    return result;
            }
            return null;
        }
        else
            return resources;
    }

    /**
     * A node with a null ID never matches, even when id is null.
     */
    private boolean checkResource(ResourceObject resource, String id)
    {
        return resource.getResourceID() != null ? resource.getResourceID().equals(id) : false;
    }

    public void dumpResourcesToLog()
    {
        ALog.out(getDevices().toString());
    }

    /**
     * With onlyCache true, only the three data files are deleted; otherwise the whole cache root
     * is removed. In both cases the ID, folder, device list and timestamp are reset, and the
     * current and old skin icon and logo files are deleted. The saved preference keeps its old
     * value until the next persist writes 0, and temporaryResources are left as they are.
     */
    public void clearData(boolean onlyCache) {
        if(onlyCache){
            File sysFile = new File(FileProxy.getCacheRoot(), syncSystemFileName);
            sysFile.delete();
            sysFile = new File(FileProxy.getCacheRoot(), devicesFileName);
            sysFile.delete();
            sysFile = new File(FileProxy.getCacheRoot(), settingsFileName);
            sysFile.delete();
        }else {
            FileProxy.deleteRecursive(FileProxy.getCacheRoot());
        }

        syncFolderResourceID = null;
        syncFolder = null;
        devices = null;
        devicesLastUpdate = 0;
        File iconFile = new File(SkinManager.getIconPath(WebSession.getSessionContext()));
        iconFile.delete();
        iconFile = new File(SkinManager.getLogoPath(WebSession.getSessionContext()));
        iconFile.delete();

        iconFile = new File(SkinManager.getOldIconPath(WebSession.getSessionContext()));
        iconFile.delete();
        iconFile = new File(SkinManager.getOldLogoPath(WebSession.getSessionContext()));
        iconFile.delete();

    }

    /**
     * Moves each old device's root resource onto the new device with the same computerID, since
     * DeviceObject.equals compares only that ID, so a loaded resource tree survives a list
     * refresh.
     */
    public void setDevices(List<DeviceObject> devices)
    {
        //copy stufff from old devices into news ones:

        if (this.devices != null) {
            for(DeviceObject oldDevice : this.devices){
                for(DeviceObject newDevice : devices){
                    if (oldDevice.equals(newDevice) && oldDevice.getRootResource() != null)
                    {
                        newDevice.setRootResource(oldDevice.getRootResource());
                    }
                }
            }
        }
        // Set first, so the current device is looked up in the new list.
        this.devices = devices;
        // Sorts the caller's list in place so the current device comes first. Collections.sort is
        // stable, so the rest keep their incoming order; for example, [A, B, C] with B current
        // becomes [B, A, C].
        Collections.sort(devices, new Comparator<DeviceObject>() {
            @Override
            public int compare(DeviceObject deviceObject, DeviceObject deviceObject1) {
                // Looked up on each comparison. A null current equals no device, so every pair
                // compares as 0 and the order is unchanged.
                DeviceObject current = WebSession.getInstance().getCurrentDeviceOrNull();
                boolean first = deviceObject.equals(current);
                boolean second = deviceObject1.equals(current);
                return first == second ? 0 : (first ? -1 : 1);
            }
        });

    }

    public long getDevicesLastUpdate(){
        return devicesLastUpdate;
    }

    /**
     * Held only in memory until the next persist stores it in preferences.
     */
    public void setDevicesLastUpdate(long updateTime){
        devicesLastUpdate = updateTime;
    }
}
