package site.obvoro.stock.lotNo;

public class LotNo_BC {
}
