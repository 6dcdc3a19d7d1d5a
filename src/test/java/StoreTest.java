/*
 * Drives an in-game purchase through the SMS connection class. buy taps the store and waits up to
 * about 3 s for StoreBridge.completed, and StoreBridge.timeout bounds how long the payment reply
 * is awaited. With no confirm() call no reply comes, so the purchase times out.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoreTest extends GameTest
{
    static void buy() throws Exception
    {
        tap(386, 12);
        for (int i = 0; i < 300 && !StoreBridge.completed; i++)
        {
            Thread.sleep(10);
        }
        run(100);
    }

    @Test
    public void anUnconfirmedPurchaseTimesOutAndChangesNothing() throws Exception
    {
        newPark();
        StoreBridge.timeout = 300;
        // The message count is taken first, so the one this purchase sends, CASH 50, is found at
        // that index; cash stays at 10 and the notice is text row 25.
        final int messages = org.microemu.cldc.sms.Connection.received.size();
        final long started = System.currentTimeMillis();
        buy();
        assertTrue(System.currentTimeMillis() - started >= 300);
        assertTrue(StoreBridge.timedOut);
        assertEquals(10, GameScreen.cash);
        assertEquals(GameScreen.getTextAt(25, 0), GameScreen.notice);
        assertEquals(messages + 1, org.microemu.cldc.sms.Connection.received.size());
        assertEquals("CASH 50", org.microemu.cldc.sms.Connection.received.get(messages));
    }

    @Test
    public void aConfirmedPaymentCreditsTheCashOnce() throws Exception
    {
        newPark();
        StoreBridge.timeout = 2000;
        org.microemu.cldc.sms.Connection.confirm();
        buy();
        assertFalse(StoreBridge.timedOut);
        // After 3 s of play, cash has gone from 10 to 60 and the notice is text row 24.
        run(3000);
        assertEquals(60, GameScreen.cash);
        assertEquals(GameScreen.getTextAt(24, 0), GameScreen.notice);
    }
}
