package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/** When a purchase becomes expenditure: at once on receipt, or when it is paid. The value is the ordinal. */
@Component
public class RecognitionExpenditure extends CorpOption {

    /**
     * Stored as an ordinal with default "0"; keep this order and add new choices only at the end.
     */
    public enum ExpenditureEnum {
        进货即确认支出, 付款才确认支出
    }

    @Override
    public String getTitle() {
        return "确认支出方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }

}
