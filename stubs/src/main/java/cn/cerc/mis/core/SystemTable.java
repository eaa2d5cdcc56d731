package cn.cerc.mis.core;

/** Stand-in for the framework's names of its system tables (outside code): services join them by these names. */
public class SystemTable {

    /** The user table. */
    public String getUserInfo() {
        return "s_userinfo";
    }
}
