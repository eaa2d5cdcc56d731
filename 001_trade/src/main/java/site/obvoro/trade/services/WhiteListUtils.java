/*
 * Asks the remote white-list service, authenticated with a center token from the handle, whether a
 * value is listed under a given type with enabled status, and returns whether any row comes back.
 * main runs two sample checks.
 */
package site.obvoro.trade.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.security.CustomSession;

import site.obvoro.admin.whiteList.entity.WhiteListEntity;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;

/**
 * 工具类-用于校验白名单
 */
public class WhiteListUtils {
	
    /**
     * 白名单校验
     *
     * @param handle 上下文
     * @param type 名单管理类型 {@link WhiteListEntity.WhiteListTypeEnum}
     * @param value 值
     * @return 是否在名单中
     * @throws ServiceExecuteException 校验异常
     */
    public static boolean check(IHandle handle, WhiteListEntity.WhiteListTypeEnum type, String value) throws ServiceExecuteException {
        // The type is sent as its enum ordinal, so reordering the enum constants changes what is
        // queried. getDataOutElseThrow turns a failed remote call into an exception instead of a
        // false result.
        DataSet dataSet = AdminServices.SvrWhiteList.download.callRemote(new CenterToken(handle),
                DataRow.of("type_", type.ordinal(),
                        "value_", value,
                        "status_", WhiteListEntity.WhiteListStatusEnum.启用)
        ).getDataOutElseThrow();
        // Any returned row counts as listed, however many rows there are.
        if (dataSet.eof()) { // 未查到数据，则判定不符合
            return false;
        } else { // 查到有效的数据，判定符合条件
            return true;
        }
    }
    
    /**
     * Each call builds a Handle on a fresh CustomSession, and both results are discarded.
     */
    public static void main(String[] args) throws ServiceExecuteException {
    	WhiteListUtils.check(new Handle(new CustomSession()), WhiteListEntity.WhiteListTypeEnum.司机, "13900001111");
    	WhiteListUtils.check(new Handle(new CustomSession()), WhiteListEntity.WhiteListTypeEnum.车辆, "测试000000");
	}
}
