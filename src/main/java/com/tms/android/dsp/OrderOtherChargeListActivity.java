/*
 * Shows the other charges of one order in a list and lets the user open them, add to them or hand
 * them back. The order arrives as a serialized extra, and its charge list is wrapped in
 * OtherChargeAdapter. The adapter holds that same list object, so changes made in
 * refreshOtherChargesList appear once the adapter is rebuilt. Adding goes through
 * OrderOtherChargeActivity, started for a result, and its reply is applied to the list by
 * position. The edited list goes back to the caller as the result extra when send is chosen or
 * back is pressed, unless the mode is 2.
 */
package com.tms.android.dsp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.models.RowOrders;
import com.tms.android.lib.models.RowOtherCharge;

import java.util.ArrayList;
import java.util.List;

public class OrderOtherChargeListActivity extends LmeActivity {

    ListView listViewCharges;
    OtherChargeAdapter adapter;

    RowOrders order;
    List<RowOtherCharge> charges;

    /**
     * Request code that onActivityResult matches to pick out the reply from the add flow.
     */
    final static private int ADD_REQUEST = 0;
    
    /**
     * Static, so one value is held for the class rather than per instance; onCreate sets it from
     * the mode extra, and the row click listener and onBackPressed read it.
     */
    static int MODE;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.generic_list);

        Intent i = getIntent();
        // getExtras() is used without a check, so the starting intent must carry extras, including
        // a serialized order under order.
        order = (RowOrders) i.getExtras().getSerializable("order");
        // When the caller passes no mode, 2 is used, which hides add and send and makes back
        // return no result.
        MODE = i.getIntExtra("mode", 2);
        
        listViewCharges = (ListView) findViewById(R.id.listView);
        
        try {
          listViewCharges.setAdapter(adapter);
        } catch (Exception e1) {
          Log.e(Util.getTag(getApplicationContext()), "Unable to get array adapter");
          e1.printStackTrace();
        }
        // Tapping a row opens that charge in OrderOtherChargeActivity with the current mode, order
        // and its position, so an edit or delete it returns reaches onActivityResult.
        listViewCharges.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getItemAtPosition goes to the adapter's getItem, which returns
                // charges.get(position).
                RowOtherCharge c = (RowOtherCharge)listViewCharges.getItemAtPosition(position);
                Intent chargeActivity = new Intent();
                chargeActivity.setClass(getApplicationContext(), OrderOtherChargeActivity.class);
                chargeActivity.putExtra("charge", c);
                chargeActivity.putExtra("mode", MODE);
                chargeActivity.putExtra("order", order);
                chargeActivity.putExtra("position", String.valueOf(position));
                startActivityForResult(chargeActivity, ADD_REQUEST);
            }
        });

        // The adapter is given this very list, so later changes to charges show as soon as a new
        // adapter is attached.
        charges = order.getOtherCharges();
        adapter = new OtherChargeAdapter(this, charges);
        listViewCharges.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_and_add, menu);
        
        // Both add and send are hidden when the mode extra is 2 or absent; any other mode leaves
        // them visible from save_and_add.
        for(int x = 0; x<menu.size(); x++){
            switch(menu.getItem(x).getItemId()) {
                case R.id.menu_add:
                    if(getIntent().getIntExtra("mode", 2) == 2){
                        menu.getItem(x).setVisible(false);
                    }
                    break;
                case R.id.menu_send:
                    if(getIntent().getIntExtra("mode", 2) == 2){
                        menu.getItem(x).setVisible(false);
                    }
                    break;
                    
            }
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local order is read fresh from the intent and shadows the field; it is the order
        // passed to the add flow.
        RowOrders order = (RowOrders)getIntent().getSerializableExtra("order");
        
        switch(item.getItemId()){
            case R.id.menu_add:
                Intent detailIntent = new Intent();
                detailIntent.setClass(getApplicationContext(), OrderOtherChargeActivity.class);
                detailIntent.putExtra("order", order);
                // The add flow always opens in mode 0 with position new, whatever this screen's
                // own mode is.
                detailIntent.putExtra("mode", 0);
                detailIntent.putExtra("position", "new");
                startActivityForResult(detailIntent, ADD_REQUEST);
                break;
            case R.id.menu_send:
                Intent returnIntent = new Intent();
                // The cast needs the list from getOtherCharges to be an ArrayList, since it is put
                // as a serializable ArrayList extra.
                returnIntent.putExtra("result", (ArrayList<RowOtherCharge>)charges);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK replies are applied; a cancelled add leaves the list unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ADD_REQUEST:
                    refreshOtherChargesList(data);
                    break;
            }
        }
    }

    /**
     * Applies one reply by its position extra. With a delete extra, position 2 removes index 2.
     * Otherwise, new appends the returned result charge, and 2 replaces index 2 with it.
     */
    private void refreshOtherChargesList(Intent data) {
        String position = data.getStringExtra("position");
        if(data.hasExtra("delete")){
            // intValue() selects the remove(int) overload; an Integer argument would select
            // remove(Object), which searches for an equal element instead of removing by index.
            charges.remove(Integer.valueOf(position).intValue());
        }else{
            RowOtherCharge c = (RowOtherCharge)data.getSerializableExtra("result");
            if("new".equals(position)){
                charges.add(c);
            }else{
                charges.set(Integer.valueOf(position), c);
            }
        }
        
        // The list object itself is unchanged, so the old adapter is detached and a fresh one
        // attached to make the ListView read the changed contents.
        listViewCharges.setAdapter(null);
        adapter = new OtherChargeAdapter(this, charges);
        listViewCharges.setAdapter(adapter);
    }
    
    @Override
    public void onBackPressed(){
        // In mode 2, back leaves without setting a result; in any other mode, the list is set as
        // the OK result before closing.
        if(MODE == 2){
            super.onBackPressed();
        }else{
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", (ArrayList<RowOtherCharge>)charges);
            setResult(RESULT_OK, returnIntent);
            super.onBackPressed();
        }        
    }

    // Adapters
    static class OtherChargeAdapter extends BaseAdapter {

        Context context;
        List<RowOtherCharge> charges;

        /**
         * Keeps a reference to the caller's list, so counts and rows follow its current contents.
         */
        public OtherChargeAdapter(Context context, List<RowOtherCharge> charges) {
            this.context = context;
            this.charges = charges;
        }

        @Override
        public int getCount() {
            return charges.size();
        }

        @Override
        public Object getItem(int position) {
            return charges.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they shift when a charge is added or removed before
            // them.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowOtherCharge charge = charges.get(position);
            ViewHolder holder = null;
            // A recycled row already carries its ViewHolder as tag, so listText is looked up only
            // when a row is first inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.generic_listrow, parent, false);

                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Row text is whatever RowOtherCharge.toString returns.
            holder.tvText.setText(charge.toString());
            return convertView;
        }

        /**
         * Caches the row's text view so that rebinding a recycled row needs no findViewById call.
         */
        public static class ViewHolder {
            final TextView tvText;

            public ViewHolder(View view) {
                tvText = ((TextView) view.findViewById(R.id.listText));
            }
        }
    }

}
