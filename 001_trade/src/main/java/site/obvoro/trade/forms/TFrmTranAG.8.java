package site.obvoro.trade.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.mvc.IMenuBar;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.EnableMultiUnitQuotePriceCC;
import site.obvoro.common.admin.options.user.AllowBCCouponInput;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.mall.ShoppingImpl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.trade.services.TranAGRecord;

/**
 * Sales return form. It imports lines from sales documents and adds a whole-document discount
 * line.
 */
@Webform(module = "TOrd", name = "销售退货单", group = MenuGroupEnum.日常操作)
@Permission("sell.stock.return")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-18")
public class TFrmTranAG extends CustomForm implements ShoppingForm {

   @Autowired
   public CurrencyRate currencyRate;

   // 复制销售单商品到销售退货单
   public void copyBCToAG() throws IOException {
      UICustomPage jspPage = new UICustomPage(this);
      // Buffer keys are per user, so the return number and search dates come from this user's last
      // modify and search pages.
      try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify");
            MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                  "TFrmTranAG.searchBCToAG");
            TranAGRecord obj = new TranAGRecord(this)) {
         Map<String, Object> map = new HashMap<>();
         String tbNo = buff1.getString("tbNo");
         // Without a return number in the user's buffer, nothing can be opened, so the error goes
         // back as JSON.
         if ("".equals(tbNo)) {
            map.put("msg", "缓存出错，找不到您的销售退货单号,无法复制客户退货单");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         DataSet dataAG = obj.open(tbNo);
         dataAG.head().setValue("appendBC", true);
         String currency = dataAG.head().getString("Currency_");
         boolean isOrdermenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
         // 提取选中的商品
         String[] products = this.getRequest().getParameterValues("products");
         // An empty selection is rejected before any sales line is fetched.
         if (products == null || products.length == 0) {
            map.put("msg", "请选择需要退货的商品");
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         // This array and targetFiles are matched by position, so both must keep the same length
         // and order. RetreatNum on the sales line becomes Num_ on the return line.
         String[] sourceFiles = { "PartCode_", "Desc_", "Spec_", "Unit_", "RetreatNum", "SpareNum_", "GoodUP_",
               "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_",
               "OriAmount_" };
         String[] targetFiles = { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_",
               "Discount_", "OriUP_", "Unit1_", "Rate1_", "UPControl_", "SPNo_", "Remark_", "ManageNo_",
               "OriAmount_" };
         StringBuilder msg = new StringBuilder();
         StringBuilder build = new StringBuilder();
         boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);
         for (String item : products) {
            DataRow headIn = new DataRow();
            headIn.setValue("TBDate_From", jspPage.getValue(buff2, "TBDate_From"));
            headIn.setValue("TBDate_To", jspPage.getValue(buff2, "TBDate_To"));
            headIn.setValue("CusCode_", jspPage.getValue(buff2, "cusCode"));
            // Each selected product must hold "TBNo`PartCode`It". With fewer than three
            // backtick-separated parts, indexing throws before any service call.
            headIn.setValue("TBNo_", item.split("`")[0]);
            headIn.setValue("PartCode_", item.split("`")[1]);
            headIn.setValue("It_", item.split("`")[2]);
            ServiceSign svr = TradeServices.TAppTranBC.Download_BCDetails.callLocal(this, headIn);
            // The first failing lookup ends the request, and nothing from earlier iterations is
            // saved.
            if (svr.isFail()) {
               map.put("msg", svr.message());
               getResponse().getWriter().print(new Gson().toJson(map));
               return;
            }
            DataSet dataBC = svr.dataOut();
            // A sales line counts as already imported when PartCode_, BCNo_ and BCIt_ all match. A
            // successful locate moves the cursor to that row, which is why Desc_ and Spec_ below
            // describe the existing line.
            if (dataAG.locate("PartCode_;BCNo_;BCIt_", new Object[] {
                  dataBC.getString("PartCode_"), dataBC.getString("TBNo_"), dataBC.getString("It_") })) {
               String desc = dataAG.getString("Desc_");
               String spec = dataAG.getString("Spec_");
               if (!spec.trim().isEmpty())
                  desc = desc + "，" + spec;
               build.append(String.format("商品 %s 已存在列表中，无需重复添加<br />", desc));
               continue;
            }
            // The currency check only runs when the currency-rate menu is available. Mismatched
            // lines are skipped and collected into msg.
            if (isOrdermenu && !currency.equals(dataBC.getString("Currency_"))) {
               msg.append(String.format("销售单 %s 单序 %s 对应币别与当前退货单币别不一致，不允许导入！<br/>",
                     dataBC.getString("TBNo_"), dataBC.getString("It_")));
            } else {
               dataAG.append();
               dataAG.copyRecord(dataBC.current(), sourceFiles, targetFiles);
               // After append the new row is the last one, so its line number equals its position
               // in the set.
               dataAG.setValue("It_", dataAG.recNo());
               dataAG.setValue("BCNo_", dataBC.getString("TBNo_"));
               dataAG.setValue("BCIt_", dataBC.getInt("It_"));
               dataAG.setValue("CWCode_", dataBC.getString("CWCode_"));
               dataAG.setValue("SalesScale_", dataBC.getDouble("SalesScale_"));
               // A zero conversion rate is forced to 1 so the Num1_ division below cannot divide
               // by zero. For example, Num_ 12 with Rate1_ 6 gives Num1_ 2.
               if (dataAG.getDouble("Rate1_") == 0)
                  dataAG.setValue("Rate1_", 1);
               dataAG.setValue("Num1_", dataAG.getDouble("Num_") / dataAG.getDouble("Rate1_"));
               dataAG.setValue("BoxOriUP_", dataBC.getDouble("BoxOriUP_"));
               // Any spare quantity marks the line as free, and then both amounts are zeroed
               // whatever the unit prices are.
               dataAG.setValue("IsFree_", dataAG.getDouble("SpareNum_") > 0);
               if (dataAG.getBoolean("IsFree_")) {
                  dataAG.setValue("OriAmount_", 0);
                  dataAG.setValue("BoxOriAmount_", 0);
               } else {
                  // 指定帐套在退货数量等于出货数量时，原币金额保持原值
                  boolean isCorpNo = !"224023".equals(getCorpNo()) || dataBC.getDouble("Num_") != dataBC.getDouble("RetreatNum");
                  if (isOrdermenu) {
                     // With the currency menu on, amounts are rounded through the document
                     // currency's formatting. Otherwise the raw product is stored.
                     if(isCorpNo) dataAG.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_")));
                     // Box amounts are only computed when multi-unit quoting is enabled. Otherwise
                     // BoxOriAmount_ stays unset for non-free lines.
                     if(salesSlip)
                        dataAG.setValue("BoxOriAmount_", currencyRate
                              .formatAmount(this, currency, dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_")));
                  } else {
                     if(isCorpNo) dataAG.setValue("OriAmount_", dataAG.getDouble("Num_") * dataAG.getDouble("OriUP_"));
                     if(salesSlip)
                        dataAG.setValue("BoxOriAmount_", dataAG.getDouble("Num1_") * dataAG.getDouble("BoxOriUP_"));
                  }
               }
               dataAG.setValue("Final_", false);
            }
         }

         // A single currency mismatch rejects the whole batch. modify is never reached, so the
         // rows appended above are not saved.
         if (!"".equals(msg.toString())) {
            map.put("msg", msg.toString());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }
         // Duplicates also abort the save, even when other selected products were new.
         if (build.length() > 0) {
            map.put("msg", build.toString());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }

         if (!obj.modify()) {
            map.put("msg", obj.getMessage());
            getResponse().getWriter().print(new Gson().toJson(map));
            return;
         }

         // The cart count is written only after a successful save, using the total number of lines
         // on the return.
         Application.getBean(this, ShoppingImpl.class).write(TBType.AG, tbNo, dataAG.size());
         map.put("msg", "成功导入销售单数据");
         map.put("ok", true);
         map.put("num", dataAG.size());
         map.put("menu", Application.getBean(this, IMenuBar.class).buildMenusBar(this));
         getResponse().getWriter().print(new Gson().toJson(map));
      }
   }
   
   // 临时优惠：用于整体优惠，常用于去除零头
   public IPage tempPreferential() throws DataValidateException {
      UICustomPage jspPage = new UICustomPage(this);
      UIHeader header = jspPage.getHeader();
      header.addLeftMenu("TFrmTranAG", "销售退货单");
      header.addLeftMenu("TFrmTranAG.modify", "修改销售退货单");
      header.setPageTitle("临时优惠");

      UIFooter footer = jspPage.getFooter();
      footer.addButton("保存", "javascript:submitForm('append','append')");

      UIToolbar toolbar = jspPage.getToolBar(this);
      UISheetHelp section1 = new UISheetHelp(toolbar);
      section1.addLine("说明：   此项用于整体优惠，常用于去除零头。");

      try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAG.modify");
            TranAGRecord obj = new TranAGRecord(this)) {

         // 没有开通权限时无法操作
         if (!AllowBCCouponInput.isOn(this)) {
            // The message goes into the modify page's buffer so the redirected page can show it.
            buff.setValue("msg", "对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！");
            return new RedirectPage(this, "TFrmTranAG.modify");
         }

         String tbNo = jspPage.getValue(buff, "tbNo");
         DataValidateException.stopRun("订单单号未找到，请确认是否存在！", "".equals(tbNo));
         

         //创建临时优惠商品
         ServiceSign svr1 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
         if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
         }
         

         UIFormVertical search = new UIFormVertical(jspPage.getContent());
         search.setAction("TFrmTranAG.tempPreferential");
         search.setId("append");
         DataSet dsAG = obj.open(tbNo);
         search.setRecord(dsAG.head());
         new StringField(search, "当前金额", "TOriAmount_").setReadonly(true);
         StringField fdPreferential = new StringField(search, "优惠扣减", "preferentialAmount");
         StringField fdSubject = new StringField(search, "优惠原因", "Subject_");
         fdSubject.setDialog("showTempPrefererntialDialog");
         search.readAll();

         String subject = fdSubject.getString();
         double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0.0);
         
         String submit = this.getRequest().getParameter("opera");
         // Requests without opera=append only render the form, so no validation or save happens.
         if (!"append".equals(submit)) {
            return jspPage;
         }

         // Unparseable input becomes 0 and is rejected here along with an explicit zero.
         if (amount == 0.0) {
            jspPage.setMessage("请输入正确的金额！");
            return jspPage;
         }
         
         //提交保存 优惠原因不能为空
         if ("".equals(subject)) {
            jspPage.setMessage("请填选优惠原因！");
            return jspPage;
         }

         ServiceSign svr2 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
         if (svr2.isFail())
            return jspPage.setMessage(svr2.message());            
         
            //写入优惠商品行
            dsAG.append();
            
            dsAG.setValue("It_", dsAG.recNo());
            dsAG.setValue("PartCode_", "{03}");
            dsAG.setValue("Desc_", "减：优惠金额");
            dsAG.setValue("Spec_", "");//编号的商品暂时无规格
            dsAG.setValue("Unit_", "元");
            dsAG.setValue("Num_", 1);
            dsAG.setValue("SpareNum_", 0);
            dsAG.setValue("LastUP_", 0);
            // The discount is stored as a negative price on a quantity of 1, so the line lowers
            // the document total. For example, an input of 5 gives GoodUP_, OriUP_ and OriAmount_
            // of -5.
            dsAG.setValue("GoodUP_", -amount);
            dsAG.setValue("Discount_", 1);
            dsAG.setValue("OriUP_", -amount);
            dsAG.setValue("OriAmount_", -amount); 
            // The pricing mode on this line is -3, unlike lines copied from sales documents.
            dsAG.setValue("UPControl_", -3);//定价模式
            dsAG.setValue("Remark_", subject);//保存优惠原因
            // The discount line takes its warehouse from the document head rather than from a
            // sales line.
            dsAG.setValue("CWCode_", dsAG.head().getString("WHCode_"));//取单头仓库
            dsAG.setValue("Rate1_", 1);//售价一的换算率
            dsAG.setValue("Num1_", 1);//商品数量保存
            dsAG.setValue("Final_", false);
   
            if (!obj.modify()) {
               jspPage.setMessage(obj.getMessage());
               return jspPage;
            }

         // After saving, control returns to the modify page, which reloads the document.
         return new RedirectPage(this, "TFrmTranAG.modify");
      }
   }
}
