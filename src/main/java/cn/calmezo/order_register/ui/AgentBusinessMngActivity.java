/*
 * Lists the site's business companies and lets the user add one by name. The list starts as the
 * application's cached list and is replaced when the AgentCfgManager load reports back through
 * onLoaded. Confirming a name stores the new entry in newAgent and asks the manager to add it.
 * onAdded then appends it, publishes the list back to MyApplication and rewrites the local
 * database for the current site.
 */
package cn.calmezo.order_register.ui;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerItemDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.OrderRegisterDb;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.network.AgentCfgManager.AgentCfgCallback;
import cn.calmezo.order_register.network.AgentCfgManager;
import cn.calmezo.order_register.util.TextInputFilter;
import cn.calmezo.order_register.util.MessageUtils;

import java.util.List;

public class AgentBusinessMngActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AgentCfgCallback {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView businessRecycler;
    private BusinessAdapter businessAdapter;
    /**
     * Shared with BusinessAdapter, which reads it on every bind and item count; a null list shows
     * no rows.
     */
    List<AgentCfg> businesses;
    /**
     * Also used by AddBusinessListener to submit a new company.
     */
    AgentCfgManager businessLoader;
    
    @Override
    protected void setLayout() {    	
        setContentViewWithToolbar(R.layout.activity_business_manager, R.string.business_mng_title, R.menu.menu_site_mng, 0);
    }
    
    @Override
    protected void initViews() {
    	refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        // The refresh listener is registered, but the pull gesture is switched off.
        refreshLayout.setEnabled(false);
        businessRecycler = (RecyclerView)findViewById(R.id.recyclerView);
        businessRecycler.setLayoutManager(new LinearLayoutManager(this));
        businessAdapter = new BusinessAdapter(this);
        businessRecycler.setAdapter(businessAdapter);
        businessRecycler.addItemDecoration(new DividerItemDecoration(this, R.drawable.list_divider));
    }
    
    @Override
    protected void initList() {
    	// The first rows come from the application's own list object, so until a load replaces it,
    	// onAdded changes that object in place.
    	businesses = MyApplication.getInstance().agentCfgs;
    	businessLoader = AgentCfgManager.create(this);
    	businessLoader.setCallback(this);
    	businessLoader.loadAgentCfgs();
    }
    
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
        	showAddBusinessDialog();
            break;            
        }
        return true;
    }
    
    private void showAddBusinessDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("请输入业务公司名称");
    	View contentView = getLayoutInflater().inflate(R.layout.pop_dialog_edittext, null);
    	EditText et = (EditText) contentView.findViewById(R.id.et_input);
    	et.addTextChangedListener(new TextInputFilter(et, 3));
    	builder.setView(contentView);
    	// Validation and submission happen in AddBusinessListener; the dialog closes on either
    	// button.
    	builder.setPositiveButton("确认", new AddBusinessListener(this, et));
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();
    }

    @Override
    public void onRefresh() {
    	
    }

	@Override
	public void onLoaded(List resultList) {
		// an empty list empties the screen too, and a first company added is added to it
		if(resultList != null){
			this.businesses = resultList;
			businessAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Set by AddBusinessListener just before the add request and appended by onAdded. A second
	 * confirm before the reply replaces it, so only the last entry is appended.
	 */
	AgentCfg newAgent;
	@Override
	public void onAdded() {
		MessageUtils.showToast(this, "提交成功");		
		businesses.add(newAgent);
		// Reassigned because onLoaded may have swapped in a list object different from the
		// application's.
		MyApplication.getInstance().agentCfgs = businesses;
		// Replaces all stored companies for the current site with the whole list, so the database
		// matches the screen.
		OrderRegisterDb.getInstance(this).replaceAgentCfgs(businesses, MyApplication.getInstance().site.getId());
		businessAdapter.notifyDataSetChanged();
	}

	@Override
	public void onError(String error) {
	}

	@Override
	public void onDeleted(AgentCfg agentCfg) {
	}

	@Override
	public void onUpdated() {
	}

	/**
	 * 对话框“确认”：按输入的名称新建承运公司并提交服务器，成功后由 onAdded 加入列表。
	 */
	static class AddBusinessListener implements DialogInterface.OnClickListener {
		private final AgentBusinessMngActivity activity;
		private final EditText et;

		AddBusinessListener(AgentBusinessMngActivity activity, EditText et) {
			this.activity = activity;
			this.et = et;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The name is not trimmed, so only a fully empty input is rejected. The new company
			// takes the current site id and the logged-in user's id as operator.
			String name = et.getText().toString();
			if (TextUtils.isEmpty(name)) {
				MessageUtils.showToast(activity, "公司名称不能为空");
				return;
			}
			AgentCfg agent = new AgentCfg();
			agent.setName(name);
			agent.setSiteId(MyApplication.getInstance().site.getId());
			agent.setOperatorId(MyApplication.getInstance().userInfo.getId());
			activity.newAgent = agent;
			activity.businessLoader.addAgentCfg(agent);
		}
	}

	/**
	 * 承运公司列表：每行显示 businesses 中一家公司的名称。
	 */
	static class BusinessAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final AgentBusinessMngActivity activity;

		BusinessAdapter(AgentBusinessMngActivity activity) {
			this.activity = activity;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bussiness, parent, false);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			TextView nameView = (TextView) holder.itemView.findViewById(R.id.item_business_tv_site_name);
			// Rows map one to one onto businesses by position.
			nameView.setText(activity.businesses.get(position).getName());
		}

		@Override
		public int getItemCount() {
			return activity.businesses == null ? 0 : activity.businesses.size();
		}
	}
}
