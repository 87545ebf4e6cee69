-- msplan's own table without an entity: the org view schemas that are plan data control schemas.
CREATE TABLE t_mrp_schemecache (fid BIGINT PRIMARY KEY);
