/**
 * Runs four kinds of timed effect side by side in parallel arrays: particle emitters, sprite
 * animations, sound cues and overlay countdowns, all advanced by GameBase.frameDelta. create sizes
 * the arrays but leaves the emitter and sprite objects null, so they must be filled before reset,
 * update, isIdle or render touch them. Each frame update runs before render: an emitter or sprite
 * first counts its own timer up past its start value, and only after that is it stepped and drawn
 * until it reports finished. When viewport is set, every position is shifted by the viewport's map
 * position minus the camera, so the effects follow that entity on screen.
 */
final class EffectManager {
    public int[] slotIds;
    private int[] slotCounts;
    public int[] slotIndexes;
    public Renderer[] sprites;
    /**
     * Milliseconds counted per sprite; the sprite runs once this is strictly greater than its
     * spriteDelays entry.
     */
    private int[] spriteTimers;
    /**
     * Start delay per sprite; a negative value never accumulates time, and the default -1 is
     * already below the starting timer of 0, so such a sprite runs from the first update.
     */
    public int[] spriteDelays;
    private int[] spriteOffsetX;
    private int[] spriteOffsetY;
    public ParticleSystem[] emitters;
    /**
     * Milliseconds counted per emitter, compared with emitterLifetimes the same way spriteTimers
     * is compared with spriteDelays.
     */
    private int[] emitterAges;
    public int[] emitterLifetimes;
    public int[] emitterFrames;
    /**
     * In render, mode 0 draws from row 3 of GameScreen.sprites and any other mode from row 1; a
     * null array behaves like mode 0.
     */
    public int[] emitterModes;
    public int[] emitterAnims;
    public boolean[] emitterOnce;
    public byte[] emitterPalettes;
    private int[] emitterOffsetX;
    private int[] emitterOffsetY;
    /**
     * create makes these three arrays zero length, so the sound-cue loops in reset and update do
     * nothing for a manager built by create.
     */
    private int[] timerElapsed;
    private int[] timerLimits;
    private int[] timerIds;
    /**
     * overlayTimers counts up to overlayLimits; a limit of -1 marks the overlay as idle or done.
     */
    private int[] overlayTimers;
    private int[] overlayLimits;
    private int[] overlayDurations;
    /**
     * Entity whose map position, minus the camera, is added to every emitter and sprite offset;
     * null keeps offsets as screen coordinates.
     */
    public MapEntity viewport;

    public static EffectManager create(int emitterCount, int spriteCount,
            int slotCount, int reserved, int overlayCount) {
        EffectManager em = new EffectManager();
        em.emitters = new ParticleSystem[emitterCount];
        em.emitterAges = new int[emitterCount];
        em.emitterLifetimes = new int[emitterCount];
        em.emitterFrames = new int[emitterCount];
        em.emitterModes = new int[emitterCount];
        em.emitterAnims = new int[emitterCount];
        em.emitterOnce = new boolean[emitterCount];
        em.emitterPalettes = new byte[emitterCount];
        em.emitterOffsetX = new int[emitterCount];
        em.emitterOffsetY = new int[emitterCount];
        // With -1, an emitter's age of 0 already exceeds its start value, so it starts on the
        // first update unless a non-negative delay is set.
        for (int i = 0; i < emitterCount; i++) em.emitterLifetimes[i] = -1;
        for (int i = 0; i < emitterCount; i++) em.emitterOffsetX[i] = 0;
        for (int i = 0; i < emitterCount; i++) em.emitterOffsetY[i] = 0;
        for (int i = 0; i < emitterCount; i++) em.emitterAges[i] = 0;
        em.slotIds = new int[slotCount];
        em.slotCounts = new int[slotCount];
        em.slotIndexes = new int[slotCount];
        for (int i = 0; i < slotCount; i++) em.slotIndexes[i] = -1;
        for (int i = 0; i < slotCount; i++) em.slotCounts[i] = 0;
        em.sprites = new Renderer[spriteCount];
        em.spriteTimers = new int[spriteCount];
        em.spriteDelays = new int[spriteCount];
        em.spriteOffsetX = new int[spriteCount];
        em.spriteOffsetY = new int[spriteCount];
        // Same -1 rule as emitters: the sprite starts at once unless a non-negative delay is set.
        for (int i = 0; i < spriteCount; i++) em.spriteDelays[i] = -1;
        for (int i = 0; i < spriteCount; i++) em.spriteTimers[i] = 0;
        for (int i = 0; i < spriteCount; i++) em.spriteOffsetX[i] = 0;
        for (int i = 0; i < spriteCount; i++) em.spriteOffsetY[i] = 0;
        em.timerElapsed = new int[0];
        em.timerLimits = new int[0];
        em.timerIds = new int[0];
        em.overlayTimers = new int[overlayCount];
        em.overlayLimits = new int[overlayCount];
        em.overlayDurations = new int[overlayCount];
        for (int i = 0; i < overlayCount; i++) {
            // Overlay timers start at -1 while limits start at 0, so update counts each overlay up
            // to 0 and then marks it done.
            em.overlayTimers[i] = -1;
        }
        for (int i = 0; i < overlayCount; i++) em.overlayLimits[i] = 0;
        for (int i = 0; i < overlayCount; i++) {
            em.overlayDurations[i] = 300;
        }
        em.viewport = null;
        return em;
    }

    /**
     * update counts overlayTimers up to current, so a negative current leaves the column idle;
     * total is stored in overlayDurations.
     */
    public final void setOverlay(int column, int current, int total) {
        this.overlayLimits[column] = current;
        this.overlayDurations[column] = total;
    }

    /**
     * Offsets are in pixels, relative to the viewport when one is set and to the screen otherwise.
     */
    public final void setEmitterOffset(int idx, int dx, int dy) {
        this.emitterOffsetX[idx] = dx;
        this.emitterOffsetY[idx] = dy;
    }

    public final void setSpriteOffset(int idx, int dx, int dy) {
        this.spriteOffsetX[idx] = dx;
        this.spriteOffsetY[idx] = dy;
    }

    /**
     * Rewinds every effect and zeroes the accumulated timers, so the start delays are waited out
     * again; every emitters and sprites element must be non-null here.
     */
    public final void reset() {
        if (this.emitters != null) {
            for (int i = 0; i < this.emitters.length; ++i) {
                this.emitters[i].reset();
                this.emitterAges[i] = 0;
            }
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                this.spriteTimers[i] = 0;
                // The sprite restarts at its startFrame and keeps the current horizontal scroll of
                // its own grid.
                this.sprites[i].reset(this.sprites[i].startFrame,
                        this.sprites[i].scrollGrid.getScrollX());
            }
        }
        if (this.timerIds != null) {
            for (int i = 0; i < this.timerIds.length; ++i) {
                this.timerElapsed[i] = 0;
            }
        }
        if (this.overlayDurations != null) {
            for (int i = 0; i < this.overlayDurations.length; ++i) {
                // Zeroing the timers reruns overlays whose limit is still non-negative; one
                // already set to -1 by update stays finished.
                this.overlayTimers[i] = 0;
            }
        }
    }

    public final void update() {
        if (this.emitters != null) {
            for (int i = 0; i < this.emitters.length; ++i) {
                // While its age is at or below the start value the emitter only ages, then it is
                // stepped until finished; with a start value of 500 and a 40 ms frame, age reaches
                // 520 on the 13th update and the system is first stepped on the 14th.
                if (this.emitterAges[i] > this.emitterLifetimes[i]) {
                    if (!this.emitters[i].isFinished()) {
                        this.emitters[i].update(GameBase.frameDelta);
                    }
                } else if (this.emitterLifetimes[i] >= 0) {
                    this.emitterAges[i] += GameBase.frameDelta;
                }
            }
        }
        if (this.timerIds != null) {
            for (int i = 0; i < this.timerIds.length; ++i) {
                // A negative limit means the timer is idle; when elapsed reaches the limit the
                // sound plays once and the limit drops to -1 so it never repeats.
                if (this.timerLimits[i] >= 0) {
                    if (this.timerElapsed[i] < this.timerLimits[i]) {
                        this.timerElapsed[i] += GameBase.frameDelta;
                    } else {
                        this.timerLimits[i] = -1;
                        GameScreen.playSound(this.timerIds[i]);
                    }
                }
            }
        }
        if (this.overlayDurations != null) {
            for (int i = 0; i < this.overlayDurations.length; ++i) {
                // Same countdown as the sound timers, but finishing only sets the limit to -1.
                if (this.overlayLimits[i] >= 0) {
                    if (this.overlayTimers[i] < this.overlayLimits[i]) {
                        this.overlayTimers[i] += GameBase.frameDelta;
                    } else {
                        this.overlayLimits[i] = -1;
                    }
                }
            }
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.spriteTimers[i] > this.spriteDelays[i]) {
                    if (this.sprites[i] != null
                            && !this.sprites[i].isFinished()) {
                        int absX = this.spriteOffsetX[i];
                        int absY = this.spriteOffsetY[i];
                        // The position is recomputed every frame, so a moving viewport or camera
                        // drags the sprite with it.
                        if (this.viewport != null) {
                            absX += this.viewport.posX - GameScreen.cameraX;
                            absY += this.viewport.posY - GameScreen.cameraY;
                        }
                        this.sprites[i].screenX = absX;
                        this.sprites[i].screenY = absY;
                        // Screen position is set before advance so the sprite moves and draws from
                        // this frame's coordinates.
                        this.sprites[i].advance(GameBase.frameDelta);
                    }
                } else if (this.spriteDelays[i] >= 0) {
                    this.spriteTimers[i] += GameBase.frameDelta;
                }
            }
        }
    }

    /**
     * True only when every emitter has no alive or pending particles and every sprite is finished;
     * once it turns false, no later check sets it back, and empty or null arrays count as idle.
     */
    public final boolean isIdle() {
        boolean valid = true;
        if (this.emitters != null) {
            for (int i = 0; i < this.emitters.length; ++i) {
                if (valid) {
                    valid = this.emitters[i].aliveCount == 0;
                }
            }
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (!this.sprites[i].isFinished() && valid) {
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * Draws emitters first and then sprites, each only after its delay has passed and while it is
     * unfinished, using the same test as update.
     */
    public final void render() {
        if (this.emitters != null) {
            for (int i = 0; i < this.emitters.length; ++i) {
                if (this.emitterAges[i] > this.emitterLifetimes[i]
                        && !this.emitters[i].isFinished()) {
                    int absX = this.emitterOffsetX[i];
                    int absY = this.emitterOffsetY[i];
                    boolean once = this.emitterOnce[i];
                    // Emitter positions get the same viewport-minus-camera shift that update gives
                    // sprites.
                    if (this.viewport != null) {
                        absX += this.viewport.posX - GameScreen.cameraX;
                        absY += this.viewport.posY - GameScreen.cameraY;
                    }
                    if (this.emitterModes == null) {
                        this.emitters[i].render(
                                GameBase.graphics,
                                GameScreen.sprites[3][this.emitterFrames[i]],
                                this.emitterAnims[i], absX, absY, once,
                                this.emitterPalettes[i]);
                    } else if (this.emitterModes[i] == 0) {
                        this.emitters[i].render(
                                GameBase.graphics,
                                GameScreen.sprites[3][this.emitterFrames[i]],
                                this.emitterAnims[i], absX, absY, once,
                                this.emitterPalettes[i]);
                    } else {
                        this.emitters[i].render(
                                GameBase.graphics,
                                GameScreen.sprites[1][this.emitterFrames[i]],
                                this.emitterAnims[i], absX, absY, once,
                                this.emitterPalettes[i]);
                    }
                }
            }
        }
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.spriteTimers[i] > this.spriteDelays[i]
                        && !this.sprites[i].isFinished()) {
                    // The sprite draws itself at the screenX and screenY that update last
                    // assigned.
                    this.sprites[i].draw();
                }
            }
        }
    }
}
