package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.lang.reflect.InvocationTargetException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableTranDetailCW;
import site.obvoro.common.admin.options.corp.EnableWorkFlowSign;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.price.GetCusProductPrice;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 处理销售订单的窗体
 *
 */
@Webform(module = "TOrd", name = "销售订单", group = MenuGroupEnum.日常操作)
@Permission("sell.order.wholesale")
@Component
@Scope("prototype")
@LastModified(name = "李明", date = "2024-04-09")
public class TFrmTranOD extends CustomForm implements ShoppingForm {

    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });
        // 传入参数
        String tbNo = getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage("调用错误，必须传入订单单号！");
            return jspPage;
        }
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            jspPage.setMessage("暂无签核记录");
            return jspPage;
        }
        // 呈现详细内容
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption("签核信息");
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format("订单单号：%s", tbNo));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format("备注：%s", cdsTranH.getString("Remark_")));
        // 签核历程记录
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>签核记录：");
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            // 输入参数
            String remark = getRequest().getParameter("flowRemark");
            String isAgree = getRequest().getParameter("isAgree");
            String tbNo = getRequest().getParameter("flowTBNo");
            String it = getRequest().getParameter("flowIt");

            // 如果是拒签，没有填写备注，则返回
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", "请输入拒签备注！");
                // 再次进入修改页
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree)).setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", "勾选重复使用签名，使用天数不能为空！");
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", "签名不允许为空！");
                    return new RedirectPage(this,
                            String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }
            // 签核
            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // 再次进入修改页
                return new RedirectPage(this,
                        String.format("TFrmTranOD.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "TFrmTranOD.modify?tbNo=" + tbNo);
        }
    }

    // 导入excel
    public IPage importExcel() throws InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranOD.modify", "修改销售订单");
        header.setPageTitle("导入资料");
        // 工具及帮助
        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine("注：导入销售订单一次不能超过500笔，若是赠品，则在赠品栏填yes！");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("tbNo", getRequest().getParameter("tbNo"));

        new UIText(form)
                .setText("<p style=\"margin:1em 0 0 1em;\">请选择要上传的excel文件：</p>");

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

        jspPage.addScriptCode((html) -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('button[name=%s]').click(function(){", btn2.getId());
            html.println(" showMsg('系统正在导入...');");
            html.println("});");

        });

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import_181029");
            } else {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import");
            }
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            // 导入处理
            if (!"true".equals(imp.dataSet().head().getString("importFile"))) {
                return jspPage;
            }
            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import_181029");
            } else {
                imp.setTemplateId(TFrmTranOD.class.getSimpleName() + ".import");
            }
            DataSet dataSet = imp.dataSet();
            // 检查是否导入到预指定的订单
            String tbNo = imp.dataSet().head().getString("tbNo");
            if (dataSet.eof()) {
                jspPage.setMessage("请先选择需要导入的文件！");
                return jspPage;
            }

            DataSet data = imp.readFileData(dataSet.current());
            // 修改商品编号oldbarcode换成code
            DataSet partData = PdmServices.TAppPartInfo.searchByOldBarCodeOrCodes.callLocal(this, data)
                    .getDataOutElseThrow();
            for (DataRow dataRow : data) {
                if (!partData.locate("OldBarcode_", dataRow.getString("PartCode_"))
                        && (!partData.locate("Code_", dataRow.getString("PartCode_")))) {
                    throw new DataValidateException(
                            String.format("商品编号 %s 没有找到，请确认", dataRow.getString("PartCode_")));
                } else {
                    dataRow.setValue("PartCode_", partData.getString("Code_"));
                }
            }

            // 设置不同品牌的模板
            if ("181029".equals(getCorpNo()) || "222012".equals(getCorpNo())) {
                excelAppend_181029(data, tbNo);
            } else {
                excelAppend(data, tbNo);
            }
            return new RedirectPage(this, "TFrmTranOD.modify");
        } catch (ColumnValidateException err) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(
                    String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage()))));
            return jspPage;
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
            return jspPage;
        }
    }

    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 获取客户单价，根据客户币种转换
    public IPage getCusOriUP() throws PartNotFindException, SupNotFindException, CusNotFindException, WorkingException, DataValidateException {
        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        double oriUP = Utils.strToDoubleDef(getRequest().getParameter("oriUP"), 0);
        double num = Utils.strToDoubleDef(getRequest().getParameter("num"), 0);
        String currency = getRequest().getParameter("currency");
        String defCurrency = getRequest().getParameter("defCurrency");
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");

        // 获取客户group
        var cusInfo = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).get();
        var commonCusCode = (String) cusInfo.getCommonCusCode_();
        if (Utils.isEmpty(commonCusCode)) {
            commonCusCode = cusCode;
        }

        var price = new GetCusProductPrice(this, cusCode, commonCusCode);
        price.prepare(partCode);

        var productPrice = price.of(partCode);

        double value = 0;

        if (isOrderMenu && currency != null && !"".equals(currency) && defCurrency != null && !"".equals(defCurrency)
                && !currency.equals(defCurrency)) {
            value = productPrice.orGetCCPrice(currency, num).orGetCommonCCPrice(currency, num).get();
        } else {
            value = productPrice.orGetCCPrice(num).orGetCommonCCPrice(num).orGetLastPrice().
                    orGetBasePrice().orElse(oriUP);
        }

        return new JsonPage(this).setData(value);
    }

    // 将Excel中的商品追加到订单明细
    private void excelAppend(DataSet dataSet, String tbNo) throws WorkingException, DataValidateException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                TFrmTranOD.class.getSimpleName() + ".modify")) {
            TFrmTranODRecord obj = new TFrmTranODRecord(this);
            try {
                var dataOD = obj.open(tbNo);
                if (!dataOD.eof()) {
                    throw new WorkingException(String.format("单据 %s 已存在商品，不允许导入！", tbNo));
                }
                String cusCode = dataOD.head().getString("CusCode_");
                boolean cwCtrl = EnableTranDetailCW.isOn(this);
                dataSet.first();
                while (dataSet.fetch()) {
                    String partCode = dataSet.getString("PartCode_");
                    if (Utils.isEmpty(partCode)) {
                        throw new DataValidateException("商品编号不允许为空，不允许导入，请检查Excel！");
                    }
                    ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                            DataRow.of("Code_", partCode, "CusCode_", cusCode));
                    if (svr.isFail()) {
                        throw new WorkingException(svr.message());
                    }
                    boolean spareStatus = "yes".equals(dataSet.getString("IsFree_"));
                    double num = dataSet.getDouble("Num_");
                    double oriUP = dataSet.getDouble("OriUP_");
                    if (num <= 0) {
                        throw new DataValidateException("excel中存在数量小于或等于0的商品，不允许导入！");
                    }
                    if (oriUP <= 0) {
                        throw new DataValidateException("excel中存在单价小于或等于0得商品，不允许导入！");
                    }
                    DataSet data = svr.dataOut();
                    if (data.eof()) {
                        throw new WorkingException(String.format("未找到商品编号 %s 的对应信息，请检查是否已停用！", partCode));
                    }
                    if (dataOD.locate("PartCode_;IsFree_;SPNo_", partCode, spareStatus, "")) {
                        dataOD.setValue("Num_", dataOD.getDouble("Num_") + num);
                    } else {
                        dataOD.append();
                        dataOD.copyRecord(data.current(),
                                new String[] { "GoodUP_", "Desc_", "Spec_", "OriUP_", "Unit_", "Rate1_", "UPControl_" });
                        dataOD.setValue("OriUP_", oriUP);
                        // 折扣等于原单价除以单价
                        if (dataOD.getDouble("OriUP_") == 0 || dataOD.getDouble("GoodUP_") == 0) {
                            dataOD.setValue("Discount_", 1);
                        } else {
                            dataOD.setValue("Discount_", Utils.formatFloat("0.##",
                                    dataOD.getDouble("OriUP_") / dataOD.getDouble("GoodUP_")));
                        }
                        dataOD.setValue("Num_", num);
                        dataOD.setValue("MakeNum_", 0);
                        dataOD.setValue("InNum_", 0);
                        dataOD.setValue("CorpNo_", dataOD.head().getString("CorpNo_"));
                        dataOD.setValue("It_", dataOD.recNo());
                        dataOD.setValue("TBNo_", tbNo);
                        dataOD.setValue("PartCode_", partCode);
                        // 是否启动仓库与订单细单关联
                        if (cwCtrl) {
                            dataOD.setValue("CWCode_", data.getString("CWCode_"));
                        } else {
                            dataOD.setValue("CWCode_", dataOD.head().getString("WHCode_"));
                        }
                        dataOD.setValue("Final_", false);
                        dataOD.setValue("IsFree_", spareStatus);
                        dataOD.setValue("OutDate_", dataOD.head().getFastDate("TBDate_").inc(Datetime.DateType.Day, 3));
                        dataOD.setValue("CurStock_", data.getDouble("Stock_"));
                        dataOD.setValue("Remark_", dataSet.getString("Remark_"));
                    }
                    if (dataOD.getDouble("Rate1_") == 0) {
                        dataOD.setValue("Rate1_", 1);
                    }
                    dataOD.setValue("Num1_", dataOD.getDouble("Num_") / dataOD.getDouble("Rate1_"));
                    dataOD.setValue("SpareNum_", spareStatus ? dataOD.getDouble("Num_") : 0);
                    if (dataOD.getBoolean("IsFree_")) {
                        dataOD.setValue("OriAmount_", 0);
                    } else {
                        dataOD.setValue("OriAmount_", dataOD.getDouble("OriUP_") * dataOD.getDouble("Num_"));
                    }
                }
                if (!obj.modify()) {
                    throw new WorkingException(obj.getMessage());
                }
                buff.setValue("msg", "添加成功！");
                Application.getBean(this, ShoppingImpl.class).write(TBType.OD, tbNo, dataOD.size());
            } finally {
                obj.close();
            }
        }
    }


}
