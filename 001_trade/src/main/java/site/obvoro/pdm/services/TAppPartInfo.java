/*
 * Reads and maintains PartInfo for the company and for linked supplier and customer companies. The
 * instance methods work on the service's dataIn and dataOut. The handle-based interface methods
 * either set the session, dataIn and dataOut on this instance and call an instance method, or
 * query directly and return their own DataSet. Parts are copied from a linked supplier company
 * into this one, and existing codes are kept. Shared brands in t_cus_share_brand decide which
 * parts a customer company is offered. File changes flow through fileChangeWriteBack into
 * UpdateFileNum.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.trade.api.ApiPartInfo;

/**
 * 商品资料（PartInfo）
 */
@Component
@Scope("prototype")
public class TAppPartInfo extends CustomService implements ApiPartInfo {

    /** 一个商品（Code_）的资料 */
    public boolean download_PartInfo() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        // The result is a list of rows, so a missing code gives an empty result rather than an
        // error.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn().head().getString("Code_")).build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 各笔 PartCode_ 为旧条码（OldBarcode_）或料号的商品 */
    public boolean searchByOldBarCodeOrCodes() {
        // Each dataIn row contributes one PartCode_. A code matches a part either by its old
        // barcode or by its own code, within the company.
        List<String> codes = new ArrayList<>();
        DataSet dataIn = dataIn();
        dataIn.first();
        while (dataIn.fetch())
            codes.add(dataIn.getString("PartCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.AND().in("OldBarcode_", codes).or().in("Code_", codes);
        where.build();
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** 将上游供应商（head 的 SupCode_）帐套中的商品（各笔 Code_）复制到本帐套，已有者略过 */
    public boolean AppendFromSup() throws DataValidateException {
        DataSet dataIn = dataIn();
        String supCode = dataIn.head().getString("SupCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        // The supplier must be linked to a company. A missing or empty company number stops before
        // any row is read.
        DataValidateException.stopRun(String.format("供应商 %s 尚未与本公司链接！", supCode), supCorpNo == null || supCorpNo.isEmpty());
        DataValidateException.stopRun("请选择要导入的商品！", dataIn.eof());
        // All copies run in one transaction. A stopRun inside the loop throws before tx.commit(),
        // so nothing from the batch is committed.
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                MysqlQuery src = new MysqlQuery(this);
                src.add("select * from %s", "PartInfo");
                src.addWhere().eq("CorpNo_", supCorpNo).eq("Code_", code).build();
                src.openReadonly();
                DataValidateException.stopRun(String.format("上游商品 %s 不存在！", code), src.eof());
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "PartInfo");
                ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
                ds.open();
                // A code already present here is skipped, so running the import again adds only
                // new codes.
                if (!ds.eof())
                    continue;
                ds.append();
                // Only the listed fields are taken from the supplier row. The fields below are
                // then set by this code.
                ds.copyRecord(src.current(), "Code_", "Desc_", "Spec_", "EnDesc_", "EnSpec_", "Unit_", "Brand_", "Class1_", "Class2_",
                        "Class3_", "Barcode_", "IDCode_", "BoxCode_", "BoxUnit_", "BoxNum_", "Volume_", "ListUP_", "Remark_");
                ds.setValue("CorpNo_", getCorpNo());
                // The supplier's OutUP_ becomes this company's InUP_.
                ds.setValue("InUP_", src.getDouble("OutUP_"));
                ds.setValue("Used_", 1);
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 将上游供应商（head 的 SupCode_）的商品（各笔 Code_）复制到本帐套：以 dataIn 执行 AppendFromSup()
     */
    @Override
    public DataSet AppendFromSup(IHandle handle, DataSet dataIn) {
        // The instance is prepared like a normal service call before it delegates. The session and
        // data sets set here stay on this instance.
        this.setSession(handle.getSession());
        this.setDataIn(dataIn);
        this.setDataOut(new DataSet());
        try {
            // A false return reports message(), and a DataValidateException reports its own
            // message. Both give state 0.
            if (!this.AppendFromSup())
                return this.dataOut().setState(0).setMessage(this.message());
            return this.dataOut().setOk();
        } catch (DataValidateException e) {
            return this.dataOut().setState(0).setMessage(e.getMessage());
        }
    }

    /**
     * 一个商品（Code_）的资料：以 dataIn 执行 download_PartInfo()
     */
    @Override
    public DataSet download_PartInfo(IHandle handle, DataRow dataIn) {
        this.setSession(handle.getSession());
        // The row is copied into the head of a fresh dataIn, which is where download_PartInfo
        // reads Code_.
        this.setDataIn(new DataSet());
        this.dataIn().head().copyValues(dataIn);
        this.setDataOut(new DataSet());
        this.download_PartInfo();
        // The call succeeds even when the code is missing, and dataOut then has no rows.
        return this.dataOut().setOk();
    }

    /**
     * 补齐本帐套商品的默认资料：未设仓别的取默认仓别，未设包装单位的取其单位，包装量未设的为 1；单头 UpdateNum_ 为更新笔数
     */
    @Override
    public DataSet appendDefault(IHandle handle) {
        // The default warehouse is read once, before the loop, and used for every part that lacks
        // one.
        String cwCode = DefaultCWCode.getString(handle);
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "PartInfo");
            // The filter matches exactly the parts that at least one of the three rules below will
            // change, so every loaded row is edited.
            ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                    .add("(CWCode_ is null or CWCode_='' or BoxUnit_ is null or BoxUnit_=''"
                            + " or BoxNum_ is null or BoxNum_<=0)")
                    .build();
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                if (Utils.isEmpty(ds.getString("CWCode_")))
                    ds.setValue("CWCode_", cwCode);
                if (Utils.isEmpty(ds.getString("BoxUnit_")))
                    ds.setValue("BoxUnit_", ds.getString("Unit_"));
                if (ds.getDouble("BoxNum_") <= 0)
                    ds.setValue("BoxNum_", 1);
                ds.post();
            }
            tx.commit();
            DataSet dataOut = new DataSet();
            // ds.size() is the number of loaded rows, which equals the number of parts updated.
            dataOut.head().setValue("UpdateNum_", ds.size());
            return dataOut.setOk();
        }
    }

    /**
     * 更新商品 Code_ 的附件数 FileNum_：给出 FileNum_ 时取其值，否则取该商品已上传的附件数
     */
    @Override
    public DataSet UpdateFileNum(IHandle handle, DataRow head) {
        String code = head.getString("Code_");
        int fileNum;
        // A FileNum_ that is given is written as it is. Otherwise the value is the count of
        // t_upload_file rows whose TBNo_ is the part code.
        if (head.hasValue("FileNum_")) {
            fileNum = head.getInt("FileNum_");
        } else {
            MysqlQuery files = new MysqlQuery(handle);
            files.add("select count(*) as FileNum_ from %s", "t_upload_file");
            files.addWhere().eq("CorpNo_", handle.getCorpNo()).in("TBNo_", List.of(code)).build();
            files.openReadonly();
            // count(*) returns one row, so a part with no files gets 0.
            fileNum = files.getInt("FileNum_");
        }
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "PartInfo");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", List.of(code)).build();
            ds.open();
            // A missing part returns state 0 with a message instead of throwing.
            if (ds.eof())
                return new DataSet().setState(0).setMessage(String.format("商品编号 %s 不存在！", code));
            ds.edit();
            ds.setValue("FileNum_", fileNum);
            ds.post();
            tx.commit();
        }
        // The head echoes Code_ and the value that was written.
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", code);
        dataOut.head().setValue("FileNum_", fileNum);
        return dataOut.setOk();
    }

    /**
     * 单个商品 Code_ 的资料，放于 head
     */
    @Override
    public DataSet openSinglePart(IHandle handle, DataRow head) {
        String code = head.getString("Code_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", List.of(code)).build();
        ds.openReadonly();
        // Unlike download_PartInfo, a missing code is a failure with state 0. The found row is
        // placed in the head, not in the rows.
        if (ds.eof())
            return new DataSet().setState(0).setMessage(String.format("商品编号 %s 不存在！", code));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /**
     * 供应商 SupCode_ 向本帐套开放的品牌的全部商品资料（取自供应商的关联帐套）
     */
    @Override
    public DataSet getSupImageParts(IHandle handle, DataRow context) {
        String supCode = context.getString("SupCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        // An empty supplier company number means the supplier is not linked, and the call ends
        // with state 0.
        if ("".equals(supCorpNo))
            return new DataSet().setState(0).setMessage(String.format("供应商 %s 尚未与本公司链接！", supCode));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.* from %s pi", "PartInfo");
        // The subquery is built separately and inlined as exists(...). A supplier part qualifies
        // when the supplier shares that part's brand with this company.
        SqlWhere shared = new SqlWhere(new SqlText("select * from %s sb", "t_cus_share_brand"));
        shared.add("sb.CorpNo_=pi.CorpNo_").eq("sb.CusCorpNo_", handle.getCorpNo()).add("sb.Brand_=pi.Brand_");
        // Parts with Used_ 2 are left out, as in the other part lists of this class.
        ds.addWhere().in("pi.CorpNo_", List.of(supCorpNo)).add("pi.Used_<>2")
                .add("exists(" + shared.build().text() + ")").build();
        ds.add("order by pi.Brand_,pi.Code_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套的商品（可按品牌 Brand_ 过滤，不含停用者），单头 DefaultCW_ 为默认仓别
     */
    @Override
    public DataSet getCusPartAndDefaultCW(IHandle handle, DataRow context) {
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select Code_,Desc_,Spec_,Unit_,Brand_,Barcode_,CWCode_,BoxUnit_,BoxNum_,UPControl_,Used_ from %s",
                "PartInfo");
        bq.byField("CorpNo_", handle.getCorpNo());
        // byParam adds this condition as plain SQL text.
        bq.byParam("Used_<>2");
        // Without Brand_, all parts of the company are returned.
        if (context.hasValue("Brand_"))
            bq.byField("Brand_", context.getString("Brand_"));
        bq.setOrderText("order by Code_");
        MysqlQuery ds = bq.openReadonly();
        // The default warehouse goes in the head, so the caller gets the parts and the warehouse
        // from one call.
        ds.head().setValue("DefaultCW_", DefaultCWCode.getString(handle));
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套（品牌方）已有商品被下载的客户，PartNum_ 为各客户已下载的商品数
     */
    @Override
    public DataSet getDownloadCusCount(IHandle handle, DataRow taskId) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select c.Code_ as CusCode_,c.ShortName_ as CusName_,c.VineCorp_ as CusCorpNo_,count(*) as PartNum_");
        ds.add("from %s c", "cusinfo");
        // cp is the customer's own PartInfo, reached through VineCorp_, and pi is the part with
        // the same code here. count(*) is the number of codes the customer holds that also exist
        // in this company. Customers with no such code get no row.
        ds.add("inner join %s cp on cp.CorpNo_=c.VineCorp_", "PartInfo");
        ds.add("inner join %s pi on pi.CorpNo_=c.CorpNo_ and pi.Code_=cp.Code_", "PartInfo");
        ds.addWhere().eq("c.CorpNo_", handle.getCorpNo()).add("c.VineCorp_<>''").build();
        ds.add("group by c.Code_,c.ShortName_,c.VineCorp_");
        ds.add("order by c.Code_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套（品牌方）开放给客户但客户尚未下载的商品数：各客户一行，Num_ 为未下载的商品数
     */
    @Override
    public DataSet getUnDownloadCusCount(IHandle handle, DataRow taskId) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select c.Code_ as CusCode_,c.ShortName_ as CusName_,c.VineCorp_ as CusCorpNo_,count(*) as Num_");
        ds.add("from %s c", "cusinfo");
        ds.add("inner join %s sb on sb.CorpNo_=c.CorpNo_ and sb.CusCorpNo_=c.VineCorp_", "t_cus_share_brand");
        // For each customer the joins produce the parts here whose brand is shared with that
        // customer and whose Used_ is not 2. The left join with the null check below keeps only
        // the parts the customer company lacks. Customers missing nothing get no row.
        ds.add("inner join %s pi on pi.CorpNo_=c.CorpNo_ and pi.Brand_=sb.Brand_ and pi.Used_<>2", "PartInfo");
        ds.add("left join %s cp on cp.CorpNo_=c.VineCorp_ and cp.Code_=pi.Code_", "PartInfo");
        ds.addWhere().eq("c.CorpNo_", handle.getCorpNo()).add("c.VineCorp_<>'' and cp.Code_ is null").build();
        ds.add("group by c.Code_,c.ShortName_,c.VineCorp_");
        ds.add("order by c.Code_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 本帐套（品牌方）开放给客户帐套 CusCorpNo_、而客户尚未下载的商品
     */
    @Override
    public DataSet getUnDownloadParts(IHandle handle, DataRow head) {
        String cusCorpNo = head.getString("CusCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.* from %s pi", "PartInfo");
        ds.add("inner join %s sb on sb.CorpNo_=pi.CorpNo_ and sb.Brand_=pi.Brand_", "t_cus_share_brand");
        ds.add("left join %s cp on cp.CorpNo_=sb.CusCorpNo_ and cp.Code_=pi.Code_", "PartInfo");
        // Applies the same rule as getUnDownloadCusCount, but for one customer company, and
        // returns the part rows instead of a count.
        ds.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).in("sb.CusCorpNo_", List.of(cusCorpNo))
                .add("pi.Used_<>2 and cp.Code_ is null").build();
        ds.add("order by pi.Brand_,pi.Code_");
        ds.openReadonly();
        return ds.setOk().disableStorage();
    }

    /**
     * 供应商 SupCode_ 的商品资料（取自其关联帐套）：Code_ 为商品编号，或以 SearchText_ 查编号、品名、规格
     */
    @Override
    public DataSet getSupPart(IHandle handle, DataRow context) {
        String supCode = context.getString("SupCode_");
        String supCorpNo = MySupCorpInfo.getSupCorpNo(handle, handle.getCorpNo(), supCode);
        if ("".equals(supCorpNo))
            return new DataSet().setState(0).setMessage(String.format("供应商 %s 尚未与本公司链接！", supCode));
        BuildQuery bq = new BuildQuery(handle);
        bq.add("select * from %s", "PartInfo");
        bq.byField("CorpNo_", supCorpNo);
        bq.byParam("Used_<>2");
        // Code_ and SearchText_ can both be given, and then both apply. byLink matches the text
        // against code, description and spec.
        if (context.hasValue("Code_"))
            bq.byField("Code_", context.getString("Code_"));
        if (context.hasValue("SearchText_"))
            bq.byLink(new String[] { "Code_", "Desc_", "Spec_" }, context.getString("SearchText_"));
        bq.setOrderText("order by Code_");
        return bq.openReadonly().setOk().disableStorage();
    }

    /**
     * 文件变更回写：附件 fileId（t_upload_file 的 UID_）所属商品的附件数 FileNum_ 重新计算
     *
     * @param fileId 文件ID
     */
    @Override
    public DataSet fileChangeWriteBack(IHandle handle, String fileId) {
        MysqlQuery file = new MysqlQuery(handle);
        file.add("select TBNo_ from %s", "t_upload_file");
        // A null fileId is looked up as an empty UID_. A file that is not found ends with state 0.
        file.addWhere().eq("CorpNo_", handle.getCorpNo()).in("UID_", List.of(fileId == null ? "" : fileId)).build();
        file.openReadonly();
        if (file.eof())
            return new DataSet().setState(0).setMessage(String.format("文件 %s 不存在！", fileId));
        // The file's TBNo_ holds the part code. No FileNum_ is passed, so UpdateFileNum recounts
        // the part's files.
        return UpdateFileNum(handle, DataRow.of("Code_", file.getString("TBNo_")));
    }
}
