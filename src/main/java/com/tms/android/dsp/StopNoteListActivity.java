/*
 * Shows the notes attached to one stop, lets the user open, add, edit or delete them, and hands
 * the edited list back to the caller. Notes come from the stop's own "stopNotes" child rows when
 * present; otherwise a worker thread downloads them and posts the new adapter to the UI thread
 * through a shared Handler. Clicks and the add menu open StopNoteActivity, whose results come back
 * through onActivityResult and are applied to listNotes before the list is rebuilt. In modes other
 * than 2, both the send menu and the back key return listNotes as the "result" extra.
 */
package com.tms.android.dsp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.handlers.EmptyListHandler;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.RowStop;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.StopNoteParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StopNoteListActivity extends LmeActivity implements
        AdapterView.OnItemClickListener {
    /**
     * Static, so every instance shares it; it is created on the first onCreate, on the main
     * thread, so its posts run on the UI thread.
     */
    static Handler handler;

    /**
     * Static and read from the "mode" extra, defaulting to 2; later onCreate calls overwrite it
     * for every instance.
     */
    static int MODE;

    ListView list;
    StopNoteAdapter adapter;

    /**
     * The single list the adapter, the edit handlers and the returned result all work on; it is
     * replaced wholesale when notes are downloaded.
     */
    List<TableRow> listNotes = new ArrayList<>();
    final static int ADD_REQUEST = 0;
    RowStop stop;
    ProgressDialog pd;
    EmptyListHandler emptyListHandler = new EmptyListHandler();
    /**
     * Chooses the "/ediStops/" or "/stops/" path prefix for the download.
     */
    boolean isEdiStop = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list);
        final Intent intent = getIntent();

        if (handler == null) {
            handler = new Handler();
        }

        MODE = intent.getIntExtra("mode", 2);
        stop = (RowStop) intent.getExtras().getSerializable("stop");
        if (intent.hasExtra("isEdiStop")) {
            isEdiStop = intent.getExtras().getBoolean("isEdiStop");
        }
        list = (ListView) findViewById(R.id.listView);
        list.setClickable(true);
        list.setOnItemClickListener(this);

        // check if notes have been downloaded already with the stop
        if (stop.getChildRows().containsKey("stopNotes")) {
            // This reuses the list stored inside stop, so later edits also change that same list
            // in the stop object.
            listNotes = (ArrayList) stop.getChildRows().get("stopNotes");
            adapter = new StopNoteAdapter(this, listNotes);
            list.setAdapter(adapter);
        } else {
            populateNotes(list);
        }
    }

    /**
     * Shows a modal progress dialog, then builds "<prefix><encoded id>/stopNotes" and fetches it
     * off the UI thread. For example, an id of "A 1" on a regular stop requests
     * "/stops/A+1/stopNotes".
     */
    private void populateNotes(final ListView listView) {
        pd = ProgressDialog.show(StopNoteListActivity.this, "",
                "Searching for stop notes", true);
        Thread thread = new Thread() {
            public void run() {
                Looper.prepare();
                final String url;
                if (StopNoteListActivity.this.isEdiStop) {
                    url = "/ediStops/";
                } else {
                    url = "/stops/";
                }
                String id;
                try {
                    // If encoding throws, the raw id is used unchanged.
                    id = URLEncoder.encode(stop.getString("id"), "UTF-8");
                } catch (Exception e) {
                    id = stop.getString("id");
                }
                try {
                HttpRequest req = TmsHttpRequest.get(getApplicationContext(),
                        url + id + "/stopNotes", null);
                // When the body is empty, no adapter is set and the list stays blank, but the
                // dialog below is still dismissed.
                if (!req.isBodyEmpty()) {
                    final StopNoteParser parser = new StopNoteParser();
                    listNotes = parser.parseDataSet(req.body());
                    adapter = new StopNoteAdapter(StopNoteListActivity.this,
                            listNotes);
                    // listNotes and adapter are assigned on the worker thread; only the view
                    // update and the empty-list message run on the UI thread.
                    handler.post(new Runnable() {
                        public void run() {
                            listView.setAdapter(adapter);
                            if (listNotes.size() == 0) {
                                emptyListHandler.sendEmptyMessage(0);
                            }
                        }
                    });
                }
                } catch (HttpRequest.HttpRequestException e) {
                    // Request failed; the list stays blank and the dialog is still dismissed.
                }
                // Posted after the adapter post, so the dialog closes only after the list is
                // shown.
                handler.post(dismissPDRunnable);
            }
        };
        thread.start();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        TableRow selectedNote = (TableRow) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), StopNoteActivity.class);
        intent.putExtra("note", selectedNote);
        intent.putExtra("data", stop);
        // Sent as a string so StopNoteActivity can return either this index or "new", which
        // refreshStopNotes parses.
        intent.putExtra("position", String.valueOf(position));
        intent.putExtra("mode", MODE);

        // In mode 2 the note opens without waiting for a result, so no edits flow back.
        if (MODE == 2) {
            startActivity(intent);
        } else {
            startActivityForResult(intent, ADD_REQUEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.save_and_add, menu);
        // Re-reads the mode from the intent rather than MODE; mode 2 hides the whole menu_all
        // group.
        final int mode = getIntent().getIntExtra("mode", 2);
        if (mode == 2) {
            menu.setGroupVisible(R.id.menu_all, false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Takes the stop from the launching intent again, not from the stop field.
        final RowStop thisStop = (RowStop) getIntent().getSerializableExtra(
                "stop");
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.menu_send:
            intent = new Intent();
            // The cast requires listNotes to be an ArrayList; it throws otherwise.
            intent.putExtra("result", (ArrayList<TableRow>) listNotes);
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.menu_add:
            intent = new Intent();
            intent.setClass(getApplicationContext(), StopNoteActivity.class);
            intent.putExtra("data", thisStop);
            intent.putExtra("mode", 0);
            intent.putExtra("stopId", thisStop.getString("id"));
            // "new" makes refreshStopNotes append the returned note instead of replacing one.
            intent.putExtra("position", "new");

            startActivityForResult(intent, ADD_REQUEST);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case ADD_REQUEST:
                refreshStopNotes(data);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies one result from StopNoteActivity: a "delete" extra removes the note at the index,
     * "new" appends, and any other position replaces. For example, position "2" without delete
     * puts the returned note at index 2.
     */
    private void refreshStopNotes(Intent data) {
        final String stringPos = data.getStringExtra("position");

        if (data.hasExtra("delete")) {
            // intValue() forces the remove(int index) overload; passing an Integer would call
            // remove(Object) and remove nothing. A note that was never added has nothing to remove.
            if (!"new".equals(stringPos))
            listNotes.remove(Integer.valueOf(stringPos).intValue());
        } else {
            final TableRow updatedNote = (TableRow) data
                    .getSerializableExtra("result");

            if ("new".equals(stringPos)) {
                listNotes.add(updatedNote);
            } else {
                listNotes.set(Integer.valueOf(stringPos), updatedNote);
            }
        }

        // Detaches the old adapter, then attaches a fresh one over the changed list so every row
        // is redrawn.
        list.setAdapter(null);
        adapter = new StopNoteAdapter(this, listNotes);
        list.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        if (MODE == 2) {
            super.onBackPressed();
        } else {
            final Intent intent = new Intent();
            intent.putExtra("result", (ArrayList<TableRow>) listNotes);
            setResult(RESULT_OK, intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Reads pd, so it may run only after populateNotes has shown the dialog.
     */
    private Runnable dismissPDRunnable = new Runnable() {
        @Override
        public void run() {
            pd.dismiss();
        }

    };

    static class StopNoteAdapter extends BaseAdapter {
        Context context;
        List<TableRow> notes;

        public StopNoteAdapter(final Context context,
                final List<TableRow> notes) {
            this.context = context;
            this.notes = notes;
        }

        public void setNotes(final List<TableRow> notes) {
            this.notes = notes;
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(final int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {
            final TableRow note = notes.get(position);
            // Each row's label is note.toString(), read after these fields are set on the note
            // itself, so drawing a row changes the note object.
            note.setPrimaryKeyField("comment_type");
            note.setDescriptionField("comments");
            final ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only once per
            // inflated row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.generic_listrow,
                        parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setEllipsize(TextUtils.TruncateAt.END);
            holder.tv.setSingleLine();
            holder.tv.setText(note.toString());
            return convertView;
        }

        static class ViewHolder {
            final TextView tv;

            public ViewHolder(View convertView) {
                tv = (TextView) convertView.findViewById(R.id.listText);
            }
        }
    }
}
