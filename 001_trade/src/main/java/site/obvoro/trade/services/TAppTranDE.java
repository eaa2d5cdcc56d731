/*
 * Serves DE-type documents, with headers in TranDEH and lines in TranDEB. It lists and pages
 * headers, counts them, and returns one document with its lines. It also edits documents, changes
 * their status, merges lines between two documents, traces downstream fulfilment, checks stock and
 * estimates arrival dates. Each public method reads its parameters from the head row of dataIn(),
 * writes results into dataOut(), and returns true or the result of fail(...). Edits go through a
 * TBStore from TBFactory: open(tbNo) loads header query 0 and body query 1, the code changes those
 * queries, and save() persists them, while copyTicket uses two CustomCredential objects inside one
 * Transaction. Text placed into hand-built SQL goes through escapeSql first.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.trade.coupon.ICoupon;
import site.obvoro.common.trade.purchase.CustomCredential;

/**
 * Prototype scope makes the Spring container build a new instance each time this bean is obtained.
 */
@LastModified(name = "王明", date = "2023-10-07")
@Component
@Scope("prototype")
public class TAppTranDE extends CustomService {
    // 本次展出每页20条数据
    private static final int MAX_LIMIT = 20;

    /**
     * Lists the current corporation's headers for one customer corporation. A filter is added only
     * for each head field that carries a value, and each returned row then gets display names.
     */
    public boolean search() throws WorkingException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String cusCorpNo = headIn.getString("CusCorpNo_");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCorpNo_", cusCorpNo);
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 is a wildcard for every status above -1, so rows at -1 are left out.
            // Any other value must match exactly; for example, 1 adds Status_=1.
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("Process_")) {
            // Process_ follows the same pattern with -1 as the wildcard: -1 becomes Process_>-1,
            // while 0 becomes Process_=0.
            if (headIn.getInt("Process_") == -1)
                f.byParam("Process_>-1");
            else
                f.byField("Process_", headIn.getInt("Process_"));
        }
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("ManageNo_", headIn.getString("ManageNo_"));
        // Only TBDate_From decides whether the date range is applied. TBDate_To is read in the
        // same call without a check of its own.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Without MaxRecord_, the row cap is whatever BuildQuery uses by default.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The search text is matched against any of the five listed columns, so one term can hit a
        // customer code, a user, a manage number or a remark.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"CusCode_", "AppUser_", "UpdateUser_", "ManageNo_", "Remark_"}, headIn.getString("SearchText_"));
        f.add("select TBNo_,TBDate_,CusCode_,TOriAmount_,");
        f.add("ManageNo_,Remark_,Status_,Final_,Process_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s", "TranDEH");

        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        // The corporation short name is looked up once, outside the loop, because every row was
        // filtered to getCorpNo().
        String corpName = OurInfoList.getShortName(getCorpNo());
        // first() rewinds dataOut so that fetch() visits every appended row, and each setValue in
        // the loop writes to the row just fetched.
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("AppName_", UserList.getName(dataOut().getString("AppUser_")));
            dataOut().setValue("UpdateName_", UserList.getName(dataOut().getString("UpdateUser_")));
            dataOut().setValue("CorpName_", corpName);
        }
        return true;
    }

    /**
     * Returns one page of headers, newest first. PageNo is zero-based: page 0 reads rows 1 to 20,
     * and page 2 skips 40 rows and reads rows 41 to 60.
     */
    public boolean searchPhone() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        int page = headIn.getInt("PageNo");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CusCorpNo_", cusCorpNo);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("Process_")) {
            if (headIn.getInt("Process_") == -1)
                f.byParam("Process_>-1");
            else
                f.byField("Process_", headIn.getInt("Process_"));
        }
        // A second key, Process without the underscore, adds its own condition: -1 means any
        // process above -1, 2 matches both 2 and 3, and other values match exactly. If both keys
        // are sent, both conditions apply together.
        if (headIn.hasValue("Process")) {
            if (headIn.getInt("Process") == -1) {
                f.byParam("Process_>-1");
            } else if (headIn.getInt("Process") == 2) {
                f.byParam("Process_ in(2,3)");
            } else
                f.byField("Process_", headIn.getInt("Process"));
        }

        f.add("select TBNo_,TBDate_,CusCode_,TOriAmount_,");
        f.add("ManageNo_,Remark_,Status_,Final_,Process_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s", "TranDEH");
        f.setOrderText("order by TBDate_ desc");
        f.setMaximum(MAX_LIMIT);
        f.setOffset(page * MAX_LIMIT);
        f.openReadonly();

        // Unlike search, rows are returned without user or corporation display names.
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Counts documents with Status_ above -1 at one Process_ stage and a positive TOriAmount_. The
     * corporation pair comes from the request head rather than from getCorpNo().
     */
    public boolean getCount() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // stopRun throws when its condition is true, so a missing CorpNo_ ends the call before any
        // query runs.
        DataValidateException.stopRun("上游帐号不能为空！", !headIn.hasValue("CorpNo_"));
        String corpNo = headIn.getString("CorpNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        int process = headIn.getInt("Process_");
        MysqlQuery ds = new MysqlQuery(this);
        // Process_ goes in as an integer, so it needs no escaping; the two string values on the
        // next line are escaped.
        ds.add("select count(1) as sum from %s where Status_>-1 and Process_=%s", "TranDEH", headIn.getInt("Process_"), process);
        ds.add("and CusCorpNo_='%s' and CorpNo_='%s' and TOriAmount_>0", escapeSql(cusCorpNo), escapeSql(corpNo));
        ds.open();
        // count(1) without a group by always yields exactly one row, so the value is read without
        // an eof check and returned as text.
        dataOut().head().setValue("sum", ds.getString("sum"));
        return true;
    }

    /**
     * Delegates the whole insert to the DE store's save operation, which takes its input from this
     * service.
     */
    public boolean append() throws ServiceException, DataException {
        TBStore store = TBFactory.getBean(this, TBType.DE);
        return store.getSaveOperate(this).append();
    }

    /**
     * Runs the store's modify. When it succeeds and the head asks for UpdateCoupon, it finds a
     * coupon line in the body and hands that coupon to the handler bean named in the coupon
     * header.
     */
    public boolean modify() throws Exception {
        TBStore store = TBFactory.getBean(this, TBType.DE);
        boolean result = store.getSaveOperate(this).modify();
        // 需要去更新优惠券
        boolean updateCoupon = dataIn().head().getBoolean("UpdateCoupon");
        String tbNo = dataIn().head().getString("TBNo_");
        if (result && updateCoupon) {
            // 调用优惠券可能存在订单使用优惠券TOriAmount_=0
            MysqlQuery dsB = store.getQuery(1);
            dsB.first();
            while (dsB.fetch()) {
                // Only a line whose PartCode_ is the literal {09} is treated as a coupon line;
                // every other line is skipped.
                if (!"{09}".equals(dsB.getString("PartCode_")))
                    continue;
                // 优惠券编号
                String couponCode = dsB.getString("CouponCode_");
                int couponIt = dsB.getInt("CouponIt_");
                // 查询优惠券信息找出此优惠券那个class处理
                Map<String, String> couponClass = getCouponClass(couponCode);
                if (couponClass != null && !couponClass.isEmpty()) {
                    for (String key : couponClass.keySet()) {
                        // Class_ from the coupon header serves as the bean name, and the bean is
                        // cast to ICoupon. Its Config_ is passed on together with the line's code,
                        // It value, remark and this document number.
                        ICoupon obj = (ICoupon) Application.getBean(store, key);
                        obj.process(couponCode, couponIt, dsB.getString("Remark_"), couponClass.get(key), tbNo);
                    }
                }
                // The break ends the scan after the first coupon line, so at most one coupon is
                // processed per modify even when several lines are {09}.
                break;
            }
            // The store is saved a second time only on this path, after coupon handling has run.
            store.save();
            return result;
        } else {
            return result;
        }
    }

    /**
     * Returns a one-entry map from Class_ to Config_ for the first coupon header row matching the
     * code in the current corporation. It returns null when there is no row.
     */
    private Map<String, String> getCouponClass(String couponCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class_,Config_ from %s", "t_coupon_h");
        ds.add("where CorpNo_='%s' and Code_='%s'", escapeSql(this.getCorpNo()), escapeSql(couponCode));
        ds.openReadonly();
        if (ds.eof())
            return null;
        Map<String, String> map = new HashMap<>();
        map.put(ds.getString("Class_"), ds.getString("Config_"));
        return map;
    }

    /**
     * Removes one body line, chosen by It_, from a document and saves. An empty TBNo_ is rejected,
     * and a document that cannot be opened raises TBNoNotFindException.
     */
    public boolean deleteBody() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，传入的在线采购单号不允许为空！", "".equals(tbNo));
        TBStore store = TBFactory.getBean(this, TBType.DE);
        // open returns how many records it loaded, so 0 means the document was not found.
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);
        String it = headIn.getString("It_");
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();
        // When no line has the given It_, nothing is deleted, but save() still runs and the call
        // reports success.
        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }
        store.save();
        return true;
    }

    /**
     * Returns one document: header fields go into dataOut's head row and its lines, joined with
     * part details, go into the body.
     */
    public boolean download() throws DataValidateException, ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        TBStore store = TBFactory.getBean(this, TBType.DE);
        // The return value of open is not checked here; the eof test on the header query below
        // detects a missing document.
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        if (cdsTranH.eof())
            throw new DataValidateException("未找到此单据记录，请重新进入商城");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        // When CusCorpNo_ is given and does not match the header, the header is still returned but
        // the line query yields no rows.
        if (headIn.hasValue("CusCorpNo_"))
            f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        f.byField("b.TBNo_", tbNo);
        f.add("select b.*,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,pi.Marque_,");
        f.add("pi.BoxNum_ as Rate1_,pi.ListUP_");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranDEH");
        // Both joins are inner, so a line whose header or PartInfo row is missing does not appear
        // in the output.
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pi.Marque_ desc,pi.Desc_,pi.Spec_");

        MysqlQuery cdsTranB = f.open();

        DataSet dataOut = dataOut();
        // The head is copied from the store's current header row before the body rows are
        // appended.
        dataOut.head().copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        // 追加单头信息...
        String appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", UserList.getName(appUser));

        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", UserList.getName(updateUser));

        // 追加客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The customer short name is looked up through a batch cache of customer entities, keyed
        // by the header's CusCode_.
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));

        // 追加工厂名称
        String shortName = OurInfoList.getShortName(getCorpNo());
        dataOut.head().setValue("CorpName_", shortName);

        // 标注赠品记录
        dataOut.first();
        while (dataOut.fetch()) {
            // IsFree_ marks gift lines: SpareNum_ 2 gives true, and 0 gives false.
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
        }
        return true;
    }

    /**
     * Moves a document back to status 0 unless the supplier has already taken it into a downstream
     * document.
     */
    public boolean updateStatus0() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.DE);

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // Refusal goes through fail(...), so the caller gets a failed result rather than an
        // exception, and nothing is saved.
        if (isPush(tbNo, store))
            return fail("此单已被供应商接收确认，不允许撤销！");

        store.getStatusOperate().updateTo0();
        store.save();
        return true;
    }

    /**
     * Confirms a document (status 1), but only after the link between this corporation and the
     * document's customer corporation has passed every check.
     */
    public boolean updateStatus1() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.DE);

        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // The customer corporation comes from the loaded header (query 0), not from the request.
        String cusCorpNo = store.getQuery(0).getString("CusCorpNo_");
        // Any failed link check throws WorkingException, so updateTo1 and save are never reached.
        this.checkExistConnection(this.getCorpNo(), cusCorpNo);
        store.getStatusOperate().updateTo1();
        store.save();
        return true;
    }

    /**
     * Runs three checks in order, each throwing WorkingException with its own message. First, an
     * enabled cusinfo row in the supplier's corporation must point at the customer through
     * VineCorp_. Second, a link card must come back from the remote admin call. Third, that card's
     * Final_ must be true.
     */
    private void checkExistConnection(String supCorpNo, String cusCorpNo) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cusinfo");
        ds.add("where CorpNo_='%s'", escapeSql(supCorpNo));
        ds.add("and VineCorp_='%s'", escapeSql(cusCorpNo));
        ds.add("and Disable_=0");
        ds.openReadonly();
        if (ds.eof())
            throw new WorkingException(String.format("上游供应商 %s 的客户资料中未查找到您的资料，无法提交订单，请确认！", supCorpNo));

        // Asks the central admin service, with a CenterToken built from this service, for the link
        // card between the two corporations.
        DataSet cdsTmp = AdminServices.ApiLinkCard.getLinkCard.callRemote(new CenterToken(this), DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", cusCorpNo)).dataOut();
        if (cdsTmp.eof()) {
            throw new WorkingException("您当前还未与上游供应商创建互联，无法提交订单，请确认！");
        }

        // Final_ is read from the first returned link row only.
        if (!cdsTmp.getBoolean("Final_"))
            throw new WorkingException("您当前与上游供应商的互联还未生效，无法提交订单，请确认！");
    }

    /**
     * Moves a document to status 3. The only checks are that TBNo_ is not empty and that the
     * document exists.
     */
    public boolean updateStatus3() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.DE);

        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        store.getStatusOperate().updateTo3();
        store.save();
        return true;
    }

    // 查询企业相关信息
    public boolean getBookInfo() throws DataValidateException, WorkingException {
        // Copies every field of the corporation entity into the output head. It then sets Mobile_
        // to the manager phone and builds Address_ by joining the four area parts and the address
        // with no separators.
        OurInfoEntity cdsTmp = OurInfoList.get(this.getCorpNo()).orElseThrow(() -> new WorkingException("未找到相应的企业信息！"));
        DataRow headOut = this.dataOut().head();
        headOut.copyValues(new DataRow().loadFromEntity(cdsTmp));
        headOut.setValue("Mobile_", cdsTmp.getManagerPhone_());
        headOut.setValue("Address_", cdsTmp.getArea1_() + cdsTmp.getArea2_() + cdsTmp.getArea3_() + cdsTmp.getArea4_() + cdsTmp.getAddress_());
        return true;
    }

    // 查询绑定的上游供应商代码
    public boolean getSupCode() throws DataValidateException {
        // Looks up the supplier code that the current corporation uses for the upstream
        // corporation given in VineCorp_. Only the first supinfo match is read, and the call is
        // rejected when there is none.
        DataRow headIn = this.dataIn().head();
        String vineCorp = headIn.getString("VineCorp_");
        DataValidateException.stopRun("调用错误，传入的上有帐套代码不允许为空！", "".equals(vineCorp));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("VineCorp_", vineCorp);
        f.add("select Code_ from %s", "supinfo");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();

        DataValidateException.stopRun(String.format("调用错误，上游 %s 帐套信息尚未加入供应商资料", vineCorp),
                cdsTmp.eof());
        String supCode = cdsTmp.getString("Code_");

        dataOut().head().setValue("SupCode_", supCode);
        return true;
    }

    /**
     * Merges the source document's lines into the target document and raises the target header
     * total, all inside one transaction.
     */
    public boolean copyTicket() throws CusNotFindException, TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            String srcTB = dataIn.getString("srcTB");
            // The source check passes when srcTB occurs within the name DE, such as DE itself,
            // while targetTB must equal DE exactly.
            DataValidateException.stopRun("暂只支持从在线采购单复制", TBType.DE.name().indexOf(srcTB) == -1);
            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到在线采购单", !TBType.DE.name().equals(tarTB));

            // 打开当前单据
            CustomCredential source = new CustomCredential(this, TBType.DE);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()), source.getBody().size() == 0);

            // 打开要复制与粘贴的单据
            CustomCredential target = new CustomCredential(this, TBType.DE);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target must not be confirmed (Status_ 1) and must not be final; either case
            // stops the copy.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！", target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcH = source.head();
            MysqlQuery cdsSrcB = source.getBody();

            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            // Both headers must carry the same CorpNo_.
            DataValidateException.stopRun("调用错误，您复制与粘贴的单据所选供应商不一致！", !cdsSrcH.getString("CorpNo_").equals(cdsTarH.getString("CorpNo_")));

            double totalAmount = 0;
            int maxIt = 0;
            cdsTarB.first();
            while (cdsTarB.fetch())
                maxIt = Math.max(maxIt, cdsTarB.getInt("It_"));
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                double oldAmount = 0;
                // Lines are merged by PartCode_. When the target already has that part, which is
                // found by the first match, Num_ is summed and OriAmount_ is recalculated from the
                // target's own OriUP_. Otherwise a new line is appended.
                if (cdsTarB.locate("PartCode_", cdsSrcB.getString("PartCode_"))) {
                    oldAmount = cdsTarB.getDouble("OriAmount_");
                    cdsTarB.edit();
                    // 件数相加
                    cdsTarB.setValue("Num_", cdsTarB.getDouble("Num_") + cdsSrcB.getDouble("Num_"));
                    // 重新计算总价;
                    cdsTarB.setValue("OriAmount_", cdsTarB.getDouble("Num_") * cdsTarB.getDouble("OriUP_"));
                } else {
                    cdsTarB.append();
                    cdsTarB.setValue("CorpNo_", this.getCorpNo());
                    cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                    cdsTarB.setValue("It_", ++maxIt);
                    // A new line copies the listed source fields, including the source OriAmount_,
                    // with no recalculation.
                    cdsTarB.copyRecord(cdsSrcB.current(),
                            new String[]{"PartCode_", "Num_", "SpareNum_", "GoodUP_", "Discount_", "OriUP_",
                                    "OriAmount_", "Remark_", "Final_", "SPNo_", "BoxSales_"});

                }
                cdsTarB.post();

                // Only the change in each line's amount is added up. For example, a target line
                // with Num 2 at OriUP 5 (amount 10) plus source Num 3 becomes 25, adding 15; a new
                // line of 8 adds 8; so TOriAmount_ rises by 23.
                totalAmount = totalAmount + cdsTarB.getDouble("OriAmount_") - oldAmount;
            }

            // 更新上层单据金额;
            cdsTarH.edit();
            cdsTarH.setValue("TOriAmount_", cdsTarH.getDouble("TOriAmount_") + totalAmount);
            cdsTarH.post();

            // If any exception occurs before this commit, the try block closes the transaction
            // without committing it.
            tx.commit();
            return true;
        }
    }

    /**
     * Traces each final line of the customer's DE documents through the supplier's order lines,
     * the supplier's delivery lines and the customer's receipt lines. It sums the delivered and
     * received quantities per line.
     */
    public boolean searchProcess() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", headIn.getString("SupCorpNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        f.byField("h.CusCorpNo_", headIn.getString("CusCorpNo_"));
        f.byParam("b.Final_=1");

        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"h.TBNo_", "b.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));

        f.add("select b.*,pi.Desc_,pi.Spec_,pi.Unit_,ob.Num_ as ODNum,sum(bc.Num_) as BCNum,sum(ab.Num_) as InNum");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranDEH");
        // Order lines are limited to the supplier corporation and matched through CusPurNo_ and
        // CusPurIt_ to the document number and line.
        f.add("left join %s ob on ob.CorpNo_='%s' and ob.CorpNo_=b.CorpNo_ and ob.CusPurNo_=b.TBNo_ and ob.CusPurIt_=b.It_ and ob.Final_=1", "OrdB", escapeSql(headIn.getString("SupCorpNo_")));
        f.add("left join %s bc on bc.CorpNo_='%s' and bc.CorpNo_=ob.CorpNo_ and bc.OrdNo_=ob.TBNo_ and bc.OrdIt_=ob.It_ and bc.Final_=1", "TranB1B", escapeSql(headIn.getString("SupCorpNo_")));
        // Receipts live in the customer corporation and point back to delivery lines through
        // SupBCNo_ and SupBCIt_.
        f.add("left join %s ab on ab.CorpNo_='%s' and ab.SupBCNo_=bc.TBNo_ and ab.SupBCIt_=bc.It_ and ab.Final_=1", "TranA2B", escapeSql(headIn.getString("CusCorpNo_")));
        f.add("left join %s ah on ab.CorpNo_=ah.CorpNo_ and ab.TBNo_=ah.TBNo_ and ah.SupCode_='%s'", "TranA2H", escapeSql(headIn.getString("SupCode_")));
        // The group by clause goes in through setOrderText, which produces one row per TBNo_ and
        // It_, so BCNum and InNum add up every matching delivery and receipt row.
        f.setOrderText("group by b.TBNo_,b.It_");

        f.open();
        dataOut().appendDataSet(f.dataSet());
        while (dataOut().fetch()) {
            // The outstanding quantity is ordered minus received; for example, Num_ 10 with InNum
            // 4 gives NotInNum 6.
            double notInNum = dataOut().getDouble("Num_") - dataOut().getDouble("InNum");
            dataOut().setValue("NotInNum", notInNum);
        }
        return true;
    }

    /**
     * Treats a document as passed on when either of two things exists: a supplier order whose
     * CusOrdNo_ equals the number, or a TranB2H document whose ManageNo_ equals it. In both cases
     * the status must differ from -1, and both lookups run in the store's corporation.
     */
    private boolean isPush(String tbNo, TBStore store) {
        // 运用客户订单号和本单号进行判断是否转单
        // 是否已转为客户订单
        MysqlQuery cdsTmp1 = new MysqlQuery(this);
        cdsTmp1.add("select * from %s ", "OrdH");
        cdsTmp1.add("where CorpNo_='%s'and CusOrdNo_='%s'and Status_<>-1", escapeSql(store.getCorpNo()), escapeSql(tbNo));
        cdsTmp1.open();
        if (!cdsTmp1.eof())
            return true;
        // 判断是否已经转为二级采购
        MysqlQuery cdsTmp2 = new MysqlQuery(this);
        cdsTmp2.add("select * from %s", "TranB2H");
        cdsTmp2.add("where CorpNo_='%s'and ManageNo_='%s'and Status_<>-1", escapeSql(store.getCorpNo()), escapeSql(tbNo));
        cdsTmp2.open();
        return !cdsTmp2.eof();
    }

    /**
     * Fails on the first line whose stock is 0 or below and reports that line's It_. Lines with no
     * PartStock row are dropped by the inner join and so never cause a failure.
     */
    public boolean checkStock() {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.TBNo_,b.It_,b.PartCode_,ps.Stock_");
        f.add("from %s b", "TranDEB");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");

        DataSet data = f.open();
        while (data.fetch()) {
            double stockNum = data.getDouble("Stock_");
            if (stockNum <= 0)
                return fail(String.format("序%s的商品库存为0，不允许生效！", data.getInt("It_")));
        }
        return true;
    }

    /**
     * Works in two modes. With PartCode_ in the head, it writes one arrival text into the output
     * head. Otherwise it writes one output row for each input body row.
     */
    public boolean getReceiveDate() throws DataValidateException, PartNotFindException, ParseException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");

        DataSet dataIn = this.dataIn();
        // 单个查询
        if (!Utils.isEmpty(partCode)) {
            String date = this.getSinglePartDate(partCode);

            dataOut().head().setValue("ReceiveDate_", date);

            if (!Utils.isEmpty(date))
                dataOut().head().setValue("ReceiveDate_", String.format("约 %s 到货", new Datetime(date).format("MM-dd")));
            // 循环插入多个查询结果
        } else {
            // Body mode needs at least one input row.
            DataValidateException.stopRun("商品编号不允许为空！", dataIn.eof());

            while (dataIn.fetch()) {
                partCode = dataIn.getString("PartCode_");
                String date = this.getSinglePartDate(partCode);

                dataOut().append();
                dataOut().setValue("PartCode_", partCode);
                dataOut().setValue("ReceiveDate_", date);
                if (!Utils.isEmpty(date))
                    dataOut().setValue("ReceiveDate_", String.format("约 %s 到货", new Datetime(date).format("MM-dd")));
            }
        }
        return true;
    }

    /**
     * Picks a source by BomLevel_. Above 0, the part counts as made in house and MK orders with
     * MakeDate_ are read; otherwise DA purchases with ReceiveDate_ are read. Either way, only
     * final, unfinished lines count.
     */
    private String getSinglePartDate(String partCode) throws PartNotFindException {
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select BomLevel_ from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", escapeSql(this.getCorpNo()), escapeSql(partCode));
        dsPart.openReadonly();
        // An unknown part code raises PartNotFindException, which ends a body-mode loop at that
        // part.
        if (dsPart.eof()) {
            throw new PartNotFindException(partCode);
        }

        int bomLevel = dsPart.getInt("BomLevel_");
        String tableH = "PurH", tableB = "PurB";
        String tb = TBType.DA.name(), field = "ReceiveDate_", finish = "Finish_";
        // 自制
        if (bomLevel > 0) {
            tableH = "OrdH";
            tableB = "OrdB";
            tb = TBType.MK.name();
            field = "MakeDate_";
            finish = "MKFinish_";
        }

        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(1);
        ds.add("select h.%s as ReceiveDate_ from %s b", field, tableB);
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableH);
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.TB_='%s'", escapeSql(this.getCorpNo()), escapeSql(partCode), tb);
        ds.add("and b.Final_=1 and b.%s=0", finish);
        // Ascending order combined with a maximum of one row gives the earliest pending date.
        ds.add("order by h.%s", field);
        ds.openReadonly();

        String date;
        if (ds.eof()) {
            date = "";
        } else {
            // A missing row or an empty date gives an empty string; otherwise the earliest date is
            // moved three days later.
            if (Utils.isEmpty(ds.getString("ReceiveDate_")))
                date = "";
            else {
                // 增加3天操作期
                date = ds.getFastDate("ReceiveDate_").inc(Datetime.DateType.Day, 3).getDate();
            }
        }
        return date;
    }

    /**
     * Doubles each backslash and each single quote so the value stays inside a quoted SQL literal:
     * a'b\c becomes a''b\\c. A null value is returned as null.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
