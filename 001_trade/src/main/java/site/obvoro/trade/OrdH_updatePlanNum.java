/*
 * Adds a planned quantity to one OrdB detail line and recomputes its plan status. The constructor
 * only shares the given handle's session, so the corp number and database access follow that
 * session. execute reads the row and checks it, then edits PlanNum_, MakeNum_ and PlanStatus_ and
 * posts them back.
 */
package site.obvoro.trade;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;

/**
 * 类OrdH_updatePlanNum用于更新OrdB表明细的计划数量与计划状态。
 */
public class OrdH_updatePlanNum extends Handle {

    /**
     * 构造函数
     *
     * @param handle 引用父handle
     */
    public OrdH_updatePlanNum(IHandle handle) {
        super();
        this.setSession(handle.getSession());
    }

    /**
     * 更新OrdB表明细的计划数量与计划状态。
     *
     * @param ordNo      订单编号
     * @param ordIt      订单号的序号
     * @param newPlanNum 新增的计划数量
     * @throws DataValidateException 当订单已标识为不需派工时抛出异常。
     * @throws WorkingException      当订单不存在时抛出异常。
     */
    public void execute(String ordNo, int ordIt, double newPlanNum) throws DataValidateException, WorkingException {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", ordNo);
        f.byField("It_", ordIt);
        f.add("select * from %s ", "OrdB");
        MysqlQuery cdsOrd = f.open();
        if (cdsOrd.eof()) {
            throw new WorkingException(String.format("订单%s序%d不存在，请确认", ordNo, ordIt));
        }

        // 如果已标识为不需派工，则抛出异常
        DataValidateException.stopRun("派工失败：该订单已标识为不需派工！", cdsOrd.getInt("PlanStatus_") == 3);

        // 计算新的计划数量
        double planNum = cdsOrd.getDouble("PlanNum_") + newPlanNum;

        // 获取当前的制单数量，如果是销售订单且制单数量为0，则使用订单数量
        double makeNum = cdsOrd.getDouble("MakeNum_");
        // Utils.copy(ordNo, 1, 2) takes the first two characters. When they match OD and MakeNum_
        // is 0, Num_ becomes MakeNum_ and is written back to the row.
        if (TBType.OD.name().equals(Utils.copy(ordNo, 1, 2)) && makeNum == 0L) {
            makeNum = cdsOrd.getDouble("Num_");
        }

        // 设置新的计划数量、制单数量和计划状态
        cdsOrd.edit();
        cdsOrd.setValue("PlanNum_", planNum);
        cdsOrd.setValue("MakeNum_", makeNum);

        // 根据计划数量和制单数量更新计划状态
        if (planNum >= makeNum && planNum != 0) {
            cdsOrd.setValue("PlanStatus_", 2);
        } else if (planNum == 0) {
            cdsOrd.setValue("PlanStatus_", 0);
        } else {
            cdsOrd.setValue("PlanStatus_", 1);
        }
        cdsOrd.post();
    }
}
