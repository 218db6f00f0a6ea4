/*
 * Keeps the current activity in sensor portrait while at least one holder object asks for it, and
 * returns it to sensor orientation when the last holder leaves. Holders are kept by equality in a
 * list on one shared instance. resetAndLock and resetAndUnlock replace that instance, dropping all
 * holders, and then force the state.
 */
package app.core;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;

public class OrientationLock {

    private static OrientationLock instance;
    private ArrayList<Object> locks = new ArrayList<Object>();

    public static synchronized OrientationLock getInstance() {
        if (instance == null) {
            instance = new OrientationLock();
        }
        return instance;
    }

    /**
     * Reads the activity's requested orientation, so a portrait lock set elsewhere also counts as
     * locked.
     */
    private boolean isLocked(){
        return WatchListItem.getInstance().getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    private void lock(){
        WatchListItem.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void unlock(){
        WatchListItem.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    private static void resetInstance(){
        instance = new OrientationLock();
    }

    public static synchronized void resetAndLock(){
        resetInstance();
        instance.lock();
    }

    public static synchronized void resetAndUnlock(){
        resetInstance();
        instance.unlock();
    }

    public void addLockHolder(Object lockHolder){
        if(lockHolder == null) return;
        // A holder is stored only once, so a single removal releases it however many times it was
        // added.
        if(locks.contains(lockHolder) == false) locks.add(lockHolder);
        if(isLocked() == false) lock();
    }

    public void removeLockHolder(Object lockHolder){
        if(lockHolder == null) return;
        if(locks.contains(lockHolder)) locks.remove(lockHolder);
        // Unlocks only when no holders remain and the activity is still portrait-locked.
        if(locks.size() == 0 && isLocked()) unlock();
    }

}
