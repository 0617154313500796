/*
 * Keeps one broker consumer per service instance for the signed-in user and turns each delivered
 * message into a notification. onStartCommand claims the isRunning flag under the service's lock
 * and hands the connect work to a background thread. connect opens the connection, declares a
 * durable topic exchange and a per-user queue bound to it, and registers a consumer whose callback
 * posts each body to the main thread for showNotification. onDestroy and a connect still in flight
 * meet through isDestroyed and mConnection under the same lock, so whichever of them comes second
 * closes the connection.
 */
package com.ralrevik.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;

import java.nio.charset.StandardCharsets;

/**
 * Consumes the signed-in user's messages from the broker and shows each one as a notification.
 * One connection per service, however often it is started.
 */
public class RabbitMQService extends Service {

    /**
     * Consumer callbacks arrive on the client's own threads, so each notification is posted
     * through this main-looper handler; onDestroy drops whatever is still queued here.
     */
    private Handler mMainHandler;
    /**
     * Set only when connect finishes before the service is destroyed; onDestroy takes and clears
     * it under the same lock.
     */
    private Connection mConnection;
    // true from the start of a connect until it fails or the service is destroyed
    private boolean isRunning;
    /**
     * Set by onDestroy; a connect still in flight sees it and closes its own connection instead of
     * publishing it.
     */
    private boolean isDestroyed;
    /**
     * Incremented before each notify, so ids start at 1 and each message gets a new id instead of
     * replacing an earlier notification.
     */
    private int mNotifyID;

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
        // Channels exist from Android 8.0, where a notification must name one; the builder in
        // showNotification uses this same CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(BuildConfig.CHANNEL_ID,
                    BuildConfig.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(BuildConfig.CHANNEL_DESC);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String userID = AppBase.getInstance().getAccount().getID();
        synchronized (this) {
            // Nothing to do while connecting or connected, or with no signed-in user.
            if (!BuildConfig.MQ_ENABLE || isRunning || userID == null || userID.isEmpty())
                return START_STICKY;
            // Set inside the lock, so two quick starts cannot both pass the check and open two
            // connections.
            isRunning = true;
        }
        // The TestServer setting points the app at another machine, and the broker with it.
        final String server = AppBase.getInstance().getAppDatabase().getString("TestServer", "");
        final String host = server.isEmpty() ? BuildConfig.MQ_HOST : Uri.parse(server).getHost();
        // Connecting blocks on the network, so it runs on its own thread rather than on the main
        // thread that calls onStartCommand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(host, userID);
            }
        }, "RabbitMQService").start();
        // START_STICKY has the system restart a killed service, which runs onStartCommand again
        // and reconnects when no connection is held.
        return START_STICKY;
    }

    private void connect(String host, String userID) {
        Connection connection = null;
        try {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(host);
            factory.setPort(BuildConfig.MQ_PORT);
            factory.setUsername(BuildConfig.MQ_USERNAME);
            factory.setPassword(BuildConfig.MQ_PASSWORD);
            connection = factory.newConnection();
            Channel channel = connection.createChannel();
            // One queue per user, named and bound with keys that end in that user's id.
            String queue = BuildConfig.MQ_QUEUE_NAME + userID;
            channel.exchangeDeclare(BuildConfig.MQ_EXCHANGE, BuiltinExchangeType.TOPIC, true);
            // Durable, not exclusive, not auto-deleted: the queue outlives the connection, so
            // messages published while the app is offline wait for the next consumer.
            channel.queueDeclare(queue, true, false, false, null);
            channel.queueBind(queue, BuildConfig.MQ_EXCHANGE, BuildConfig.MQ_ROUTING_KEY + userID);
            // autoAck is true: the broker counts a message as handled once delivered, so one lost
            // before its notification shows is not redelivered.
            channel.basicConsume(queue, true, new DeliverCallback() {
                @Override
                public void handle(String consumerTag, Delivery message) {
                    final String body = new String(message.getBody(), StandardCharsets.UTF_8);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showNotification(body);
                        }
                    });
                }
            }, new CancelCallback() {
                @Override
                public void handle(String consumerTag) {
                    Tools.print("xy", "RabbitMQ consumer cancelled");
                }
            });
            // The lock decides the race with onDestroy: if the service is still alive, the
            // connection is handed to mConnection for onDestroy to close later.
            synchronized (this) {
                if (!isDestroyed) {
                    mConnection = connection;
                    return;
                }
            }
            // Destroyed while connecting: this thread closes what it opened.
            connection.close();
        } catch (Exception e) {
            Tools.print("xy", "RabbitMQ connect failed: " + e);
            // A failure after the connection opened, say in a declare, would leave it open, so it
            // is closed here before the flag is released.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            // The next start tries again.
            synchronized (this) {
                isRunning = false;
            }
        }
    }

    /**
     * Runs on the main thread via mMainHandler; the title is the app's label, BigTextStyle lets
     * long bodies expand, and auto-cancel removes the notification once tapped.
     */
    private void showNotification(String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BuildConfig.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_info_outline_black_24dp)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++mNotifyID, builder.build());
    }

    @Override
    public void onDestroy() {
        final Connection connection;
        synchronized (this) {
            // Flag and handover happen in one locked step, so a connect finishing later either
            // sees isDestroyed or has already published its connection here.
            isDestroyed = true;
            connection = mConnection;
            mConnection = null;
        }
        // Drops notifications that were posted but have not been shown yet.
        mMainHandler.removeCallbacksAndMessages(null);
        if (connection != null) {
            // Closing waits on the broker, so it runs on its own thread instead of blocking
            // onDestroy on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.close();
                    } catch (Exception e) {
                        Tools.print("xy", "RabbitMQ close failed: " + e);
                    }
                }
            }).start();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
