/*
 * Builds a customer sales statistics report. A search form (start and end year-month, an optional
 * currency, and a flag to group by product class) is filled from defaults, saved config and the
 * request, with a per-user memory buffer attached. Its row is sent to a local trade service, and
 * the returned dataset is shown in a grid with a totals bar and an Excel export link. The export
 * method queues an Excel job, and the link built in execute carries the service id and export key
 * that tie that job to this result.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Registered as a management report under the TOrd module and guarded by the sell.report.total
 * permission; prototype scope gives each lookup its own instance.
 */
@Webform(module = "TOrd", name = "客户销售统计", group = MenuGroupEnum.管理报表)
@Permission("sell.report.total")
@Component
@Scope("prototype")
public class FrmCusSaleStatistics extends CustomForm {
    /**
     * Supplies the currency choices and the default currency, used only when the currency rate
     * menu is available.
     */
    @Autowired
    public CurrencyRate currencyRate;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolBar = jspPage.getToolBar();
        // The buffer is keyed by buffer type, user code and form name, so each user gets a
        // separate slot; try-with-resources closes it even when a failure message is returned
        // early.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmCusSaleStatistics")) {

            // 创建搜索表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // 当前年月
            String ym = new FastDate().getYearMonth();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString("起始年月", "StartDate_")));
            // Both ends of the range default to the current year-month, so an empty search covers
            // just this month, e.g. start and end both set to the same month.
            search.dataRow().setValue("StartDate_", ym);
            search.addBlock(style.getString("截止年月", "EndDate_"));
            search.dataRow().setValue("EndDate_", ym);
            // When the FrmCurrencyRate menu is not in the order menu, no Currency_ field is added
            // or sent to the service.
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                search.addBlock(style.getString("币别", "Currency_").toMap(
                        currencyRate.getCurrencyMap(this)));
                search.dataRow().setValue("Currency_",
                        currencyRate.getDefaultCurrency(this));
            }
            search.addBlock(style.getBoolean("按商品大类分组", "addClass1"));

            // This runs after the defaults are set, so config and the request values read next are
            // applied on top of the current-month defaults.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The flag also shapes the grid: grouping adds the Class1_ column and drops the
            // QKAmount_ debt column.
            boolean addClass1 = search.dataRow().getBoolean("addClass1");

            // 调用服务
            ServiceSign svr = TradeServices.SvrCusSaleStatistics.search.callLocal(this,
                    search.dataRow());
            // On failure the service message is returned as the page, and no grid or totals are
            // built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            // 创建数据表格 显示检索结果
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField itField = new ItField(grid);
            CusField col1 = new CusField(grid, "客户简称", "Code_", "ShortName_");
            // col2 and col11 are only created in one branch each, so either may be null when the
            // phone layout below uses them.
            AbstractField col2 = null;
            if (addClass1) {
                col2 = new StringField(grid, "商品大类", "Class1_", 4);
            }
            DoubleField col3 = new DoubleField(grid, "接单数量", "ODNum_");
            StringField col4 = new StringField(grid, "接单数量占比", "ODNumPrecent_", 4);
            DoubleField col5 = new DoubleField(grid, "接单金额", "ODAmount_");
            StringField col6 = new StringField(grid, "接单金额占比", "ODAmountPrecent_", 4);
            DoubleField col7 = new DoubleField(grid, "出货数量", "BCNum_");
            StringField col8 = new StringField(grid, "出货数量占比", "BCNumPrecent_", 4);
            DoubleField col9 = new DoubleField(grid, "出货金额", "BCAmount_");
            StringField col10 = new StringField(grid, "出货金额占比", "BCAmountPrecent_", 4);
            DoubleField col11 = null;
            if (!addClass1) {
                col11 = new DoubleField(grid, "欠款金额", "QKAmount_");
            }
            // Totals are summed over every row of dataOut, and QKAmount_ is summed even when its
            // grid column is hidden.
            SumRecord sr = new SumRecord(dataOut)
                    .addField("ODNum_", "ODAmount_", "BCNum_", "BCAmount_", "QKAmount_").run();
            // 数据合计
            {
                UISheetLine section = new UISheetLine(toolBar);
                section.setCaption("数据合计");

                new StrongItem(section).setName("接单数量").setValue(sr.getDouble("ODNum_"));
                new StrongItem(section).setName("接单金额").setValue(sr.getDouble("ODAmount_"))
                        .setUnit("万元");
                new StrongItem(section).setName("出货数量").setValue(sr.getDouble("BCNum_"));
                new StrongItem(section).setName("出货金额").setValue(sr.getDouble("BCAmount_"))
                        .setUnit("万元");
                new StrongItem(section).setName("欠款金额").setValue(sr.getDouble("QKAmount_"))
                        .setUnit("万元");
            }
            // 导出
            {
                UISheetExportUrl section = new UISheetExportUrl(toolBar);
                // The export key and service id link the export request back to the result of this
                // search.
                section.addUrl().setSite("FrmCusSaleStatistics.export")
                        .setName("导出到Excel")
                        .putParam("service", svr.id())
                        .putParam("exportKey", svr.getExportKey());
            }
            // On phones, fields are laid out two per line in table rows; other devices keep the
            // grid's default column layout.
            if (this.isPhone()) {
                grid.addLine().addItem(itField, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this form's name, with FrmCusSaleStatistics.export as the
     * export entry.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmCusSaleStatistics", "FrmCusSaleStatistics.export");
    }

    /**
     * Function codes are passed straight to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
