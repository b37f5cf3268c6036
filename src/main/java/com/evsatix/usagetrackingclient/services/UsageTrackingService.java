package com.evsatix.usagetrackingclient.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts seconds on a Timer thread and pushes the running total to every registered client
 * Messenger.
 */
public class UsageTrackingService extends Service {
    int timeElapsed = 0;
    boolean paused = false;
    Timer trackingTimer;
    ArrayList<Messenger> mClients = new ArrayList<>();
    public static final int MSG_START_CLIENT_TRACKING = 1;
    public static final int MSG_STOP_CLIENT_TRACKING = 2;
    public static final int MSG_PAUSE_CLIENT_TRACKING = 3;
    public static final int MSG_RESUME_CLIENT_TRACKING = 4;
    public static final int MSG_RESET_CLIENT_TRACKING = 5;
    public static final int MSG_UPDATED = 5;

    //Target used by clients to communicate with this service
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        // Clients wrap this binder in a Messenger and send the MSG_ codes below to it.
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        if (trackingTimer != null) trackingTimer.cancel();
        super.onDestroy();
    }

    //Handles incoming messages from clients
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_CLIENT_TRACKING: {
                    // The sender must set replyTo, because updates are sent to that Messenger.
                    mClients.add(msg.replyTo); //Add client to receiver list, so it can be updated
                    paused = false;
                    TimerTask AsyncTracking = new TimerTask() {
                        @Override
                        public void run() {
                            // While paused the timer keeps firing, but ticks neither count nor
                            // notify.
                            if (!paused) {
                                timeElapsed++; // Seconds counted while not paused
                                //Update all bounded clients
                                for (int i = mClients.size() - 1; i >= 0; i--) {
                                    try {
                                        // arg1 carries the elapsed seconds; arg2 is always 0.
                                        mClients.get(i).send(Message.obtain(null, MSG_UPDATED, timeElapsed, 0));
                                    } catch (RemoteException e) {
                                        mClients.remove(i); //Client is no longer active
                                    }
                                }
                            }
                        }
                    };
                    //Updates client every second, with one timer for all the clients
                    if (trackingTimer != null) trackingTimer.cancel();
                    trackingTimer = new Timer();
                    // Zero delay makes the first tick, reporting 1, happen at once; fixed rate
                    // keeps the one-second cadence.
                    trackingTimer.scheduleAtFixedRate(AsyncTracking, 0, 1000);
                    break;
                }
                case MSG_STOP_CLIENT_TRACKING: {
                    mClients.remove(msg.replyTo);
                    // timeElapsed is kept until the client resets it after the stop. The timer
                    // stops with the last client.
                    if (mClients.isEmpty() && trackingTimer != null) trackingTimer.cancel();
                    break;
                }
                case MSG_PAUSE_CLIENT_TRACKING: {
                    paused = true;
                    break;
                }
                case MSG_RESUME_CLIENT_TRACKING: {
                    paused = false;
                    break;
                }
                case MSG_RESET_CLIENT_TRACKING: {
                    // The next start counts unpaused from here, so its first tick reports 1.
                    timeElapsed = 0;
                    break;
                }
                default: {
                    super.handleMessage(msg);
                }
            }
        }
    }
}
