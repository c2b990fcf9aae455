package ru.zennovia.blueT;

public final class Session {
    public Context context;
    public SyncThread worker;
    public VectorPair vectors;
    public RefreshThread thread;
    public int count;

    /**
     * Only context and count are set; worker, vectors and thread are left null.
     */
    public Session()
    {
        this.context = null;
        this.count = 0;
    }
}
