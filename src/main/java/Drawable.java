/**
 * Screen size is read once, when the interface initializes; ready is always true.
 */
interface Drawable
{
	int screenWidth = GameBase.getScreenWidth();

	int screenHeight = GameBase.getScreenHeight();

	boolean ready = readConstants();

	static boolean readConstants()
	{
		return true;
	}
}
