package cn.cerc.db.core;

/** Stand-in for the framework's Variant (outside code): a holder of one value that a method can fill for its caller. */
public class Variant {
    private Object data;

    public Variant() {
    }

    public Variant(Object data) {
        this.data = data;
    }

    public Variant setValue(Object data) {
        this.data = data;
        return this;
    }

    public int getInt() {
        return DataRow.asInt(data);
    }

    public double getDouble() {
        return DataRow.asDouble(data);
    }

    public boolean getBoolean() {
        return DataRow.asBoolean(data);
    }

}
