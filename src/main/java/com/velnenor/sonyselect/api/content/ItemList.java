package com.velnenor.sonyselect.api.content;

import java.util.List;

/**
 * Information about an item list stored in the Sony Select storefront (database).
 */
public class ItemList<T extends Item> {

    private ItemListInfo itemListInfo;

    private List<T> items;

    /**
     * Constructs a new item list with the specified info and items.
     *
     * @param itemListInfo the item list info object.
     * @param items the list of fetched items.
     */
    public ItemList(ItemListInfo itemListInfo, List<T> items) {
        this.itemListInfo = itemListInfo;
        this.items = items;
    }

    public boolean isValid() {
        return itemListInfo.valid;
    }

    /**
     * Returns the item list info object.
     *
     * @return the itemListInfo object.
     */
    public ItemListInfo getItemListInfo() {
        return itemListInfo;
    }

    /**
     * Returns the item items list.
     *
     * @return the list of items.
     */
    public List<T> getItems() {
        return items;
    }

}
