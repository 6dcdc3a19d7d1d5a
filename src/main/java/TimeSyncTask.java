final class TimeSyncTask implements Runnable {
    public final void run() {
        GameScreen.statusText =
                GameBase.fetchServerTime();
        GameBase.onTimeSynced(GameScreen.statusText);
    }
}
