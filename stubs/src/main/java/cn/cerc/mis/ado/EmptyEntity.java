package cn.cerc.mis.ado;

/** Stand-in for the framework's EmptyEntity (outside code): an entity with no fields, for services that take or give none. */
public class EmptyEntity extends CustomEntity {

}
