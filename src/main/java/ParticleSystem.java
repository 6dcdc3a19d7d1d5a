/*
 * Simulates a fixed pool of particles with positions and velocities in 8-bit fixed point, and
 * draws each living one as a frame of a tile animation. A particle's age sets its state: at or
 * below zero it is pending, between zero and lifetime it is alive, and at lifetime or more it is
 * dead. reset gives each particle a random velocity and, when phaseSpread is positive, a negative
 * starting age so particles appear one after another. update adds the frame time to every age,
 * moves alive particles under velocity, acceleration, optional attraction to a region, speed caps,
 * damping and bouncing, and drops each particle into the spawn area when its age turns positive.
 * render chooses the frame from age and can kill a particle whose one-shot animation has ended.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem {
    private int particleCount = 0;
    /**
     * Particles with age below lifetime, pending ones included, as counted by the last update;
     * reset sets it to the full pool.
     */
    int aliveCount;
    /**
     * How many of the particles counted in aliveCount were still pending at the last update.
     */
    private int inactiveCount;
    /**
     * Total stagger in milliseconds spread evenly over the pool by reset.
     */
    private int phaseSpread;
    private int lifetime;
    private int velXMin;
    private int velXMax;
    private int velYMin;
    private int velYMax;
    /**
     * Speed caps in fixed point per second; zero or less means no cap.
     */
    private int maxVelX;
    private int maxVelY;
    // Positions and velocities are 8-bit fixed point.
    private int[] posX;
    private int[] posY;
    private int[] velX;
    private int[] velY;
    private int[] age;
    /**
     * Spawn rectangle as x, y, width, height in whole pixels.
     */
    int[] spawnArea;
    /**
     * Attraction rectangle as x, y, width, height in whole pixels; a particle inside it is killed
     * while attraction is on.
     */
    private int[] region;
    /**
     * Centre of the region in fixed point, recomputed by reset.
     */
    private int centerX;
    private int centerY;
    private int attractStrength;
    private int accelX;
    private int accelY;
    /**
     * Bounce rectangle as x, y, width, height in whole pixels, used only when bounceFactor is
     * positive.
     */
    private int[] bounds;
    /**
     * Positive enables bouncing; after any bounce both velocity components are divided by it.
     */
    private int bounceFactor;
    /**
     * A particle hitting an edge at this speed or less stops there instead of reflecting.
     */
    private int bounceThreshold;
    /**
     * Above 1, each update scales velocity by (dampingFactor - 1) / dampingFactor; 1 means no
     * damping.
     */
    private int dampingFactor;

    public ParticleSystem() {
    }

    /**
     * Allocates per-particle arrays of the given size with every setting zeroed and damping off.
     */
    private ParticleSystem(int particleCount) {
        this.particleCount = 0;
        this.aliveCount = 0;
        this.inactiveCount = 0;
        this.phaseSpread = 0;
        this.lifetime = 0;
        this.velXMin = 0;
        this.velXMax = 0;
        this.velYMin = 0;
        this.velYMax = 0;
        this.maxVelX = 0;
        this.maxVelY = 0;
        this.spawnArea = new int[4];
        this.region = new int[4];
        this.centerX = 0;
        this.centerY = 0;
        this.attractStrength = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.bounds = new int[4];
        this.bounceFactor = 0;
        this.bounceThreshold = 0;
        this.dampingFactor = 1;
        this.posX = new int[particleCount];
        this.posY = new int[particleCount];
        this.velX = new int[particleCount];
        this.velY = new int[particleCount];
        this.age = new int[particleCount];
        this.particleCount = particleCount;
    }

    /**
     * Sets a 1 by 1 spawn cell at the origin, zeroed region and bounds, horizontal acceleration 0,
     * attraction and bouncing off, and stores the velocity ranges, vertical acceleration, speed
     * caps, phaseSpread and lifetime.
     */
    private ParticleSystem(int maxParticles, int phaseSpread, int lifetime, int spawnW, int spawnH,
                           int spawnMode, int scatterX, int velXMin, int velXMax, int velYMin,
                           int velYMax, int posRandom, int accelY, int maxVelX, int maxVelY,
                           int attractStrength, int attractX, int attractY,
                           int boundsX, int boundsY, int boundsW) {
        this(maxParticles);
        this.phaseSpread = phaseSpread;
        this.lifetime = lifetime;
        this.spawnArea[0] = 0;
        this.spawnArea[1] = 0;
        this.spawnArea[2] = 1;
        this.spawnArea[3] = 1;
        this.velXMin = velXMin;
        this.velXMax = velXMax;
        this.velYMin = velYMin;
        this.velYMax = velYMax;
        this.accelX = 0;
        this.accelY = accelY;
        this.maxVelX = maxVelX;
        this.maxVelY = maxVelY;
        this.dampingFactor = 1;
        this.region[0] = 0;
        this.region[1] = 0;
        this.region[2] = 0;
        this.region[3] = 0;
        // Region centre as (x + width / 2) in fixed point; for x 10 and width 6, (20 + 6) * 256 /
        // 2 = 3328, which is 13 pixels.
        this.centerX = (this.region[0] * 2 + this.region[2]) * 256 / 2;
        this.centerY = (this.region[1] * 2 + this.region[3]) * 256 / 2;
        this.attractStrength = 0;
        this.bounds[0] = 0;
        this.bounds[1] = 0;
        this.bounds[2] = 0;
        this.bounds[3] = 0;
        this.bounceFactor = 0;
        this.bounceThreshold = 0;
    }

    public final void reset() {
        // Setting the full count here keeps isFinished false until the first update recounts.
        this.aliveCount = this.particleCount;
        this.centerX = (this.region[0] * 2 + this.region[2]) * 256 / 2;
        this.centerY = (this.region[1] * 2 + this.region[3]) * 256 / 2;
        for (int i = 0; i < this.particleCount; ++i) {
            this.velX[i] = GameBase.random(this.velXMin, this.velXMax + 1);
            this.velY[i] = GameBase.random(this.velYMin, this.velYMax + 1);
            if (this.phaseSpread > 0) {
                // Stagger example: phaseSpread 1000 over 4 particles gives ages 0, -250, -500,
                // -750; with 40 ms frames particle 1 turns positive on its 7th update, when -250 +
                // 280 = 30.
                this.age[i] = -i * this.phaseSpread / this.particleCount;
            } else {
                this.age[i] = 0;
            }
        }
    }

    public final void update(int deltaTimeMs) {
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        // Attraction and bounce rectangles are turned into inclusive pixel ranges once per call,
        // before the particle loop.
        if (this.attractStrength != 0) {
            minX = this.region[0];
            minY = this.region[1];
            maxX = minX + this.region[2] - 1;
            maxY = minY + this.region[3] - 1;
        }
        int minPosX = 0;
        int minPosY = 0;
        int maxPosX = 0;
        int maxPosY = 0;
        if (this.bounceFactor > 0) {
            minPosX = this.bounds[0];
            minPosY = this.bounds[1];
            maxPosX = minPosX + this.bounds[2] - 1;
            maxPosY = minPosY + this.bounds[3] - 1;
        }
        // Both counts are rebuilt from scratch on every call.
        this.aliveCount = 0;
        this.inactiveCount = 0;
        int i = 0;
        while (i < this.particleCount) {
            // Dead particles are skipped entirely, so they stay dead until reset.
            if (this.age[i] < this.lifetime) {
                ++this.aliveCount;
                boolean wasAlive = this.isAlive(i);
                boolean wasPending = this.isPending(i);
                // Pending particles neither move nor accelerate; they only age at the end of the
                // loop.
                if (!wasAlive) {
                    ++this.inactiveCount;
                } else {
                    int oldIntX = GameBase.fixedToInt(this.posX[i]);
                    int oldIntY = GameBase.fixedToInt(this.posY[i]);
                    // Velocity is in fixed point per second; 512 (2 px/s) over 40 ms moves 512 *
                    // 40 / 1000 = 20, which is 20/256 of a pixel.
                    this.posX[i] += (int) (this.velX[i] * deltaTimeMs / 1000L);
                    this.posY[i] += (int) (this.velY[i] * deltaTimeMs / 1000L);
                    int currentX = this.posX[i];
                    int currentY = this.posY[i];
                    // Offsets to the centre are reduced to whole pixels for the distance, which is
                    // then shifted back to fixed point; with attraction off everything here is 0
                    // and GameBase.hypot is not called.
                    int hypXFix = this.attractStrength == 0 ? 0
                            : GameBase.fixedToInt(this.centerX - currentX);
                    int hypYFix = this.attractStrength == 0 ? 0
                            : GameBase.fixedToInt(this.centerY - currentY);
                    int hypotenuse = (this.attractStrength == 0 ? 0
                            : GameBase.hypot(hypXFix, hypYFix)) << 8;
                    // Pull is attractStrength times the fixed-point offset to the centre, combined
                    // with the distance through GameBase.scaleByRatio.
                    int attractX = this.attractStrength == 0 ? 0
                            : GameBase.scaleByRatio(
                                    this.attractStrength * (this.centerX - currentX), hypotenuse);
                    int attractY = this.attractStrength == 0 ? 0
                            : GameBase.scaleByRatio(
                                    this.attractStrength * (this.centerY - currentY), hypotenuse);
                    int totalAccelX = this.accelX + attractX;
                    int totalAccelY = this.accelY + attractY;
                    // Velocity changes after the move, so this step's move used the old velocity.
                    this.velX[i] += (int) (totalAccelX * deltaTimeMs / 1000L);
                    this.velY[i] += (int) (totalAccelY * deltaTimeMs / 1000L);
                    // Clamps to the range from -maxVelX to maxVelX; with cap 300, a velocity of
                    // -450 becomes -300.
                    if (this.maxVelX > 0) {
                        this.velX[i] = this.velX[i] < -this.maxVelX ? -this.maxVelX
                                : (this.velX[i] > this.maxVelX ? this.maxVelX : this.velX[i]);
                    }
                    if (this.maxVelY > 0) {
                        this.velY[i] = this.velY[i] < -this.maxVelY ? -this.maxVelY
                                : (this.velY[i] > this.maxVelY ? this.maxVelY : this.velY[i]);
                    }
                    // With factor 4, a velocity of 400 becomes 400 * 3 / 4 = 300.
                    if (this.dampingFactor > 1) {
                        this.velX[i] = this.velX[i] * (this.dampingFactor - 1) / this.dampingFactor;
                        this.velY[i] = this.velY[i] * (this.dampingFactor - 1) / this.dampingFactor;
                    }
                    int intX = GameBase.fixedToInt(currentX);
                    int intY = GameBase.fixedToInt(currentY);
                    // Reaching the region sets age to lifetime, so isAlive turns false and the
                    // next update skips the particle.
                    if (this.attractStrength != 0
                            && intX >= minX && intX <= maxX && intY >= minY && intY <= maxY) {
                        this.age[i] = this.lifetime;
                    }
                    if (this.bounceFactor > 0) {
                        boolean bounced = false;
                        // Outside an edge the particle reflects only if its speed beats the
                        // threshold and it was not already sitting on that edge before this move;
                        // otherwise it stops on the edge.
                        if (intX < minPosX) {
                            bounced = true;
                            if (Math.abs(this.velX[i]) > this.bounceThreshold && oldIntX != minPosX) {
                                this.velX[i] = -this.velX[i];
                                intX = minPosX;
                            } else {
                                intX = minPosX;
                                this.velX[i] = 0;
                            }
                        } else if (intX > maxPosX) {
                            bounced = true;
                            if (Math.abs(this.velX[i]) > this.bounceThreshold && oldIntX != maxPosX) {
                                this.velX[i] = -this.velX[i];
                                intX = maxPosX;
                            } else {
                                intX = maxPosX;
                                this.velX[i] = 0;
                            }
                        }
                        if (intY < minPosY) {
                            bounced = true;
                            if (Math.abs(this.velY[i]) > this.bounceThreshold && oldIntY != minPosY) {
                                this.velY[i] = -this.velY[i];
                                intY = minPosY;
                            } else {
                                intY = minPosY;
                                this.velY[i] = 0;
                            }
                        } else if (intY > maxPosY) {
                            bounced = true;
                            if (Math.abs(this.velY[i]) > this.bounceThreshold && oldIntY != maxPosY) {
                                this.velY[i] = -this.velY[i];
                                intY = maxPosY;
                            } else {
                                intY = maxPosY;
                                this.velY[i] = 0;
                            }
                        }
                        // After any bounce both velocity components shrink, e.g. 600 becomes 300
                        // with factor 2, and the position snaps to the clamped whole pixel.
                        if (bounced) {
                            this.velX[i] /= this.bounceFactor;
                            this.velY[i] /= this.bounceFactor;
                            this.posX[i] = intX << 8;
                            this.posY[i] = intY << 8;
                        }
                    }
                }
                // Pending particles age too, which is how a negative starting age counts up to
                // activation.
                this.age[i] += deltaTimeMs;
                // A particle that just became active is placed at a random spot in the spawn area.
                if (wasPending && !this.isPending(i)) {
                    // + binds tighter than <<, so the whole-pixel spawn point (x + random offset)
                    // is shifted into fixed point.
                    this.posX[i] = this.spawnArea[0] + GameBase.random(0, this.spawnArea[2]) << 8;
                    this.posY[i] = this.spawnArea[1] + GameBase.random(0, this.spawnArea[3]) << 8;
                }
            }
            ++i;
        }
    }

    public final void render(Graphics g, Tile tile, int anim, int dx, int dy,
            boolean once, byte palette) {
        // Uses AnimationTick.defaultStep as the length of one animation tick in milliseconds.
        this.render(g, tile, anim, dx, dy, once, AnimationTick.defaultStep, palette);
    }

    public final void render(Graphics g, Tile tile, int anim, int dx, int dy,
            boolean once, int frameInterval, byte palette) {
        for (int i = 0; i < this.particleCount; ++i) {
            if (this.isAlive(i)) {
                int px = GameBase.fixedToInt(this.posX[i]) + dx;
                int py = GameBase.fixedToInt(this.posY[i]) + dy;
                // Age in milliseconds converted to animation ticks.
                int rawFrame = this.age[i] / frameInterval;
                int cycleCount = once ? 1 : -1;
                int totalFrameLen = 0;
                // One full cycle's length in ticks, summed over every frame of the animation.
                for (int j = 0; j < tile.getFrameCount(anim); ++j) {
                    totalFrameLen += tile.getFrameDuration(anim, j);
                }
                // With a positive cycle count the animation stops after that many cycles.
                int frameIdx = -1;
                // once allows a single cycle; otherwise cycleCount is -1 and the animation loops.
                if (cycleCount <= 0 || rawFrame / totalFrameLen < cycleCount) {
                    int remaining = rawFrame % totalFrameLen;
                    int k = -1;
                    // Walks the frame durations until the remainder goes negative; with durations
                    // 2 and 3 and rawFrame 7, the remainder 2 survives frame 0 and ends in frame
                    // 1.
                    do {
                        ++k;
                    } while ((remaining -= tile.getFrameDuration(anim, k)) >= 0);
                    frameIdx = k;
                }
                if (frameIdx >= 0) {
                    // The tile's palette is put back after drawing; a palette of zero or less
                    // leaves the tile's current palette in use.
                    int savedPalette = tile.getPalette();
                    if (palette > 0) {
                        tile.setPalette(palette);
                    }
                    tile.drawFrame(g, anim, frameIdx, px, py, 0);
                    tile.setPalette(savedPalette);
                } else {
                    // A one-shot animation has ended, so the particle is made dead.
                    this.age[i] = this.lifetime;
                }
            }
        }
    }

    /**
     * Counts pending particles as unfinished too, and reflects the last update or reset.
     */
    public final boolean isFinished() {
        return this.aliveCount == 0;
    }

    private boolean isAlive(int i) {
        return this.age[i] > 0 && this.age[i] < this.lifetime;
    }

    private boolean isPending(int i) {
        return this.age[i] <= 0;
    }

    public static ParticleSystem create(int count, int spawnMode,
            int lifetime, int velXMin, int velXMax, int velYMin, int velYMax,
            int accelY, int maxVelX, int maxVelY) {
        // The second argument becomes phaseSpread.
        return new ParticleSystem(count, spawnMode, lifetime, 0, 0, 1, 1,
                velXMin, velXMax, velYMin, velYMax, 0, accelY, maxVelX, maxVelY,
                1, 0, 0, 0, 0, 0);
    }
}
