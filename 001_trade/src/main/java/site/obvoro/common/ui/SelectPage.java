/*
 * Lists products for a bill page to pick from. exec shows a search form and a grid of up to 200
 * products with a checkbox, quantity and gift box per row. The extra arguments are carried as
 * hidden fields in the grid form. When the grid is submitted with opera=append and checked codes,
 * append builds ShopRecords and hands them to the form's appendBody. The bill number comes from
 * the buffer of the owner page, and the browser is redirected there.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Table;
import javax.servlet.http.HttpServletRequest;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.trade.purchase.ShoppingRecord;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * 选择商品加入单据：按查询条件列出商品，勾选并填写数量后交由单据页面（ShoppingForm）的 appendBody 加入其当前单据，
 * 再回到单据修改页面
 */
public class SelectPage extends JspPageDialog {
    /**
     * Function id of this page; used as the buffer key and the action of both forms.
     */
    private final String selectId;
    /**
     * Part of selectId before the first dot; e.g. TFrmTranOD.selectProduct gives TFrmTranOD.
     */
    private final String formId;
    private boolean showPrice = true;

    /**
     * @param selectId 本选择页面的功能，如 TFrmTranOD.selectProduct
     */
    public SelectPage(IForm form, String selectId) {
        super(form);
        this.selectId = selectId;
        this.formId = selectId.contains(".") ? selectId.substring(0, selectId.indexOf('.')) : selectId;
    }

    /**
     * 单据修改页面，其缓存中有单号等资料；单据页面自身没有 modify 时（如 FrmTranCheckoutBE）即为其本页
     */
    public String getOwnerPage() {
        try {
            // getMethod finds public modify methods, inherited ones included; if the one found is
            // declared by an interface, the form is taken to have no modify page of its own.
            if (!getForm().getClass().getMethod("modify").getDeclaringClass().isInterface())
                return formId + ".modify";
        } catch (NoSuchMethodException e) {
            // 没有修改页面
        }
        return formId;
    }

    /**
     * 是否显示单价
     */
    public SelectPage setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
        return this;
    }

    /**
     * 执行选择：args 为成对的栏位与值（如 CusCode_、CWCode_、TB_），随查询条件保存
     */
    public IPage exec(Object... args) {
        IForm form = getForm();
        HttpServletRequest request = form.getRequest();
        getHeader().addLeftMenu(getOwnerPage(), "修改单据");
        getHeader().setPageTitle("选择商品");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), selectId)) {
            Map<String, String> params = new LinkedHashMap<>();
            // Reads args in pairs; an odd last argument is ignored, and a null value becomes "".
            for (int i = 0; i + 1 < args.length; i = i + 2)
                params.put(String.valueOf(args[i]), args[i + 1] == null ? "" : String.valueOf(args[i + 1]));

            String[] partCodes = request.getParameterValues("partCode");
            // Append runs only when both checked codes and opera=append are present; otherwise the
            // search page is drawn.
            if (partCodes != null && "append".equals(request.getParameter("opera")))
                return append(form, partCodes, params);

            UIFormHorizontal search = createSearch(buff);
            search.setId("search");
            search.setAction(selectId);
            new StringField(search, "查询条件", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The condition is trimmed; an empty one lists all products of the corp.
            String searchText = search.current().getString("SearchText_").trim();

            MysqlQuery query = new MysqlQuery(form);
            query.add("select Code_,Desc_,Spec_,Unit_,Brand_,InUP_,OutUP_ from %s",
                    PartinfoEntity.class.getAnnotation(Table.class).name());
            query.add("where CorpNo_=%s", SqlWhere.quote(form.getCorpNo()));
            if (!"".equals(searchText)) {
                // The same %text% pattern is matched against code, name, spec and brand.
                String text = SqlWhere.quote("%" + searchText + "%");
                query.add("and (Code_ like %s or Desc_ like %s or Spec_ like %s or Brand_ like %s)", text, text, text,
                        text);
            }
            query.add("order by Code_");
            // Caps the list at 200 rows; narrower conditions are needed to reach the rest.
            query.setMaximum(200);
            query.openReadonly();

            UIForm form2 = new UIForm(getContent());
            form2.setId("form2");
            form2.setAction(selectId);
            // Echoes the args as hidden fields so append receives them again, e.g. TB_.
            for (Map.Entry<String, String> item : params.entrySet())
                form2.addHidden(item.getKey(), item.getValue());
            DataGrid grid = createGrid(form2, query);
            new ItField(grid);
            StringField select = new StringField(grid, "选择", "Code_", 2);
            select.setAlign("center").setShortName("");
            // The checkbox and the num_ and spare_ inputs are keyed by product code; append reads
            // them back by that code.
            select.createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"partCode\" value=\"%s\"/>",
                    UIComponent.escape(record.getString("Code_"))));
            new StringField(grid, "商品编号", "Code_", 5);
            new StringField(grid, "品名", "Desc_", 8);
            new StringField(grid, "规格", "Spec_", 6);
            new StringField(grid, "单位", "Unit_", 2);
            if (showPrice)
                new DoubleField(grid, "单价", isPurchase() ? "InUP_" : "OutUP_", 4);
            StringField num = new StringField(grid, "数量", "Num", 3);
            num.createText((record, html) -> html.print(
                    "<input type=\"text\" name=\"num_%s\" value=\"1\" style=\"width:4em\"/>",
                    UIComponent.escape(record.getString("Code_"))));
            StringField spare = new StringField(grid, "赠品", "Spare", 2);
            spare.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"spare_%s\" value=\"1\"/>",
                    UIComponent.escape(record.getString("Code_"))));

            // Check-all in the footer targets the partCode checkboxes.
            getFooter().setCheckAllTargetId("partCode");
            getFooter().addButton("加入单据", "javascript:submitForm('form2','append')");
            if (query.eof())
                setMessage("没有找到符合条件的商品");
        }
        return this;
    }

    private boolean isPurchase() {
        // Strips an optional T, Frm and optional Tran; e.g. TFrmTranAB gives AB, so the grid shows
        // the purchase price InUP_, other bill types OutUP_.
        String tb = formId.replaceAll("^T?Frm(Tran)?", "");
        return TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb) || TBType.DA.name().equals(tb)
                || TBType.FA.name().equals(tb) || TBType.XJ.name().equals(tb);
    }

    private IPage append(IForm form, String[] partCodes, Map<String, String> params) {
        // Only forms that implement ShoppingForm can accept the picked products.
        if (!(form instanceof ShoppingForm))
            return setMessage(String.format("%s 不能加入选购的商品", formId));
        HttpServletRequest request = form.getRequest();
        List<ShopRecord> items = new ArrayList<>();
        for (String partCode : partCodes) {
            // A missing or non-numeric quantity counts as 1.
            double num = Utils.strToDoubleDef(request.getParameter("num_" + partCode), 1);
            // A gift box counts as checked whenever its parameter is present.
            boolean spare = request.getParameter("spare_" + partCode) != null;
            items.add(new ShopRecord(partCode, num, spare));
        }
        ShoppingHandle sh;
        try (MemoryBuffer owner = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
            // TB_ from the args wins; otherwise the bill type is derived from formId as in
            // isPurchase.
            String tb = params.getOrDefault("TB_", formId.replaceAll("^T?Frm(Tran)?", ""));
            sh = new ShoppingHandle(new ShoppingRecord(tb, owner.getString("tbNo")));
            ((ShoppingForm) form).appendBody(this, sh, items);
        } catch (Exception e) {
            // Any exception from appendBody stays on this page with its message; no redirect
            // happens.
            return setMessage(e.getMessage());
        }
        // 单据页面拒绝加入时，其原因留给单据修改页面显示
        if (!sh.getResult() && !"".equals(sh.getMessage())) {
            try (MemoryBuffer owner = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), getOwnerPage())) {
                owner.setValue("msg", sh.getMessage());
            }
        }
        // Redirects back to the owner page, which reloads the bill and shows any saved message.
        return new RedirectPage(form, getOwnerPage());
    }

}
