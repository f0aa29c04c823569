package kd.swc.hsas.business.bizdata.service;

/**
 * 业务数据服务，考勤集成只创建它
 */
public class BizDataServiceHelper {
}
