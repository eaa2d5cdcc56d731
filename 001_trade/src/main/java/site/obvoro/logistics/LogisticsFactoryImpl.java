package site.obvoro.logistics;

public class LogisticsFactoryImpl {
}
