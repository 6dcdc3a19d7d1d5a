/**
 * Table of eight int constants shared with every implementing class.
 */
interface Tickable
{
	static final int[] values = { 100, 700, 400, 0, 20, 6, 10, 150 };
}
