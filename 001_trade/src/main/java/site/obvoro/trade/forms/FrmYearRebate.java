/*
 * Builds the yearly rebate statistics form, which lists each customer's sales, rebate amount,
 * last-year figure and target over a year-month range, with drill-down, Excel export and
 * recalculation. execute takes the YearRebateRange option, expected as "yyyyMM-yyyyMM", and uses
 * it as the default search range. It calls the search service and renders an editable grid whose
 * row links open detail. set reads and writes that option through the remote admin service.
 * compute queues an asynchronous recalculation for the stored range, and save sends edited rows
 * back. compute and execute share the per-user MemoryBuffer key "FrmYearRebate": compute leaves a
 * "msg" entry before redirecting, and execute shows it once and then clears it.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.options.corp.YearRebateRange;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Prototype scope gives a fresh form instance each time the bean is requested, so per-request
 * state such as the request and response is not shared between callers.
 */
@Webform(module = "TOrd", name = "年度返点统计", group = MenuGroupEnum.管理报表)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
public class FrmYearRebate extends CustomForm {

    /**
     * Builds the main page in this order: help text showing the stored range, search form, service
     * call, result grid, export link, then any pending message from compute. If the search service
     * fails, only its message is shown, with no grid or export link.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("年度返点统计");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("按年月范围查询县级、省级代理销售金额，设置上年销售额、本年预期目标等");
        section.addLine("重新计算前，请先设置好返点计算年月范围");
        section.addLine("点击重新计算按钮，会按当前设置的返点计算年月范围重新计算");

        // The same option value is parsed below to fill the default search range.
        String value = Application.getBean(YearRebateRange.class).getValue(this);
        section.addLine("当前计算年月范围：%s", value);

        UISheetUrl urlSheet = new UISheetUrl(toolbar);
        //设置返点计算年月范围
        urlSheet.addUrl().setName("设置返点计算年月范围").setSite("FrmYearRebate.set");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("重新计算", "FrmYearRebate.compute");
        footer.addButton("保存", "javascript:updateData('FrmYearRebate.save')");

        // The buffer key matches the one compute writes to, which lets the recalculation notice
        // reach this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate")) {
            //顶部查询项
            jspPage.addScriptFile("js/ord/commission/FrmYearRebate.js");

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("FrmYearRebate").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            // 定制化客户查询模板
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("客户类别", "CusType_")));

            // For a stored value "202301-202312", arr has two parts, so ymFrom is 202301 and ymTo
            // is 202312. An empty value or one without exactly one dash leaves both as the current
            // year-month.
            String[] arr = value.split("-");
            String ymFrom = (new FastDate()).getYearMonth();
            String ymTo = (new FastDate()).getYearMonth();
            if (arr.length == 2) {
                ymFrom = arr[0];
                ymTo = arr[1];
            }
            //起始年月 valueId = "YMFrom"
            search.addBlock(style.getDate("起始年月", "YMFrom")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .required(true));
            // The default range is written into the search row that is later passed to the search
            // service.
            search.dataRow().setValue("YMFrom", ymFrom);

            //截止年月 valueId = "YMTo"
            search.addBlock(style.getDate("截止年月", "YMTo")
                    .setKind(DatetimeKindEnum.YearMonth)
                    .pattern("\\d{4}\\d{2}")
                    .placeholder("yyyyMM")
                    .required(true));
            search.dataRow().setValue("YMTo", ymTo);

            //客户
            search.addBlock(style.getCodeName("客户搜索", "CusCode_",
                    new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取客户"));
            search.loadConfig(this);
            // After the saved layout is loaded, the submitted criteria are read into the same data
            // row that the search service receives.
            search.readAll(getRequest(), "submit");

            // The search runs locally with the whole form row: YMFrom, YMTo, CusCode_ and
            // CusType_.
            ServiceSign svr = TradeServices.SvrYearRebate.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            new StringField(grid, "cusCode", "CusCode_");
            CusField col = new CusField(grid, "客户简称", "CusCode_", "CusName_");
            col.setShortName("");
            StringField col2 = new StringField(grid, "客户类别", "CusType_", 4);
            StringField col8 = new StringField(grid, "起始年月", "YMFrom_", 4);
            StringField col9 = new StringField(grid, "截止年月", "YMTo_", 4);
            // 上年销售、本年销售、扣点金额、本年目标、超出金额字段
            DoubleField col3 = new DoubleField(grid, "上年销售", "LastYearAmount_");
            // Only LastYearAmount_ and AmountTarget_ are editable. Each change calls compute() in
            // FrmYearRebate.js, and save later sends these values back together with the row keys
            // and OverAmount_.
            col3.getEditor().setOnUpdate("compute()");
            col3.setReadonly(false);
            DoubleField col4 = new DoubleField(grid, "本年销售", "Amount_");
            DoubleField col5 = new DoubleField(grid, "扣点金额", "RebateAmount_");
            DoubleField col6 = new DoubleField(grid, "本年目标", "AmountTarget_");
            col6.getEditor().setOnUpdate("compute()");
            col6.setReadonly(false);
            DoubleField col7 = new DoubleField(grid, "超出金额", "OverAmount_");
            // 明细
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's link carries that row's own customer and range, which detail reads back
            // under the same parameter names.
            opera.createUrl((ds, url) -> {
                url.setSite("FrmYearRebate.detail");
                url.putParam("cusCode", ds.getString("CusCode_"));
                url.putParam("ymFrom", ds.getString("YMFrom_"));
                url.putParam("ymTo", ds.getString("YMTo_"));
            });

            // On phones the columns are regrouped into stacked lines. The plain cusCode column is
            // not placed in any line there.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col, opera);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            // The export link reuses this search call's service id and export key, so export() can
            // rebuild the same result set in the Excel queue.
            UISheetExportUrl exportSheet = new UISheetExportUrl(toolbar);
            exportSheet.addUrl()
                    .setSite("FrmYearRebate.export")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is cleared after it is shown, so a refresh does not display it again.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name. The service and exportKey parameters come
     * from the link built in execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmYearRebate", "FrmYearRebate.export");
    }

    /**
     * Shows the stored range option for this corporation and, when the form is submitted,
     * validates and saves a new value.
     */
    public IPage set() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmVineOptions.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmYearRebate", "年度返点统计");
        header.setPageTitle("设置年月范围");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("设置客户年度销售统计计算年月范围");

        YearRebateRange option = Application.getBean(YearRebateRange.class);
        String code = option.getKey();
        String name = option.getTitle();

        // The option is looked up by corporation number and the option's key. On failure, the page
        // shows only the service message.
        ServiceSign svr = AdminServices.TAppVineOptions.getOptionValue.callRemote(
                new CenterToken(this), DataRow.of("CorpNo_", getCorpNo(), "Code_", code));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        UIFormVertical form = jspPage.createForm();
        form.setAction("FrmYearRebate.set");
        // Copying the returned row pre-fills Value_ with the currently stored range.
        form.current().copyValues(dataOut.current());
        new StringField(form, name, "Value_");
        form.readAll();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s')", form.getId()));
        // A non-empty "opera" parameter marks a submission; without it the page only displays the
        // current value.
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            String value = getRequest().getParameter("Value_");
            if (value == null || "".equals(value)) {
                jspPage.setMessage("计算年月范围不允许为空！");
                return jspPage;
            } else {
                // "202301-202312" passes. "202301" fails for lacking a dash, and "2023-01-12"
                // fails because it splits into three parts. "202301-" also fails, because split
                // drops the trailing empty part and leaves one element.
                if (!value.contains("-")) {
                    jspPage.setMessage("设置格式不正确！");
                    return jspPage;
                } else {
                    if (value.split("-").length != 2) {
                        jspPage.setMessage("设置格式不正确！");
                        return jspPage;
                    }
                }
            }
            // Name_ and Code_ come from the option bean, so the saved record keeps the same key
            // that getOptionValue reads.
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", this.getCorpNo());
            headIn.setValue("Code_", code);
            headIn.setValue("Name_", name);
            headIn.setValue("Value_", value);
            ServiceSign saveSvr = AdminServices.TAppVineOptions.saveOption.callRemote(
                    new CenterToken(this), headIn);
            if (saveSvr.isFail()) {
                jspPage.setMessage(saveSvr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage("设置成功！");
        }
        return jspPage;
    }

    /**
     * Queues the recalculation instead of computing here, and always redirects back to the main
     * page with a message in the shared buffer.
     */
    public IPage compute() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate")) {
            // 查询计算年月范围，如果未设置则显示提示并返回
            String value = Application.getBean(YearRebateRange.class)
                    .getValue(this);
            // Without a stored range nothing is queued; the user just sees the notice on the main
            // page.
            if (Utils.isEmpty(value)) {
                buff.setValue("msg", "提成计算年月还未维护，无法计算业务提成！");
                return new RedirectPage(this, "FrmYearRebate");
            }
            // 直接调用异步计算服务，并向用户提示消息，点击确定返回本页
            AsyncService svr = new AsyncService(this);
            svr.setSign(TradeServices.SvrTaskYearRebate.execute);
            // The whole range string, for example "202301-202312", is passed as YM_ rather than
            // being split here.
            svr.dataIn().head().setValue("YM_", value);
            svr.setSubject("返点客户年度销售统计");
            // exec only submits the task. The result is reported through message management, so
            // the redirect does not wait for the calculation.
            svr.exec();
            buff.setValue("msg", "您的重新计算请求已发送至服务器，可在消息管理查看执行结果，谢谢！");
            return new RedirectPage(this, "FrmYearRebate");
        }
    }

    // 保存
    public void save() throws IOException {
        // Called by the footer's updateData script rather than by page navigation, so it writes a
        // ResultMessage to the response instead of returning a page.
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty JSON payload leaves the data set at eof, and the request is refused without
        // calling the service.
        if (dataSet.eof()) {
            result.setMessage("未做任何改动，拒绝处理");
            getResponse().getWriter().print(result);
            return;
        }

        DataSet dataIn = new DataSet();
        dataSet.first();
        // Each posted row is copied into a new data set, keeping only the six fields the save
        // service needs.
        while (dataSet.fetch()) {
            dataIn.append();
            // CusCode_, YMFrom_ and YMTo_ identify the row. LastYearAmount_ and AmountTarget_ are
            // the edited inputs, and OverAmount_ is the value recalculated in the browser.
            dataIn.copyRecord(dataSet.current(), "LastYearAmount_", "AmountTarget_", "CusCode_", "YMFrom_", "YMTo_","OverAmount_");
        }
        ServiceSign svr = TradeServices.SvrYearRebate.save.callLocal(this, dataIn);
        // The result flag is set to true only on success; on failure only the service message is
        // set.
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage("保存成功");
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
    }

    // 明细
    public IPage detail() {
        // Lists the sales lines behind one customer and range, with totals and its own export.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmYearRebate", "年度返点统计");
        header.setPageTitle("明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询客户销售明细");

        // This buffer key is separate from the main page's, so messages for the two pages do not
        // mix.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmYearRebate.detail")) {
            // The names cusCode, ymFrom and ymTo match the parameters added by execute's row
            // links.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            // Looks up the customer's short name by cusCode through the batch entity cache, for
            // the help line only.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            section.addLine("客户：%s(%s)", cusName, cusCode);
            section.addLine("查询范围：%s-%s", ymFrom, ymTo);

            // The detail service receives the customer and range as given, with no format check
            // here.
            ServiceSign svr = TradeServices.SvrYearRebate.detail.callLocal(this,
                    DataRow.of("CusCode_", cusCode, "YMFrom_", ymFrom, "YMTo_", ymTo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, "单据编号", "TBNo_", "It_");
            DateField col2 = new DateField(grid, "单据日期", "TBDate_");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 3);
            DoubleField col5 = new DoubleField(grid, "数量", "Num_");
            DoubleField col6 = new DoubleField(grid, "单价", "OriUP_");
            DoubleField col7 = new DoubleField(grid, "金额", "OriAmount_");
            // 扣点金额
            DoubleField col8 = new DoubleField(grid, "扣点金额", "RebateAmount_");
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // 合计
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("OriAmount_", "RebateAmount_");
            sum.run();
            UISheetLine sumSheet = new UISheetLine(toolbar);
            sumSheet.setCaption("数据合计");
            new StrongItem(sumSheet).setName("销售金额").setValue(sum.getDouble("OriAmount_"));
            new StrongItem(sumSheet).setName("扣点金额").setValue(sum.getDouble("RebateAmount_"));

            // Works like the main export, but points at exportDetail so the queued export uses the
            // detail form's name.
            UISheetExportUrl exportSheet = new UISheetExportUrl(toolbar);
            exportSheet.addUrl()
                    .setSite("FrmYearRebate.exportDetail")
                    .setName("导出到Excel")
                    .putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then cleared from this page's buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the detail result under the detail form's name.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("FrmYearRebate.detail", "FrmYearRebate.exportDetail");
    }

    /**
     * Routes funcId to the default dispatch, which runs the public methods above, such as set,
     * compute, save and detail.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
