/*
 * Holds only the output entity for this card: each BodyOutEntity row pairs a name (key_, column
 * length 10) with a numeric value.
 */
package site.obvoro.stock.report;

import javax.persistence.Column;

import cn.cerc.mis.ado.CustomEntity;

/**
 * 库存类别分析卡片
 */
public class SvrCardStockClassAnalysis {

    /**
     * 卡片输出的一项：名称与数值
     */
    public static class BodyOutEntity extends CustomEntity {

        @Column(length = 10, name = "名称")
        String key_;

        @Column(length = 20, name = "数值")
        double value_;

    }
}
