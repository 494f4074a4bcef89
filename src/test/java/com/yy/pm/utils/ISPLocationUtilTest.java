/*
 * Checks the location-dialog decision without a lookup by writing ISPLocationUtil's static state
 * directly. The test expects a dialog only for a named, white-listed user whose country code
 * disagrees with the office: any non-CN code under MAINLAND, lowercase included, or CN under
 * OTHER. A null code never asks.
 */
package com.yy.pm.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yy.pm.openvpn3.util_pc_android.Util;

import org.junit.jupiter.api.Test;

class ISPLocationUtilTest {

    /**
     * Sets up a finished lookup that has not yet notified before each call, so every case starts
     * from the same state.
     */
    private static boolean decide(String countryCode) {
        ISPLocationUtil.HAS_RESPONED = true;
        ISPLocationUtil.HAS_NOTIFIED = false;
        ISPLocationUtil.COUNTRY_CODE = countryCode;
        return ISPLocationUtil.needShowLocationDialog();
    }

    @Test
    void dialogOnlyForWhiteListedUserWhoseCountryDisagreesWithOffice() {
        Util.USERNAME = "decision_user";
        Util.setInLocationWhiteList("decision_user", false);
        assertFalse(decide("US"));

        Util.setInLocationWhiteList("decision_user", true);
        Util.setPropertie("office", Constant.MAINLAND);
        assertTrue(decide("us"));
        assertFalse(ISPLocationUtil.needShowLocationDialog()); // once per lookup
        assertFalse(decide("CN"));
        assertFalse(decide(null));

        Util.setPropertie("office", Constant.OTHER);
        assertTrue(decide("CN"));
        assertFalse(decide("US"));
        Util.setPropertie("office", Constant.MAINLAND);

        Util.USERNAME = null;
        assertFalse(decide("US"));
    }
}
