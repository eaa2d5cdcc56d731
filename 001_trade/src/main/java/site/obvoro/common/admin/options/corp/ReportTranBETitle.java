/*
 * Company setting for the title printed on retail receipts.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class ReportTranBETitle extends CorpOption {

    @Override
    public String getTitle() {
        return "零售小票标题";
    }

}
