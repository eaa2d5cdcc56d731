package cn.cerc.db.core;

/** Stand-in for the framework's ISession (outside code): the signed-in company and user, with named properties. */
public interface ISession {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    String getToken();

    /** True when the signed-in user is a super user (session property "super_user"). */
    default boolean isSuperUser() {
        return DataRow.asBoolean(getProperty("super_user"));
    }

}
