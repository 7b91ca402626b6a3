/*
 * Filters touch points per point id and releases ones that go quiet. optimize checks each incoming
 * point against the one stored for its id, drops repeats, rewrites some actions, stores the result
 * and returns the action to send, or -1. A thread started in the constructor scans every 200 ms
 * and sends action 2 for a point in state 0 or 1 that has not been refreshed for over 100 ms,
 * under the same lock.
 */
package com.rensarix.sdk.touch;

import androidx.annotation.Nullable;

public class HSDeviceLeakPointOptimize implements Runnable{
    private HSCharacteristHandle characteristHandle;
    private static HSDeviceLeakPointOptimize instance;
    private volatile boolean mThreadFlag = true;
    private Thread mThread;
    /**
     * Slot i holds the last point for id i, so ids must be 0-31.
     */
    private TouchPoint[] touchPointArrays = new TouchPoint[32];

    private HSDeviceLeakPointOptimize(HSCharacteristHandle characteristHandle){
        this.characteristHandle = characteristHandle;
        mThread = new Thread(this);
        mThread.start();
    }

    /**
     * Only the first call's handle is used; later calls return the existing instance.
     */
    public static HSDeviceLeakPointOptimize getInstance(HSCharacteristHandle characteristHandle){
        if(instance == null){
            instance = new HSDeviceLeakPointOptimize(characteristHandle);
        }
        return  instance;
    }

    /**
     * Only clears the flag; getInstance still returns this stopped instance.
     */
    public void stop(){
        mThreadFlag = false;
    }

    public synchronized int optimize(int pointID, int x, int y, int action, byte tag){
        TouchPoint point = new TouchPoint(pointID,x,y,action, System.currentTimeMillis());
        // equals matches id and state only, so a repeat at new coordinates is dropped too; it
        // refreshes the time and clears sendFlag, letting the scan send another release later.
        if(touchPointArrays[pointID] != null && point.equals(touchPointArrays[pointID])){
            touchPointArrays[pointID].time = System.currentTimeMillis();
            touchPointArrays[pointID].setSendFlag(false);
            return -1;
        }
        // For example, a 0 arriving while state 1 is stored is stored and returned as 2; a 1 with
        // nothing stored, or after a stored 2, becomes 0.
        if(action == 0){
            if(touchPointArrays[pointID] != null && touchPointArrays[pointID].state == 1){
                point = new TouchPoint(pointID,x,y,2, System.currentTimeMillis());
                action = 2;
            }
        }else if(action == 1){
            if(touchPointArrays[pointID] == null){
                point = new TouchPoint(pointID,x,y,0, System.currentTimeMillis());
                action = 0;
            } else if(touchPointArrays[pointID].state == 2){
                point = new TouchPoint(pointID,x,y,0, System.currentTimeMillis());
                action = 0;
            }
        }
        touchPointArrays[pointID] = point;
        return action;
    }

    @Override
    public void run() {
        while (mThreadFlag){
            for (int i = 0; i < touchPointArrays.length; i++) {
                // Checked and sent under the lock optimize takes, so a refresh can't fall between.
                synchronized (this) {
                    TouchPoint point = touchPointArrays[i];
                    if(point != null){
                        long time = point.time;
                        int state = point.state;
                        // A difference below -100 means the point is over 100 ms old: stored at
                        // 1000 and checked at 1150 gives -150. The flag blocks a second send until
                        // optimize refreshes the point.
                        if(!point.isSendFlag() && (state == 0 || state == 1) && (time - System.currentTimeMillis()) < -100){
                            characteristHandle.sendPoint(point.touchID,point.x,point.y,2, (byte) 0);
                            point.setSendFlag(true);
                        }
                    }
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    class TouchPoint{
        int x,y;
        long time;
        int state;
        int touchID;
        boolean sendFlag = false;
        public TouchPoint(int id, int x, int y, int state, long time){
            this.touchID = id;
            this.x = x;
            this.y = y;
            this.state = state;
            this.time =time;
            sendFlag = false;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if(obj == null){
                return  false;
            }

            if(obj instanceof  TouchPoint){
                TouchPoint tp = (TouchPoint) obj;
                return tp.touchID == touchID && tp.state == state;
            }

            return  false;
        }

        public boolean isSendFlag() {
            return sendFlag;
        }

        public void setSendFlag(boolean sendFlag) {
            this.sendFlag = sendFlag;
        }
    }
}
