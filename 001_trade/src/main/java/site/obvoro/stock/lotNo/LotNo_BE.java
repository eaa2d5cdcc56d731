/*
 * Supplies the 出库 type and 零售单 title to CustomLotNo; Spring's default naming registers it as
 * lotNo_BE, the name SvrLotNo.getImpl builds from prefix BE.
 */
package site.obvoro.stock.lotNo;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.stock.entity.LotNoDetailEntity.LotNoTypeEnum;

/**
 * 零售单的批号处理（批号出库）
 */
@Component
@Scope("prototype")
public class LotNo_BE extends CustomLotNo {

    @Override
    protected LotNoTypeEnum getType() {
        return LotNoTypeEnum.出库;
    }

    @Override
    protected String getTitle() {
        return "零售单";
    }
}
