package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

/** When a sale becomes income: at once on sale, or when it is paid. The value is the ordinal. */
@Component
public class RecognitionIncome extends CorpOption {

    /**
     * Stored as an ordinal, so "0" means 销售即确认收入; do not reorder.
     */
    public enum IncomeEnum {
        销售即确认收入, 收款才确认收入
    }

    @Override
    public String getTitle() {
        return "确认收入方式";
    }

    @Override
    public String getDefault() {
        return "0";
    }

}
