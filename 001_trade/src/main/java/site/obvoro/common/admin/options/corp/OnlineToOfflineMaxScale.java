/*
 * Company setting for the time limit, in minutes, for moving an online order to offline handling.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class OnlineToOfflineMaxScale extends CorpOption {

    @Override
    public String getTitle() {
        return "网单转线下处理时限（分钟）";
    }

}
