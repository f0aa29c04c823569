-- Stand-in tables: the ids that SWCDataServiceHelper gives new rows.
CREATE SEQUENCE IF NOT EXISTS t_swc_id_seq START WITH 1000000;
-- Stand-in of the attendance system (wtc/wtis): its attendance results and each att file's integration state.
CREATE TABLE IF NOT EXISTS t_wtis_attresult (fversion VARCHAR(64), fattfileid BIGINT, femployee BIGINT, fdepemp BIGINT, fdate DATE,
    fattitem BIGINT, fvalue DECIMAL(18, 2), fintegstate VARCHAR(8));
