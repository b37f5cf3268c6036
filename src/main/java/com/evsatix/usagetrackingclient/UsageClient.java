/*
 * Counts app run time through a bound messaging service, keeps one record per run and posts all
 * unsent records to a tracking server. initialize must come first: it loads the stored running
 * total and run count from shared preferences, reads cached tracking data from a file, refreshes
 * the device details and opens a session record. enableTracking binds the service and starts
 * counting, or resumes a paused count. The service replies with the tracked time, which the
 * incoming handler stores in timeTracked. stop tells the service to stop, then
 * saveSharedPreferences stores the totals, fills the last session record, caches and posts the
 * data in the background and resets the count; only after that does stop unbind.
 */
package com.evsatix.usagetrackingclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.evsatix.usagetrackingclient.helper.UsageTrackingHelper;
import com.evsatix.usagetrackingclient.services.UsageTrackingService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UsageClient
{
	/**
	 * The same file name is read in initialize, written before each post and deleted after a
	 * successful post.
	 */
	public static final String usageTrackingCachefileName = "cacheusertracking";
	/**
	 * Holds the "AccumulatedRunTimeCount" and "RunCount" integers that carry totals across runs.
	 */
	public static final String PREFS_NAME = "stdPrefsFile";

	/**
	 * Latest count reported by the service; it is overwritten on each reply, not added to, and is
	 * added to the stored total only when a run is saved.
	 */
	int timeTracked = 0;
	/**
	 * Total from earlier saved runs only; the current run is added when saveSharedPreferences
	 * writes.
	 */
	private int accumulatedRuntimeCount = 0;
	
	/**
	 * Runs saved so far; saving writes this plus one.
	 */
	private int runCount = 0;

	/**
	 * running and paused drive enableTracking: running false makes it bind again, and running true
	 * with paused true makes it resume.
	 */
	private boolean running = false;
	
	private boolean paused = true;
		
	Messenger mMessenger;
	/**
	 * Null until the connection callback fires and again after a disconnect; messages sent while
	 * it is null are dropped.
	 */
	Messenger mService = null;
	/**
	 * Set as soon as binding is requested and cleared by stop, so stop unbinds only once.
	 */
	boolean mIsBound;
	String mCallbackText;
	
	UsageTrackingData usageTrackingData;
	
	PhoneStateListener mPhoneListener;
	
	ServiceConnection mConnection;
	
	/**
	 * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * constructs UsageClient.
	 */
	class IncomingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// reply from the service carrying the tracked time
				case UsageTrackingService.MSG_UPDATED:
					timeTracked = msg.arg1;
					break;
				default:
					// Any other message code gets the default Handler handling.
					super.handleMessage(msg);
			}
		}
	}

	public UsageClient()
	{
		// Built in the constructor so the reply target exists before the first message goes out.
		mMessenger = new Messenger(new IncomingHandler());
		
		mPhoneListener = new MyPhoneStateListener();
	}
	
	/**
	 * Registered in startTracking and removed in stop; it only logs each call state change.
	 */
	class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			super.onCallStateChanged(state, incomingNumber);
			
			switch (state)
			{
			case TelephonyManager.CALL_STATE_IDLE:
				Log.i("UsageClient","CALL_STATE_IDLE");
				
				break;
				
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("UsageClient","CALL_STATE_OFFHOOK");

				break;
				
			case TelephonyManager.CALL_STATE_RINGING:
				
				Log.i("UsageClient","CALL_STATE_RINGING");
				
				break;
			}
			
		}
	} 
	
	public void initialize(Context context, String sku)
	{
		// Get saved value for AcumulatedRunTimeCount
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Both values default to 0 when nothing has been saved yet.
		accumulatedRuntimeCount = settings.getInt("AccumulatedRunTimeCount", 0);
		runCount = settings.getInt("RunCount", 0);
		
		//read the file
		usageTrackingData = (UsageTrackingData)UsageTrackingHelper.readCachedFile(context, usageTrackingCachefileName);
		
		if(usageTrackingData == null)
		{
			// A fresh object starts with a null session list, which setSesionTrackingData replaces
			// with a new list.
			setUsageTrackingData(new UsageTrackingData());	 
		}
		
		// The device fields are set again on every initialize and replace whatever the cached copy
		// held.
		usageTrackingData.setBundleVersion(UsageTrackingHelper.getApplicationVersion(context));
		usageTrackingData.setConnectionType(UsageTrackingHelper.getConnectionType(context));
		usageTrackingData.setLanguage(UsageTrackingHelper.getDeviceLanguage());
		usageTrackingData.setModel(UsageTrackingHelper.getDeviceMode());
		usageTrackingData.setRegion(UsageTrackingHelper.getDeviceCountry());
		usageTrackingData.setSku(sku);
		usageTrackingData.setSystemName(UsageTrackingHelper.getOSVersionName());
		usageTrackingData.setSystemVersion(UsageTrackingHelper.getOSVersionNumber());
		usageTrackingData.setUdid(UsageTrackingHelper.getDeviceId(context));
		
		// Opens this run's record; saveSharedPreferences later fills whichever record is last in
		// the list.
		SessionData sessionData = new SessionData();
		sessionData.setRunDate(new Date());		
		
		setSesionTrackingData(sessionData);
		
	}
	
	public void saveSharedPreferences(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Example: a stored total of 120 plus 30 tracked gives 150, and a run count of 4 is stored
		// as 5.
		editor.putInt("AccumulatedRunTimeCount", accumulatedRuntimeCount+timeTracked);
		editor.putInt("RunCount", runCount+1);
		editor.commit();
		
		//update values in the object session data trackVar
		int last = getUsageTrackingData().getSessionsData().size()-1;
		usageTrackingData.getSessionsData().get(last).setAccumulatedRunTimeCount(accumulatedRuntimeCount+timeTracked);
		usageTrackingData.getSessionsData().get(last).setRunTimeCount(timeTracked);
		usageTrackingData.getSessionsData().get(last).setRunCount(runCount+1);

		// Cached before posting so the sessions survive a failed post; the file is deleted only
		// when the post succeeds.
		UsageTrackingHelper.cacheObjectToFile(context, usageTrackingCachefileName, usageTrackingData);
		
		//se hace efectivo el tracking por cada sesion
		sendPostRequestToTrackingServer(context, usageTrackingCachefileName);
		
		// Also sets running to false, so the next enableTracking binds again instead of resuming.
		resetTimeTracked();
		
		// Reloads the values just written, so the next save builds on them (150 and 5 in the
		// example above).
		settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		accumulatedRuntimeCount = settings.getInt("AccumulatedRunTimeCount", 0);		
		runCount = settings.getInt("RunCount", 0);		
	}
	
	/**
	 * Binding is asynchronous, so the start message is sent from the connection callback, once
	 * mService is set.
	 */
	private void startTracking(Context context)
	{
		mConnection = new ServiceConnection()
	    {
	        // Called when the connection with the service is established
	        public void onServiceConnected(ComponentName className, IBinder service) 
	        {
	            // Wrap the binder in a Messenger to talk to the service
	            mService = new Messenger(service);
	            Log.w("UsageTrackingClient", "Atached to usage service");
	            
	            // start tracking
	            sendMessageToUsageService(UsageTrackingService.MSG_START_CLIENT_TRACKING);
	        }

	        // Called when the connection with the service disconnects unexpectedly
	        public void onServiceDisconnected(ComponentName className) 
	        {
	            mService = null;
	            Log.w("Usage Client", "Disconected");
	        }
	    };

	    // BIND_AUTO_CREATE creates the service if it is not already running.
	    context.bindService(new Intent(context, UsageTrackingService.class), mConnection, 
	        Context.BIND_AUTO_CREATE);
	    
	    mIsBound = true;
	    
	    Log.w("UsageTrackingClient", "Starting...");
	    
	    // The flags change at once, before the connection completes.
	    paused = false;
	    running = true;
	    
	    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    
    }
	
	/**
	 * Leaves running true, so a later enableTracking resumes the count instead of binding again.
	 */
	public void pauseTracking()
	{
		Log.i("UsageTrackingClient", "PauseTracking");
		paused = true;
		running = true;		
		sendMessageToUsageService(UsageTrackingService.MSG_PAUSE_CLIENT_TRACKING);		
	}
	
	private void resumeTracking()
	{
		Log.i("UsageTrackingClient", "ResumeTracking");
		paused = false;
		running = true;
		sendMessageToUsageService(UsageTrackingService.MSG_RESUME_CLIENT_TRACKING);
	}
	
	private void stopTracking()
	{
		Log.i("UsageTrackingClient", "StopTracking");
		paused = true;
	    running = false;
		sendMessageToUsageService(UsageTrackingService.MSG_STOP_CLIENT_TRACKING);		
	}
	
	private void resetTimeTracked()
	{
		Log.i("UsageTrackingClient", "ResetTracking");
		paused = false;
	    running = false;
	    sendMessageToUsageService(UsageTrackingService.MSG_RESET_CLIENT_TRACKING);	    
	}

	/**
	 * Three cases: not running, so start and bind; running and paused, so resume; running and not
	 * paused, so do nothing.
	 */
	public void enableTracking(Context context)
	{
		if(!running)
		{
			//inicia el tracking por primera vez
			startTracking(context);
		}else
		{
			//verificaque el el test este pausado para restaurarle
			if(paused)
				resumeTracking();
		}
	}
	
	public void detecHomeButtonPressed(Context context)
	{
		// The helper decides from the context whether the app was left; if it was, the run is
		// ended and saved.
		if(UsageTrackingHelper.isHomeButtonEvent(context))
		{
			stop(context);
		}
	}
	
	public void stop(Context context)
	{
		// The stop message and the reset message sent from saveSharedPreferences go out while
		// still bound; the unbind comes after them.
		stopTracking();
		saveSharedPreferences(context);	    
		// enableTracking binds and listens again
		if (mIsBound)
			context.unbindService(mConnection);
		mIsBound = false;
		((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}
		
	private void sendMessageToUsageService(int messageCode)
	{
		// arg1 carries this object's hash code; the reply comes back through mMessenger.
		Message msg = Message.obtain(null, messageCode, this.hashCode(), 0);
		msg.replyTo = mMessenger;
		
        try
		{
        	if(mService!=null)
        		mService.send(msg);
		} catch (RemoteException e)
		{
			// A failed send is only logged, and the caller is not told.
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the record, creating the list first when it is null.
	 */
	public void setSesionTrackingData(SessionData sessionData)
	{
		if(usageTrackingData.getSessionsData()!=null)
			usageTrackingData.getSessionsData().add(sessionData);
		else
		{
			List<SessionData> newlistSessionData = new ArrayList<SessionData>();
			newlistSessionData.add(sessionData);
			usageTrackingData.setSessionsData(newlistSessionData);
		}
	}
	
	public UsageTrackingData getUsageTrackingData() {
		return usageTrackingData;
	}
	
	public int getTimeTracked() {
		return timeTracked;
	}

	public void setUsageTrackingData(UsageTrackingData usageTrackingData) {
		this.usageTrackingData = usageTrackingData;
	}
	
	// Send HTTP request to tracking server	
	public void sendPostRequestToTrackingServer(Context context, String filename)
	{
		//use async task to do a service call
		class AsyncSendPostTracking extends AsyncTask<Object, String, String>
		{
			Context context;
			String filename;
			@Override
			protected String doInBackground(Object... params)
			{
				// The arguments arrive in the order given to execute: context, then file name.
				context = (Context)params[0];				
				filename = (String)params[1];				
				
				//rest client version
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost request = new HttpPost("http://tracking.example/TrackingService.svc/Tracking/2/");
				
				try
				{
					// Converts the shared object as a whole, so every session not yet posted is
					// sent, not only the current one.
					String sXML = UsageTrackingHelper.objectToXML(usageTrackingData);
					StringEntity se = new StringEntity(sXML, "UTF-8");
					
					Log.d("UsageTrackingClient", "XML file to Send:"+sXML);
					
				    se.setContentType("application/atom+xml");
				    request.setEntity(se);
				    
					HttpResponse response = httpclient.execute(request);
					// an error answer is a failed post: the sessions stay for the next one
					if (response.getStatusLine().getStatusCode() >= 300)
						return null;
                    // Reads the body line by line with an 8192-character buffer, ending each line
                    // with the platform separator.
                    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 8192);
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    while ((line = in.readLine()) != null) 
                    {
                            sb.append(line + NL);
                    }
                    in.close();
                    return sb.toString();
                    
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (ClientProtocolException e)
				{	
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				// Any exception ends here with null, which is treated the same as an error status.
				return null;				
			}
			
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				
				// On success the cache file is deleted and the session list is emptied; removeAll
				// on the list itself clears every entry.
				if(result!=null)
				{
					//elimina el archivo de cache
					context.deleteFile(filename);					
					usageTrackingData.getSessionsData().removeAll(usageTrackingData.getSessionsData());
				}
				
				// A new record is opened on both paths; after a failure it joins the old records
				// and is posted with them next time.
				SessionData sessionData = new SessionData();
				sessionData.setRunDate(new Date());		
				
				setSesionTrackingData(sessionData);
				
				Log.d("UsageTrackingClient", "Resultado post tracking"+result);
				
			}
		}
		
		new AsyncSendPostTracking().execute(context, filename);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * These setters change the flags without messaging the service.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
}
