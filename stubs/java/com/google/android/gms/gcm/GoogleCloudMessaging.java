/*
 * Stand-in for GoogleCloudMessaging from Google Play services GCM (play-services-gcm, served by no
 * registry), written from the app's calls (GcmIntentService, GcmUtil). It does no network work: it
 * reads the type of a received push intent and answers registration requests with an id made on
 * the device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	/**
	 * Values of a push intent's "message_type" extra.
	 */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		return instance;
	}

	/**
	 * The "message_type" extra of a received push intent; an intent without one is a plain
	 * message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * Registers this app for messages from the given senders and returns the registration id. The
	 * id is made here on the device (package name and a random UUID), a new one on each call.
	 */
	public String register(String... senderIds) throws IOException {
		return context.getPackageName() + ":" + UUID.randomUUID().toString();
	}
}
