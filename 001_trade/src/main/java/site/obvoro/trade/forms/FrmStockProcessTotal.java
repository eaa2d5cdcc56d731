/*
 * Web pages for production cost bookkeeping, in three groups. The first lists each department's
 * process cost totals for a month, lets a timed (not piece-based) row be edited, and starts a
 * re-import. The second maintains overhead carry-over records and turns them into an accounting
 * voucher. The third maintains cost charge classification rows. Each page builds its UI, calls a
 * SvrStockInitCost service through TradeServices with callLocal, and shows the result or the
 * service's message. Actions that redirect leave their outcome under "msg" in the target page's
 * per-user MemoryBuffer, and the target shows that text once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Submenu;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIA;

import java.io.IOException;
import java.text.DecimalFormat;

import org.elasticsearch.common.collect.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.style.SsrGridStyleCommon;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.entity.CostChargeTypeEntity;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registers the form under module McProduceCost as a submenu of FrmStockProcessDetail, gated by
 * the acc.product.cost permission. Prototype scope gives a new instance each time Spring hands out
 * the bean, so request state is not shared between uses.
 */
@Webform(module = "McProduceCost", name = "总工费登记表", group = MenuGroupEnum.日常操作)
@Submenu(order = 11, parent = "FrmStockProcessDetail", subname = "总工费登记表")
@Permission("acc.product.cost")
@Component
@Scope("prototype")
public class FrmStockProcessTotal extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // Lists the per-department process totals for one cost month; a phone gets summed totals
        // in the toolbar instead of the grid.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("维护生产过程中每个制程产生的总人工和总制造费用，用于后续的成本计算");
            section.addLine("总成本点数=制费分摊明细表相应制程的分摊点数汇总");
        }
        // The buffer key (user code plus "FrmStockProcessTotal") is the same one modifyAmount and
        // importProcess write "msg" into, which is how their results appear here after a redirect.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal"})) {
            jspPage.addScriptFile("js/modifyDocument-7.js");

            DataRow current = new DataRow();
            // The default cost month is the month before the current one, in yyyyMM form, matching
            // the pattern the search field checks.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
            // maxRecord travels in the search row to the service and is also the field handed to
            // the custom search button block.
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(current);
            search.action("FrmStockProcessTotal");

            // Phones hide optional search fields by default while PCs let the user choose; each
            // also gets its own template id, so saved layouts for the two stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search
                    .addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString("成本年月", "ym_")
                                    .patten("\\d{4}\\d{2}")
                                    .placeholder("yyyyMM")
                                    .dialog(DialogConfig.showYMDialog())
                                    .required(true),
                            "maxRecord"));
            // The department is read-only text and can only be filled through the department
            // dialog.
            search.addBlock(style.getCodeName("部门查询", "dept_code_", DialogConfig.showDepartmentDialog())
                    .readonly(true))
                    .display(display);

            // Blocks must all be added before loadConfig and readAll, because readAll fills only
            // the fields the form knows about; the "submit" name marks which request parameter is
            // the submit action.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row as read from the request, including ym_, dept_code_ and maxRecord, is
            // the service's whole input; on failure the page shows only the message.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchProcessTotal.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The grid is built only for non-phone clients; the phone path is the totals section
            // further down.
            if (!isPhone()) {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(this.getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                // Row number column, set up to show a sum row under the grid.
                grid.addBlock(FinanceTools.getIt().sum());
                grid.addBlock(style2.getString("成本年月", "ym_", 3).align(AlginEnum.center));
                grid.addBlock(style2.getString("部门名称", "dept_name_", 5).align(AlginEnum.center));
                // calculate_type_ is stored as a code: "0" shows as timed and "1" as piece-based.
                grid.addBlock(
                        style2.getString("计算方式", "calculate_type_", 4).align(AlginEnum.center)
                                .toMap(Map.of("0", "计时", "1", "计件")));
                // Point and cost columns are numeric and summed in the footer row.
                grid.addBlock(FinanceTools.getNumber("总成本点数", "total_num_", 5).sum());
                grid.addBlock(FinanceTools.getNumber("人工费用", "labor_cost_", 5).sum());
                // The lambda runs while each row renders and reads the row dataOut is on at that
                // time, formatted to two decimals with a percent sign, e.g. 12.3 becomes "12.30%"
                // and 5 becomes "5.00%".
                grid.addBlock(style3.getCustomString("人工费用率", "labor_cost_rate_",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("labor_cost_rate_")) + "%", 5,
                        AlginEnum.right.name()));
                grid.addBlock(FinanceTools.getNumber("制造费用", "make_cost_", 5).sum());
                grid.addBlock(style3.getCustomString("制造费用率", "make_cost_rate_",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("make_cost_rate_")) + "%", 5,
                        AlginEnum.right.name()));
                grid.addBlock(FinanceTools.getNumber("其他费用", "other_cost_", 5).sum());
                grid.addBlock(style3.getCustomString("其他费用率", "other_cost_rate_",
                        () -> new DecimalFormat("0.00").format(dataOut.getDouble("other_cost_rate_")) + "%", 5,
                        AlginEnum.right.name()));
                // The detail link depends on the row's method: calculate_type_ 0 goes to
                // FrmStockProcessTime, any other value to FrmStockProcessPiece. It also passes
                // this form's name as url and the row's department as deptCode.
                grid.addBlock(style3.getCustomString("查看", "detail", () -> {
                    UrlRecord url = new UrlRecord();
                    if (dataOut.current().getInt("calculate_type_") == 0)
                        url.setSite("FrmStockProcessTime");
                    else
                        url.setSite("FrmStockProcessPiece");
                    url.putParam("url", this.getClass().getSimpleName());
                    url.putParam("deptCode", dataOut.getString("dept_code_"));
                    return new UIA(null)
                            .setHref(url.getUrl())
                            .setText("明细")
                            .toString();
                }, 2));
                // The operation column's url callback builds the modifyAmount link, passing
                // deptCode and ym, the two parameters that method requires.
                grid.addBlock(style2.getOpera(2))
                        .onCallback("url", () -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmStockProcessTotal.modifyAmount");
                            url.putParam("deptCode", dataOut.getString("dept_code_"));
                            url.putParam("ym", dataOut.getString("ym_"));
                            return url.getUrl();
                        });

                // Every grid template gets the template settings icon under the key
                // templateConfigImg.
                grid.template()
                        .forEach(t -> t.toMap("templateConfigImg", ImageConfig.Icon_TemplateConfig()));

                grid.loadConfig(this);
            }

            UIFooter footer = jspPage.getFooter();
            // The re-import link takes ym_ from the search row after readAll, so it re-imports the
            // month currently being viewed.
            String url = UrlRecord.builder("FrmStockProcessTotal.importProcess")
                    .put("ym", search.dataRow().getString("ym_"))
                    .build().getUrl();
            footer.addButton("重新导入", url);

            // On phones SumRecord adds up labor, overhead and other cost over all rows of dataOut,
            // and the three sums go into a toolbar section.
            if (isPhone()) {
                SumRecord sr = new SumRecord(dataOut);
                sr.addField("labor_cost_", "make_cost_", "other_cost_").run();

                UISheetLine section = new UISheetLine(toolbar);
                section.setCaption("数据合计");
                new StrongItem(section).setName("总工费").setValue(sr.getDouble("labor_cost_"));
                new StrongItem(section).setName("总制费").setValue(sr.getDouble("make_cost_"));
                new StrongItem(section).setName("总其他费用").setValue(sr.getDouble("other_cost_"));
            }
            // Shows a message left by another action once, then blanks it so a later visit does
            // not repeat it.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Extension point for plugins; an implementation receives the DataGrid and can add its own
     * columns to it.
     */
    public interface FrmStockProcessTotal_executeImpl extends PluginsImpl {
        void execute_addColumn(DataGrid grid);
    }

    /**
     * Shows one department's totals for one month and saves edited cost amounts; only timed rows
     * can be changed.
     */
    public IPage modifyAmount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu(FrmStockProcessTotal.class.getSimpleName(), "总工费登记表");
        header.setPageTitle("维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看或修改工费明细");

        // The key equals the one execute uses (the class's simple name), so the success message
        // written here shows after the redirect there.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), FrmStockProcessTotal.class.getSimpleName()})) {
            // Both deptCode and ym are required, since together they pick the single row to edit;
            // either one missing stops the page with a message.
            String deptCode = getRequest().getParameter("deptCode");
            if (Utils.isEmpty(deptCode)) {
                jspPage.setMessage("部门代码不允许为空！");
                return jspPage;
            }
            String ym = getRequest().getParameter("ym");
            if (Utils.isEmpty(ym)) {
                jspPage.setMessage("成本年月不允许为空！");
                return jspPage;
            }
            // Reuses the list search, narrowed to one month and department. An empty result is
            // reported as a missing record instead of showing an empty form.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchProcessTotal.callLocal(this,
                    DataRow.of("ym_", ym, "dept_code_", deptCode));
            DataSet dataOut = svr.dataOut();
            if (svr.isFail() || dataOut.eof()) {
                jspPage.setMessage(svr.isFail() ? dataOut.message() : "找不到该部门的工费记录！");
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();
            form.setRecord(dataOut.current());
            // Piece-based rows (calculate_type_ 1) are read-only: no save button and the three
            // cost fields locked. Timed rows (0) can be edited.
            boolean readonly = dataOut.current().getInt("calculate_type_") == 1;
            UIFooter footer = jspPage.getFooter();
            if (!readonly)
                footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            // The department code is hidden but stays a form field, so it is part of the record
            // sent back to the modify service.
            new StringField(form, "部门代码", "dept_code_").setHidden(true);
            new StringField(form, "成本年月", "ym_").setReadonly(true);
            new StringField(form, "部门名称", "dept_name_").setReadonly(true);
            // The radio options are listed in code order, so index 0 is timed and 1 is
            // piece-based, matching calculate_type_.
            new RadioField(form, "计算方式", "calculate_type_", 4).add("计时", "计件").setReadonly(true);
            new DoubleField(form, "总成本点数", "total_num_").setReadonly(true);
            new DoubleField(form, "人工费用", "labor_cost_").setReadonly(readonly);
            new DoubleField(form, "制造费用", "make_cost_").setReadonly(readonly);
            new DoubleField(form, "其他费用", "other_cost_").setReadonly(readonly);

            // Request values overwrite the loaded record, so on a submit the form holds the user's
            // amounts on top of the stored row.
            form.readAll();

            // Saving happens only when the request carries a non-empty opera parameter; a plain
            // visit just shows the form.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataSet dataIn = new DataSet();
                // The service takes a DataSet, so the form's single record is copied in as its
                // only row.
                dataIn.append().copyRecord(form.current());
                ServiceSign svrModify = TradeServices.SvrStockInitCost.modifyProcessTotal.callLocal(this, dataIn);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                // The message goes into the list page's buffer before the redirect so the list can
                // display it.
                buff.setValue("msg", "修改成功！");
                return new RedirectPage(this, "FrmStockProcessTotal");
            }
        }

        return jspPage;
    }

    /**
     * Starts a re-import for the month in ym and always redirects back to the list; every outcome,
     * including a missing ym, reaches the user only through the "msg" buffer value.
     */
    public IPage importProcess() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal"})) {
            String ym = getRequest().getParameter("ym");
            if (Utils.isEmpty(ym)) {
                buff.setValue("msg", "成本计算年月不允许为空");
                return new RedirectPage(this, "FrmStockProcessTotal");
            }
            ServiceSign svr = TradeServices.SvrStockInitCost.importProcess.callLocal(this,
                    DataRow.of("ym_", ym));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                // On success the text says the import runs in the background and a notice follows
                // when it ends.
                buff.setValue("msg", "后台正在导入数据，完成后将会发送消息提醒您导入完成！");
            }
            return new RedirectPage(this, "FrmStockProcessTotal");
        }
    }

    /**
     * Lists carry-over records that move department overhead account amounts into production cost,
     * with buttons to add records and generate a voucher.
     */
    public IPage costMakeChargeCarry() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("生产成本制费结转");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("将各部门制造费用科目发生额转入生产成本-直接费用");
        }

        // appendCarryRecord, deleteCarryRecord and createMakeAcc open the same buffer key, so
        // their messages and saved search values are shared with this page.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costMakeChargeCarry"})) {

            DataRow current = new DataRow();
            // Unlike the totals page, the carry-over month defaults to the current month.
            current.setValue("ym_", new Datetime().getYearMonth());
            current.setValue("maxRecord", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(current);
            search.action("FrmStockProcessTotal.costMakeChargeCarry");

            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_costMakeChargeCarry_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_costMakeChargeCarry_search_pc");
            }

            SsrFormStyleDefault style = search.defaultStyle();
            search
                    .addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString("结转年月", "ym_")
                                    .patten("\\d{4}\\d{2}")
                                    .placeholder("yyyyMM")
                                    .dialog(DialogConfig.showYMDialog())));
            search.addBlock(style.getCodeName("贷方科目", "cr_acc_code_", DialogConfig.showAccountEditDialog()))
                    .display(display);
            search.addBlock(style.getCodeName("借方科目", "dr_acc_code_", DialogConfig.showAccountEditDialog()))
                    .display(display);
            search.addBlock(style.getCodeName("部门查询", "dept_code_", DialogConfig.showDepartmentDialog())
                    .readonly(true))
                    .display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The filter row read from the request (month, credit and debit accounts, department)
            // is passed as is to searchMakeAcc.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchMakeAcc.callLocal(this,
                    search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            // Phones get two-column blocks per record; other clients get a grid with edit and
            // delete links.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getIt());
                    block.slot1(blockStyle.getRowString2("部门名称", "dept_name_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("对象代码", "dept_obj_code_"));
                    block.slot1(blockStyle.getRowString2("贷方科目代码", "cr_acc_code_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("贷方科目名称", "cr_acc_name_"));
                    block.slot1(blockStyle.getRowString2("借方科目代码", "dr_acc_code_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowString2("借方科目名称", "dr_acc_name_"));
                    block.slot1(blockStyle.getRowString2("贷方科目发生额", "amount_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "部门名称", "dept_name_", 5);
                new StringField(grid, "对象代码", "dept_obj_code_", 4);
                {
                    StringField field = new StringField(grid, "贷方科目代码", "cr_acc_code_", 3);
                    field.setAlign("center");
                }
                {
                    StringField field = new StringField(grid, "贷方科目名称", "cr_acc_name_", 5);
                    field.setAlign("center");
                }
                {
                    StringField field = new StringField(grid, "借方科目代码", "dr_acc_code_", 3);
                    field.setAlign("center");
                }
                {
                    StringField field = new StringField(grid, "借方科目名称", "dr_acc_name_", 5);
                    field.setAlign("center");
                }
                new DoubleField(grid, "贷方科目发生额", "amount_", 5);

                // The edit link's parameter names DeptCode_, CrAccCode_ and DrAccCode_ must match
                // the keys modifyCarryRecord reads, and the delete link's lower-case names must
                // match the parameters deleteCarryRecord reads.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.setValue("修改");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmStockProcessTotal.modifyCarryRecord");
                    url.putParam("DeptCode_", record.getString("dept_code_"));
                    url.putParam("CrAccCode_", record.getString("cr_acc_code_"));
                    url.putParam("DrAccCode_", record.getString("dr_acc_code_"));
                });
                AbstractField opera1 = new OperaField(grid).setShortName("");
                opera1.setValue("删除");
                opera1.createUrl((record, url) -> {
                    url.setSite("FrmStockProcessTotal.deleteCarryRecord");
                    url.putParam("dept_code_", record.getString("dept_code_"));
                    url.putParam("cr_acc_code_", record.getString("cr_acc_code_"));
                    url.putParam("dr_acc_code_", record.getString("dr_acc_code_"));
                });
            }

            UIFooter footer = jspPage.getFooter();
            String cosUrl = UrlRecord.builder("FrmStockProcessTotal.appendCarryRecord").build().getUrl();
            footer.addButton("增加", cosUrl);
            // The voucher link carries the current filter values so createMakeAcc can query the
            // same set of records this page shows.
            String cosUrl1 = UrlRecord.builder("FrmStockProcessTotal.createMakeAcc")
                    .put("ym_", search.dataRow().getString("ym_"))
                    .put("dept_code_", search.dataRow().getString("dept_code_"))
                    .put("cr_acc_code_", search.dataRow().getString("cr_acc_code_"))
                    .put("dr_acc_code_", search.dataRow().getString("dr_acc_code_")).build().getUrl();
            footer.addButton("生成会计凭证", cosUrl1);
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Form for adding one carry-over record (department plus credit and debit account); success is
     * shown on this same page.
     */
    public IPage appendCarryRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockProcessTotal.costMakeChargeCarry", "生产成本制费结转");
        header.setPageTitle("增加结转记录");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("新增需要进行结转的部门和会计科目");
        }

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costMakeChargeCarry"})) {

            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form1.getId()));
            form1.setAction("FrmStockProcessTotal.appendCarryRecord");
            {
                CodeNameField fdDeptCode = new CodeNameField(form1, "部门查询", "dept_code_");
                fdDeptCode.setDialog("showDepartmentDialog");
            }
            {
                CodeNameField fdDeptCode = new CodeNameField(form1, "贷方科目代码", "cr_acc_code_");
                fdDeptCode.setDialog("showAccountEditDialog");
            }
            {
                CodeNameField fdDeptCode = new CodeNameField(form1, "借方科目代码", "dr_acc_code_");
                fdDeptCode.setDialog("showAccountEditDialog");
            }
            // 自动读取页面参数
            if (Utils.isEmpty(form1.readAll())) {
                return jspPage;
            }

            // 调用服务新增结转记录
            ServiceSign svr = TradeServices.SvrStockInitCost.appendCarryRecord.callLocal(this,
                    form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("增加记录成功");
            return jspPage;
        }
    }

    /**
     * Edit form for one carry-over record identified by department, credit account and debit
     * account.
     */
    public IPage modifyCarryRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockProcessTotal.costMakeChargeCarry", "生产成本制费结转");
        header.setPageTitle("修改结转记录");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("可以修改结转记录");
        }

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.modifyCarryRecord"})) {
            // The three keys come through getValue with this page's own buffer, the same names the
            // list's edit link sends and the save step below writes back.
            String deptCode = jspPage.getValue(buff, "DeptCode_");
            String crAccCode = jspPage.getValue(buff, "CrAccCode_");
            String drAccCode = jspPage.getValue(buff, "DrAccCode_");

            // 调用服务获取结转明细记录
            ServiceSign svr1 = TradeServices.SvrStockInitCost.searchMakeAcc.callLocal(this,
                    DataRow.of("dept_code_", deptCode, "cr_acc_code_", crAccCode, "dr_acc_code_", drAccCode, "isModify", true));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.dataOut().message());
                return jspPage;
            }

            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            // The form starts from the found row, and each code field's name part is filled from
            // the row so the dialogs display names and not just codes.
            form1.setRecord(svr1.dataOut().current());
            form1.setAction("FrmStockProcessTotal.modifyCarryRecord");
            CodeNameField fdDeptCode = new CodeNameField(form1, "部门", "dept_code_");
            fdDeptCode.setDialog("showDepartmentDialog");
            form1.current().setValue(fdDeptCode.getNameField(), svr1.dataOut().getString("dept_name_"));

            CodeNameField fdCrAccCode = new CodeNameField(form1, "贷方科目", "cr_acc_code_");
            fdCrAccCode.setDialog("showAccountEditDialog");
            form1.current().setValue(fdCrAccCode.getNameField(), svr1.dataOut().getString("cr_acc_name_"));

            CodeNameField fdDrAccCode = new CodeNameField(form1, "借方科目", "dr_acc_code_");
            fdDrAccCode.setDialog("showAccountEditDialog");
            form1.current().setValue(fdDrAccCode.getNameField(), svr1.dataOut().getString("dr_acc_name_"));
            // 读取表单提交的数据
            if (Utils.isEmpty(form1.readAll())) {
                return jspPage;
            }
            ServiceSign svr = TradeServices.SvrStockInitCost.modifyCarryRecord.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // After a save the keys may have changed, so the new ones are written under the names
            // getValue reads, letting the next load find the record as saved.
            buff.setValue("DeptCode_", form1.current().getString("dept_code_"));
            buff.setValue("CrAccCode_", form1.current().getString("cr_acc_code_"));
            buff.setValue("DrAccCode_", form1.current().getString("dr_acc_code_"));
            jspPage.setMessage("修改记录成功");
            return jspPage;
        }
    }

    /**
     * Deletes one carry-over record by its three keys and returns to the list, leaving the outcome
     * in the list's buffer.
     */
    public IPage deleteCarryRecord() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costMakeChargeCarry"})) {
            String deptCode = getRequest().getParameter("dept_code_");
            String crAccCode = getRequest().getParameter("cr_acc_code_");
            String drAccCode = getRequest().getParameter("dr_acc_code_");
            ServiceSign svr = TradeServices.SvrStockInitCost.deleteCarryRecord.callLocal(this,
                    DataRow.of("dept_code_", deptCode, "cr_acc_code_", crAccCode, "dr_acc_code_", drAccCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除记录成功");
            }
            return new RedirectPage(this, "FrmStockProcessTotal.costMakeChargeCarry");
        }
    }

    /**
     * Runs the carry-over search again with the filters from the list's voucher button, then
     * passes the resulting rows to createMakeAcc to build a voucher; both outcomes are reported
     * through the list's buffer.
     */
    public IPage createMakeAcc() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costMakeChargeCarry"})) {
            String ym = getRequest().getParameter("ym_");
            String deptCode = getRequest().getParameter("dept_code_");
            String crAccCode = getRequest().getParameter("cr_acc_code_");
            String drAccCode = getRequest().getParameter("dr_acc_code_");
            ServiceSign svr1 = TradeServices.SvrStockInitCost.searchMakeAcc.callLocal(this,
                    DataRow.of("ym_", ym, "cr_acc_code_", crAccCode, "dr_acc_code_", drAccCode, "dept_code_", deptCode));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.dataOut().message());
                return new RedirectPage(this, "FrmStockProcessTotal.costMakeChargeCarry");
            }
            DataSet dataSet = svr1.dataOut();
            // The month is put into the result's head so the voucher service receives it along
            // with the rows, since the rows alone are what the search returned.
            dataSet.head().setValue("ym_", ym);
            ServiceSign svr2 = TradeServices.SvrStockInitCost.createMakeAcc.callLocal(this, svr1.dataOut());
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.dataOut().message());
            } else {
                // ac_no_ from the service's head is the voucher number; the message embeds it as
                // link text and in a TFrmAccBook.modify link that opens in a new tab.
                String tbNo = svr2.dataOut().head().getString("ac_no_");
                buff.setValue("msg", String.format(
                        "生成凭证成功，凭证单号为：<a href=\"TFrmAccBook.modify?tbNo=%s-1\" target=\"_blank\">%s</a> ", tbNo,
                        tbNo));
            }
            return new RedirectPage(this, "FrmStockProcessTotal.costMakeChargeCarry");
        }
    }

    /**
     * Lists cost charge classification rows for a month, with an editable amount column that is
     * saved in bulk through saveData.
     */
    public IPage costChargeType() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("成本费用分类表");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("将成本费用进行分类");
        }

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costChargeType"})) {

            jspPage.addScriptFile("js/modifyDocument-7.js");

            DataRow current = new DataRow();
            // Default month is the previous one, in yyyyMM form.
            current.setValue("ym_", new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action("FrmStockProcessTotal.costChargeType");
            search.dataRow(current);

            search.templateId(FrmStockProcessTotal.class.getSimpleName() + "costChargeType_search");
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString("成本年月", "ym_")
                    .patten("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .dialog(DialogConfig.showYMDialog())
                    .required(true)).display(0);
            search.addBlock(style.getCodeName("部门名称", "dept_code_", "showDepartmentDialog"));
            search.addBlock(style.getCodeName("科目名称", "acc_code_", "showAccountWindowDialog"));
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The search row current was handed to the form through dataRow before readAll, and it
            // is what goes to searchChargeType.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchChargeType.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault style4 = chunk.defaultStyle();
                SsrChunkStyleCommon style5 = new SsrChunkStyleCommon();
                {
                    // The phone header block holds the row number plus links to modify and delete,
                    // each keyed by the row's UID_.
                    VuiBlock310101 headBlock = new VuiBlock310101(chunk);
                    headBlock.slot0(style4.getIt());
                    headBlock.slot1(style5.getCustomString("", "", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockProcessTotal.modify");
                        url.putParam("uid", dataOut.getString("UID_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "内容");
                    }));

                    headBlock.slot2(style5.getCustomString("", "", () -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("FrmStockProcessTotal.delete");
                        url.putParam("uid", dataOut.getString("UID_"));
                        return String.format("<a href=\"%s\">%s</a>", url.getUrl(), "删除");
                    }));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style4.getString2("成本年月", "ym_"));
                    block.slot1(style4.getString2("部门名称", "dept_name_"));
                    block.slot2(style4.getString2("成本分类", "cost_type_"));
                }
                {
                    VuiBlock3201 block = new VuiBlock3201(chunk);
                    block.slot0(style4.getString2("科目名称", "acc_name_"));
                    // Amount is shown as the plain double text; the auto-value flag shows a check
                    // mark only when true.
                    block.slot1(style5.getCustomString("金额", "amount_", () -> String.valueOf(dataOut.getDouble("amount_"))));
                    block.slot2(style5.getCustomString("是否自动取值", "auto_value_", () -> (dataOut.getBoolean("auto_value_") ? "√" : "")));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                // UID_ gets a grid column with an empty title; saveData matches the posted rows by
                // UID_.
                new StringField(grid, "", "UID_");
                new StringField(grid, "成本年月", "ym_", 4);
                new StringField(grid, "部门名称", "dept_name_", 4);
                new StringField(grid, "成本分类", "cost_type_name_", 4);
                new StringField(grid, "科目名称", "acc_name_", 4);
                // Only the amount column is opened for editing, and saveData reads only UID_ and
                // amount_ from what the save button posts.
                DoubleField col = new DoubleField(grid, "金额", "amount_", 4);
                col.setReadonly(false);
                RadioField col2 = new RadioField(grid, "是否自动取值", "auto_value_", 4);
                // Options in order, so index 0 is no and 1 is yes.
                col2.add("否", "是");
                {
                    OperaField opera = new OperaField(grid);
                    opera.setName("查看");
                    opera.setShortName("");
                    opera.createUrl((record, url) -> {
                        url.setSite("FrmStockProcessTotal.modify");
                        url.putParam("uid", record.getString("UID_"));
                    });
                }
                {
                    OperaField fdDelete = new OperaField(grid);
                    fdDelete.setValue("删除");
                    fdDelete.setShortName("");
                    fdDelete.createUrl((record, url) -> {
                        url.setSite("FrmStockProcessTotal.delete");
                        url.putParam("uid", record.getString("UID_"));
                    });
                }
            }

            UIFooter footer = jspPage.getFooter();
            // The add button opens append, and the save button passes the saveData route to
            // updateData in the page script.
            footer.addButton("增加", "FrmStockProcessTotal.append");
            footer.addButton("保存", "javascript:updateData('FrmStockProcessTotal.saveData')");

            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Receives the edited grid as JSON in the data parameter and writes a ResultMessage straight
     * to the response instead of returning a page.
     */
    public void saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        DataSet dataSet = new DataSet();
        dataSet.setJson(getRequest().getParameter("data"));
        // An empty payload is answered right away without calling the service; the result flag is
        // left unset.
        if (dataSet.eof()) {
            rm.setMessage("没有需要保存的数据");
            getResponse().getWriter().print(rm);
            return;
        }
        DataSet ds = new DataSet();
        // Only UID_ and amount_ are copied for each posted row, so three posted rows become three
        // two-field rows for modifyChargeTypeAll.
        while (dataSet.fetch()) {
            ds.append();
            ds.setValue("UID_", dataSet.getString("UID_"));
            ds.setValue("amount_", dataSet.getString("amount_"));
        }
        ServiceSign svr = TradeServices.SvrStockInitCost.modifyChargeTypeAll.callLocal(this, ds);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
        } else {
            rm.setMessage(svr.dataOut().message());
        }

        getResponse().getWriter().print(rm);
    }

    /**
     * Form for adding a classification row; it uses no buffer and shows the outcome on this page.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockProcessTotal.costChargeType", "成本费用分类表");
        header.setPageTitle("新增成本费用分类");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("新增成本费用分类明细");
        }

        UIFormVertical form1 = jspPage.createForm();
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", String.format("javascript:submitForm('%s','append')", form1.getId()));
        form1.setAction("FrmStockProcessTotal.append");
        {
            StringField fdYMFrom = new StringField(form1, "成本年月", "ym_");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setShowStar(true);
            // The month field starts at the previous month, and readAll replaces it when the user
            // submits another value.
            form1.current().setValue(fdYMFrom.getField(), new Datetime().inc(Datetime.DateType.Month, -1).getYearMonth());
        }
        {
            CodeNameField fdDept = new CodeNameField(form1, "部门名称", "dept_code_");
            fdDept.setDialog("showDepartmentDialog");
        }
        {
            OptionField fdCost = new OptionField(form1, "成本分类", "cost_type_");
            // The cost type choices come from the values of CostTypeEnum.
            fdCost.copyValues(CostChargeTypeEntity.CostTypeEnum.values());
        }
        {
            CodeNameField fdAcc = new CodeNameField(form1, "科目名称", "acc_code_");
            fdAcc.setDialog("showAccountWindowDialog");
        }
        {
            new DoubleField(form1, "金额", "amount_");
        }
        {
            new BooleanField(form1, "是否自动取值", "auto_value_");
        }

        // 自动读取页面参数
        if (Utils.isEmpty(form1.readAll()))
            return jspPage;

        // 调用服务新增成本费用分类记录
        ServiceSign svr = TradeServices.SvrStockInitCost.appendChargeType.callLocal(this,
                form1.current());
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }
        jspPage.setMessage("增加成本费用分类成功");
        return jspPage;
    }

    /**
     * Edit form for one classification row chosen by uid; a missing uid sends the user back to the
     * list with a message.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmStockProcessTotal.costChargeType", "成本费用分类表");
        header.setPageTitle("修改成本费用分类");

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine("修改成本费用分类明细");
        }

        // buff is this page's own store for uid, while buffC is the list's buffer and is used only
        // to leave a message for the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.modify"});
                MemoryBuffer buffC = new MemoryBuffer(
                        BufferType.getUserForm,
                        new String[]{getUserCode(), "FrmStockProcessTotal.costChargeType"})) {

            String uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                buffC.setValue("msg", "uid为空！");
                return new RedirectPage(this, "FrmStockProcessTotal.costChargeType");
            }

            UIFormVertical form1 = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form1.getId()));
            form1.setAction("FrmStockProcessTotal.modify");

            // Loads the row by UID_; isFail with jspPage::setMessage puts any failure text
            // straight on the page.
            ServiceSign svr = TradeServices.SvrStockInitCost.searchChargeType.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataSet dataOut = svr.dataOut();
            // The stored values are copied in before the fields are built, so the fields open
            // showing them.
            form1.current().copyValues(dataOut.current());

            {
                StringField fdYMFrom = new StringField(form1, "成本年月", "ym_");
                fdYMFrom.setPattern("\\d{4}\\d{2}");
                fdYMFrom.setPlaceholder("yyyyMM");
                fdYMFrom.setDialog(DialogConfig.showYMDialog());
                fdYMFrom.setShowStar(true);
            }
            {
                CodeNameField fdDept = new CodeNameField(form1, "部门名称", "dept_code_");
                fdDept.setDialog("showDepartmentDialog");
                // Name parts of the department and account fields are filled from the loaded row
                // so they show names next to the codes.
                form1.current().setValue(fdDept.getNameField(), dataOut.getString("dept_name_"));
            }
            {
                OptionField fdCost = new OptionField(form1, "成本分类", "cost_type_");
                fdCost.copyValues(CostChargeTypeEntity.CostTypeEnum.values());
            }
            {
                CodeNameField fdAcc = new CodeNameField(form1, "科目名称", "acc_code_");
                fdAcc.setDialog("showAccountWindowDialog");
                form1.current().setValue(fdAcc.getNameField(), dataOut.getString("acc_name_"));
            }
            {
                new DoubleField(form1, "金额", "amount_");
            }
            {
                new BooleanField(form1, "是否自动取值", "auto_value_");
            }

            // 自动读取页面参数
            if (Utils.isEmpty(form1.readAll()))
                return jspPage;
            // 调用服务修改成本费用分类记录
            svr = TradeServices.SvrStockInitCost.modifyChargeType.callLocal(this, form1.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("修改成本费用分类成功");
            return jspPage;
        }
    }

    /**
     * Deletes one classification row by uid and redirects to the list, reporting the outcome
     * through the list's buffer.
     */
    public IPage delete() throws IOException {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                new String[]{getUserCode(), "FrmStockProcessTotal.costChargeType"})) {
            String uid = getRequest().getParameter("uid");
            if (Utils.isEmpty(uid)) {
                buff.setValue("msg", "uid为空！");
                return new RedirectPage(this, "FrmStockProcessTotal.costChargeType");
            }
            ServiceSign svr = TradeServices.SvrStockInitCost.deleteChargeType.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", "删除成功！");
            }
            return new RedirectPage(this, "FrmStockProcessTotal.costChargeType");
        }
    }

    /**
     * Dispatching a function code is left entirely to the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
