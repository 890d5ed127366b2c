/*
 * Checks the time and signature helpers in Utils. A timestamp written under another default locale
 * and time zone must parse back to about now. Minute distance must ignore argument order and round
 * down. A signature must stay the same for equal inputs and change with the key and with each
 * signed field.
 */
package vn.obmelia.endpoint.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void dateWrittenOnOneMachineIsReadBackOnAnother() throws Exception {
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		String written;
		try {
			// Under this locale Java uses a Buddhist calendar, and the zone has a non-zero offset,
			// so only the fixed Locale.US and UTC in Utils keep the written text readable on
			// another machine.
			Locale.setDefault(new Locale("th", "TH"));
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Ho_Chi_Minh"));
			written = Utils.getCurrentDateTime();
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
		long skew = new Date().getTime() - Utils.parseDateTime(written).getTime();
		// The skew must be non-negative and under two seconds, because whole seconds are dropped
		// when the date is written.
		assertTrue(written, skew >= 0 && skew < 2000);
	}

	@Test
	public void minutesAreCountedWhicheverDateComesFirst() {
		Date now = new Date();
		// The later date is 990000 ms away, and 990000 / 60000 rounds down to 16.
		Date later = new Date(now.getTime() + 16 * 60000 + 30000);
		assertEquals(16, Utils.getMinuteBetweenTwoDate(now, later));
		assertEquals(16, Utils.getMinuteBetweenTwoDate(later, now));
	}

	@Test
	public void signatureChangesWithTheKeyAndEachField() {
		String key = Utils.generateEphemeralKey();
		String hash = Utils.HASH_SHA256("payload");
		String signature = Utils.generateSignature(key, "2026-12-17T10:00:00Z", 44, hash);
		assertEquals(signature, Utils.generateSignature(key, "2026-12-17T10:00:00Z", 44, hash));
		assertNotEquals(signature, Utils.generateSignature(Utils.generateEphemeralKey(), "2026-12-17T10:00:00Z", 44, hash));
		assertNotEquals(signature, Utils.generateSignature(key, "2026-12-17T10:00:01Z", 44, hash));
		assertNotEquals(signature, Utils.generateSignature(key, "2026-12-17T10:00:00Z", 45, hash));
		assertNotEquals(signature, Utils.generateSignature(key, "2026-12-17T10:00:00Z", 44, Utils.HASH_SHA256("other")));
	}
}
