/*
 * Company setting for the contact phone number printed on retail receipts.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class ReportTranBETel extends CorpOption {

    @Override
    public String getTitle() {
        return "零售小票联系电话";
    }

}
