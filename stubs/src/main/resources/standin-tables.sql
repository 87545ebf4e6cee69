-- Stand-in: tables of the platform that msplan reads or writes with raw SQL (no entity metadata describes them).
-- Entity designs: an entity and the design it inherits from (demand 0P89LIWGDWP7, supply 0P88ZX8KL8P3, BOM-expand 0P89=T3YXR6K models).
CREATE TABLE T_META_ENTITYDESIGN (FID VARCHAR(36) PRIMARY KEY, FNUMBER VARCHAR(100), FPARENTID VARCHAR(36));
INSERT INTO T_META_ENTITYDESIGN VALUES ('0P89LIWGDWP7', 'mrp_demand_tpl', ''), ('0P88ZX8KL8P3', 'mrp_supply_tpl', ''), ('0P89=T3YXR6K', 'mrp_bomexpand_tpl', ''),
 ('1SALORDER', 'sm_salorder', '0P89LIWGDWP7'), ('1FORECAST', 'mpdm_forecast', '0P89LIWGDWP7'),
 ('1PURORDER', 'pm_purorderbill', '0P88ZX8KL8P3'), ('1REALBAL', 'im_inv_realbalance', '0P88ZX8KL8P3'),
 ('1DEMANDMODEL', 'mrp_demandbill_model_inh', '0P89LIWGDWP7'), ('1SUPPLYMODEL', 'mrp_supply_model_inh', '0P88ZX8KL8P3'),
 ('1BOMEXPANDMODEL', 'mrp_bomexpand_model_inh', '0P89=T3YXR6K');
-- The org view tree types (16: plan data control) and the languages of the view schemas.
CREATE TABLE t_org_viewtreetype (FID BIGINT PRIMARY KEY, FNUMBER VARCHAR(30), FNAME VARCHAR(100));
INSERT INTO t_org_viewtreetype VALUES (1, '01', '行政组织'), (16, '16', '计划数据控制');
CREATE TABLE t_org_viewschema_l (FPKID VARCHAR(36) PRIMARY KEY, FID BIGINT, FLOCALEID VARCHAR(10), FCOMMENT VARCHAR(255), FNAME VARCHAR(255));
-- BOTP links between a source bill and the target bills made from it.
CREATE TABLE T_BOTP_BillTracker (FId BIGINT, FSTableId BIGINT, FSBillId BIGINT, FTTableId BIGINT, FTBillId BIGINT, fcreatetime TIMESTAMP);
