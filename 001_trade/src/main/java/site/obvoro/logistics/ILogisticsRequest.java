package site.obvoro.logistics;

public interface ILogisticsRequest {
}
