package cn.cerc.ui.ssr.form;

/** Stand-in for the framework's SsrFormStyleDefault (outside code): makes the fields of a search form (VuiForm). */
public class SsrFormStyleDefault {

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    public FormNumberField getNumber(String title, String field) {
        return new FormNumberField(title, field);
    }

    public FormHiddenField getHiddenField(String title, String field) {
        return new FormHiddenField(title, field);
    }

    /** A date yyyy-MM-dd. */
    public FormDateField getDate(String title, String field) {
        return new FormDateField(title, field, DatetimeKindEnum.Date);
    }

    public FormDateField getDatetime(String title, String field) {
        return new FormDateField(title, field, DatetimeKindEnum.Datetime);
    }

    public FormDateRangeField getDateRange(String title, String beginField, String endField) {
        return new FormDateRangeField(title, beginField, endField);
    }

    /** A code chosen through the dialog: the function of the page's script, then its parameters. */
    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        return new FormCodeNameField(title, field, dialog);
    }

    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    public FormSearchTextButtonField getSearchTextButton() {
        return new FormSearchTextButtonField();
    }

    public FormSubmitButtonField getSubmitButton() {
        return new FormSubmitButtonField("查询");
    }
}
