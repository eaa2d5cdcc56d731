/*
 * Imports lines from supplier shipment-application (SA) documents into the purchase receipt (AB)
 * the user is editing. `execute` only redirects to the receipt's first step. `impSupSA` reads the
 * supplier code from the receipt form's per-user buffer, calls the `searchSAToAB` service and
 * shows a checkbox grid of matching SA lines. `copySAToAB` receives the checked values as
 * `products`, queries each line again, merges it into the receipt opened via `TranABRecord`, saves
 * once and answers with JSON. Both methods depend on the receipt form having already stored its
 * state under the `TFrmTranAB.modify` buffer key.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.VuiForm;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TPur", name = "导入协力商出货申请", group = MenuGroupEnum.选购菜单)
@Permission("users")
@Description("(该功能暂对部分客户开放)")
@Component
@Scope("prototype")
public class FrmImpSupSA extends CustomForm {

    /**
     * With no import page of its own, direct entry sends the user to the receipt's first step.
     */
    public IPage execute() throws Exception {
        return new RedirectPage(this, "TFrmTranAB.appendStep1");
    }

    /**
     * Builds the search-and-select page; the list is filled only from the service result, so a
     * failed search returns the page with just the message.
     */
    public IPage impSupSA() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);

        /* 左上方的工具菜单 */
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAB.modify", "修改进货单");
        header.setPageTitle("从出货申请导入");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode"); // 设置全选目标
        // The button hands the checked `chkPartCode` values, with the SA and AB type names, to the
        // client-side `shop_addTBNo`, which is expected to post them to `copySAToAB`.
        footer.addButton("加入单据明细", String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.SA.name(), TBType.AB.name()));
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 工具菜单：使用说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("从协力商出货申请单导入");

        // The first buffer is read for the receipt's supplier; the second keeps this page's own
        // search conditions, so they survive between visits.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAB.modify"});
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                     new String[]{getUserCode(), "TFrmTranAB.searchSupSA"})) {

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            //获取供应商和供应商简称
            String supCode = jspPage.getValue(buffModify, "supCode");
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The short name is shown read-only and also stored in the search buffer, so the
            // displayed supplier stays with the saved conditions.
            String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

            // 最大笔数、供应商
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmImpSupSA.impSupSA").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // 查询条件栏
            var config = new SsrFormStyleExtends();
            {
                var item = style.getString("商品搜索", "SearchText_").autofocus(true);
                var field = config.getCustomSearchButton(item, "MaxRecord_");
                search.addBlock(field);
                // The default row limit of 500 is set before `loadConfig` and `readAll`, so a
                // saved or submitted value replaces it.
                search.dataRow().setValue("MaxRecord_", 500);
            }
            search.addBlock(style.getString("供应商简称", "SupName").readonly(true));
            search.dataRow().setValue("SupName", supName);
            buff.setValue("SupName", supName);

            // 单号日期
            {
                var date = style.getDateRange("单号日期", "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}");
                search.addBlock(date);
                // The date range defaults to the first through the last day of the current month.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            }
            search.addBlock(style.getString("单据单号", "TBNo_"));
            // The preset number filter `SA*` can be replaced by the user like the other defaults.
            search.dataRow().setValue("TBNo_", "SA*");

            // 加载参数并获取值
            search.loadConfig(this);
            //读取查询条件
            search.readAll(getRequest(), "submit");

            // The search row is copied so the service receives the filters plus `SupCorpNo_`
            // without altering the form's own row.
            DataRow head = new DataRow();
            head.copyValues(search.dataRow());
            //获取供应商关联的企业编号
            head.setValue("SupCorpNo_", MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode));
            // 调用服务查询出货申请明细
            ServiceSign svr = TradeServices.TAppTranDA.searchSAToAB.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            AbstractField select = new CustomField(grid, "选择", 3)
                    .setAlign("center")
                    .setShortName("");
            select.setField("selectField");
            // Each checkbox value joins document number, line number and part code with
            // backquotes; `copySAToAB` splits on that character, so the three values must not
            // contain it.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", record.getString("TBNo_"), record.getInt("It_"), record.getString("PartCode_"));
            });
            StringField col1 = new StringField(grid, "单据单号", "TBNo_", 6);
            AbstractField col2 = new StringField(grid, "单序", "It_", 3);
            col2.setAlign("center");
            AbstractField col3 = new DescSpecField(grid, "品名规格", "PartCode_").setShortName("");
            AbstractField col6 = new DoubleField(grid, "数量", "Num_");
            AbstractField col7 = new DoubleField(grid, "赠品数量", "SpareNum_");
            AbstractField col10 = new DoubleField(grid, "单价", "OriUP_");
            AbstractField col11 = new DoubleField(grid, "金额", "OriAmount_");
            AbstractField col8 = new StringField(grid, "采购单号", "PurNo_", 6);
            AbstractField col9 = new StringField(grid, "单序", "PurIt_", 3);
            // A second grid line per record carries the read-only remark, spanning every
            // master-line column after an empty leading cell.
            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            AbstractField col12 = new StringField(line1, "备注", "Remark_", 12);
            col12.setReadonly(true);
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

            // On phones the columns are stacked into separate lines instead of one wide row.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            } else {
                // On desktop the remark line is hidden for records whose `Remark_` is empty.
                grid.setBeforeOutput(line -> {
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
            }

            return jspPage;
        }
    }

    /**
     * Writes every outcome as JSON with `msg`; only success adds `num`, the receipt's detail
     * count, and `menu`, the rebuilt menu bar.
     */
    public void copySAToAB() throws IOException {
        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAB.modify"});
             TranABRecord obj = new TranABRecord(this);) {
            // The receipt number comes from the buffer written by the receipt form, and `open`
            // loads that receipt's head and details.
            String tbNo = buff.getString("tbNo");//进货单号
            DataSet dsAB = obj.open(tbNo);
            var headAB = dsAB.head();
            //获取供应商代号
            String supCode = headAB.getString("SupCode_");
            String[] products = getRequest().getParameterValues("products");
            // No checked items means nothing is loaded or saved; only the message is returned.
            if (products == null) {
                map.put("msg", "提交的数据为空！");
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }

            boolean detailCW = EnableTranDetailCW.isOn(this);
            for (String item : products) {
                // Each item is `TBNo`It`PartCode`; an item with fewer than three parts throws
                // `ArrayIndexOutOfBoundsException`.
                String tbNoSA = item.split("`")[0];
                String tbNoSA_it = item.split("`")[1];
                String partCode = item.split("`")[2];
                //根据单号 单序 商品条码 重新查询数据来获取来自出货申请单的数据
                ServiceSign svr = TradeServices.TAppTranDA.searchSAToAB.callLocal(this,
                        DataRow.of("SupCorpNo_", MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode), "TBNo_", tbNoSA,
                                "It_", tbNoSA_it, "PartCode_", partCode));
                // A failed lookup stops the loop before `modify`, so rows already merged in this
                // request are not saved.
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(new Gson().toJson(map));
                    return;
                }
                // Only the current record of the result is copied, taken as the single line
                // matching document, line number and part code.
                DataSet dataSource = svr.dataOut();

                // Both lists are identical, so each field is copied to the column with the same
                // name.
                String[] sourceFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_",
                        "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "Remark_"};
                String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_", "GoodUP_",
                        "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "Remark_"};

                // A line with the same part code, purchase number and purchase line is overwritten
                // in place; importing it again updates it instead of duplicating it.
                if (dsAB.locate("PartCode_;PurNo_;PurIt_", new Object[]{partCode, dataSource.getString("PurNo_"), dataSource.getString("PurIt_")})) {
                    //商品重复添加
                } else {
                    dsAB.append();
                }
                dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                // `It_` follows the row's position: an overwritten row keeps its index, and an
                // appended row gets the new last index.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("TBNo_", tbNo);
                // If `SpareNum_` is above zero the line is free; for example `SpareNum_` 2, `Num_`
                // 10 and `OriUP_` 5 give amount 0, while `SpareNum_` 0 gives 10 × 5 = 50.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                dsAB.setValue("OriAmount_", dsAB.getBoolean("IsFree_") ? 0 : dsAB.getDouble("Num_") * dsAB.getDouble("OriUP_"));
                // `Num1_` is the quantity in the secondary unit; for example `Num_` 24 with
                // `Rate1_` 12 gives 2, and a zero rate stores 0.
                if (dsAB.getDouble("Rate1_") != 0) {
                    //防止除以零
                    dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                } else {
                    dsAB.setValue("Num1_", 0);
                }
                // With per-line slots enabled, the slot comes from the SA line; otherwise every
                // line uses the receipt head's warehouse.
                if (detailCW) {
                    //来自出货申请单的仓位代号
                    dsAB.setValue("CWCode_", dataSource.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                }
                // Each imported or updated line is reset to not final.
                dsAB.setValue("Final_", false);
            }

            // All changes are saved in one call after the loop; on failure the stored message is
            // returned and the shopping record is not updated.
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(new Gson().toJson(map));
                return;
            }
            //记录单据及其明细笔数
            Application.getBean(this, ShoppingImpl.class).write(TBType.AB, tbNo, dsAB.size());

            // The success reply also carries the new detail count and menu markup, so the client
            // can refresh without reloading.
            map.put("msg", "添加成功！");
            map.put("num", dsAB.size());
            map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(new Gson().toJson(map));
        }
    }

    /**
     * Dispatch goes to the default method-by-name handling of `CustomForm`.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
