package cn.calmezo.order_register.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.n;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.core.BaseActivity;
import cn.calmezo.order_register.core.DividerDecoration;
import cn.calmezo.order_register.core.MyApplication;
import cn.calmezo.order_register.db.DatabaseHelper;
import cn.calmezo.order_register.entities.AgentCfg;
import cn.calmezo.order_register.manager.BusinessCallback;
import cn.calmezo.order_register.manager.BusinessLoader;
import cn.calmezo.order_register.util.MaxLengthWatcher;
import cn.calmezo.order_register.util.MessageUtils;

import java.util.List;

public class AgentBusinessMngActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, BusinessCallback {

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView businessRecycler;
    private BusinessAdapter businessAdapter;
    List<AgentCfg> businesses;
    BusinessLoader businessLoader;
    
    @Override
    protected void configureToolbar() {    	
        initContentView(R.layout.activity_business_manager, R.string.business_mng_title, R.menu.menu_site_mng, 0);
    }
    
    @Override
    protected void bindViews() {
    	refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(false);
        businessRecycler = (RecyclerView)findViewById(R.id.rv_business);
        businessRecycler.setLayoutManager(new LinearLayoutManager(this));
        businessAdapter = new BusinessAdapter(this);
        businessRecycler.setAdapter(businessAdapter);
        businessRecycler.a(new DividerDecoration(this, R.drawable.list_divider));
    }
    
    @Override
    protected void initData() {
    	businesses = MyApplication.getInstance().agentCfgs;
    	businessLoader = BusinessLoader.getInstance((Activity) this);
    	businessLoader.setCallback((BusinessCallback) this);
    	businessLoader.load();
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
    	n builder = new n(this);
    	builder.a("请输入业务公司名称");
    	View contentView = getLayoutInflater().inflate(R.layout.pop_dialog_edittext, null);
    	EditText et = (EditText) contentView.findViewById(R.id.et_input);
    	et.addTextChangedListener(new MaxLengthWatcher(et, 3));
    	builder.b(contentView);
    	builder.a("确认", new AddBusinessListener(this, et));
    	builder.b("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.b().show();
    }

    @Override
    public void onRefresh() {
    	
    }

	@Override
	public void onBusinessesLoaded(List resultList) {
		if(resultList != null && resultList.size() != 0){
			this.businesses = resultList;
			businessAdapter.c();
		}
	}
	
	AgentCfg newAgent;
	@Override
	public void onSubmitSuccess() {
		MessageUtils.showToast(this, "提交成功");		
		businesses.add(newAgent);
		MyApplication.getInstance().agentCfgs = businesses;
		DatabaseHelper.getInstance(this).saveAgentCfgs(businesses);
		businessAdapter.c();
	}
}
