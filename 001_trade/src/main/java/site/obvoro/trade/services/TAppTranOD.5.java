package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.finance.FinanceTools;

/**
 * 概述: 订单->出货单
 */
@Component
@Scope("prototype")
@LastModified(main= "王明",name="王明", date = "2024-04-09")
public class TAppTranOD extends CustomService {

  public boolean getDetailData_BackOD() {
    ReportOptions app = new ReportOptions(this);
    DataRow headIn = this.dataIn().head();
    MysqlQuery cdsTmp = new MysqlQuery(this), cdsAddr = new MysqlQuery(this);

    DataRow cdsTranH = this.dataOut().head();
    DataSet cdsTranB = this.dataOut();

    //拷贝ODH
    String ODNo = headIn.getString("TBNo_");
    cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,h.RecCode_,");
    cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_");
    cdsTmp.add("from %s h", "OrdH");
    cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
    cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), ODNo);
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      String RecCode;
      if (!"".equals(cdsTmp.getString("RecCode_"))) {
        RecCode = cdsTmp.getString("RecCode_");
      } else {
        RecCode = cdsTmp.getString("CusCode_");
      }
      //拷贝出货单地址
      cdsAddr.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_");
      cdsAddr.add("from %s", "cusinfo");
      cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), RecCode);
      cdsAddr.open();

      cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
      cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
      cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
      cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
      
      cdsTranH.setValue("RecCode_", RecCode);
      cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
      
      cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
      cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
      cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
      cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
      if (!"".equals(cdsAddr.getString("Tel1_"))) {
        cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
      } else {
        cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
      }
      cdsTranH.setValue("PrintUser_", this.getUserCode());
      cdsTranH.setValue("CorpName_", app.getCorpName());
      String salesCode = cdsTmp.getString("SalesCode_");
      cdsTranH.setValue("SalesName", UserList.getName(salesCode));
      String appUser = cdsTmp.getString("AppUser_");
      cdsTranH.setValue("AppUser_", UserList.getName(appUser));
    }
    cdsTmp.clear();
    //将订单资料，并加入到临时出货数据集中
    cdsTmp.add("select It_,PartCode_,Desc_,Spec_,Unit_,OriUP_,Remark_,");
    cdsTmp.add("SpareNum_,SpareOut_,OutNum_,Num_,Num1_,Unit1_,Rate1_");
    cdsTmp.add("from %s", "OrdB");
    cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ODNo);
    cdsTmp.add("and OutNum_<Num_ and Finish_<2 and Final_=1");
    cdsTmp.open();

    while (!cdsTmp.eof()) {
      cdsTranB.append();
      cdsTranB.setValue("It_", cdsTmp.getInt("It_"));
      cdsTranB.setValue("TBNo_", ODNo);
      cdsTranB.setValue("PartCode_", cdsTmp.getString("PartCode_"));

      cdsTranB.setValue("Desc_", cdsTmp.getString("Desc_"));
      cdsTranB.setValue("Spec_", cdsTmp.getString("Spec_"));
      cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
      cdsTranB.setValue("Num1_", cdsTmp.getDouble("Num1_"));
      cdsTranB.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));

      if (cdsTmp.getDouble("SpareNum_") != 0) {
        cdsTranB.setValue("SpareNum_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareNum_")) + ")");
      } else {
        cdsTranB.setValue("SpareNum_", "");
      }
      if (cdsTmp.getDouble("SpareOut_") != 0) {
        cdsTranB.setValue("SpareOut_", "(" + Utils.floatToStr(cdsTmp.getDouble("SpareOut_")) + ")");
      } else {
        cdsTranB.setValue("SpareOut_", "");
      }

      cdsTranB.setValue("Remark_", cdsTmp.getString("Remark_"));
      if ((cdsTmp.getDouble("SpareNum_") == cdsTmp.getDouble("Num_"))//判断是不是赠品
          && (cdsTmp.getDouble("OutNum_") < cdsTmp.getDouble("Num_"))) {
        if (cdsTmp.getDouble("SpareNum_") > 0) {
          cdsTranB.setValue("Remark_","赠品  " + cdsTmp.getString("Remark_"));
        }
      }
 
      cdsTranB.setValue("Unit_", cdsTmp.getString("Unit_"));
      cdsTranB.setValue("Unit1_", cdsTmp.getString("Unit1_"));
      cdsTranB.setValue("OweNum_", cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
      cdsTranB.setValue("OweNum1_", cdsTmp.getDouble("Num1_")
          - Utils.roundTo((cdsTmp.getDouble("OutNum_") / cdsTmp.getDouble("Rate1_")), -4));
      cdsTranB.setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
      cdsTranB.setValue("OweAmount_", (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")
          - cdsTmp.getDouble("SpareNum_") + cdsTmp.getDouble("SpareOut_"))
          * cdsTmp.getDouble("OriUP_"));
      if (app.getShowOutUP() == TUserUPControl.upHide) {
        cdsTranB.setValue("OriUP_", 0);
        cdsTranB.setValue("OweAmount_", 0);
      }

      cdsTmp.next();
    } //ods循环结束

    return true;
  }

  /** 
   * 获取客户的所属区域
   *
   * @param ACusCode   客户编号
   * @param cdsArea    客户的区域信息
   */
  public boolean GetCusAreaControl(String ACusCode, MysqlQuery cdsArea) {
    boolean Result = false;
    cdsArea.add("select CusAreaControl_,SalesArea_");
    cdsArea.add("from %s", "cusinfo");
    cdsArea.add("where CorpNo_=N'%s' and Code_=N'%s' and CusAreaControl_>0", this.getCorpNo(),
        ACusCode);
    cdsArea.open();
    if (!cdsArea.eof()) {
      Result = true;
    }
    return Result;
  }

  /**
   * 获取订单明细信息
   */
  public boolean get_Ord_Detail() {
    DataRow headIn = this.dataIn().head();

    BuildQuery f = new BuildQuery(this);
    f.byField("CorpNo_", this.getCorpNo());
    f.byField("TBNo_", headIn.getString("TBNo_"));
    f.byField("It_", headIn.getInt("It_"));
    f.add("select Detail_ from %s", "OrdB");
    MysqlQuery cdsTmp = f.open();

    if (cdsTmp.eof()) {
      return fail(String.format("订单 %s-%s 不存在, 请确认!", headIn.getString("TBNo_"),
          headIn.getInt("It_")));
    }
    dataOut().head().setValue("Detail_", cdsTmp.getString("Detail_"));
    return true;
  }

  public boolean save_Ord_Detail() {
    DataRow headIn = this.dataIn().head();
    BuildQuery f = new BuildQuery(this);
    f.byField("CorpNo_", this.getCorpNo());
    f.byField("TBNo_", headIn.getString("TBNo"));
    f.byField("It_", headIn.getInt("It_"));
    f.add("Select Detail_ from %s", "OrdB");
    MysqlQuery cdsTmp = f.open();

    if (cdsTmp.eof()) {
      return fail(String.format("订单 %s-%s 不存在, 请确认!", headIn.getString("TBNo_"),
          headIn.getInt("It_")));
    }
    cdsTmp.edit();
    cdsTmp.setValue("Detail_", headIn.getString("Detail_"));
    cdsTmp.post();

    return true;
  }

  public boolean get_OrdH_ErpID() {
    DataRow headIn = this.dataIn().head();
    if ("".equals(headIn.getString("TBNo_"))) {
      return this.fail("订单单号不允许为空，请确认！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    cdsTmp.add("select ERPID_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1",
        "OrdH", this.getCorpNo(), headIn.getString("TBNo_"));
    cdsTmp.open();
    if (!cdsTmp.eof()) {
      dataOut().head().setValue("ERPID_", cdsTmp.getString("ERPID_"));
      boolean Result = true;
      return Result;
    } else {
      return this.fail("当前订单号不存在，请确认！");
    }
  }

  /**
   * 更新订单的ERP冲单状态、ERPID以及管理编号
   */
  public boolean Update_OrdH() {
    DataRow headIn = this.dataIn().head();

    MysqlQuery cdsTmp = new MysqlQuery(this);
    String TBNo = headIn.getString("TBNo_");
    int Status = headIn.getInt("ERPControl_");
    if ("".equals(TBNo)) {
      return this.fail("错误的调用方式：订单号不允许为空！");
    } else {
      cdsTmp.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s'", "OrdH",
          this.getCorpNo(), TBNo);
      cdsTmp.open();
      if (!cdsTmp.eof()) {
        cdsTmp.edit();
        if (Status != 0) {
          cdsTmp.setValue("ERPControl_", Status);
        } else {
          cdsTmp.setValue("ERPControl_", Status);
          cdsTmp.setValue("ERPID_", Utils.newGuid()); //产生新的ERPID
        }
        //取单据的管理编号
        if (headIn.exists("ManageNo_")) {
          cdsTmp.setValue("ManageNo_", headIn.getString("ManageNo_"));
        }
        cdsTmp.post();
        boolean Result = true;
        return Result;
      } else {
        return this.fail(String.format("单据%s未找到，同步失败，请确认！", TBNo));
      }
    }
  }

  public boolean Update_WHCode() {
    DataRow headIn = this.dataIn().head();

    if ("".equals(headIn.getString("TBNo_"))) {
      return this.fail("当前订单单号未找到，请确认！");
    }

    BatchScript bs = new BatchScript(this);
    bs.add("update OrdB set WHCode_=N'%s' where CorpNo_='%s' and TBNo_='%s' and It_=%d",
       Utils.safeString(headIn.getString("WHCode_")), Utils.safeString(this.getCorpNo()),
       Utils.safeString(headIn.getString("TBNo_")), headIn.getInt("It_"));
    bs.exec();
    return true;
  }

  public boolean UpdateODProcess() {
    int i = 0;
    DataRow headIn = this.dataIn().head();

    String corpNo = headIn.getString("CorpNo_"), tbNo = headIn.getString("TBNo_");
    if ("".equals(tbNo)) {
      return this.fail("订单单号不允许为空，请确认！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    cdsTmp.add("select count(*) as Count_,");
    cdsTmp.add("sum(case Finish_ when 0 then 0 else 1 end) as Total_,sum(OutNum_) as OutNum_");
    cdsTmp.add("from %s b", "OrdB");
    cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s' and", corpNo, tbNo);
    cdsTmp.add("exists(select Code_ from %s where CorpNo_=N'%s' and b.PartCode_=Code_ and UPControl_>=0)", "PartInfo", corpNo);
    cdsTmp.open();

    if (cdsTmp.getInt("Count_") > 0) {
      if (cdsTmp.getInt("Total_") == cdsTmp.getInt("Count_")) {
        i = 2;
      } else if (cdsTmp.getInt("OutNum_") > 0) {
        i = 1;
      }
    } else {
      i = 2;
    }
    BatchScript bs = new BatchScript(this);
    bs.add("update %s set Process_=%d where CorpNo_=N'%s' and TBNo_=N'%s' and Process_<>%d",
        "OrdH", i, Utils.safeString(corpNo), Utils.safeString(tbNo), i);
    bs.exec();
    return true;
  }

  /**
   * 从订单库拷贝到出货库以及出货档数据
   */
  public boolean ODCopyToBC_1()
      throws TBNoNotFindException, DataValidateException, ServiceExecuteException {
    DataRow headIn = this.dataIn().head();
    String tbNo = headIn.getString("TBNo_");
    if ("".equals(tbNo)) {
      return this.fail("订单单号不允许为空！");
    }
    MysqlQuery cdsTmp = new MysqlQuery(this);
    cdsTmp.add("select oh.CusCode_,oh.SalesCode_,oh.PayType_,oh.CashAmount_,oh.BankName_,oh.BankAmount_,");
    cdsTmp.add("oh.FastCorpNo_,oh.FastAmount_,oh.RecCode_,oh.FreightWay_,oh.WHCode_,oh.Logistics_,oh.FastMail_,");
    cdsTmp.add("ci.ShortName_ as RecName_,co.ShortName_ as FastName_,oh.Remark_,oh.ManageNo_,oh.Currency_,");
    cdsTmp.add("oh.Process_,ci.TaxRate_,oh.AddressCode_,oh.RDCode_ from %s oh", "OrdH");
    cdsTmp.add("inner join %s ci on ci.CorpNo_=oh.CorpNo_ and ci.Code_=oh.RecCode_", "cusinfo");
    cdsTmp.add("left join %s co on co.CorpNo_='%s' and co.CorpNo_=oh.CorpNo_ and co.Code_=oh.FastCorpNo_", "cusinfo",this.getCorpNo());
    cdsTmp.add("where oh.CorpNo_='%s' and oh.TBNo_='%s'", this.getCorpNo(), tbNo);
    cdsTmp.open();
    if (cdsTmp.eof()) {
      throw new TBNoNotFindException(tbNo);
    }
    dataOut().head().copyValues(cdsTmp.current());
    dataOut().head().setValue("SalesName_", UserList.getName(cdsTmp.getString("SalesCode_")));

    if ("212017".equals(this.getCorpNo())) {
      //取应收账款余额，输出时取反
      double endAmount = FinanceTools.getAREndAmount(this, cdsTmp.getString("CusCode_"), cdsTmp.getString("Currency_"));

      //取本单已使用的优惠金额
      MysqlQuery ds = new MysqlQuery(this);
      ds.add("select OriAmount_*-1 as Amount from %s", "OrdB");
      ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, "{09}");
      ds.open();
      
      //取优惠券余额
      TAppTranOD obj = Application.getBean(this, TAppTranOD.class);
      obj.dataIn().head().setValue("CusCode_", cdsTmp.getString("CusCode_"));
      obj.getCusOweAmount();
      dataOut().head().setValue("CouponAmount_", obj.dataOut().head().getDouble("CouponAmount_"));

      dataOut().head().setValue("EndAmount_", endAmount == 0 ? 0: -endAmount);
      dataOut().head().setValue("UseCoupon_", ds.eof() ? 0 : ds.getDouble("Amount"));
    }
          
    getContactInfo(dataOut());

    return true;
  }

  private void getContactInfo(DataSet dataOut) throws DataValidateException {
    // 取收货客户的地区、地址与联系资料
    String cusCode = dataOut.head().getString("RecCode_");
    MysqlQuery cdsCus = new MysqlQuery(this);
    cdsCus.add("select * from %s ", "cusinfo");
    cdsCus.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), cusCode);
    cdsCus.open();
    DataValidateException.stopRun("客户资料不存在", cdsCus.eof());
    DataRow row = new DataRow();
    row.copyValues(cdsCus.current());

    if (dataOut.head().hasValue("AddressCode_")) {
      MongoQuery mongo = new MongoQuery(this);
      mongo.add("select * from %s", MongoTable.getCusInfo());
      mongo.add("where corpNo_='%s'", this.getCorpNo());
      mongo.add("and cusCode_='%s'", cusCode);
      mongo.open();
      if (!mongo.eof()) {
        if (mongo.current().hasValue("receiving_")) {
          DataSet childDataSet = mongo.getChildDataSet("receiving_");
          if (childDataSet.locate("code_", dataOut.head().getString("AddressCode_"))) {
            row.setValue("Area1_", childDataSet.getString("Area1_"));
            row.setValue("Area2_", childDataSet.getString("Area2_"));
            row.setValue("Area3_", childDataSet.getString("Area3_"));
            row.setValue("Area4_", childDataSet.getString("Area4_"));
            row.setValue("Area5_", childDataSet.getString("Area5_"));
            row.setValue("Address_", childDataSet.getString("address_"));
            row.setValue("Contact_", childDataSet.getString("contact_"));
            row.setValue("Tel_", childDataSet.getString("mobile_"));
            row.setValue("Tel1_", null);
          }
        }
      }
    }

    dataOut.head().setValue("Area1_", row.getString("Area1_"));
    dataOut.head().setValue("Area2_", row.getString("Area2_"));
    dataOut.head().setValue("Area3_", row.getString("Area3_"));
    dataOut.head().setValue("Area4_", row.getString("Area4_"));
    dataOut.head().setValue("Area5_", row.getString("Area5_"));
    dataOut.head().setValue("Address_", row.getString("Address_"));
    dataOut.head().setValue("Contact_", row.getString("Contact_"));

    if (!"".equals(row.getString("Tel1_"))) {
      dataOut.head().setValue("Tel_", row.getString("Tel1_"));
    } else {
      dataOut.head().setValue("Tel_", row.getString("Mobile_"));
    }
    if (!"".equals(row.getString("Tel1_")) && !"".equals(row.getString("Mobile_"))) {
      if (!row.getString("Tel1_").equals(row.getString("Mobile_"))) {
        dataOut.head().setValue("Tel_", row.getString("Tel1_") + "/" + row.getString("Mobile_"));
      } else {
        dataOut.head().setValue("Tel_", row.getString("Mobile_"));
      }
    }
    if ("181018".equals(this.getCorpNo())) {
      dataOut.head().setValue("Tel_", row.getString("Mobile_"));
    }
  }

}
