/*
 * Captures a signature for an order from drivers' MoveDetailsActivity (extras "move" and
 * "orderId"). The user signs with a finger on a pad drawn onto a bitmap, picks a document type
 * (loaded from /images/O/{orderId}/documentTypes, as CreateImageActivity does) and sends. The
 * signature is saved as a PNG file in the app's files directory, then added to the order's images
 * through the same upload as CreateImageActivity (POST /images/O/{orderId}/{type}, as a bilevel
 * TIFF). On success the activity finishes with RESULT_OK and the PNG path in the "path" extra.
 */
package com.tms.android.dsp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.tms.android.R;
import com.tms.android.lib.Util;
import com.tms.android.lib.activities.LmeActivity;
import com.tms.android.lib.io.TmsHttpRequest;
import com.tms.android.lib.models.DocumentType;
import com.tms.android.lib.parsers.DocumentTypeParser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SignatureCaptureActivity extends LmeActivity {

	/**
	 * Images of an order are filed under this parent row type.
	 */
	static final String PARENT_ROW_TYPE = "O";
	/**
	 * Resolution written into the TIFF, the same as CreateImageActivity's pages.
	 */
	static final int TIFF_DPI = 200;

	String orderId;
	ProgressBar pb;
	ProgressDialog pd;
	Spinner typeSpinner;
	ArrayAdapter<DocumentType> typeAdapter;
	DocumentType imageType;
	SignatureView signatureView;
	Handler uiHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_capture);
		setTitle("Signature");

		orderId = getIntent().getStringExtra("orderId");

		pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(View.GONE);

		typeSpinner = (Spinner) findViewById(R.id.image_type);
		typeAdapter = new ArrayAdapter<DocumentType>(this, android.R.layout.simple_spinner_item);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				imageType = (DocumentType) parent.getItemAtPosition(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		signatureView = new SignatureView(this);
		FrameLayout pad = (FrameLayout) findViewById(R.id.signaturePad);
		pad.addView(signatureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		Button btnClear = (Button) findViewById(R.id.btnClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});

		new FillImageTypesTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_send, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_report_send:
				sendSignature();
				break;
		}
		return true;
	}

	/**
	 * Checks that a document type is chosen and something is signed, saves the PNG and uploads
	 * the signature on a worker thread.
	 */
	private void sendSignature() {
		if (imageType == null || Util.isEmptyString(imageType.getId())) {
			Toast.makeText(this, "Document type is required to create this record.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!signatureView.isSigned()) {
			Toast.makeText(this, "A signature is required to create this record.", Toast.LENGTH_SHORT).show();
			return;
		}

		final Bitmap signature = signatureView.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		final String typeId = imageType.getId();
		final File pngFile = new File(getFilesDir(), "signature_" + orderId + ".png");

		pd = ProgressDialog.show(this, "", "Saving and sending signature...");
		Thread t = new Thread() {
			@Override
			public void run() {
				String error = "Unable to send signature.";
				try {
					FileOutputStream out = new FileOutputStream(pngFile);
					try {
						signature.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}

					HttpRequest request = TmsHttpRequest.postNewImage(getApplicationContext(),
							"/images/" + PARENT_ROW_TYPE + "/" + orderId + "/" + typeId, encodeTiff(signature));
					final int code = request.code();
					final String body = request.body();
					if (code < 400) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								new AlertDialog.Builder(SignatureCaptureActivity.this)
										.setTitle("Results")
										.setMessage("Signature added successfully with confirmation number:\n\n" + body)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Intent result = new Intent();
												result.putExtra("path", pngFile.getAbsolutePath());
												setResult(Activity.RESULT_OK, result);
												finish();
											}
										})
										.show();
							}
						});
						return;
					}
					if (!Util.isEmptyString(body)) {
						error = TmsHttpRequest.cleanErrorResponse(body);
					}
				} catch (Exception ex) {
					Log.e(Util.getTag(getApplicationContext()), "Unable to send signature. " + ex.getMessage());
				}

				final String message = error;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						pd.dismiss();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Writes the bitmap as an uncompressed one-bit TIFF (little endian, WhiteIsZero, one strip):
	 * a pixel darker than mid grey becomes a black dot.
	 */
	static byte[] encodeTiff(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		int entries = 12;
		int ifdOffset = 8;
		int resolutionOffset = ifdOffset + 2 + entries * 12 + 4;
		int dataOffset = resolutionOffset + 16;
		int dataLength = rowBytes * height;

		ByteBuffer buf = ByteBuffer.allocate(dataOffset + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		buf.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifdOffset);

		buf.putShort((short) entries);
		putTiffEntry(buf, 256, 4, width);					// ImageWidth
		putTiffEntry(buf, 257, 4, height);					// ImageLength
		putTiffEntry(buf, 258, 3, 1);						// BitsPerSample
		putTiffEntry(buf, 259, 3, 1);						// Compression: none
		putTiffEntry(buf, 262, 3, 0);						// Photometric: WhiteIsZero
		putTiffEntry(buf, 273, 4, dataOffset);				// StripOffsets
		putTiffEntry(buf, 277, 3, 1);						// SamplesPerPixel
		putTiffEntry(buf, 278, 4, height);					// RowsPerStrip
		putTiffEntry(buf, 279, 4, dataLength);				// StripByteCounts
		putTiffEntry(buf, 282, 5, resolutionOffset);		// XResolution
		putTiffEntry(buf, 283, 5, resolutionOffset + 8);	// YResolution
		putTiffEntry(buf, 296, 3, 2);						// ResolutionUnit: inch
		buf.putInt(0);

		buf.putInt(TIFF_DPI).putInt(1);
		buf.putInt(TIFF_DPI).putInt(1);

		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			byte[] packed = new byte[rowBytes];
			for (int x = 0; x < width; x++) {
				int c = row[x];
				int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
				if (grey < 128) {
					packed[x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			buf.put(packed);
		}
		return buf.array();
	}

	/**
	 * One IFD entry with a single value: SHORT (3) values sit in the first two bytes of the value
	 * field, LONG (4) values and RATIONAL (5) offsets fill it.
	 */
	private static void putTiffEntry(ByteBuffer buf, int tag, int type, int value) {
		buf.putShort((short) tag).putShort((short) type).putInt(1);
		if (type == 3) {
			buf.putShort((short) value).putShort((short) 0);
		} else {
			buf.putInt(value);
		}
	}

	/**
	 * Loads the document types the order's images may be filed under, off the main thread.
	 */
	class FillImageTypesTask extends AsyncTask<Void, Void, List<DocumentType>> {
		boolean succeeded = true;

		@Override
		protected void onPreExecute() {
			pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<DocumentType> doInBackground(Void... params) {
			List<DocumentType> types = null;
			try {
				HttpRequest request = TmsHttpRequest.get(getApplicationContext(),
						"/images/" + PARENT_ROW_TYPE + "/" + orderId + "/documentTypes", null);
				if (!request.isBodyEmpty()) {
					DocumentTypeParser parser = new DocumentTypeParser();
					types = parser.parseDataSet(request.body());
				} else {
					succeeded = false;
				}
			} catch (Exception ex) {
				Log.d(Util.getTag(getApplicationContext()), "Unable to get document types. " + ex.getMessage());
				succeeded = false;
			}
			return types;
		}

		@Override
		protected void onPostExecute(List<DocumentType> types) {
			pb.setVisibility(View.GONE);
			if (types != null) {
				typeAdapter.clear();
				// A blank type goes first, so the user has to pick a real one before sending.
				typeAdapter.add(new DocumentType());
				for (DocumentType t : types) {
					typeAdapter.add(t);
				}
			}
			if (!succeeded) {
				Toast.makeText(getApplicationContext(), "Unable to get document types. This may be a permissions issue.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Signature pad: the finger's path is drawn in black onto a white bitmap the size of the view.
	 */
	static class SignatureView extends View {
		final Paint paint = new Paint();
		final Path path = new Path();
		Bitmap bitmap;
		Canvas canvas;
		boolean signed;

		public SignatureView(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			if (w <= 0 || h <= 0) {
				return;
			}
			// A new size starts a new blank pad; what was signed is drawn onto it at the top left.
			Bitmap old = bitmap;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			if (old != null) {
				canvas.drawBitmap(old, 0, 0, null);
			}
		}

		@Override
		protected void onDraw(Canvas c) {
			if (bitmap != null) {
				c.drawBitmap(bitmap, 0, 0, null);
			}
			c.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					getParent().requestDisallowInterceptTouchEvent(true);
					path.moveTo(x, y);
					// A tap without moving still leaves a dot.
					path.lineTo(x + 0.1f, y);
					break;
				case MotionEvent.ACTION_MOVE:
					for (int i = 0; i < event.getHistorySize(); i++) {
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					path.lineTo(x, y);
					break;
				case MotionEvent.ACTION_UP:
					path.lineTo(x, y);
					if (canvas != null) {
						canvas.drawPath(path, paint);
					}
					path.reset();
					signed = true;
					break;
				default:
					return false;
			}
			invalidate();
			return true;
		}

		boolean isSigned() {
			return signed;
		}

		void clear() {
			path.reset();
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
			}
			signed = false;
			invalidate();
		}

		/**
		 * The pad's bitmap with every finished stroke.
		 */
		Bitmap getBitmap() {
			return bitmap;
		}
	}
}
