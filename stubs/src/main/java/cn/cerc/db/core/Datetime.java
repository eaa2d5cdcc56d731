/*
 * Holds a LocalDateTime cut to whole seconds, or null for an empty value. Arithmetic, comparison
 * and the numeric getters read it through val(), which puts an empty value at a fixed base date,
 * while the text formats give "" for it. inc, cut and the month bounds build their results through
 * create(), so a subclass that overrides create gets its own type back.
 */
package cn.cerc.db.core;

import java.io.Serializable;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Stand-in for the framework's Datetime (outside code): a date and time of day with the arithmetic and formats the
 * callers use; toString gives yyyy-MM-dd HH:mm:ss. An empty Datetime (made from an empty text) prints as "".
 */
public class Datetime implements Serializable, Comparable<Datetime> {
    private static final long serialVersionUID = 1L;

    public enum DateType {
        Year, Month, Day, Hour, Minute, Second
    }

    public static final String yyyyMMdd_HHmmss = "yyyy-MM-dd HH:mm:ss";

    protected LocalDateTime value;

    public Datetime() {
        this.value = LocalDateTime.now().withNano(0);
    }

    public Datetime(String text) {
        this.value = parse(text);
    }

    public Datetime(long millis) {
        this.value = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).withNano(0);
    }

    public Datetime(Date date) {
        this.value = date == null ? null : new Datetime(date.getTime()).value;
    }

    public Datetime(LocalDateTime value) {
        this.value = value == null ? null : value.withNano(0);
    }

    public Datetime(LocalDate value) {
        this.value = value == null ? null : value.atStartOfDay();
    }

    public Datetime(Datetime other) {
        this.value = other == null ? null : other.value;
    }

    /** Reads the common text forms: yyyy-MM-dd HH:mm:ss, yyyy-MM-dd, yyyy/MM/dd, yyyyMMdd, yyyy-MM, yyyyMM, ISO with T. */
    protected static LocalDateTime parse(String text) {
        if (text == null)
            return null;
        String s = text.trim();
        if (s.isEmpty())
            return null;
        s = s.replace('/', '-').replace('T', ' ');
        int dot = s.indexOf('.');
        if (dot > 0 && s.indexOf(':') > 0)
            s = s.substring(0, dot);
        try {
            if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}:\\d{1,2}")) {
                String[] dt = s.split(" ");
                return date(dt[0]).atTime(time(dt[1]));
            } else if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2} \\d{1,2}:\\d{1,2}")) {
                String[] dt = s.split(" ");
                return date(dt[0]).atTime(time(dt[1] + ":00"));
            } else if (s.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
                return date(s).atStartOfDay();
            } else if (s.matches("\\d{8}")) {
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                        Integer.parseInt(s.substring(6, 8))).atStartOfDay();
            } else if (s.matches("\\d{14}")) {
                return LocalDateTime.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)),
                        Integer.parseInt(s.substring(6, 8)), Integer.parseInt(s.substring(8, 10)),
                        Integer.parseInt(s.substring(10, 12)), Integer.parseInt(s.substring(12, 14)));
            } else if (s.matches("\\d{6}")) {
                return LocalDate.of(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), 1)
                        .atStartOfDay();
            } else if (s.matches("\\d{4}")) {
                return LocalDate.of(Integer.parseInt(s), 1, 1).atStartOfDay();
            } else if (s.matches("\\d{4}-\\d{1,2}")) {
                String[] ym = s.split("-");
                return LocalDate.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]), 1).atStartOfDay();
            } else if (s.matches("\\d{1,2}:\\d{1,2}(:\\d{1,2})?")) {
                return LocalDate.now().atTime(time(s.length() <= 5 ? s + ":00" : s));
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("日期格式错误: " + text);
        }
        throw new IllegalArgumentException("日期格式错误: " + text);
    }

    private static LocalDate date(String s) {
        String[] p = s.split("-");
        return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    private static LocalTime time(String s) {
        String[] p = s.split(":");
        return LocalTime.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /** Makes a copy of the same class with the given value. */
    protected Datetime create(LocalDateTime value) {
        return new Datetime(value);
    }

    protected LocalDateTime val() {
        return value == null ? LocalDate.of(1899, 12, 30).atStartOfDay() : value;
    }

    public boolean isEmpty() {
        return value == null;
    }

    public boolean isNull() {
        return value == null;
    }

    public Datetime inc(DateType type, int offset) {
        LocalDateTime v = val();
        switch (type) {
        case Year:
            return create(v.plusYears(offset));
        case Month:
            return create(v.plusMonths(offset));
        case Day:
            return create(v.plusDays(offset));
        case Hour:
            return create(v.plusHours(offset));
        case Minute:
            return create(v.plusMinutes(offset));
        default:
            return create(v.plusSeconds(offset));
        }
    }

    /** Keeps the parts up to the given one and zeroes the rest. */
    public Datetime cut(DateType type) {
        LocalDateTime v = val();
        switch (type) {
        case Year:
            return create(v.toLocalDate().withDayOfYear(1).atStartOfDay());
        case Month:
            return create(v.toLocalDate().withDayOfMonth(1).atStartOfDay());
        case Day:
            return create(v.toLocalDate().atStartOfDay());
        case Hour:
            return create(v.truncatedTo(ChronoUnit.HOURS));
        case Minute:
            return create(v.truncatedTo(ChronoUnit.MINUTES));
        default:
            return create(v.truncatedTo(ChronoUnit.SECONDS));
        }
    }

    public int get(DateType type) {
        LocalDateTime v = val();
        switch (type) {
        case Year:
            return v.getYear();
        case Month:
            return v.getMonthValue();
        case Day:
            return v.getDayOfMonth();
        case Hour:
            return v.getHour();
        case Minute:
            return v.getMinute();
        default:
            return v.getSecond();
        }
    }

    /** This date less the other one, counted in the given unit. */
    public long subtract(DateType type, Datetime other) {
        LocalDateTime a = other.val();
        LocalDateTime b = val();
        switch (type) {
        case Year:
            return b.getYear() - a.getYear();
        case Month:
            return (b.getYear() - a.getYear()) * 12L + (b.getMonthValue() - a.getMonthValue());
        case Day:
            return ChronoUnit.DAYS.between(a.toLocalDate(), b.toLocalDate());
        case Hour:
            return ChronoUnit.HOURS.between(a, b);
        case Minute:
            return ChronoUnit.MINUTES.between(a, b);
        default:
            return ChronoUnit.SECONDS.between(a, b);
        }
    }

    public Datetime toMonthBof() {
        return create(val().toLocalDate().withDayOfMonth(1).atStartOfDay());
    }

    public Datetime toMonthEof() {
        LocalDate d = val().toLocalDate();
        return create(d.withDayOfMonth(d.lengthOfMonth()).atTime(23, 59, 59));
    }

    public Datetime toDayStart() {
        return new Datetime(val().toLocalDate().atStartOfDay());
    }

    public Datetime toDayEnd() {
        return new Datetime(val().toLocalDate().atTime(23, 59, 59));
    }

    public FastDate toFastDate() {
        return new FastDate(value == null ? null : value.toLocalDate());
    }

    /** yyyy */
    public String getYear() {
        return String.valueOf(val().getYear());
    }

    public int getMonthValue() {
        return val().getMonthValue();
    }

    /** yyyyMM */
    public String getYearMonth() {
        return value == null ? "" : format("yyyyMM");
    }

    /** yyyy-MM-dd */
    public String getDate() {
        return value == null ? "" : format("yyyy-MM-dd");
    }

    /** HH:mm:ss */
    public String getTime() {
        return value == null ? "" : format("HH:mm:ss");
    }

    private String getFull() {
        return value == null ? "" : format(yyyyMMdd_HHmmss);
    }

    public String format(String pattern) {
        if (value == null)
            return "";
        return value.format(DateTimeFormatter.ofPattern(pattern));
    }

    private long getTimestamp() {
        return val().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public Date asBaseDate() {
        return new Date(getTimestamp());
    }

    Timestamp asTimestamp() {
        return new Timestamp(getTimestamp());
    }

    public LocalDate asLocalDate() {
        return val().toLocalDate();
    }

    /** MM-dd */
    public String getMonthDay() {
        return value == null ? "" : format("MM-dd");
    }

    LocalDateTime asLocalDateTime() {
        return val();
    }

    public boolean before(Datetime other) {
        return compareTo(other) < 0;
    }

    public boolean after(Datetime other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(Datetime other) {
        if (other == null)
            return 1;
        return val().compareTo(other.val());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Datetime))
            return false;
        return compareTo((Datetime) obj) == 0;
    }

    @Override
    public int hashCode() {
        return val().hashCode();
    }

    @Override
    public String toString() {
        return getFull();
    }

}
