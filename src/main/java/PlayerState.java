// one save row of shorts; column 0 is the row's id
final class PlayerState
{
    short[] values;

    PlayerState(final int size)
    {
        values = new short[size];
    }

    final void setValue(final int column, final int value)
    {
        values[column] = (short) value;
    }
}
