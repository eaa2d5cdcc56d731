package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.FrmUploadFile;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.custom.CustomServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.TBNoField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Webform(module = "TOrd", name = "销售单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.out.wholesale")
@Component
@Scope("prototype")
@LastModified(main = "张伟", name = "王芳", date = "2024-03-18")
public class TFrmTranBC extends CustomForm implements ShoppingForm {

    /**
     * 快递单搜索
     */
    public IPage searchLogistics() {
        // 设置一些基本资料
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("快递单搜索");
        // 添加右上按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可点击搜索框对快递单号进行查询");
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm, getUserCode(), "TFrmTranBC.searchLogistics")) {
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
            });
            // 生成搜索布署器
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranBC.searchLogistics")
                    .buffer(buff)
                    .dataRow(new DataRow())
                    .strict(false);
            // Extra conditions stay hidden on phones and are offered as optional on other clients,
            // each with its own saved template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(getClass().getSimpleName() + "_searchLogistics_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(getClass().getSimpleName() + "_searchLogistics_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 增加条件字段：快递单号
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString("快递单号", "FastMail_"), "MaxRecord_"));
            // The result cap is seeded to 500 before readAll, so a submitted value replaces it but
            // a first visit still limits the query.
            search.dataRow().setValue("MaxRecord_", 500);
            // 增加销售单号，默认为"BC*"
            search.addBlock(formStyle.getString("销售单号", "TBNo_"));
            // The defaults below are set before readAll, which lets submitted values override
            // them; "BC*" limits the search to sales bills by number prefix.
            search.dataRow().setValue("TBNo_", "BC*");
            // 加入起始日期，截止日期开关
            search.addBlock(formStyle.getDate("单号起始", "TBDate_From")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both dates default to today, so an unsubmitted first load shows only today's bills.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.addBlock(formStyle.getDate("单号截止", "TBDate_To")
                    .placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.dataRow().setValue("TBDate_To", new FastDate());
            // 增加查询字段：收货客户
            search.addBlock(formStyle.getCodeName("收货客户", "RecCode_",
                            new String[]{DialogConfig.showCusDialog()})
                    .placeholder("请点击获取收货客户"))
                    .display(display);
            // 物流公司
            search.addBlock(formStyle.getString("物流公司", "Logistics_")
                            .dialog(new String[]{DialogConfig.showLogisticsDialog()})
                            .placeholder("请选择物流公司"))
                    .display(display);
            // 加载条件配置
            search.loadConfig(this);
            // Values are only read from the request when "submit" is present, so buffered or
            // default values apply otherwise.
            search.readAll(getRequest(), "submit");
            // 调用服务
            ServiceSign svr = TradeServices.TAppTranBC.searchLogistics.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 查询结果输出
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.setDataSet(dataOut);
            // Rows are only split across three lines on phones; elsewhere the grid keeps its
            // default one-row layout of all columns, so a new column added above appears on the PC
            // view without further wiring.
            grid.setId("grid");
            // 序号
            AbstractField it = new ItField(grid);
            // 销售单号
            AbstractField col1 = new TBNoField(grid, "销售单号", "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, url) -> {
                url.setSite("TFrmTranBC.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });
            // 出货日期
            DateField col2 = new DateField(grid, "出货日期", "TBDate_");
            // 客户简称
            CusField col4 = new CusField(grid, "客户简称", "CusCode_", "CusName");
            col4.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("CusCode_"));
                url.putParam("url", getClass().getSimpleName() + ".searchLogistics");
            });
            // 收货客户
            CusField col5 = new CusField(grid, "收货客户", "RecCode_", "RecName");
            col5.createUrl((record, url) -> {
                url.setSite("CusInfo");
                url.putParam("code", record.getString("RecCode_"));
                url.putParam("url", getClass().getSimpleName() + ".searchLogistics");
            });
            //物流公司
            new StringField(grid, "物流公司", "Logistics_", 6);
            // 快递单号
            StringField col3 = new StringField(grid, "快递单号", "FastMail_", 6);
            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
            }
            // A message left in the buffer by another action is shown once and then cleared, so it
            // does not reappear on the next search.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 重取账面库存
     */
    public IPage updateStock() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // 输入定义
        try (TFrmTranBCRecord obj = new TFrmTranBCRecord(this);
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 取缓存中的销售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单！");
                // The message set on this dialog page is not carried by the redirect, so the
                // modify page does not show it; only values written to the buffer survive.
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 取dsBC的数据
            DataSet dsBC = obj.open(tbNo);
            // 判断选项的值
            boolean avaiStockOption = AvailableStockOption.isOn(this);
            // 把dsBC数据放入ds2
            DataSet ds2 = new DataSet();
            // The service is told which bill to update through the head row; the body rows carry
            // only part code and stock figure, matched back by PartCode_.
            ds2.head().setValue("TBNo_", tbNo);
            while (dsBC.fetch()) {
                ds2.append();
                ds2.setValue("PartCode_", dsBC.getString("PartCode_"));
                // 判断选项，有可用量
                if (avaiStockOption) {
                    // Available stock already has this bill's own quantity reserved against it, so
                    // Num_ is added back; otherwise re-saving the bill would count its own lines
                    // as unavailable and under-report stock by that amount.
                    ds2.setValue("CurStock_", GetStockDetail.getAvaiNum(this, dsBC.getString("PartCode_"),
                            dsBC.getString("CWCode_")) + dsBC.getDouble("Num_"));// 可用量＋本单数量
                } else {
                    // With the option off the book stock is used as is, because book stock is not
                    // reduced by an unposted bill and adding Num_ would double count it.
                    ds2.setValue("CurStock_", GetStockDetail.getStockNum(this, dsBC.getString("PartCode_"),
                            dsBC.getString("CWCode_")));
                }
            }
            // 调用服务更新库存
            ServiceSign svr2 = TradeServices.TAppTranBC.updateCurStock.callLocal(this, ds2);
            if (svr2.isFail()) {
                // Messages are written to the modify buffer because the redirect drops the current
                // page; the modify page reads and clears "msg" on its next render.
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            buff.setValue("msg", "重取账面库存已完成！");
        }
        return new RedirectPage(this, "TFrmTranBC.modify");
    }

    /**
     * 更新品名规格
     */
    public IPage updateDescSpec() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            // 取缓存中的销售单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage("缓存出错，找不到要修改的销售单！");
                return new RedirectPage(this, "TFrmTranBC.modify");
            }
            // 调用服务
            ServiceSign svr2 = TradeServices.TAppTranBC.updateDescSpec.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", "更新品名规格完成！");
            }
            return new RedirectPage(this, "TFrmTranBC.modify");
        }
    }

    /**
     * 对查询出来的销售单进行签核
     */
    public IPage check() {
        // Two buffers are kept: the modify-page buffer for messages shown after editing, and the
        // list-page buffer for the empty-number case that sends the user back to the list.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // A refusal ("0") needs a remark; any other isAgree value, including a missing one, is
            // treated as agreement further down.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 销售单号为空时返回列表页
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", "销售单号为空，无法执行此操作，请重新点击单号进入");
                return new RedirectPage(this, "TFrmTranBC");
            }
            // 传入的是一个DataSet
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                // Reusing a signature needs a number of days to keep it, so an empty expiration
                // time is rejected before the service is called.
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // Only an explicit "1" demands a signature; a missing isAgree passes this check
                // yet is still sent as agreement.
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // 调用服务
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBC.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // The flag tells the modify page that a workflow check just happened; messages for
            // failures go to the same buffer under "msg".
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 物流信息签核
     */
    public IPage checkLogistics() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranBC.modify")) {
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                return new RedirectPage(this, String.format("TFrmTranBC.selectLogistics?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // 传入的是一个DataSet
            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it);
            // Unlike check(), tbNo is not tested for emptiness here, so a request without flowTBNo
            // fails on substring rather than redirecting.
            dataIn.head().setValue("TB_", tbNo.substring(0, 2))
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark);
            // 调用服务
            ServiceSign svr = CustomServices.TApp131001.checkLogistics.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("TFrmTranBC.selectLogistics?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("msg", "签核处理完成！");
            return new RedirectPage(this, "TFrmTranBC.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 打印销售单条码标签
     */
    public void printBarCodeBC() throws IOException, DocumentException, WorkingException {
        String tbNo = getRequest().getParameter("tbNo");
        ServiceSign svr = TradeServices.TAppTranBC.GetReportData1.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();

        // The PDF is written straight to the response, so this action returns no page; a failed
        // data call raises WorkingException before any output starts.
        ExportPdf export = new ExportPdf(this, this.getResponse());
        // 指定报表模板
        export.setTemplateId("TranBCReportBarCode");
        export.getTemplate().setDataSet(dataOut);
        export.export();
    }

    /**
     * 上传附件FrmUploadFile
     */
    public IPage uploadFile() {
        // The upload helper is fetched as a bean per call and told the form id, so attachments
        // stay grouped under this form and permission checks use it.
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.addMenuPath("TOrd", "销售管理");
        build.addMenuPath("TFrmTranBC", "销售单");
        build.addMenuPath("TFrmTranBC.modify", "修改销售单");
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.execute();
    }

    /**
     * 上传
     */
    public IPage upload() throws IOException, FileUploadException {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.upload();
    }

    /**
     * 删除附件
     */
    public IPage deleteFile() {
        FrmUploadFile build = Application.getBean(this, FrmUploadFile.class);
        build.setFormId("TFrmTranBC");
        //开启权限验证
        build.enableSecurity(true);
        return build.deleteFile();
    }

    /**
     * 批量导入物流信息
     */
    public IPage importExcel_212025() throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // 设置一些基本资料
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranBC", "销售单");
        header.setPageTitle("Excel导入");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");

        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // 添加右上按钮
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：请下载模板填写正确的销售单号及物流信息后导入系统");

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });
        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranBC.importExcel_212025");
            imp.init();

            // The two hidden flags are mutually exclusive in practice: a template download writes
            // straight to the response, so null is returned and no page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 解析文件
                DataSet dataSet = imp.dataSet();
                // An empty list of uploaded files means nothing was chosen; each uploaded file is
                // otherwise imported and posted on its own.
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        this.excelAppend(data, form);
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form)
                    .setText(String.format("<p>%s</p>", String.format("第%d行第%d列：%s", err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * 调用服务端导入物流信息
     */
    private void excelAppend(DataSet data, UIForm form) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, WorkingException {
        DataSet dataIn = new DataSet();
        // The cursor is reset so every row is copied even if the reader left it past the start.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }
        ServiceSign svr = TradeServices.TAppTranBC.importLogisticsInfo.callLocal(this, dataIn);
        if (svr.isFail()) {
            // Throwing stops the remaining files from importing; rows already accepted by earlier
            // calls are not rolled back here.
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }
}
