/*
 * A subclass supplies the layout, the layout manager, the row layouts and the row binding.
 * onCreateView wires pull-to-refresh to onRefreshData and load-more to onLoadMoreData. It then
 * builds a BaseTemplateAdapter over the fragment's own list and hands the view to setupViews. Rows
 * are changed through dataList() and appear after notifyDatasetChanged. Work on other threads can
 * post messages to mHandler, which handles them on the main thread.
 */
package com.ralrevik.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.utils.Tools;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list page: a SmartRefreshLayout (R.id.refresh_layout) around a RecyclerView
 * (R.id.recycler_view) in the layout from getViewLayout. Rows live in dataList(), which exists
 * before any view does.
 */
public abstract class BaseDataFragment extends BaseFragment {

    /**
     * The adapter wraps this same list object rather than a copy, so rows added through dataList()
     * show up on the next notify.
     */
    private final List<MultiItemEntity> mDataList = new ArrayList<>();
    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private BaseTemplateAdapter mAdapter;
    /**
     * The listener is kept so that one set before onCreateView still reaches the adapter once it
     * exists.
     */
    private BaseQuickAdapter.OnItemClickListener mItemClickListener;

    /**
     * what 2: session expired, back to login. what 3: show msg.obj (a String). Others go to
     * handleCustomMessage.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {
        // The handler runs on the main looper, so dialogs and navigation started here are on the
        // UI thread wherever the message was sent from.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                AppBase.getInstance().backToLogin(getActivity());
            } else if (msg.what == 3) {
                Tools.showInfoDialog(getContext(), (String) msg.obj);
            } else {
                handleCustomMessage(msg);
            }
        }
    };

    public abstract void onRefreshData();

    public abstract void onLoadMoreData();

    public abstract void handleCustomMessage(Message msg);

    public abstract RecyclerView.LayoutManager getLayoutManager();

    public abstract View getViewLayout(LayoutInflater inflater);

    public abstract void setupViews(View view);

    public abstract void setupViewHolder(BaseViewHolder helper, MultiItemEntity item);

    public abstract void bindCellViewLayout(BaseTemplateAdapter adapter);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getViewLayout(inflater);
        // The layout from getViewLayout must contain both R.id.refresh_layout and
        // R.id.recycler_view, because both are used without a null check.
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                onRefreshData();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                onLoadMoreData();
            }
        });
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(getLayoutManager());
        mAdapter = new BaseTemplateAdapter(mDataList);
        // Row types are registered here, through adapterAddItemType, before the adapter is
        // attached. Every value a row returns from getItemType needs a layout registered for it.
        bindCellViewLayout(mAdapter);
        mRecyclerView.setAdapter(mAdapter);
        setupViews(view);
        // This runs after setupViews, so a listener stored earlier by setOnItemClick is attached
        // to the new adapter.
        if (mItemClickListener != null) mAdapter.setOnItemClickListener(mItemClickListener);
        return view;
    }

    public List<MultiItemEntity> dataList() {
        return mDataList;
    }

    public void notifyDatasetChanged() {
        // Before the view exists there is no adapter and this does nothing; the rows are shown
        // when onCreateView builds the adapter.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public SmartRefreshLayout getSwipeRefreshLayout() {
        return mRefreshLayout;
    }

    public void setOnItemClick(BaseQuickAdapter.OnItemClickListener listener) {
        mItemClickListener = listener;
        if (mAdapter != null) mAdapter.setOnItemClickListener(listener);
    }

    /**
     * As an inner class, the adapter forwards each row's binding to the fragment's
     * setupViewHolder.
     */
    public class BaseTemplateAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

        public BaseTemplateAdapter(List<MultiItemEntity> data) {
            super(data);
        }

        /**
         * This makes the adapter's protected addItemType callable from a subclass's
         * bindCellViewLayout.
         */
        public void adapterAddItemType(int type, int layoutRes) {
            addItemType(type, layoutRes);
        }

        @Override
        protected void convert(BaseViewHolder helper, MultiItemEntity item) {
            setupViewHolder(helper, item);
        }
    }
}
