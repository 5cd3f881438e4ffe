/*
 * Checks that listAll gives the methods in id order with their bundle names, and that nameOf falls
 * back to a fixed marker for null or unknown ids.
 */
package eelk.koguja.lib.model;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DomDonationMethodTest {

    @Test
    void listAllInIdOrderWithBundleNamesAndUnknownOtherwise() {
        final List<DomDonationMethod> all = DomDonationMethod.listAll();
        assertEquals(List.of(0, 1, 2), all.stream().map(BusinessObject::getId).toList());
        // The list's toString joins the element names, so this also checks each method's display
        // name.
        assertEquals("[Bank transfer, Cash, Bank standing order]", all.toString());
        assertEquals("<unknown>", DomDonationMethod.nameOf(null));
        assertEquals("<unknown>", DomDonationMethod.nameOf(3));
    }
}
