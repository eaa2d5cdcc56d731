package site.obvoro.trade.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.ui.CustomForm;

/**
 * 复制单据到内存：单据修改页面的“复制此单到内存”以单别 tb 与单号 tbNo 送至本页，其票据留待另一张单据粘贴
 */
@Webform(module = "TOrd", name = "复制单据到内存", group = MenuGroupEnum.其它工具)
@Permission(Permission.USERS)
@Component
@Scope("prototype")
public class FrmCredentialTicket extends CustomForm {

    @Override
    public IPage execute() {
        String tb = getRequest().getParameter("tb");
        String tbNo = getRequest().getParameter("tbNo");
        TicketFactory.save(this, TicketFactory.create(tb).setTBNo(tbNo));
        return new JsonPage(this).setResultMessage(true, String.format("单据 %s 已复制到内存，可在另一张单据中粘贴", tbNo));
    }

}
