package com.galrezo.cordova.plugins.mkEXO.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider and on/off rules behind dnsSetProvider, dnsSetEnabled and dnsGetState. */
@RunWith(RobolectricTestRunner.class)
public class DohDnsRulesTest {

    @After
    public void restore() {
        DohDns.setFournisseur(DohDns.FOURNISSEUR_CLOUDFLARE);
        DohDns.setActif(true);
    }

    @Test
    public void unknownProviderKeepsCurrentAndEveryListedOneIsAccepted() {
        DohDns.setFournisseur(DohDns.FOURNISSEUR_GOOGLE);
        DohDns.setFournisseur("nope");
        DohDns.setFournisseur(null);
        assertEquals(DohDns.FOURNISSEUR_GOOGLE, DohDns.getFournisseur());
        for (String name : DohDns.fournisseursDisponibles()) {
            DohDns.setFournisseur(name);
            assertEquals(name, DohDns.getFournisseur());
        }
        DohDns.setActif(false);
        assertFalse(DohDns.estActif());
        DohDns.setActif(true);
        assertTrue(DohDns.estActif());
    }
}
