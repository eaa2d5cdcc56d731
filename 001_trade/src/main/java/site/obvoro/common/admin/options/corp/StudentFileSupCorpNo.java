/*
 * Company setting for the account-set code of the supplier of student files.
 */
package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.CorpOption;

@Component
public class StudentFileSupCorpNo extends CorpOption {

    @Override
    public String getTitle() {
        return "学生档案供应商帐套代码";
    }

}
