package app.core;

/**
 * Names of the driver's tariff statuses (1 Standard, 2 VIP, 3 Premium, 4 Unlimited).
 */
public class StatusNames {

    public static String getName(int tariffStatus) {
        switch (tariffStatus) {
            case 1: return "Стандарт";
            case 2: return "VIP";
            case 3: return "Премиум";
            case 4: return "Безлимит";
            default: return "";
        }
    }
}
