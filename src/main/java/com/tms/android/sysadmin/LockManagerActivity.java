/*
 * Lists the application locks fetched from the server and lets the user clear one after confirming
 * in a dialog. getLocks and clearLock each run their HTTP call on a new background thread, then
 * post UI work back through uiHandler, which is bound to the main thread. Each shows the progress
 * bar first and always hides it when done. A successful unlock triggers getLocks again, so the
 * list reloads after every clear. LockAdapter draws the rows from the locks list that getLocks
 * last parsed.
 */
package com.tms.android.sysadmin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.parsers.LockInfoParser;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class LockManagerActivity extends LmeActivity {

	/**
	 * Replaced as a whole by each successful fetch; the adapter keeps a reference to the list it
	 * was built with.
	 */
	List<LockInfo> locks = new ArrayList<LockInfo>();
	LockAdapter adapter;
	Handler uiHandler = new Handler();
	ListView listViewLocks;
	ProgressBar pb;
	EmptyListHandler emptyHandler = new EmptyListHandler();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_list_with_progress);
		
		pb = (ProgressBar)findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);
		listViewLocks = (ListView) findViewById(R.id.listView);
		listViewLocks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {
            	// The item comes from LockAdapter.getItem, so it is the LockInfo shown in that
            	// row.
            	LockInfo lock = (LockInfo)listViewLocks.getItemAtPosition(position);
            	showCancelLockDialog(lock);
            }
		});
		
		// Loads the list once on creation; later loads come from the refresh menu item or a
		// successful unlock.
		getLocks();
	}
	
	 private void showCancelLockDialog(final LockInfo lock) {
	        AlertDialog.Builder alert = new AlertDialog.Builder(this);
	        // Only a Yes click calls clearLock; No and cancelling just close the dialog.
	        alert.setMessage("Clear " + lock.getLockType() + " lock for user " + lock.getUserId() + "?");
	        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	            	clearLock(lock);
	            }
	        });

	        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

	            public void onClick(DialogInterface dialog, int which) {
	                // Do nothing, just close dialog
	            }
	        });

	        alert.setCancelable(true);
	        alert.show();
	    }
	 
	// Clear the selected lock and refresh the list
	private void clearLock(final LockInfo lock) {
		
        // Shown on the UI thread before the worker starts; the worker hides it again through
        // uiHandler.
        pb.setVisibility(View.VISIBLE);

		Thread t = new Thread() {
			public void run() {
	            // The lock's XML from toXml, holding its type and lockList ids, is the request
	            // body.
	            HttpRequest request = TmsHttpRequest.post(getApplicationContext(), "/sysadmin/locks/unlock", lock.toXml());
						
				// An empty body counts as failure even with a success code, so the list is
				// refreshed only when the server returns content.
				if (request.isBodyEmpty() || request.code() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					// A failure with an empty body shows no message; only the progress bar is
					// hidden.
					if (!request.isBodyEmpty()) {
						final String message = request.body();
						// The toast is posted to the main thread because Toast and views may not
						// be touched from this worker thread.
						uiHandler.postDelayed(new Runnable() {
							public void run() {
								Toast.makeText(getApplicationContext(), "Unable to clear lock. " + message, Toast.LENGTH_SHORT).show();
							}
						}, 500);
					}
				} else {
					// Successful
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							// Runs half a second after success; getLocks shows the progress bar
							// again after it was hidden just below.
							getLocks();  // Refresh the list
						}
					}, 500);
				}
				
				// Posted on every path, so the bar is hidden whether the unlock succeeded, failed
				// or returned nothing.
				uiHandler.post(new Runnable() {
					public void run() {
				        pb.setVisibility(View.GONE);
					}
				});
			};
		};
		t.start();
	}
		
	private void getLocks() {
        pb.setVisibility(View.VISIBLE);

		Thread t = new Thread() {
			public void run() {
				// Fetches on the worker thread; a null third argument sends the GET without extra
				// data.
				final HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/sysadmin/locks", null);

				// On an empty body or an error code the old list and adapter stay on screen
				// unchanged.
				if (!request.isBodyEmpty() && request.code() < HttpURLConnection.HTTP_BAD_REQUEST) {
				    LockInfoParser parser = new LockInfoParser();
					// Parsing and adapter creation happen off the UI thread; only setAdapter is
					// posted to the main thread.
					locks = parser.parseDataSet(request.body());
					adapter = new LockAdapter(LockManagerActivity.this, locks);

					uiHandler.post(new Runnable() {
						public void run() {
							listViewLocks.setAdapter(adapter);
							// An empty result sends message 0 to emptyHandler, whose reaction is
							// defined in that class.
							if (locks.size() == 0) {
								emptyHandler.sendEmptyMessage(0);
							}
						}
					});
				}
				// Always posted, so the bar is hidden even when the fetch fails.
				uiHandler.post(new Runnable() {
					public void run() {
				        pb.setVisibility(View.GONE);
					}
				});
			};
		};
		t.start();		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Create the options menu from the XML resources
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item reloads the list; every other item still returns true as handled.
        switch (item.getItemId()) {
        case R.id.menu_refresh:
    		getLocks();
        break;
    	}
		return true;
    }
		
	/**
	 * Presents a fixed list of LockInfo as rows and reuses row views through ViewHolder to avoid
	 * repeated inflation and lookups.
	 */
	static class LockAdapter extends BaseAdapter {
		
		Context context;
		List<LockInfo> locks;
		
        public LockAdapter(Context context, List<LockInfo> locks) {
            this.context = context;
            this.locks = locks;
        }

        public int getCount() {
            return locks.size();
        }

        public Object getItem(int position) {
            return locks.get(position);
        }

        public long getItemId(int position) {
            // Row ids are just positions, so they are not stable across reloads.
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {        	
        	LockInfo lock = locks.get(position);
             		
        	ViewHolder holder;
            // A new row is inflated only when no recycled view is given; the holder is stored as
            // the view's tag and read back on reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.application_lock_listrow, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.userId.setText(lock.getUserId());
            holder.lockDate.setText(lock.getLockDateString());
            holder.lockDetails.setText(lock.getLockType());

            return convertView;
        }

        /**
         * Caches the three TextViews of a row so each recycled view looks them up once.
         */
        public static class ViewHolder {
            final TextView userId;
            final TextView lockDate;
            final TextView lockDetails;

            public ViewHolder(View convertView) {
            	userId = (TextView) convertView.findViewById(R.id.lockUserId);
            	lockDate = (TextView) convertView.findViewById(R.id.lockDate);
            	lockDetails = (TextView) convertView.findViewById(R.id.lockDetails);
            }
        }
	}
	
}
