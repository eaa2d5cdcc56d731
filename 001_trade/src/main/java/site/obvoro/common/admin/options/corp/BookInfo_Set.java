/*
 * Company setting for the account-set information settings; it carries only a title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class BookInfo_Set extends CorpOption {

    @Override
    public String getTitle() {
        return "帐套信息设置";
    }

}
