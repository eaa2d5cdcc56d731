package cn.cerc.db.core;

/** Stand-in for the framework's Handle (outside code): a plain holder of a session. */
public class Handle implements IHandle {
    private ISession session;

    public Handle() {
    }

    public Handle(ISession session) {
        this.session = session;
    }

    public Handle(IHandle handle) {
        if (handle != null)
            this.session = handle.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

}
