package cn.cerc.db.core;

/** Stand-in for the framework's IHandle (outside code): what carries the session. */
public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession() == null ? null : getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession() == null ? null : getSession().getUserCode();
    }

    default String getUserName() {
        return getSession() == null ? null : getSession().getUserName();
    }

    default boolean isSuperUser() {
        return getSession() != null && getSession().isSuperUser();
    }

}
