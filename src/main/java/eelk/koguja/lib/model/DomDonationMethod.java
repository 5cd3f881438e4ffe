/*
 * Offers a fixed set of three donation payment methods, each holding its id and a localized name
 * resolved once at construction, which toString returns for display.
 */
package eelk.koguja.lib.model;

import eelk.koguja.lib.util.Resources;

import java.util.ArrayList;
import java.util.List;

public class DomDonationMethod extends BusinessObject {
    public static final int BANK = 0;
    public static final int CASH = 1;
    public static final int BANK_STANDING_ORDER = 2;

    private final String name;

    private DomDonationMethod(int id) {
        setId(id);
        name = nameOf(id);
    }

    public static List<DomDonationMethod> listAll() {
        final List<DomDonationMethod> allMethods = new ArrayList<>();

        // A new list is built on each call, in id order 0, 1, 2.
        allMethods.add(new DomDonationMethod(BANK));
        allMethods.add(new DomDonationMethod(CASH));
        allMethods.add(new DomDonationMethod(BANK_STANDING_ORDER));

        return allMethods;
    }

    /**
     * Null, or any id other than the three constants, gives "<unknown>"; for example, nameOf(2)
     * looks up the bank standing order resource string.
     */
    public static String nameOf(Integer methodId) {
        if (null == methodId) {
            return "<unknown>";
        }

        switch (methodId) {
            case BANK:
                return Resources.getString("Donation.PaymentMethod.Bank");
            case CASH:
                return Resources.getString("Donation.PaymentMethod.Cash");
            case BANK_STANDING_ORDER:
                return Resources.getString("Donation.PaymentMethod.BankSO");
            default:
                return "<unknown>";
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
