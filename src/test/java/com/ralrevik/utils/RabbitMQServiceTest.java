/*
 * Runs the message service against a RabbitMQ broker on localhost and publishes two messages to
 * its exchange, one routed to another user and one to the logged-in user u1. The account is set up
 * before the service starts, since the queue it must consume ends with that user id. The test
 * polls twice, first until the service consumes its queue and then until a notification appears.
 * Only u1's message may become a notification, with its body as the text and the app's channel id.
 */
package com.ralrevik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The message service against the local broker (127.0.0.1:5672, user from BuildConfig).
 */
@RunWith(RobolectricTestRunner.class)
public class RabbitMQServiceTest {

    @Test
    public void showsOnlyThisUsersMessagesAsNotifications() throws Exception {
        AppBase app = AppBase.getInstance();
        app.getAppDatabase().edit().putString("TestServer", "http://127.0.0.1:8686").commit();
        app.getAccount().setToken("t1");
        // The user id u1 is what the test expects the service to append to both its queue name and
        // its routing key.
        app.getAccount().getFromJSON(new JSONObject().put("userId", "u1")
                .put("positionIds", new JSONArray().put(new JSONObject().put("name", "巡查员"))));

        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername(BuildConfig.MQ_USERNAME);
        factory.setPassword(BuildConfig.MQ_PASSWORD);
        String queue = BuildConfig.MQ_QUEUE_NAME + "u1";
        try (Connection connection = factory.newConnection()) {
            try (Channel channel = connection.createChannel()) {
                channel.queueDelete(queue); // nothing left from an earlier run
            }
            // The service is started with flags 0 and start id 1; the loop below waits for it to
            // become a consumer rather than assuming it already is.
            ServiceController<RabbitMQService> service =
                    Robolectric.buildService(RabbitMQService.class).create().startCommand(0, 1);

            // Bound once the service consumes from its queue.
            boolean consuming = false;
            // Up to 100 rounds of 100 ms, about 10 s, each idling the main looper; a passive
            // declare of a queue not yet created makes the broker close the channel, which the
            // catch absorbs.
            for (int i = 0; i < 100 && !consuming; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                try (Channel channel = connection.createChannel()) {
                    consuming = channel.queueDeclarePassive(queue).getConsumerCount() > 0;
                } catch (Exception notDeclaredYet) {
                    // the broker closed the channel: try again
                }
            }
            assertTrue("service consumes its queue", consuming);

            try (Channel channel = connection.createChannel()) {
                // Published in this order on one channel, so u2's message is routed before u1's.
                channel.basicPublish(BuildConfig.MQ_EXCHANGE, BuildConfig.MQ_ROUTING_KEY + "u2", null,
                        "给别人".getBytes(StandardCharsets.UTF_8));
                channel.basicPublish(BuildConfig.MQ_EXCHANGE, BuildConfig.MQ_ROUTING_KEY + "u1", null,
                        "车位 A12 欠费".getBytes(StandardCharsets.UTF_8));
            }

            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            // The same 10 s of polling, this time for a notification, since the message reaches
            // the service asynchronously.
            for (int i = 0; i < 100 && shown.isEmpty(); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                shown = shadowOf(manager).getAllNotifications();
            }
            // Exactly one: u2's message was routed first, so had it been delivered it would
            // already be among the notifications.
            assertEquals(1, shown.size());
            assertEquals("车位 A12 欠费", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(BuildConfig.CHANNEL_ID, shown.get(0).getChannelId());
            service.destroy();
        }
    }
}
