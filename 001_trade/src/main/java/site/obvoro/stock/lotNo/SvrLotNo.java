package site.obvoro.stock.lotNo;

public class SvrLotNo {
}
