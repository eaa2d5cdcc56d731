package site.obvoro.common.crm.services;

public class TAppCusInfo {
}
