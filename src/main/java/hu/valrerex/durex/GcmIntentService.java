package hu.valrerex.durex;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * When the service is finished, it calls {@code completeWakefulIntent()} to
 * release the wake lock.
 */
public class GcmIntentService extends IntentService {
	
    /**
     * A single fixed id means each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Only regular GCM messages are handled; send errors and deleted
            // messages are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log.d("MYTAG2","Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Broadcast the update and, if the app is not running, post a notification.
	private void sendNotification(Bundle extras) {
    	// A missing "nt" gives "", which matches no type, so nothing is broadcast or shown.
    	String type = extras.getString("nt","");
    	String message = extras.getString("message","");
    	String id = extras.getString("id"," ");
    	Log.d("MYTAG2","T:"+type);
    	Log.d("MYTAG2","M:"+message);
    	Log.d("MYTAG2","I:"+id);
    	
    	// Only "message" and "match" pushes are acted on; any other type is dropped silently.
    	if (type.equals("message") || type.equals("match")) {
    		// The broadcast always goes out so a running UI can refresh. The notification below is
    		// posted only when the app is not running.
    		Intent uintent = new Intent("hu.valrerex.durex.update");
    		uintent.putExtra("type", type);
    		uintent.putExtra("message", message);
    		uintent.putExtra("id", id);
			getApplicationContext().sendBroadcast(uintent);
			
			// Requires Globals to be the application class; any other class makes this cast throw.
			if (!((Globals)getApplicationContext()).isRunning()){
				Resources res = getResources();
				int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
				int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);            
				// Scales the launcher icon to the system's large-icon size.
				Bitmap largeIcon = Bitmap.createScaledBitmap(bmp, width, height, false);
				
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		        // With these flags, an existing MainActivity is brought to the front and reused
		        // instead of a new copy being stacked.
		        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        mainIntent.putExtra("update","1");
		        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		        // The time-based request code keeps each PendingIntent distinct.
		        // FLAG_UPDATE_CURRENT replaces the extras if two codes collide.
		        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		        .setLargeIcon(largeIcon)
		        .setAutoCancel(true)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle("Durex Love Hunter")
		        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		        .setContentText(message);
		        
		        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		        mBuilder.setSound(alarmSound);
		        
		        mBuilder.setContentIntent(contentIntent);
		        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			}
    	} 
    }
}
