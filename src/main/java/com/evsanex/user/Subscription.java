/*
 * Describes one store subscription: catalog values fixed at construction, plus three mutable price
 * fields that setters fill in later. Two instances are equal when their id and sku match, whatever
 * their titles, active flag or prices.
 */
package com.evsanex.user;

/** A subscription offered in the store (R.array.subscriptions), with the store's price once known. */
public class Subscription {
    private final int id;
    private final String sku;
    private final String title;
    private final String description;
    private final boolean active;
    private final int months;
    private final String typeDescription;
    /**
     * Price, currency and priceMicros start as null or 0 and hold the store's values only after
     * the setters run.
     */
    private String price;
    private String currency;
    private long priceMicros;

    public Subscription(int id, String sku, String title, String description, boolean active, int months,
                        String typeDescription) {
        this.id = id;
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.active = active;
        this.months = months;
        this.typeDescription = typeDescription;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public int getMonths() {
        return months;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPriceMicros(long priceMicros) {
        this.priceMicros = priceMicros;
    }

    // The same subscription: same id and sku (SubscriptionManager compares with the owned one).
    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals(null) returns false instead of throwing.
        if (!(o instanceof Subscription)) {
            return false;
        }
        Subscription other = (Subscription) o;
        return id == other.id && sku.equals(other.sku);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal subscriptions hash alike, and sku must be
        // non-null. Example: id 2 with sku "a" gives 31*2 + 97 = 159.
        return 31 * id + sku.hashCode();
    }
}
