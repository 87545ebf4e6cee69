/*
 * Holds one demand org's checked import block as bean state: setters fill it field by field, and
 * getters hand back the stored references, so arrays and maps changed by a caller change here too.
 * Its only logic is the id. A static counter, shared by every instance in the JVM, gives each new
 * object the next value. Deserialisation lifts that counter so that objects built later never
 * repeat a restored id. Fields left unset stay null, and bodtime stays 0.
 */
package kd.mpscmm.common.dao;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One demand org's block of an imported multi-org supply/demand sheet, checked and ready to be saved as a
 * mrp_nodedetails record. Entry maps: row offset in the block → {field → id or value}. The id is unique in this
 * program and survives serialisation: it keys the existing node a block updates.
 */
public class MultiorgsupdemPojo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all instances. It counts up once per construction and is raised by readObject, so
     * it always holds the largest id handed out or read back in this JVM.
     */
    private static final AtomicLong IDS = new AtomicLong();

    /**
     * The initialiser runs only on construction, so the first object gets 1. Java deserialisation
     * of this Serializable class skips instance initialisers, so restoring an object uses no
     * counter value and keeps the stored id.
     */
    private final Long id = IDS.incrementAndGet();
    private Long demandorg;
    private Long stockdemandorg;
    private String supplyorggrouptext;
    /**
     * A primitive int, so an unset value reads as 0 rather than null.
     */
    private int bodtime;
    private Long[] stocktype;
    private Long[] stockstatus;
    private String stocksetup;
    private Map<String, Map<String, Object>> defaultSupply;
    private Map<String, Map<String, Object>> materialEntryentity;
    private Map<String, Map<String, Object>> supplyOrgEntryentity;
    private Map<String, Map<String, Object>> stocksorgentrentryentity;
    private Map<String, Map<String, Object>> stocksetupentryentity;
    private Map<String, Map<String, Object>> materialsetup;

    public Long getId() {
        return id;
    }

    /**
     * Runs during Java deserialisation in place of the default read, after which the counter may
     * be behind the restored id.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Raises the counter to the restored id if that id is larger. For example, with the
        // counter at 3 and a restored id of 10, the counter becomes 10, so the next new object
        // gets 11 instead of colliding at 4.
        IDS.accumulateAndGet(id, Math::max);
    }

    public Long getDemandorg() {
        return demandorg;
    }

    public void setDemandorg(Long demandorg) {
        this.demandorg = demandorg;
    }

    public Long getStockdemandorg() {
        return stockdemandorg;
    }

    public void setStockdemandorg(Long stockdemandorg) {
        this.stockdemandorg = stockdemandorg;
    }

    public String getSupplyorggrouptext() {
        return supplyorggrouptext;
    }

    public void setSupplyorggrouptext(String supplyorggrouptext) {
        this.supplyorggrouptext = supplyorggrouptext;
    }

    public int getBodtime() {
        return bodtime;
    }

    public void setBodtime(int bodtime) {
        this.bodtime = bodtime;
    }

    public Long[] getStocktype() {
        return stocktype;
    }

    public void setStocktype(Long[] stocktype) {
        this.stocktype = stocktype;
    }

    public Long[] getStockstatus() {
        return stockstatus;
    }

    public void setStockstatus(Long[] stockstatus) {
        this.stockstatus = stockstatus;
    }

    public String getStocksetup() {
        return stocksetup;
    }

    public void setStocksetup(String stocksetup) {
        this.stocksetup = stocksetup;
    }

    public Map<String, Map<String, Object>> getDefaultSupply() {
        return defaultSupply;
    }

    public void setDefaultSupply(Map<String, Map<String, Object>> defaultSupply) {
        this.defaultSupply = defaultSupply;
    }

    public Map<String, Map<String, Object>> getMaterialEntryentity() {
        return materialEntryentity;
    }

    public void setMaterialEntryentity(Map<String, Map<String, Object>> materialEntryentity) {
        this.materialEntryentity = materialEntryentity;
    }

    public Map<String, Map<String, Object>> getSupplyOrgEntryentity() {
        return supplyOrgEntryentity;
    }

    public void setSupplyOrgEntryentity(Map<String, Map<String, Object>> supplyOrgEntryentity) {
        this.supplyOrgEntryentity = supplyOrgEntryentity;
    }

    public Map<String, Map<String, Object>> getStocksorgentrentryentity() {
        return stocksorgentrentryentity;
    }

    public void setStocksorgentrentryentity(Map<String, Map<String, Object>> stocksorgentrentryentity) {
        this.stocksorgentrentryentity = stocksorgentrentryentity;
    }

    public Map<String, Map<String, Object>> getStocksetupentryentity() {
        return stocksetupentryentity;
    }

    public void setStocksetupentryentity(Map<String, Map<String, Object>> stocksetupentryentity) {
        this.stocksetupentryentity = stocksetupentryentity;
    }

    public Map<String, Map<String, Object>> getMaterialsetup() {
        return materialsetup;
    }

    public void setMaterialsetup(Map<String, Map<String, Object>> materialsetup) {
        this.materialsetup = materialsetup;
    }
}
