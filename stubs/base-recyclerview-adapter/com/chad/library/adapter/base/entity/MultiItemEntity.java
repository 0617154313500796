// Stand-in for the BaseRecyclerViewAdapterHelper library (not served by any registry): an item with a view type.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
