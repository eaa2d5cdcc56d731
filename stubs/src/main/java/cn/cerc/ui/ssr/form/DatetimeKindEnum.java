package cn.cerc.ui.ssr.form;

/** Stand-in for the framework's DatetimeKindEnum (outside code): what a date field of a form holds; YearMonth holds yyyyMM. */
public enum DatetimeKindEnum {
    Datetime, Date, YearMonth;
}
