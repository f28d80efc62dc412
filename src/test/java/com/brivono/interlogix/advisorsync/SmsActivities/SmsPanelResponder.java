package com.brivono.interlogix.advisorsync.SmsActivities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.brivono.interlogix.advisorsync.standin.PanelStandIn;

import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: the panel's SMS side. Takes the last command text the app sent through SmsManager
 * (Robolectric's ShadowSmsManager), lets the stand-in panel answer it from its state, and delivers
 * the reply to the app as an SMS_RECEIVED broadcast with a PDU from the panel's number.
 */
public final class SmsPanelResponder {

    public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private final PanelStandIn panel;
    private final String number;

    public SmsPanelResponder(PanelStandIn panel, String number) {
        this.panel = panel;
        this.number = number;
    }

    /** The last text sent to the panel's number, or null where none was sent to it. */
    public static String lastCommand(String number) {
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        return sent != null && number.equals(sent.getDestinationAddress()) ? sent.getText() : null;
    }

    /** Answers the last command sent to the panel and delivers the reply; returns the reply text. */
    public String respond(Context context) {
        String reply = panel.smsCommand(lastCommand(number));
        deliver(context, reply);
        return reply;
    }

    /** Delivers text from the panel's number as the phone does: SMS_RECEIVED with "pdus". */
    public void deliver(Context context, String text) {
        Intent intent = new Intent(SMS_RECEIVED)
                .putExtra("pdus", new Object[] {deliverPdu(number, text)})
                .putExtra("format", "3gpp");
        // Sent as the phone's telephony sends it: it holds BROADCAST_SMS, receivers need RECEIVE_SMS.
        shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.BROADCAST_SMS);
        context.sendBroadcast(intent, android.Manifest.permission.RECEIVE_SMS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 3GPP SMS-DELIVER PDU (no SMSC, UCS-2 text) from the given number. */
    static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        out.write(0x00);                         // no SMSC address
        out.write(0x04);                         // SMS-DELIVER, no more messages
        out.write(digits.length());              // originating address: digit count
        out.write(international ? 0x91 : 0x81);  // type of address
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0x00);                         // protocol id
        out.write(0x08);                         // data coding: UCS-2
        byte[] timestamp = {0x52, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00};
        out.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
