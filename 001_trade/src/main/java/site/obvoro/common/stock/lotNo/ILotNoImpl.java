package site.obvoro.common.stock.lotNo;

import cn.cerc.db.core.FastDate;

/**
 * 各单别的批号处理，bean 名称为 lotNo_ 加单别（如 lotNo_AG）
 */
public interface ILotNoImpl {

    /**
     * 登记单据 tbNo 中商品 partCode 的批号 lotNo 数量
     */
    void save(String tbNo, String lotNo, FastDate tbDate, String partCode, double num, String cwCode, String srcNo);
}
