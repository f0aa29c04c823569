-- 薪资档案 301、302
INSERT INTO t_hsas_salaryfile (fid, femployee, fdepemp, forg, fcountry) VALUES (301, 81, 91, 100, 1), (302, 82, 92, 100, 1);
