/*
 * Retail bill pages built on the checkout form. execute lists bills and links each one to modify.
 * modify optionally copies a ticket, builds the document page, and copies its tbNo into the
 * checkout buffer. selectLogistics, batchDiscount and importTranSP each read tbNo from the
 * TFrmTranBE.modify buffer, load the bill through TFrmTranBERecord, change it, save it with
 * modify, and redirect back to modify with a note under msg.
 */
package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ITBConfig;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TicketFactory;
import site.obvoro.common.crm.ui.VipField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.StatusField;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

/**
 * 零售单：单据页面由 TFrmTranBE_modify_document 建立；保存、删除、结账、扫码、打印等与收银台（FrmTranCheckoutBE）
 * 同为零售单（TAppTranBE）的功能由其承担。本页面的当前单据记于缓存 TFrmTranBE.modify，打开时亦成为收银台的当前单据，
 * 以便共用的功能处理本单
 */
@Webform(module = "TRetail", name = "零售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.retail")
@Component
@Scope("prototype")
public class TFrmTranBE extends FrmTranCheckoutBE {

    // 零售单查询：单号连往 TFrmTranBE.modify
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.getHeader().setPageTitle("零售单");
        jspPage.getFooter().addButton("增加", "TFrmTranBE.appendStep1");
        // Search values live in a per-user buffer named TFrmTranBE; try-with-resources closes it
        // before the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBE").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            // The defaults (500 records, today as both dates, status "-2") are set before
            // loadConfig and readAll run, so those later steps act on top of them.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getDateRange("单据日期", "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd"));
            search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole form row is passed as the search condition. On failure the message is
            // shown and the page returns without a grid.
            ServiceSign svr = TradeServices.TAppTranBE.search.callLocal(this, search.dataRow());
            if (svr.isFail(jspPage::setMessage))
                return jspPage;
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            new ItField(grid);
            // Each bill number links to TFrmTranBE.modify with its tbNo, the entry point of the
            // edit page.
            new TBNoField(grid, "零售单号", "TBNo_", "Status_").createUrl((record, url) -> {
                url.setSite("TFrmTranBE.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            new DateField(grid, "单据日期", "TBDate_");
            new VipField(grid, "会员", "CardNo_", "CardName_");
            new DoubleField(grid, "金额", "TOriAmount_", 4);
            new StringField(grid, "备注", "Remark_", 6);
        }
        return jspPage;
    }

    @Override
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", "零售单");

        String ticket = getRequest().getParameter("ticket");
        // Only ticket=1 triggers the copy. It runs before the document is built, so the built page
        // loads the bill after the copy.
        if ("1".equals(ticket)) {
            try {
                String tbNo = getRequest().getParameter("tbNo");
                TicketFactory.copyTicket(this, getCorpNo(), "TAppTranBE.copyTicket", TBType.BE.name(), tbNo);
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }

        TFrmTranBE_modify_document build = new TFrmTranBE_modify_document(this, jspPage);
        // These three service names wire download, save and status change of the document to the
        // retail bill service.
        build.setServiceDownload("TAppTranBE.download");
        build.setServiceModify("TAppTranBE.modify");
        build.setServiceUpdateStatus("TAppTranBE.update_status");
        // The document is built first, and the buffer copy below comes after it.
        IPage page = build.execute();
        // Two buffers are opened: this page's TFrmTranBE.modify buffer and the parent's buffer
        // named by super.getOwnerPage(). tbNo is copied from the first to the second.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getOwnerPage());
             MemoryBuffer buffCheckout = new MemoryBuffer(BufferType.getUserForm, getUserCode(), super.getOwnerPage())) {
            buffCheckout.setValue("tbNo", buff.getString("tbNo"));
        }
        return page;
    }

    @Override
    protected String getOwnerPage() {
        // This name matches the literal TFrmTranBE.modify used by selectLogistics, batchDiscount
        // and importTranSP, so all of them share one buffer.
        return "TFrmTranBE.modify";
    }

    @Override
    protected ITBConfig getShopTB() {
        // Marks the bills handled here as type BE.
        return TBType.BE;
    }

    // 修改物流信息
    public IPage selectLogistics() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "修改零售单");
        header.setPageTitle("修改物流信息");

        UIFooter footer = jspPage.getFooter();
        UISheetHelp section = new UISheetHelp(jspPage.getToolBar(this));
        section.addLine("请依照实际的物流信息填写，若没有物流，此项可不填写，不影响单据的使用！");

        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            // tbNo comes from the modify page's buffer. If it is empty, stopRun throws
            // DataValidateException and the page is not built.
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun("缓存出错，找不到要修改的零售单单号！", "".equals(tbNo));

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBE.selectLogistics");
            search.setId("modify");

            // open loads the bill, and its head row becomes the form record, so the fields show
            // the stored logistics values.
            DataRow headBE = obj.open(tbNo).head();
            search.setRecord(headBE);
            // Any status other than 0 makes every field read-only and refuses a save below. For
            // example, Status_ 1 blocks editing.
            boolean readonly = headBE.getInt("Status_") != 0;

            StringField fdLogistics = new StringField(search, "物流公司", "Logistics_");
            fdLogistics.setDialog("showLogisticsDialog").setReadonly(readonly);
            fdLogistics.setPlaceholder("请选择合适的物流公司");
            new StringField(search, "运单号码", "FastMail_").setReadonly(readonly);
            new StringField(search, "收货人员", "Contact_").setReadonly(readonly);
            new StringField(search, "联系电话", "Mobile_").setReadonly(readonly);
            new StringField(search, "收货地址", "Address_").setReadonly(readonly);
            // readAll runs after the fields are declared, so submitted values land in the form
            // row.
            search.readAll();

            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", search.getId()));
            // Without opera=modify the method only displays the form; the save path runs only on
            // submission.
            if ("modify".equals(getRequest().getParameter("opera"))) {
                if (readonly) {
                    jspPage.setMessage(String.format("当前零售单【%s】不是草稿状态，不允许做任何修改！", tbNo));
                    return jspPage;
                }
                // The submitted form values overwrite the head row, and obj.modify then saves the
                // bill.
                headBE.copyValues(search.current());
                if (!obj.modify()) {
                    jspPage.setMessage(obj.getMessage());
                    return jspPage;
                }
                // The note is stored in the buffer before redirecting, so it is available to the
                // page redirected to.
                buff.setValue("msg", "物流信息修改成功，请您注意核查！");
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
        }
        return jspPage;
    }

    // 本单批次打折：未赠送且有零售价的商品统一按所给折数计价
    public IPage batchDiscount() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBE", "零售单");
        header.addLeftMenu("TFrmTranBE.modify", "修改零售单");
        header.setPageTitle("零售单批次打折");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify");
             TFrmTranBERecord obj = new TFrmTranBERecord(this)) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranBE.batchDiscount");
            search.setId("batch");
            jspPage.getFooter().addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // The tbNo check comes after the form and save button are set up, so an empty buffer
            // still returns a page with a message.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的零售单单号！");
                return jspPage;
            }
            DataSet dsBE = obj.open(tbNo);
            double totalNum = 0;
            double totalAmount = 0;
            // The totals use OriUP_. For example, rows with Num_ 2 at 10 and Num_ 1 at 5 give 3 in
            // total and 25 as the amount.
            while (dsBE.fetch()) {
                totalNum += dsBE.getDouble("Num_");
                totalAmount += dsBE.getDouble("Num_") * dsBE.getDouble("OriUP_");
            }
            DoubleField fdNum = new DoubleField(search, "数量合计", "TNum_");
            search.current().setValue(fdNum.getField(), totalNum);
            fdNum.setReadonly(true);
            DoubleField fdAmount = new DoubleField(search, "商品金额", "totalAmount");
            search.current().setValue(fdAmount.getField(), totalAmount);
            fdAmount.setReadonly(true);
            DoubleField fdDiscount = new DoubleField(search, "统一折扣", "discount");
            fdDiscount.setAutofocus(true);
            fdDiscount.setPlaceholder("请输入正确的折数");
            // afterToriAmout is a form field that the server-side code below never reads.
            new DoubleField(search, "折后金额", "afterToriAmout");

            jspPage.addScriptFile("js/retail/TFrmTranBE_batchDiscount.js");
            // The script receives the bill's Status_, runs compute, and then selects the discount
            // input.
            jspPage.addScriptCode(html -> {
                html.println("page_main('%s');", dsBE.head().getInt("Status_"));
                html.println("compute();");
                html.println("$('#%s').select();", fdDiscount.getField());
            });
            search.readAll();
            new UISheetHelp(jspPage.getToolBar(this)).addLine("备注：若商品不允许打折，统一打折将对该商品无效！");

            // Without opera the page is only displayed; totals are shown and nothing is saved.
            if (Utils.isEmpty(getRequest().getParameter("opera"))) {
                return jspPage;
            }
            double discount = fdDiscount.getDouble();
            // A zero discount is refused before any row changes, since it would price every
            // discountable row at zero.
            if (discount == 0) {
                jspPage.setMessage("统一折数不允许为零！");
                return jspPage;
            }
            // first() moves back to the start of the dataset that the totals loop walked through.
            dsBE.first();
            while (dsBE.fetch()) {
                // Free items, items without a retail price, and items with AllowDiscount_ 0 keep
                // their prices.
                if (dsBE.getBoolean("IsFree_") || dsBE.getDouble("GoodUP_") == 0 || dsBE.getInt("AllowDiscount_") == 0) {
                    continue;
                }
                dsBE.setValue("Discount_", discount);
                // The entered value is used as a multiplier: GoodUP_ 100, discount 0.8 and Num_ 3
                // give OriUP_ 80 and OriAmount_ 240.
                dsBE.setValue("OriUP_", dsBE.getDouble("GoodUP_") * discount);
                dsBE.setValue("OriAmount_", Utils.roundTo(dsBE.getDouble("OriUP_") * dsBE.getDouble("Num_"), -2));
            }
            // All changed rows are saved together; on failure the service message is shown and
            // there is no redirect.
            if (!obj.modify()) {
                jspPage.setMessage(obj.getMessage());
                return jspPage;
            }
            buff.setValue("msg", "批次打折成功！");
            return new RedirectPage(this, "TFrmTranBE.modify");
        }
    }

    // 从促销包导入明细
    public IPage importTranSP() throws WorkingException {
        try (TFrmTranBERecord obj = new TFrmTranBERecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBE.modify")) {
            String tbNo = buff.getString("tbNo");
            String spNo = getRequest().getParameter("SPNo_");
            // A missing tbNo is reported ahead of a missing package number when both are absent.
            if (Utils.isEmpty(tbNo) || Utils.isEmpty(spNo)) {
                buff.setValue("msg", Utils.isEmpty(tbNo) ? "缓存出错，找不到要修改的零售单单号" : "促销包不允许为空");
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
            // The promotion package is downloaded by its number. A failed download is reported
            // through msg before the bill is opened.
            ServiceSign svr = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", spNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranBE.modify");
            }
            DataSet dsSP = svr.dataOut();
            DataSet dsBE = obj.open(tbNo);
            // The corp option is read once and passed to every copy call.
            boolean cwctrl = EnableTranDetailCW.isOn(this);
            while (dsSP.fetch()) {
                // Each package line is copied into the bill by the inherited copySPtoBE, keyed by
                // its PartCode_.
                copySPtoBE(dsSP.current(), dsBE, dsSP.getString("PartCode_"), cwctrl, false);
            }
            // The bill is saved once after all lines are copied. msg gets either the completion
            // note or the save error.
            buff.setValue("msg", obj.modify() ? "促销包导入完成" : obj.getMessage());
            return new RedirectPage(this, "TFrmTranBE.modify");
        }
    }
}
