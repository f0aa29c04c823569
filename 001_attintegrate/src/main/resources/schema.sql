-- 薪资核算的表；表注释是表所存的实体或分录（实体.分录）
CREATE TABLE IF NOT EXISTS t_hsas_agencypaybill (fid BIGINT PRIMARY KEY, funpaycount INT, fpaidcount INT, fauditstatus VARCHAR(8));
COMMENT ON TABLE t_hsas_agencypaybill IS 'hsas_agencypaybill';
CREATE TABLE IF NOT EXISTS t_hsas_agencypayent (fentryid BIGINT PRIMARY KEY, fid BIGINT, fpaydetail BIGINT, fpaystate VARCHAR(8));
COMMENT ON TABLE t_hsas_agencypayent IS 'hsas_agencypaybill.entryentity';
CREATE TABLE IF NOT EXISTS t_hsas_paydetail (fid BIGINT PRIMARY KEY, fpaystate VARCHAR(8), fcalpersonid BIGINT, fpayedtime TIMESTAMP);
COMMENT ON TABLE t_hsas_paydetail IS 'hsas_paydetail';
CREATE TABLE IF NOT EXISTS t_hsas_caltable (fid BIGINT PRIMARY KEY, fcaltask BIGINT, fsalaryfile BIGINT, fpaystate VARCHAR(8));
COMMENT ON TABLE t_hsas_caltable IS 'hsas_caltable';
CREATE TABLE IF NOT EXISTS t_hsas_calpayrolltask (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), fpayrollgroup BIGINT, fpayrollscene BIGINT,
    fperiod BIGINT, ftasktype VARCHAR(8), fhide BOOLEAN);
COMMENT ON TABLE t_hsas_calpayrolltask IS 'hsas_calpayrolltask';
CREATE TABLE IF NOT EXISTS t_hsas_salaryfile (fid BIGINT PRIMARY KEY, femployee BIGINT, fdepemp BIGINT, forg BIGINT, fcountry BIGINT);
COMMENT ON TABLE t_hsas_salaryfile IS 'hsas_salaryfile';

CREATE TABLE IF NOT EXISTS t_hsas_attintegsumlog (fid BIGINT PRIMARY KEY, fnumber VARCHAR(64), ffrontendsystem VARCHAR(16), fcreatetime TIMESTAMP,
    fcreator BIGINT, foperationtype VARCHAR(8), fintegrationstatus VARCHAR(8), fbatchversionid VARCHAR(64), ffilequantity INT,
    fprocessstate VARCHAR(8), fwritebackstate VARCHAR(8));
COMMENT ON TABLE t_hsas_attintegsumlog IS 'hsas_attintegsumlog';
CREATE TABLE IF NOT EXISTS t_hsas_attintegfilelog (fid BIGINT PRIMARY KEY, fbatchversionid VARCHAR(64), fattfileid BIGINT, fprocessstate VARCHAR(8),
    fwritebackstate VARCHAR(8), flaststarttime TIMESTAMP);
COMMENT ON TABLE t_hsas_attintegfilelog IS 'hsas_attintegfilelog';
CREATE TABLE IF NOT EXISTS t_hsas_attintegdetaillog (fid BIGINT PRIMARY KEY, fbatchversionid VARCHAR(64), fattfileid BIGINT, femployee BIGINT,
    fdepemp BIGINT, fsalaryfile BIGINT, fstate VARCHAR(8), fmessage VARCHAR(255));
COMMENT ON TABLE t_hsas_attintegdetaillog IS 'hsas_attintegdetaillog';
CREATE TABLE IF NOT EXISTS t_hsas_attintegitemlog (fid BIGINT PRIMARY KEY, fbatchversionid VARCHAR(64), fattfileid BIGINT, fdepemp BIGINT,
    fattitem BIGINT, fbizitem BIGINT, fvalue DECIMAL(18, 2), fstate VARCHAR(8), fmessage VARCHAR(255));
COMMENT ON TABLE t_hsas_attintegitemlog IS 'hsas_attintegitemlog';
CREATE TABLE IF NOT EXISTS t_hsbs_attintegmapscm (fid BIGINT PRIMARY KEY, fenable CHAR(1), forg BIGINT, fcountry BIGINT, fattperiod BIGINT,
    fcalperiodtype BIGINT, fmatchtype VARCHAR(8));
COMMENT ON TABLE t_hsbs_attintegmapscm IS 'hsbs_attintegmapscm';
CREATE TABLE IF NOT EXISTS t_hsbs_attintegmapscmentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fattitem BIGINT, fbizitem BIGINT);
COMMENT ON TABLE t_hsbs_attintegmapscmentry IS 'hsbs_attintegmapscm.entryentity';
CREATE TABLE IF NOT EXISTS t_hsbs_calperiodtype (fid BIGINT PRIMARY KEY);
COMMENT ON TABLE t_hsbs_calperiodtype IS 'hsbs_calperiodtype';
CREATE TABLE IF NOT EXISTS t_hsbs_calperiodtypeentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fstartdate DATE, fenddate DATE);
COMMENT ON TABLE t_hsbs_calperiodtypeentry IS 'hsbs_calperiodtype.entryentity';
CREATE TABLE IF NOT EXISTS t_hsas_nonrecurbizdata (fid BIGINT PRIMARY KEY, fsalaryfile BIGINT, fbizitem BIGINT, fvalue DECIMAL(18, 2), fbizdate DATE,
    fcalperiod BIGINT, fbatchversionid VARCHAR(64), fattfileid BIGINT, fdatasource VARCHAR(16));
COMMENT ON TABLE t_hsas_nonrecurbizdata IS 'hsas_nonrecurbizdata';
