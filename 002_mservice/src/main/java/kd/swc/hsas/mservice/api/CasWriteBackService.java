/*
 * Takes the payment-result parameters and writes them back to agency pay bills.
 */
package kd.swc.hsas.mservice.api;

/**
 * 薪资支付结果反写薪资代发单服务
 */
public interface CasWriteBackService {
    void execute(Object synParam);
}
