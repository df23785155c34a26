/*
 * Adds server-defined link buttons to an activity's link_button_area. loadLinkButtons starts
 * GetLinkButtonsTask, which downloads and parses the /links list off the main thread. Back on the
 * main thread it sorts the list by seq, inflates one button per link just before the spacer view,
 * and starts a DownloadBitmapTask for each link's icon. Each button's tag holds the link id: the
 * click listener looks that id up in linkMap to open the link URL, and the icon task finds its
 * button by the same tag.
 */
package com.tms.android;

import android.app.Activity;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.lib.ContextWrapper;
import com.tms.android.lib.FileDownloader;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.TableRow;
import com.tms.android.lib.parsers.MobileLinkParser;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LinkButtonHelper {
    private Activity activity;
    /**
     * Read from ContextWrapper.CONTEXT when the helper is built and used for inflating and
     * resources; views are looked up through activity.
     */
    private Context context = ContextWrapper.CONTEXT;

    public LinkButtonHelper(Activity curActivity) {
        activity = curActivity;
    }

    public void loadLinkButtons() {
        new GetLinkButtonsTask().execute();
    }

    /**
     * Returns -1 when there is no spacer, and addView then appends the button at the end of the
     * area.
     */
    private int findIndexOfSpacer() {
        LinearLayout buttonArea = (LinearLayout) activity.findViewById(R.id.link_button_area);
        for (int i = 0; i < buttonArea.getChildCount(); i++) {
            if (buttonArea.getChildAt(i).getId() == R.id.link_spacer_afterbuttons) {
                return (i);
            }
        }
        return (-1);
    }

    private class GetLinkButtonsTask extends AsyncTask<Void, Void, List<TableRow>> {
        /**
         * Maps each link id to a copy of its row; filled in onPostExecute and read by every
         * button's click listener.
         */
        HashMap<String, TableRow> linkMap;

        @Override
        protected List<TableRow> doInBackground(Void... params) {

            List<TableRow> list = null;
            linkMap = new HashMap<String, TableRow>();
            try {
                HttpRequest request = TmsHttpRequest.get(context, "/links", null);
                if (!request.isBodyEmpty()) {
                    MobileLinkParser parser = new MobileLinkParser(MobileLinkParser.MOBILELINK_LIST);
                    list = parser.parseDataSet(request.body());
                }
            } catch (HttpRequest.HttpRequestException ex) {
                list = null;
            }
            return (list);
        }

        @Override
        protected void onPostExecute(List<TableRow> linkList) {
            // With no links the spacer is hidden and nothing is added.
            if ((linkList == null) || (linkList.size() == 0)) {
                activity.findViewById(R.id.link_spacer_afterbuttons).setVisibility(View.GONE);
                return;
            }

            LinearLayout buttonArea = (LinearLayout) activity.findViewById(R.id.link_button_area);
            // The comparator orders by descending seq and is reversed here, so links end up
            // ascending: seq values 3, 1, 2 become 1, 2, 3.
            Collections.sort(linkList, Collections.reverseOrder(new MobileLinkComparator()));

            for (TableRow link : linkList) {
                // Create button
                linkMap.put(link.getString("id"), (TableRow) link.clone());
                // Inflated without attaching so that the button can be inserted at a chosen index.
                Button myBtn = (Button) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.button2_standard_menu, buttonArea,
                        false);
                myBtn.setText(link.getString("caption"));
                myBtn.setTag(link.getString("id"));

                // Create OnClick listener
                myBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TableRow link = linkMap.get(v.getTag());

                        if (link != null) {
                            startWebActivity(link.getString("url"));
                        }
                    }
                });

                // Add button to button area
                buttonArea.addView(myBtn, findIndexOfSpacer());

                // Add link Icon bitmap to button (after it's placed)
                new DownloadBitmapTask().execute(link.getString("id"));
            }

        }
    }

    /**
     * If no installed app can open the URL, the tap does nothing and gives no feedback.
     */
    private void startWebActivity(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // no installed app opens this link
        }
    }

    private class MobileLinkComparator implements Comparator<TableRow> {
        @Override
        public int compare(TableRow lhs, TableRow rhs) {
            int lseq = lhs.getInt("seq");
            int rseq = rhs.getInt("seq");
            return (lseq > rseq) ? -1 : ((lseq == rseq) ? 0 : 1);
        }
    }

    /**
     * linkId is set in doInBackground and read in onPostExecute to find the button tagged with it.
     */
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        String linkId;

        @Override
        protected void onPreExecute() {
            ;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            linkId = params[0];

            String encodedLinkId;
            try {
                // Encoded because the id is a path segment; if encoding throws, the raw id is
                // used.
                encodedLinkId = URLEncoder.encode(linkId, "UTF-8");
            } catch (Exception ex) {
                encodedLinkId = linkId;
            }
            String fileUrl = "/links/" + encodedLinkId + "/icon";

            Bitmap bitmap = FileDownloader.downloadBitmap(fileUrl);
            if (bitmap != null) {
                // Scaled to 100 by 100 pixels without keeping the aspect ratio and without
                // filtering.
                bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
            }

            return (bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Find button having correct tag
            Button btn = (Button) activity.findViewById(R.id.link_button_area).findViewWithTag(linkId);

            if (bitmap != null) {
                BitmapDrawable bmd = new BitmapDrawable(context.getResources(), bitmap);
                // Setting the target density makes the drawable's size follow the screen density
                // rather than the bitmap's own.
                bmd.setTargetDensity(context.getResources().getDisplayMetrics());
                if (btn != null) {
                    // The first call sets bounds from the drawable's intrinsic size; the second
                    // places the same drawable again with those bounds.
                    btn.setCompoundDrawablesWithIntrinsicBounds(bmd, null, null, null);
                    btn.setCompoundDrawables(bmd, null, null, null);
                }
            } else {
                // A failed download shows a toast with the button's caption.
                Toast.makeText(activity, "Unable to load bitmap for button [" + btn.getText() + "]", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
