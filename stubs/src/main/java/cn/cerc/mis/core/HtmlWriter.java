package cn.cerc.mis.core;

/** Stand-in for the framework's HtmlWriter (outside code): collects HTML text. */
public class HtmlWriter {
    private final StringBuilder builder = new StringBuilder();

    public HtmlWriter print(String value) {
        builder.append(value);
        return this;
    }

    public HtmlWriter print(String format, Object... args) {
        builder.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public HtmlWriter println(String value) {
        builder.append(value).append("\n");
        return this;
    }

    public HtmlWriter println(String format, Object... args) {
        builder.append(args.length == 0 ? format : String.format(format, args)).append("\n");
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
