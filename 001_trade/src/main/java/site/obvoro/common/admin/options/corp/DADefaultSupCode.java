/*
 * Company setting naming the default supplier placed on purchase orders; it carries only a title.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class DADefaultSupCode extends CorpOption {

    @Override
    public String getTitle() {
        return "采购单默认供应商";
    }

}
