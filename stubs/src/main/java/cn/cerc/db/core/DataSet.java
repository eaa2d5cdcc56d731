package cn.cerc.db.core;

/** Stand-in for the framework's DataSet (outside code): a set of rows with a head row. */
public class DataSet {
}
