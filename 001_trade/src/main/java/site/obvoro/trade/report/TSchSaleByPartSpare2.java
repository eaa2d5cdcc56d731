/*
 * Builds a retail gift report: the gift lines sold in a date range, optionally narrowed by brand
 * and by a product class path. execute reads the search form and splits the chosen class path into
 * up to three class levels. It then calls the spare-part sales analysis service and shows the rows
 * in a grid whose layout depends on whether the client is a phone. The page also shows totals of
 * gift quantity and amount, a link to setCustomGrid for choosing the desktop columns, and a link
 * to exportExcel carrying the service id and export key of this query. A per-user memory buffer
 * named after the form holds the search values and a message that is shown only once.
 */
package site.obvoro.trade.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBLinkField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TRetail", name = "零售赠送统计", group = MenuGroupEnum.选购菜单)
@Permission("sell.report.total")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TSchSaleByPartSpare2 extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("零售赠送统计");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("零售赠送统计");

        // The buffer is keyed by the user code and this form's name, so each user keeps their own
        // search values; try-with-resources closes it on every exit, including the early return
        // when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TSchSaleByPartSpare2")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });

            // 搜索
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Seeds the form with the first day of the current month and today's date, so a first
            // visit searches month-to-date.
            dataIn.setValue("TBDate_From", new Datetime().toMonthBof())
                    .setValue("TBDate_To", new Datetime().getDate());
            search.action("TSchSaleByPartSpare2")
                    .buffer(buff)
                    .dataRow(dataIn)
                    .strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog())
            ));
            // The date range is required and each end must match four digits, dash, two digits,
            // dash, two digits, for example 2024-03-01 but not 2024-3-1.
            search.addBlock(formStyle.getDateRange("日期范围", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .patten("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)
            );
            // The class field is read-only and is filled by the class dialog; its value is a path
            // of levels joined by "->", which the query step below splits apart.
            search.addBlock(formStyle.getString("商品类别", "PartClass_").placeholder("请点击选择大类")
                    .dialog("showProductClassDialog")
                    .readonly(true)
            );
            search.loadConfig(this);
            // Fills search.dataRow from the request; every later read of the form values depends
            // on this running after the blocks are added and the config is loaded.
            search.readAll(getRequest(), "submit");

            // 业务获取
            DataRow headIn = new DataRow();
            // Copies every search value into the service input, then forces TB to the BE type so
            // the service always gets the same document type whatever the form holds.
            headIn.copyValues(search.dataRow());
            headIn.setValue("TB", TBType.BE.name());
            // Example: "A->B->C" sets Class1_=A, Class2_=B and Class3_=C, while "A->B" sets only
            // the first two; an empty string splits into one empty element, so Class1_ is then set
            // to an empty string.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // On failure the page shows the service message and returns at once, without a grid,
            // totals or export link.
            ServiceSign svr = TradeServices.TAppCurrentSaleAnalyse.download_BySparePart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = new DataGrid(jspPage.getContent());
            grid.setDataSet(dataOut);
            grid.setId("grid");
            jspPage.add("grid", grid);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, "日期", "TBDate_");
            TBLinkField col2 = new TBLinkField(grid, "单号", "TBNo_");
            AbstractField col3 = new VipField(grid, "会员", "VipCode_", "VipName_");
            DescSpecField col4 = new DescSpecField(grid, "品名规格", "PartCode_");
            // An empty short name keeps the product column without a short label.
            col4.setShortName("");
            StringField col5 = new StringField(grid, "单位", "Unit_", 2);
            DoubleField col6 = new DoubleField(grid, "赠品数量", "SpareNum_", 3);
            DoubleField col7 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col8 = new DoubleField(grid, "金额", "Amount_", 3);
            StringField col9 = new StringField(grid, "品牌", "Brand_", 8);
            StringField col10 = new StringField(grid, "商品类别", "PartClass", 12);
            StringField col11 = new StringField(grid, "商品编号", "PartCode_", 6);
            StringField col12 = new StringField(grid, "赠送备注", "Remark_", 12);

            // On a phone each record is laid out as stacked lines: item number with product, then
            // pairs of fields as small tables; an empty result also gets a no-data notice above
            // the grid.
            if (getClient().isPhone()) {
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            } else {
                // On other clients the brand, class, product code and remark columns are handed to
                // GridColumnsManager. It loads the user's saved column layout under the same key
                // that setCustomGrid uses as its owner page, so both must stay in step.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                var gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TSchSaleByPartSpare2", items, true);
            }

            UISheetLine line = new UISheetLine(toolbar);
            line.setCaption("数据合计");
            // SumRecord adds up the listed fields over every row of the result; for example, rows
            // with gift quantities 2 and 3 and amounts 10 and 15 give totals of 5 and 25.
            SumRecord sum = new SumRecord(dataOut);
            sum.addField("SpareNum_", "Amount_");
            sum.run();
            new StrongItem(line).setName("数量").setValue(sum.getDouble("SpareNum_"));
            new StrongItem(line).setName("金额").setValue(sum.getDouble("Amount_"));

            UISheetUrl url = new UISheetUrl(toolbar);
            url.addUrl().setName("表格自定义").setSite("TSchSaleByPartSpare2.setCustomGrid");
            UISheetExportUrl exportUrl = new UISheetExportUrl(toolbar);
            UrlRecord urlExport = exportUrl.addUrl();
            urlExport.setName("导出到文件");
            urlExport.setSite("TSchSaleByPartSpare2.exportExcel");
            // The service id and export key tie the export request to the query that produced this
            // page.
            urlExport.putParam("service", svr.id());
            urlExport.putParam("exportKey", svr.getExportKey());
            // A message left in the buffer by an earlier action is shown once and then cleared, so
            // it does not appear again on the next load.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Queues an Excel export for this form's data, using the form name and this action as keys.
     */
    public IPage exportExcel() throws WorkingException {
        return new ExportExcelQueue(this).export("TSchSaleByPartSpare2", "TSchSaleByPartSpare2.exportExcel");
    }

    /**
     * Opens the column customization page for this report, with a menu path back to the retail
     * module and this report, and with the owner page set to the key that execute loads the layout
     * from.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TRetail", "零售管理");
        page.addMenuPath("TSchSaleByPartSpare2", "零售赠品统计");
        page.setOwnerPage("TSchSaleByPartSpare2");
        page.setAction("TSchSaleByPartSpare2.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Passes every function name to the base class's default handler.
     */
    @Override
    public String _call(String func) throws Exception {
        return super.callDefault(func);
    }

}
