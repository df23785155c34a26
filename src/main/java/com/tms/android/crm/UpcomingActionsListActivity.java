/*
 * Shows a prospect's upcoming actions, or its action history, as a list and opens full details
 * when a row is tapped. onCreate reads the prospect and the mode from the launching Intent.
 * fillAdapter then loads the rows on a worker thread, stores them in actions and posts the adapter
 * back through the Handler. A tap loads that single action on another worker thread and starts
 * ProspectActionActivity with it, and the add menu item starts the same screen with no action. The
 * Handler must exist before fillAdapter runs, because both background paths post their UI work
 * through it.
 */
package com.tms.android.crm;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowCustomer;
import com.tms.android.models.RowProspectAction;
import com.tms.android.parsers.ProspectActionParser;

import java.util.List;

/**
 * Displays upcoming actions (or the action history) for a single prospect.
 */
public class UpcomingActionsListActivity extends LmeActivity {
	
	/**
	 * Built on the UI thread once the list arrives; its isHistory flag is copied from this
	 * activity's flag.
	 */
	public UpcomingActivityAdapter adapter;
	/**
	 * Holds the rows from the last successful list request, and row positions in listView index
	 * into it; stays null until a load succeeds.
	 */
	public List<RowProspectAction> actions;
	public ListView listView;
	public boolean isHistory;
	public RowCustomer prospect;
	public ProgressDialog pd;
	
	//View references
	public ProgressBar pb;
	
	/**
	 * Created on the UI thread in onCreate, so runnables that worker threads post to it run on the
	 * UI thread, where views may be touched.
	 */
	Handler handler;
	
	private volatile boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		
		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		
		Intent i = getIntent();
		prospect = (RowCustomer) i.getSerializableExtra("prospect");
		isHistory = false;
		
		// Only the presence of the extra is checked, so an isHistory extra holding false still
		// switches to history mode.
		if(i.hasExtra("isHistory")){
			isHistory = true;
			this.setTitle("Activity History");
		}
		
		handler = new Handler();
		
		listView = (ListView) findViewById(R.id.listView);
		
		fillAdapter();
		
		//Click an action to view more details
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {  
				
				// Kept in pd so the worker thread's finally block can dismiss this dialog.
				pd = ProgressDialog.show(UpcomingActionsListActivity.this, "", "Getting action details...");
				
				// Read on the UI thread before the worker starts; clicks can only arrive once an
				// adapter over this same list is set, so the position is in range.
				final RowProspectAction action = actions.get(position); //Get the selected activity
				
				//Get the details of the action
				new Thread(new Runnable(){
					@Override
					public void run(){
						
						// Prepares a Looper on the worker thread, which Android requires before
						// code on that thread creates a Handler; the loop is never started.
						Looper.prepare();
						
						try{
							HttpRequest request = TmsHttpRequest.get(
									getApplicationContext(), "/crm/prospectActions/" + action.getId(), null);
							
							// An empty body or a status of 400 or above opens nothing, but the
							// dialog still closes in the finally block.
							if(!request.isBodyEmpty() && request.code() < 400){
								ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.ACTION_DETAIL);
								List<RowProspectAction> actions = parser.parseDataSet(request.body());
								
								//Load the data into an activity view
								if(actions.size() > 0 && !destroyed){
									Intent i = new Intent(getApplicationContext(), ProspectActionActivity.class);
									i.putExtra("data", actions.get(0));
									i.putExtra("addCommentEnabled", ContextWrapper.META.isAllowed(
															"com.tms.client.loadmaster.crm.EntryProspectAction",
															"commentsGrid:buttonAdd"));
									i.putExtra("mode", 2);
									i.putExtra("isHistory", isHistory);
									
									startActivity(i);
								}
							}
						}
						catch(Exception e){
						}
						finally{
							// Posted from finally so the dialog closes on the UI thread even when
							// the request or the parsing throws.
							handler.post(new Runnable(){
								@Override
								public void run(){
									pd.dismiss();
								}
							});
						}
					}
				}).start();
			}
		});
	}
	
	/**
	 * Asynchronously retrieves the upcoming actions and fills the adapter.
	 */
	private void fillAdapter(){
		
		pb.setVisibility(View.VISIBLE);
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				Looper.prepare();
				HttpRequest request;
				try{
				
				//If the isHistory flag was not entered then call for the upcoming activities
				if(!isHistory){
					
					request= TmsHttpRequest.get(getApplicationContext(), 
							"/crm/prospects/" + prospect.getId() + "/upcoming", null);
				}
				else{
					request= TmsHttpRequest.get(getApplicationContext(), 
							"/crm/prospects/" + prospect.getId() + "/history", null);
				}
				
				// On an empty body or an error status the list keeps its current adapter, and only
				// the progress bar is hidden.
				if(!request.isBodyEmpty()){
					if(request.code() < 400){
						
						ProspectActionParser parser = new ProspectActionParser(ProspectActionParser.UPCOMING_LIST);
						
						actions = parser.parseDataSet(request.body());
						
						handler.post(new Runnable(){
							@Override
							public void run(){
								adapter = new UpcomingActivityAdapter(UpcomingActionsListActivity.this, actions);
								adapter.isHistory = isHistory;
								listView.setAdapter(adapter);
							}
						});
					}
				}
				}
				catch(Exception e){
				}
				
				// Queued after the adapter runnable, and the Handler runs posts in order, so the
				// bar hides only after the list is shown; it runs on every path that returns
				// normally.
				handler.post(new Runnable(){
					public void run(){
						pb.setVisibility(View.GONE);
					}
				});
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_only, menu);
		
		//PERMISSION
		for(int i = 0; i < menu.size(); i++){
			switch(menu.getItem(i).getItemId()){
			
			case R.id.menu_add:
				if(!ContextWrapper.META.isAllowed("com.tms.client.loadmaster.crm.EntryProspectAction",
													"toolbar:addAction")){
					menu.getItem(i).setVisible(false);
				}
				break;
			}
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		
		case R.id.menu_add:
			// Opens the action screen to create a new action for this prospect, with commenting
			// disabled and history off.
			Intent i = new Intent(getApplicationContext(), ProspectActionActivity.class);
			i.putExtra("mode", 0);
			i.putExtra("addCommentEnabled", false);
			i.putExtra("prospect", prospect);
			i.putExtra("isHistory", false);
			startActivity(i);
			break;
		}
		
		return true;
	}
}
