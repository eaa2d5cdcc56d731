/*
 * Company setting naming the account set assigned to drop-ship the mall's online orders.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class TradeMallAssignCorpNo extends CorpOption {

    @Override
    public String getTitle() {
        return "商城网单指定代发帐套";
    }

}
