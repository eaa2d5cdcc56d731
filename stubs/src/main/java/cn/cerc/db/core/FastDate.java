package cn.cerc.db.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

/** Stand-in for the framework's FastDate (outside code): a Datetime without time of day; toString gives yyyy-MM-dd. */
public class FastDate extends Datetime {
    private static final long serialVersionUID = 1L;

    public FastDate() {
        super(LocalDate.now());
    }

    public FastDate(String text) {
        super(text == null || text.trim().isEmpty() ? null : parse(text).toLocalDate().atStartOfDay());
    }

    public FastDate(LocalDate value) {
        super(value);
    }

    public FastDate(Date date) {
        super(date == null ? null : new Datetime(date).val().toLocalDate().atStartOfDay());
    }

    public FastDate(Datetime other) {
        super(other == null || other.isEmpty() ? null : other.val().toLocalDate().atStartOfDay());
    }

    public FastDate(long millis) {
        super(new Datetime(millis).val().toLocalDate().atStartOfDay());
    }

    @Override
    protected Datetime create(LocalDateTime value) {
        return new FastDate(value == null ? null : value.toLocalDate());
    }

    @Override
    public FastDate inc(DateType type, int offset) {
        return (FastDate) super.inc(type, offset);
    }

    @Override
    public FastDate toMonthBof() {
        return (FastDate) super.toMonthBof();
    }

    @Override
    public FastDate toMonthEof() {
        return (FastDate) super.toMonthEof();
    }

    @Override
    public FastDate cut(DateType type) {
        return (FastDate) super.cut(type);
    }

    @Override
    public FastDate toFastDate() {
        return this;
    }

    @Override
    public String toString() {
        return getDate();
    }

}
