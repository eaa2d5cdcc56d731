/*
 * Runs the local side of a cloud-warehouse access application, in which the current corp applies
 * to use a CSM-type account as a warehouse and the two sides then exchange status changes. Public
 * service methods create, edit, list and read the application, keyed by the CSM corp code, and
 * fill in display names from user, dept and corp caches. updateStatus handles local withdraw and
 * submit, and remoteUpdateStatus handles approve, reject and disable requests. Each transition
 * checks the stored status, which is saved as an AccessStatus ordinal. It then writes the new
 * ordinal, logs a record through the enum's append method, and may call stock services, a remote
 * CsmServices endpoint or a message sender.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.Original;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.CorpNotFindException;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.OurInfoEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.entity.Stocknum;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.csm.entity.CsmAccessEntity.AccessStatus;
import site.obvoro.common.csm.entity.CsmAccessRecordEntity;
import site.obvoro.common.message.sender.MVDefaultSender;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.entity.StockCWListEntity;

@LastModified(name = "张三", date = "2023-12-22")
@Component
public class SvrCsmAccess implements IService {

    /**
     * Running the class directly calls ServiceSign.buildSourceCode on it.
     */
    public static void main(String[] args) throws IOException {
        ServiceSign.buildSourceCode(SvrCsmAccess.class);
    }

    /**
     * Lists applications for display. Filters come from headIn, and status, search-text and code
     * columns are then overwritten with readable names.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        // setDataRow binds headIn, so the single-argument eq calls that follow take their values
        // from the fields of the same name in headIn.
        SqlWhere where = SqlWhere.create(handle, CsmAccessEntity.class).setDataRow(headIn);
        where.eq("csm_corp_no_").eq("sales_code_");
        // A status_ above -2 filters that exact value, and -2 means any status greater than -1.
        // For example, -2 gives "status_ > -1", while -3 or lower adds no status filter at all.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.gt("status_", -1);
        }
        // With import_ set, the group code is passed explicitly. Otherwise the headIn field is
        // bound the same way as the corp and sales filters.
        if (headIn.getBoolean("import_")) {
            where.eq("group_code_", headIn.getString("group_code_"));
        } else {
            where.eq("group_code_");
        }
        // Accepts either key spelling, and SearchText_ wins when both are present.
        String searchText = headIn.hasValue("SearchText_") ? headIn.getString("SearchText_") : headIn.getString("searchText");
        if (!Utils.isEmpty(searchText)) {
            where.AND().like("csm_corp_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("remark_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        //时间条件
        if (headIn.hasValue("dateFrom")) {
            where.between("create_time_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }

        // disableStorage detaches the result, so the name overwrites below are for display only.
        DataSet dataOut = EntityMany.open(handle, CsmAccessEntity.class, where.build()).dataSet().disableStorage();
        // 查询云仓帐套简称
        Map<String, String> our = AdminServices.TAppOurInfo.getIndustryCorpNos.callRemote(new CenterToken(handle), DataRow.of("Industry_", "csm")).dataOut().toMap("CorpNo_", "ShortName_");
        // The short-name map is fetched once per call from the remote service. A corp code missing
        // from that map is shown as itself.
        while (dataOut.fetch()) {
            String csmCorp = dataOut.getString("csm_corp_no_");
            dataOut.setValue("corp_name_", our.getOrDefault(csmCorp, csmCorp));
            String salesCode = dataOut.getString("sales_code_");
            dataOut.setValue("sales_name_", UserList.getName(salesCode));
            String createUser = dataOut.getString("create_user_");
            // create_user_ and update_user_ are replaced in place with names, unlike download,
            // which writes separate *_name_ fields.
            dataOut.setValue("create_user_", UserList.getName(createUser));
            String updateUser = dataOut.getString("update_user_");
            dataOut.setValue("update_user_", UserList.getName(updateUser));
        }
        return dataOut.setOk();
    }

    /**
     * 申请审核的条件：
     * 1、企业不允许重复申请；
     * 2、必须是云仓账套才允许申请；
     */
    @DataValidate(value = "csm_corp_no_", message = "云仓帐套代码不允许为空！")
    public DataSet append(IHandle handle, DataRow headIn) throws ServiceExecuteException, DataException, CorpNotFindException {
        // The result head carries the application UID in id. It also carries isPresent=true when
        // an application for this corp already existed.
        DataSet dataOut = new DataSet();
        //权限验证
        if (!SecurityPolice.check(handle, "conn.base.manage", "insert")) {
            throw new DataValidateException("您没有增加权限，请您与管理员联系！");
        }

        //检测云仓帐套是否存在
        String csmCorpNo = headIn.getString("csm_corp_no_");
        // The corp must be in the cache or CorpNotFindException is thrown, and its Original must
        // have the same ordinal as Original.CSM.
        OurInfoEntity csmCorp = OurInfoList.get(csmCorpNo).orElseThrow(() -> new CorpNotFindException(csmCorpNo));

        //检测帐套中是否是微商云仓账套
        if (csmCorp.getOriginal_().ordinal() != Original.CSM.ordinal()) {
            throw new DataValidateException(String.format("账套 %s 非云仓账套，请重新输入！", csmCorpNo));
        }

        // With ERP sync on, a warehouse code is mandatory. The code is refused if any Stocknum row
        // already references it.
        boolean syncErp = EnableSyncERP.isOn(handle);
        if (syncErp) {
            String whCode = headIn.getString("wh_code_");
            DataValidateException.stopRun("您已启动与ERP软件同步, 请手动选择该云仓使用的库别！", Utils.isEmpty(whCode));
            //检查该库别是否允许使用
            EntityMany.open(handle, Stocknum.class, where -> where.eq("CWCode_", whCode))
                    .isPresentThrow(() -> new DataQueryException(String.format("库别 %s 存在库存变更信息，不允许使用！", whCode)));
        }

        //代管企业是否已存在代管记录
        EntityOne<CsmAccessEntity> cus = EntityOne.open(handle, CsmAccessEntity.class, csmCorpNo);
        // An existing application is returned as is, without applying any of the new input, so a
        // repeat call does not create a duplicate.
        if (cus.isPresent()) {
            dataOut.head().setValue("id", cus.get().getUID_());
            dataOut.head().setValue("isPresent", true);
            return dataOut.setOk();
        }

        // 新增接入申请
        CsmAccessEntity entity = new CsmAccessEntity();
        // The new entity is posted through the same EntityOne that found nothing for this corp
        // code.
        entity.setCsm_corp_no_(csmCorpNo);

        StringBuilder strBuilder = new StringBuilder();
        // Without a given code, the warehouse defaults to the corp code plus "-云仓". For example,
        // "C001" becomes "C001-云仓". updateStatus1 later recognises this default and leaves it out
        // of the remote request.
        if (headIn.hasValue("wh_code_")) {
            strBuilder.append(headIn.getString("wh_code_"));
        } else {
            strBuilder.append(csmCorpNo);
            strBuilder.append("-云仓");
        }
        entity.setWh_code_(strBuilder.toString());

        // The sales user falls back to the caller's own user code.
        String sales = headIn.hasValue("sales_code_") ? headIn.getString("sales_code_") : handle.getUserCode();
        entity.setSales_code_(sales);

        String dept = headIn.getString("dept_code_");
        // Without an explicit dept, the sales user's dept is used. An unknown user or a user with
        // no dept stops the call.
        if (!headIn.hasValue("dept_code_")) {
            Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(sales);
            if (userOpt.isEmpty()) {
                throw new DataValidateException(String.format("%s 用户代码不存在", sales));
            }

            dept = userOpt.map(UserInfoEntity::getDeptCode_).orElse("");
            if (Utils.isEmpty(dept)) {
                throw new DataValidateException("请选择部门代码！");
            }
        }
        entity.setDept_code_(dept);
        entity.setRemark_(headIn.getString("remark_"));

        // After post, cus.get() returns the stored row, so its UID can be read back.
        cus.post(entity);
        dataOut.head().setValue("id", cus.get().getUID_());

        return dataOut.setOk();
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws ServiceExecuteException, DataException {
        // Only the head of dataIn is read.
        DataRow headIn = dataIn.head();

        //权限验证
        if (!SecurityPolice.check(handle, "conn.base.manage", "update")) {
            throw new DataValidateException("您没有修改权限，请您与管理员联系！");
        }

        // 事务处理
        try (Transaction tx = new Transaction(handle)) {
            // The record is looked up by UID inside the transaction, so a failed validation below
            // exits without commit.
            EntityOne<CsmAccessEntity> entityA = EntityOne.open(handle, CsmAccessEntity.class, where -> where.eq("UID_", headIn.getString("id")))
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到编号为%s的申请记录！", headIn.getString("id"))));
            CsmAccessEntity itemA = entityA.get();

            // Sales code, remark and dept are overwritten on every call. An absent remark_ writes
            // whatever getString returns for a missing field.
            String sales = headIn.hasValue("sales_code_") ? headIn.getString("sales_code_") : handle.getUserCode();
            itemA.setSales_code_(sales);
            itemA.setRemark_(headIn.getString("remark_"));

            // This dept fallback repeats the one in append, so the two paths keep the same rule.
            String dept = headIn.getString("dept_code_");
            if (!headIn.hasValue("dept_code_")) {
                Optional<UserInfoEntity.Index_UserCode> userOpt = UserList.build().get(sales);
                if (userOpt.isEmpty()) {
                    throw new DataValidateException(String.format("%s 用户代码不存在", sales));
                }

                dept = userOpt.map(UserInfoEntity::getDeptCode_).orElse("");
                if (Utils.isEmpty(dept)) {
                    throw new DataValidateException("请选择部门代码！");
                }
            }
            itemA.setDept_code_(dept);
            // The warehouse code can be changed only when ERP sync is on, and in that mode it may
            // not be empty.
            if (EnableSyncERP.isOn(handle)) {
                String whCode = headIn.getString("wh_code_");
                DataValidateException.stopRun("库别名称不允许为空！", Utils.isEmpty(whCode));
                itemA.setWh_code_(whCode);
            }

            // Posting, then committing, saves the edits. The returned dataset is the entity's own
            // view of the saved row.
            entityA.post(itemA);
            tx.commit();

            return entityA.dataSet().setOk();
        }
    }

    /**
     * Returns one application by UID with display names added. A missing id fails validation
     * before the method body runs.
     */
    @DataValidate(value = "id", message = "id不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataException, ServiceExecuteException {
        DataSet dataOut = EntityOne.open(handle, CsmAccessEntity.class, where -> where.eq("UID_", headIn.getString("id")))
                .isEmptyThrow(() -> new DataValidateException(String.format("找不到编号为%s的申请记录！", headIn.getString("id"))))
                .dataSet().disableStorage();

        String deptCode = dataOut.getString("dept_code_");
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, deptCode);
        // An unknown dept code is shown as the code itself.
        dataOut.setValue("dept_name_", dept.isPresent() ? dept.get().getName_() : deptCode);

        String saleUser = dataOut.getString("sales_code_");
        dataOut.setValue("sales_name_", UserList.getName(saleUser));

        String createUser = dataOut.getString("create_user_");
        dataOut.setValue("create_name_", UserList.getName(createUser));

        String updateUser = dataOut.getString("update_user_");
        dataOut.setValue("update_name_", UserList.getName(updateUser));

        // The corp short name comes from the local OurInfoList cache, whereas search uses a remote
        // lookup.
        dataOut.setValue("csm_corp_name_", OurInfoList.getShortName(dataOut.getString("csm_corp_no_")));
        return dataOut.setOk();
    }

    /**
     * Reports whether this corp already has an application. For a missing application, an empty ok
     * dataset is returned with no isPresent field.
     */
    public DataSet downloadByNetCorp(IHandle handle, DataRow headIn) throws DataValidateException{
        String csmCorp = headIn.getString("csm_corp_no_");
        DataValidateException.stopRun("代管企业账套不允许为空！", Utils.isEmpty(csmCorp));
        EntityOne<CsmAccessEntity> csmAcc = EntityOne.open(handle, CsmAccessEntity.class, csmCorp);
        DataSet dataOut = new DataSet();
        if(csmAcc.isPresent()){
            dataOut.head().setValue("UID_", csmAcc.get().getUID_());
            dataOut.head().setValue("isPresent", true);
        }
        return dataOut.setOk();
    }

    /**
     * 本地变更申请状态，仅允许撤销（待申请）与提交申请（审核中）
     */
    @DataValidates({
            @DataValidate(value = "id_", message = "id不允许为空！"),
            @DataValidate(value = "status_", message = "状态不允许为空！")
    })
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws ServiceExecuteException, UserNotFindException, DataException, CorpNotFindException {

        //事务处理
        try (Transaction tx = new Transaction(handle)) {
            // Handles status changes made by the applying corp itself.
            long id = headIn.getLong("id_");
            // status_ is read as an AccessStatus enum value.
            AccessStatus status = headIn.getEnum("status_", AccessStatus.class);
            EntityOne<CsmAccessEntity> entityA = EntityOne.open(handle, CsmAccessEntity.class, where -> where.eq("UID_", id))
                    .isEmptyThrow(() -> new DataQueryException(String.format("找不到编号为%s的申请记录！", headIn.getString("id_"))));

            // Only 待申请 (withdraw) and 审核中 (submit) are accepted. Any other target throws before
            // commit, so nothing is saved.
            switch (status) {
                case 待申请 -> updateStatus0(handle, entityA);
                case 审核中 -> updateStatus1(handle, entityA);
                default -> throw new DataValidateException("错误的调用方式，NewStatus = " + status.name());
            }
            // Commit runs only after the helper returns, so a helper exception leaves its local
            // updates uncommitted.
            tx.commit();
        }
        return new DataSet().setOk();
    }

    //企业受云仓申请变更通知：拒绝、通过、停用
    public DataSet remoteUpdateStatus(IHandle handle, DataRow headIn) throws ServiceExecuteException, UserNotFindException, DataException {
        // dataOut stays empty unless the approve branch replaces it with the warehouse row.
        DataSet dataOut = new DataSet();
        //事务处理
        try (Transaction tx = new Transaction(handle)) {
            String csmCorp = headIn.getString("csm_corp_no_");
            AccessStatus status = headIn.getEnum("status_", AccessStatus.class);
            // The application is looked up by CSM corp code, and none is found, the call fails
            // with DataQueryException.
            EntityOne<CsmAccessEntity> entityA = EntityOne.open(handle, CsmAccessEntity.class, csmCorp)
                    .isEmptyThrow(() -> new DataQueryException(String.format("在审核中的云仓账套%s申请记录不存在", csmCorp)));

            // The session's user_code property is set to the application's sales code before any
            // branch runs.
            handle.getSession().setProperty("user_code", entityA.get().getSales_code_());
            // 通过 approves, 拒绝 rejects and 停用 disables. Any other status falls through to the empty
            // default and only commits.
            switch (status) {
                case 通过 -> dataOut = updateStatus2(handle, entityA, headIn);
                case 拒绝 -> updateStatus3(handle, entityA, headIn);
                case 停用 -> updateStatus4(handle, entityA);
                default -> {
                }
            }

            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * Disables an application. It refuses only when the old status is 拒绝 or 停用, so pending,
     * under-review and approved applications can all be disabled.
     */
    private void updateStatus4(IHandle handle, EntityOne<CsmAccessEntity> entityA) throws DataValidateException, UserNotFindException, ServiceExecuteException {
        CsmAccessEntity cAcc = entityA.get();
        // Status is stored as the ordinal, so values()[n] turns it back into the enum. For
        // example, a stored 0 maps to the first declared constant.
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];
        if (oldStatus == AccessStatus.拒绝)
            throw new DataValidateException("该申请已被拒绝，不允许进行停用操作!");
        else if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException("该企业已停用，请勿重复操作！");
        }

        // The new status is written before the warehouse step, and both happen in the caller's
        // transaction.
        entityA.update(item -> item.setStatus_(AccessStatus.停用.ordinal()));
        String subject = String.format("云仓接入申请状态变更，状态由 %s 变更为 %s", oldStatus.name(), AccessStatus.停用.name());
        // Adds a history entry for this UID whose subject names the old and new statuses.
        AccessStatus.停用.append(handle, cAcc.getUID_(), subject);

        // Only an approved application has an active warehouse. For that case, the warehouse is
        // downloaded, flagged Disable_, and saved, and the sales user is notified.
        if (oldStatus == AccessStatus.通过) {
            //停用云仓库别
            DataRow headIn = StockServices.TAppStockCW.Download.callLocal(handle, DataRow.of("CWCode_", cAcc.getWh_code_())).getDataOutElseThrow().current();
            // isAsync is set on the warehouse row before the Modify call, as it is in every
            // TAppStockCW call in this class.
            headIn.setValue("Disable_", true).setValue("isAsync", true);
            StockServices.TAppStockCW.Modify.callLocal(handle, headIn).isOkElseThrow();

            String content = String.format("云仓账套：%s<br/>变更状态：停用<br/>备注：%s", cAcc.getCsm_corp_no_(), cAcc.getRemark_());
            // The message goes to the application's sales code, and its content includes the HTML
            // line breaks.
            new MVDefaultSender(cAcc.getSales_code_(), "云仓接入申请状态变更通知",// 标题
                    content // 内容
            ).send(handle);
        }
    }

    //对代管企业进行拒绝申请
    private void updateStatus3(IHandle handle, EntityOne<CsmAccessEntity> entityA, DataRow headIn) throws DataValidateException, UserNotFindException {
        // Rejects an application. Each of 待申请, 拒绝, 通过 and 停用 throws, so the reject goes through
        // only from another status such as 审核中.
        CsmAccessEntity cAcc = entityA.get();
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];
        if (oldStatus == AccessStatus.待申请)
            throw new DataValidateException("该申请已撤销，操作失败！");
        else if (oldStatus == AccessStatus.拒绝)
            throw new DataValidateException("该申请已拒绝，请勿重复操作！");
        else if (oldStatus == AccessStatus.通过)
            throw new DataValidateException("该申请已通过，请勿重复操作！");
        else if (oldStatus == AccessStatus.停用)
            throw new DataValidateException("该企业已停用，请勿重复操作！");

        // Unlike the approve path, the reject leaves the warehouse untouched.
        entityA.update(item -> item.setStatus_(AccessStatus.拒绝.ordinal()));

        // The reason from subject_ goes into the history subject only. The notification shows the
        // application's own remark instead.
        String remark = headIn.getString("subject_");
        String subject = String.format("云仓接入申请状态变更，状态由 %s 变更为 %s，备注：%s", oldStatus.name(), AccessStatus.拒绝.name(), remark);
        AccessStatus.拒绝.append(handle, cAcc.getUID_(), subject);

        String content = String.format("云仓账套：%s<br/>申请状态：拒绝<br/>备注：%s", cAcc.getCsm_corp_no_(), cAcc.getRemark_());
        new MVDefaultSender(cAcc.getSales_code_(), "云仓接入申请状态变更通知",// 标题
                content // 内容
        ).send(handle);
    }

    //对企业进行通过申请
    private DataSet updateStatus2(IHandle handle, EntityOne<CsmAccessEntity> entityA, DataRow headIn) throws DataValidateException, ServiceExecuteException, UserNotFindException, DataValidateException {
        // Approves an application. 待申请, 通过 and 停用 throw, so a previously rejected application can
        // still be approved.
        CsmAccessEntity cAcc = entityA.get();
            // Converts the stored ordinal back into the old status, as the other handlers do.
            AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];
        if (oldStatus == AccessStatus.待申请)
            throw new DataValidateException("该申请已撤销，操作失败！");
        else if (oldStatus == AccessStatus.通过)
            throw new DataValidateException("该申请已通过，请勿重复操作！");
        else if (oldStatus == AccessStatus.停用)
            throw new DataValidateException("该企业已停用，请勿重复操作！");

        //建立或修改微商城云仓库别为可用库别
        EntityOne<StockCWListEntity> stockList = EntityOne.open(handle, StockCWListEntity.class, cAcc.getWh_code_());
        // These fields are sent whether the warehouse is being created or re-enabled. net_cw_code_
        // comes from the remote caller's cw_code_.
        DataRow in = DataRow.of("IsCsm_", true);
        in.setValue("csm_corp_no_", cAcc.getCsm_corp_no_());
        in.setValue("net_cw_code_", headIn.getString("cw_code_"));
        // An existing warehouse may be reused when it is disabled or when ERP sync is on. An
        // enabled warehouse with sync off stops the call.
        if (stockList.isPresent()) {
            DataValidateException.stopRun(String.format("仓别 %s 已存在，请修改仓别！", cAcc.getWh_code_()),
                    !stockList.get().getDisable_() && !EnableSyncERP.isOn(handle));
            // copyValues brings in the existing warehouse fields so Modify gets a complete row.
            in.copyValues(stockList.dataSet().current());
            // IsCsm_ and the flags are set after the copy, so the copied row's values cannot
            // replace them.
            in.setValue("Disable_", false).setValue("isAsync", true).setValue("IsCsm_", true);
            StockServices.TAppStockCW.Modify.callLocal(handle, in).isOkElseThrow();
        } else {
            // A missing warehouse is created under the application's warehouse code.
            in.setValue("CWCode_", cAcc.getWh_code_());
            StockServices.TAppStockCW.Append.callLocal(handle, in).isOkElseThrow();
        }

        // The warehouse is reopened after Append or Modify so the caller receives the saved row.
        DataSet dataOut = EntityOne.open(handle, StockCWListEntity.class, cAcc.getWh_code_()).dataSet();

        //修改代管企业申请状态
        cAcc.setStatus_(AccessStatus.通过.ordinal());
        // Here the status is saved with post on the modified entity instead of update.
        entityA.post(cAcc);
        String remark = headIn.getString("subject_");
        String subject = String.format("云仓接入申请状态变更，状态由 %s 变更为 %s, 备注：%s",  oldStatus.name(), AccessStatus.通过.name(), remark);
        AccessStatus.通过.append(handle, cAcc.getUID_(), subject);

        // The approval notice carries only the corp code, with no remark.
        String content = String.format("云仓账套：%s<br/>申请状态：通过", cAcc.getCsm_corp_no_());
        new MVDefaultSender(cAcc.getSales_code_(), "云仓接入申请状态变更通知",// 标题
                content // 内容
        ).send(handle);
        return dataOut.setOk();
    }

    //对企业进行申请
    private void updateStatus1(IHandle handle, EntityOne<CsmAccessEntity> entityA) throws ServiceExecuteException, UserNotFindException, DataException, CorpNotFindException {
        // Submits the application to the CSM corp. 审核中 and 通过 cannot be resubmitted, while 待申请, 拒绝
        // and 停用 can.
        CsmAccessEntity cAcc = entityA.get();
        // Ordinal-to-enum conversion, as in the other handlers.
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];
        if (oldStatus == AccessStatus.审核中)
            throw new DataValidateException("您的申请正在审核中，请勿重复申请！");
        else if (oldStatus == AccessStatus.通过)
            throw new DataValidateException("您的申请已通过，请勿重复申请！");

        // The warehouse checks match append and approve, so a submission is not accepted for a
        // code the other side would refuse.
        EntityOne<StockCWListEntity> stockList = EntityOne.open(handle, StockCWListEntity.class, cAcc.getWh_code_());
        if (stockList.isPresent()) {
            // With ERP sync on, an existing warehouse is allowed only if no stock change rows
            // reference it.
            if (EnableSyncERP.isOn(handle)) {
                EntityMany<Stocknum> presentThrow = EntityMany.open(handle, Stocknum.class, where -> where.eq("CWCode_", cAcc.getWh_code_()));
                presentThrow.isPresentThrow(() -> new DataQueryException(String.format("库别 %s 存在库存变更信息，不允许使用！", cAcc.getWh_code_())))
                ;
            } else {
                // With sync off, an existing warehouse must already be disabled.
                DataValidateException.stopRun(String.format("仓别 %s 已存在，请修改仓别！", cAcc.getWh_code_()),
                        !stockList.get().getDisable_());
            }
        }

        // The applicant is the current session corp, and its cache record supplies the company
        // details sent remotely.
        OurInfoEntity applyCorp = OurInfoList.get(handle.getCorpNo()).orElseThrow(() -> new CorpNotFindException(handle.getCorpNo()));
        // Contact name, mobile and email come from the sales user, so an unknown sales code stops
        // the submission.
        UserInfoEntity user = UserList.build().get(cAcc.getSales_code_()).orElseThrow(() -> new UserNotFindException(cAcc.getSales_code_()));

        //数据处理
        DataSet dataIn = new DataSet();
        dataIn.append();
        dataIn.setValue("corp_no_", cAcc.getCsm_corp_no_());
        dataIn.setValue("net_corp_no_", applyCorp.getCorpNo_());
        dataIn.setValue("status_", 2);
        dataIn.setValue("name_", applyCorp.getName_());
        dataIn.setValue("short_name_", applyCorp.getShortName_());
        dataIn.setValue("contact_", user.getName_());
        dataIn.setValue("mobile_", user.getMobile_());
        dataIn.setValue("tel1_", applyCorp.getTel_());
        dataIn.setValue("email_", user.getEmailAccount_());
        dataIn.setValue("currency_", applyCorp.getCurrency_());
        dataIn.setValue("Area1_", applyCorp.getArea1_());
        dataIn.setValue("Area2_", applyCorp.getArea2_());
        dataIn.setValue("Area3_", applyCorp.getArea3_());
        dataIn.setValue("Area4_", applyCorp.getArea4_());
        dataIn.setValue("Address_", applyCorp.getAddress_());
        dataIn.setValue("final_", 0);
        dataIn.setValue("remark_", cAcc.getRemark_());
        // The default "<corp>-云仓" code from append is left out, so only an explicitly chosen
        // warehouse is sent.
        if (!Utils.isEmpty(cAcc.getWh_code_()) && !cAcc.getWh_code_().equals(cAcc.getCsm_corp_no_().concat("-云仓"))) {
            dataIn.setValue("wh_code_", cAcc.getWh_code_());
        }
        dataIn.setValue("isAsync", true);

        // newStatus_ and status_ are both 2 in the payload.
        dataIn.setValue("newStatus_", 2);
        // The token targets the CSM corp's account, so the update runs on that side.
        RemoteToken config = new RemoteToken(handle, cAcc.getCsm_corp_no_());
        // The remote call runs first, so the local status is left unchanged when it fails.
        CsmServices.SvrEntrustCus.updateStatus.callRemote(config, dataIn).isOkElseThrow();

        //刷新本地申请状态
        entityA.update(item -> item.setStatus_(AccessStatus.审核中.ordinal()));
        // After the remote success, the local status is set to 审核中 and a history entry is logged.
        String subject = String.format("云仓接入申请状态变更，状态由 %s 变更为 %s", oldStatus.name(), AccessStatus.审核中.name());
        AccessStatus.审核中.append(handle, cAcc.getUID_(), subject);
    }

    //撤销企业申请
    private boolean updateStatus0(IHandle handle, EntityOne<CsmAccessEntity> entityA) throws DataException, ServiceExecuteException {
        //已停用或已通过的申请不允许撤销
        CsmAccessEntity cAcc = entityA.get();
        // Withdraws an application. 停用 and 通过 throw, and the approved case points the user to the
        // CSM corp.
        AccessStatus oldStatus = AccessStatus.values()[cAcc.getStatus_()];
        if (oldStatus == AccessStatus.停用) {
            throw new DataValidateException("企业已停用，不允许撤销！");
        } else if (oldStatus == AccessStatus.通过) {
            throw new DataValidateException("当前申请已通过，不允许手动撤销，请联系代管企业进行停用！");
        }
        // Local status and history are written first, for every accepted old status.
        entityA.update(item -> item.setStatus_(AccessStatus.待申请.ordinal()));
        String subject = String.format("云仓接入申请状态变更，状态由 %s 变更为 %s", oldStatus.name(), AccessStatus.待申请.name());
        AccessStatus.待申请.append(handle, cAcc.getUID_(), subject);

        // A rejected application is already closed on the remote side, so no remote sync is done.
        if (oldStatus == AccessStatus.拒绝)
            return true;

        //同步变更代管企业的申请状态
        RemoteToken config = new RemoteToken(handle, cAcc.getCsm_corp_no_());
        // The remote application for this corp is fetched with the filter the inline comment
        // describes. getDataOutElseThrow stops the withdraw if that call fails.
        DataSet eDs = CsmServices.SvrEntrustCus.downloadByNetCorp.callRemote(config, DataRow.of("net_corp_no_", handle.getCorpNo(),
                "status_", 2)).getDataOutElseThrow();//状态为审核中的申请
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("isAsync", true);
        dataIn.append();
        // The remote record is updated to status 3 by its code_. isAsync is set in the head, not
        // in the row.
        dataIn.setValue("newStatus_", 3);
        dataIn.setValue("code_", eDs.getString("code_"));//申请记录代码
        CsmServices.SvrEntrustCus.updateStatus.callRemote(config, dataIn).isOkElseThrow();
        // Always returns true, and updateStatus ignores the result.
        return true;
    }


    /**
     * Inserts one history row for the current corp and user, and always returns true.
     */
    public boolean appendRecord(IHandle handle, DataRow headIn) {
        String corpNo = handle.getCorpNo();
        // access_uid_ is read as int, while updateStatus reads the same kind of id with getLong.
        int accessUid = headIn.getInt("access_uid_");
        int status = headIn.getInt("status_");
        String subject = headIn.getString("subject_");
        String userCode = handle.getUserCode();
        MysqlQuery query = new MysqlQuery(handle);
        // The query matches no rows, so it opens an empty dataset on the table's columns to which
        // a new row can be appended.
        query.add("select * from %s where 1=2", "s_csm_access_record");
        query.open();
        query.append();
        query.setValue("corp_no_", corpNo);
        query.setValue("access_uid_", accessUid);
        query.setValue("status_", status);
        query.setValue("subject_", subject);
        query.setValue("create_user_", userCode);
        query.setValue("create_date_", new Datetime());
        // post inserts the row with the user code and the current time.
        query.post();
        // No check of the insert is made, so true is returned after any post that does not throw.
        return true;
    }

    /**
     * Lists the history of one application, newest first by create_date_.
     */
    @DataValidate(value = "access_uid_", name = "申请编号", message = "%s 不能为空")
    public DataSet searchRecord(IHandle handle, DataRow headIn) {
        // SqlWhere is created without setDataRow, so every filter value is passed explicitly.
        SqlWhere where = SqlWhere.create(handle, CsmAccessRecordEntity.class);
        where.eq("access_uid_", headIn.getString("access_uid_"));
        // The status filter is the same as in search: -2 means any status above -1, and lower
        // values add no filter.
        if (headIn.hasValue("status_")) {
            if (headIn.getInt("status_") > -2)
                where.eq("status_", headIn.getInt("status_"));
            else if (headIn.getInt("status_") == -2)
                where.gt("status_", -1);
        }
        //时间条件
        if (headIn.hasValue("dateFrom")) {
            where.between("create_time_", headIn.getFastDate("dateFrom"), headIn.getFastDate("dateTo"));
        }
        // The ordering clause is appended to the built SQL text after the where clause.
        SqlText sql = where.build();
        sql.add("order by create_date_ desc");
        DataSet dataOut = EntityMany.open(handle, CsmAccessRecordEntity.class, sql).dataSet().disableStorage();
        while (dataOut.fetch()) {
            String createUser = dataOut.getString("create_user_");
            dataOut.setValue("create_name_", UserList.getName(createUser));
        }
        // Ends with setState(1) on the dataset, unlike the setOk calls in the other methods.
        return dataOut.setState(1);
    }


}
