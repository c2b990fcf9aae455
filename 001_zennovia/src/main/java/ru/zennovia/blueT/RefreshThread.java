package ru.zennovia.blueT;

public final class RefreshThread extends Thread {
    /**
     * Returns at once, so starting this thread does no work.
     */
    public final void run() {
    }
}
