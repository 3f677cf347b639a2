/*
 * Base for screens that show one pull-to-refresh list. It fills the BaseActivity hooks with a
 * shared list layout, finds the recycler and attaches an adapter, layout manager and divider.
 * Subclasses supply view holders and fill items. The inner adapter reads items for its count and
 * hands creation and type lookup back to the activity.
 */
package cn.calmezo.order_register.core;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.widget.pull.LoadMoreAdapter;
import cn.calmezo.order_register.widget.pull.PullRecycler;
import cn.calmezo.order_register.widget.pull.BaseViewHolder;
import cn.calmezo.order_register.widget.pull.layoutmanager.MyLinearLayoutManager;
import cn.calmezo.order_register.widget.pull.layoutmanager.PullLayoutManager;

import java.util.List;

public abstract class BaseListActivity<T> extends BaseActivity implements PullRecycler.OnLoadListener {
    protected PullRecycler recycler;
    protected List<T> items;
    protected LoadMoreAdapter adapter;

    @Override
    protected void setLayout() {
        // A title of -1 leaves the toolbar title as the layout sets it.
        setContentViewWithToolbar(R.layout.activity_base_list, -1);
    }

    @Override
    protected void initViews() {
        recycler = findViewById(R.id.pullRecycler);
    }

    @Override
    protected void initList() {
        // The adapter must exist before setAdapter, so a subclass that overrides createAdapter
        // must still assign the adapter field.
        createAdapter();
        recycler.setOnRefreshListener(this);
        recycler.setLayoutManager(createLayoutManager());
        recycler.addItemDecoration(createItemDecoration());
        recycler.setAdapter(adapter);
    }


    protected void createAdapter() {
        adapter = new ListAdapter();
    }

    protected PullLayoutManager createLayoutManager() {
        return new MyLinearLayoutManager(getApplicationContext());
    }
    protected RecyclerView.ItemDecoration createItemDecoration(){
        return new DividerItemDecoration(getApplicationContext(), R.drawable.list_divider);
    }
    /**
     * Every row gets type 0 unless a subclass overrides this.
     */
    protected int getItemType(int position) {
        return 0;
    }
    protected abstract BaseViewHolder createViewHolder(ViewGroup parent, int viewType);


    public class ListAdapter extends LoadMoreAdapter {

        @Override
        protected BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
            return BaseListActivity.this.createViewHolder(parent,viewType);
        }

        @Override
        protected int getContentCount() {
            // A null items list shows as an empty list instead of failing.
            return items != null ? items.size() : 0;
        }

        @Override
        protected int getNormalViewType(int position) {
            return getItemType(position);
        }
    }


}
