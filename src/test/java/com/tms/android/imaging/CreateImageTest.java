package com.tms.android.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.tms.android.AreaTestBase;
import com.tms.android.R;

/**
 * I2: a new image of an order: document type, pages from the camera (image files handed back as
 * the camera app would), enhancement presets, the blur check, one TIFF of all pages, upload.
 */
@Config(shadows = CreateImageTest.ShadowImagesMedia.class)
public class CreateImageTest extends AreaTestBase {

	/**
	 * MediaStore's bitmap loading as the platform does it before ImageDecoder (Robolectric's
	 * ImageDecoder reads no file): the image the content resolver gives for the Uri, decoded.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class ShadowImagesMedia {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * The phone's media scanner, as far as the camera hand-over uses it: for an app built for an
	 * older Android, a file Uri given to the camera is scanned first, and the scanner answers the
	 * file's Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** As waitFor, for the steps that work on whole pictures: up to a minute. */
	private static boolean waitLong(BooleanSupplier condition) {
		for (int i = 0; i < 6; i++) {
			if (waitFor(condition)) {
				return true;
			}
		}
		return false;
	}

	/** The create screen of order 2001's images, from the images list's menu. */
	private Activity createScreen() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		Activity list = ImagesListTest.ordersImages(signIn("office", "office1"));
		ImagesListTest.loaded(list, 2);
		menu(list, R.id.menu_new_image);
		Activity create = next(list);
		assertEquals(CreateImageActivity.class, create.getClass());
		Spinner types = (Spinner) create.findViewById(R.id.image_type);
		assertTrue(waitFor(() -> types.getCount() == 4));
		installCamera();
		return create;
	}

	/**
	 * Takes a photo: the camera app writes the page to the file the app named, the crop app keeps
	 * it as it is. sharp: black ruled lines on white; else an even grey.
	 */
	private static void photograph(Activity create, boolean sharp) throws Exception {
		photograph(create, sharp, 24);
	}

	/** As photograph, the lines that far apart. */
	private static void photograph(Activity create, boolean sharp, int gap) throws Exception {
		create.findViewById(R.id.btnImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCaptureImage).performClick();
		Intent capture = shadowOf(create).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		BufferedImage page = new BufferedImage(432, 550, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(sharp ? Color.WHITE : Color.GRAY);
		g.fillRect(0, 0, 432, 550);
		if (sharp) {
			g.setColor(Color.BLACK);
			for (int y = 40; y < 520; y += gap) {
				g.fillRect(30, y, 250 + (y * 7) % 120, 6);
			}
		}
		g.dispose();
		File photo = new File(output.getPath());
		ImageIO.write(page, "jpg", photo);
		shadowOf(create.getContentResolver()).registerInputStreamSupplier(output, () -> {
			try {
				return new FileInputStream(photo);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(create).receiveResult(capture, Activity.RESULT_OK, null);

		Intent crop = shadowOf(create).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(output, crop.getData());
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** The preview the app opens for a new page: the preset is chosen there, or it is left with back. */
	private static void preview(Activity create, int radio) {
		assertTrue(waitLong(() -> shadowOf(create).peekNextStartedActivity() != null
				&& shadowOf(create).peekNextStartedActivity().getComponent() != null));
		Intent request = shadowOf(create).getNextStartedActivity();
		assertEquals(PreviewImageActivity.class.getName(), request.getComponent().getClassName());
		if (radio == 0) {
			shadowOf(create).receiveResult(request, Activity.RESULT_CANCELED, null);
			return;
		}
		Activity preview = open(request);
		preview.findViewById(radio).performClick();
		menu(preview, R.id.menu_report_send);
		shadowOf(create).receiveResult(request, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
	}

	@Test
	public void cameraPagesAreEnhancedCombinedIntoOneTiffAndUploaded() throws Exception {
		Activity create = createScreen();
		GridView pages = (GridView) create.findViewById(R.id.gridView);

		menu(create, R.id.menu_report_send);
		assertEquals("Document type is required to create this record.", ShadowToast.getTextOfLatestToast());
		((Spinner) create.findViewById(R.id.image_type)).setSelection(1);
		waitFor(() -> true);
		menu(create, R.id.menu_report_send);
		assertEquals("An image is required to create this record.", ShadowToast.getTextOfLatestToast());

		photograph(create, true);
		preview(create, R.id.radioFilter1);
		assertTrue(waitLong(() -> pages.getCount() == 1));
		photograph(create, true);
		preview(create, 0);
		assertTrue(waitLong(() -> pages.getCount() == 2));

		menu(create, R.id.menu_report_send);
		assertTrue(waitLong(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("Image added successfully with confirmation number:")));
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		results.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(create.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// the order's images list opened anew holds the upload: both pages in one Group 4 TIFF
		Activity list = open(new Intent(create.getIntent()).setClassName(create, ImagesListActivity.class.getName()));
		ListView rows = ImagesListTest.loaded(list, 3);
		assertTrue(rows.getAdapter().getItem(2).toString().startsWith("Bill of lading"));
		rows.performItemClick(null, 2, 2);
		assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
		String pdf = new String(Files.readAllBytes(new File(shadowOf(list).getNextStartedActivity().getData().getPath()).toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(pdf, pdf.contains("Pages: 2"));
		assertTrue(pdf, pdf.contains("Page size: 1728 x 2200 pixels, compression 4"));
	}

	/** The source photo of the grid's page at the position. */
	private static String page(GridView pages, int position) {
		return ((ThumbnailViewItem) pages.getAdapter().getItem(position)).path;
	}

	@Test
	public void pagesKeptOnTheGridAreUploadedInGridOrder() throws Exception {
		Activity create = createScreen();
		((Spinner) create.findViewById(R.id.image_type)).setSelection(1);
		GridView pages = (GridView) create.findViewById(R.id.gridView);
		photograph(create, true, 24); // A: dense lines
		preview(create, 0);
		assertTrue(waitLong(() -> pages.getCount() == 1));
		String a = page(pages, 0);
		Thread.sleep(1000); // the camera names its photos by the second
		photograph(create, true, 96); // B: sparse lines
		preview(create, 0);
		assertTrue(waitLong(() -> pages.getCount() == 2));
		// A previewed again with another preset keeps its place
		pages.performItemClick(null, 0, 0);
		preview(create, R.id.radioFilter1);
		assertTrue(waitLong(() -> !ShadowDialog.getLatestDialog().isShowing() && pages.getCount() == 2));
		assertEquals(a, page(pages, 0));

		// A deleted, then a new dense page C
		pages.getOnItemLongClickListener().onItemLongClick(pages, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> pages.getCount() == 1));
		photograph(create, true, 24);
		preview(create, 0);
		assertTrue(waitLong(() -> pages.getCount() == 2));

		menu(create, R.id.menu_report_send);
		assertTrue(waitLong(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Image added")));
		Activity list = open(new Intent(create.getIntent()).setClassName(create, ImagesListActivity.class.getName()));
		ListView rows = ImagesListTest.loaded(list, 3);
		rows.performItemClick(null, 2, 2);
		assertTrue(waitFor(() -> shadowOf(list).peekNextStartedActivity() != null));
		String pdf = new String(Files.readAllBytes(new File(shadowOf(list).getNextStartedActivity().getData().getPath()).toPath()),
				StandardCharsets.ISO_8859_1);
		assertTrue(pdf, pdf.contains("Pages: 2"));
		// B then C: the sparse page first
		Matcher black = Pattern.compile("Black per page, percent: (\\d+) (\\d+)").matcher(pdf);
		assertTrue(pdf, black.find() && Integer.parseInt(black.group(1)) < Integer.parseInt(black.group(2)));
	}

	@Test
	public void blurredPhotoIsRefused() throws Exception {
		Activity create = createScreen();
		photograph(create, false);
		assertEquals("Image too blurred for processing, please try again. ", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((GridView) create.findViewById(R.id.gridView)).getCount());
	}
}
