package com.brilator.bsmandroid.Firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brilator.bsmandroid.Activities.SlideshowActivity;
import com.brilator.bsmandroid.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM messages and token updates.
 *
 */
public class BSMFirebaseMessagingService extends FirebaseMessagingService {	
	/**
	 * Action of the broadcast sent for each received message, to this app's own package only. A
	 * receiver must register for this exact string to get the "message" extra.
	 */
	public static final String INTENT_FILTER = "MESSAGE_FILTER";
	private static final String TAG = "BSMMessagingService";

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
        // The new token is sent on before logging so the server can keep reaching this device. The
        // base call runs first.
        SlideshowActivity.sendTokenToServer("http://dispatch.fleet-service.example:8080/AT/rest/fcm/register/bsm",token);
		Log.d(TAG,"Referesehd " + token);
	}

	/*
	 * This will exist in our case to receive our messages from FCM servers
	 */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Only the "text" data key is read. If it is missing, msg is null and Log.d throws, so
            // the catch drops that message without a broadcast.
            String msg = message.getData().get("text");
            Log.d(TAG, msg);
            Intent intent = new Intent(INTENT_FILTER);
            intent.putExtra("message", msg);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /*
     * Create a notification to inform the user that server has sent a message.
     */
    
    private void sendNotification(Context ctx, String msg) {
		try {
	        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
	        Intent intent = new Intent(ctx, SlideshowActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
	
	        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)        

	        .setSmallIcon(R.mipmap.icon)
	                .setContentTitle("BSM")
	                .setContentText(msg).setAutoCancel(true)
	                .setSound(soundUri)
	                .setContentIntent(contentIntent)
	                .setOngoing(true);
	
	        // The fixed id 0 makes each new notification replace the previous one rather than
	        // stack with it.
	        mNotificationManager.notify(0, mBuilder.build());
		} catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }    
}
