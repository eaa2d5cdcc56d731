package site.obvoro.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 在线订货单（OE）：与在线采购单同存于 TranDEH/TranDEB，单号亦以 DE 开头
 */
@Description("在线订货单")
@Component
@Scope("prototype")
public class TranOEStore extends TranDEStore {
}
