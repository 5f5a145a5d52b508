/*
 * Drives the SMS source from end to end. PhoneProviders supplies a contact and an unread inbox,
 * and receiveSms broadcasts a 3gpp SMS_RECEIVED intent whose PDU is built by pdu(). The tests then
 * check the bar's text, the popup's reply, mark-as-read and stop buttons, and vibration. phone()
 * runs before each test: it applies the settings and waits for the example text to scroll off, so
 * the bar then shows only messages.
 */
package com.ixladex.scrollingnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsTest extends AppTest {

	@Before
	public void phone() {
		// The contacts and inbox are static and outlive each test, so they are cleared before
		// being filled again.
		PhoneProviders.contacts.clear();
		PhoneProviders.inbox.clear();
		// One provider class serves both authorities; query tells them apart by the URI's
		// authority.
		Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProviders.class, "sms");
		PhoneProviders.contacts.put("+33612345678", "Alice");
		// Two unread messages from Alice, ids 41 and 42; the one added last counts as the newest.
		PhoneProviders.inbox.add(new Object[] { 41, "+33612345678", 0 });
		PhoneProviders.inbox.add(new Object[] { 42, "+33612345678", 0 });
		startMain().findViewById(R.id.btnApply).performClick();
		deliverToService();
		// Apply's example has scrolled by
		scrollOff(onlyBar());
		runFor(Duration.ofSeconds(1));
	}

	/** A GSM SMS-DELIVER PDU from an international number, the text in the 7-bit alphabet (letters, digits, space). */
	private static byte[] pdu(String number, String text) {
		StringBuilder hex = new StringBuilder("0004");
		// For "+33612345678", the 11 digits after '+' are odd, so "F" pads them to 12. The next
		// line writes 0B, then 91, and the loop swaps each pair (33 61 23 45 67 8F becomes 33 16
		// 32 54 76 F8).
		String digits = number.substring(1) + (number.length() % 2 == 0 ? "F" : "");
		hex.append(String.format("%02X91", number.length() - 1));
		for (int i = 0; i < digits.length(); i += 2)
			hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
		hex.append("0000").append("62101211000000").append(String.format("%02X", text.length()));
		// Packs 7-bit characters least significant first: for "Hi", 0x48 fills 7 bits, then 0x69
		// is shifted in at bit 7, giving 0x34C8. The octet C8 is written and 0x34 is carried over.
		int bits = 0, count = 0;
		for (char c : text.toCharArray()) {
			bits |= c << count;
			count += 7;
			while (count >= 8) {
				hex.append(String.format("%02X", bits & 0xFF));
				bits >>= 8;
				count -= 8;
			}
		}
		// Any bits left after the last character are written as one final octet.
		if (count > 0)
			hex.append(String.format("%02X", bits & 0xFF));
		// Two hex characters make one byte.
		byte[] pdu = new byte[hex.length() / 2];
		for (int i = 0; i < pdu.length; i++)
			pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return pdu;
	}

	private void receiveSms(String number, String text) {
		// pdus holds one byte array per message part, and format says how the PDUs are encoded.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(number, text) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		deliverToService();
	}

	@Test
	public void incomingSmsScrollsWithTheContactName() throws Exception {
		receiveSms("+33612345678", "Hello from Paris");
		assertEquals(Arrays.asList("From Alice: Hello from Paris"), texts(onlyBar()));
		receiveSms("+33698765432", "Me too");
		// A number with no contact is shown as the number itself, and the new message is added
		// after the first rather than replacing it.
		assertEquals(Arrays.asList("From Alice: Hello from Paris", "From +33698765432: Me too"), texts(onlyBar()));
	}

	@Test
	public void replyGoesToTheSender() {
		receiveSms("+33612345678", "Dinner");
		PopupView popup = touchBar();
		((EditText) popup.findViewById(4)).setText("Yes at eight");
		popup.findViewById(1).performClick();
		runFor(Duration.ofSeconds(1));

		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+33612345678", sent.getDestinationAddress());
		assertEquals("Yes at eight", sent.getText());
		assertEquals("Sending message…", ShadowToast.getTextOfLatestToast());
		assertEquals(0, overlays(PopupView.class).size());
		// After a send the popup closes and the bar scrolls again.
		assertTrue(onlyBar().isScrollingEnabled());
	}

	@Test
	public void emptyReplyIsRefused() {
		receiveSms("+33612345678", "Dinner");
		PopupView popup = touchBar();
		// Sending with the field left empty shows a toast and keeps the popup open.
		popup.findViewById(1).performClick();
		runFor(Duration.ofSeconds(1));
		assertEquals("No message entered", ShadowToast.getTextOfLatestToast());
		assertEquals(1, overlays(PopupView.class).size());
	}

	@Test
	public void markAsReadUpdatesTheNewestUnreadSms() {
		receiveSms("+33612345678", "Dinner");
		touchBar().findViewById(2).performClick();
		runFor(Duration.ofSeconds(1));
		// Only the newest unread message from the sender, id 42 at index 1, is marked read: the
		// provider lists matches newest first, and id 41 stays unread.
		assertEquals(1, PhoneProviders.inbox.get(1)[2]);
		assertEquals(0, PhoneProviders.inbox.get(0)[2]);
		assertEquals("Marked as read", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopTakesTheBarDown() {
		receiveSms("+33612345678", "Dinner");
		touchBar().findViewById(5).performClick();
		runFor(Duration.ofSeconds(1));
		assertEquals(0, overlays(PopupView.class).size());
		assertEquals(0, overlays(HUDView.class).size());
	}

	@Test
	public void smsVibratesInVibrateModeWhenAsked() {
		prefs.edit().putBoolean("soundVibrate", true).commit();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		receiveSms("+33612345678", "Dinner");
		// A message vibrates for 500 ms when soundVibrate is on and the ringer is in vibrate mode.
		assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}
}
