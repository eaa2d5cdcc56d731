package cn.cerc.mis.security;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.ISession;

/**
 * Stand-in for the framework's CustomSession (outside code): the signed-in company (corp_no), user
 * (user_code, user_name) and token (sid), kept as named properties.
 */
public class CustomSession implements ISession {
    public static final String CORP_NO = "corp_no";
    public static final String USER_CODE = "user_code";
    public static final String USER_NAME = "user_name";
    public static final String TOKEN = "sid";
    private final Map<String, Object> items = new HashMap<>();

    public CustomSession() {
    }

    /** A copy of the properties of another session. */
    public CustomSession(ISession source) {
        if (source instanceof CustomSession)
            items.putAll(((CustomSession) source).items);
        else if (source != null) {
            items.put(CORP_NO, source.getCorpNo());
            items.put(USER_CODE, source.getUserCode());
            items.put(USER_NAME, source.getUserName());
            items.put(TOKEN, source.getToken());
        }
    }

    @Override
    public String getCorpNo() {
        return (String) items.get(CORP_NO);
    }

    @Override
    public String getUserCode() {
        return (String) items.get(USER_CODE);
    }

    @Override
    public String getUserName() {
        return (String) items.get(USER_NAME);
    }

    @Override
    public Object getProperty(String key) {
        return items.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        items.put(key, value);
    }

    @Override
    public String getToken() {
        return (String) items.get(TOKEN);
    }

}
