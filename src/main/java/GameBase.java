/*
 * runs the game on its own thread: run measures the ms since the last frame, caps them at 200 and
 * passes them to step, which publishes them in frameDelta, shows a pending pointer release to
 * exactly one update() and then stores the pointer as the previous position, before the frame is
 * painted and the thread sleeps out the rest of 40 ms. The canvas's pointer and key callbacks only
 * write static fields that update() reads. start also starts a RefreshLoop thread beside the loop.
 * The static helpers do the fixed point, curve and rectangle arithmetic of the game.
 */
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// the full screen canvas and its loop: each frame sets frameDelta, runs update() and paints
public abstract class GameBase extends Canvas implements Runnable
{
    static GameBase instance;
    /**
     * volatile because pause() clears it from another thread, and run() must see that to leave its
     * loop
     */
    volatile boolean running;

    static int frameDelta;
    static Graphics graphics;
    static int interpX;
    static int interpY;
    static int lastKey;

    static int pointerX;
    static int pointerY;
    static boolean pointerDown;
    static boolean moved;
    static boolean released;
    // a release that comes while update() runs waits here for the next frame
    private static boolean releasePending;
    private static int prevPointerX;
    private static int prevPointerY;
    static int pressX;
    static int pressY;

    private static final Random random = new Random();

    GameBase()
    {
        setFullScreenMode(true);
        instance = this;
    }

    abstract void update();

    abstract void draw(Graphics g);

    abstract void refresh();

    final void start()
    {
        // without this guard a second start while running would start a second loop and a second
        // RefreshLoop
        if (!running)
        {
            running = true;
            new Thread(this).start();
            new Thread(new RefreshLoop()).start();
        }
    }

    public final void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            final long now = System.currentTimeMillis();
            // after a pause or a slow frame one step never advances more than 200 ms: a 1500 ms
            // gap gives 200
            step((int) Math.min(now - last, 200));
            last = now;
            repaint();
            // waits until paint has run, so draw never overlaps the next update
            serviceRepaints();
            try
            {
                // sleeps the rest of a 40 ms frame, at least 5 ms: a frame that took 12 ms sleeps
                // 28, one that took 50 sleeps 5
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    // one frame of the game, delta ms after the last
    final void step(final int delta)
    {
        frameDelta = delta;
        // released is true for this one update only and false again after it, so each release is
        // seen exactly once
        released = releasePending;
        if (released)
        {
            releasePending = false;
        }
        update();
        released = false;
        // taken after update, so the next frame's drag offsets measure only that frame's movement
        prevPointerX = pointerX;
        prevPointerY = pointerY;
    }

    protected final void paint(final Graphics g)
    {
        graphics = g;
        draw(g);
    }

    protected final void pointerPressed(final int x, final int y)
    {
        // the previous position starts at the press, so the first drag offset is zero; pressX and
        // pressY are where the 8 pixel test measures from
        pointerX = prevPointerX = pressX = x;
        pointerY = prevPointerY = pressY = y;
        pointerDown = true;
        moved = false;
    }

    protected final void pointerDragged(final int x, final int y)
    {
        pointerX = x;
        pointerY = y;
        // |= keeps moved on until the next press: a drag 5 across and 4 down is 9 pixels away and
        // counts as a move
        moved |= Math.abs(x - pressX) + Math.abs(y - pressY) > 8;
    }

    protected final void pointerReleased(final int x, final int y)
    {
        // the release point goes through the move test too, so a quick flick that only shows at
        // release still counts as moved
        pointerDragged(x, y);
        pointerDown = false;
        releasePending = true;
    }

    protected final void keyPressed(final int keyCode)
    {
        lastKey = keyCode;
    }

    protected final void keyReleased(final int keyCode)
    {
        lastKey = 0;
    }

    static boolean isDragging()
    {
        return pointerDown && moved;
    }

    static boolean isReleased()
    {
        return released;
    }

    static int getPrevPointerX()
    {
        return prevPointerX;
    }

    static int getPrevPointerY()
    {
        return prevPointerY;
    }

    static int getDragOffsetY()
    {
        return pointerY - prevPointerY;
    }

    static boolean inRect(final int px, final int py, final int x, final int y, final int w, final int h)
    {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    // a whole number in [min, max)
    static int random(final int min, final int max)
    {
        // the mask clears the sign bit so the modulo is never negative; min 3 and max 7 give 3 to
        // 6, and max <= min gives min
        return max <= min ? min : min + (random.nextInt() & 0x7fffffff) % (max - min);
    }

    static int fixedToInt(final int v)
    {
        return v >> 8;
    }

    static int hypot(final int dx, final int dy)
    {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    static int scaleByRatio(final int a, final int b)
    {
        return b == 0 ? 0 : a / b;
    }

    static int clampValue(final int value, final int max)
    {
        return value < 0 ? 0 : value > max ? max : value;
    }

    // the point at t (0..256) of the quadratic Bezier curve from x0, y0 over cx, cy to x1, y1
    static void interpolate(final int x0, final int y0, final int cx, final int cy, final int x1, final int y1, final int t)
    {
        final int s = 256 - t;
        // the weights s*s, 2*s*t and t*t add up to 65536, hence >> 16; at t = 128 the point is
        // x0/4 + cx/2 + x1/4
        interpX = (s * s * x0 + 2 * s * t * cx + t * t * x1) >> 16;
        interpY = (s * s * y0 + 2 * s * t * cy + t * t * y1) >> 16;
    }

    static void clipTo(final Graphics g, final int x, final int y, final int w, final int h)
    {
        g.setClip(x, y, w, h);
    }

    // lets the other threads run; it never blocks the frame
    static void waitFrames(final int n)
    {
        Thread.yield();
    }

    static void copyInts(final int[] dst, final int[] src)
    {
        System.arraycopy(src, 0, dst, 0, Math.min(dst.length, src.length));
    }

    // a creature's default stats: full speed
    static void prepareStats(final int[] stats)
    {
        stats[51] = 100;
    }

    static int getScreenWidth()
    {
        return 400;
    }

    static int getScreenHeight()
    {
        return 240;
    }

    // the server's clock in ms, or null when it cannot be had
    static String fetchServerTime()
    {
        // blocks the calling thread, yielding, until the request is no longer busy; a failed
        // request gives null, which onTimeSynced takes as nothing to do
        final HttpRequest request = new HttpRequest(false);
        request.start(GameScreen.server + "time", null, 0);
        while (request.isBusy())
        {
            Thread.yield();
        }
        return request.failed ? null : request.responseText;
    }

    // the game's clock goes on by the server's time since the last save: what ran while the game was closed
    static synchronized void onTimeSynced(final String serverTime)
    {
        if (serverTime != null)
        {
            // serverOffset lets saveGame work out the server's time from the local clock later;
            // offlineTime is the gap since the saved serverTime, never below zero and 0 when none
            // was saved: saved 1000000 and now 1060000 give 60000 ms, which update() adds to
            // playTime under the same lock
            final long now = Long.parseLong(serverTime.trim());
            GameScreen.serverOffset = now - System.currentTimeMillis();
            GameScreen.offlineTime = GameScreen.serverTime > 0 ? Math.max(0, now - GameScreen.serverTime) : 0;
        }
    }
}
