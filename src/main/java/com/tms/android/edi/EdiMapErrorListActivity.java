/*
 * A list screen that shows one EDI order's map errors. It reads the RowEdiOrder from the "order"
 * extra and picks the error list from the "type" extra. It then shows each error's toString text
 * in a generic list row through a small BaseAdapter that reuses row views.
 */
package com.tms.android.edi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.TableRow;
import com.tms.android.models.RowEdiOrder;

import java.util.List;

public class EdiMapErrorListActivity extends LmeActivity {
  ListView listViewErrors;
  EdiMapErrorAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.generic_list);

    Intent i = getIntent();
    // The order extra is required; both error lists are read from it.
    RowEdiOrder order = (RowEdiOrder) i.getExtras().getSerializable("order");
    
    listViewErrors = (ListView) findViewById(R.id.listView);
    try {
      listViewErrors.setAdapter(adapter);
    }
    catch (Exception e) {
      Log.e(Util.getTag(getApplicationContext()), "Unable to set array adapter");
    }
    
    List<TableRow> errors;
    // Only the exact type "ediMapErrors" selects the order's own map errors; any other type,
    // including none, shows the reply map errors.
    if ("ediMapErrors".equals(i.getStringExtra("type"))) {
      errors = order.getEdiMapErrors();
    } 
    else {
      errors = order.getReplyEdiMapErrors();
    }
    
    adapter = new EdiMapErrorAdapter(this, errors);
    listViewErrors.setAdapter(adapter);
  }
  
  /**
   * Adapter over a fixed error list; the list's size and order give the row count and positions.
   */
  static class EdiMapErrorAdapter extends BaseAdapter {
    
    Context context;
    List<TableRow> errors;
    
    /**
     * Caches the row's text view in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
      final TextView tvText; 
      
      public ViewHolder(View convertView) {
        tvText = (TextView) convertView.findViewById(R.id.listText);
      }
    }
    
    public EdiMapErrorAdapter(Context context, List<TableRow> errors) {
      this.context = context;
      this.errors = errors;
    }
    
    @Override
    public int getCount() {
      return errors.size();
    }

    @Override
    public Object getItem(int index) {
      return errors.get(index);
    }

    @Override
    public long getItemId(int index) {
      // Rows have no stable ids, so the position itself serves as the id.
      return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      final TableRow error = errors.get(position);
      
      // A new row is inflated and tagged with a holder only when there is no recycled view;
      // otherwise the holder is read back from the recycled row's tag.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.generic_listrow, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      }
      else {
        holder = (ViewHolder) convertView.getTag();
      }
      // Each row shows TableRow.toString(), so that method decides the error text the user sees.
      holder.tvText.setText(error.toString());
      
      return convertView;
    }
    
  }
}
