package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SmsPayment.createOrder and RecordStoreUtil, called as a caller of the tree would, through the
 * MIDlet's class loader (the /dcn.bin resource and the record stores are reached only that way).
 * /dcn.bin (gen_sms.py) lists NAP2|2, NAP4|4, NAP10|10, NAP20|20, fee number 8000, free number
 * 9000, channel 01 and the tip "Nạp #MONEY#.000 đồng".
 */
public class SmsPaymentTest {
    private static final String SMS = "unnamed.SmsPayment", RMS = "unnamed.RecordStoreUtil";

    @BeforeClass
    public static void start() {
        Midlet.start();
    }

    private static Object order(String cpId, String gameId, String level, String serverId, int amount) {
        // The amount is boxed to an Integer for the reflective call.
        return Midlet.call(SMS, "createOrder", cpId, gameId, level, serverId, amount);
    }

    @Test
    public void orderForAListedPriceFillsThePaymentInfo() {
        Object p = order("101", "202", "03", "004", 10);
        assertEquals("8000", Midlet.get(p, "feeNumber"));
        // feeContent joins fee code, cpId, gameId, level, server id and channel: NAP10 101 202 03
        // 004 01.
        assertEquals("NAP10" + "101" + "202" + "03" + "004" + "01", Midlet.get(p, "feeContent"));
        assertEquals(10, Midlet.get(p, "unitPrice"));
        // #MONEY# is replaced by the unit price, 10.
        assertEquals("Nạp 10.000 đồng", Midlet.get(p, "feeTip"));
        assertEquals(1, Midlet.get(p, "count"));
        assertEquals("9000", Midlet.get(p, "freeNumber"));
        // With a free number listed, freeContent repeats feeContent and isFree is true.
        assertEquals(Midlet.get(p, "feeContent"), Midlet.get(p, "freeContent"));
        assertEquals(true, Midlet.get(p, "isFree"));
        // no level and no server id: zeros of the widths the validator demands
        assertEquals("NAP2" + "101" + "202" + "00" + "000" + "01", Midlet.get(order("101", "202", null, null, 2), "feeContent"));
    }

    private static IllegalArgumentException refusal(Object... a) {
        try {
            order((String) a[0], (String) a[1], (String) a[2], (String) a[3], (Integer) a[4]);
        } catch (IllegalStateException e) {
            // The IllegalArgumentException sits two causes below the IllegalStateException the
            // reflective call throws.
            Throwable cause = e.getCause().getCause();
            assertTrue(Arrays.toString(a) + ": " + cause, cause instanceof IllegalArgumentException);
            return (IllegalArgumentException) cause;
        }
        // Reached only when createOrder returns normally.
        throw new AssertionError("no exception for " + Arrays.toString(a));
    }

    @Test
    public void invalidOrdersThrowIllegalArgumentException() {
        // a valid price with no fee code
        String noCode = refusal("101", "202", "03", "004", 6).getMessage();
        Object[][] bad = {
            {"12", "202", "03", "004", 10},   // cpId not three characters
            {"101", "2x2", "03", "004", 10},  // gameId not a number
            {"101", "202", "3", "004", 10},   // level not two digits
            {"101", "202", "03", "04", 10},   // server id not three digits
            {"101", "202", "03", "004", 32},  // price above 30
            {"101", "202", "03", "004", 0},   // price below 2
            {"101", "202", "03", "004", 9},   // odd price
        };
        for (Object[] a : bad) {
            // refused by the validator, before the fee codes are looked up
            assertNotEquals(Arrays.toString(a), noCode, refusal(a).getMessage());
        }
    }

    @Test
    public void saveThenLoadReturnsTheSameFieldsAndAPendingAtTheVersionKeepsOnlyThatField() {
        Object p = order("101", "202", "03", "004", 20);
        Midlet.set(p, "pending", 1);
        Midlet.set(p, "retries", 2);
        Midlet.set(p, "timestamp", 1234567890123L);
        Midlet.call(RMS, "save", p, "g", "u", null, "NAP20", 3);
        // Saved with null and loaded with "" as the third key, and it still finds the record, so
        // both name the same store.
        Object q = Midlet.call(RMS, "load", "g", "u", "", "NAP20", 3);
        for (String f : new String[] {"pending", "unitPrice", "feeNumber", "feeContent", "feeTip", "count",
                "freeNumber", "freeContent", "isFree", "retries", "timestamp"}) {
            assertEquals(f, Midlet.get(p, f), Midlet.get(q, f));
        }
        // The last argument selects the store, so version 4 finds nothing saved under 3.
        assertNull(Midlet.call(RMS, "load", "g", "u", "", "NAP20", 4)); // another version: another store

        // With pending equal to the version argument (3), save keeps only pending; the rest loads
        // back as 0, "" and 0L.
        Midlet.set(p, "pending", 3);
        Midlet.call(RMS, "save", p, "g", "u", null, "NAP20", 3);
        q = Midlet.call(RMS, "load", "g", "u", null, "NAP20", 3);
        assertEquals(3, Midlet.get(q, "pending"));
        assertEquals(0, Midlet.get(q, "unitPrice"));
        assertEquals("", Midlet.get(q, "feeNumber"));
        assertEquals(0L, Midlet.get(q, "timestamp"));
    }
}
