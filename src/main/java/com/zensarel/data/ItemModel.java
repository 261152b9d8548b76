/*
 * Mutable record of one item's slot number, name, amount and type, all kept as strings with no
 * parsing or checks. The fields are package-private, so classes in this package can read them
 * directly, and they start null until set.
 */
package com.zensarel.data;

public class ItemModel {
    String SlotNumber;
    String ItemName;
    String Amount;
    String ItemType;

    public String getSlotNumber() {
        return SlotNumber;
    }

    public void setSlotNumber(String slotNumber) {
        SlotNumber = slotNumber;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getItemType() {
        return ItemType;
    }

    public void setItemType(String itemType) {
        ItemType = itemType;
    }
}
