public final class ActorSprite extends MapEntity {

    /**
     * Outpost the actor is attached to. update adds stepAmount to its counter and places the actor
     * relative to its posX and posY, and saveToRecord dereferences it, so it must be set before
     * saving.
     */
    private Outpost host;
    /**
     * Host held before the last setHost call; saved as that host's record id, or as -1 when null.
     */
    Outpost previousHost;

    byte hostSlot;
    /**
     * Amount added to the host counter per elapsed production interval; advanceTier sets it to 1,
     * or to 0 when the tier's interval is not positive.
     */
    private int stepAmount;
    int rank;
    int storedValue;
    int storedIndex;
    int storedCount;
    /**
     * collectIdleIndices returns only actors whose value here is 0.
     */
    int assignment;
    boolean paused;
    /**
     * One-based level: column 14 + tier - 1 of table 2 gives the production interval, tier 4 and
     * above sets the adult flag stats[9], and tryLevelUp stops raising it at 20.
     */
    byte tier;
    /**
     * Training progress toward the next tier; tryLevelUp adds each paid cost and compares the sum
     * against maxSeen.
     */
    int health;
    /**
     * Two progress percentages: [1] is the latest health * 100 / maxSeen and [0] keeps what [1]
     * held before the last paid level-up step. They are stored as bytes, so values above 127 wrap.
     */
    byte[] healthHistory;
    int startIndex;
    int auxValue;
    private byte previousKind;
    /**
     * Starts at 80, rises by one per paid level-up step and is clamped to 0..100; isLowMorale
     * reports values under 60.
     */
    private byte morale;
    /**
     * Milliseconds counted while rewardPending is set; shared by all instances and reset once it
     * reaches 100.
     */
    private static int rewardTimer;
    /**
     * Set by tryLevelUp after a successful payment and cleared by animate once the reward burst
     * has been spawned.
     */
    public static boolean rewardPending;
    /**
     * Marks that the pending reward also raised a tier, which makes animate use state 3 for the
     * shown creature and clear its idle timer.
     */
    private static boolean promoting;
    /**
     * Progress needed for the next tier: four times the last paid cost (cost << 2).
     */
    int maxSeen;
    /**
     * Part renderers. Both init methods allocate exactly one, and partCount tells how many of them
     * are stepped and drawn.
     */
    private Renderer[] renderers;
    /**
     * Animation state index, or -1 for none; at -1 stepFrame does nothing and drawAt and paint
     * draw no parts. Each state owns a five-short record in the body type's spriteData table,
     * starting at state * 5.
     */
    byte state;
    /**
     * Row 0 holds the frame counter in [0][0]. Each later row is one part: [0],[1] are velocity,
     * [4],[5] are position with 8 fractional bits and [7],[8] are the whole draw offset. [9]-[14],
     * [15]-[17] and [18]-[20] are three more rate, accumulator and whole-value channels. [3] is
     * the current command step (-1 for none), and bit 0 of [6] blocks opcode 62.
     */
    int[][] animData;
    /**
     * Maps a slot number to a renderer index, with -1 meaning unset; setState clears every entry
     * and opcode 105 fills one with 0.
     */
    byte[] slotIndex2;
    /**
     * Number of renderers in use: 0 when state is -1, otherwise 1.
     */
    private int partCount;
    /**
     * How many frames advanceAnimation steps per call; animate recomputes it from elapsed time and
     * setState forces it to 1.
     */
    private int stepsPerTick;
    /**
     * Elapsed milliseconds not yet turned into animation steps.
     */
    private int tickAccumulator;
    /**
     * Loop control for the current state. A positive value is how many more times the state
     * restarts after its last frame, a negative value loops forever, and 0 holds the last frame.
     */
    private int time;
    /**
     * [0] is the resting state 1; [1] is 4 or 2 depending on the type's attribute 35 (see
     * initTimers).
     */
    private byte[] idleStates;
    /**
     * Screen bounds written by computeBounds as left, top, right, bottom. The sound code treats
     * the actor as on screen when this rectangle overlaps the area from 0,0 to 400,240.
     */
    int[] clipRect;
    /**
     * Per-actor values by index. 0 is the body type 0..6, which selects the spriteData tables. 1
     * and 2 are the image index and render level from tile data, 3 is facing (-1 or 1), 8 is the
     * sprite id and 9 the adult flag. 10..12 are three gear codes, with 15 meaning empty, and 13
     * is the custom name index or -1. 46..50 are the recipe row, step, timed flag, remaining time
     * or count, and cooldown. 51 is the animation speed percent and 52 the render level used while
     * not adult.
     */
    short[] stats;
    boolean finished;
    /**
     * Milliseconds spent in states 2, 3 or 4 outside crafting; past 2500 the actor returns to its
     * resting state.
     */
    int idleTicks;
    /**
     * True while swayStep grows toward swayDir, false while it shrinks toward 0.
     */
    private boolean toggled;
    /**
     * Position along the sway path, from 0 at the (x2, y2) anchor to swayDir at (x3, y3).
     */
    private int swayStep;
    /**
     * Length of the sway path in swayStep units, shared by all instances.
     */
    private static int swayDir;
    /**
     * Set by chooseOffspringType so that pickRandomSlot gives kind 2 a weight of zero.
     */
    private boolean excludeKindTwo;
    /**
     * Same as excludeKindTwo, for kind 1.
     */
    private boolean excludeKindOne;
    /**
     * Start anchor offset from the host position, read by loadAnchorOffsets; x3 and y3 hold the
     * far anchor.
     */
    private int x2;
    private int y2;
    private int x3;
    private int y3;

    static {
        rewardTimer = 0;
        rewardPending = false;
        promoting = false;
        swayDir = 3000;
    }

    /**
     * Steps the frame sequence stepsPerTick times. State 4 is kept only for adults (stats[9] ==
     * 1); any other actor is moved to state 2 first. Any exception from the table lookups drops
     * the actor back to its resting state with endless looping, rather than leaving it
     * half-stepped.
     */
    private void advanceAnimation() {
        try {
            if (state == 4 && stats[9] != 1)
                state = 2;
            for (int i = 0; i < stepsPerTick; i++)
                stepFrame();
        } catch (Exception exception) {
            setState(idleStates[0], -1, true);
            return;
        }
    }

    /**
     * Picks the two resting states and a random value for stats[7]. stats and idleStates must
     * already exist, so this runs after the stats array is created.
     */
    private void initTimers() {
        idleStates[0] = 1;

        // Types whose attribute 35 is 21, 26, 3, 11 or 13 use state 4 as their second resting
        // state, matching the substitution paint makes for state 2.
        int j = MapEntity.getAttribute(typeCode, (byte) 35);
        if (j == 21 || j == 26 || j == 3 || j == 11 || j == 13)
            idleStates[1] = 4;
        else
            idleStates[1] = 2;
        stats[7] = (short) GameBase.random(3000, 5000);
    }

    /**
     * Plays the state sound for body types 0, 1, 5 and 6, then starts state j with a loop count of
     * 0. The animation therefore runs once and stops on its last frame, where canAdvance reports
     * true; the crafting code waits for that before replaying or moving on.
     */
    final void playStateSound(int j) {
        short bodyType = stats[0];
        boolean visible = false;
        // Visibility is evaluated only if this actor is in GameScreen.activeEntities, and it uses
        // clipRect as left by the last draw.
        for (int k = 0; k < GameScreen.activeEntities.length; k++)
            if (GameScreen.activeEntities[k] != null
                    && GameScreen.activeEntities[k] == this)
                visible = clipRect[0] <= 400 && clipRect[1] <= 240
                        && clipRect[2] >= 0 && clipRect[3] >= 0;

        // No sound starts while any of channels 78, 79 or 80 is active.
        boolean channelsFree = !GameScreen.isChannelActive(78)
                && !GameScreen.isChannelActive(79)
                && !GameScreen.isChannelActive(80);
        if (visible && channelsFree)
            switch (bodyType) {
                case 0:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(39);
                            break;
                    }
                    break;

                case 1:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(40);
                            break;

                        case 2:
                            GameScreen.playSound(42);
                            break;
                    }
                    break;
                case 5:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(44);
                            break;
                    }
                    break;

                case 6:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(47);
                            break;

                        case 2:
                            GameScreen.playSound(48);
                            break;
                    }
                    break;
            }
        setState(j, 0, true);
    }

    /**
     * True once a play-once animation has finished: the frame counter has reached the state's last
     * frame (offset 3 of its five-short record) and the loop count is 0. Example: state 2 reads
     * spriteDataN[13]. A frame of 7 against a last frame of 7 with time 0 gives true, while time
     * -1 always gives false.
     */
    private boolean canAdvance() {
        int frame = animData[0][0];
        short lastFrame = 0;
        int k = state * 5;
        if (stats[0] == 2)
            lastFrame = MapEntity.spriteData2[k + 3];
        if (stats[0] == 0)
            lastFrame = MapEntity.spriteData0[k + 3];
        if (stats[0] == 1)
            lastFrame = MapEntity.spriteData1[k + 3];
        if (stats[0] == 3)
            lastFrame = MapEntity.spriteData3[k + 3];
        if (stats[0] == 4)
            lastFrame = MapEntity.spriteData4[k + 3];
        if (stats[0] == 5)
            lastFrame = MapEntity.spriteData5[k + 3];
        if (stats[0] == 6)
            lastFrame = MapEntity.spriteData6[k + 3];
        if (frame >= lastFrame && time == 0)
            return true;
        else
            return false;
    }

    /**
     * Returns indices into MapEntity.entityList of adult kind-0 entities in stateKind 4 with
     * assignment 0, highest tier first. A first pass counts the matches so the array is sized
     * exactly and a second pass fills it, so the two filters must stay identical. Every matching
     * kind-0 entry is cast to ActorSprite. With no match an empty array is returned and sorting is
     * skipped.
     */
    public static int[] collectIdleIndices() {
        int i = 0;
        for (int j = 0; j < MapEntity.entityList.length; j++)
            if (MapEntity.entityList[j] != null
                    && MapEntity.entityList[j].kind == 0
                    && MapEntity.entityList[j].stateKind == 4
                    && ((ActorSprite) (MapEntity.entityList[j])).stats[9] == 1
                    && ((ActorSprite) (MapEntity.entityList[j])).assignment == 0)
                i++;
        int j = 0;
        int indices[] = new int[i];
        for (i = 0; i < MapEntity.entityList.length; i++)
            if (MapEntity.entityList[i] != null
                    && MapEntity.entityList[i].kind == 0
                    && MapEntity.entityList[i].stateKind == 4
                    && ((ActorSprite) (MapEntity.entityList[i])).stats[9] == 1
                    && ((ActorSprite) (MapEntity.entityList[i])).assignment == 0) {
                indices[j] = i;
                j++;
            }

        if (indices.length > 0)
            sort(indices, 0, indices.length - 1);
        return indices;
    }

    // Quicksort of entity indices by descending tier.
    private static void sort(int[] indices, int low, int high) {
        // The loop handles the right partition in place while only the left one recurses. pivot
        // holds an entity index, not a position, and entries are compared by that entity's tier.
        do {
            int pivot = indices[low];
            int left = low;
            int right = high;
            while (left < right) {
                // left moves past entries whose tier is at least the pivot's and right moves back
                // past lower tiers, so higher tiers gather toward low.
                for (; ((ActorSprite) (MapEntity.entityList[indices[left]])).tier >= ((ActorSprite) (MapEntity.entityList[pivot])).tier
                        && left < right; left++)
                    ;
                while (((ActorSprite) (MapEntity.entityList[indices[right]])).tier < ((ActorSprite) (MapEntity.entityList[pivot])).tier)
                    right--;
                if (left < right) {
                    int swap = indices[left];
                    indices[left] = indices[right];
                    indices[right] = swap;
                }
            }

            // The pivot index is written at right, splitting the range into [low, right - 1] and
            // [right + 1, high].
            indices[low] = indices[right];
            indices[right] = pivot;
            if (low < right - 1)
                sort(indices, low, right - 1);
            // A right part of one element or none needs no sorting, so the method stops.
            if (right + 1 >= high)
                return;
            low = right + 1;
        } while (true);
    }

    /**
     * Advances one animation frame and returns the new frame number, or -1 when state is -1. Each
     * call integrates the motion channels of part 1, runs the commands bound to this frame in the
     * state's command sequence, and steps the renderer. It then reapplies the slot-0 level on
     * frame 0 and advances or wraps the frame counter according to time.
     */
    private int stepFrame() {
        if (state == -1)
            return -1;
        // Each state's record in spriteDataN is five shorts: offset 3 is its last frame and offset
        // 4 its command sequence id.
        int stateBase = state * 5;

        int frame = animData[0][0];
        // Runs once, for j = 0, so only animData[1] and renderers[0] are touched, matching the
        // single renderer.
        for (int j = 0; j <= 0; j++) {
            // Velocities [0] and [1] are added to positions [4] and [5], which carry 8 fractional
            // bits. The x offset [7] is the rounded whole part times facing stats[3]. With [4] =
            // 2560 (10.0) it is 10 facing right and -10 facing left, since 256 * -2560 + 128
            // shifted right by 8 twice gives -10.
            animData[j + 1][4] += animData[j + 1][0];
            animData[j + 1][5] += animData[j + 1][1];
            animData[j + 1][7] = (int) (256L * (stats[3] * animData[j + 1][4])
                    + 128L >> 8) >> 8;
            animData[j + 1][8] = (int) (256L * animData[j + 1][5] + 128L >> 8) >> 8;

            // Second channel: rates [9],[10] accumulate into [11],[12], with their whole parts in
            // [13],[14]. These are not mirrored by facing.
            animData[j + 1][11] += animData[j + 1][9];
            animData[j + 1][12] += animData[j + 1][10];
            animData[j + 1][13] = animData[j + 1][11] >> 8;
            animData[j + 1][14] = animData[j + 1][12] >> 8;

            // The third and fourth channels work the same way with one value each: [15] into [16]
            // giving [17], and [18] into [19] giving [20].
            animData[j + 1][16] += animData[j + 1][15];
            animData[j + 1][17] = animData[j + 1][16] >> 8;

            animData[j + 1][19] += animData[j + 1][18];
            animData[j + 1][20] = animData[j + 1][19] >> 8;

            // [3] is the index of the next step in the state's command sequence; -1 disables
            // commands for this part.
            if (animData[j + 1][3] != -1) {

                // The sequence id from the state record, times five, locates the sequence's
                // five-short record in spriteDataAN. Offset 4 there is its first step and offset 3
                // its step count.
                int sequenceIndex = stateBase + 4, sequenceBase = 0;
                if (stats[0] == 0)
                    sequenceBase = MapEntity.spriteData0[sequenceIndex] * 5;
                else if (stats[0] == 1)
                    sequenceBase = MapEntity.spriteData1[sequenceIndex] * 5;
                else if (stats[0] == 2)
                    sequenceBase = MapEntity.spriteData2[sequenceIndex] * 5;
                else if (stats[0] == 3)
                    sequenceBase = MapEntity.spriteData3[sequenceIndex] * 5;
                else if (stats[0] == 4)
                    sequenceBase = MapEntity.spriteData4[sequenceIndex] * 5;
                else if (stats[0] == 5)
                    sequenceBase = MapEntity.spriteData5[sequenceIndex] * 5;
                else if (stats[0] == 6)
                    sequenceBase = MapEntity.spriteData6[sequenceIndex] * 5;
                short sequenceStart = 0;
                if (stats[0] == 0)
                    sequenceStart = MapEntity.spriteDataA0[sequenceBase + 4];
                else if (stats[0] == 1)
                    sequenceStart = MapEntity.spriteDataA1[sequenceBase + 4];
                else if (stats[0] == 2)
                    sequenceStart = MapEntity.spriteDataA2[sequenceBase + 4];
                else if (stats[0] == 3)
                    sequenceStart = MapEntity.spriteDataA3[sequenceBase + 4];
                else if (stats[0] == 4)
                    sequenceStart = MapEntity.spriteDataA4[sequenceBase + 4];
                else if (stats[0] == 5)
                    sequenceStart = MapEntity.spriteDataA5[sequenceBase + 4];
                else if (stats[0] == 6)
                    sequenceStart = MapEntity.spriteDataA6[sequenceBase + 4];
                // Steps are three shorts in spriteDataBN: the frame they fire on, the command
                // count (read through MapEntity.stepTables at the same offset) and the first
                // command index. Example: a sequence start of 12 and step 2 give stepBase (12 + 2)
                // * 3 = 42.
                int stepBase = (sequenceStart + animData[j + 1][3]) * 3;
                short stepFrame = 0;
                if (stats[0] == 0)
                    stepFrame = MapEntity.spriteDataB0[stepBase];
                else if (stats[0] == 1)
                    stepFrame = MapEntity.spriteDataB1[stepBase];
                else if (stats[0] == 2)
                    stepFrame = MapEntity.spriteDataB2[stepBase];
                else if (stats[0] == 3)
                    stepFrame = MapEntity.spriteDataB3[stepBase];
                else if (stats[0] == 4)
                    stepFrame = MapEntity.spriteDataB4[stepBase];
                else if (stats[0] == 5)
                    stepFrame = MapEntity.spriteDataB5[stepBase];
                else if (stats[0] == 6)
                    stepFrame = MapEntity.spriteDataB6[stepBase];
                // Commands fire only when the frame counter equals the step's frame. Until then
                // the step index does not move, so a sequence waits for its frame.
                if (frame == stepFrame) {
                    for (int k8 = 0; k8 < MapEntity.stepTables[stats[0]][stepBase + 1]; k8++) {
                        // Each command is five shorts in spriteDataCN, an opcode followed by four
                        // arguments, located at (first command + k8) * 5.
                        int commandBase = 0;
                        short command = 0;
                        if (stats[0] == 0) {
                            commandBase = (MapEntity.spriteDataB0[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC0[commandBase];
                        } else if (stats[0] == 1) {
                            commandBase = (MapEntity.spriteDataB1[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC1[commandBase];
                        } else if (stats[0] == 2) {
                            commandBase = (MapEntity.spriteDataB2[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC2[commandBase];
                        } else if (stats[0] == 3) {
                            commandBase = (MapEntity.spriteDataB3[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC3[commandBase];
                        } else if (stats[0] == 4) {
                            commandBase = (MapEntity.spriteDataB4[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC4[commandBase];
                        } else if (stats[0] == 5) {
                            commandBase = (MapEntity.spriteDataB5[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC5[commandBase];
                        } else if (stats[0] == 6) {
                            commandBase = (MapEntity.spriteDataB6[stepBase + 2] + k8) * 5;
                            command = MapEntity.spriteDataC6[commandBase];
                        }
                        switch (command) {
                            // Opcode 61 restarts the main motion channel. Arguments 1 and 2 are
                            // the start offset, with x mirrored by facing, and arguments 3 and 4
                            // the per-frame velocity. Example: argument 1 = 12 facing left gives
                            // [7] = -12 now, while [4] stores 12 << 8 = 3072 unmirrored, so the
                            // next integration mirrors it again.
                            case 61: // '='
                                if (stats[0] == 0) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC0[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC0[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC0[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC0[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC0[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC0[commandBase + 2] << 8;
                                } else if (stats[0] == 1) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC1[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC1[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC1[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC1[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC1[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC1[commandBase + 2] << 8;
                                } else if (stats[0] == 2) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC2[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC2[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC2[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC2[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC2[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC2[commandBase + 2] << 8;
                                } else if (stats[0] == 3) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC3[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC3[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC3[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC3[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC3[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC3[commandBase + 2] << 8;
                                } else if (stats[0] == 4) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC4[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC4[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC4[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC4[commandBase + 4];
                                    animData[j + 1][4] = MapEntity.spriteDataC4[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC4[commandBase + 2] << 8;
                                } else if (stats[0] == 5) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC5[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC5[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC5[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC5[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC5[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC5[commandBase + 2] << 8;
                                } else if (stats[0] == 6) {
                                    animData[j + 1][7] = 256 * stats[3]
                                            * MapEntity.spriteDataC6[commandBase + 1] >> 8;
                                    animData[j + 1][8] = 256
                                            * MapEntity.spriteDataC6[commandBase + 2] >> 8;
                                    animData[j + 1][0] = MapEntity.spriteDataC6[commandBase + 3];
                                    animData[j + 1][1] = MapEntity.spriteDataC6[commandBase + 4];

                                    animData[j + 1][4] = MapEntity.spriteDataC6[commandBase + 1] << 8;
                                    animData[j + 1][5] = MapEntity.spriteDataC6[commandBase + 2] << 8;
                                }
                                break;

                            // Opcode 62 sets renderer 0's animation to argument 1 taken as 0..255,
                            // unless bit 0 of [6] is set.
                            case 62: // '>'
                                if ((animData[j + 1][6] & 1) == 0) {
                                    GameScreen.getTileId(stats[8], 0, 10);
                                    GameScreen.getTileId(stats[8], 0, 9);
                                    if (stats[0] == 0) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC0[commandBase + 1]);
                                    } else if (stats[0] == 1) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC1[commandBase + 1]);
                                    } else if (stats[0] == 2) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC2[commandBase + 1]);
                                    } else if (stats[0] == 3) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC3[commandBase + 1]);
                                    } else if (stats[0] == 4) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC4[commandBase + 1]);
                                    } else if (stats[0] == 5) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC5[commandBase + 1]);
                                    } else if (stats[0] == 6) {
                                        renderers[0].setAnim(0xff & MapEntity.spriteDataC6[commandBase + 1]);
                                    }
                                }
                                break;

                            // Opcode 63 sets the flag bits in argument 1. Bit 0 tracks facing (see
                            // toggleFlags and opcode 105), so for a left-facing actor a requested
                            // bit 0 is flipped back, keeping the request relative to facing. For
                            // example, flags 1 with argument 1 ends as 0.
                            case 63: // '?'
                                if (stats[0] == 0) {
                                    renderers[0].flags |= MapEntity.spriteDataC0[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC0[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 1) {
                                    renderers[0].flags |= MapEntity.spriteDataC1[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC1[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 2) {
                                    renderers[0].flags |= MapEntity.spriteDataC2[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC2[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 3) {
                                    renderers[0].flags |= MapEntity.spriteDataC3[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC3[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 4) {
                                    renderers[0].flags |= MapEntity.spriteDataC4[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC4[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 5) {
                                    renderers[0].flags |= MapEntity.spriteDataC5[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC5[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 6) {
                                    renderers[0].flags |= MapEntity.spriteDataC6[commandBase + 1];
                                    if (stats[3] == -1
                                            && (MapEntity.spriteDataC6[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                }
                                break;

                            // Opcode 64 clears the bits in argument 1; when argument 3 is -1 and
                            // bit 0 was among them, bit 0 is flipped back on.
                            case 64: // '@'
                                if (stats[0] == 0) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC0[commandBase + 1];
                                    if (MapEntity.spriteDataC0[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC0[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 1) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC1[commandBase + 1];
                                    if (MapEntity.spriteDataC1[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC1[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 2) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC2[commandBase + 1];
                                    if (MapEntity.spriteDataC2[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC2[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 3) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC3[commandBase + 1];
                                    if (MapEntity.spriteDataC3[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC3[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 4) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC4[commandBase + 1];
                                    if (MapEntity.spriteDataC4[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC4[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 5) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC5[commandBase + 1];
                                    if (MapEntity.spriteDataC5[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC5[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                } else if (stats[0] == 6) {
                                    renderers[0].flags &= ~MapEntity.spriteDataC6[commandBase + 1];
                                    if (MapEntity.spriteDataC6[commandBase + 3] == -1
                                            && (MapEntity.spriteDataC6[commandBase + 1] & 1) != 0)
                                        renderers[0].flags ^= 1;
                                }
                                break;

                            // Opcode 65 restarts the second motion channel like opcode 61, but
                            // without mirroring. Start values go into [13],[14] and fixed-point
                            // [11],[12], and rates into [9],[10].
                            case 65: // 'A'
                                short as[] = null;
                                if (stats[0] == 0)
                                    as = MapEntity.spriteDataC0;
                                if (stats[0] == 1)
                                    as = MapEntity.spriteDataC1;
                                if (stats[0] == 2)
                                    as = MapEntity.spriteDataC2;
                                if (stats[0] == 3)
                                    as = MapEntity.spriteDataC3;
                                if (stats[0] == 4)
                                    as = MapEntity.spriteDataC4;
                                if (stats[0] == 5)
                                    as = MapEntity.spriteDataC5;
                                if (stats[0] == 6)
                                    as = MapEntity.spriteDataC6;
                                animData[j + 1][13] = as[commandBase + 1];

                                animData[j + 1][14] = as[commandBase + 2];
                                animData[j + 1][9] = as[commandBase + 3];
                                animData[j + 1][10] = as[commandBase + 4];
                                animData[j + 1][11] = as[commandBase + 1] << 8;
                                animData[j + 1][12] = as[commandBase + 2] << 8;
                                break;

                            // Opcodes 66 and 67 restart the third and fourth channels from a start
                            // value and a rate, both read from MapEntity.commandTables for the
                            // body type.
                            case 66: // 'B'
                                animData[j + 1][17] = MapEntity.commandTables[stats[0]][commandBase + 1];

                                animData[j + 1][15] = MapEntity.commandTables[stats[0]][commandBase + 2];
                                animData[j + 1][16] = MapEntity.commandTables[stats[0]][commandBase + 1] << 8;

                                break;

                            case 67: // 'C'
                                animData[j + 1][20] = MapEntity.commandTables[stats[0]][commandBase + 1];

                                animData[j + 1][18] = MapEntity.commandTables[stats[0]][commandBase + 2];
                                animData[j + 1][19] = MapEntity.commandTables[stats[0]][commandBase + 1] << 8;

                                break;

                            // Opcodes 68 and 107 set renderer 0's draw level directly from
                            // argument 1.
                            case 68: // 'D'
                                renderers[0].level = MapEntity.commandTables[stats[0]][commandBase + 1];

                                break;

                            // Opcode 105 binds slot argument 1 to renderer 0, which inherits the
                            // level of the renderer that held the slot. It switches the image from
                            // GameScreen.sprites[4] when it differs (image stats[1] for slot 0,
                            // image 0 otherwise) and starts the animation at the product of two
                            // tile values for the sprite id. The flags are then reset to just the
                            // facing bit. An argument of -1 does nothing.
                            case 105:
                                if (MapEntity.commandTables[stats[0]][commandBase + 1] != -1) {
                                    if (stats[0] == 0) {
                                        if (slotIndex2[MapEntity.spriteDataC0[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC0[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC0[commandBase + 1]] = 0;
                                    } else if (stats[0] == 1) {
                                        if (slotIndex2[MapEntity.spriteDataC1[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC1[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC1[commandBase + 1]] = 0;
                                    } else if (stats[0] == 2) {
                                        if (slotIndex2[MapEntity.spriteDataC2[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC2[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC2[commandBase + 1]] = 0;
                                    } else if (stats[0] == 3) {
                                        if (slotIndex2[MapEntity.spriteDataC3[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC3[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC3[commandBase + 1]] = 0;
                                    } else if (stats[0] == 4) {
                                        if (slotIndex2[MapEntity.spriteDataC4[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC4[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC4[commandBase + 1]] = 0;
                                    } else if (stats[0] == 5) {
                                        if (slotIndex2[MapEntity.spriteDataC5[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC5[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC5[commandBase + 1]] = 0;
                                    } else if (stats[0] == 6) {
                                        if (slotIndex2[MapEntity.spriteDataC6[commandBase + 1]] != -1)
                                            renderers[0].level = renderers[slotIndex2[MapEntity.spriteDataC6[commandBase + 1]]].level;
                                        slotIndex2[MapEntity.spriteDataC6[commandBase + 1]] = 0;
                                    }
                                    int imageIndex;
                                    switch (MapEntity.commandTables[stats[0]][commandBase + 1]) {
                                        case 0:
                                            imageIndex = 0 + stats[1];
                                            break;

                                        default:
                                            imageIndex = 0;
                                            break;
                                    }
                                    if (GameScreen.sprites[4][imageIndex] != renderers[0].tileSet) {
                                        renderers[0].setSheet(GameScreen.sprites[4][imageIndex]);
                                        int newIndex = GameScreen.getTileId(
                                                stats[8],
                                                MapEntity.commandTables[stats[0]][commandBase + 1],
                                                10)
                                                * GameScreen.getTileId(
                                                stats[8],
                                                MapEntity.commandTables[stats[0]][commandBase + 1],
                                                9);
                                        renderers[0].setAnim(newIndex);
                                    }
                                    if (stats[3] == -1) {
                                        renderers[0].flags = 1;
                                    } else {
                                        renderers[0].flags = 0;
                                    }

                                }
                                break;
                            case 107:
                                renderers[0].level = MapEntity.commandTables[stats[0]][commandBase + 1];
                                break;
                            default:
                                break;
                        }
                    }

                    // A copy of the body type's spriteDataAN is taken only to read the sequence's
                    // step count at offset 3.
                    short as1[] = null;
                    if (stats[0] == 0) {
                        as1 = new short[MapEntity.spriteDataA0.length];
                        System.arraycopy(MapEntity.spriteDataA0, 0, as1, 0,
                                MapEntity.spriteDataA0.length);

                    }
                    if (stats[0] == 1) {
                        as1 = new short[MapEntity.spriteDataA1.length];
                        System.arraycopy(MapEntity.spriteDataA1, 0, as1, 0,
                                MapEntity.spriteDataA1.length);

                    }
                    if (stats[0] == 2) {
                        as1 = new short[MapEntity.spriteDataA2.length];
                        System.arraycopy(MapEntity.spriteDataA2, 0, as1, 0,
                                MapEntity.spriteDataA2.length);

                    }
                    if (stats[0] == 3) {
                        as1 = new short[MapEntity.spriteDataA3.length];
                        System.arraycopy(MapEntity.spriteDataA3, 0, as1, 0,
                                MapEntity.spriteDataA3.length);

                    }
                    if (stats[0] == 4) {
                        as1 = new short[MapEntity.spriteDataA4.length];
                        System.arraycopy(MapEntity.spriteDataA4, 0, as1, 0,
                                MapEntity.spriteDataA4.length);

                    }
                    if (stats[0] == 5) {
                        as1 = new short[MapEntity.spriteDataA5.length];
                        System.arraycopy(MapEntity.spriteDataA5, 0, as1, 0,
                                MapEntity.spriteDataA5.length);

                    }
                    if (stats[0] == 6) {
                        as1 = new short[MapEntity.spriteDataA6.length];
                        System.arraycopy(MapEntity.spriteDataA6, 0, as1, 0,
                                MapEntity.spriteDataA6.length);

                    }

                    // Steps wrap to 0 after the last one: with a count of 4 the index runs 0, 1,
                    // 2, 3, 0.
                    if (animData[j + 1][3] < as1[sequenceBase + 3] - 1)
                        animData[j + 1][3]++;
                    else
                        animData[j + 1][3] = 0;
                }
            }
            // The renderer advances by one frame delta per stepped frame, so several steps in one
            // tick advance it several times.
            renderers[0].advance(GameBase.frameDelta);
        }

        // Frame 0 reapplies the stats[2] level to the slot-0 renderer after each start or loop.
        if (frame == 0) {
            applyHealthLink();
        }

        // A copy of the state table is taken to read the last frame at offset 3.
        short as[] = null;
        if (stats[0] == 0) {
            as = new short[MapEntity.spriteData0.length];
            System.arraycopy(MapEntity.spriteData0, 0, as, 0,
                    MapEntity.spriteData0.length);

        }
        if (stats[0] == 1) {
            as = new short[MapEntity.spriteData1.length];
            System.arraycopy(MapEntity.spriteData1, 0, as, 0,
                    MapEntity.spriteData1.length);

        }
        if (stats[0] == 2) {
            as = new short[MapEntity.spriteData2.length];
            System.arraycopy(MapEntity.spriteData2, 0, as, 0,
                    MapEntity.spriteData2.length);

        }
        if (stats[0] == 3) {
            as = new short[MapEntity.spriteData3.length];
            System.arraycopy(MapEntity.spriteData3, 0, as, 0,
                    MapEntity.spriteData3.length);

        }
        if (stats[0] == 4) {
            as = new short[MapEntity.spriteData4.length];
            System.arraycopy(MapEntity.spriteData4, 0, as, 0,
                    MapEntity.spriteData4.length);

        }
        if (stats[0] == 5) {
            as = new short[MapEntity.spriteData5.length];
            System.arraycopy(MapEntity.spriteData5, 0, as, 0,
                    MapEntity.spriteData5.length);

        }
        if (stats[0] == 6) {
            as = new short[MapEntity.spriteData6.length];
            System.arraycopy(MapEntity.spriteData6, 0, as, 0,
                    MapEntity.spriteData6.length);

        }
        // At or past the last frame, a positive time restarts and counts down, a negative time
        // restarts forever, and 0 leaves the frame where it is. Example with time 2: the frames
        // play through three times and then stay on the last one, where canAdvance turns true.
        if (frame >= as[stateBase + 3]) {
            if (time > 0) {
                time--;
                frame = 0;
            } else if (time < 0)
                frame = 0;
        } else {
            frame++;
        }
        // The counter is stored through a byte cast, so frames above 127 would read back negative.
        animData[0][0] = (byte) frame;
        return frame;
    }

    /**
     * Writes into j the screen rectangle of the renderer bound to slot 0, widened by 10 to the
     * left, right and bottom, plus 30 more at the bottom for body type 0. Without a bound slot the
     * rectangle starts from zeros, giving (-10, 0, 10, 10), or a bottom of 40 for body type 0. An
     * exception ends the method quietly, and j is unchanged if it happened before the final copy.
     */
    public final void computeBounds(int[] j) {
        int[] k = new int[4];
        int[] l = new int[4];
        try {
            if (hasSlot(0)) {
                Renderer d1 = renderers[slotIndex2[0]];
                d1.tileSet.computeBounds(l, d1.frameX, d1.frameY, d1.screenX,
                        d1.screenY, d1.flags);
                // k then refers to l itself, so the padding below edits the computed bounds.
                GameBase.copyInts(k, l);
                k = l;
            }
            k[0] -= 10;
            k[2] += 10;
            k[3] += 10;
            if (stats[0] == 0)
                k[3] += 30;
            j[0] = k[0];
            j[1] = k[1];
            j[2] = k[2];
            j[3] = k[3];
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Turns elapsed time into animation steps and steps the animation. It then runs the idle
     * timeout or the crafting recipe, depending on stateKind and game mode, and finishes any
     * pending level-up reward.
     */
    public final void animate() {
        stepsPerTick = 0;

        // The step duration is GameScreen.animStepTime scaled by stats[51] as a speed percent.
        // Example: 100 ms at speed 200 gives 50 ms, and with 130 ms accumulated that is 2 steps
        // with 30 ms carried over. This frame's delta is added after counting, so it only takes
        // effect on the next call.
        int i = GameScreen.animStepTime;
        if (stats[51] > 0)
            i = GameScreen.animStepTime * 100 / stats[51];
        for (; tickAccumulator - i >= 0; tickAccumulator -= i)
            stepsPerTick++;

        tickAccumulator += GameBase.frameDelta;

        // Option 62 forces exactly one step per call, regardless of timing.
        if (GameScreen.isOptionSet(62))
            stepsPerTick = 1;

        advanceAnimation();

        // Leaving this labeled block skips the crafting code. Only stateKind 17 in game mode 5 or
        // 11, or stateKind 4 there without option 62, falls through to it.
        crafting: {
            switch (stateKind) {
                case 4:
                    if (GameScreen.gameMode != 5 && GameScreen.gameMode != 11
                            || GameScreen.isOptionSet(62)) {
                        // The idle timer counts only in states 2, 3 and 4, so the actor goes back
                        // to rest after 2500 ms spent in them.
                        if (state == 3 || state == 2 || state == 4) {
                            idleTicks += GameBase.frameDelta;
                        }
                        if (idleTicks > 2500) {
                            idleTicks = 0;
                            setState(idleStates[0], -1, false);
                        }
                        break crafting;
                    }
                    break;

                case 17:
                    if (GameScreen.gameMode != 5 && GameScreen.gameMode != 11) {
                        // Outside crafting modes, a stateKind 17 actor returns to rest once its
                        // play-once animation ends.
                        if (canAdvance())
                            setState(idleStates[0], -1, false);
                        break crafting;
                    }
                    break;

                default:
                    break crafting;
            }

            // Crafting steps only run in game modes 5 and 11.
            if (stats[46] == -1) {
                // With no recipe (stats[46] == -1) the cooldown in stats[50] counts down by frame
                // time. Once it reaches 0 or less, a recipe row of table 37 is drawn for the
                // type's attribute 68 group g, in the band 5g to 5g + 4 as passed to
                // GameBase.random.
                stats[50] -= GameBase.frameDelta;
                if (stats[50] <= 0) {
                    GameScreen.tableOf(37);

                    int group = MapEntity.getAttribute(typeCode, (byte) 68);
                    if (group == 0) {
                        stats[46] = (short) GameBase.random(0, 4);

                    }
                    if (group == 1) {
                        stats[46] = (short) GameBase.random(5, 9);

                    }
                    if (group == 2) {
                        stats[46] = (short) GameBase.random(10, 14);

                    }
                    if (group == 3) {
                        stats[46] = (short) GameBase.random(15, 19);

                    }
                    if (group == 4) {
                        stats[46] = (short) GameBase.random(20, 24);

                    }
                    if (group == 5) {
                        stats[46] = (short) GameBase.random(25, 29);
                    }
                    // A new recipe starts at step 0. A row stores its step count in column 2, then
                    // for each step s a state in column 3 + 2s and a duration in column 4 + 2s.
                    stats[47] = 0;

                    // A duration of 0 or more makes a timed step: stats[48] = 1 and the state
                    // loops (time -1) for that many ms. A negative duration makes a counted step:
                    // stats[48] = 0 and the state plays once through playStateSound, then replays
                    // until stats[49] climbs to 0.
                    if (hasNextStep()) {
                        stats[48] = 1;
                    } else
                        stats[48] = 0;
                    stats[49] = (short) getNextStepDuration();
                    if (hasNextStep()) {
                        setState(GameScreen.cellOf(37, stats[46], 3 + 2 * stats[47]),
                                -1, true);
                    } else
                        playStateSound(GameScreen.cellOf(37, stats[46],
                                3 + 2 * stats[47]));
                }
            } else {
                // Timed step: stats[49] counts down by frame time, and the recipe moves on once it
                // is 0 or less.
                if (stats[48] == 1) {
                    stats[49] -= GameBase.frameDelta;

                    if (stats[49] > 0) {
                        break crafting;
                    }

                } else if (stats[49] != 0) {
                    // Counted step: each time the play-once animation finishes, the count rises by
                    // one and the step replays until the count reaches 0. Example: -3 plays once
                    // at the start, replays at -2 and -1, and stops at 0, three plays in all; the
                    // next call then advances the recipe.
                    if (canAdvance()) {
                        stats[49]++;

                        if (stats[49] != 0) {
                            playStateSound(GameScreen.cellOf(37,
                                    stats[46], 3 + 2 * stats[47]));
                        }
                    }
                    break crafting;
                }

                // Column 2 is compared before incrementing, so a row with count 2 plays steps 0, 1
                // and 2. When the recipe is done it is cleared, a 6000 ms cooldown starts, and the
                // actor rests in state 4 for group 5 or in state 1 otherwise.
                if (stats[47] >= GameScreen.cellOf(37, stats[46], 2)) {
                    stats[46] = -1;
                    stats[50] = 6000;

                    int group = MapEntity.getAttribute(typeCode, (byte) 68);
                    if (group == 5) {
                        setState(4, -1, true);
                    } else {
                        setState(1, -1, true);
                    }
                } else {
                    stats[47]++;

                    if (hasNextStep()) {
                        stats[48] = 1;
                    } else
                        stats[48] = 0;
                    stats[49] = (short) getNextStepDuration();
                    if (hasNextStep()) {
                        setState(GameScreen.cellOf(37, stats[46], 3 + 2 * stats[47]),
                                -1, true);
                    } else
                        playStateSound(GameScreen.cellOf(37, stats[46],
                                3 + 2 * stats[47]));
                }

            }
        }

        // rewardPending is static, so the first actor to animate after tryLevelUp counts
        // rewardTimer. It then spawns the burst at the layout cell for the active slot: row 24
        // column 18 for slot 0, otherwise row 42 column 10, with x and y at indices 2 and 3.
        if (ActorSprite.rewardPending == true) {
            int row;
            int column;
            if (GameScreen.activeSlot == 0) {
                row = 24;
                column = 18;
            } else {
                row = 42;
                column = 10;
            }
            short promoX = GameScreen.layoutTable[row][column][2];
            short promoY = GameScreen.layoutTable[row][column][3];
            // After 100 ms the reward completes and the flag is cleared. The shown creature, if
            // adult, is put into state 3 after a promotion or state 2 otherwise, or state 4 for
            // attribute 35 values 21 and 26 read from this actor's type.
            if ((rewardTimer += GameBase.frameDelta) >= 100) {
                MapEntity.createBurstFull(promoX, promoY, 0,
                        3, true, -1, true, 1,
                        false, GameScreen.cellOf(2,
                                GameScreen.shownCreature.typeCode, 57) + 1);

                rewardTimer = 0;
                ActorSprite.rewardPending = false;

                int nextState = ActorSprite.promoting ? 3 : 2;
                int adultModel = MapEntity.getAttribute(typeCode, (byte) 35);
                if (nextState == 2
                        && (adultModel == 21 || adultModel == 26))
                    nextState = 4;
                if (GameScreen.shownCreature.stats[9] == 1
                        && GameScreen.shownCreature.state != nextState) {
                    GameScreen.shownCreature.state = (byte) nextState;
                }
                if (ActorSprite.promoting) {
                    ActorSprite.promoting = false;
                    GameScreen.shownCreature.idleTicks = 0;
                }
            }
        }
    }

    /**
     * Flips bit 0 of each part renderer, then steps the animation once so [7] is recomputed with
     * the new stats[3].
     */
    private void toggleFlags() {
        for (int i = 0; i < partCount; i++)
            renderers[i].flags ^= 1;

        advanceAnimation();
    }

    /**
     * true faces left (stats[3] = -1) and false faces right (1). The renderers are flipped only
     * when the direction actually changes, so repeated calls leave bit 0 alone.
     */
    public final void setDirection(boolean flag) {
        if (flag) {
            if (stats[3] != -1) {
                stats[3] = -1;
                toggleFlags();
            }
        } else if (stats[3] != 1) {
            stats[3] = 1;
            toggleFlags();
        }
    }

    /**
     * Draws frame GameScreen.getBaseFrame(stats[8]) of image 38 in GameScreen.sprites[3], shifted
     * by the sprite id's base offsets. flag true passes it through the inherited MapEntity
     * drawSprite; false draws it straight to GameBase.graphics.
     */
    private void drawSprite(int j, int k, boolean flag) {
        if (flag) {
            drawSprite(GameScreen.sprites[3][38], GameScreen.getBaseFrame(stats[8]),
                    j + GameScreen.getBaseOffsetX(stats[8]),
                    k + GameScreen.getBaseOffsetY(stats[8]));
            return;
        }
        GameScreen.sprites[3][38].draw(GameBase.graphics, GameScreen.getBaseFrame(stats[8]),
                j + GameScreen.getBaseOffsetX(stats[8]),
                k + GameScreen.getBaseOffsetY(stats[8]), 0);
    }

    /**
     * Draws the actor with its origin at (j, k) instead of posX and posY, then refreshes clipRect.
     * A part's x is j + [7] + the part offset times facing; for example j 100, [7] -12, offset 5
     * and facing -1 give 83. Parts whose flags include 4 are skipped, and a non-adult draws at
     * level stats[52].
     */
    public final void drawAt(int j, int k) {
        if (state == -1) {
            return;
        }

        drawSprite(j, k, false);

        for (int i = 0; i < partCount; i++) {
            Renderer d1 = renderers[i];
            int frame = GameScreen.getPartFrame(stats[8]);
            d1.tileSet.setFrame(frame);
            int part[] = animData[1 + i];

            int offsetX = GameScreen.getPartOffsetX(stats[8], 0);
            int offsetY = GameScreen.getPartOffsetY(stats[8], 0);
            int mirroredX = offsetX * stats[3];
            d1.screenX = j + part[7] + mirroredX;
            d1.screenY = k + part[8] + offsetY;
            if ((d1.flags & 4) == 0) {
                if (stats[9] == 0)
                    d1.level = stats[52];
                d1.speed = 100;
                d1.draw();

            }
        }

        computeBounds(clipRect);
    }

    /**
     * Starts animation state j with loop count k (see time), first playing a body-type sound under
     * the same visibility and channel rules as playStateSound. The loop count is applied even when
     * the state does not restart. A restart happens only when j differs from state or ignoreLock
     * is true: renderers and animData are reset and slots cleared to -1. One frame is then stepped
     * at once, so frame-0 commands such as slot binding run before the next draw.
     */
    public final void setState(int j, int k, boolean ignoreLock) {
        short bodyType = stats[0];
        boolean visible = false;
        for (int l = 0; l < GameScreen.activeEntities.length; l++)
            if (GameScreen.activeEntities[l] != null
                    && GameScreen.activeEntities[l] == this)
                visible = clipRect[0] <= 400 && clipRect[1] <= 240
                        && clipRect[2] >= 0 && clipRect[3] >= 0;

        boolean channelsFree = !GameScreen.isChannelActive(78)
                && !GameScreen.isChannelActive(79)
                && !GameScreen.isChannelActive(80);
        if (visible && channelsFree)
            switch (bodyType) {
                case 0:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(39 + GameBase.random(0, 2));
                            break;
                    }
                    break;

                case 1:
                    switch (j) {
                        case 3:
                        case 2:
                            GameScreen.playSound(39 + GameBase.random(0, 2));
                            break;
                    }
                    break;

                case 6:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(39 + GameBase.random(0, 2));
                            break;

                        case 2:
                            GameScreen.playSound(48);
                            break;
                    }
                    break;

                case 3:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(39 + GameBase.random(0, 2));
                            break;
                    }
                    break;
                case 4:
                    switch (j) {
                        case 3:
                            GameScreen.playSound(39 + GameBase.random(0, 2));
                            break;
                    }
                    break;
                default:
                    // Body types without their own case play a sound for state 3 only outside game
                    // modes 5 and 11.
                    if (j == 3) {
                        if (GameScreen.gameMode != 5
                                && GameScreen.gameMode != 11) {
                            GameScreen.playSound(39 + GameBase.random(0, 2));

                        }
                    }
                    break;

            }
        time = k;

        if (state != j || ignoreLock) {
            state = (byte) j;
            // State -1 hides the actor by dropping partCount to 0.
            if (state == -1) {
                partCount = 0;
            }
            else {
                partCount = 1;
                for (int i1 = 0; i1 < partCount; i1++) {
                    renderers[i1].reset();
                }

                MapEntity.resetAnimData(animData, j, stats[0]);
                for (int j1 = 0; j1 < slotIndex2.length; j1++)
                    slotIndex2[j1] = -1;

                stepsPerTick = 1;
                advanceAnimation();
            }
        }
    }

    /**
     * Copies stats[2] into the draw level of the renderer bound to slot 0; nothing happens while
     * slot 0 is unbound.
     */
    private void applyHealthLink() {
        Renderer d1;
        if (hasSlot(0)) {
            d1 = renderers[slotIndex2[0]];
            d1.level = stats[2];
        }
    }

    static int getDefaultIndex() {
        return 0;
    }

    /**
     * The result depends only on slotIndex2[0], whatever j is; it becomes true once opcode 105 has
     * bound slot 0.
     */
    final boolean hasSlot(int j) {
        if (slotIndex2.length > 0 && slotIndex2[0] >= 0)
            return true;
        else
            return false;
    }

    /**
     * Sets only default counters and buffers. stats, renderers, slotIndex2 and animData are
     * created by initFromRecord or initFromSpawn, which must run before update, paint or
     * setState(int, int, boolean).
     */
    public ActorSprite() {
        healthHistory = new byte[2];
        maxSeen = 0;
        stepsPerTick = 1;
        tickAccumulator = 0;
        idleStates = new byte[2];
        clipRect = new int[4];
        finished = false;
        idleTicks = 0;
        toggled = true;
        swayStep = 0;
        excludeKindTwo = false;
        excludeKindOne = false;
        healthHistory[1] = 0;
        healthHistory[0] = 0;
    }

    /**
     * Per-frame logic chosen by stateKind. Kind 4 accrues production, animates and sways; 14
     * refreshes and then falls through to 15; 15 and 26 advance the sprite; 17 animates without
     * accruing time.
     */
    final void update() {
        switch (stateKind) {
            case 4: // '\004'
                // Production accrues only while GameScreen.isZero(owner) holds and the actor is
                // not paused. Otherwise stateStartTime is kept at the current time, so no elapsed
                // time builds up.
                if (GameScreen.isZero(owner) && !paused) {
                    elapsedTime = (int) (GameScreen.playTime - stateStartTime);
                    // The interval j comes from column 14 + tier - 1 of the type's row in table 2.
                    // Once elapsedTime passes stateDuration, elapsed / j steps are applied.
                    // Example: j 1000 and elapsed 3500 give 3 steps, each adding stepAmount to a
                    // kind-2 host counter below its level cap and resetting stateStartTime, so the
                    // leftover 500 ms is dropped.
                    int j = GameScreen.tableOf(2)[typeCode][14
                            + (tier - 1)];
                    if (elapsedTime > stateDuration && j > 0) {
                        int l = elapsedTime / j;
                        for (int j1 = 0; j1 < l; j1++) {
                            if (host == null)
                                continue;

                            // only a counter host is filled up
                            if (host.kind != 2)
                                continue;
                            if (host.getCounter() >= host.getLevelCap()) {
                                continue;
                            }

                            host.counter += stepAmount;
                            stateStartTime = GameScreen.playTime;
                        }

                    }
                } else {
                    stateStartTime = GameScreen.playTime;
                }
                animate();

                // Only state 2, or state 4 in game modes 5 and 11, sways; other states keep their
                // position.
                if (state != 2
                        && (state != 4 || GameScreen.gameMode != 5 && GameScreen.gameMode != 11)) {
                    break;
                }
                int rate;
                // Adults use column 69 of the type's table 2 row as the sway rate, others column
                // 70.
                if (stats[9] == 1)
                    rate = GameScreen.tableOf(2)[typeCode][69];
                else
                    rate = GameScreen.tableOf(2)[typeCode][70];

                // sway back and forth between the two anchor points
                if (toggled) {
                    // swayStep moves by rate * frameDelta / 100 per frame, so rate 50 at 40 ms
                    // adds 20 and crosses 3000 after 151 frames. Passing either end reverses the
                    // motion and turns the actor around.
                    swayStep += (rate * GameBase.frameDelta) / 100;
                    if (swayStep > swayDir) {
                        toggled = false;
                        setDirection(false);
                    }
                } else {
                    swayStep -= (rate * GameBase.frameDelta) / 100;
                    if (swayStep < 0) {
                        toggled = true;
                        setDirection(true);
                    }
                }

                // Linear blend between the anchors: x2 10, x3 40 and swayStep 1500 give 10 + 1500
                // * 30 / 3000 = 25, which is then added to the host position.
                int xx = x2 + (swayStep * (x3 - x2)) / swayDir;
                int yy = y2 + (swayStep * (y3 - y2)) / swayDir;

                if (host != null) {
                    setPosition(host.posX + xx, host.posY + yy);
                }
                return;
            case 14: // '\016'
                // No break here: after refreshState the sprite is also advanced, as for stateKind
                // 15.
                refreshState();

            case 15: // '\017'
                sprite.speed = 100;
                sprite.advance(GameBase.frameDelta);
                return;
            case 17: // '\021'
                animate();
                // Holding stateStartTime at the current time keeps production from accruing while
                // in stateKind 17.
                stateStartTime = GameScreen.playTime;
                break;

            case 26: // '\032'
                sprite.speed = 100;
                sprite.advance(GameBase.frameDelta);
                return;

        }
    }

    /**
     * Draws the actor only when it belongs to GameScreen.activeSlot. StateKinds 14, 15 and 26 draw
     * the single sprite at posX and posY, with 14 also drawing a progress bar. StateKind 4 draws
     * the base image and the part renderers, then refreshes clipRect.
     */
    final void paint() {
        if (GameScreen.activeSlot != owner) {
            return;
        }
        switch (stateKind) {
            case 14: // '\016'
                placeSprite(sprite, posX, posY);
                sprite.draw();
                drawProgressBar(posX, posY, 0);
                return;
            case 15: // '\017'
                placeSprite(sprite, posX, posY);
                // Each time the sprite's frames run out it restarts at frame facingIndex + 1 and
                // sound 35 plays.
                if (sprite.isFinished()) {
                    sprite.setFrameRange(facingIndex + 1, 1);
                    GameScreen.playSound(35);
                }
                sprite.draw();
                return;
            case 26: // '\032'
                placeSprite(sprite, posX, posY);
                sprite.draw();

                return;
            case 4:
                syncBounds();

                if (state == -1)
                    break;
                int adultModel = MapEntity.getAttribute(typeCode,
                        (byte) 35);
                // For these attribute 35 values, state 2 is swapped for state 4 here, and the
                // change is stored in state rather than only drawn.
                if ((adultModel == 21 || adultModel == 26 || adultModel == 3 || adultModel == 11 || adultModel == 13) && state == 2) {
                    state = 4;
                }
                drawSprite(posX, posY, true);

                for (int i = 0; i < partCount; i++) {
                    Renderer d1 = renderers[i];
                    int frame = GameScreen.getPartFrame(stats[8]);

                    d1.tileSet.setFrame(frame);

                    int part[] = animData[1 + i];

                    int offsetX = GameScreen.getPartOffsetX(stats[8], 0);
                    int offsetY = GameScreen.getPartOffsetY(stats[8], 0);
                    int mirroredX = offsetX * stats[3];
                    // Same part placement as drawAt, but done through placeSprite at posX and
                    // posY.
                    placeSprite(d1, posX + part[7] + mirroredX, posY + part[8] + offsetY);
                    if ((d1.flags & 4) == 0) {
                        d1.speed = 100;
                        if (stats[9] == 0)
                            d1.level = stats[52];
                        d1.draw();
                    }
                }

                computeBounds(clipRect);

                break;

        }
    }

    /**
     * Copies columns 1 to 3 of the given row of table 9 into the gear codes stats[10..12]; both
     * init methods pass typeCode as the row.
     */
    private void loadStats(int stateIndex) {
        int ai[] = GameScreen.tableOf(9)[stateIndex];
        for (int i = 0; i < 3; i++)
            stats[10 + i] = (short) ai[i + 1];

    }

    /**
     * True when any of this actor's gear codes other than 15 appears among columns 41 to 51 of the
     * counter type's row in table 3. 15 is treated as empty on both sides, and cellBlocked does
     * the same for a type code given directly.
     */
    public final boolean hasMatchingGear(Outpost counter) {
        int ai[] = GameScreen.tableOf(3)[counter.typeCode];
        for (int i = 0; i < 3; i++) {
            short value;
            if ((value = stats[10 + i]) == 15)
                continue;
            for (int j = 0; j < 11; j++) {
                int tmp;
                if ((tmp = ai[41 + j]) != 15 && tmp == value) {
                    return true;
                }
            }

        }

        return false;
    }

    public final boolean cellBlocked(int typeCode) {
        int ai[] = GameScreen.tableOf(3)[typeCode];
        for (int i = 0; i < 3; i++) {
            short value;
            if ((value = stats[10 + i]) == 15)
                continue;
            for (int j = 0; j < 11; j++) {
                int tmp;
                if ((tmp = ai[41 + j]) != 15 && tmp == value)
                    return true;

            }

        }

        return false;
    }

    private static boolean containsValue(int ai[], int value) {
        for (int j = 0; j < ai.length; j++)
            if (ai[j] == value)
                return true;

        return false;
    }

    /**
     * Writes value into the first -1 entry, -1 marking an empty place; a full array is left
     * unchanged.
     */
    private static void fillFirstEmpty(int ai[], int value) {
        for (int i = 0; i < ai.length; i++)
            if (ai[i] == -1) {
                ai[i] = value;
                break;
            }

    }

    /**
     * Checks columns 1 onward, skipping the result type in column 0, and a column holding 15
     * matches an unfilled value -1. Example: row {t, 4, 7, 15} matches 4, 7 and -1 but not 9.
     */
    private static boolean matchesSlotOrWildcard(int ai[], int value) {
        for (int i = 1; i < ai.length; i++)
            if (ai[i] == value || ai[i] == 15 && value == -1) {
                return true;
            }

        return false;
    }

    /**
     * Picks the type of an offspring of this actor and bro from both actors' gear codes. It builds
     * a pool of their distinct codes and fills three slots by weighted kind choice, keeping a code
     * only if some table 9 row can still match all slots. It returns the tile type of the first
     * fully matching row, or bro's type when none matches.
     */
    public final int chooseOffspringType(ActorSprite bro) {
        excludeKindTwo = false;
        excludeKindOne = false;
        // The pool has seven entries for at most six distinct parent codes, so the final 15 always
        // fits, which lets a 15 filler pass the pool check at the end.
        int pool[] = new int[7];
        int selected[] = new int[3];
        for (int i = 0; i < pool.length; i++)
            pool[i] = -1;

        for (int j = 0; j < selected.length; j++)
            selected[j] = -1;
        if (stats[10] != 15 && !containsValue(pool, stats[10]))
            fillFirstEmpty(pool, stats[10]);
        if (stats[11] != 15 && !containsValue(pool, stats[11]))
            fillFirstEmpty(pool, stats[11]);
        if (stats[12] != 15 && !containsValue(pool, stats[12]))
            fillFirstEmpty(pool, stats[12]);
        if (bro.stats[10] != 15 && !containsValue(pool, bro.stats[10]))
            fillFirstEmpty(pool, bro.stats[10]);
        if (bro.stats[11] != 15 && !containsValue(pool, bro.stats[11]))
            fillFirstEmpty(pool, bro.stats[11]);
        if (bro.stats[12] != 15 && !containsValue(pool, bro.stats[12]))
            fillFirstEmpty(pool, bro.stats[12]);
        fillFirstEmpty(pool, 15);
        for (int i = 0; i < 3; i++) {
            int j;
            // Kind limits come from the pool. With a kind-2 code any kind may be drawn; with kind
            // 1 but no kind 2 the kind-2 weight drops to 0; otherwise only kind 0 or a stop can be
            // drawn.
            if (containsKind(pool, 2)) {
                do {
                    j = pickRandomSlot(i, pool);
                } while (i == 0 && j == -1);

            }
            else {
                if (containsKind(pool, 1)) {
                    excludeKindTwo = true;
                    do {
                        j = pickRandomSlot(i, pool);
                    } while (i == 0 && j == -1);

                }
                else {
                    excludeKindTwo = true;
                    excludeKindOne = true;
                    do {
                        j = pickRandomSlot(i, pool);
                    } while (i == 0 && j == -1);

                }
            }

            boolean flag;
            // j is a kind; -1 ends the filling and the remaining slots become 15.
            if (j != -1) {
                // Candidates are the pool codes of kind j.
                int elements[] = new int[countOfKind(j, pool)];
                int filled = 0;
                for (int k = 0; k < pool.length; k++)
                    if (lookupKind(pool[k]) == j) {
                        elements[filled] = pool[k];
                        filled++;
                    }
                while (true) {
                    int element = elements[GameBase.random(0, elements.length)];
                    fillFirstEmpty(selected, element);
                    int[][] combos = GameScreen.tableOf(9);
                    boolean flag1 = false;
                    // A repeated code is rejected. Otherwise the choice stands only if a row of
                    // table 9 matches all three slots, with unfilled slots matched by 15 columns.
                    if (selected[0] != -1
                            && (selected[0] == selected[1] || selected[0] == selected[2]))
                        flag1 = false;
                    else if (selected[1] != -1
                            && (selected[1] == selected[0] || selected[1] == selected[2]))
                        flag1 = false;
                    else if (selected[2] != -1
                            && (selected[2] == selected[0] || selected[2] == selected[1]))
                        flag1 = false;
                    else
                        for (int k = 0; k < combos.length; k++)
                            if (matchesSlotOrWildcard(combos[k], selected[0])
                                    && matchesSlotOrWildcard(combos[k], selected[1])
                                    && matchesSlotOrWildcard(combos[k], selected[2])) {
                                flag1 = true;
                                break;
                            }

                    // A rejected candidate is taken out of selected and removed from elements,
                    // which shrinks by one. The loop tries again until a choice fits or no
                    // candidate is left, in which case the slot stays -1.
                    if (!flag1) {
                        int k = element;
                        for (int k1 = selected.length - 1; k1 >= 0; k1--)
                            if (selected[k1] == k) {
                                selected[k1] = -1;
                                break;
                            }

                        k = element;
                        for (int l1 = 0; l1 < elements.length; l1++)
                            if (elements[l1] == k) {
                                elements[l1] = -1;
                                break;
                            }

                        int previous[] = elements;
                        elements = new int[elements.length - 1];
                        int i2 = 0;
                        for (int l2 = 0; l2 < previous.length; l2++)
                            if (previous[l2] != -1) {
                                elements[i2] = previous[l2];
                                i2++;
                            }

                    }
                    if (elements.length <= 0 || flag1)
                        break;
                }
                flag = false;
            }
            else {
                for (int k = i; k < selected.length; k++)
                    selected[k] = 15;

                flag = true;
            }
            if (flag)
                i = 3;
        }

        // Unfilled slots become 15 before the final match.
        for (int i = 0; i < selected.length; i++)
            if (selected[i] == -1)
                selected[i] = 15;

        int[][] combos = GameScreen.tableOf(9);
        // The first row matching all three slots decides the result. If every selected code is in
        // the pool, its column 0 becomes the returned tile type; otherwise the search stops and
        // bro's type is returned.
        label0: for (int i = 0; i < combos.length; i++) {
            if (!matchesSlotOrWildcard(combos[i], selected[0])
                    || !matchesSlotOrWildcard(combos[i], selected[1])
                    || !matchesSlotOrWildcard(combos[i], selected[2]))
                continue;
            for (int k = 0; k < selected.length; k++)
                if (!containsValue(pool, selected[k]))
                    break label0;

            int tile = GameScreen.getTileType(combos[i][0]);
            return tile;
        }

        return bro.typeCode;
    }

    private static int countOfKind(int kind, int ai[]) {
        int count = 0;
        for (int i = 0; i < ai.length; i++)
            if (kind == lookupKind(ai[i]))
                count++;

        return count;
    }

    /**
     * Draws a kind for the given slot from a weighted table. Slot 0 weights kinds 0, 1 and 2 as
     * 60, 37 and 3; slot 1 as 48, 7 and 2 with 43 for stop (-1); slot 2 as 30, 9 and 1 with 60 for
     * stop. Excluded kinds get weight 0 and the total shrinks, so slot 1 without kind 2 gives kind
     * 0 a 48 in 98 chance. Draws repeat until the kind occurs in ai, so at least one weighted kind
     * must be present for the loop to end.
     */
    private int pickRandomSlot(int slot, int ai[]) {
        int zeroCount = 0;
        int oneCount = 0;
        int twoCount = 0;
        int noneCount = 0;
        int total = -1;
        switch (slot) {
            case 0:
                zeroCount = 60;
                oneCount = !excludeKindOne ? 37 : 0;
                twoCount = !excludeKindTwo ? 3 : 0;
                noneCount = 0;
                total = oneCount + 60 + twoCount;
                break;

            case 1:
                zeroCount = 48;
                oneCount = !excludeKindOne ? 7 : 0;
                twoCount = !excludeKindTwo ? 2 : 0;
                noneCount = 43;
                total = oneCount + 48 + twoCount + 43;
                break;

            case 2:
                zeroCount = 30;
                oneCount = !excludeKindOne ? 9 : 0;
                twoCount = !excludeKindTwo ? 1 : 0;
                noneCount = 60;
                total = oneCount + 30 + twoCount + 60;
                break;
        }
        int events[] = new int[total];
        int j2 = 0;
        while (j2 < events.length) {
            for (int k1 = 0; k1 < zeroCount; k1++) {
                events[j2] = 0;
                j2++;
            }

            if (!excludeKindOne) {
                for (int l1 = 0; l1 < oneCount; l1++) {
                    events[j2] = 1;
                    j2++;
                }

            }
            if (!excludeKindTwo) {
                for (int i2 = 0; i2 < twoCount; i2++) {
                    events[j2] = 2;
                    j2++;
                }

            }
            for (int j3 = 0; j3 < noneCount; j3++) {
                events[j2] = -1;
                j2++;
            }

        }
        int picked = -1;
        boolean flag = false;
        while (!flag) {
            picked = events[GameBase.random(0, total)];
            if (countOfKind(picked, ai) == 0)
                flag = false;
            else
                flag = true;
        }

        return picked;
    }

    private static boolean containsKind(int ai[], int kind) {
        for (int j = 0; j < ai.length; j++)
            if (lookupKind(ai[j]) == kind)
                return true;

        return false;
    }

    public static int identity(int x) {
        return x;
    }

    /**
     * Table 22 rows pair a type code in column 0 with its kind in column 1; the first match wins
     * and an unknown code gives -1.
     */
    private static int lookupKind(int typeCode) {
        int kindTable[][] = GameScreen.tableOf(22);
        for (int j = 0; j < kindTable.length; j++)
            if (kindTable[j][0] == typeCode)
                return kindTable[j][1];

        return -1;
    }

    /**
     * Finds which host slot holds this actor and reads that slot's four bounds values as the two
     * sway anchors; for example, slot 2 reads bounds[8] to bounds[11]. The bounds come from
     * this.host, so callers set the field first. If the actor is in no slot, the anchors keep
     * their old values.
     */
    private void loadAnchorOffsets(Outpost host) {
        int slotIndex = -1;
        for (int i = 0; i < host.getSlotLimit(); i++)
            if (host.getSlot(i) != null && host.getSlot(i).equals(this)) {
                slotIndex = i;
                break;
            }

        int bounds[] = (this.host).image.fillFrameBounds(this.host.animationIndex);
        if (slotIndex < 0)
        {
            return;
        }
        x2 = bounds[0 + (slotIndex << 2)];
        y2 = bounds[0 + (slotIndex << 2) + 1];
        x3 = bounds[0 + (slotIndex << 2) + 2];
        y3 = bounds[0 + (slotIndex << 2) + 3];
    }

    /**
     * Reloads the anchors from the current host and snaps to the start anchor; with a null host
     * nothing changes.
     */
    public final void reattach() {
        if (host != null) {
            loadAnchorOffsets(host);
            setPosition((host).posX + x2, (host).posY + y2);
        }
    }

    /**
     * Remembers the old host, attaches to the new one and snaps to its start anchor. host must not
     * be null, since loadAnchorOffsets reads its slots.
     */
    public final void setHost(Outpost host) {
        previousHost = this.host;
        this.host = host;
        loadAnchorOffsets(this.host);
        setPosition((this.host).posX + x2, (this.host).posY + y2);
    }

    public final Outpost getPreviousHost() {
        return previousHost;
    }

    public final Outpost getHost() {
        return host;
    }

    /**
     * Restores an actor from a saved record, the reverse of saveToRecord, turning record times in
     * seconds into milliseconds. The order matters: stats[9] must be set before loadFrameTables
     * picks the sprite, and loadFrameTables must fill stats[0] and animData before setDirection
     * and setState step frames. state is also set to -1 first, so the final setState sees a change
     * and restarts.
     */
    public final void initFromRecord(int ai[], int owner, PlayerState record) {
        saveData = record;
        this.owner = owner;
        spriteIndex = ai[56];
        animationIndex = (byte) ai[4];
        facingIndex = 0;
        previousKind = -1;
        typeCode = (byte) record.values[1];
        hostSlot = -1;
        tier = (byte) record.values[12];
        health = record.values[13];
        morale = 80;
        startIndex = ai[0];
        initSprites();
        sprite.level = ai[57];
        // This sets stateKind, not the animation state. It runs before stats exists, and on a new
        // actor there is no host yet, so reattach does nothing.
        setState((byte) record.values[3]);
        rank = record.values[14];
        elapsedTime = record.values[6] * 1000;
        stateStartTime = record.values[7] * 1000;
        stateDuration = record.values[8] * 1000;
        flagA = (byte) record.values[9];
        flagB = (byte) record.values[10];
        locked = record.values[11] == 1;
        phaseValue = stateDuration;
        // For stateKind 4 or 17, advanceTier then replaces elapsedTime and stateDuration with
        // values derived from the tier and reloads stateStartTime from the record.
        if (record.values[3] == 4 || record.values[3] == 17) {
            advanceTier();
        }
        stats = new short[53];
        int ai1[] = new int[53];
        for (int l = 0; l < stats.length; l++)
            ai1[l] = stats[l];

        GameBase.prepareStats(ai1);
        loadStats(typeCode);
        stats[13] = record.values[15];
        stats[5] = 0;
        stats[51] = (short) ai[67];
        state = -1;
        slotIndex2 = new byte[1];
        renderers = new Renderer[1];
        for (int i2 = 0; i2 < renderers.length; i2++)
            renderers[i2] = new Renderer();

        stats[9] = record.values[2];
        loadFrameTables();
        applyHealthLink();
        // stats[3] starts at 0, so this sets facing left and flips bit 0. state is still -1, so
        // the frame step it triggers does nothing.
        setDirection(true);
        initTimers();
        setState(idleStates[0], -1, false);
        stats[46] = -1;
        stats[50] = 0;
    }

    /**
     * Creates a fresh actor of the given type and tier without a record. flag picks a random
     * custom name index from GameScreen.labels[8], otherwise the index is -1. The setup order is
     * the same as in initFromRecord, with the adult flag derived from tier >= 4.
     */
    public final void initFromSpawn(int ai[], int owner, byte typeCode, byte initialState, byte tier, boolean flag) {
        this.owner = owner;
        spriteIndex = ai[56];
        animationIndex = (byte) ai[4];
        facingIndex = 0;
        previousKind = -1;
        this.typeCode = typeCode;
        hostSlot = -1;
        this.tier = tier;
        morale = 80;
        startIndex = ai[0];
        initSprites();
        sprite.level = ai[57];
        setState(initialState);

        stats = new short[53];
        int ai1[] = new int[53];
        for (int l = 0; l < stats.length; l++)
            ai1[l] = stats[l];

        GameBase.prepareStats(ai1);
        loadStats(this.typeCode);
        if (flag)
            stats[13] = (short) GameBase.random(0, GameScreen.labels[8].length);
        else
            stats[13] = -1;
        stats[5] = 0;
        stats[51] = (short) ai[67];
        state = -1;
        slotIndex2 = new byte[1];
        renderers = new Renderer[1];
        for (int i2 = 0; i2 < renderers.length; i2++)
            renderers[i2] = new Renderer();

        if (tier >= 4)
            stats[9] = 1;
        else
            stats[9] = 0;
        loadFrameTables();
        applyHealthLink();
        setDirection(true);
        initTimers();
        setState(idleStates[0], -1, false);
        stats[46] = -1;
        stats[50] = 0;
    }

    /**
     * Applies the effects of reaching a tier. restart adds a burst 15 pixels above the point
     * stored in layout cell 24/8. From tier 4 on the actor is adult: frame tables reload at tier 4
     * or when screen 24 is not current, and at exactly tier 4 the current state restarts with loop
     * count 0. Below tier 4 only the burst happens.
     */
    public final void promote(boolean restart) {
        if (restart) {
            MapEntity.createBurst(
                    GameScreen.layoutTable[24][8][2],
                    GameScreen.layoutTable[24][8][3] - 15,
                    0,
                    false
            );
        }

        if (tier >= 4) {
            if (tier == 4 && restart) {
                GameScreen.playSound(27);
            }

            stats[9] = 1;
            if (tier == 4 || GameScreen.currentScreen != 24) {
                loadFrameTables();
            }

            GameScreen.setInteractive(24, 15, false);
            if (tier == 4) {
                setState(state, 0, true);
            }
            if (GameScreen.gameMode == 5)
                GameScreen.playSound(26);
        }

    }

    /**
     * Selects the sprite id, body type, scale and frame table. Non-adults use attribute 34 and
     * store attribute 59 in stats[52] as their draw level, while adults use attribute 35. The
     * scale is shifted into 8 fractional bits before GameBase.clampValue with 25600. animData gets
     * spriteDataN[1] + 1 rows of 21 values, with row 0 as the frame counter. stats[1] and stats[2]
     * are replaced only when tile column 5 is not -1.
     */
    private void loadFrameTables() {
        int baseSpriteId = MapEntity.getAttribute(typeCode, (byte) 59);

        int scaledSpriteId = MapEntity.getAttribute(typeCode,
                (byte) 34);
        int spriteId = MapEntity.getAttribute(typeCode, (byte) 35);
        if (stats[9] == 0)
            stats[52] = (short) baseSpriteId; // level
        else
            scaledSpriteId = spriteId;
        stats[8] = (short) scaledSpriteId;
        stats[0] = (short) GameScreen.getBodyType(scaledSpriteId);
        stats[6] = (short) GameBase.clampValue(
                GameScreen.getScale(scaledSpriteId) << 8, 25600);

        int frameData[][] = null;
        short bodyType = stats[0];
        if (bodyType == 2)
            frameData = new int[MapEntity.spriteData2[1] + 1][21];
        if (bodyType == 0)
            frameData = new int[MapEntity.spriteData0[1] + 1][21];
        if (bodyType == 1)
            frameData = new int[MapEntity.spriteData1[1] + 1][21];
        if (bodyType == 3)
            frameData = new int[MapEntity.spriteData3[1] + 1][21];
        if (bodyType == 4)
            frameData = new int[MapEntity.spriteData4[1] + 1][21];
        if (bodyType == 5)
            frameData = new int[MapEntity.spriteData5[1] + 1][21];
        if (bodyType == 6)
            frameData = new int[MapEntity.spriteData6[1] + 1][21];

        MapEntity.resetAnimData(frameData, 0, bodyType);
        animData = frameData;

        int customImage = GameScreen.getTileId(scaledSpriteId, 0, 5);
        if (customImage != -1) {
            stats[1] = (short) customImage;
            stats[2] = (short) GameScreen.getTileId(scaledSpriteId, 0, 6);
        }
    }

    /**
     * Switches stateKind, not the animation state, and applies its entry actions, remembering the
     * old kind in previousState. Kind 13 passes straight on to 14, which queues 15, and every call
     * ends with a menu refresh.
     */
    public final void setState(byte state) {
        previousState = stateKind;
        stateKind = state;
        switch (stateKind) {
            case 4: // '\004'
                image = null;
                spriteIndex = MapEntity.lookupSpriteRow((byte) 0, typeCode)[3];
                // facingIndex is restored from previousKind, which both init methods set to -1.
                facingIndex = previousKind;
                initSprites();
                reattach();
                break;
            case 13: // '\r'
                setState((byte) 14);
                break;
            case 14: // '\016'
                queueState((byte) 15);
                break;
            case 15: // '\017'
                if (GameScreen.gameMode == 5)
                    GameScreen.playSound(70);
                sprite.setFrameRange(facingIndex + 1, 1);
                if (MapEntity.currentEntity != null
                        && MapEntity.currentEntity.kind == 1)
                    GameScreen.refreshMenu();
                break;
        }
        GameScreen.refreshMenu();
    }

    /**
     * Reloads the production timing for the current tier. The interval from table 2 column 14 +
     * tier - 1 becomes stateDuration, elapsedTime restarts at 0, and stateStartTime comes from
     * record value 7 in seconds, so saveData must be set. A non-positive interval sets stepAmount
     * to 0.
     */
    public final void advanceTier() {
        int delay = GameScreen.tableOf(2)[typeCode][14 + (tier - 1)];
        stateStartTime = saveData.values[7] * 1000;
        elapsedTime = 0;
        stateDuration = delay;
        if (delay <= 0) {
            stepAmount = 0;
            return;
        }
        stepAmount = 1;
    }

    final void finishSetup() {
        advanceTier();
    }

    public final void markDone() {
        GameScreen.playSound(38);
        finished = true;
    }

    /**
     * Pays for one training step and returns true only when it leads to a promotion. The cost is
     * creatureRow column 36 + min(tier, 20) - 1 (tier 3 reads column 38), and maxSeen becomes four
     * times it. Example: cost 25 gives 100 needed, and health 80 plus 25 reaches 105, so the tier
     * rises, health resets to 0 (kept when leaving tier 19) and the captions update. The tier-20
     * checks read GameScreen.shownCreature, while cost, health and tier belong to this actor.
     */
    public final boolean tryLevelUp() {
        int cost = GameScreen.creatureRow[36 + (tier < 20 ? tier : 20) - 1];
        boolean trySpend = GameScreen.trySpend(cost);
        if (trySpend && GameScreen.shownCreature.tier != 20) {
            GameScreen.trackEvent(10, 0);
            GameScreen.logEvent(28, typeCode, -1, -1);
            maxSeen = cost << 2;
            healthHistory[0] = healthHistory[1];
            if (GameScreen.shownCreature.tier < 20) {
                health += cost;
            } else {
                health = maxSeen;
            }
            if (maxSeen > 0) {
                // The percentage is skipped when maxSeen is 0, which avoids a division by zero.
                healthHistory[1] = (byte) (health * 100 / maxSeen);
            }
            morale++;
            if (morale > 100) {
                morale = 100;

            } else if (morale < 0) {
                morale = 0;
            }

            ActorSprite.rewardPending = true;
            GameScreen.playSound(38);

            if (GameScreen.shownCreature.tier < 20 && health >= maxSeen) {
                ActorSprite.promoting = true;
                if (GameScreen.shownCreature.tier != 19) {
                    health = 0;
                }

                GameScreen.active = true;
                GameScreen.cursorIndex = 5;
                tier++;
                advanceTier();
                promote(true);
                String promTitle = GameScreen.uiText(103) + GameScreen.shownCreature.tier;
                GameScreen.setCaption(24, 4, promTitle);
                // The caption shows 60000 divided by creatureRow column 14 + tier - 1 for the new
                // tier; a column value of 2000 gives 30.
                int interval = 60000 / GameScreen.creatureRow[14 + GameScreen.shownCreature.tier - 1];

                String promDetails = "" + interval + GameScreen.uiText(298);
                GameScreen.setCaption(24, 10, promDetails);
                if (tier == 4) {
                    GameScreen.logEvent(25, typeCode,
                            -1, -1);
                }
                GameScreen.logEvent(29, typeCode,
                        tier, -1);
                try {
                    // If key code 38 is reported pressed during a promotion, GameScreen.stopAll is
                    // called; any exception from the key query is ignored.
                    if (Renderer.isKeyPressed(0) && 38 == Renderer.getKeyCode()) {
                        GameScreen.stopAll();
                    }
                } catch (Exception exception) {
                }
                GameScreen.playSound(33);
                GameScreen.refreshMenu();
                // Below tier 20 the caption shows the next cost. At tier 20, layout cell 24/14 is
                // changed and made non-interactive, and text 107 replaces the cost.
                if (GameScreen.shownCreature.tier < 20) {
                    int trainCost = GameScreen.creatureRow[36
                            + (tier < 20 ? tier : 20) - 1];
                    GameScreen.setCaption(24, 19, "x " + trainCost);
                }
                else if (GameScreen.shownCreature.tier == 20) {

                    GameScreen.setCell(24, 14, 13, 2);
                    GameScreen.setInteractive(24, 14, false);
                    GameScreen.setCaption(24, 19, GameScreen.uiText(107));
                    GameScreen.trackEvent(18, 0);
                }
                return true;

            }
            return false;
        }
        return false;
    }

    public final boolean isLowMorale() {
        if (morale >= 60) {
            return false;
        } else {
            return true;
        }
    }

    public final void payRefund() {
        if (paysInCoins())
            GameScreen.addCoins(getRefundValue());
        else
            GameScreen.addCash(getRefundValue());
    }

    /**
     * Reads the duration column of the current recipe step; a negative value marks a counted step
     * rather than a timed one (see animate).
     */
    private boolean hasNextStep() {
        int value = GameScreen.tableOf(37)[stats[46]][3 + 2 * stats[47] + 1];
        if (value < 0){
            return false;
        } else{
            return true;
        }
    }

    private int getNextStepDuration() {
        return GameScreen.cellOf(37, (stats[46]), 3 + 2 * stats[47] + 1);
    }

    public final String getDisplayName() {
        int nameCode = GameScreen.tableOf(2)[typeCode][1];
        return GameScreen.getTextAt(nameCode, 1);
    }

    /**
     * Builds the display label through the shared GameScreen.labelBuffer, which each call
     * overwrites. With a custom name, onlyName returns that name alone; otherwise text 118 gets
     * the custom name at '#' and then the type name at '%'. Without a custom name, text 128 gets
     * only the type name.
     */
    public final String getLabel(boolean onlyName) {
        String name = getDisplayName();
        boolean hasCustom = stats[13] != -1;
        String displayName;
        if (hasCustom) {
            String customName = GameScreen.getTextAt(stats[13], 8);
            if (onlyName) {
                return customName;
            }
            String nameFormat = GameScreen.uiText(118);
            GameScreen.labelBuffer[0] = customName;
            displayName = GameScreen.fillPlaceholders(nameFormat, GameScreen.labelBuffer, '#');
        } else {
            displayName = GameScreen.uiText(128);
        }
        GameScreen.labelBuffer[0] = name;
        return GameScreen.fillPlaceholders(displayName, GameScreen.labelBuffer, '%');
    }

    /**
     * Works like getLabel with text 123, except that a missing custom name becomes an empty string
     * rather than switching the format.
     */
    public final String getSubtitle() {
        String customName = "";
        if (stats[13] != -1) {
            customName = GameScreen.getTextAt(stats[13], 8);
        }

        String subtitleFormat = GameScreen.uiText(123);
        String typeName = GameScreen.getTextAt(GameScreen.tableOf(2)[typeCode][1], 1);
        GameScreen.labelBuffer[0] = customName;
        String intermediate = GameScreen.fillPlaceholders(subtitleFormat, GameScreen.labelBuffer, '#');
        GameScreen.labelBuffer[0] = typeName;
        return GameScreen.fillPlaceholders(intermediate, GameScreen.labelBuffer, '%');
    }

    public final String getCustomName() {
        String customName = "";
        if (stats[13] != -1) {
            customName = GameScreen.getTextAt(stats[13], 8);
        }
        return customName;
    }

    /**
     * Writes the actor back into its record, the reverse of initFromRecord. Millisecond times are
     * truncated to whole seconds (2500 becomes 2) and stored as shorts. host must not be null,
     * since its record id goes into value 4, and a missing previous host is stored as -1.
     */
    public final void saveToRecord() {
        saveData.values[3] = (short) stateKind;
        saveData.values[6] = (short) (elapsedTime / 1000);
        saveData.values[7] = (short) (int) (stateStartTime / 1000L);
        saveData.values[8] = (short) (stateDuration / 1000);
        saveData.values[9] = (short) flagA;
        saveData.values[10] = (short) flagB;
        saveData.values[11] = (short) (locked ? 1 : 0);
        saveData.values[12] = (short) tier;
        saveData.values[14] = (short) rank;
        saveData.values[2] = stats[9];
        saveData.values[13] = (short) health;
        saveData.values[4] = host.saveData.values[0];
        saveData.values[15] = stats[13];
        if (previousHost != null)
            saveData.values[5] = previousHost.saveData.values[0];
        else
            saveData.values[5] = -1;
    }

}
