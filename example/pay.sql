-- 代发单 1：三条分录，分录 11、12 的发放明细属于核算人员 501，分录 13 的属于 502
INSERT INTO t_hsas_caltable (fid, fcaltask, fsalaryfile, fpaystate) VALUES (501, 1, 1, '1'), (502, 1, 2, '1');
INSERT INTO t_hsas_paydetail (fid, fpaystate, fcalpersonid) VALUES (201, '1', 501), (202, '1', 501), (203, '1', 502);
INSERT INTO t_hsas_agencypaybill (fid, funpaycount, fpaidcount, fauditstatus) VALUES (1, 3, 0, 'B');
INSERT INTO t_hsas_agencypayent (fentryid, fid, fpaydetail, fpaystate) VALUES (11, 1, 201, '0'), (12, 1, 202, '0'), (13, 1, 203, '0');
