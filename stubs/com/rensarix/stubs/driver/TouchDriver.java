package com.rensarix.stubs.driver;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's touch driver, the local daemon the app talks to over loopback.
 * Status commands come in on 127.0.0.1:9732, written back to back on one connection: "a" status
 * request, "v" and three digits the app's driver version, "c" the pad is connected (the driver
 * creates its touch device), "e" the pad is gone (the device is removed), "r" release every
 * touch, "b" screen device request. Touch commands come in on 127.0.0.1:9730 as lines
 * "p<id>,<action>,<x>,<y>" (action 0 down, 1 move, 2 up). It keeps its state from what it
 * receives and reports to the app's 127.0.0.1:9731, one message per connection, as the app's
 * StatusSocketServer reads them: "1" touch device started, "0" stopped, "2" asleep (sleep()), and
 * "s<path>a<value>" for the screen device. It logs everything it receives on System.out and keeps
 * it for tests (getReceived). Inside the app's process (started by start(), as the tests and
 * ./start.sh do) it also puts each touch on the screen as the phone's input would: a MotionEvent
 * on the main thread, carrying every touch that is down, dispatched to the window of the last
 * resumed activity. Run as a process it only logs:
 * java -cp target/classes com.rensarix.stubs.driver.TouchDriver
 */
public class TouchDriver {
    private static final String ip = "127.0.0.1";
    private static final int statusPort = 9732;
    private static final int touchPort = 9730;
    private static final int reportPort = 9731;
    private static final String screenDevPath = "/dev/input/event3";
    private static final String screenDevValue = "1";

    private ServerSocket statusServer;
    private ServerSocket touchServer;
    private Thread statusThread;
    private Thread touchThread;
    private Map<Socket, Thread> clients = new ConcurrentHashMap<>();
    private List<String> received = new CopyOnWriteArrayList<>();
    private Map<Integer, String> pointsDown = new ConcurrentHashMap<>();
    private volatile boolean active = false;
    private volatile boolean touchDevCreated = false;
    private volatile String version = "";
    private boolean inApp = true;
    private Screen screen;

    public static void main(String[] args) throws Exception {
        TouchDriver driver = new TouchDriver();
        driver.inApp = false;
        driver.start();
        // Runs until the process is ended.
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        if (inApp) {
            screen = new Screen();
        }
        statusServer = listen(statusPort);
        touchServer = listen(touchPort);
        statusThread = accept(statusServer, true);
        touchThread = accept(touchServer, false);
        log("listening on " + ip + ":" + statusPort + " (status) and " + ip + ":" + touchPort + " (touch)");
    }

    /**
     * Closes both ports and resets every open connection, as a driver that went away.
     */
    public void stop() {
        try {
            statusServer.close();
            touchServer.close();
            // A closed port may still hand out a connection until its accept returns.
            statusThread.join();
            touchThread.join();
        } catch (Exception e) {
        }
        // Each connection's reader ends on the shut input and resets the connection, so once stop()
        // returns the app's next write on it fails.
        for (Map.Entry<Socket, Thread> client : clients.entrySet()) {
            try {
                client.getKey().setSoLinger(true, 0);
                client.getKey().shutdownInput();
                client.getValue().join();
            } catch (Exception e) {
            }
        }
        log("stopped");
    }

    /**
     * The phone's screen went off: the touch device sleeps, its touches are released, and the app
     * is told ("2").
     */
    public void sleep() {
        touchDevCreated = false;
        pointsDown.clear();
        report("2");
    }

    /**
     * What it received so far, in order: status commands ("a", "v008", "c", ...) and touch
     * commands ("p1,0,100,200").
     */
    public List<String> getReceived() {
        return new ArrayList<>(received);
    }

    private ServerSocket listen(int port) throws Exception {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(ip, port), 50);
        return serverSocket;
    }

    private Thread accept(final ServerSocket serverSocket, final boolean status) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread reader = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (status) {
                                        readStatus(socket.getInputStream());
                                    } else {
                                        readTouch(socket.getInputStream());
                                    }
                                } catch (Exception e) {
                                }
                                clients.remove(socket);
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                            }
                        }, "driver_client");
                        clients.put(socket, reader);
                        reader.start();
                    } catch (Exception e) {
                    }
                }
            }
        }, status ? "driver_status" : "driver_touch");
        thread.start();
        return thread;
    }

    private void readStatus(InputStream in) throws Exception {
        int c;
        while ((c = in.read()) != -1) {
            String cmd = String.valueOf((char) c);
            if (c == 'v') {
                // The version is always three digits ("v008").
                byte[] digits = new byte[3];
                for (int i = 0; i < 3; i++) {
                    int d = in.read();
                    if (d == -1) {
                        return;
                    }
                    digits[i] = (byte) d;
                }
                version = new String(digits, StandardCharsets.US_ASCII);
                cmd = cmd + version;
            }
            received.add(cmd);
            log("status <- " + cmd);
            switch (c) {
                case 'a':
                    active = true;
                    break;
                case 'c':
                    touchDevCreated = true;
                    report("1");
                    break;
                case 'e':
                    touchDevCreated = false;
                    pointsDown.clear();
                    report("0");
                    break;
                case 'r':
                    pointsDown.clear();
                    break;
                case 'b':
                    report("s" + screenDevPath + "a" + screenDevValue);
                    break;
            }
        }
    }

    private void readTouch(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            received.add(line);
            log("touch <- " + line);
            if (!line.startsWith("p")) {
                continue;
            }
            String[] parts = line.substring(1).split(",");
            int id = Integer.parseInt(parts[0]);
            int action = Integer.parseInt(parts[1]);
            if (action == 2) {
                pointsDown.remove(id);
            } else {
                pointsDown.put(id, parts[2] + "," + parts[3]);
            }
            log("points down " + pointsDown + (touchDevCreated ? "" : " (no touch device)"));
            if (screen != null) {
                screen.touch(id, action, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            }
        }
    }

    /**
     * The app's screen: keeps the touches that are down on it and follows which activity is on top.
     */
    private static class Screen implements Application.ActivityLifecycleCallbacks {
        private final Handler main = new Handler(Looper.getMainLooper());
        // By touch id; used on the main thread only.
        private final TreeMap<Integer, float[]> down = new TreeMap<>();
        private long downTime;
        private volatile Activity top;

        Screen() {
            ActivityThread.currentApplication().registerActivityLifecycleCallbacks(this);
        }

        void touch(final int id, final int action, final int x, final int y) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(id, action, x, y);
                }
            });
        }

        /**
         * A touch's first down is DOWN, or POINTER_DOWN while others are down; an up is UP or
         * POINTER_UP alike; anything else for a touch that is down is MOVE.
         */
        private void dispatch(int id, int action, int x, int y) {
            boolean wasDown = down.containsKey(id);
            if (action == 2 && !wasDown) {
                return;
            }
            down.put(id, new float[]{x, y});
            int count = down.size();
            int pointer = down.headMap(id).size() << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int type = MotionEvent.ACTION_MOVE;
            if (action == 2) {
                type = count == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | pointer;
            } else if (!wasDown) {
                type = count == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | pointer;
            }
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            int i = 0;
            for (Map.Entry<Integer, float[]> touch : down.entrySet()) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = touch.getKey();
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = touch.getValue()[0];
                coords[i].y = touch.getValue()[1];
                coords[i].pressure = 1;
                i++;
            }
            if (action == 2) {
                down.remove(id);
            }
            long now = SystemClock.uptimeMillis();
            if (type == MotionEvent.ACTION_DOWN) {
                downTime = now;
            }
            MotionEvent event = MotionEvent.obtain(downTime, now, type, count, properties, coords, 0, 0, 1, 1, 0, 0,
                    InputDevice.SOURCE_TOUCHSCREEN, 0);
            Activity activity = top;
            if (activity != null) {
                activity.getWindow().getDecorView().dispatchTouchEvent(event);
            }
            event.recycle();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            top = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (top == activity) {
                top = null;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /**
     * Sends one report on a connection of its own, as the app reads a message to the end of the
     * stream.
     */
    private void report(String msg) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(ip, reportPort), 2000);
            socket.getOutputStream().write(msg.getBytes(StandardCharsets.UTF_8));
            socket.close();
            log("report -> " + msg);
        } catch (Exception e) {
            log("report " + msg + " not delivered: " + e.getMessage());
        }
    }

    private void log(String msg) {
        System.out.println("TouchDriver: " + msg + " [active=" + active + " touchDev=" + touchDevCreated
                + " version=" + version + "]");
    }
}
