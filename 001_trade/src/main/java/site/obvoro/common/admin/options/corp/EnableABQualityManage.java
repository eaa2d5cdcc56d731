/*
 * Company setting for quality management of received goods; its title asks for quality grades as a
 * comma-separated list.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class EnableABQualityManage extends CorpOption {

    @Override
    public String getTitle() {
        return "进货质量管理（质量等级，逗号分隔）";
    }

}
