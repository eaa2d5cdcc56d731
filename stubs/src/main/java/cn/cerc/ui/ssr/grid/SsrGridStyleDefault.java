package cn.cerc.ui.ssr.grid;

/** Stand-in for the framework's SsrGridStyleDefault (outside code): makes the columns of a VuiGrid. */
public class SsrGridStyleDefault {

    public GridStringField getString(String title, String field, int width) {
        return new GridStringField(title, field, width);
    }

    /** align is the name of an AlginEnum (or AlignEnum) constant: left, center or right. */
    public GridStringField getString(String title, String field, int width, String align) {
        return new GridStringField(title, field, width).option("align", align.toLowerCase());
    }

    public GridNumberField getNumber(String title, String field, int width) {
        return new GridNumberField(title, field, width);
    }

    public GridDateField getDate(String title, String field) {
        return new GridDateField(title, field, 5);
    }

    public GridBooleanField getBoolean(String title, String field, int width) {
        return new GridBooleanField(title, field, width);
    }

    public GridItField getIt() {
        return new GridItField();
    }

    public GridOperaField getOpera(int width) {
        return new GridOperaField(width);
    }
}
