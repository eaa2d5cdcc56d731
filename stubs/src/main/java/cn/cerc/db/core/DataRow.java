package cn.cerc.db.core;

/** Stand-in for the framework's DataRow (outside code): one row of named fields. */
public class DataRow {
}
