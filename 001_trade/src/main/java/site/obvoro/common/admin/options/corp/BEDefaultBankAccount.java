/*
 * Company setting naming the bank account that retail bills collect payment into by default.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class BEDefaultBankAccount extends CorpOption {

    @Override
    public String getTitle() {
        return "零售单默认收款银行帐户";
    }

}
