/*
 * Blocks threads on a shared monitor: setLock raises a flag, the untimed wait loops while it stays
 * raised, and wakeup clears it and notifies all waiters.
 */
package com.yy.pm.pcutils;

public class SyncHelper {
    private boolean lockFlag = false;
    private Object syncLock = new Object();

    public void wakeup(){
        synchronized( syncLock ){
            lockFlag = false;
            syncLock.notifyAll();
        }
    }
    public void setLock(){
        lockFlag = true;
    }
    public void waitTillNotify(){
        synchronized (syncLock){
            // Rechecking the flag after each wait means only a wakeup() that clears it ends the
            // wait; interrupts are swallowed and the wait resumes.
            while (lockFlag == true){
                try {
                    syncLock.wait();
                }catch (Exception e){
                }

            }
        }
    }
    /**
     * Waits once, for up to waitTime ms, without looking at the flag.
     */
    public void waitTillNotify(long waitTime){
        synchronized (syncLock){
            try {
                syncLock.wait(waitTime);
            }catch (Exception e){
            }
        }
    }
}
