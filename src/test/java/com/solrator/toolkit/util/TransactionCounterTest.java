/*
 * Registers the SSL, XML encryption and S/MIME counters with the TransactionCounter singleton,
 * fires events on them through reflection, and checks per-type counts and the toString report.
 * Counting is off at first, so the first event must not count. The counter is switched off and
 * reset in finally because the singleton outlives the test.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.*;

import com.solrator.toolkit.xencrypt.core.XMLEncCounter;
import iaik.security.smime.SMIMECounter;
import iaik.security.ssl.SSLCounter;
import java.lang.reflect.Method;
import java.util.Observable;
import org.junit.jupiter.api.Test;

class TransactionCounterTest {

	@Test
	void countsEventsOfRegisteredCountersByTypeOnlyWhileOn() throws Exception {
		TransactionCounter counter = TransactionCounter.getInstance();
		// reset clears counts that other tests left on the shared instance.
		counter.reset();
		counter.registerCounter(SSLCounter.getInstance());
		counter.registerCounter(XMLEncCounter.getInstance());
		counter.registerCounter(SMIMECounter.getInstance());
		try {
			counter.setCountingMode(false);
			trigger(SSLCounter.getInstance(), TransactionCounter.SSL_SERVER_AUTHENTICATION);
			assertEquals(0, counter.getCount(TransactionCounter.SSL_SERVER_AUTHENTICATION));

			counter.setCountingMode(true);
			trigger(SSLCounter.getInstance(), TransactionCounter.SSL_MUTUAL_AUTHENTICATION);
			trigger(SSLCounter.getInstance(), TransactionCounter.SSL_MUTUAL_AUTHENTICATION);
			trigger(XMLEncCounter.getInstance(), TransactionCounter.XML_ENCRYPTION);
			trigger(SMIMECounter.getInstance(), TransactionCounter.SMIME_DECRYPTION);

			assertEquals(2, counter.getCount(TransactionCounter.SSL_MUTUAL_AUTHENTICATION));
			assertEquals(1, counter.getCount(TransactionCounter.XML_ENCRYPTION));
			assertEquals(1, counter.getCount(TransactionCounter.SMIME_DECRYPTION));
			assertEquals(0, counter.getCount(TransactionCounter.SSL_SERVER_AUTHENTICATION));
			String text = counter.toString();
			assertTrue(text.contains("SSL_MUTUAL_AUTHENTICATION = 2\n"), text);
			assertTrue(text.contains("XML_ENCRYPTION = 1\n"), text);
			assertTrue(text.contains("SMIME_DECRYPTION = 1\n"), text);
			// Types with no events are left out of the report, so UNKNOWN_TRANSACTION appears only
			// after the event below.
			assertFalse(text.contains("UNKNOWN_TRANSACTION"), text);

			// 42 is a type the counter has no name for, so it is counted under
			// UNKNOWN_TRANSACTION.
			trigger(SMIMECounter.getInstance(), 42);
			assertTrue(counter.toString().contains("UNKNOWN_TRANSACTION = 1\n"));
		} finally {
			counter.setCountingMode(false);
			counter.reset();
		}
	}

	/** Fires an event the way the counter's own package does (trigger is protected). */
	private static void trigger(Observable observable, int type) throws Exception {
		// getDeclaredMethod finds trigger only if the counter's own class declares it, and
		// setAccessible opens the protected method.
		Method trigger = observable.getClass().getDeclaredMethod("trigger", int.class);
		trigger.setAccessible(true);
		trigger.invoke(observable, type);
	}
}
