package cn.cerc.db.core;

/** Stand-in for the framework's SqlServerType (outside code): the kind of database an entity lives in. */
public enum SqlServerType {
    Mysql
}
