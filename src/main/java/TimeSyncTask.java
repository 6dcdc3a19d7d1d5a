/**
 * Fetches server time text, stores it on GameScreen, then passes it to GameBase.onTimeSynced.
 */
final class TimeSyncTask implements Runnable {
    public final void run() {
        GameScreen.serverTimeText =
                GameBase.fetchServerTime();
        GameBase.onTimeSynced(GameScreen.serverTimeText);
    }
}
