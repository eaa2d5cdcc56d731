package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

/**
 * Stand-in for the framework's SsrBlockStyleDefault (outside code): makes the cells of a chunk
 * (VuiChunk) line. The Row variants fill a whole line; the "2" variants share one.
 */
public class SsrBlockStyleDefault {

    public BlockStringField getString2(String title, String field) {
        return new BlockStringField(title, field);
    }

    public BlockStringField getRowString2(String title, String field) {
        return new BlockStringField(title, field);
    }

    public BlockNumberField getNumber(String title, String field) {
        return new BlockNumberField(title, field);
    }

    public BlockNumberField getRowNumber(String title, String field) {
        return new BlockNumberField(title, field);
    }

    public BlockBooleanField getBoolean(String title, String field) {
        return new BlockBooleanField(title, field);
    }

    public BlockBooleanField getRowBoolean(String title, String field) {
        return new BlockBooleanField(title, field);
    }

    public BlockItField getIt() {
        return new BlockItField();
    }

    /** The row number with a checkbox of that name whose value is asked for each row. */
    public BlockItField getCheckboxIt(String name, Supplier<String> value) {
        return new BlockItField(name, value);
    }

    /** A link to the address asked for each row. */
    public BlockOperaField getOpera(Supplier<String> url) {
        return new BlockOperaField(url);
    }
}
