// the animation tick: ms per unit of a sheet's frame durations
final class Palette
{
    static int defaultStep = 50;
}
