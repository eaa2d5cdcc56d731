/*
 * Adds one scanned or selected part to the shopping cart's current draft document of a chosen
 * document type, and opens cart drafts for editing. addDetail reads the inputs and builds a
 * ShopRecord. It loads the draft through ShoppingImpl and finds the form bean that owns the
 * draft's shop page. It then passes the record to that form's appendBody. Results reach the caller
 * either as a JSON page or, when another page sets OutJson to false, through request attributes
 * and an IOException. execute and updateDetail both go through open, which redirects to the
 * draft's shop page or shows an empty-cart page.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import java.io.IOException;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.stock.entity.PartStockEntityCache;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;

/**
 * 购物车：将扫描或选中的商品加入购物车中该单别的当前草稿单，交由其单据页面（ShoppingForm.appendBody）处理
 */
@Webform(module = "TOrd", name = "购物车", group = MenuGroupEnum.其它工具)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TWebShopping extends CustomForm {

    /**
     * 加入商品：单别 tb、商品（item 或 partCode）与数量 num 取自调用页面的请求属性，没有时取自请求参数；
     * 请求属性 OutJson 为 false 时，加入后的数量记于请求属性 Num，失败以 IOException 告知，否则输出 JSON
     */
    public IPage addDetail() throws IOException, WorkingException {
        HttpServletRequest request = getRequest();
        Object tb = request.getAttribute("tb");
        // A request attribute set by a calling page takes priority over the query parameter, and
        // any attribute object is turned into a code through toString.
        String tbCode = tb != null ? tb.toString() : getParam("tb", "");
        Object item = request.getAttribute("item");
        // The item attribute is used only when it is a PartStockRecord; any other object, or none,
        // falls back to the partCode parameter, which may be empty.
        String partCode = item instanceof PartStockEntityCache.PartStockRecord
                ? ((PartStockEntityCache.PartStockRecord) item).getPartCode() : getParam("partCode", "");
        Object num = request.getAttribute("num");
        // A Number attribute is used as it is; otherwise the num parameter is parsed with 1 as the
        // default, so a missing or unparsable value adds a quantity of 1.
        double quantity = num instanceof Number ? ((Number) num).doubleValue()
                : Utils.strToDoubleDef(getParam("num", "1"), 1);
        ShopRecord record = new ShopRecord(partCode, quantity, Boolean.parseBoolean(getParam("spareStatus", "false")));
        record.setRemark(getParam("remark", ""));

        JspPageDialog jspPage = new JspPageDialog(this);
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // The handle wraps the draft record for this document type and collects the result and
        // messages that every branch below reports.
        ShoppingHandle sh = new ShoppingHandle(shop.read(TBType.of(tbCode)));
        // The draft is checked before the part code, so with no draft and an empty part code only
        // the missing-draft message is reported.
        if (sh.getSr() == null) {
            sh.addMessage(String.format("购物车中没有%s草稿单，请先确定草稿单据", TBType.of(tbCode).title()));
        } else if (Utils.isEmpty(partCode)) {
            sh.addMessage("商品编号不允许为空");
        } else {
            // The draft's shop page names the form bean that owns it, and that form decides how a
            // line is appended.
            ShoppingForm form = findForm(shop.getShopPage(sh.getSr()));
            if (form == null)
                sh.addMessage(String.format("%s不能加入商品", TBType.of(tbCode).title()));
            else
                form.appendBody(jspPage, sh, List.of(record));
        }
        // Only an explicit Boolean.FALSE leads to the attribute path; a missing attribute or the
        // string "false" still yields JSON carrying the result, the message and the Num value that
        // appendBody left in the dialog.
        if (!Boolean.FALSE.equals(request.getAttribute("OutJson")))
            return new JsonPage(this).setResultMessage(sh.getResult(), sh.getMessage()).put("Num", jspPage.get("Num"));
        // On the attribute path a failure becomes an IOException with the collected message, so
        // the calling page must catch it.
        if (!sh.getResult())
            throw new IOException(sh.getMessage());
        // On success the new quantity goes back to the caller through the request, and no page is
        // returned.
        request.setAttribute("Num", jspPage.get("Num"));
        return null;
    }

    /**
     * 打开购物车中最近的草稿单
     */
    @Override
    public IPage execute() {
        // Opens the newest draft in the cart, whatever its document type.
        return open(Application.getBean(this, ShoppingImpl.class).getNewest());
    }

    /**
     * 变更：打开购物车中单别 code 的当前草稿单
     */
    public IPage updateDetail() {
        // A missing code parameter is passed on as an empty string to TBType.of.
        return open(Application.getBean(this, ShoppingImpl.class).read(TBType.of(getParam("code", ""))));
    }

    /**
     * A null draft gives a titled message page instead of a redirect; otherwise the browser is
     * sent to the draft's own shop page.
     */
    private IPage open(ShoppingRecord sr) {
        if (sr == null) {
            UICustomPage jspPage = new UICustomPage(this);
            jspPage.getHeader().setPageTitle("购物车");
            jspPage.setMessage("购物车中没有草稿单据");
            return jspPage;
        }
        return new RedirectPage(this, Application.getBean(this, ShoppingImpl.class).getShopPage(sr));
    }

    // 草稿单页面（如 TFrmTranBE.modify?tbNo=...、FrmTranCheckoutBE?tbNo=...）所属的单据页面
    private ShoppingForm findForm(String shopPage) {
        // The bean id is the text before the first '.' or '?', so "TFrmTranBE.modify?tbNo=..."
        // gives "TFrmTranBE" and "FrmTranCheckoutBE?tbNo=..." gives "FrmTranCheckoutBE"; a page
        // with neither character is used whole.
        String formId = shopPage.split("[.?]")[0];
        Object bean = Application.findBean(formId);
        // The bean must be both a ShoppingForm and an IForm; if it is neither or only one, the
        // caller reports that this document type cannot take parts.
        if (!(bean instanceof ShoppingForm) || !(bean instanceof IForm))
            return null;
        IForm form = (IForm) bean;
        // The found form is given this form's id, session, request and response before appendBody
        // runs, so it works inside the current request.
        form.setId(formId);
        form.setSession(getSession());
        form.setRequest(getRequest());
        form.setResponse(getResponse());
        return (ShoppingForm) form;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // Function codes such as addDetail and updateDetail are dispatched through the base
        // class's default routing.
        return super.callDefault(funcCode);
    }
}
