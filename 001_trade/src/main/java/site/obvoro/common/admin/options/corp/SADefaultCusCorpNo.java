/*
 * Company setting naming the default downstream account-set code; it carries only a title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class SADefaultCusCorpNo extends CorpOption {

    @Override
    public String getTitle() {
        return "下游默认帐套代码";
    }

}
