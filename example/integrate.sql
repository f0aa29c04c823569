-- 组织 100、国家 1 的集成方案 1：考勤项目 31、32 映射为业务项目 41、42；期间类型 7 为 2026 年 11 月、12 月
INSERT INTO t_hsbs_calperiodtype (fid) VALUES (7);
INSERT INTO t_hsbs_calperiodtypeentry (fentryid, fid, fstartdate, fenddate) VALUES (71, 7, '2026-11-01', '2026-11-30'), (72, 7, '2026-12-01', '2026-12-31');
INSERT INTO t_hsbs_attintegmapscm (fid, fenable, forg, fcountry, fcalperiodtype) VALUES (1, '1', 100, 1, 7);
INSERT INTO t_hsbs_attintegmapscmentry (fentryid, fid, fattitem, fbizitem) VALUES (11, 1, 31, 41), (12, 1, 32, 42);
-- 薪资档案：员工 81 任职 91，员工 82 任职 92
INSERT INTO t_hsas_salaryfile (fid, femployee, fdepemp, forg, fcountry) VALUES (301, 81, 91, 100, 1), (302, 82, 92, 100, 1);
-- 考勤系统版本 V1 的两个考勤档案
INSERT INTO t_wtis_attresult (fversion, fattfileid, femployee, fdepemp, fdate, fattitem, fvalue) VALUES
    ('V1', 1001, 81, 91, '2026-12-05', 31, 8), ('V1', 1001, 81, 91, '2026-12-05', 32, 2.5),
    ('V1', 1002, 82, 92, '2026-11-20', 31, 7), ('V1', 1002, 82, 92, '2026-11-20', 32, 1);
