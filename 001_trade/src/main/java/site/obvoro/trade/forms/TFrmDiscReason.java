/*
 * Renders a maintenance page for temporary discount reasons and handles adding and deleting them.
 * execute builds the header links, a hidden add-reason form, the grid of reasons from the
 * TAppCoupon download service, and a toolbar link to the current BE shop record. append and delete
 * each read one request parameter and reject it if blank. They then call the matching TAppCoupon
 * service and redirect back to TFrmDiscReason, so the updated list is drawn by execute again.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "TRetail", name = "临时优惠维护", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmDiscReason extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "修改零售单");
        header.addLeftMenu("TFrmTranBE.tempPreferentialAppendBody", "临时优惠");
        header.setPageTitle("临时优惠维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "javascript:appendReason()");

        // The footer's Add button calls appendReason, which copies the markup of the hidden
        // #reason block into a MessageDialog, so the form the user fills in is that copy.
        jspPage.addScriptFunction(html -> {
            html.println("function appendReason() {");
            html.println("var box = new MessageDialog('临时优惠');");
            html.println("box.content = $('#reason').html();");
            html.println("box.showButton = false;");
            html.println("box.show();");
            html.println("}");
        });

        // The form posts subject to TFrmDiscReason.append through the button's formaction; the
        // required attribute only checks in the browser, so append repeats the blank check on the
        // server.
        jspPage.appendContent(html -> {
            html.println("<div id='reason' style='display: none;'>");
            html.println("<form method=\"post\">");
            html.println("<label for=\"subject\">优惠原因：</label>");
            html.println("<input id=\"subject\" name=\"subject\" autofocus required=\"required\" />");
            html.println("<div style='margin: 0.5em;'>");
            html.println("<button name=\"submit\" value=\"append\" formaction=\"TFrmDiscReason.append\">保存</button>");
            html.println("</div>");
            html.println("</form>");
            html.println("</div>");
        });

        ServiceSign svr = PdmServices.TAppCoupon.download.callLocal(this);
        // On a failed download the page is returned with just the message, skipping the grid and
        // toolbar.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, "优惠原因", "Subject_", 20);

        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue("删除");
        // Each row's delete link carries that row's UID_ as the uid parameter that delete() reads.
        opera.createUrl((rs, link) -> {
            link.setSite("TFrmDiscReason.delete");
            link.putParam("uid", rs.getString("UID_"));
        });

        // Only phone clients get an added line holding the row marker, reason and delete link
        // together.
        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmDiscReason");

        UISheetUrl section1 = new UISheetUrl(toolbar);
        UrlRecord url = section1.addUrl();
        // The toolbar link names and points to the shop record read for TBType.BE, with the name
        // built differently for phone clients.
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        ShoppingRecord record = shop.read(TBType.BE);
        url.setName(Application.getBean(this, IMenuBar.class).buildShopName(this, record.getTb(), getClient().isPhone()));
        url.setSite(shop.getShopPage(record));

        return jspPage;
    }

    public Object delete() throws DataValidateException, WorkingException {
        String uid = getRequest().getParameter("uid");
        // stopRun throws when the condition is true, so a missing uid or one such as "  " that
        // trims to empty stops the request before any service call.
        DataValidateException.stopRun("调用错误，临时优惠UID为空无法删除！", uid == null || "".equals(uid.trim()));

        ServiceSign svr = PdmServices.TAppCoupon.delete.callLocal(this, DataRow.of("UID_", uid));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        // Redirecting instead of returning a page makes the browser reload the list through
        // execute.
        return new RedirectPage(this, "TFrmDiscReason");
    }

    public Object append() throws DataValidateException, WorkingException {
        String subject = getRequest().getParameter("subject");
        DataValidateException.stopRun("调用错误，优惠原因不允许为空！", subject == null || "".equals(subject.trim()));

        // The subject is sent untrimmed, together with a Check flag set to true.
        ServiceSign svr = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject, "Check", true));
        if (svr.isFail())
            throw new WorkingException(svr.message());
        return new RedirectPage(this, "TFrmDiscReason");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
