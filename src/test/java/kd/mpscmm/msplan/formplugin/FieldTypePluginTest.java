/*
 * Checks that mrp_fieldtype records get a fieldtype value from the app they are created, opened or
 * imported in. It also checks that a list in some apps shows only that app's records, while in
 * others it is not filtered. The lists use demo-data.json, and fieldType reads a stored record's
 * fieldtype by its number.
 */
package kd.mpscmm.msplan.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class FieldTypePluginTest {
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run("load examples/demo-data.json");
    }

    private String fieldType(String number) {
        return QueryServiceHelper.queryOne("mrp_fieldtype", "fieldtype", new QFilter[]{new QFilter("number", "=", number)}).getString("fieldtype");
    }

    @Test
    void newFieldTypeIsStampedByItsAppAndTheListShowsThatAppsOnly() {
        // In app mrp a new record gets fieldtype 0. The list shows FT-0, FT-MRP and the new N1 but
        // neither FT-SFC nor FT-1.
        String out = host.run("list mrp_fieldtype app=mrp\nop new\nshow fieldtype\nset number N1\nop save\nclose\nrows");
        assertTrue(out.contains("fieldtype = 0") && out.contains("FT-0") && out.contains("FT-MRP") && out.contains("N1"), out);
        assertTrue(!out.contains("FT-SFC") && !out.contains("FT-1 "), out);
        // In app sfc the stamp is the app name itself, sfc, and only sfc records are listed.
        out = host.run("list mrp_fieldtype app=sfc\nop new\nshow fieldtype\nset number N2\nop save\nclose\nrows");
        assertTrue(out.contains("fieldtype = sfc") && out.contains("FT-SFC") && out.contains("N2") && !out.contains("FT-MRP"), out);
        // An existing record opened under msplan shows 1, and one edited from the mrp list shows
        // mrp. Its copy goes back to 0 with the name shown.
        out = host.run("open mrp_fieldtype app=msplan\nshow fieldtype\nclose\nlist mrp_fieldtype app=mrp\nedit 1\nshow fieldtype\nop copy\nshow fieldtype name");
        assertTrue(out.contains("fieldtype = 1") && out.contains("fieldtype = mrp\n") && out.contains("fieldtype = 0\n  name = 计算引擎字段"), out);
    }

    @Test
    void listIsNotFilteredFromTheResourceSchemeOrForPomImFmm() {
        // Under the resource scheme parent and in apps msplan and pom, all 4 records are listed.
        assertTrue(host.run("list mrp_fieldtype app=mrp parent=mrp_res_scheme").contains("(4 rows)"));
        assertTrue(host.run("list mrp_fieldtype app=msplan").contains("(4 rows)"));
        assertTrue(host.run("list mrp_fieldtype app=pom").contains("(4 rows)"));
    }

    @Test
    void importAndOpeningKeepOrStampTheFieldType() {
        // Imports run in three apps, one with an explicit fieldtype.
        host.run("open mrp_fieldtype app=mrp pk=FT-SFC\nshow fieldtype\nimport number=I1\nclose\nopen mrp_fieldtype app=msmpmm\nimport number=I2\nclose\n"
                + "open mrp_fieldtype app=msplan\nimport number=I3 fieldtype=x");
        // Opening FT-SFC under mrp does not overwrite its stored value.
        assertEquals("sfc", fieldType("FT-SFC"));
        // I1, imported under mrp, gets 0 and I2, under msmpmm, gets 1.
        assertEquals("0", fieldType("I1"));
        assertEquals("1", fieldType("I2"));
        // An explicit fieldtype in the import is kept as given.
        assertEquals("x", fieldType("I3"));
    }
}
