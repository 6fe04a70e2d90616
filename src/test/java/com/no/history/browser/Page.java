package com.no.history.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.util.*;

import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

import unnamed.Channel;

/** The page's side of the channels: it calls the app and records what the app sends it. */
final class Page implements Channel.Result {
    final List<String> received = new ArrayList<>();
    Object answer;
    String error;

    Page(Channel... channels) {
        for (Channel channel : channels) {
            channel.pageHandler = (method, arguments, result) ->
                received.add(arguments == null ? method : method + " " + arguments);
        }
    }

    /** Calls the app with the arguments given as key, value, key, value... */
    Object call(Channel channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        answer = null;
        error = null;
        channel.handler.onMethodCall(method, arguments, this);
        return answer;
    }

    @Override public void success(Object result) { answer = result; }
    @Override public void error(String code, String message, Object details) { error = message; }
    @Override public void notImplemented() { error = "not implemented"; }

    /** Hands the service start that the app last asked for to the service, creating it if needed. */
    static <T extends Service> ServiceController<T> start(ServiceController<T> running, Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<T> service = running != null ? running : Robolectric.buildService(type, intent).create();
        return service.withIntent(intent).startCommand(0, 1);
    }

    /** The notification the app shows under id. */
    static Notification notification(int id) {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }
}
