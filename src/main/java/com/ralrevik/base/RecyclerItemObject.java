package com.ralrevik.base;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * One row of a settings-style list. iType 1 is a group separator, 0 a cell that opens another
 * screen, 2 an info cell; 0 and 2 share the cell layout.
 */
public class RecyclerItemObject implements MultiItemEntity {

    public String title;
    public String value;
    public int imgID;
    public int tintColorRes;
    public int iBadgeNumber;
    public int iType;
    public OnItemClick mAction;

    public interface OnItemClick {
        void onClick(RecyclerItemObject obj);
    }

    public RecyclerItemObject(String title, int iType) {
        this.title = title;
        this.iType = iType;
    }

    public void setClickAction(OnItemClick action) {
        mAction = action;
    }

    @Override
    public int getItemType() {
        return iType == 1 ? 1 : 0;
    }
}
