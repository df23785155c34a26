/*
 * Builds a document image record: the user captures or picks a photo, the photo is filtered into a
 * cleaned-up image, and the pages are encoded into one TIFF and uploaded under a chosen document
 * type. Capture runs through the camera, then the crop activity, then a blur check. Gallery picks
 * go straight to ProcessImageTask, which applies the shared filters list with GPUImage, saves a
 * JPEG into the private imageSendDir, adds a thumbnail and opens a preview. The preview screen
 * returns a filter choice, and onActivityResult rebuilds filters and reprocesses the same slot.
 * Sending combines the grid's pages, in grid order, into the TIFF and posts it on a background thread.
 */
package com.tms.android.imaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBilateralFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorMatrixFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLevelsFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection;
import jp.co.cyberagent.android.gpuimage.GPUImageSubtractBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageThresholdEdgeDetection;

import magick.CompressionType;
import magick.ImageInfo;
import magick.MagickImage;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CreateImageActivity extends LmeActivity {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct so each result reaches its own case.
     */
    public static final int CAPTURE_IMAGE = 0;
    public static final int SELECT_IMAGE = 1;
    public static final int CROP = 2;
    public static final int PREVIEW_REQUEST = 3;



    static {
        // Loads the OpenCV native library when the class is first loaded, before blurCheck can
        // call Mat or Imgproc; if the library can't be loaded, class initialisation fails with an
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
    }

    Spinner typeSpinner;
    ProgressBar pb;
    Button btnImage;
    ArrayAdapter<DocumentType> typeAdapter;
    Uri imageUri;
    DocumentType imageType;
    /**
     * Decoded source bitmap, written by ProcessImageTask on its worker thread and checked for null
     * in onPostExecute.
     */
    Bitmap image;
    /**
     * Filtered result of the last processing run; setThumbnail scales it, and the send thread sets
     * it to null after encoding.
     */
    Bitmap imageFiltered;
    Dialog dialog;
    /**
     * Created when the activity is constructed on the main thread, so Runnables posted from the
     * send thread run on the UI thread.
     */
    Handler uiHandler = new Handler();
    String parentRowId;
    String parentRowType;
    /**
     * Set only by ProcessImageTask; encodeImage and sendImage list it, which works because a grid
     * item exists only after a processing run has assigned it.
     */
    File sendDirectory;
    ProgressDialog pd;
    GridView gridView;
    ThumbnailGridViewAdapter gridViewAdapter;
    /**
     * Slot index of the image being worked on; it names the saved file (temPos + ".jpg") and picks
     * the grid item that a preview result replaces.
     */
    int temPos = 0;
    /**
     * File whose copy PreviewImageTask shows; set from a clicked thumbnail's path or from the
     * source path after a first processing run.
     */
    String previewPath = "";
    /**
     * Directory path handed to the preview screen; ProcessImageTask and PreviewImageTask both
     * overwrite it.
     */
    String absPath;
    /**
     * Filter chain shared between onActivityResult, which fills it, and ProcessImageTask, which
     * wraps it in a GPUImageFilterGroup when it runs.
     */
    List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
    /**
     * Gamma string applied by encodeImage when not empty; set by ProcessImageTask from the preview
     * choice.
     */
    String gammaFix = "";

    /**
     * Defaults for getEdgeDetectSubtractionImage: Gaussian blur size, and the contrast used when
     * the caller passes null.
     */
    float mBlurFactor = 0.125f;
    float mContrast = 1.2f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_create);
        if (savedInstanceState != null) {
            this.imageUri = savedInstanceState.getParcelable("imageUri");
        }

        this.pb = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until fillImageTypesTask shows it while document types load.
        this.pb.setVisibility(View.GONE);

        Intent i = getIntent();
        this.parentRowId = i.getStringExtra("id");
        this.parentRowType = i.getStringExtra("type");

        this.typeSpinner = (Spinner) findViewById(R.id.image_type);
        this.typeAdapter = new ArrayAdapter<DocumentType>(this, android.R.layout.simple_spinner_item);
        this.typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.typeSpinner.setAdapter(this.typeAdapter);
        // Every spinner selection, including the blank first entry, is copied into imageType,
        // which sendImage checks.
        this.typeSpinner.setOnItemSelectedListener(new TypeSelectedListener());
        this.btnImage = (Button) findViewById(R.id.btnImage);
        this.btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        this.gridView = (GridView) findViewById(R.id.gridView);
        this.gridViewAdapter = new ThumbnailGridViewAdapter(CreateImageActivity.this);
        this.gridView.setAdapter(this.gridViewAdapter);


        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                AlertDialog.Builder adb = new AlertDialog.Builder(CreateImageActivity.this);
                adb.setMessage("Delete image?");
                adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The grid item is removed and position + ".jpg" is deleted from
                        // imageSendDir, the same naming ProcessImageTask uses when it saves.
                        gridViewAdapter.removeItem(position);
                        // Delete image from myPath
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        File directory = cw.getDir("imageSendDir", Context.MODE_PRIVATE);
                        File mypath = new File(directory, position + ".jpg");
                        mypath.delete();
                        // The later pages' files move up one place, as their grid items did.
                        for (int i = position; i < gridViewAdapter.getCount(); i++) {
                            new File(directory, (i + 1) + ".jpg").renameTo(new File(directory, i + ".jpg"));
                        }
                    }
                });
                adb.setNegativeButton("No", null);
                adb.show();
                return true;
            }
        });

        /**
         * On Click event for Single Gridview Item
         * */
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // temPos is recorded so that when the preview returns, onActivityResult replaces
                // this slot.
                temPos = position;
                Log.d(Util.getTag(), "Previewing image at position [" + temPos + "]...");
                ThumbnailViewItem item = (ThumbnailViewItem) ((GridView)parent).getAdapter().getItem(position);
                if (item != null) {
                    previewPath = item.path;
                    Log.d(Util.getTag(), "Path for image [" + temPos + "]: " + previewPath);
                }
                previewImage();
            }
        });

        // imageType is only set by the spinner listener, so on a freshly created activity it is
        // null and the type list is fetched from the server.
        if (this.imageType == null){
            this.fillImageTypes();
        } else {
            this.typeAdapter.clear();
            this.typeAdapter.add(this.imageType);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("imageUri", this.imageUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections count as handled here; only the send
        // item does anything.
        switch (item.getItemId()) {
            case R.id.menu_report_send:
                this.sendImage();
                break;
            default:
                break;
        }
        return true;
    }

    private void fillImageTypes(){
        // Runs off the main thread because the type list comes from a network request.
        new fillImageTypesTask().execute();
    }

    private void selectImage(){
        this.dialog = new Dialog(this);
        this.dialog.setContentView(R.layout.attachment_dialog);
        this.dialog.setTitle("Select Image");
        this.dialog.setCancelable(true);
        Button btnCaptureImage = (Button) this.dialog.findViewById(R.id.btnCaptureImage);
        Button btnSelectImage = (Button) this.dialog.findViewById(R.id.btnSelectImage);
        // This dialog layout is shared with other attachment screens; the file option is hidden
        // because only images are accepted here.
        this.dialog.findViewById(R.id.btnSelectFile).setVisibility(View.GONE);

        // The capture button is wired only when the device reports a camera and some activity can
        // handle ACTION_IMAGE_CAPTURE; otherwise it is hidden or does nothing.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            //if device doesn't have camera function, just hide this button
            btnCaptureImage.setVisibility(View.GONE);
        } else {
            btnCaptureImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.isIntentAvailable(CreateImageActivity.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // imageUri is set before launching the camera so the CAPTURE_IMAGE result
                        // knows where the photo was written; the camera itself returns no path.
                        imageUri = getOutputMediaFileUri();
                        if (imageUri == null) {
                            Toast.makeText(CreateImageActivity.this, "Could not create a file for the photo.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        startActivityForResult(i, CAPTURE_IMAGE);
                    }
                }
            });
        }

        btnSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser's result comes back under SELECT_IMAGE, where getImagePath turns the
                // content Uri into a file path.
                startActivityForResult(Intent.createChooser(i, "Select Picture"), SELECT_IMAGE);
            }
        });


        this.dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored for every request code, so the attachment dialog
        // stays open after a cancelled capture or pick.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAPTURE_IMAGE:
                    if (this.dialog != null) {
                        this.dialog.dismiss();
                    }
                    // Asks the media scanner to index the new photo at imageUri, then hands the
                    // same Uri to the crop activity, which writes its output back to that Uri.
                    this.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, this.imageUri));
                    this.performCrop(this.imageUri);
                    break;
                case PREVIEW_REQUEST:
                    int val = 0;
                    float contrast = 0;

                    if (data != null) {
                        Bundle b = data.getExtras();
                        if (b != null) {
                            // Extras from the preview screen: "filters" picks a preset from 0 to 3
                            // and "contrast" tunes it; if there are no extras, both stay 0 and
                            // preset 0 is used.
                            val = b.getInt("filters");
                            contrast = b.getFloat("contrast");
                        }

                        // Presets 0 and 1 treat a contrast below 0.5 as unset and fall back to a
                        // default; for example val 1 with contrast 0.3 gives grayscale, contrast
                        // 1.5, then bilateral, while contrast 0.8 is used as is. A val outside 0
                        // to 3 leaves the previous filter list in place.
                        if (val == 0) {
                            //do moderate contrast
                            this.filters.clear();
                            this.filters.add(new GPUImageGrayscaleFilter());
                            if (contrast >= 0.5f) {
                                this.filters.add(new GPUImageContrastFilter(contrast));
                            } else {
                                this.filters.add(new GPUImageContrastFilter(4.0f));
                            }
                            this.filters.add(new GPUImageColorMatrixFilter());
                        } else if (val == 1) {
                            this.filters.clear();
                            this.filters.add(new GPUImageGrayscaleFilter());
                            if (contrast >= 0.5f) {
                                this.filters.add(new GPUImageContrastFilter(contrast));
                            } else {
                                this.filters.add(new GPUImageContrastFilter(1.5f));
                            }
                            this.filters.add(new GPUImageBilateralFilter());
                        } else if (val == 2) {
                            this.filters.clear();

                            // For preset 2 the contrast extra is used as the edge-detection
                            // threshold, not as contrast; a fixed 2.0 contrast follows it.
                            GPUImageThresholdEdgeDetection filt = new GPUImageThresholdEdgeDetection();
                            filt.setThreshold(contrast);
                            this.filters.add(filt);
                            this.filters.add(new GPUImageContrastFilter(2.0f));

                        } else if (val == 3) {
                            //edge-detect subtraction is applied in ProcessImageTask
                            this.filters.clear();
                        }

                        // The reprocess below rebuilds the clicked slot from previewPath, which
                        // names that slot's source file and not a saved filtered copy, so each
                        // preview choice starts from the unfiltered original and is saved back
                        // under the same temPos name, its thumbnail kept in the same grid place.


                        //recall process image
                        new ProcessImageTask(val, contrast).execute(this.previewPath);
                    }


                    break;
                case SELECT_IMAGE:
                    if (this.dialog != null) {
                        this.dialog.dismiss();
                    }
                    if (data != null) {
                        try {
                            // getImagePath throws if a cursor is empty or a column is absent; the
                            // catch below turns that into a toast.
                            String imagePath = this.getImagePath(data.getData());
                            if (!imagePath.startsWith("file://"))
                                imagePath = "file://" + imagePath;
                            this.imageUri = Uri.parse(imagePath);


                            // Replaces the filters list with the default chain.
                            this.addFirstTryImageFilters();


                            new ProcessImageTask().execute(this.imageUri.getPath());
                        } catch (Exception ex) {
                            Toast.makeText(this, "Could not get image from gallery. " + ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case CROP:
                    // Reached only when the crop activity returns RESULT_OK; the cropped image was
                    // written back to imageUri, which blurCheck then reads.
                    if (!this.blurCheck()) {
                        this.addFirstTryImageFilters();
                        new ProcessImageTask().execute(this.imageUri.getPath());
                    } else {
                        Toast toast = Toast.makeText(this, "Image too blurred for processing, please try again. ", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Clearing imageUri drops the rejected capture, so nothing is processed or
                        // shown for it.
                        this.imageUri = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void addFirstTryImageFilters() {
        // Grayscale, then strong contrast (4.0), then a colour-matrix pass; the same chain as
        // preset 0 with its default contrast.
        this.filters.clear();
        this.filters.add(new GPUImageGrayscaleFilter());

        this.filters.add(new GPUImageContrastFilter(4.0f));
        this.filters.add(new GPUImageColorMatrixFilter());
    }

    /**
     * Decides whether imageUri is too blurred by looking for the strongest edge: it computes a
     * grayscale Laplacian and compares its brightest pixel with a fixed threshold. Returns false
     * when any step throws, so an unreadable image is treated as sharp.
     */
    public boolean blurCheck() {
        boolean isBlurred = false;
        try {
            Bitmap image = MediaStore.Images.Media.getBitmap(this.getContentResolver(), this.imageUri);

            int cvType = CvType.CV_8UC1; // == 0
            Mat src = new Mat();
            Utils.bitmapToMat(image, src);
            Mat gray = new Mat();
            Imgproc.cvtColor(src, gray, Imgproc.COLOR_BGR2GRAY);
            Bitmap destImage = Bitmap.createBitmap(image);
            Mat dst2 = new Mat();
            Utils.bitmapToMat(destImage, dst2);
            Mat laplacianImage = new Mat();
            dst2.convertTo(laplacianImage, cvType);
            // Laplacian with depth 0 writes an 8-bit result of the grayscale image into
            // laplacianImage, replacing what the convertTo above put there.
            Imgproc.Laplacian(gray, laplacianImage, 0);
            Mat laplacianImage8bit = new Mat();
            laplacianImage.convertTo(laplacianImage8bit, cvType);
            // Converting the one-channel mat to an ARGB bitmap gives opaque grey pixels, so each
            // packed int is 0xFF000000 plus equal R, G and B bytes.
            Bitmap bmp = Bitmap.createBitmap(laplacianImage8bit.cols(), laplacianImage8bit.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(laplacianImage8bit, bmp);
            int[] pixels = new int[bmp.getHeight() * bmp.getWidth()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            int maxLap = Color.BLACK;
            // All pixels share the same alpha byte, so comparing the signed packed ints orders
            // them by grey level; the loop leaves maxLap holding the brightest Laplacian value.
            for (int pixel : pixels) {
                if (pixel > maxLap) {
                    maxLap = pixel;
                }
            }

            // brightest edge response must exceed this colour for the image to count as sharp
            int blurThreshold = -6118750;

            // A brightest edge at or below the threshold colour means no strong edges were found,
            // and the image is reported as blurred.
            if (maxLap <= blurThreshold) {
                System.out.println("is blurry image");
                isBlurred = true;
            }
        } catch (Exception ex) {
            Log.e(Util.getTag(this.getApplicationContext()), "Error in blur detection.", ex);
        }
        return isBlurred;
    }

    public void setThumbnail() {

        // Always scales to 350 by 450 whatever the source aspect; the stored path is imageUri's
        // source path, which a later click puts into previewPath.
        Bitmap bmpThumb = Bitmap.createScaledBitmap(imageFiltered, 350, 450, true);
        // A reprocessed page keeps its slot; a new page (temPos one past the last) is added last.
        if (temPos < gridViewAdapter.getCount()) {
            gridViewAdapter.items.set(temPos, new ThumbnailViewItem(bmpThumb, this.imageUri.getPath()));
            gridViewAdapter.notifyDataSetChanged();
        } else {
            gridViewAdapter.addItem(new ThumbnailViewItem(bmpThumb, this.imageUri.getPath()));
        }

    }

    /**
     * Resolves a picked content Uri to a file path in two queries: the first reads column 0 and
     * keeps the text after the last colon, so an id such as "image:42" becomes "42"; the second
     * looks that id up in external MediaStore images and returns its DATA column. An empty cursor
     * makes getString throw.
     */
    public String getImagePath(Uri uri) {
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        String document_id;
        try {
            cursor.moveToFirst();
            document_id = cursor.getString(0);
            document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        } finally {
            cursor.close();
        }

        cursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
        String path;
        try {
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }

        return path;
    }

    /**
     * Helper method to carry out crop operation
     */
    private void performCrop(Uri picUri) {
        // Passed as the crop aspect ratio, the same 1728 by 2200 size encodeImage later scales to,
        // so cropping keeps the final page shape.
        int aspectX = 1728;
        int aspectY = 2200;

        try {
            Intent intent = new Intent("com.android.camera.action.CROP");
            // set image source and type
            intent.setDataAndType(picUri, "image/*");
            intent.putExtra("scale", "true");
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("scaleUpIfNeeded", true);
            // return-data false with output set to the source Uri makes the crop activity
            // overwrite the photo in place instead of returning a bitmap in the result.
            intent.putExtra("return-data", false);
            intent.putExtra("output", picUri);
            // start activity
            startActivityForResult(intent, CROP);
        }
        // devices that do not support the crop action process the uncropped photo
        catch (ActivityNotFoundException anfe) {
            this.addFirstTryImageFilters();
            new ProcessImageTask().execute(picUri.getPath());
        }
    }


    /**
     * Combines the grid's count pages (0.jpg up, in grid order) into one multi-image MagickImage,
     * scales it to 1728 by 2200, applies gammaFix when set, and sets a 200 by 200 resolution and
     * depth 1 before writing tmp.tiff under the app's external files directory. Returns the
     * encoded bytes, or null if any step throws.
     */
    private byte[] encodeImage(int count) {
        byte[] imageBuffer = null;

        try {
            String outPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"
                    + this.getApplicationContext().getPackageName() + "/files/" + "tmp.tiff";
            // The files folder exists only once something has been saved there.
            new File(outPath).getParentFile().mkdirs();

            MagickImage images[] = new MagickImage[count];

            for (int i = 0; i < count; i++) {
                ImageInfo info = new ImageInfo(new File(sendDirectory, i + ".jpg").getAbsolutePath());
                images[i] = new MagickImage(info);
            }

            MagickImage tmp = new MagickImage(images);
            ImageInfo outInfo = new ImageInfo((outPath));
            outInfo.setFileName(outPath);
            tmp.setMagick("TIFF");
            tmp = tmp.scaleImage(1728, 2200);

            // gammaFix is empty after preset 1 and on a fresh activity, so gamma correction is
            // skipped then.
            if (!this.gammaFix.isEmpty()) {
                tmp.gammaImage(this.gammaFix);
            }

            tmp.setUnits(1);
            tmp.setXResolution(200.0);
            tmp.setYResolution(200.0);

            tmp.setDepth(1);
            tmp.setCompression(CompressionType.Group4Compression);
            tmp.writeImage(outInfo);

            Log.d(Util.getTag(), "TIFF Image file size: " + tmp.sizeBlob());

            // Encodes the image to an in-memory blob using outInfo; this byte array is what gets
            // uploaded.
            imageBuffer = tmp.imageToBlob(outInfo);
        } catch (Exception ex) {
            Log.e(Util.getTag(this.getApplicationContext()), "Unable to encode TIFF.", ex);
        }

        return imageBuffer;
    }


    /**
     * Create a file Uri for saving an image or video
     */
    private static Uri getOutputMediaFileUri() {
        // Creates the path only; the camera app writes the file.
        File mediaFile = getOutputMediaFile();
        return mediaFile != null ? Uri.fromFile(mediaFile) : null;
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), Util.getTag());
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(Util.getTag(), "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

        return mediaFile;
    }

    private void previewImage() {
        // Copies previewPath off the main thread, then opens the preview screen.
        new PreviewImageTask().execute();
    }


    /**
     * Copies fromFile to toFile in one channel transfer of src.size() bytes; IO errors are
     * printed and toFile is deleted, and each channel is closed on its own so a failure closing
     * one still closes the other.
     */
    private void makeTempImageCopy(File fromFile, File toFile) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(fromFile).getChannel();
            dst = new FileOutputStream(toFile).getChannel();
            dst.transferFrom(src, 0, src.size());
        } catch (IOException e) {
            e.printStackTrace();
            toFile.delete();
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendImage() {
        // The blank entry that fillImageTypesTask puts first in the spinner fails this check when
        // its id is empty, so a real type must be picked before sending.
        if (this.imageType == null || Util.isEmptyString(this.imageType.getId())) {
            Toast.makeText(this, "Document type is required to create this record.", Toast.LENGTH_SHORT).show();
        } else if (this.gridViewAdapter.getCount() < 1) {
            Toast.makeText(this, "An image is required to create this record.", Toast.LENGTH_SHORT).show();
        } else {
            // pd is dismissed in the thread's finally block through uiHandler, whether the upload
            // succeeds or fails.
            this.pd = ProgressDialog.show(this, "", "Encoding and sending image...");
            // The grid is cleared below while the thread runs, so its page count is taken now.
            final int pages = this.gridViewAdapter.getCount();
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        byte[] encodedImage = encodeImage(pages);

                        //delete all image files after encoding here
                        for (final File sendFile : sendDirectory.listFiles()) {
                            // The send directory is emptied right after encoding, before the
                            // upload, so these pages don't feed into the next record's TIFF.
                            sendFile.delete();
                        }

                        // If encodeImage returned null, reading its length throws here and the
                        // catch below logs it, so no request is made.
                        Log.e(Util.getTag(CreateImageActivity.this.getApplicationContext()), "Byte Array Size: " + encodedImage.length);

                        //clear memory
                        imageFiltered = null;
                        System.gc();

                        HttpRequest request = TmsHttpRequest.postNewImage(CreateImageActivity.this.getApplicationContext(), "/images/" + parentRowType + "/" + parentRowId + "/" + imageType.getId(), encodedImage);
                        //dismiss progress bar prior to showing results or errors
                        uiHandler.post(new DismissProgressBarRunnable());

                        final StringBuilder results = new StringBuilder();
                        // Status codes below 400 get a result dialog; any other status gets a
                        // failure message.
                        if (request.code() < 400) {


                            results.append("Image added successfully with confirmation number:\n\n");
                            results.append(request.body());

                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(CreateImageActivity.this)
                                            .setTitle("Results")
                                            .setMessage(results.toString())
                                            .setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // RESULT_OK tells the calling screen that a record
                                                            // was created before this activity closes.
                                                            setResult(Activity.RESULT_OK);
                                                            finish();
                                                        }
                                                    }
                                            ).show();
                                }
                            });
                        } else {
                            postSendFailure("Unable to create new image record. The server returned an error.");
                        }


                    } catch (Exception ex) {
                        Log.e(Util.getTag(CreateImageActivity.this.getApplicationContext()), "Unable to create new image. " + ex.getMessage());
                        postSendFailure("Unable to create new image. " + ex.getMessage());
                    } finally {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                            }
                        });
                    }
                }
            };

            t.start();
            //clear grid adapter out so they start with empty grid
            for (int i = gridViewAdapter.getCount() - 1; i >= 0; i--) {
                this.gridViewAdapter.removeItem(i);
            }
        }
    }

    private void postSendFailure(final String message) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CreateImageActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds a GPUImage for preset 3: the source is blurred and contrast-boosted, run through two
     * Sobel edge passes with different line sizes that feed filterSubract, and the result is then
     * inverted and levelled. The returned GPUImage already has its image and filter set, so the
     * caller only calls getBitmapWithFilterApplied. A null contrastValue falls back to mContrast
     * (1.2).
     */
    private GPUImage getEdgeDetectSubtractionImage(Bitmap image1, Float contrastValue) {
        GPUImage mOriginalImagePropertiesGPUImage = new GPUImage(this.getApplicationContext());
        GPUImage mOriginalImageGPUImage = new GPUImage(this.getApplicationContext());
        GPUImage mEdgeDetectImage1 = new GPUImage(this.getApplicationContext());
        GPUImage mEdgeDetectImage2 = new GPUImage(this.getApplicationContext());

        //create filters
        GPUImageSobelEdgeDetection filter1 = new GPUImageSobelEdgeDetection();
        GPUImageSobelEdgeDetection filter2 = new GPUImageSobelEdgeDetection();
        GPUImageSubtractBlendFilter filterSubract = new GPUImageSubtractBlendFilter();

        //modify settings
        filter1.setLineSize(2.00f);
        filter2.setLineSize(1.50f);

        // Blur before contrast softens noise so the edge passes pick up faint strokes without
        // speckle.
        GPUImageFilterGroup preset = new GPUImageFilterGroup();
        //brightened contrasted blurred copy of original (reduces noise and to pick up on lighter singals on second pass)
        preset.addFilter(new GPUImageGaussianBlurFilter(mBlurFactor));
        preset.addFilter(new GPUImageContrastFilter(contrastValue != null ? contrastValue : mContrast));
        mOriginalImagePropertiesGPUImage.setImage(image1);
        mOriginalImagePropertiesGPUImage.setFilter(preset);
        // Renders the blurred, contrasted bitmap once and makes it the base image for both edge
        // passes.
        mOriginalImageGPUImage.setImage(mOriginalImagePropertiesGPUImage.getBitmapWithFilterApplied());


        //edge detect first heavy
        mEdgeDetectImage1.setImage(mOriginalImageGPUImage.getBitmapWithFilterApplied());
        mEdgeDetectImage1.setFilter(filter1);

        //hand the first edge detect to the subtract blend
        filterSubract.setBitmap(mEdgeDetectImage1.getBitmapWithFilterApplied());

        //edge detect second light
        mEdgeDetectImage2.setImage(mOriginalImageGPUImage.getBitmapWithFilterApplied());
        mEdgeDetectImage2.setFilter(filter2);
        // The second edge result is the blend's input and the first is its overlay, so
        // filterSubract combines both edge results before the result becomes the base image.
        mOriginalImageGPUImage.setImage(mEdgeDetectImage2.getBitmapWithFilterApplied());
        mOriginalImageGPUImage.setFilter(filterSubract);

        //prepare for flipping black to white
        mOriginalImageGPUImage.setImage(mOriginalImageGPUImage.getBitmapWithFilterApplied());

        //apply invert and levels adjustments
        GPUImageFilterGroup presetPostProcess = new GPUImageFilterGroup();
        // Inverting turns the light edges on a dark background into dark strokes on light, and the
        // levels filter then sets the tone range of the result.
        presetPostProcess.addFilter(new GPUImageColorInvertFilter());
        GPUImageLevelsFilter levelsFilter = new GPUImageLevelsFilter();
        levelsFilter.setMin(0.50f, 0.75f, 1.0f);
        presetPostProcess.addFilter(levelsFilter);
        mOriginalImageGPUImage.setFilter(presetPostProcess);
        return mOriginalImageGPUImage;
    }


    /**
     * Async task for processing the image after it has been acquired
     */
    class ProcessImageTask extends AsyncTask<String, Void, Void> {
        /**
         * val and contrast carry the preview choice; the no-argument constructor marks a first
         * run, which keeps val 0 and skips the gamma choice.
         */
        int val = 0;
        float contrast = 0;
        boolean isInitialPreview = false;


        public ProcessImageTask() {
            isInitialPreview = true;
            // A new image takes the next slot, so it does not overwrite an earlier page.
            temPos = gridViewAdapter.getCount();
        }

        public ProcessImageTask(int val, float contrast) {
            this.val = val;
            this.contrast = contrast;
            isInitialPreview = false;
        }


        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts; onPostExecute dismisses it.
            pd = ProgressDialog.show(CreateImageActivity.this, "", "Processing image...", true);
            Log.d(Util.getTag(), "isInitialPreview=[" + isInitialPreview + "], val=[" + val + "], contrast=[" + contrast + "].");
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                image = null;
                imageFiltered = null;
                String path = params[0];
                String imagePath = path;

                if (!imagePath.startsWith("file://")) {
                    imagePath = "file://" + imagePath;
                }

                // Updates the shared imageUri, so later preview results reprocess this same source
                // path.
                imageUri = Uri.parse(imagePath);

                final GPUImage mGPUImage = new GPUImage(CreateImageActivity.this.getApplicationContext());
                mGPUImage.setImage(imageUri);
                // Takes the filters list as it stands when the task runs; changes to the list
                // after this line don't affect this run.
                mGPUImage.setFilter(new GPUImageFilterGroup(filters));


                FileInputStream fis = new FileInputStream(path);
                try {
                    image = BitmapFactory.decodeStream(fis);
                } finally {
                    fis.close();
                }





                // Only a preview result with preset 3 uses the edge-subtraction chain; first runs
                // and presets 0 to 2 use the filter group, applied to the freshly decoded bitmap.
                if (isInitialPreview || val != 3) {
                    imageFiltered = mGPUImage.getBitmapWithFilterApplied(image);
                } else {
                    imageFiltered = getEdgeDetectSubtractionImage(image, contrast).getBitmapWithFilterApplied();
                }

                // Gamma is chosen only from a preview result: presets 0 and 3 use 0.5, preset 2
                // uses 0.7, and preset 1 clears it. A first run keeps whatever gammaFix already
                // holds.
                if (!isInitialPreview) {
                    switch (val) {
                        case 0:
                            gammaFix = "0.5";
                            break;
                        case 1:
                            gammaFix = "";
                            break;
                        case 2:
                            gammaFix = "0.7";
                            break;
                        case 3:
                            gammaFix = "0.5";
                            break;
                    }
                }


                ContextWrapper cw = new ContextWrapper(CreateImageActivity.this.getApplicationContext());
                // Assigns the shared sendDirectory that encodeImage and sendImage later read.
                sendDirectory = cw.getDir("imageSendDir", Context.MODE_PRIVATE);

                // Create sendFile for the image
                File myPath = new File(sendDirectory, temPos + ".jpg");

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(myPath);
                    // First runs are saved at JPEG quality 100 and preview reprocessing at 80;
                    // either way the file replaces temPos + ".jpg".
                    imageFiltered.compress(Bitmap.CompressFormat.JPEG, (isInitialPreview ? 100 : 80), out);
                    Log.d(Util.getTag(), "Image saved to " + myPath.getAbsolutePath());
                } catch (Exception ex) {
                    Log.e(Util.getTag(), "Unable to compress/save image [" + myPath.getAbsolutePath() + "].", ex);
                } finally {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        Log.e(Util.getTag(), "Unable to close file for image [" + myPath.getAbsolutePath() + "].", ex);
                    }
                }

                Log.d(Util.getTag(), "Saved and closed image to " + myPath.getAbsolutePath());


                Log.d(Util.getTag(), "JPG Image file size: " + myPath.length());


                // Set to the send directory here; PreviewImageTask overwrites it with its own
                // directory before opening the preview.
                absPath = sendDirectory.getAbsolutePath();

                // On a first run the source path becomes the preview target, so onPostExecute's
                // PreviewImageTask shows the original photo.
                if (isInitialPreview) {
                    previewPath = path;
                }
            } catch (Exception ex) {
                Log.e(Util.getTag(CreateImageActivity.this.getApplicationContext()), "Unable to compress/save image.", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pd.dismiss();
            // Either bitmap being null means decoding or filtering failed, usually a path that
            // couldn't be read, so the user is told to pick from the gallery instead.
            if (image == null || imageFiltered == null) {
                Toast.makeText(CreateImageActivity.this, "Could not load image directly from camera. " +
                        "You may need to manually select the image from the gallery.", Toast.LENGTH_LONG).show();
            } else {
                CreateImageActivity.this.setThumbnail();

                // Only a first run opens the preview automatically; a reprocess returns straight
                // to the grid with the new thumbnail.
                if (isInitialPreview) {
                    new PreviewImageTask().execute();
                }

            }
        }

    }

    /**
     * Async task that copies the image to a temporary file and then opens the preview screen, in case
     * the image takes a little time to load.
     */
    class PreviewImageTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {

            pd = ProgressDialog.show(CreateImageActivity.this, "", "Loading Preview...", true);
        }

        @Override
        protected Void doInBackground(String... params) {


            ContextWrapper cw = new ContextWrapper(CreateImageActivity.this.getApplicationContext());
            // Copies the file named by previewPath to imageDir/tmp1.jpg; the preview screen is
            // given the directory path, not the file name.
            File previewSource = new File(CreateImageActivity.this.previewPath);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File mypath = new File(directory, "tmp1.jpg");
            makeTempImageCopy(previewSource, mypath);
            // Left null when the copy failed, so onPostExecute takes the error branch.
            absPath = mypath.exists() ? directory.getAbsolutePath() : null;

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            pd.dismiss();
            if (absPath == null) {
                Toast.makeText(CreateImageActivity.this, "Failed to load preview.", Toast.LENGTH_LONG).show();
            } else {
                Intent previewIntent = new Intent();
                previewIntent.setClass(CreateImageActivity.this.getApplicationContext(), com.tms.android.imaging.PreviewImageActivity.class);
                // The preview screen's answer comes back as PREVIEW_REQUEST with "filters" and
                // "contrast" extras.
                previewIntent.putExtra("message", absPath);
                CreateImageActivity.this.startActivityForResult(previewIntent, PREVIEW_REQUEST);
            }
        }
    }


    /**
     * Async task to get the list of document types available.  This is done asynchronously
     * to avoid doing network operations on the main thread.
     */
    class fillImageTypesTask extends AsyncTask<Void, Void, List<DocumentType>> {
        /**
         * Cleared on an empty response body or any exception; onPostExecute then shows the error
         * toast.
         */
        Boolean succeeded = true;

        @Override
        protected void onPreExecute() {
            pb.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DocumentType> doInBackground(Void... params) {


            List<DocumentType> typeList = null;

            try {

                HttpRequest request = TmsHttpRequest.get(getApplicationContext(), "/images/" + parentRowType + "/" + parentRowId + "/documentTypes", null);
                // An empty body leaves typeList null, so the spinner keeps its current entries.
                if (!request.isBodyEmpty()) {
                    DocumentTypeParser parser = new DocumentTypeParser();
                    typeList = parser.parseDataSet(request.body());
                } else {
                    this.succeeded = false;
                }
            } catch (Exception ex) {
                Log.d(Util.getTag(getApplicationContext()), "Unable to get document types.");
                Log.d(Util.getTag(getApplicationContext()), ex.getMessage());

                this.succeeded = false;
            }

            return typeList;
        }

        @Override
        protected void onPostExecute(List<DocumentType> types) {
            pb.setVisibility(View.GONE);
            if (types != null) {
                typeAdapter.clear();
                // A blank DocumentType goes first so the spinner starts with no real type chosen,
                // and sendImage rejects it until the user picks one.
                typeAdapter.add(new DocumentType());
                for (DocumentType t : types) {
                    typeAdapter.add(t);
                }
            }
            // Reported separately from the null check, so a failure shows the toast without
            // clearing any types already loaded.
            if (!this.succeeded) {
                Toast.makeText(getApplicationContext(), "Unable to get document types. This may be a permissions issue.", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * For the document type button
     */
    private class TypeSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stores the chosen entry directly; the blank placeholder is stored too, and sendImage
            // checks its id.
            CreateImageActivity.this.imageType = (DocumentType) parent.getItemAtPosition(pos);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * Runnable to dismiss the progress bar on the UI thread after completion of the sending image task
     */
    private class DismissProgressBarRunnable implements Runnable {
        @Override
        public void run() {
            // Hides pb, the document-type loading bar; it doesn't dismiss the pd progress dialog.
            pb.setVisibility(View.GONE);
        }
    }


}
