package cn.cerc.db.core;

/** Stand-in for the framework's IHandle (outside code): what carries the session. */
public interface IHandle {
}
