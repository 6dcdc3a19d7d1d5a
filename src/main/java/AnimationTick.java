// the animation tick: ms per unit of a sheet's frame durations
final class AnimationTick
{
    /**
     * a frame duration of 3 units lasts 3 * 50 = 150 ms at this step
     */
    static int defaultStep = 50;
}
