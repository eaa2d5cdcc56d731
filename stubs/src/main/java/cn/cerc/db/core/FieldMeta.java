package cn.cerc.db.core;

import java.io.Serializable;

/** Stand-in for the framework's FieldMeta (outside code): the code and name (title) of one field. */
public class FieldMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private String name;

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** The title of the field; its code when no name was set. */
    public String name() {
        return name == null ? code : name;
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String toString() {
        return code;
    }

}
