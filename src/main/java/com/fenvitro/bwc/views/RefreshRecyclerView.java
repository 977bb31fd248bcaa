/*
 * A RecyclerView that wraps whatever adapter it is given in a FooterAdapter. The wrapper appends
 * one footer row after the real items while loading more is enabled, a footer layout is set and
 * the list is not empty. Scroll events call checkLoadMore, which fires the listener once when the
 * last position is visible. The loading flag then blocks further calls until notifyData or
 * setLoadMoreEnable resets it, so callers must call notifyData after each page arrives or no
 * further page is requested.
 */
package com.fenvitro.bwc.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 支持上拉加载更多的列表。开启加载更多时在列表末尾显示 footer（不改变其他条目的位置），
 * 滑动到最后一条时回调 OnLoadMoreListener。
 */
public class RefreshRecyclerView extends RecyclerView {

    /**
     * A wrapped adapter must not use this value as a view type; rows of that type would not be
     * bound.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE;

    /**
     * getAdapter returns the wrapper, not this adapter, so code that needs the real items must
     * keep its own reference.
     */
    private Adapter realAdapter;
    private FooterAdapter footerAdapter;
    private int footerResource = 0;
    private boolean loadMoreEnable = false;
    // 已请求下一页、还没有 notifyData 时不再请求
    private boolean loading = false;
    private OnLoadMoreListener onLoadMoreListener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public RefreshRecyclerView(Context context) {
        super(context);
        init();
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RefreshRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 拖动或惯性滑动停止时
                if (newState == SCROLL_STATE_IDLE) {
                    checkLoadMore();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 代码直接滚动（不经过拖动状态）时；布局引起的 (0, 0) 不算滑动
                if (getScrollState() == SCROLL_STATE_IDLE && (dx != 0 || dy != 0)) {
                    checkLoadMore();
                }
            }
        });
    }

    // 最后一条可见时加载更多
    private void checkLoadMore() {
        if (loading || !loadMoreEnable || onLoadMoreListener == null || realAdapter == null
                || realAdapter.getItemCount() == 0) {
            // An empty list never triggers loading, so the caller must fetch the first page itself
            // instead of relying on a scroll.
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            // The comparison uses the wrapper's count, so when the footer is shown the footer row
            // itself must be visible. For 10 items plus a footer the count is 11, and loading
            // starts when position 10 appears; without a footer it starts at position 9.
            if (last == getAdapter().getItemCount() - 1) {
                loading = true;
                onLoadMoreListener.loadMoreListener();
            }
        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // 表格布局中 footer 占满一行
        if (layout instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layout;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // This replaces any lookup set on the manager earlier: the footer position
                    // spans the full row, and every real item takes one span.
                    if (footerAdapter != null && footerAdapter.getItemViewType(position) == TYPE_FOOTER) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        realAdapter = adapter;
        footerAdapter = adapter == null ? null : new FooterAdapter(adapter);
        super.setAdapter(footerAdapter);
    }

    public void setFooterResource(int layout) {
        footerResource = layout;
        if (footerAdapter != null) {
            footerAdapter.notifyDataSetChanged();
        }
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
        // Clearing loading here means that re-enabling after a final page starts without waiting
        // for notifyData.
        loading = false;
        if (footerAdapter != null) {
            footerAdapter.notifyDataSetChanged();
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    // 任意线程都可以调用，在主线程刷新列表
    public void notifyData() {
        // Posting to the main looper keeps adapter notification on the UI thread, and loading is
        // cleared in the same step in which the new data is applied.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (realAdapter != null) {
                    realAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private boolean isFooterShown() {
        return loadMoreEnable && footerResource != 0 && realAdapter.getItemCount() > 0;
    }

    public interface OnLoadMoreListener {
        void loadMoreListener();
    }

    /**
     * 包装真正的 adapter，只在末尾多出 footer，前面条目的位置不变。
     */
    private class FooterAdapter extends Adapter<ViewHolder> {

        private Adapter inner;

        FooterAdapter(Adapter adapter) {
            inner = adapter;
            // 列表只通过 notifyData 整体刷新，footer 随之刷新
            inner.registerAdapterDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return inner.getItemCount() + (isFooterShown() ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // A position equal to the inner count can only be the footer, because getItemCount
            // adds the footer after all the real items.
            if (position == inner.getItemCount()) {
                return TYPE_FOOTER;
            }
            return inner.getItemViewType(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(footerResource, parent, false);
                // The footer has no data, so an empty holder is enough, and both bind methods skip
                // it.
                return new ViewHolder(view) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
            if (holder.getItemViewType() != TYPE_FOOTER) {
                inner.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (holder.getItemViewType() != TYPE_FOOTER) {
                inner.onBindViewHolder(holder, position);
            }
        }
    }
}
