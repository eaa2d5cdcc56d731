/*
 * Web form for adjusting product trade cost amounts by year-month and warehouse category. execute
 * builds a search form, sends its row to searchAdjust and lists the results, as cards on a phone
 * or as a grid otherwise. Each grid row links to modify, which loads one adjustment through
 * downloadAdjust and then saves or deletes it. append creates new adjustments, and getAllCW
 * supplies warehouse choices to both execute and append. modify and execute share a per-user
 * MemoryBuffer keyed by this class's simple name: modify writes a "msg" value before redirecting,
 * and execute displays that message once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 贸易成本调整
 */
@Webform(module = "McTradeCost", name = "贸易成本调整", group = MenuGroupEnum.管理报表)
@Permission("acc.product.cost")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2023-11-10")
public class FrmTradeCostAdjust extends CustomForm {

    /**
     * Default entry page. It reads the search conditions into one DataRow and calls searchAdjust
     * once. It renders the returned DataSet and finally shows any message that modify left in the
     * buffer.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "FrmTradeCostAdjust.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("对产品的成本金额进行调整");
        // 临时存储器
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTradeCostAdjust.class.getSimpleName())) {
            // The help section says the footer's "增加" button opens append, which is a separate
            // entry point and has no form on this page.
            jspPage.addScriptFile("js/modifyDocument-7.js");
            // 查询条件
            DataRow current = new DataRow();
            // The default cost month is the month before today, in yyyyMM form, which matches the
            // ym_ pattern set below; for example, a run in any day of March gives February's
            // six-digit year-month.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // Caps the search at 500 rows unless the request or buffer supplies another value; it
            // is bound to the custom search button's maxRecord field.
            current.setValue("maxRecord", 500);
            // 主控字段界面
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmTradeCostAdjust.class.getSimpleName());
            // Optional filters start hidden on a phone but can be shown on other devices. Each
            // device also gets its own templateId, so their saved layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmTradeCostAdjust.class.getSimpleName() + "_execute_search");
            if(!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmTradeCostAdjust.class.getSimpleName() + "_execute_search_pc");
            }
            // 默认界面风格
            {
                SsrFormStyleDefault style = search.defaultStyle();
                // 最大行数
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString("商品搜索", "part_code_"), "maxRecord"));
                // The cost month is forced visible on every device because searchAdjust always
                // needs a month. The pattern accepts exactly six digits.
                search.addBlock(style.getString("成本年月", "ym_")
                        .patten("\\d{4}\\d{2}")
                        .placeholder("yyyyMM")
                        .dialog(DialogConfig.showYMDialog()))
                        .display(ViewDisplay.强制显示.ordinal());
                search.addBlock(style.getString("商品品牌", "Brand_")
                        .dialog(DialogConfig.showBrandDialog())
                        .readonly(true))
                        .display(display);
                search.addBlock(style.getString("商品类别", "partClass")
                        .dialog(DialogConfig.showProductClassDialog())
                        .readonly(true))
                        .display(display);
                // Choice order is the empty "all" entry from getAllCW, then each code returned by
                // the stock service, then "总仓" appended last. LinkedHashMap keeps that order. A
                // duplicate code overwrites the earlier name but keeps the earlier position.
                List<CWCode_Recoder> CWCode_list = getAllCW();
                CWCode_list.add(new CWCode_Recoder("总仓","总仓"));
                Map<String, String> cwCodeMap = new LinkedHashMap<>();
                for (CWCode_Recoder list : CWCode_list) {
                    cwCodeMap.put(list.getCode(), list.getName());
                }
                search.addBlock(style.getString("仓别查询", "cw_code_")
                        .toMap(cwCodeMap)
                        ).display(display);
            }
            // This must come after all blocks are added, so that readAll fills current from the
            // request (and the buffer) before current is passed to searchAdjust.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");
            // 查询调整数据
            ServiceSign svr = TradeServices.SvrStockInitCost.searchAdjust.callLocal(this, current);
            // On failure only the service message is shown, so the buffered message is not
            // consumed and survives until a later successful search.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phone layout uses chunk blocks. Each brace group below adds one card row of one or
            // two slots.
            if (getClient().isPhone()) { // 手机版
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkCommonStyle.getDescSpecField(dataOut, "part_code_").hideTitle());
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("成本年月", "ym_"));
                    block.slot1(chunkStyle.getRowString2("单位", "unit_"));
                }
                {
                    var block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString2("品牌", "Brand_"));
                }
                {
                    var block = new VuiBlock1101(chunk);
                    // The category text joins the levels with dashes and drops empty trailing
                    // levels. Class1 "A", Class2 "B", Class3 "C" gives "A-B-C". With Class3 empty
                    // it gives "A-B", and with Class2 also empty it gives just "A". The check only
                    // looks at Class3 and then Class2, so a non-empty Class3 always prints all
                    // three levels.
                    block.slot0(chunkCommonStyle.getCustomRowString("类别", "class", () -> {
                        if (!Utils.isEmpty(dataOut.getString("Class3_"))) {
                            return String.format("%s-%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"),
                                    dataOut.getString("Class3_"));
                        } else {
                            if (!Utils.isEmpty(dataOut.getString("Class2_"))) {
                                return String.format("%s-%s", dataOut.getString("Class1_"), dataOut.getString("Class2_"));
                            } else {
                                return String.format("%s", dataOut.getString("Class1_"));
                            }
                        }
                    }));
                }
                {
                    var block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString2("仓别", "cw_code_"));
                    block.slot1(chunkStyle.getRowNumber("存货调整金额", "amount_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // Adds the row-number column ahead of the data columns.
                new ItField(grid);
                // 基础数据
                new StringField(grid, "商品编号", "part_code_");
                StringField col1 = new StringField(grid, "成本年月", "ym_", 3);
                col1.setAlign("center");
                new StringField(grid, "品牌", "Brand_", 5);
                // 动态生成类别
                StringField col5 = new StringField(grid, "类别", "class", 6);
                // Same category-joining rule as the phone card above, applied to each grid record.
                col5.createText((record, html) -> {
                    if (!Utils.isEmpty(record.getString("Class3_"))) {
                        html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                                record.getString("Class3_"));
                    } else {
                        if (!Utils.isEmpty(record.getString("Class2_"))) {
                            html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                        } else {
                            html.print("%s", record.getString("Class1_"));
                        }
                    }
                });
                new DescSpecField(grid, "品名规格", "part_code_");
                StringField col3 = new StringField(grid, "单位", "unit_", 3);
                col3.setAlign("center");
                new StringField(grid, "仓别", "cw_code_", 4);
                new DoubleField(grid, "产品调整金额", "amount_", 5);
                OperaField opera = new OperaField(grid, "操作", 6);
                opera.setShortName("");
                opera.setValue("内容");
                // Each row links to modify with only ym and code. modify therefore loads the
                // adjustment through downloadAdjust by product and month, and the warehouse comes
                // from whatever record that service returns.
                opera.createUrl((ds, url) -> {
                    url.setSite("FrmTradeCostAdjust.modify");
                    url.putParam("ym", ds.getString("ym_"));
                    url.putParam("code", ds.getString("part_code_"));
                });
            }

            // Show-once message: modify stores it before redirecting here. Clearing it afterwards
            // keeps a page refresh from repeating it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg","");
            }
        }
        return jspPage;
    }

    /**
     * Maintenance page for one adjustment. A first visit with no opera parameter only displays the
     * loaded record. A post with opera "delete" or "modify" calls the matching service, leaves a
     * result message in the buffer and redirects to the list. The only exception is a failed save,
     * which stays on this page.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeCostAdjust", "贸易成本调整");
        header.setPageTitle("维护");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改产品调整金额");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmTradeCostAdjust.class.getSimpleName())) {
            String code = getRequest().getParameter("code");
            String ym = getRequest().getParameter("ym");
            // Both URL parameters are required; a missing one shows a message and no service is
            // called.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage("商品料号代码不允许为空！");
                return jspPage;
            }
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("年月不允许为空！");
                return jspPage;
            }
            // The service's current record becomes the form record. Every field below reads from
            // it, and readAll later overlays the posted values.
            ServiceSign svr = TradeServices.SvrStockInitCost.downloadAdjust.callLocal(this,
                    DataRow.of("code", code, "ym", ym));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());
            UIFooter footer = jspPage.getFooter();
            // The two buttons differ only in the operation name, "modify" or "delete", which the
            // branches below compare against the opera parameter.
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton("删除", String.format("javascript:submitForm('%s','delete')", form.getId()));
            new StringField(form, "成本年月", "ym_").setReadonly(true);
            new StringField(form, "品牌", "Brand_").setReadonly(true);
            StringField col5 = new StringField(form, "类别", "class");
            col5.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("Class3_"))) {
                    html.print("%s-%s-%s", record.getString("Class1_"), record.getString("Class2_"),
                            record.getString("Class3_"));
                } else {
                    if (!Utils.isEmpty(record.getString("Class2_"))) {
                        html.print("%s-%s", record.getString("Class1_"), record.getString("Class2_"));
                    } else {
                        html.print("%s", record.getString("Class1_"));
                    }
                }
            });
            col5.setReadonly(true);
            new StringField(form, "品名规格", "Desc_").setReadonly(true);
            new StringField(form, "单位", "unit_").setReadonly(true);
            new StringField(form, "仓别", "cw_code_").setReadonly(true);
            // Only the adjustment amount is editable; every other field is read-only display.
            new DoubleField(form, "产品调整金额", "amount_");
            // This must run before the opera check so that form.current holds the posted amount
            // when saving.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // 删除或保存
            if ("delete".equals(submit)) {
                DataRow current = form.current();
                // The product code comes from the URL, while the month and warehouse come from the
                // form row, which were loaded by downloadAdjust.
                ServiceSign serviceSign = TradeServices.SvrStockInitCost.deleteCostAdjust.callLocal(this,
                        DataRow.of("part_code_", code, "ym_", current.getString("ym_"), "cw_code_", current.getString("cw_code_")));
                if (serviceSign.isFail()) {
                    // Both outcomes are stored in the buffer rather than on this page, because the
                    // redirect below discards this page; execute shows the text.
                    buff.setValue("msg", serviceSign.dataOut().message());
                } else {
                    buff.setValue("msg", "删除成功！");
                }
            }else if ("modify".equals(submit)) {
                // Builds a one-row DataSet: part_code_ is set from the URL and copyRecord then
                // copies the form fields onto the same row.
                DataSet dataSet1=new DataSet();
                dataSet1.append();
                dataSet1.setValue("part_code_",code);
                dataSet1.copyRecord(form.current());
                ServiceSign serviceSign1 = TradeServices.SvrStockInitCost.saveCostAdjust.callLocal(this, dataSet1);
                if (serviceSign1.isFail()) {
                    // A failed save stays here with the service message instead of redirecting, so
                    // the error appears next to the entered amount.
                    jspPage.setMessage(serviceSign1.dataOut().message());
                    return jspPage;
                }else {
                    buff.setValue("msg", "修改成功");
                }
            }
            // Reached after any delete (successful or not) and after a successful save.
            return new RedirectPage(this, "FrmTradeCostAdjust");
        }
    }

    /**
     * 获取系统所有的仓别
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        // Index 0 is always the empty-code "所有仓别" entry; append removes exactly this first
        // element, so it must stay first.
        List<CWCode_Recoder> items = new ArrayList<CWCode_Recoder>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        // A failure aborts the whole page with WorkingException instead of showing a partial list.
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // The code is used as both the key and the display name of each entry.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // An entry whose CWCode_ is empty gets setSelected(true), because its code is the
            // empty string.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Page for creating one cost adjustment. The same entry point both shows the blank form and
     * handles its post, because the form's action points back here. It stays on this page after
     * the service call and does not redirect.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTradeCostAdjust", "贸易成本调整表");
        header.setPageTitle("新增成本调整明细");
        
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增产品成本调整明细");
        section.addLine("未启动是否按仓别计算成本权限，仓别默认为总仓");

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        // The button submits with operation "append", and the post returns to this same method
        // through the form action.
        footer.addButton("增加",String.format("javascript:submitForm('%s','append')", form1.getId()));
        form1.setAction("FrmTradeCostAdjust.append");
        CodeNameField col1=new CodeNameField(form1,"商品编号","part_code_");
        col1.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
        // Product code, cost month and, when shown, warehouse are marked with a star. The amount
        // and remark have no star.
        col1.setShowStar(true);
        StringField fdYMFrom = new StringField(form1, "成本年月", "ym_");
        fdYMFrom.setPattern("\\d{4}\\d{2}");
        fdYMFrom.setPlaceholder("yyyyMM");
        fdYMFrom.setDialog(DialogConfig.showYMDialog());
        fdYMFrom.setShowStar(true);
        // Preset to the previous month, the same default the list search uses.
        form1.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
        // The warehouse choice exists only when the warehouse cost option is on. Otherwise the row
        // sent to append has no cw_code_ field.
        if (EnableStockCostCWCode.isOn(this)){
            OptionField fdCWCode = new OptionField(form1, "仓别", "cw_code_");
            List<CWCode_Recoder> CWCode_list = getAllCW();
            // Drops the leading "所有仓别" entry so that an adjustment is tied to a concrete
            // warehouse. "总仓" is not offered here, because only execute appends it to its own
            // list.
            CWCode_list.remove(0);
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.put(list.getCode(), list.getName());
            }
            fdCWCode.setShowStar(true);
        }
        new DoubleField(form1, "产品调整金额", "amount_");
        new StringField(form1, "备注", "remark_");
        // The append service is called only when readAll returns a non-empty value; otherwise the
        // form is just displayed.
        if(!Utils.isEmpty(form1.readAll())){
            ServiceSign svr = TradeServices.SvrStockInitCost.append.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("增加贸易成本调整明细成功");
            return jspPage;
        }
        return jspPage;
    }

    /**
     * Dispatches function codes such as modify and append through CustomForm's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
